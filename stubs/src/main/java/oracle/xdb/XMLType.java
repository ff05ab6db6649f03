// Stand-in for the database driver's oracle.xdb.XMLType: an XMLTYPE value holding its XML text.
// Bound as a parameter, the stand-in database stores the text in the XMLTYPE column.
package oracle.xdb;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import oracle.sql.OPAQUE;
import oracle.xml.parser.v2.DOMParser;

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

  /** The value parsed into a new XMLDocument (namespace-aware). */
  public Document getDocument() throws SQLException {
    DOMParser parser = new DOMParser();
    try {
      parser.parse(new StringReader(getValueText()));
    } catch (SAXException | IOException e) {
      throw new SQLException("XML parsing failed: " + e.getMessage(), "22000", e);
    }
    return parser.getDocument();
  }
}
