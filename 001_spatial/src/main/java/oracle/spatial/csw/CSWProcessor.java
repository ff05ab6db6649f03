package oracle.spatial.csw;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.jdbc.OracleConnection;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The CSW 2.0.0 operations on the CSW cache: GetCapabilities (the cached template with this
 * server's URLs), DescribeRecord (the record types' schemas), GetDomain (the cached domain values),
 * GetRecords and GetRecordById (the records of the cached rows, or of the record table for a record
 * type that is not cached, matched by an ogc:Filter in Java). Failures, and Transaction and Harvest,
 * which this server does not carry out, answer an ows:ExceptionReport.
 */
public class CSWProcessor
{
  static final String CSW_NS = "http://www.opengis.net/cat/csw";
  static final String OWS_NS = "http://www.opengis.net/ows";
  static final String OGC_NS = "http://www.opengis.net/ogc";
  static final String XLINK_NS = "http://www.w3.org/1999/xlink";
  private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

  private static final List<String> BRIEF = Arrays.asList("identifier", "title", "type", "BoundingBox");
  private static final List<String> SUMMARY = Arrays.asList("identifier", "title", "type", "subject", "format", "relation",
      "modified", "abstract", "spatial", "BoundingBox");

  public static Element processCSWRequest(XMLElement request, OracleConnection userConn, OracleConnection cacheConn,
      CSWCacheManager cacheManager, CSWResultSetCache resultSetCache, String uriPrefix, String cswGetUriPattern,
      String serviceUriPattern) throws Exception
  {
    XMLDocument doc = new XMLDocument();
    String op = request.getLocalName();
    try {
      Element answer;
      cacheManager.readerMDLock();
      try {
        if ("GetCapabilities".equals(op))
          answer = getCapabilities(doc, cacheManager, uriPrefix, cswGetUriPattern, serviceUriPattern);
        else if ("DescribeRecord".equals(op))
          answer = describeRecord(doc, request, cacheManager);
        else if ("GetDomain".equals(op))
          answer = getDomain(doc, request, cacheManager);
        else if ("GetRecords".equals(op))
          answer = getRecords(doc, request, userConn, cacheManager, resultSetCache);
        else if ("GetRecordById".equals(op))
          answer = getRecordById(doc, request, userConn, cacheManager);
        else
          throw new OWSException("The operation " + op + " is not supported by this catalogue",
              OWSException.OPERATION_NOT_SUPPORTED, op);
      } finally {
        cacheManager.readerMDUnLock();
      }
      doc.appendChild(answer);
      return answer;
    } catch (OWSException e) {
      Element report = doc.createElementNS(OWS_NS, "ows:ExceptionReport");
      report.setAttribute("version", "1.0.0");
      report.appendChild(e.createExceptionReportElement(doc, OWS_NS, "ows:Exception"));
      doc.appendChild(report);
      return report;
    }
  }

  // ---------------------------------------------------------------- GetCapabilities, DescribeRecord, GetDomain

  private static Element getCapabilities(XMLDocument doc, CSWCacheManager cm, String uriPrefix, String cswGetUriPattern,
      String serviceUriPattern) throws OWSException
  {
    XMLDocument template = cm.getCapabilitiesInfo();
    if (template == null)
      throw new OWSException("No capabilities document is published", OWSException.NO_APPLICABLE_CODE, null);
    Element caps = (Element) doc.importNode(template.getDocumentElement(), true);
    setHrefs(caps, "Get", uriPrefix + cswGetUriPattern);
    setHrefs(caps, "Post", uriPrefix + serviceUriPattern);
    return caps;
  }

  private static void setHrefs(Element caps, String method, String url)
  {
    NodeList n = caps.getElementsByTagNameNS(OWS_NS, method);
    for (int i = 0; i < n.getLength(); i++)
      ((Element) n.item(i)).setAttributeNS(XLINK_NS, "xlink:href", url);
  }

  private static Element describeRecord(XMLDocument doc, Element request, CSWCacheManager cm) throws OWSException
  {
    List<CSWCacheManager.RecordType> types = new ArrayList<CSWCacheManager.RecordType>();
    for (Element tn : children(request, CSW_NS, "TypeName"))
      types.add(recordType(cm, tn, text(tn), "TypeName"));
    if (types.isEmpty())
      types.addAll(cm.getRecordTypes().values());
    Element answer = doc.createElementNS(CSW_NS, "csw:DescribeRecordResponse");
    for (CSWCacheManager.RecordType t : types) {
      Element sc = doc.createElementNS(CSW_NS, "csw:SchemaComponent");
      sc.setAttribute("targetNamespace", t.namespace);
      sc.setAttribute("schemaLanguage", "XMLSCHEMA");
      if (t.schema != null)
        sc.appendChild(doc.importNode(t.schema.getDocumentElement(), true));
      answer.appendChild(sc);
    }
    return answer;
  }

  private static Element getDomain(XMLDocument doc, Element request, CSWCacheManager cm) throws OWSException
  {
    List<Element> names = children(request, CSW_NS, "ParameterName");
    names.addAll(children(request, CSW_NS, "PropertyName"));
    if (names.isEmpty())
      throw new OWSException("GetDomain needs a ParameterName or a PropertyName", OWSException.MISSING_PARAMETER_VALUE,
          "ParameterName");
    Element answer = doc.createElementNS(CSW_NS, "csw:GetDomainResponse");
    for (Element name : names) {
      for (CSWCacheManager.RecordType t : cm.getRecordTypes().values()) {
        Map<String, List<String>> d = cm.getDomains(t.id);
        List<String> values = d == null ? null : d.get(text(name));
        if (values == null)
          continue;
        Element dv = doc.createElementNS(CSW_NS, "csw:DomainValues");
        dv.setAttribute("type", "csw:Record");
        Element n = doc.createElementNS(CSW_NS, "csw:" + name.getLocalName());
        n.appendChild(doc.createTextNode(text(name)));
        dv.appendChild(n);
        Element list = doc.createElementNS(CSW_NS, "csw:ListOfValues");
        for (String v : values) {
          Element value = doc.createElementNS(CSW_NS, "csw:Value");
          value.appendChild(doc.createTextNode(v));
          list.appendChild(value);
        }
        dv.appendChild(list);
        answer.appendChild(dv);
      }
    }
    return answer;
  }

  // ---------------------------------------------------------------- GetRecords, GetRecordById

  private static Element getRecords(XMLDocument doc, Element request, Connection conn, CSWCacheManager cm,
      CSWResultSetCache resultSetCache) throws Exception
  {
    Element query = first(request, CSW_NS, "Query");
    if (query == null)
      throw new OWSException("GetRecords needs a Query", OWSException.MISSING_PARAMETER_VALUE, "Query");
    String typeNames = query.getAttribute("typeNames");
    CSWCacheManager.RecordType type = recordType(cm, query, typeNames.split("[,\\s]+")[0], "typeNames");
    String resultType = request.hasAttribute("resultType") ? request.getAttribute("resultType") : "hits";
    if (!Arrays.asList("hits", "results", "validate").contains(resultType))
      throw new OWSException("resultType must be hits, results or validate", OWSException.INVALID_PARAMETER_VALUE, "resultType");
    int start = intAttribute(request, "startPosition", 1);
    int max = intAttribute(request, "maxRecords", 10);
    Element esnElement = first(query, CSW_NS, "ElementSetName");
    String esn = esnElement == null ? "summary" : text(esnElement);
    List<Element> elementNames = children(query, CSW_NS, "ElementName");
    if (esnElement != null && !Arrays.asList("brief", "summary", "full").contains(esn))
      throw new OWSException("ElementSetName must be brief, summary or full", OWSException.INVALID_PARAMETER_VALUE,
          "ElementSetName");
    Element constraint = first(query, CSW_NS, "Constraint");
    Element filter = constraint == null ? null : first(constraint, OGC_NS, "Filter");
    if (constraint != null && filter == null)
      throw new OWSException("Only an ogc:Filter constraint is supported", OWSException.INVALID_PARAMETER_VALUE, "Constraint");
    Element predicate = filter == null ? null : firstElement(filter.getFirstChild());

    if ("validate".equals(resultType)) {
      Element ack = doc.createElementNS(CSW_NS, "csw:Acknowledgement");
      ack.setAttribute("timeStamp", now());
      Element echoed = doc.createElementNS(CSW_NS, "csw:EchoedRequest");
      echoed.appendChild(doc.importNode(request, true));
      ack.appendChild(echoed);
      return ack;
    }

    String key = type.namespace + CacheConstants.NS_SEP + type.name;
    Rows rows = rows(cm, type, key, conn);
    String queryKey = key + "|" + (predicate == null ? "" : serialize(predicate)) + "|" + cm.getDataVersion();
    List<String> matched = rows.cached ? resultSetCache.get(queryKey) : null;
    if (matched == null) {
      matched = new ArrayList<String>();
      for (Map.Entry<String, Object[]> row : rows.rows.entrySet()) {
        Element record = record(rows, type, row.getValue());
        if (record != null && (predicate == null || matches(predicate, record, footprint(rows, type, row.getValue(), record), cm, type)))
          matched.add(row.getKey());
      }
      if (rows.cached)
        resultSetCache.put(queryKey, matched);
    }

    Element answer = doc.createElementNS(CSW_NS, "csw:GetRecordsResponse");
    answer.setAttributeNS(XMLNS_NS, "xmlns:csw", CSW_NS);
    Element status = doc.createElementNS(CSW_NS, "csw:SearchStatus");
    status.setAttribute("status", "complete");
    status.setAttribute("timestamp", now());
    answer.appendChild(status);
    Element results = doc.createElementNS(CSW_NS, "csw:SearchResults");
    int returned = 0;
    if ("results".equals(resultType)) {
      for (int i = Math.max(start - 1, 0); i < matched.size() && returned < max; i++, returned++)
        results.appendChild(project(doc, record(rows, type, rows.rows.get(matched.get(i))), elementNames.isEmpty() ? esn : null,
            elementNames));
    }
    int next = Math.max(start - 1, 0) + returned;
    results.setAttribute("numberOfRecordsMatched", String.valueOf(matched.size()));
    results.setAttribute("numberOfRecordsReturned", String.valueOf(returned));
    results.setAttribute("nextRecord", String.valueOf(next < matched.size() ? next + 1 : 0));
    if (elementNames.isEmpty())
      results.setAttribute("elementSet", esn);
    answer.appendChild(results);
    return answer;
  }

  private static Element getRecordById(XMLDocument doc, Element request, Connection conn, CSWCacheManager cm) throws Exception
  {
    Set<String> ids = new HashSet<String>();
    for (Element id : children(request, CSW_NS, "Id"))
      ids.add(text(id));
    if (ids.isEmpty())
      throw new OWSException("GetRecordById needs an Id", OWSException.MISSING_PARAMETER_VALUE, "Id");
    Element esnElement = first(request, CSW_NS, "ElementSetName");
    String esn = esnElement == null ? "summary" : text(esnElement);
    if (!Arrays.asList("brief", "summary", "full").contains(esn))
      throw new OWSException("ElementSetName must be brief, summary or full", OWSException.INVALID_PARAMETER_VALUE,
          "ElementSetName");
    Element answer = doc.createElementNS(CSW_NS, "csw:GetRecordByIdResponse");
    answer.setAttributeNS(XMLNS_NS, "xmlns:csw", CSW_NS);
    for (CSWCacheManager.RecordType type : cm.getRecordTypes().values()) {
      Rows rows = rows(cm, type, type.namespace + CacheConstants.NS_SEP + type.name, conn);
      for (Object[] row : rows.rows.values()) {
        Element record = record(rows, type, row);
        if (record != null && values(record, type.idXPath, record).stream().anyMatch(ids::contains))
          answer.appendChild(project(doc, record, esn, new ArrayList<Element>()));
      }
    }
    return answer;
  }

  /** The rows of a record type: the cached ones, or those of its table. */
  private static class Rows
  {
    String[] columns;
    LinkedHashMap<String, Object[]> rows;
    boolean cached;
  }

  private static Rows rows(CSWCacheManager cm, CSWCacheManager.RecordType type, String key, Connection conn) throws Exception
  {
    Rows r = new Rows();
    cm.readerDataLock(key);
    try {
      if (cm.getCachedRows(key) != null) {
        r.columns = cm.getCachedColumns(key);
        r.rows = new LinkedHashMap<String, Object[]>(cm.getCachedRows(key));
        r.cached = true;
        return r;
      }
    } finally {
      cm.readerDataUnLock(key);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement("select t.rowId, t.* from " + type.table + " t");
      rs = ps.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      r.columns = new String[md.getColumnCount() - 1];
      for (int i = 0; i < r.columns.length; i++)
        r.columns[i] = md.getColumnName(i + 2);
      r.rows = new LinkedHashMap<String, Object[]>();
      while (rs.next()) {
        Object[] values = new Object[r.columns.length];
        for (int i = 0; i < values.length; i++)
          values[i] = rs.getObject(i + 2);
        r.rows.put(rs.getString(1), values);
      }
      return r;
    } finally {
      oracle.spatial.ws.Util.close(rs, ps);
    }
  }

  private static Object column(Rows rows, String name, Object[] row)
  {
    for (int i = 0; name != null && i < rows.columns.length; i++)
      if (rows.columns[i].equalsIgnoreCase(name))
        return row[i];
    return null;
  }

  /** The record document of a row, or null. */
  private static Element record(Rows rows, CSWCacheManager.RecordType type, Object[] row) throws Exception
  {
    Object xml = column(rows, type.recordColumn, row);
    if (xml == null)
      return null;
    DOMParser parser = new DOMParser();
    parser.parse(new InputSource(new StringReader(JDBCAdapter.getXMLType(xml).getString())));
    return parser.getDocument().getDocumentElement();
  }

  /** minX, minY, maxX, maxY of the row's footprint column, else of the record's ows:BoundingBox, or null. */
  private static double[] footprint(Rows rows, CSWCacheManager.RecordType type, Object[] row, Element record) throws Exception
  {
    Object geom = column(rows, type.geomColumn, row);
    if (geom != null)
      return JDBCAdapter.getJGeometry(geom).getMBR();
    Element bbox = firstDescendant(record, OWS_NS, "BoundingBox");
    if (bbox == null)
      return null;
    String[] lower = text(first(bbox, OWS_NS, "LowerCorner")).split("\\s+");
    String[] upper = text(first(bbox, OWS_NS, "UpperCorner")).split("\\s+");
    return new double[] { Double.parseDouble(lower[0]), Double.parseDouble(lower[1]), Double.parseDouble(upper[0]),
        Double.parseDouble(upper[1]) };
  }

  /** The record, or a brief or summary record of its elements, or a record of the named elements. */
  private static Node project(XMLDocument doc, Element record, String esn, List<Element> elementNames) throws Exception
  {
    if ("full".equals(esn))
      return doc.importNode(record, true);
    Element out = doc.createElementNS(CSW_NS, "brief".equals(esn) ? "csw:BriefRecord" : "summary".equals(esn) ? "csw:SummaryRecord"
        : "csw:Record");
    Set<Node> selected = new HashSet<Node>();
    for (Element en : elementNames)
      for (Node n : nodes(record, text(en), en))
        selected.add(n);
    for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      boolean keep = esn == null ? selected.contains(n) : ("brief".equals(esn) ? BRIEF : SUMMARY).contains(n.getLocalName());
      if (keep)
        out.appendChild(doc.importNode(n, true));
    }
    return out;
  }

  // ---------------------------------------------------------------- ogc:Filter

  private static boolean matches(Element op, Element record, double[] footprint, CSWCacheManager cm,
      CSWCacheManager.RecordType type) throws Exception
  {
    String name = op.getLocalName();
    if (!OGC_NS.equals(op.getNamespaceURI()))
      throw new OWSException("Unknown filter element " + op.getNodeName(), OWSException.INVALID_PARAMETER_VALUE, "Filter");
    List<Element> args = children(op, null, null);
    switch (name) {
      case "And":
        for (Element a : args)
          if (!matches(a, record, footprint, cm, type))
            return false;
        return true;
      case "Or":
        for (Element a : args)
          if (matches(a, record, footprint, cm, type))
            return true;
        return false;
      case "Not":
        return !matches(args.get(0), record, footprint, cm, type);
      case "PropertyIsNull":
        return values(record, property(cm, type, args.get(0)), args.get(0)).isEmpty();
      case "PropertyIsLike": {
        Pattern p = likePattern(text(literal(args)), op.getAttribute("wildCard"), op.getAttribute("singleChar"),
            op.getAttribute("escapeChar"));
        for (String v : values(record, property(cm, type, args.get(0)), args.get(0)))
          if (p.matcher(v).matches())
            return true;
        return false;
      }
      case "PropertyIsBetween": {
        String lower = text(first(op, OGC_NS, "LowerBoundary")), upper = text(first(op, OGC_NS, "UpperBoundary"));
        for (String v : values(record, property(cm, type, args.get(0)), args.get(0)))
          if (compare(v, lower, true) >= 0 && compare(v, upper, true) <= 0)
            return true;
        return false;
      }
      case "BBOX": {
        double[] box = Util.generateGeometry(args.get(args.size() - 1), true).getMBR();
        return footprint != null && footprint[0] <= box[2] && box[0] <= footprint[2] && footprint[1] <= box[3]
            && box[1] <= footprint[3];
      }
      case "PropertyIsEqualTo": case "PropertyIsNotEqualTo": case "PropertyIsLessThan": case "PropertyIsGreaterThan":
      case "PropertyIsLessThanOrEqualTo": case "PropertyIsGreaterThanOrEqualTo": {
        boolean matchCase = !"false".equalsIgnoreCase(op.getAttribute("matchCase"));
        String lit = text(literal(args));
        for (String v : values(record, property(cm, type, args.get(0)), args.get(0))) {
          int c = compare(v, lit, matchCase);
          boolean hit = name.endsWith("EqualTo") && !name.contains("Than") ? (c == 0) != name.contains("Not")
              : name.contains("LessThan") ? (name.endsWith("OrEqualTo") ? c <= 0 : c < 0) : (name.endsWith("OrEqualTo") ? c >= 0 : c > 0);
          if (hit)
            return true;
        }
        return false;
      }
      default:
        throw new OWSException("The filter operator " + name + " is not supported", OWSException.OPERATION_NOT_SUPPORTED, name);
    }
  }

  private static Element literal(List<Element> args) throws OWSException
  {
    for (Element a : args)
      if ("Literal".equals(a.getLocalName()))
        return a;
    throw new OWSException("A Literal is expected", OWSException.INVALID_PARAMETER_VALUE, "Literal");
  }

  /** The XPath of a PropertyName: the record map's for a queryable name, else the name itself. */
  private static String property(CSWCacheManager cm, CSWCacheManager.RecordType type, Element propertyName) throws OWSException
  {
    if (!"PropertyName".equals(propertyName.getLocalName()))
      throw new OWSException("A PropertyName is expected", OWSException.INVALID_PARAMETER_VALUE, "PropertyName");
    String name = text(propertyName);
    Map<String, String> map = cm.getRecordMap(type.id);
    String local = name.substring(name.indexOf(':') + 1);
    if (map != null && map.containsKey(local) && !name.contains("/"))
      return map.get(local);
    return name;
  }

  private static int compare(String a, String b, boolean matchCase)
  {
    try {
      return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
    } catch (NumberFormatException e) {
      return matchCase ? a.trim().compareTo(b.trim()) : a.trim().compareToIgnoreCase(b.trim());
    }
  }

  private static Pattern likePattern(String like, String wildCard, String singleChar, String escapeChar)
  {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < like.length(); i++) {
      String c = like.substring(i, i + 1);
      if (c.equals(escapeChar) && i + 1 < like.length())
        re.append(Pattern.quote(like.substring(++i, i + 1)));
      else if (c.equals(wildCard))
        re.append(".*");
      else if (c.equals(singleChar))
        re.append('.');
      else
        re.append(Pattern.quote(c));
    }
    return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  }

  /** The string values of the nodes an XPath selects in the record (prefixes as declared at context). */
  private static List<String> values(Element record, String xpath, Element context) throws OWSException
  {
    List<String> values = new ArrayList<String>();
    for (Node n : nodes(record, xpath, context))
      values.add(n.getTextContent());
    return values;
  }

  private static List<Node> nodes(Element record, String xpath, final Element context) throws OWSException
  {
    XPath xp = XPathFactory.newInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix)
      {
        String uri = context.lookupNamespaceURI(prefix);
        if (uri != null)
          return uri;
        switch (prefix) {
          case "dc": return "http://purl.org/dc/elements/1.1/";
          case "dct": return "http://purl.org/dc/terms/";
          case "ows": return OWS_NS;
          case "csw": return CSW_NS;
          default: return null;
        }
      }

      public String getPrefix(String uri)
      {
        return null;
      }

      public Iterator<String> getPrefixes(String uri)
      {
        return null;
      }
    });
    String path = xpath.startsWith("/") ? xpath.substring(xpath.indexOf('/', 1) + 1) : xpath;
    try {
      NodeList nl = (NodeList) xp.evaluate(path, record, XPathConstants.NODESET);
      List<Node> nodes = new ArrayList<Node>();
      for (int i = 0; i < nl.getLength(); i++)
        nodes.add(nl.item(i));
      return nodes;
    } catch (XPathExpressionException e) {
      throw new OWSException("Invalid property " + xpath, OWSException.INVALID_PARAMETER_VALUE, xpath);
    }
  }

  // ---------------------------------------------------------------- helpers

  /** The record type a qualified name (prefix declared at context) names. */
  private static CSWCacheManager.RecordType recordType(CSWCacheManager cm, Element context, String qname, String locator)
      throws OWSException
  {
    int colon = qname.indexOf(':');
    String ns = colon < 0 ? CSW_NS : context.lookupNamespaceURI(qname.substring(0, colon));
    CSWCacheManager.RecordType t = cm.getRecordType(ns + CacheConstants.NS_SEP + qname.substring(colon + 1));
    if (t == null)
      throw new OWSException("Unknown record type " + qname, OWSException.INVALID_PARAMETER_VALUE, locator);
    return t;
  }

  private static int intAttribute(Element e, String name, int defaultValue) throws OWSException
  {
    if (!e.hasAttribute(name))
      return defaultValue;
    try {
      return Integer.parseInt(e.getAttribute(name).trim());
    } catch (NumberFormatException x) {
      throw new OWSException(name + " must be an integer", OWSException.INVALID_PARAMETER_VALUE, name);
    }
  }

  private static String now()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date());
  }

  private static String serialize(Element e) throws Exception
  {
    java.io.StringWriter out = new java.io.StringWriter();
    javax.xml.transform.TransformerFactory.newInstance().newTransformer()
        .transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(out));
    return out.toString();
  }

  private static String text(Element e)
  {
    return e == null ? "" : e.getTextContent().trim();
  }

  private static Element firstElement(Node n)
  {
    while (n != null && !(n instanceof Element))
      n = n.getNextSibling();
    return (Element) n;
  }

  /** The child elements (of a namespace and local name, or all with null). */
  private static List<Element> children(Element parent, String ns, String localName)
  {
    List<Element> list = new ArrayList<Element>();
    for (Element e = firstElement(parent.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
      if (localName == null || (localName.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI())))
        list.add(e);
    return list;
  }

  private static Element first(Element parent, String ns, String localName)
  {
    List<Element> l = parent == null ? new ArrayList<Element>() : children(parent, ns, localName);
    return l.isEmpty() ? null : l.get(0);
  }

  private static Element firstDescendant(Element parent, String ns, String localName)
  {
    NodeList n = parent.getElementsByTagNameNS(ns, localName);
    return n.getLength() == 0 ? null : (Element) n.item(0);
  }
}
