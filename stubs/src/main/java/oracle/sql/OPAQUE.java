// Stand-in for the database driver's oracle.sql.OPAQUE: a value of an opaque SQL type. The stand-in
// database hands XMLTYPE values out as OPAQUE holding the XML text.
package oracle.sql;

import java.sql.SQLException;

public class OPAQUE extends Datum {
  public static final String XMLTYPE = "SYS.XMLTYPE";

  private final String typeName;
  private final String value;

  public OPAQUE(String typeName, String value) {
    this.typeName = typeName;
    this.value = value;
  }

  public String getSQLTypeName() throws SQLException {
    return typeName;
  }

  /** The value's text (for XMLTYPE the XML document). */
  public String getValueText() {
    return value;
  }

  @Override
  public Object toJdbc() {
    return value;
  }
}
