/*
 * Static helpers for WFS processing. They serialize DOM nodes to text and check strings. For
 * transaction updates they also collect the namespace declarations a property path needs, map
 * database type names to type codes, and pack Java lists into Oracle collection types over a JDBC
 * connection. The array helpers need an Oracle connection, because they build oracle.sql.ARRAY
 * values through descriptors looked up by type name.
 */
package oracle.spatial.wfs;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.w3c.dom.Node;

/**
 * Static helpers of the WFS request processing.
 */
public class WFSUtil {

    /**
     * Not instantiable; every member is static.
     */
    private WFSUtil() {
    }

    /**
     * The document (or node) as XML text; the error text when it cannot be written.
     */
    public static String convertXMLToString(Node doc) {
        if (doc == null)
            return null;
        try {
            // A factory and transformer are created on every call. With no stylesheet, the
            // transformer copies the tree unchanged into the writer.
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            tr.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            // Any failure is returned as the exception's text instead of thrown, so a non-null
            // result is not always XML.
            return e.toString();
        }
    }

    /**
     * True for a non-empty string of ASCII digits only.
     */
    public static boolean containingOnlyNumbers(String s) {
        // null and "" both give false.
        if (s == null || s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            // Only '0' to '9' pass. For example, "007" is true, while "-1", "1.5" and " 1" are
            // false.
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    /**
     * True when s is not an element of list (null elements and null s compare equal).
     */
    public static boolean isNotIn(String s, ArrayList list) {
        // list must not be null, since iterating it would throw NullPointerException. An empty
        // list gives true.
        for (Object o : list) {
            if (s == null ? o == null : s.equals(o))
                return false;
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Transaction (Update) helpers that ProcessUpdate calls.
    // ---------------------------------------------------------------------------------------------

    /** adds {"xmlns:p", uri} of every prefix the path uses that the root declares */
    public static void accumulateNsAliasList(String path, ArrayList rootAttrs, Hashtable out) {
        // Works per segment, with a leading "@" removed, and uses only the text before the first
        // colon. Segments without a prefix add nothing. For "app:Roads/@gml:id", it looks up
        // CacheConstants.XMLNS followed by "app", and then by "gml".
        for (String seg : path.split("/")) {
            String s = seg.startsWith("@") ? seg.substring(1) : seg;
            if (s.indexOf(':') < 0) continue;
            String name = CacheConstants.XMLNS + s.substring(0, s.indexOf(':'));
            // rootAttrs holds String[2] {name, value}. A null list adds nothing, and a repeated
            // prefix simply overwrites the same key.
            for (int i = 0; rootAttrs != null && i < rootAttrs.size(); i++) {
                String[] a = (String[])rootAttrs.get(i);
                if (a[0].equals(name)) out.put(a[0], a[1]);
            }
        }
    }

    /** the namespace declarations of the list as one string: xmlns:a="..." xmlns:b="..." */
    public static String getNSAliasStr(Hashtable nsAliases) {
        StringBuilder sb = new StringBuilder();
        // Keys are sorted through a TreeSet so the output order does not depend on Hashtable
        // order. The keys must therefore be mutually comparable, such as Strings. An empty map
        // gives "".
        for (Object k : new java.util.TreeSet(nsAliases.keySet()))
            sb.append(sb.length() > 0 ? " " : "").append(k).append("=\"").append(nsAliases.get(k)).append('"');
        return sb.toString();
    }

    /** the CacheItem type code of a column of the given database type */
    static int convertColumnTypeToJDBCOracleTypes(String dbType) {
        // Matching is on the uppercased name, mostly by prefix, so "NUMBER(10,2)" gives 2 and
        // "TIMESTAMP(6) WITH TIME ZONE" gives 93.
        String t = dbType == null ? "" : dbType.toUpperCase();
        if (t.startsWith("NUMBER") || t.startsWith("NUMERIC") || t.startsWith("DECIMAL") || t.startsWith("DECFLOAT")) return 2;
        // "INTEGER" is caught by the "INT" prefix. SMALLINT is compared exactly because it does
        // not start with INT.
        if (t.startsWith("INT") || t.equals("SMALLINT") || t.equals("BIGINT")) return 4;
        if (t.startsWith("FLOAT") || t.startsWith("REAL")) return 6;
        if (t.startsWith("DOUBLE") || t.startsWith("BINARY_DOUBLE")) return 8;
        if (t.equals("DATE")) return 91;
        if (t.startsWith("TIMESTAMP")) return 93;
        if (t.equals("ROWID") || t.equals("UROWID")) return -8;
        // Suffix checks let owner-qualified names such as "MDSYS.SDO_GEOMETRY" match.
        if (t.endsWith("XMLTYPE")) return CacheConstants.XML_TYPE;
        if (t.endsWith("SDO_GEOMETRY")) return CacheConstants.SPATIAL_TYPE;
        // Anything unmatched, including a null type, gets 12.
        return 12;
    }

    /**
     * Each element becomes its toString(), and null elements stay null. An empty list gives an
     * empty collection.
     */
    static java.sql.Array convertArrayListToStringList(ArrayList list, Connection conn) throws SQLException {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) s[i] = list.get(i) == null ? null : list.get(i).toString();
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn), conn, s);
    }

    static java.sql.Array convertArrayListToStringListList(ArrayList list, Connection conn) throws SQLException {
        Object[] o = new Object[list.size()];
        for (int i = 0; i < o.length; i++) {
            Object e = list.get(i);
            // An ArrayList element becomes an inner list, and any other element becomes a
            // one-element list. For example, [["a","b"],"c",null] becomes
            // [["a","b"],["c"],[null]]. Each inner list is built as its own STRINGLIST on the same
            // connection.
            ArrayList l = e instanceof ArrayList ? (ArrayList) e : new ArrayList(java.util.Collections.singletonList(e));
            o[i] = convertArrayListToStringList(l, conn);
        }
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.STRINGLISTLIST", conn), conn, o);
    }

    static java.sql.Array convertArrayListToSDONUMLIST(ArrayList list, Connection conn) throws SQLException {
        BigDecimal[] n = new BigDecimal[list.size()];
        // Elements are parsed from their text, so "1.5" works but "abc" throws
        // NumberFormatException. Null elements stay null.
        for (int i = 0; i < n.length; i++) n[i] = list.get(i) == null ? null : new BigDecimal(list.get(i).toString());
        return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", conn), conn, n);
    }

    /** a scalar database type (not an object, collection, XML or geometry type) */
    static boolean isSimple(String dbType) {
        if (dbType == null) return false;
        // Uppercased prefix test: "varchar2(30)" and "NUMBER" are true, "MDSYS.SDO_GEOMETRY" is
        // false, and null is false.
        String t = dbType.toUpperCase();
        return t.startsWith("VARCHAR") || t.startsWith("NVARCHAR") || t.startsWith("CHAR") || t.startsWith("NCHAR")
                || t.startsWith("NUMBER") || t.startsWith("FLOAT") || t.startsWith("INTEGER") || t.startsWith("DATE")
                || t.startsWith("TIMESTAMP") || t.startsWith("CLOB") || t.startsWith("BINARY_") || t.startsWith("DECIMAL");
    }

    /** whether the complex tag of that name has a scalar database type */
    static boolean isTagTypeSimple(String tag, ArrayList complexTags, boolean attr, WFSRequest req) {
        Hashtable t = WFSProcessor.complexTag(tag, complexTags);
        // A tag name not found among the complex tags gives false.
        return t != null && isSimple((String)t.get(CacheConstants.DB_ATTRTYPE));
    }

    /** "p:name" → "name" */
    static String trimNS(String s) {
        // Without a colon, indexOf gives -1 and the string comes back whole. Only the first prefix
        // is removed, so "a:b:c" becomes "b:c".
        return s == null ? null : s.substring(s.indexOf(':') + 1);
    }
}
