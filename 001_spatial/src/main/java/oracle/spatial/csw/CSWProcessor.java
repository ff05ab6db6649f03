/*
 * Answers one parsed CSW request element by dispatching on its local name to a handler that builds
 * a response in a new DOM document. The cache's metadata read lock is held for the whole request.
 * GetRecords and GetRecordById also take each record type's data read lock while reading its rows.
 * Rows come from the cache when both its columns and rows are cached, and otherwise from a full
 * select of the record table. An ogc:Filter is compiled into a Predicate and SortBy into a
 * Comparator over row arrays, with the record map linking each element name to a column. The
 * matching row ids of a query are kept in the result set cache under a key of type, constraint and
 * sort text, plus the data version.
 */
package oracle.spatial.csw;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.csw.CSWCacheManager.RecordType;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.GMLGeometry;
import oracle.spatial.wfs.WFS11ExceptionHandler;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The CSW 2.0.0 operations, answered from the CSW cache: GetCapabilities (the cached template
 * with this server's URLs), DescribeRecord (the record types' schemas), GetDomain (cached domain
 * values, or the values the capabilities list for a request parameter), GetRecords with an
 * ogc:Filter and GetRecordById (from the cached rows of a record type, or else its record table,
 * built into records by the record map). Transaction and Harvest are not carried out. Errors are
 * answered with an OWS exception report.
 */
public class CSWProcessor {

    private static final Logger logger = Logger.getLogger(CSWProcessor.class.getName());

    static final String CSW_NS = "http://www.opengis.net/cat/csw";
    static final String OWS_NS = "http://www.opengis.net/ows";
    static final String OGC_NS = "http://www.opengis.net/ogc";
    static final String XLINK_NS = "http://www.w3.org/1999/xlink";
    static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    /**
     * The position in this array is the element set level (brief 0, summary 1, full 2). A map
     * entry is written when its elementSet's level is not above the requested one.
     */
    static final String[] ELEMENT_SETS = { "brief", "summary", "full" };
    /**
     * Parallel to ELEMENT_SETS: the record element name used for each level.
     */
    static final String[] RECORD_NAMES = { "csw:BriefRecord", "csw:SummaryRecord", "csw:Record" };

    private CSWProcessor() {
    }

    /**
     * Runs one CSW 2.0.0 request. uriPrefix + cswGetUriPattern and uriPrefix + serviceUriPattern are
     * the GET and POST endpoints of this server. Returns the response root, or an exception report.
     */
    public static Element processCSWRequest(XMLElement req, OracleConnection userConn, OracleConnection cacheConn,
                                            CSWCacheManager cache, CSWResultSetCache rsCache, String uriPrefix,
                                            String cswGetUriPattern, String serviceUriPattern) throws Exception {
        String op = req.getLocalName();
        logger.log(Level.FINEST, "CSW operation {0}", op);
        // Held for the whole request and released in finally, including when a handler throws.
        cache.readerMDLock();
        try {
            // The checks apply only when the attribute is present; a request without service or
            // version passes.
            if (req.hasAttribute("service") && !"CSW".equals(req.getAttribute("service")))
                throw new OWSException("service must be CSW", OWSException.INVALID_PARAMETER_VALUE, "service");
            // GetCapabilities is exempt, so a client can ask for capabilities before it knows the
            // version.
            if (!"GetCapabilities".equals(op) && req.hasAttribute("version")
                && !CSWCacheManager.VERSION.equals(req.getAttribute("version")))
                throw new OWSException("version must be " + CSWCacheManager.VERSION,
                                       OWSException.INVALID_PARAMETER_VALUE, "version");
            // A null prefix makes the advertised URLs just the patterns.
            String prefix = uriPrefix == null ? "" : uriPrefix;
            switch (op) {
            case "GetCapabilities":
                return getCapabilities(cache, prefix + cswGetUriPattern, prefix + serviceUriPattern);
            case "DescribeRecord":
                return describeRecord(req, cache);
            case "GetDomain":
                return getDomain(req, cache);
            case "GetRecords":
                return getRecords(req, userConn, cache, rsCache);
            case "GetRecordById":
                return getRecordById(req, userConn, cache);
            default:
                throw new OWSException(op + " is not supported by this catalogue", OWSException.OPERATION_NOT_SUPPORTED, op);
            }
        } catch (OWSException e) {
            logger.log(Level.FINE, e.getMessage(), e);
            return WFS11ExceptionHandler.getInstance().createExceptionReport(e);
        } finally {
            cache.readerMDUnLock();
        }
    }

    // ---------------------------------------------------------------- GetCapabilities

    private static Element getCapabilities(CSWCacheManager cache, String getUri, String postUri) throws Exception {
        XMLDocument template = cache.getCapabilitiesInfo();
        if (template == null)
            throw new OWSException("No capabilities template", OWSException.NO_APPLICABLE_CODE, "");
        // The template is deep-copied into a new document, so the URL rewriting below leaves the
        // cached template untouched for other requests.
        XMLDocument doc = new XMLDocument();
        XMLElement root = (XMLElement) doc.importNode(template.getDocumentElement(), true);
        doc.appendChild(root);
        // This element only carries the xmlns:ows declaration that selectNodes uses to resolve the
        // ows prefix.
        XMLElement ns = (XMLElement) doc.createElementNS(OWS_NS, "ows:ns");
        ns.setAttributeNS(XMLNS_NS, "xmlns:ows", OWS_NS);
        setHref(root.selectNodes("//ows:DCP/ows:HTTP/ows:Get", ns), getUri);
        setHref(root.selectNodes("//ows:DCP/ows:HTTP/ows:Post", ns), postUri);
        // The contact's OnlineResource gets the POST endpoint, like the Post DCP entries.
        setHref(root.selectNodes("//ows:ServiceContact/ows:ContactInfo/ows:OnlineResource", ns), postUri);
        return root;
    }

    private static void setHref(NodeList nodes, String uri) {
        // Overwrites xlink:href on every match; with no match nothing changes.
        for (int i = 0; i < nodes.getLength(); i++)
            ((Element) nodes.item(i)).setAttributeNS(XLINK_NS, "xlink:href", uri);
    }

    // ---------------------------------------------------------------- DescribeRecord

    private static Element describeRecord(XMLElement req, CSWCacheManager cache) throws OWSException {
        // getAttribute returns "" for a missing attribute, so an absent schemaLanguage is
        // accepted.
        String lang = req.getAttribute("schemaLanguage");
        if (lang.length() > 0 && !lang.equals("XMLSCHEMA") && !lang.equals("http://www.w3.org/XML/Schema"))
            throw new OWSException("Unsupported schema language " + lang, OWSException.INVALID_PARAMETER_VALUE, "schemaLanguage");
        List<RecordType> types = new ArrayList<RecordType>();
        // Every TypeName must resolve; an unknown name throws before any output is built.
        for (Element tn : children(req, "TypeName"))
            types.add(recordType(cache, tn, tn.getTextContent().trim(), "TypeName"));
        // Without TypeName elements, every published type is described.
        if (types.isEmpty())
            types.addAll(cache.getRecordTypes());
        Element root = response("csw:DescribeRecordResponse");
        for (RecordType t : types) {
            Element sc = add(root, CSW_NS, "csw:SchemaComponent", null);
            sc.setAttribute("targetNamespace", t.ns);
            sc.setAttribute("schemaLanguage", "XMLSCHEMA");
            if (t.xsd != null)
                sc.appendChild(root.getOwnerDocument().importNode(t.xsd.getDocumentElement(), true));
        }
        return root;
    }

    // ---------------------------------------------------------------- GetDomain

    private static Element getDomain(XMLElement req, CSWCacheManager cache) throws Exception {
        // Parameter and property names may both be given; each name gets its own DomainValues
        // block, parameters first.
        List<Element> params = children(req, "ParameterName");
        List<Element> props = children(req, "PropertyName");
        if (params.isEmpty() && props.isEmpty())
            throw new OWSException("GetDomain needs a ParameterName or PropertyName", OWSException.MISSING_PARAMETER_VALUE,
                                   "PropertyName");
        Element root = response("csw:GetDomainResponse");
        for (Element p : params) {
            // Operation.parameter: the values the capabilities list for it
            String name = p.getTextContent().trim();
            // The name takes the Operation.parameter form: "GetRecords.outputFormat" selects the
            // Parameter named outputFormat of the GetRecords Operation. A name without a dot
            // leaves values null and is reported as unknown.
            int dot = name.indexOf('.');
            XMLDocument caps = cache.getCapabilitiesInfo();
            XMLElement ns = (XMLElement) root.getOwnerDocument().createElementNS(OWS_NS, "ows:ns");
            ns.setAttributeNS(XMLNS_NS, "xmlns:ows", OWS_NS);
            // Single quotes are removed because both parts are placed inside single-quoted XPath
            // literals.
            NodeList values = dot < 0 || caps == null ? null : ((XMLElement) caps.getDocumentElement()).selectNodes(
                "//ows:Operation[@name='" + name.substring(0, dot).replace("'", "") + "']/ows:Parameter[@name='"
                + name.substring(dot + 1).replace("'", "") + "']/ows:Value", ns);
            if (values == null || values.getLength() == 0)
                throw new OWSException("Unknown parameter " + name, OWSException.INVALID_PARAMETER_VALUE, "ParameterName");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < values.getLength(); i++)
                list.add(values.item(i).getTextContent().trim());
            domainValues(root, "csw:ParameterName", name, list);
        }
        for (Element p : props) {
            String name = p.getTextContent().trim();
            List<String> list = null;
            // Every type is checked. When several types have a domain for the name, the last one
            // in the Hashtable's iteration order wins.
            for (RecordType t : cache.getRecordTypes()) {
                String[] m = mapEntry(t, p, name);
                // Types that do not map the name, or that have no domain for it, are skipped
                // silently.
                if (m != null && t.domains.get(m[0]) != null)
                    list = t.domains.get(m[0]);
            }
            if (list == null)
                throw new OWSException("No domain for " + name, OWSException.INVALID_PARAMETER_VALUE, "PropertyName");
            domainValues(root, "csw:PropertyName", name, list);
        }
        return root;
    }

    private static void domainValues(Element root, String kind, String name, List<String> values) {
        Element dv = add(root, CSW_NS, "csw:DomainValues", null);
        // Domain values are always typed as xsd:string, whatever the column type.
        dv.setAttribute("type", "xsd:string");
        dv.setAttributeNS(XMLNS_NS, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        add(dv, CSW_NS, kind, name);
        Element list = add(dv, CSW_NS, "csw:ListOfValues", null);
        for (String v : values)
            add(list, CSW_NS, "csw:Value", v);
    }

    // ---------------------------------------------------------------- GetRecords

    private static Element getRecords(XMLElement req, Connection userConn, CSWCacheManager cache,
                                      CSWResultSetCache rsCache) throws Exception {
        // The default hits counts matches but returns no records.
        String resultType = attr(req, "resultType", "hits");
        if (!Arrays.asList("hits", "results", "validate").contains(resultType))
            throw new OWSException("Invalid resultType " + resultType, OWSException.INVALID_PARAMETER_VALUE, "resultType");
        String schema = attr(req, "outputSchema", "csw:Record");
        if (!schema.equals("csw:Record") && !schema.equals(CSW_NS))
            throw new OWSException("Unsupported outputSchema " + schema, OWSException.INVALID_PARAMETER_VALUE, "outputSchema");
        // startPosition is 1-based with a minimum of 1; maxRecords defaults to 10 and may be 0.
        int start = number(req, "startPosition", 1, 1);
        int max = number(req, "maxRecords", 10, 0);
        List<Element> queries = children(req, "Query");
        if (queries.isEmpty())
            throw new OWSException("GetRecords needs a Query", OWSException.MISSING_PARAMETER_VALUE, "Query");
        // Only the first Query is used; any others are ignored.
        Element query = queries.get(0);
        // Names are split on whitespace or commas. A blank attribute yields [""], so emptiness is
        // tested on the first element.
        String[] typeNames = query.getAttribute("typeNames").trim().split("[\\s,]+");
        if (typeNames[0].length() == 0)
            throw new OWSException("Query needs typeNames", OWSException.MISSING_PARAMETER_VALUE, "typeNames");
        if (typeNames.length > 1)
            throw new OWSException("One type name per query", OWSException.INVALID_PARAMETER_VALUE, "typeNames");
        RecordType t = recordType(cache, query, typeNames[0], "typeNames");
        // GetRecords defaults to the full element set.
        String esn = elementSet(query, "full");
        List<String[]> elementNames = null;
        // A non-null list switches record() from element set mode to writing only the named
        // entries.
        for (Element en : children(query, "ElementName")) {
            if (elementNames == null)
                elementNames = new ArrayList<String[]>();
            elementNames.add(property(t, en, en.getTextContent().trim()));
        }

        // Taken after all name checks, and held until every record is built.
        cache.readerDataLock(t.key());
        try {
            Rows rows = rows(t, userConn, cache);
            // The filter and sort are compiled before the validate branch, so validate still
            // reports unknown properties and bad operators.
            Predicate<Object[]> filter = filter(t, rows, query);
            Comparator<Object[]> order = sortBy(t, rows, query);
            if (resultType.equals("validate")) {
                Element ack = response("csw:Acknowledgement");
                ack.setAttribute("timeStamp", Instant.now().toString());
                add(ack, CSW_NS, "csw:EchoedRequest", null).appendChild(ack.getOwnerDocument().importNode(req, true));
                return ack;
            }
            // The key is the type key plus the serialised Constraint and SortBy. The same
            // constraint written with other prefixes or whitespace gets a different key.
            String key = t.key() + '\n' + xml(child(query, "Constraint")) + '\n' + xml(child(query, "SortBy"));
            // Version -1 means the rows came straight from the table; the result set cache is then
            // neither read nor written.
            CSWResultSetCache.ResultSet rs = rows.version < 0 ? null : rsCache.get(key, rows.version);
            List<String> ids = rs == null ? null : rs.rowIds;
            // ids is null when no result set exists for this key at this data version, so the
            // filter runs over every row.
            if (ids == null) {
                List<String> found = new ArrayList<String>();
                for (String id : rows.rows.keySet())
                    if (filter.test(rows.rows.get(id)))
                        found.add(id);
                if (order != null)
                    found.sort((a, b) -> order.compare(rows.rows.get(a), rows.rows.get(b)));
                ids = found;
                if (rows.version >= 0)
                    rs = rsCache.put(key, rows.version, found);
            }
            Element root = response("csw:GetRecordsResponse");
            root.setAttribute("version", CSWCacheManager.VERSION);
            if (req.hasAttribute("requestId"))
                add(root, CSW_NS, "csw:RequestId", req.getAttribute("requestId"));
            Element status = add(root, CSW_NS, "csw:SearchStatus", null);
            status.setAttribute("status", "complete");
            status.setAttribute("timestamp", Instant.now().toString());
            Element results = add(root, CSW_NS, "csw:SearchResults", null);
            // With 25 matches, start 1 and max 10: from 0, to 10, nextRecord 11. Start 30 gives
            // from = min(29, 25) = 25 and 0 returned. For hits, to equals from, so nothing is
            // returned, but nextRecord is from + 1 while from < 25.
            int from = Math.min(start - 1, ids.size());
            int to = resultType.equals("hits") ? from : Math.min(from + max, ids.size());
            for (String id : ids.subList(from, to))
                results.appendChild(record(results, t, rows, rows.rows.get(id), esn, elementNames));
            if (rs != null) {
                results.setAttribute("resultSetId", rs.id);
                results.setAttribute("expires", Instant.ofEpochMilli(rs.expires).toString());
            }
            // Named elements are reported as the full set, whichever ElementSetName was given.
            results.setAttribute("elementSet", elementNames == null ? esn : "full");
            results.setAttribute("recordSchema", CSW_NS);
            results.setAttribute("numberOfRecordsMatched", String.valueOf(ids.size()));
            results.setAttribute("numberOfRecordsReturned", String.valueOf(to - from));
            results.setAttribute("nextRecord", String.valueOf(to < ids.size() ? to + 1 : 0));
            return root;
        } finally {
            cache.readerDataUnLock(t.key());
        }
    }

    // ---------------------------------------------------------------- GetRecordById

    private static Element getRecordById(XMLElement req, Connection userConn, CSWCacheManager cache) throws Exception {
        // Ids are kept in request order; duplicates are not removed.
        List<String> ids = new ArrayList<String>();
        for (Element id : children(req, "Id"))
            ids.add(id.getTextContent().trim());
        if (ids.isEmpty())
            throw new OWSException("GetRecordById needs an Id", OWSException.MISSING_PARAMETER_VALUE, "Id");
        // GetRecordById defaults to the summary element set.
        String esn = elementSet(req, "summary");
        Element root = response("csw:GetRecordByIdResponse");
        // Every published type is searched, each under its own data lock. Output is grouped by
        // type and then by requested id. An id that matches nothing adds nothing and raises no
        // error.
        for (RecordType t : cache.getRecordTypes()) {
            cache.readerDataLock(t.key());
            try {
                Rows rows = rows(t, userConn, cache);
                // The id column must be among the row columns, or an OWSException is thrown.
                int col = rows.column(t.idColumn);
                for (String id : ids)
                    for (Object[] row : rows.rows.values())
                        if (id.equals(text(row[col])))
                            root.appendChild(record(root, t, rows, row, esn, null));
            } finally {
                cache.readerDataUnLock(t.key());
            }
        }
        return root;
    }

    // ---------------------------------------------------------------- records

    /** Rows of a record type: column names, rows by row id, data version (-1: read from the table). */
    static final class Rows {
        /**
         * Excludes the rowid pseudocolumn, so index i addresses element i of each row array.
         */
        String[] cols;
        /**
         * Keyed by row id; iteration follows load or query order.
         */
        LinkedHashMap<String, Object[]> rows;
        long version = -1;

        /**
         * Case-insensitive linear search. A missing column throws instead of returning -1.
         */
        int column(String name) throws OWSException {
            for (int i = 0; i < cols.length; i++)
                if (cols[i].equalsIgnoreCase(name))
                    return i;
            throw new OWSException("No column " + name + " in the record table", OWSException.NO_APPLICABLE_CODE, name);
        }
    }

    /**
     * The cached rows of the record type (the caller holds its data read lock), or else all rows of
     * its record table.
     */
    private static Rows rows(RecordType t, Connection conn, CSWCacheManager cache) throws SQLException {
        Rows r = new Rows();
        r.cols = cache.getCachedColumns(t.key());
        // Both the cached columns and the cached rows are needed; if either is missing, the whole
        // table is read.
        if (r.cols != null && cache.getCachedRows(t.key()) != null) {
            r.rows = cache.getCachedRows(t.key());
            r.version = cache.getDataVersion(t.key());
            return r;
        }
        PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            // rowId is selected first, so result column 1 is the row id and the table's columns
            // start at 2. That is why cols has one entry fewer than the metadata count.
            ps = conn.prepareStatement("select t.rowId, t.* from " + t.table + " t");
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            r.cols = new String[md.getColumnCount() - 1];
            for (int i = 0; i < r.cols.length; i++)
                r.cols[i] = md.getColumnName(i + 2);
            r.rows = new LinkedHashMap<String, Object[]>();
            while (rs.next()) {
                Object[] values = new Object[r.cols.length];
                for (int i = 0; i < values.length; i++)
                    values[i] = rs.getObject(i + 2);
                // The row id string becomes the map key; the values array holds columns 2 and up.
                r.rows.put(rs.getString(1), values);
            }
        } finally {
            Util.close(rs, ps);
        }
        return r;
    }

    /**
     * The record of a row: the mapped elements of the element set, or those named.
     */
    private static Element record(Node parent, RecordType t, Rows rows, Object[] row, String esn,
                                  List<String[]> names) throws Exception {
        // esn was checked by elementSet, so level is 0, 1 or 2.
        int level = Arrays.asList(ELEMENT_SETS).indexOf(esn);
        XMLDocument doc = (XMLDocument) parent.getOwnerDocument();
        // With ElementName the record is always csw:Record, even when a brief or summary set was
        // given.
        Element rec = doc.createElementNS(CSW_NS, names == null ? RECORD_NAMES[level] : "csw:Record");
        for (String[] m : t.map) {
            // In element set mode, an entry whose elementSet is not one of the three names gets
            // index -1 and is always written. In names mode, List.contains compares arrays by
            // identity. This works because property() returns the same array objects held in
            // t.map.
            if (names == null ? Arrays.asList(ELEMENT_SETS).indexOf(m[3]) > level : !names.contains(m))
                continue;
            Object v = row[rows.column(m[2])];
            // A null column omits the element entirely instead of writing it empty.
            if (v == null)
                continue;
            Element e = add(rec, m[1], m[0], null);
            // The tag's prefix is declared on the record element with the map's namespace URL.
            if (m[0].indexOf(':') > 0)
                rec.setAttributeNS(XMLNS_NS, "xmlns:" + m[0].substring(0, m[0].indexOf(':')), m[1]);
            // The spatial column is written as its bounding box. An MBR {1, 2, 3, 4} gives
            // LowerCorner "1.0 2.0" and UpperCorner "3.0 4.0", and crs is "EPSG:" plus the SRID.
            if (m[2].equalsIgnoreCase(t.spatialColumn)) {
                JGeometry g = JDBCAdapter.getJGeometry(v);
                double[] mbr = g.getMBR();
                e.setAttribute("crs", "EPSG:" + g.getSRID());
                rec.setAttributeNS(XMLNS_NS, "xmlns:ows", OWS_NS);
                add(e, OWS_NS, "ows:LowerCorner", mbr[0] + " " + mbr[1]);
                add(e, OWS_NS, "ows:UpperCorner", mbr[2] + " " + mbr[3]);
            } else {
                e.appendChild(doc.createTextNode(text(v)));
            }
        }
        return rec;
    }

    /**
     * A column value as text: dates as ISO dates (with the time when there is one).
     */
    static String text(Object v) {
        if (v == null)
            return null;
        if (v instanceof java.util.Date) {
            // Converted through Timestamp to a local date-time in the JVM's default zone. Values
            // at exactly midnight print only the ISO date; others print the full ISO date-time.
            LocalDateTime ldt = new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
            return ldt.toLocalTime().equals(LocalTime.MIDNIGHT) ? ldt.toLocalDate().toString() : ldt.toString();
        }
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    // ---------------------------------------------------------------- filter

    private static Predicate<Object[]> filter(RecordType t, Rows rows, Element query) throws OWSException {
        Element constraint = child(query, "Constraint");
        // Without a Constraint, every row matches.
        if (constraint == null)
            return r -> true;
        Element f = child(constraint, "Filter");
        // Only an ogc:Filter child is accepted; any other constraint language is rejected.
        if (f == null || !OGC_NS.equals(f.getNamespaceURI()))
            throw new OWSException("Only an ogc:Filter constraint is supported", OWSException.INVALID_PARAMETER_VALUE,
                                   "Constraint");
        // Exactly one top-level operator; a list of several must be wrapped in And or Or.
        List<Element> ops = children(f, null);
        if (ops.size() != 1)
            throw new OWSException("A filter holds one operator", OWSException.INVALID_PARAMETER_VALUE, "Filter");
        return operator(t, rows, ops.get(0));
    }

    /**
     * Compiles the operator tree recursively when the request is parsed. Unknown properties and
     * missing literals therefore raise errors before any row is tested.
     */
    private static Predicate<Object[]> operator(RecordType t, Rows rows, Element op) throws OWSException {
        String name = op.getLocalName();
        List<Element> args = children(op, null);
        if (!OGC_NS.equals(op.getNamespaceURI()))
            throw new OWSException("Unknown filter operator " + op.getNodeName(), OWSException.INVALID_PARAMETER_VALUE, "Filter");
        switch (name) {
        case "And":
        case "Or":
        case "Not": {
            Predicate<Object[]> p = null;
            for (Element a : args) {
                Predicate<Object[]> q = operator(t, rows, a);
                // Operands fold left: And(a, b, c) becomes a.and(b).and(c). Not uses the or
                // branch, but the check below allows it only one operand.
                p = p == null ? q : name.equals("And") ? p.and(q) : p.or(q);
            }
            if (p == null || (name.equals("Not") && args.size() != 1))
                throw new OWSException(name + " needs operands", OWSException.INVALID_PARAMETER_VALUE, "Filter");
            return name.equals("Not") ? p.negate() : p;
        }
        case "PropertyIsEqualTo":
        case "PropertyIsNotEqualTo":
        case "PropertyIsLessThan":
        case "PropertyIsGreaterThan":
        case "PropertyIsLessThanOrEqualTo":
        case "PropertyIsGreaterThanOrEqualTo": {
            Function<Object[], Object> value = value(t, rows, child(op, "PropertyName"));
            String literal = literal(op);
            // Case is matched unless the attribute is exactly "false".
            boolean matchCase = !"false".equals(op.getAttribute("matchCase"));
            return r -> {
                Object v = value.apply(r);
                // A null value fails every comparison, including PropertyIsNotEqualTo.
                if (v == null)
                    return false;
                int c = compare(v, literal, matchCase);
                switch (name) {
                case "PropertyIsEqualTo": return c == 0;
                case "PropertyIsNotEqualTo": return c != 0;
                case "PropertyIsLessThan": return c < 0;
                case "PropertyIsGreaterThan": return c > 0;
                case "PropertyIsLessThanOrEqualTo": return c <= 0;
                default: return c >= 0;
                }
            };
        }
        case "PropertyIsBetween": {
            Function<Object[], Object> value = value(t, rows, child(op, "PropertyName"));
            // Both bounds are inclusive and always compared case-sensitively.
            String low = literal(child(op, "LowerBoundary")), high = literal(child(op, "UpperBoundary"));
            return r -> {
                Object v = value.apply(r);
                return v != null && compare(v, low, true) >= 0 && compare(v, high, true) <= 0;
            };
        }
        case "PropertyIsLike": {
            Function<Object[], Object> value = value(t, rows, child(op, "PropertyName"));
            // The pattern is compiled once per request, not once per row.
            Pattern p = likePattern(op, literal(op));
            return r -> {
                Object v = value.apply(r);
                // matches() requires the whole text to fit the pattern, not just a part of it.
                return v != null && p.matcher(text(v)).matches();
            };
        }
        case "PropertyIsNull": {
            Function<Object[], Object> value = value(t, rows, child(op, "PropertyName"));
            // Tests the raw column value. AnyText always yields a string, so it is never null.
            return r -> value.apply(r) == null;
        }
        case "BBOX": {
            Element pn = child(op, "PropertyName");
            // The PropertyName must resolve to the map entry backed by the type's spatial column.
            String[] m = pn == null ? null : property(t, pn, pn.getTextContent().trim());
            if (m == null || !m[2].equalsIgnoreCase(t.spatialColumn))
                throw new OWSException("BBOX needs the spatial property", OWSException.INVALID_PARAMETER_VALUE, "PropertyName");
            int col = rows.column(m[2]);
            double[] box = box(op);
            return r -> {
                if (r[col] == null)
                    return false;
                try {
                    double[] mbr = JDBCAdapter.getJGeometry(r[col]).getMBR();
                    // MBR intersection that counts touching edges. Box {0, 0, 10, 10} and row MBR
                    // {10, 5, 12, 6}: 10 <= 10, 12 >= 0, 5 <= 10, 6 >= 0, so the row matches.
                    return mbr[0] <= box[2] && mbr[2] >= box[0] && mbr[1] <= box[3] && mbr[3] >= box[1];
                } catch (SQLException e) {
                    // A Predicate cannot throw a checked exception, so the SQLException is
                    // wrapped. It then propagates out of processCSWRequest instead of becoming an
                    // exception report.
                    throw new IllegalStateException(e);
                }
            };
        }
        default:
            throw new OWSException("Unsupported filter operator " + name, OWSException.INVALID_PARAMETER_VALUE, "Filter");
        }
    }

    /**
     * Number comparison when both sides are numbers, else text comparison (ISO dates compare as
     * text).
     */
    static int compare(Object v, String literal, boolean matchCase) {
        // "10" against "9" compares as numbers and gives 1, where text comparison would give -1.
        // BigDecimal's compareTo ignores scale, so "2.0" equals "2".
        String s = text(v);
        try {
            return new BigDecimal(s.trim()).compareTo(new BigDecimal(literal.trim()));
        } catch (NumberFormatException e) {
            // Used when either side is not a number. ISO dates in the same format sort
            // chronologically as text.
            return matchCase ? s.compareTo(literal) : s.compareToIgnoreCase(literal);
        }
    }

    /**
     * The regular expression of a PropertyIsLike pattern, with its wildCard, singleChar and escape
     * (escapeChar) characters.
     */
    static Pattern likePattern(Element op, String like) {
        // Defaults are *, ? and backslash; an escape attribute takes precedence over escapeChar.
        String wild = attr(op, "wildCard", "*"), single = attr(op, "singleChar", "?");
        String esc = attr(op, "escape", attr(op, "escapeChar", "\\"));
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            String c = like.substring(i, i + 1);
            // Characters are taken one at a time. An escape followed by a character makes that
            // character literal. For example, a*b?\* becomes a quoted a, .*, a quoted b, ., and a
            // quoted *.
            if (c.equals(esc) && i + 1 < like.length())
                re.append(Pattern.quote(like.substring(++i, i + 1)));
            else if (c.equals(wild))
                re.append(".*");
            else if (c.equals(single))
                re.append('.');
            else
                re.append(Pattern.quote(c));
        }
        // DOTALL lets wildcards span line breaks; matchCase="false" adds case-insensitive
        // matching.
        return Pattern.compile(re.toString(), "false".equals(op.getAttribute("matchCase"))
                               ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
    }

    /** minX, minY, maxX, maxY of a gml:Box or gml:Envelope. */
    private static double[] box(Element op) throws OWSException {
        // A Box is used in preference to an Envelope.
        Element b = child(op, "Box");
        if (b == null)
            b = child(op, "Envelope");
        try {
            if (b != null)
                return GMLGeometry.toJGeometry(b, 0).getMBR();
        } catch (DataException e) {
            // reported below
        }
        // A missing element and a parse failure both end here with the same report.
        throw new OWSException("BBOX needs a gml:Box or gml:Envelope with two corners", OWSException.INVALID_PARAMETER_VALUE,
                               "BBOX");
    }

    private static String literal(Element op) throws OWSException {
        // A null op (a missing boundary element) is reported as "filter".
        Element l = op == null ? null : child(op, "Literal");
        if (l == null)
            throw new OWSException("Missing Literal in " + (op == null ? "filter" : op.getLocalName()),
                                   OWSException.INVALID_PARAMETER_VALUE, "Literal");
        // The literal is not trimmed; compare trims only for the numeric attempt.
        return l.getTextContent();
    }

    /**
     * The value of a property in a row; csw:AnyText is the text of all its elements.
     */
    private static Function<Object[], Object> value(RecordType t, Rows rows, Element pn) throws OWSException {
        if (pn == null)
            throw new OWSException("Missing PropertyName", OWSException.INVALID_PARAMETER_VALUE, "PropertyName");
        String name = pn.getTextContent().trim();
        if (name.equals("AnyText") || name.endsWith(":AnyText")) {
            List<Integer> cols = new ArrayList<Integer>();
            // The columns are resolved once, leaving out the spatial column. Each row's text joins
            // its non-null values with a trailing space, such as "Roads water ", which the pattern
            // *water* matches.
            for (String[] m : t.map)
                if (!m[2].equalsIgnoreCase(t.spatialColumn))
                    cols.add(Integer.valueOf(rows.column(m[2])));
            return r -> {
                StringBuilder sb = new StringBuilder();
                for (Integer c : cols)
                    if (r[c] != null)
                        sb.append(text(r[c])).append(' ');
                return sb.toString();
            };
        }
        int col = rows.column(property(t, pn, name)[2]);
        return r -> r[col];
    }

    private static Comparator<Object[]> sortBy(RecordType t, Rows rows, Element query) throws OWSException {
        Element sortBy = child(query, "SortBy");
        Comparator<Object[]> order = null;
        // SortProperty elements are applied in order; each later one breaks ties left by the
        // earlier ones through thenComparing.
        for (Element sp : sortBy == null ? new ArrayList<Element>() : children(sortBy, "SortProperty")) {
            Function<Object[], Object> value = value(t, rows, child(sp, "PropertyName"));
            Element so = child(sp, "SortOrder");
            // The order is ascending unless SortOrder is DESC, in any case.
            boolean desc = so != null && so.getTextContent().trim().equalsIgnoreCase("DESC");
            Comparator<Object[]> c = (a, b) -> {
                Object x = value.apply(a), y = value.apply(b);
                if (x == null || y == null)
                    return x == null ? (y == null ? 0 : 1) : -1;
                // The second value goes through text so that compare can try numbers first, as
                // filters do.
                int r = compare(x, text(y), true);
                return desc ? -r : r;
            };
            order = order == null ? c : order.thenComparing(c);
        }
        // Returns null without a SortBy, and getRecords then skips sorting.
        return order;
    }

    // ---------------------------------------------------------------- names

    /**
     * The record type a qualified name (prefix bound at ctx) names; without a prefix, any published
     * type of that local name.
     */
    private static RecordType recordType(CSWCacheManager cache, Node ctx, String qname, String locator)
        throws OWSException {
        // The prefix is resolved against ctx's in-scope namespaces. An unbound prefix leaves ns
        // null, and because the name has a colon, the loop below cannot match either, so the name
        // is reported as unknown.
        int colon = qname.indexOf(':');
        String local = qname.substring(colon + 1);
        String ns = colon < 0 ? null : ctx.lookupNamespaceURI(qname.substring(0, colon));
        RecordType t = ns == null ? null : cache.getRecordType(ns + CacheConstants.NS_SEP + local);
        // For an unprefixed name, the first type in Hashtable iteration order with that local name
        // is chosen.
        for (RecordType rt : cache.getRecordTypes())
            if (t == null && colon < 0 && rt.name.equals(local))
                t = rt;
        if (t == null)
            throw new OWSException("Unknown record type " + qname, OWSException.INVALID_PARAMETER_VALUE, locator);
        return t;
    }

    /**
     * The record map entry of a property name ("dc:title", "title" or a path ending in it), or an
     * exception.
     */
    private static String[] property(RecordType t, Node ctx, String name) throws OWSException {
        String[] m = mapEntry(t, ctx, name);
        if (m == null)
            throw new OWSException("Unknown property " + name, OWSException.INVALID_PARAMETER_VALUE, "PropertyName");
        return m;
    }

    private static String[] mapEntry(RecordType t, Node ctx, String name) {
        // Only the last path step counts: "csw:Record/dc:title" is matched as "dc:title".
        String step = name.substring(name.lastIndexOf('/') + 1);
        int colon = step.indexOf(':');
        String local = step.substring(colon + 1);
        String ns = colon < 0 ? null : ctx.lookupNamespaceURI(step.substring(0, colon));
        for (String[] m : t.map) {
            // an unbound prefix is taken as the record map's own
            if (colon < 0 || ns == null ? m[0].substring(m[0].indexOf(':') + 1).equals(step) || m[0].equals(step)
                : ns.equals(m[1]) && m[0].substring(m[0].indexOf(':') + 1).equals(local))
                return m;
        }
        return null;
    }

    // ---------------------------------------------------------------- DOM helpers

    private static String elementSet(Element parent, String dflt) throws OWSException {
        Element e = child(parent, "ElementSetName");
        String esn = e == null ? dflt : e.getTextContent().trim();
        // The text is validated against the three set names; the caller supplies the default.
        if (!Arrays.asList(ELEMENT_SETS).contains(esn))
            throw new OWSException("Invalid ElementSetName " + esn, OWSException.INVALID_PARAMETER_VALUE, "ElementSetName");
        return esn;
    }

    private static int number(Element e, String name, int dflt, int min) throws OWSException {
        // An absent attribute uses the default. "abc", or maxRecords="-1" with minimum 0, is
        // reported as invalid.
        String v = attr(e, name, String.valueOf(dflt));
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= min)
                return n;
        } catch (NumberFormatException nfe) {
            // reported below
        }
        throw new OWSException("Invalid " + name + " " + v, OWSException.INVALID_PARAMETER_VALUE, name);
    }

    private static String attr(Element e, String name, String dflt) {
        // An attribute that is present but empty returns "", not the default.
        return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
    }

    /** The child elements of the local name (any with null). */
    private static List<Element> children(Element e, String localName) {
        List<Element> list = new ArrayList<Element>();
        // Only direct children are checked, matched by local name, so any namespace or prefix is
        // accepted.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
                list.add((Element) n);
        return list;
    }

    private static Element child(Element e, String localName) {
        List<Element> list = children(e, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** A new response root in a new document, with the CSW prefix declared. */
    private static Element response(String qname) {
        XMLDocument doc = new XMLDocument();
        // Each response is its own document, so nodes from the request or template must be
        // imported before appending.
        doc.setEncoding("UTF-8");
        Element root = doc.createElementNS(CSW_NS, qname);
        root.setAttributeNS(XMLNS_NS, "xmlns:csw", CSW_NS);
        doc.appendChild(root);
        return root;
    }

    private static Element add(Node parent, String ns, String qname, String text) {
        Element e = parent.getOwnerDocument().createElementNS(ns, qname);
        // A null text adds no text node, which creates an empty element.
        if (text != null)
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
        parent.appendChild(e);
        return e;
    }

    /** The element as text ("" for null), for result set keys. */
    private static String xml(Element e) throws Exception {
        if (e == null)
            return "";
        StringWriter w = new StringWriter();
        // Serialised without an XML declaration, so equal constraints produce equal key text.
        javax.xml.transform.Transformer tr = TransformerFactory.newInstance().newTransformer();
        tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        tr.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }
}
