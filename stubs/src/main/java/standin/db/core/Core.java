// Stand-in database (H2): Java functions of the original database's core packages, registered by
// standin/sql/00_core.sql (the pattern for every area: a class in standin.db.<area> with public
// static methods, and CREATE SCHEMA <PACKAGE> / CREATE ALIAS <PACKAGE>.<name> FOR '<class>.<method>'
// in the area's script).
package standin.db.core;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public final class Core {
  private static final Pattern SIMPLE = Pattern.compile("[A-Za-z][\\w$#]*");
  private static final Pattern QUOTED = Pattern.compile("\"[^\"]+\"");

  private Core() {
  }

  /** XMLTYPE(text): the XMLTYPE value of a well-formed document (stored as its text). */
  public static String xmltype(String xml) throws SQLException {
    if (xml == null) return null;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new SQLException("ORA-31011: XML parsing failed: " + e.getMessage(), "22000", e);
    }
    return xml;
  }

  /**
   * DBMS_ASSERT.QUALIFIED_SQL_NAME: the name itself when it is a qualified SQL name (simple or
   * quoted identifiers joined by dots, an optional @dblink); otherwise an error.
   */
  public static String qualifiedSqlName(String name) throws SQLException {
    String s = name == null ? "" : name.trim();
    String[] link = s.split("@", -1);
    boolean ok = link.length <= 2 && !s.isEmpty();
    for (int l = 0; ok && l < link.length; l++)
      for (String part : link[l].split("\\.", -1))
        ok &= SIMPLE.matcher(part.trim()).matches() || QUOTED.matcher(part.trim()).matches();
    if (!ok) throw new SQLException("ORA-44004: invalid qualified SQL name", "44004");
    return name;
  }
}
