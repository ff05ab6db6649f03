// Stand-in for the database driver's oracle.xdb.XMLType: an XMLTYPE value holding its XML text.
// Bound as a parameter, the stand-in database stores the text in the XMLTYPE column.
package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.OPAQUE;

public class XMLType extends OPAQUE {

  public XMLType(Connection conn, String xml) throws SQLException {
    super(XMLTYPE, xml);
  }

  public static XMLType createXML(OPAQUE opaque) throws SQLException {
    if (opaque == null || opaque instanceof XMLType) return (XMLType) opaque;
    return new XMLType(null, opaque.getValueText());
  }

  public static XMLType createXML(Connection conn, String xml) throws SQLException {
    return new XMLType(conn, xml);
  }

  public String getStringVal() throws SQLException {
    return getValueText();
  }

  public String getString() throws SQLException {
    return getValueText();
  }
}
