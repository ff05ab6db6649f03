// Stand-in for the application server's weblogic.jdbc.wrapper.WrapperSQLXML (a wrapped XML value
// whose driver object is an XMLType).
package weblogic.jdbc.wrapper;

public class WrapperSQLXML {
  private final Object vendorObj;

  public WrapperSQLXML(Object vendorObj) {
    this.vendorObj = vendorObj;
  }

  public Object getVendorObj() {
    return vendorObj;
  }
}
