/*
 * Translates an ogc:Filter DOM element into an SQL WHERE fragment against one feature type, and
 * fills a caller-owned bind list with one CacheItem per '?' in the exact order the placeholders
 * appear. translate picks between an id-only filter and a single operator tree; op recurses over
 * that tree, and expr, property, literal, ids and spatial each emit SQL text while appending their
 * binds. Because SQL text and binds are produced in the same pass, any change to the order of
 * calls inside an operator must keep the bind order matching the placeholder order. Feature
 * metadata (keys, column tags, SRID, document-based flag) comes from the CacheManager.
 */
package oracle.spatial.ws.cache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.Srs;
import oracle.spatial.wfs.GMLGeometry;
import oracle.spatial.wfs.WFSException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns an ogc:Filter (1.0.0 or 1.1.0) on a published feature type into an SQL predicate on the
 * feature table (alias given), appending one CacheItem per '?' to the bind list: comparison
 * operators, PropertyIsLike, PropertyIsNull, PropertyIsBetween, And/Or/Not, FeatureId and
 * GmlObjectId, and the spatial operators over a geometry column. Properties of a document-based
 * feature type are read from its XML column with extractValue.
 * An unknown property answers WFS-1007, an unsupported or malformed filter WFS-1063, and a
 * literal that does not fit its column WFS-1064.
 */
class FilterTranslator
{
  static final String OGC = "http://www.opengis.net/ogc";
  /**
   * Tolerance passed as the last fixed argument of the SDO_GEOM calls built in spatial.
   */
  static final String TOL = "0.005";

  private final CacheManager cm;
  private final Connection conn;
  private final String ft;
  private final String alias;
  /**
   * Pairs of {attribute name, value} from the request root, searched by namespace when a prefix is
   * not bound on the filter element itself.
   */
  private final ArrayList rootAttrs;
  /**
   * Shared with the caller and only ever appended to, except where spatial inserts a distance
   * before the geometry just bound.
   */
  private final ArrayList binds;
  /**
   * Fixed at construction; switches property between extractValue on the XML column and plain
   * columns, and ids to the single pkcol column.
   */
  private final boolean docBased;

  FilterTranslator(CacheManager cm, Connection conn, String ft, String alias, ArrayList rootAttrs, ArrayList binds)
  {
    this.cm = cm;
    this.conn = conn;
    this.ft = ft;
    this.alias = alias;
    this.rootAttrs = rootAttrs;
    this.binds = binds;
    this.docBased = cm.isDocBasedFeatureType(ft);
  }

  /** the predicate of an ogc:Filter element; "1=1" when there is none */
  String translate(Object filter) throws DataException, WFSException
  {
    if (filter == null) return "1=1";
    Element f = (Element)filter;
    // Only element children count, so whitespace and comments between operators are ignored.
    ArrayList<Element> ops = children(f);
    if (ops.isEmpty()) return "1=1";
    boolean ids = true;
    for (Element e : ops) ids &= isId(e);
    // Several FeatureId/GmlObjectId elements side by side form one OR list; if any other operator
    // is mixed in, the size check below rejects the filter.
    if (ids) return ids(ops);
    if (ops.size() != 1) throw bad("A filter holds one operator, " + ops.size() + " found");
    return op(ops.get(0));
  }

  private static boolean isId(Element e)
  {
    return "FeatureId".equals(e.getLocalName()) || "GmlObjectId".equals(e.getLocalName());
  }

  private String op(Element e) throws DataException, WFSException
  {
    String n = e.getLocalName();
    ArrayList<Element> c = children(e);
    if (n.equals("And") || n.equals("Or"))
    {
      if (c.size() < 2) throw bad(n + " needs two operands");
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < c.size(); i++)
        sb.append(i > 0 ? (n.equals("And") ? " AND " : " OR ") : "").append(op(c.get(i)));
      return sb.append(")").toString();
    }
    if (n.equals("Not"))
    {
      if (c.size() != 1) throw bad("Not needs one operand");
      return "(NOT " + op(c.get(0)) + ")";
    }
    // An id reached inside And/Or/Not has no id children of its own, so the element itself becomes
    // a one-item list.
    if (isId(e)) return ids(c.isEmpty() ? java.util.Collections.singletonList(e) : c);
    String cmp = comparison(n);
    if (cmp != null)
    {
      if (c.size() != 2) throw bad(n + " needs two expressions");
      // matchCase="false" wraps both sides in UPPER; any other value or a missing attribute leaves
      // the comparison case-sensitive.
      boolean noCase = "false".equalsIgnoreCase(e.getAttribute("matchCase"));
      // Left is translated before right so the left side's binds (a literal, or the XPath and
      // namespaces of a document-based property) precede the right side's.
      String[] l = expr(c.get(0), c.get(1), noCase);
      String[] r = expr(c.get(1), c.get(0), noCase);
      return l[0] + " " + cmp + " " + r[0];
    }
    if (n.equals("PropertyIsLike"))
    {
      if (c.size() != 2) throw bad("PropertyIsLike needs a property and a literal");
      String[] col = property(c.get(0));
      String wild = e.getAttribute("wildCard"), single = e.getAttribute("singleChar");
      String esc = e.hasAttribute("escapeChar") ? e.getAttribute("escapeChar") : e.getAttribute("escape");
      String pattern = like(c.get(1).getTextContent(), wild, single, esc);
      boolean noCase = "false".equalsIgnoreCase(e.getAttribute("matchCase"));
      // For a document-based property, the call to property above has already bound the XPath and
      // namespaces, which come first in extractValue before the LIKE placeholder.
      bind(12, pattern);
      return noCase ? "UPPER(" + col[0] + ") LIKE UPPER(?) ESCAPE '\\'" : col[0] + " LIKE ? ESCAPE '\\'";
    }
    if (n.equals("PropertyIsNull"))
    {
      if (c.size() != 1) throw bad("PropertyIsNull needs a property");
      return property(c.get(0))[0] + " IS NULL";
    }
    if (n.equals("PropertyIsBetween"))
    {
      if (c.size() != 3) throw bad("PropertyIsBetween needs an expression and two boundaries");
      // The boundaries are LowerBoundary and UpperBoundary wrappers; their first element child
      // holds the actual expression.
      Element lo = first(c.get(1)), hi = first(c.get(2));
      if (lo == null || hi == null) throw bad("Empty boundary");
      String[] x = expr(c.get(0), lo, false);
      // Binds are appended in SQL order: the tested expression, then the lower, then the upper
      // boundary.
      return x[0] + " BETWEEN " + expr(lo, c.get(0), false)[0] + " AND " + expr(hi, c.get(0), false)[0];
    }
    return spatial(e, n, c);
  }

  private static String comparison(String n)
  {
    if (n.equals("PropertyIsEqualTo")) return "=";
    if (n.equals("PropertyIsNotEqualTo")) return "<>";
    if (n.equals("PropertyIsLessThan")) return "<";
    if (n.equals("PropertyIsGreaterThan")) return ">";
    if (n.equals("PropertyIsLessThanOrEqualTo")) return "<=";
    if (n.equals("PropertyIsGreaterThanOrEqualTo")) return ">=";
    return null;
  }

  /** {sql} of a PropertyName or Literal; a literal is typed by the column of the other side */
  private String[] expr(Element e, Element other, boolean noCase) throws WFSException
  {
    String n = e.getLocalName();
    if (n.equals("PropertyName"))
    {
      String[] p = property(e);
      return new String[]{ noCase ? "UPPER(" + p[0] + ")" : p[0], p[1] };
    }
    if (n.equals("Literal"))
    {
      // property is called with bindPath false so the other side's XPath is not bound a second
      // time; only its column type is needed. A literal compared with another literal is treated
      // as a string.
      String type = "PropertyName".equals(other.getLocalName()) ? property(other, false)[1] : "VARCHAR2";
      literal(e.getTextContent(), type);
      return new String[]{ noCase ? "UPPER(?)" : "?", type };
    }
    throw bad("Unsupported expression " + e.getNodeName());
  }

  private void literal(String text, String dbType) throws WFSException
  {
    // A null type matches no prefix and falls through to a string bind.
    String t = dbType == null ? "" : dbType.toUpperCase();
    String v = text.trim();
    try
    {
      // Numeric columns receive a BigDecimal parsed from the trimmed text; a non-number raises
      // NumberFormatException, caught below as an IllegalArgumentException.
      if (t.startsWith("NUMBER") || t.startsWith("FLOAT") || t.startsWith("INTEGER") || t.startsWith("DECIMAL")
          || t.startsWith("BINARY_") || t.startsWith("SMALLINT") || t.startsWith("DOUBLE") || t.startsWith("INT"))
        bind(7, new BigDecimal(v));
      else if (t.startsWith("DATE") || t.startsWith("TIMESTAMP"))
        bind(93, v.length() == 10 ? Timestamp.valueOf(v + " 00:00:00")
                                  : Timestamp.valueOf(v.replace('T', ' ').replaceAll("(Z|[+-]\\d\\d:\\d\\d)$", "")));
      else
        bind(12, text);
    }
    catch (IllegalArgumentException ex)
    {
      throw new WFSException("WFS-1064", "Filter", "The literal " + v + " does not fit a " + dbType + " column", ex);
    }
  }

  /** SQL LIKE pattern with '\' as escape */
  static String like(String p, String wild, String single, String esc)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < p.length(); i++)
    {
      String ch = p.substring(i, i + 1);
      // The escape is tested first so an escaped wildcard stays literal; an escape that is the
      // last thing in the pattern is not treated as one.
      if (esc.length() > 0 && p.startsWith(esc, i) && i + esc.length() < p.length())
      {
        i += esc.length();
        char x = p.charAt(i);
        // A character that is special to SQL LIKE, even when escaped in OGC, still needs '\'
        // before it.
        if (x == '%' || x == '_' || x == '\\') sb.append('\\');
        sb.append(x);
      }
      else if (wild.length() > 0 && p.startsWith(wild, i)) { sb.append('%'); i += wild.length() - 1; }
      else if (single.length() > 0 && p.startsWith(single, i)) { sb.append('_'); i += single.length() - 1; }
      else if (ch.equals("%") || ch.equals("_") || ch.equals("\\")) sb.append('\\').append(ch);
      else sb.append(ch);
    }
    return sb.toString();
  }

  private String ids(java.util.List<Element> ops) throws WFSException
  {
    ArrayList<String> keys = cm.getFeatureTypeKeyColumns(ft);
    if (keys == null || keys.isEmpty()) throw bad("The feature type has no key");
    String type = cm.getNameSegment(ft);
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < ops.size(); i++)
    {
      Element e = ops.get(i);
      // The id is taken from fid, then from the namespaced gml:id attribute, then from a literal
      // "gml:id" attribute name.
      String fid = e.hasAttribute("fid") ? e.getAttribute("fid") : e.getAttributeNS(CacheConstants.GML_URL, "id");
      if (fid.length() == 0) fid = e.getAttribute("gml:id");
      // Example: type "roads", keys (A, B), id "roads.5.7" becomes "5.7", then ["5","7"], giving
      // "(t.A = ? AND t.B = ?)" with "5" and "7" bound.
      if (fid.startsWith(type + ".")) fid = fid.substring(type.length() + 1);
      // The -1 limit keeps trailing empty parts, so "5." yields two values rather than one.
      String[] vals = keys.size() == 1 ? new String[]{ fid } : fid.split("\\.", -1);
      if (vals.length != keys.size() || !fitsKeys(vals, keys))
      {
        // the id of another feature type, or one no key can have
        sb.append(i > 0 ? " OR " : "").append("1=0");
        continue;
      }
      sb.append(i > 0 ? " OR " : "").append("(");
      for (int k = 0; k < keys.size(); k++)
      {
        // Document-based types compare every key value with pkcol.
        sb.append(k > 0 ? " AND " : "").append(docBased ? alias + ".pkcol" : alias + "." + keys.get(k)).append(" = ?");
        bind(12, vals[k]);
      }
      sb.append(")");
    }
    return sb.append(")").toString();
  }

  /** whether each value can be a value of its key column */
  private boolean fitsKeys(String[] vals, ArrayList<String> keys)
  {
    // Only key columns whose type starts with NUMBER are checked; any other type accepts any
    // value.
    ArrayList tags = (ArrayList)cm.getFeatureTypeTags().get(ft);
    for (int k = 0; k < keys.size(); k++)
      for (int j = 0; tags != null && j < tags.size(); j++)
      {
        Hashtable tag = (Hashtable)tags.get(j);
        String type = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
        if (keys.get(k).equalsIgnoreCase((String)tag.get(CacheConstants.COLUMNNAME)) && type != null
            && type.toUpperCase().startsWith("NUMBER") && !cm.isNumeric(vals[k]))
          return false;
      }
    return true;
  }

  /** {column expression, DB type} of an ogc:PropertyName */
  private String[] property(Element e) throws WFSException
  {
    return property(e, true);
  }

  private String[] property(Element e, boolean bindPath) throws WFSException
  {
    if (!"PropertyName".equals(e.getLocalName())) throw bad("A property name is needed, " + e.getNodeName() + " found");
    String path = e.getTextContent().trim();
    String typeLocal = cm.getNameSegment(ft);
    // Index predicates like [1] and leading slashes are removed before splitting.
    String[] segs = path.replaceAll("\\[\\d+\\]", "").replaceFirst("^/+", "").split("/");
    int i = 0;
    // A leading segment equal to the feature type's own name is skipped.
    if (segs.length > 1 && local(segs[0]).equals(typeLocal)) i = 1;
    // Also accepts the dotted form "Type.attr" as a single segment.
    if (segs.length == 1 && segs[0].indexOf('.') > 0 && segs[0].startsWith(typeLocal + ".")) segs[0] = segs[0].substring(typeLocal.length() + 1);
    if (docBased)
    {
      StringBuilder xp = new StringBuilder("/*");
      StringBuilder ns = new StringBuilder();
      for (; i < segs.length; i++)
      {
        xp.append('/').append(segs[i]);
        String p = prefix(segs[i]);
        if (p != null && ns.indexOf("xmlns:" + p + "=") < 0)
          ns.append(ns.length() > 0 ? " " : "").append("xmlns:").append(p).append("=\"").append(namespace(p, e)).append('"');
      }
      if (bindPath)
      {
        // These two binds fill the two placeholders of the extractValue expression returned below,
        // in that order.
        bind(12, xp.toString());
        bind(12, ns.toString());
      }
      return new String[]{ "extractValue(" + alias + ".datacol, ?, ?)", "VARCHAR2" };
    }
    if (i >= segs.length) throw unknown(path);
    String p = prefix(segs[i]);
    String ns = p == null ? null : namespace(p, e);
    ArrayList tags = (ArrayList)cm.getFeatureTypeTags().get(ft);
    Hashtable match = null;
    for (int k = 0; tags != null && k < tags.size() && match == null; k++)
    {
      Hashtable tag = (Hashtable)tags.get(k);
      // The namespace is compared only when the segment carries a prefix; an unprefixed name
      // matches by local name alone.
      if (local(segs[i]).equals(tag.get(CacheConstants.ATTRNAME))
          && (ns == null || ns.equals(tag.get(CacheConstants.ATTRNAMENSURL))))
        match = tag;
    }
    // Relational types map only flat attributes; a path that goes deeper than one attribute is
    // unknown.
    if (match == null || i != segs.length - 1) throw unknown(path);
    return new String[]{ alias + "." + match.get(CacheConstants.COLUMNNAME), (String)match.get(CacheConstants.COLUMN_DATA_TYPE) };
  }

  private WFSException unknown(String path)
  {
    return new WFSException("WFS-1007", "PropertyName", "Unknown property " + path + " of " + cm.getNameSegment(ft), null);
  }

  private static String prefix(String seg)
  {
    return seg.indexOf(':') > 0 ? seg.substring(0, seg.indexOf(':')) : null;
  }

  private static String local(String seg)
  {
    return seg.substring(seg.indexOf(':') + 1);
  }

  private String namespace(String prefix, Node scope) throws WFSException
  {
    // A prefix bound in the filter's scope wins over a declaration on the request root.
    String ns = scope.lookupNamespaceURI(prefix);
    for (int i = 0; ns == null && rootAttrs != null && i < rootAttrs.size(); i++)
    {
      String[] a = (String[])rootAttrs.get(i);
      if (a[0].equals(CacheConstants.XMLNS + prefix)) ns = a[1];
    }
    if (ns == null) throw new WFSException("WFS-1007", "PropertyName", "Unbound prefix " + prefix, null);
    return ns;
  }

  // ------------------------------------------------------------ spatial operators

  private String spatial(Element e, String n, ArrayList<Element> c) throws DataException, WFSException
  {
    String mask = null;
    // Within and Contains also accept the covered-by and covers cases, so boundary contact still
    // counts.
    if (n.equals("Intersects")) mask = "ANYINTERACT";
    else if (n.equals("Equals")) mask = "EQUAL";
    else if (n.equals("Touches")) mask = "TOUCH";
    else if (n.equals("Within")) mask = "INSIDE+COVEREDBY";
    else if (n.equals("Contains")) mask = "CONTAINS+COVERS";
    else if (n.equals("Overlaps")) mask = "OVERLAPBDYINTERSECT";
    else if (n.equals("Crosses")) mask = "OVERLAPBDYDISJOINT";
    else if (!(n.equals("BBOX") || n.equals("Disjoint") || n.equals("DWithin") || n.equals("Beyond")))
      throw bad("Unsupported operator " + e.getNodeName());
    // Rejected before property is called, so a document-based filter never binds an XPath here.
    if (docBased) throw bad("Spatial operators on document-based feature types are not supported");
    String col;
    Element geom;
    if (!c.isEmpty() && "PropertyName".equals(c.get(0).getLocalName()))
    {
      String[] p = property(c.get(0));
      if (p[1] == null || !p[1].toUpperCase().endsWith("SDO_GEOMETRY"))
        throw bad(c.get(0).getTextContent().trim() + " is not a geometry property");
      col = p[0];
      geom = c.size() > 1 ? c.get(1) : null;
    }
    else if (n.equals("BBOX") && cm.getFeatureTypeSpatialColumn(ft) != null)
    {
      col = alias + "." + cm.getFeatureTypeSpatialColumn(ft);
      geom = c.isEmpty() ? null : c.get(0);
    }
    else throw bad(n + " needs a geometry property");
    if (geom == null) throw bad(n + " needs a geometry");
    // The geometry is bound before any distance is parsed, so the distance binds below are placed
    // relative to it.
    bindGeometry(geom);
    if (n.equals("BBOX")) return "SDO_ANYINTERACT(" + col + ", ?) = 'TRUE'";
    if (mask != null) return "SDO_RELATE(" + col + ", ?, 'mask=" + mask + "') = 'TRUE'";
    if (n.equals("Disjoint")) return "SDO_GEOM.RELATE(" + col + ", 'DISJOINT', ?, " + TOL + ") = 'DISJOINT'";
    Element dist = c.size() > 2 ? c.get(2) : null;
    if (dist == null || !"Distance".equals(dist.getLocalName())) throw bad(n + " needs a Distance");
    BigDecimal d;
    try
    {
      d = new BigDecimal(dist.getTextContent().trim());
    }
    catch (NumberFormatException ex)
    {
      throw new WFSException("WFS-1064", "Distance", "Bad distance " + dist.getTextContent(), ex);
    }
    String unit = unit(dist.hasAttribute("units") ? dist.getAttribute("units") : dist.getAttribute("unit"));
    if (n.equals("DWithin"))
    {
      // Example: Distance 100 with units "m" binds "distance=100 unit=M"; with an unknown or
      // missing unit, only "distance=100" is bound.
      bind(12, "distance=" + d.toPlainString() + (unit == null ? "" : " unit=" + unit));
      return "SDO_WITHIN_DISTANCE(" + col + ", ?, ?) = 'TRUE'";
    }
    // SDO_GEOM.WITHIN_DISTANCE takes the distance before the second geometry, so the distance is
    // inserted just ahead of the geometry bound above.
    binds.add(binds.size() - 1, item(7, d));
    // Beyond holds when the geometries are not within the distance, hence the comparison with
    // 'FALSE'.
    if (unit == null) return "SDO_GEOM.WITHIN_DISTANCE(" + col + ", ?, ?, " + TOL + ") = 'FALSE'";
    bind(12, "unit=" + unit);
    return "SDO_GEOM.WITHIN_DISTANCE(" + col + ", ?, ?, " + TOL + ", ?) = 'FALSE'";
  }

  /** the distance unit a units attribute names, null for none or the data's own unit */
  private static String unit(String units)
  {
    if (units == null || units.length() == 0) return null;
    // Only the text after the last '#' or ':' is read, so "…#metre" gives "metre", which maps to
    // "M".
    String u = units.substring(Math.max(units.lastIndexOf('#'), units.lastIndexOf(':')) + 1).toLowerCase();
    if (u.equals("m") || u.startsWith("meter") || u.startsWith("metre")) return "M";
    if (u.equals("km") || u.startsWith("kilomet")) return "KM";
    return null;
  }

  private void bindGeometry(Element geom) throws DataException, WFSException
  {
    String[] validity = new String[1];
    try
    {
      Srs.validateSrs(geom, conn, validity);
    }
    catch (WFSException ex)
    {
      // WFS errors from the check keep their own code; any other failure is reported as WFS-1034
      // on srsName.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new WFSException("WFS-1034", "srsName", ex.getMessage(), ex);
    }
    int srid = GMLGeometry.srid(geom.getAttribute("srsName"));
    // When srsName yields no SRID, the feature type's SRID is used, or 0 if it has none.
    if (srid == 0)
    {
      String s = cm.getFeatureTypeSRID(ft);
      srid = s == null ? 0 : Integer.parseInt(s);
    }
    JGeometry g = GMLGeometry.toJGeometry(geom, srid);
    bind(CacheConstants.SPATIAL_TYPE, g);
  }

  // ------------------------------------------------------------ helpers

  private void bind(int type, Object content)
  {
    binds.add(item(type, content));
  }

  private static CacheItem item(int type, Object content)
  {
    CacheItem ci = new CacheItem();
    ci.setType(type);
    ci.setContent(content);
    return ci;
  }

  private static WFSException bad(String msg)
  {
    return new WFSException("WFS-1063", "Filter", msg, null);
  }

  private static Element first(Element e)
  {
    ArrayList<Element> c = children(e);
    return c.isEmpty() ? null : c.get(0);
  }

  private static ArrayList<Element> children(Element e)
  {
    ArrayList<Element> r = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE) r.add((Element)n);
    return r;
  }
}
