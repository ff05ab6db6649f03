/*
 * For every type name of every query, execute declares the type's namespace prefix on a
 * wfs:FeatureCollection, adds a DescribeFeatureType schema location, and calls readFeatures until
 * the request's feature limit is used up. readFeatures builds one SELECT from the filter's where
 * clause, the wanted property columns and the key columns. It then turns each row into a feature
 * element through property, which also widens the response's bounding box for every geometry.
 * Cached feature types select only rowids and keys and take the values from the cache under its
 * read lock. Features are kept in a list and attached to the collection last.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Carries out a GetFeature request: each query's filter becomes SQL on the feature table, and
 * every selected row a gml:featureMember of a wfs:FeatureCollection, its columns under their
 * tags and its geometries as GML 2 (1.0.0) or GML 3.1.1 (1.1.0). For 1.1.0 the collection gets
 * numberOfFeatures, timeStamp and the gml:boundedBy envelope of GetFeatureProcess11.
 */
public class GetFeatureProcess
{
  private static final Logger logger = Logger.getLogger(GetFeatureProcess.class.getName());
  /**
   * The namespace of xmlns attributes: setAttributeNS with it declares namespace prefixes on the
   * collection element.
   */
  static final String XSI_NS = "http://www.w3.org/2000/xmlns/";

  private GetFeatureProcess() {}

  static XMLElement execute(Element root, WFSRequest wfsRequest, Connection conn) throws WFSException
  {
    GetFeatureRequest gfr = (GetFeatureRequest)wfsRequest.getRequest();
    CacheManager cm = wfsRequest.getCacheManager();
    boolean v10 = "1.0.0".equals(gfr.getVersion());
    GetFeatureResponse resp = new GetFeatureResponse();
    XMLDocument doc = new XMLDocument();
    resp.setXMLDocument(doc);
    XMLElement coll = (XMLElement)doc.createElementNS(CacheConstants.WFS_URL, "wfs:FeatureCollection");
    doc.appendChild(coll);
    coll.setAttributeNS(XSI_NS, "xmlns:wfs", CacheConstants.WFS_URL);
    coll.setAttributeNS(XSI_NS, "xmlns:gml", CacheConstants.GML_URL);
    ArrayList<XMLElement> members = new ArrayList<XMLElement>();
    StringBuilder schemaLoc = new StringBuilder();
    // A negative limit means no limit; the count spans all queries and type names together.
    int max = gfr.getMaxFeatures();
    try
    {
      for (Object q : gfr.getQueries())
      {
        Query query = (Query)q;
        for (Object tn : query.getTypeNames())
        {
          String ft = (String)tn;
          Hashtable ftProps = (Hashtable)cm.getFeatureTypeTable().get(ft);
          String prefix = ftProps == null ? null : (String)ftProps.get(CacheConstants.NAMESPACEPREFIX);
          String ns = CacheManager.getNsUrlSegment(ft);
          // Without a configured prefix one is generated from the number of features read so far,
          // so the first type gets "ns0".
          if (prefix == null || prefix.length() == 0) prefix = "ns" + members.size();
          // A prefix is declared only once, and its schema location pair is added only then and
          // only when a base URI is known, e.g. "ns
          // base?service=WFS&version=1.1.0&request=DescribeFeatureType&typeName=p:Roads".
          if (!WFSConstants.NULL.equals(ns) && !coll.hasAttribute("xmlns:" + prefix))
          {
            coll.setAttributeNS(XSI_NS, "xmlns:" + prefix, ns);
            if (wfsRequest.getGetBaseURI() != null)
              schemaLoc.append(schemaLoc.length() > 0 ? " " : "").append(ns).append(' ').append(wfsRequest.getGetBaseURI())
                       .append("?service=WFS&version=").append(v10 ? "1.0.0" : "1.1.0")
                       .append("&request=DescribeFeatureType&typeName=").append(prefix).append(':').append(cm.getNameSegment(ft));
          }
          // Remaining allowance: with a limit of 10 and 10 features read, left is 0 and the
          // remaining type names are skipped.
          int left = max < 0 ? -1 : max - members.size();
          if (left == 0) break;
          // A type without a namespace is passed a null prefix, so its features and columns are
          // written unqualified.
          readFeatures(conn, wfsRequest, query, ft, WFSConstants.NULL.equals(ns) ? null : prefix, v10, doc, members, resp, left);
        }
      }
    }
    catch (SQLException e)
    {
      // Each failure kind is reported under its own code: SQL WFS-1013, geometry WFS-1014, cache
      // WFS-1018, I/O WFS-1022.
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", e);
    }
    catch (DataException e)
    {
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", e);
    }
    catch (CacheException e)
    {
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", e);
    }
    catch (IOException e)
    {
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", e);
    }
    if (schemaLoc.length() > 0)
    {
      // The xsi prefix is declared only when there is a schema location to put under it.
      coll.setAttributeNS(XSI_NS, "xmlns:xsi", CacheConstants.XSI_URL);
      coll.setAttributeNS(CacheConstants.XSI_URL, "xsi:schemaLocation", schemaLoc.toString());
    }
    if (v10)
    {
      if (resp.hasUpdatedBBox() && resp.getDimensions() >= 2)
      {
        double[] b = resp.getBBox();
        int d = resp.getDimensions();
        // Only the first two dimensions are written, indexed as d minimums followed by d maximums:
        // with d 3 and bounds {0,0,0,10,5,2} the box text is "0,0 10,5".
        XMLElement box = gml(doc, gml(doc, coll, "boundedBy"), "Box");
        box.setAttribute("srsName", "EPSG:" + resp.getSRID());
        XMLElement c = gml(doc, box, "coordinates");
        c.appendChild(doc.createTextNode(GMLGeometry.fmt(b[0]) + "," + GMLGeometry.fmt(b[1]) + " "
                                         + GMLGeometry.fmt(b[d]) + "," + GMLGeometry.fmt(b[d + 1])));
      }
    }
    else
    {
      coll.setAttribute("numberOfFeatures", String.valueOf(members.size()));
      // Seconds precision in UTC with a literal Z, set for version 1.1.0 only.
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      coll.setAttribute("timeStamp", f.format(new java.util.Date()));
      // The envelope is added only when at least one geometry widened the response's box.
      if (resp.hasUpdatedBBox())
        GetFeatureProcess11.generateCollectionEnvelope(coll, resp, wfsRequest, conn);
    }
    // Features are appended after boundedBy so the envelope comes first in the collection.
    for (XMLElement m : members)
      gml(doc, coll, "featureMember").appendChild(m);
    return coll;
  }

  /** selects the rows of one feature type that pass the query's filter and turns them into features */
  private static void readFeatures(Connection conn, WFSRequest wfsRequest, Query query, String ft, String prefix,
                                   boolean v10, XMLDocument doc, ArrayList<XMLElement> members,
                                   GetFeatureResponse resp, int max)
      throws SQLException, DataException, CacheException, IOException, WFSException
  {
    CacheManager cm = wfsRequest.getCacheManager();
    // The configured table name goes through checkSQLName before it is placed in the statement
    // text.
    String table = oracle.spatial.util.Util.checkSQLName(cm.getFeatureTableName(ft),
                                                         CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
    String typeName = cm.getNameSegment(ft);
    ArrayList<String> keys = cm.getFeatureTypeKeyColumns(ft);
    boolean docBased = cm.isDocBasedFeatureType(ft);
    ArrayList binds = new ArrayList();
    // The filter becomes a predicate on alias t; its values are collected in binds, in the order
    // they are bound below.
    String where = cm.generateWhereClause(conn, query.getFilter(), ft, "t",
                                          ((GetFeatureRequest)wfsRequest.getRequest()).getRootAttrs(), binds,
                                          wfsRequest.getScopedNSList());
    // the columns read: the asked properties' (a document-based feature's document), then the key
    ArrayList tags = new ArrayList();
    StringBuilder cols = new StringBuilder();
    ArrayList all = (ArrayList)cm.getFeatureTypeTags().get(ft);
    for (int i = 0; all != null && i < all.size(); i++)
    {
      Hashtable tag = (Hashtable)all.get(i);
      // A document-based type reads only its DATACOL document column; otherwise only the asked
      // properties, or all when none are asked.
      if (docBased ? !"DATACOL".equalsIgnoreCase((String)tag.get(CacheConstants.COLUMNNAME)) : !wanted(query, tag)) continue;
      tags.add(tag);
      cols.append(cols.length() > 0 ? ", " : "").append("t.").append(tag.get(CacheConstants.COLUMNNAME));
    }
    // a property name that names no property of the (one) type answers WFS-1007, as in a filter
    for (Object p : docBased || query.getTypeNames().size() > 1 ? new ArrayList() : query.getPropertyNames())
    {
      boolean known = false;
      for (Object tag : tags) known |= names((String)p, (Hashtable)tag);
      if (!known) throw new WFSException("WFS-1007", "PropertyName", "Unknown property " + p + " of " + typeName, null);
    }
    // Key columns come after the tag columns, so key k is read at column tags.size() + k + 1.
    for (String k : keys) cols.append(cols.length() > 0 ? ", " : "").append("t.").append(k);
    // each column's element prefix: its tag alias, else the feature type's
    String[] prefixes = new String[tags.size()];
    for (int i = 0; i < tags.size(); i++)
    {
      prefixes[i] = prefix;
      try
      {
        String alias = GetFeatureProcess11.getVaryingAliases(conn, typeName,
                                                             (String)((Hashtable)tags.get(i)).get(CacheConstants.COLUMNNAME));
        // Each column's element prefix defaults to the type's prefix and is replaced by a tag
        // alias when one exists.
        if (alias != null) prefixes[i] = alias;
      }
      catch (SQLException e)
      {
        // Database errors still end the request, while any other failure of the alias lookup only
        // keeps the default prefix.
        throw e;
      }
      catch (Exception e)
      {
        logger.log(Level.FINEST, "no tag alias", e);
      }
    }
    // a cached feature type: the query picks the rows, their values come from the cache
    boolean cached = cm.isTableCached(table) && cm.getCachedRows(ft) != null;
    String tagCols = cols.toString();
    if (cached)
    {
      // For cached types only rowid and keys are selected; the tag column list is saved for
      // reading a row that is missing from the cache.
      cols.setLength(0);
      cols.append("t.rowid");
      for (String k : keys) cols.append(", t.").append(k);
    }
    StringBuilder order = new StringBuilder();
    for (String k : keys) order.append(order.length() > 0 ? ", " : "").append("t.").append(k);
    // Ordering by the key columns gives the features a stable order, e.g. "SELECT t.NAME, t.GEOM,
    // t.ID FROM ROADS t WHERE … ORDER BY t.ID".
    String sql = "SELECT " + cols + " FROM " + table + " t WHERE " + where + (order.length() > 0 ? " ORDER BY " + order : "");
    logger.log(Level.FINEST, "GetFeature query: {0}", sql);
    OraclePreparedStatement stmt = null;
    ResultSet rs = null;
    boolean gml3 = !v10;
    String srsUrn = wfsRequest.getIs_srsname_in_urn_form();
    try
    {
      stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
      stmt.setQueryTimeout(WFSConstants.QUERYTIMEOUT);
      cm.bindInputParams(conn, stmt, binds);
      WSProperties.logBindParams(logger, binds);
      rs = stmt.executeQuery();
      // Stops once the allowance is reached; a negative max reads every row.
      while (rs.next() && (max < 0 || members.size() < max))
      {
        // The feature id is the type name plus each key value after a dot: ROADS.17, or ROADS.3.9
        // for two keys.
        StringBuilder fid = new StringBuilder(typeName);
        for (int k = 0; k < keys.size(); k++)
          fid.append('.').append(rs.getString((cached ? 1 : tags.size()) + k + 1));
        Object[] values = new Object[tags.size()];
        if (cached)
          cachedValues(conn, cm, ft, table, tagCols, tags, rs.getString(1), values);
        else
          for (int i = 0; i < tags.size(); i++) values[i] = rs.getObject(i + 1);
        XMLElement feature;
        if (docBased)
        {
          // A document-based feature is its stored XML document imported whole; no per-column
          // elements are built.
          XMLDocument rowDoc = (XMLDocument)JDBCAdapter.getXMLType(values[0]).getDocument();
          feature = (XMLElement)doc.importNode(rowDoc.getDocumentElement(), true);
        }
        else
        {
          String ns = CacheManager.getNsUrlSegment(ft);
          feature = (XMLElement)doc.createElementNS(prefix == null ? null : ns, prefix == null ? typeName : prefix + ":" + typeName);
          for (int i = 0; i < tags.size(); i++)
          {
            Hashtable tag = (Hashtable)tags.get(i);
            // A null column produces no element at all.
            if (values[i] == null) continue;
            feature.appendChild(property(conn, wfsRequest, ft, tag, prefixes[i], values[i],
                                         (String)tag.get(CacheConstants.COLUMN_DATA_TYPE), doc, gml3, srsUrn, resp));
          }
        }
        // Version 1.0.0 uses a plain fid attribute, version 1.1.0 gml:id.
        if (v10) feature.setAttribute("fid", fid.toString());
        else feature.setAttributeNS(CacheConstants.GML_URL, "gml:id", fid.toString());
        members.add(feature);
      }
    }
    finally
    {
      Util.close(rs, stmt);
    }
  }

  /** the values of the tags' columns from the cached row, or from the table when it is not cached yet */
  private static void cachedValues(Connection conn, CacheManager cm, String ft, String table, String tagCols, ArrayList tags,
                                   String rowId, Object[] values) throws SQLException
  {
    Object[] row = null;
    String[] columns = null;
    // The read lock is held only while the row and column names are fetched; values are copied out
    // after unlocking.
    cm.readerDataLock(ft);
    try
    {
      LinkedHashMap<String, Object[]> rows = cm.getCachedRows(ft);
      row = rows == null ? null : rows.get(rowId);
      columns = cm.getCachedColumns(ft);
    }
    finally
    {
      cm.readerDataUnLock(ft);
    }
    if (row != null)
    {
      for (int i = 0; i < tags.size(); i++)
      {
        String col = (String)((Hashtable)tags.get(i)).get(CacheConstants.COLUMNNAME);
        for (int c = 0; c < columns.length; c++)
          if (columns[c].equalsIgnoreCase(col)) values[i] = row[c];
      }
      return;
    }
    OraclePreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // A row not in the cache is read from the table by its rowid with the same tag columns; no
      // match leaves every value null.
      stmt = (OraclePreparedStatement)conn.prepareStatement("SELECT " + tagCols + " FROM " + table + " t WHERE t.rowid = ?");
      stmt.setString(1, rowId);
      rs = stmt.executeQuery();
      if (rs.next())
        for (int i = 0; i < tags.size(); i++) values[i] = rs.getObject(i + 1);
    }
    finally
    {
      Util.close(rs, stmt);
    }
  }

  private static boolean wanted(Query query, Hashtable tag)
  {
    // With no property names every property is wanted.
    if (query.getPropertyNames().isEmpty()) return true;
    for (Object p : query.getPropertyNames())
      if (names((String)p, tag)) return true;
    return false;
  }

  /** whether the last step of a property name, without its prefix, is the tag's name */
  private static boolean names(String path, Hashtable tag)
  {
    String last = path.substring(path.lastIndexOf('/') + 1);
    // "app:roads/app:name" gives last step "app:name" and, without its prefix, "name", compared
    // with the tag's attribute name.
    return last.substring(last.indexOf(':') + 1).equals(tag.get(CacheConstants.ATTRNAME));
  }

  private static XMLElement property(Connection conn, WFSRequest wfsRequest, String ft, Hashtable tag, String prefix,
                                     Object value, String dbType, XMLDocument doc, boolean gml3, String srsUrn,
                                     GetFeatureResponse resp)
      throws SQLException, WFSException
  {
    String name = (String)tag.get(CacheConstants.ATTRNAME);
    String tagNs = (String)tag.get(CacheConstants.ATTRNAMENSURL);
    String p = prefix;
    XMLElement el;
    // An empty or NULL tag namespace gives an unqualified element without a prefix.
    if (tagNs == null || tagNs.length() == 0 || WFSConstants.NULL.equals(tagNs))
      el = (XMLElement)doc.createElementNS(null, name);
    else
      el = (XMLElement)doc.createElementNS(tagNs, (p == null ? "" : p + ":") + name);
    String t = dbType == null ? "" : dbType.toUpperCase();
    // A geometry is recognized by a column type ending in SDO_GEOMETRY or by the object's type
    // name, e.g. "MDSYS.SDO_GEOMETRY".
    if (value instanceof Struct && t.endsWith("SDO_GEOMETRY") || value instanceof Struct && "SDO_GEOMETRY".equals(lastPart(((Struct)value).getSQLTypeName())))
    {
      JGeometry g = JGeometry.loadJS((Struct)value);
      String srsName = null;
      if (g.getSRID() != 0)
        srsName = gml3 && "TRUE".equalsIgnoreCase(srsUrn) ? "urn:ogc:def:crs:EPSG::" + g.getSRID() : "EPSG:" + g.getSRID();
      int d = g.getDimensions();
      double[][] mm = new double[2][d];
      // Minimums start at the largest double and maximums at its negative, so the first ordinate
      // replaces both.
      java.util.Arrays.fill(mm[0], Double.MAX_VALUE);
      java.util.Arrays.fill(mm[1], -Double.MAX_VALUE);
      el.appendChild(GMLGeometry.toGML(doc, g, gml3, srsName, mm));
      resp.addToBBox(mm[0], mm[1], d, String.valueOf(g.getSRID()), wfsRequest.getCacheManager().getFeatureTypeSRSNS(ft));
    }
    else if (value instanceof Struct)
      structValue(wfsRequest.getCacheManager(), doc, el, (Struct)value,
                  tag.get(CacheConstants.ATTRTYPENSURL) + CacheConstants.NS_SEP + tag.get(CacheConstants.ATTRTYPE), tagNs, p);
    else if (value instanceof Timestamp)
      el.appendChild(doc.createTextNode(((Timestamp)value).toString().replace(' ', 'T').replaceAll("\\.0$", "")));
    else if (value instanceof java.sql.Date)
      el.appendChild(doc.createTextNode(value.toString()));
    else if (value instanceof BigDecimal)
      el.appendChild(doc.createTextNode(((BigDecimal)value).toPlainString()));
    else if (value instanceof oracle.sql.OPAQUE || t.endsWith("XMLTYPE"))
    {
      // An XML column value is imported as the property's child element.
      XMLDocument x = (XMLDocument)JDBCAdapter.getXMLType(value).getDocument();
      el.appendChild(doc.importNode(x.getDocumentElement(), true));
    }
    else
      el.appendChild(doc.createTextNode(String.valueOf(value)));
    return el;
  }

  private static String lastPart(String s)
  {
    // Text after the last dot, the whole string when there is none, or "" for null.
    return s == null ? "" : s.substring(s.lastIndexOf('.') + 1);
  }

  /**
   * An object value: one child per attribute, in the order and under the tags of the type's
   * complex tags (XML_TYPEATTRNAME in XML_TYPEATTRNAMENSURL).
   */
  private static void structValue(CacheManager cm, XMLDocument doc, XMLElement el, Struct s, String typeKey,
                                  String ns, String prefix) throws SQLException
  {
    Object[] attrs = s.getAttributes();
    ArrayList ctags = cm.getFeatureTypeComplexTags(typeKey);
    // Attributes pair with complex tags by position and stop at the shorter list; null attributes
    // produce no element.
    for (int i = 0; ctags != null && i < attrs.length && i < ctags.size(); i++)
    {
      if (attrs[i] == null) continue;
      Hashtable ct = (Hashtable)ctags.get(i);
      String ans = (String)ct.get(CacheConstants.XML_TYPEATTRNAMENSURL);
      // An attribute tag without its own namespace inherits the enclosing element's namespace.
      if (ans == null) ans = ns;
      XMLElement a = (XMLElement)doc.createElementNS(ans, (prefix == null ? "" : prefix + ":") + ct.get(CacheConstants.XML_TYPEATTRNAME));
      if (attrs[i] instanceof Struct)
        structValue(cm, doc, a, (Struct)attrs[i], ct.get(CacheConstants.XML_TYPEATTRTYPENSURL) + CacheConstants.NS_SEP
                    + ct.get(CacheConstants.XML_TYPEATTRTYPE), ans, prefix);
      else
        a.appendChild(doc.createTextNode(attrs[i] instanceof BigDecimal ? ((BigDecimal)attrs[i]).toPlainString() : String.valueOf(attrs[i])));
      el.appendChild(a);
    }
  }

  /**
   * Creates a gml-prefixed element in the GML namespace and appends it to parent.
   */
  private static XMLElement gml(XMLDocument doc, Element parent, String local)
  {
    XMLElement e = (XMLElement)doc.createElementNS(CacheConstants.GML_URL, "gml:" + local);
    parent.appendChild(e);
    return e;
  }
}
