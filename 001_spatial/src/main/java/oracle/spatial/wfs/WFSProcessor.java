/*
 * Dispatches one WFS request and holds the helpers that the GetFeature and Update paths share.
 * processWFSRequest records the endpoints and reads version, service and namespace declarations
 * from the root. Then, under the cache's metadata reader lock, it hands the root to the method for
 * its local name, which fills the WFSRequest and runs the matching process class. Any WFSException
 * becomes an exception report of the request's version, built from ERRORS. The later helpers map
 * property paths to published tags and columns, turn wfs:Value content into typed CacheItem binds
 * and build constructor expressions for object-typed columns.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.DataException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.cache.DateException;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The WFS request processor: parses the request root into a WFSRequest, runs the operation it
 * names and turns a WFSException into the exception report of the version asked.
 */
public class WFSProcessor {

    private static final Logger logger = Logger.getLogger(WFSProcessor.class.getName());

    private static final String OWS_NS = "http://www.opengis.net/ows";
    private static final String OGC_NS = "http://www.opengis.net/ogc";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    /** WFS error code -> {OWS exception code, message}. */
    private static final Map<String, String[]> ERRORS = new HashMap<String, String[]>();

    static {
        error("WFS-1001", OWSException.OPERATION_NOT_SUPPORTED, "Operation not supported");
        error("WFS-1007", OWSException.INVALID_PARAMETER_VALUE, "Invalid property name");
        error("WFS-1013", OWSException.NO_APPLICABLE_CODE, "Database error while processing the request");
        error("WFS-1014", OWSException.INVALID_PARAMETER_VALUE, "Invalid geometry");
        error("WFS-1018", OWSException.NO_APPLICABLE_CODE, "WFS cache error");
        error("WFS-1019", OWSException.INVALID_PARAMETER_VALUE, "Output format not supported, use XMLSCHEMA");
        error("WFS-1021", OWSException.INVALID_PARAMETER_VALUE, "Unknown feature type");
        error("WFS-1022", OWSException.NO_APPLICABLE_CODE, "Error reading XML");
        error("WFS-1024", OWSException.INVALID_PARAMETER_VALUE, "Invalid date or time value");
        error("WFS-1034", OWSException.INVALID_PARAMETER_VALUE, "Invalid or unsupported srsName");
        error("WFS-1041", OWSException.NO_APPLICABLE_CODE, "No feature type is published");
        error("WFS-1057", OWSException.INVALID_UPDATE_SEQUENCE,
              "updateSequence is greater than the current update sequence of the server");
        error("WFS-1058", OWSException.INVALID_PARAMETER_VALUE, "updateSequence must be a non-negative integer");
        error("WFS-1059", OWSException.VERSION_NEGOTIATION_FAILED, "None of the accepted versions is supported");
        error("WFS-1062", OWSException.NO_APPLICABLE_CODE, "Cannot determine the axis order of the SRS");
    }

    /**
     * A code registered twice keeps its last entry.
     */
    private static void error(String code, String owsCode, String message) {
        ERRORS.put(code, new String[] { owsCode, message });
    }

    private WFSProcessor() {
    }

    /**
     * Sets the WFSConstants that come from the WFS settings (schema locations, servlet directory,
     * query timeout, lock expiry).
     */
    public static void loadConstants() {
        // Each setting falls back to the constant's current value when WSProperties has none; an
        // empty string is taken as it is.
        WFSConstants.XSD_DIR = setting("WFS_XSD_DIR", WFSConstants.XSD_DIR);
        WFSConstants.GML3_DIR = setting("GML3_XSD_DIR", WFSConstants.GML3_DIR);
        WFSConstants.WFS_EX_XSD_DIR = setting("WFS_EX_XSD_DIR", WFSConstants.WFS_EX_XSD_DIR);
        WFSConstants.SERVLET_DIR = setting("WFS_SERVLET_DIR", WFSConstants.SERVLET_DIR);
        // Both numbers share one try. If QUERY_TIMEOUT is not an integer, LOCKEXPIRY is never read
        // and both keep their values. A bad LOCKEXPIRY leaves the already parsed timeout in place.
        try {
            WFSConstants.QUERYTIMEOUT = Integer.parseInt(setting("QUERY_TIMEOUT", "" + WFSConstants.QUERYTIMEOUT).trim());
            WFSConstants.LOCKEXPIRY = Integer.parseInt(setting("LOCKEXPIRY", "" + WFSConstants.LOCKEXPIRY).trim());
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "wfs_query_timeout and wfs_lock_expiry must be integers", e);
        }
    }

    private static String setting(String key, String dflt) {
        String v = WSProperties.getProperty(key);
        return v == null ? dflt : v;
    }

    /**
     * Runs one WFS request. uriPrefix + getPattern and uriPrefix + postPattern are the GET and
     * POST endpoints of this server. Returns the response root, or an exception report.
     */
    public static Element processWFSRequest(XMLElement req, OracleConnection conn, CacheManager cache,
                                            String uriPrefix, String getPattern, String postPattern)
        throws Exception {
        WFSRequest wfsReq = new WFSRequest();
        wfsReq.setCacheManager(cache);
        // A null prefix or pattern counts as empty. A prefix /ws with getPattern /wfs gives the
        // GET base /ws/wfs, and a null getPattern gives /ws.
        String prefix = uriPrefix == null ? "" : uriPrefix;
        wfsReq.setGetBaseURI(prefix + (getPattern == null ? "" : getPattern));
        wfsReq.setPostBaseURI(prefix + (postPattern == null ? "" : postPattern));
        // The root is read before the lock and the dispatch, so exceptionReport knows the version
        // even when the operation fails at once.
        readRoot(req, wfsReq);
        String op = req.getLocalName();
        logger.log(Level.FINEST, "WFS operation {0} version {1}", new Object[] { op, wfsReq.getVersion() });
        // The metadata reader lock covers the whole operation, including building its exception
        // report, and the finally releases it on every path. Exceptions other than WFSException
        // leave the method only after the unlock.
        cache.readerMDLock();
        try {
            if (WFSConstants.GETCAPABILITIES_TAG.equals(op)) {
                return getCapabilities(req, conn, wfsReq);
            } else if (WFSConstants.DESCRIBEFEATURETYPE_TAG.equals(op)) {
                return describeFeatureType(req, wfsReq);
            } else if (WFSConstants.GETFEATURE_TAG.equals(op)) {
                return getFeature(req, conn, wfsReq);
            } else if (WFSConstants.TRANSACTION_TAG.equals(op)) {
                return transaction(req, conn, wfsReq);
            }
            // An unknown local name is thrown inside the try. It therefore comes back as an
            // exception report with the operation name as locator, not as a thrown exception.
            throw new WFSException("WFS-1001", op, message("WFS-1001", null) + ": " + op, null);
        } catch (WFSException e) {
            logger.log(Level.FINE, e.getMessage(), e);
            // By this point the operation method may already have replaced a missing version with
            // the default, and that version chooses the report form.
            return exceptionReport(wfsReq.getVersion(), e);
        } finally {
            cache.readerMDUnLock();
        }
    }

    /**
     * Version, service, attributes and namespace declarations of the root.
     */
    static void readRoot(XMLElement root, WFSRequest wfsReq) {
        ArrayList attrs = GetCapabilitiesRequest.processRootAttrs(root);
        ArrayList nsList = new ArrayList();
        Hashtable scoped = new Hashtable();
        NamedNodeMap nnm = root.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++) {
            Node a = nnm.item(i);
            // Only attributes in the xmlns namespace count as declarations. xmlns="U" gives the
            // pair {xmlns, U} and xmlns:app="U" gives {app, U}. The scoped table is keyed by the
            // full attribute name (xmlns or xmlns:app), which is the form resolveNSValue looks up.
            if (XMLNS_NS.equals(a.getNamespaceURI())) {
                String p = a.getPrefix() == null ? "xmlns" : a.getLocalName();
                nsList.add(new String[] { p, a.getNodeValue() });
                scoped.put(a.getNodeName(), a.getNodeValue());
            } else if (WFSConstants.SCHEMALOCATION.equals(a.getLocalName())) {
                nsList.add(new String[] { WFSConstants.SCHEMALOCATION, a.getNodeValue() });
            } else if ("version".equals(a.getNodeName())) {
                wfsReq.setVersion(a.getNodeValue());
            } else if ("service".equals(a.getNodeName())) {
                wfsReq.setService(a.getNodeValue());
            }
        }
        wfsReq.setRootAttrs(attrs);
        wfsReq.setNSList(nsList);
        wfsReq.setScopedNSList(scoped);
    }

    private static Element getCapabilities(XMLElement root, OracleConnection conn, WFSRequest wfsReq)
        throws Exception {
        GetCapabilitiesRequest gcr = new GetCapabilitiesRequest();
        GetCapabilitiesRequest.populateGetCapabilitiesAttributes(wfsReq.getRootAttrs(),
            GetCapabilitiesRequest.getAcceptVersions(root), gcr);
        gcr.setNSList(wfsReq.getNSList());
        gcr.setRootAttrs(wfsReq.getRootAttrs());
        gcr.setScopedNSList(wfsReq.getScopedNSList());
        // updateSequence is passed on only when the attribute is present; an empty value still
        // counts as present.
        if (root.hasAttribute("updateSequence"))
            wfsReq.setUpdatesequence(root.getAttribute("updateSequence"));
        // Every Section under a Sections element is collected, trimmed. A later Sections element
        // builds its own list and passes it after the earlier one.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "Sections".equals(n.getLocalName())) {
                ArrayList<String> sections = new ArrayList<String>();
                for (Node s = n.getFirstChild(); s != null; s = s.getNextSibling()) {
                    if (s.getNodeType() == Node.ELEMENT_NODE && "Section".equals(s.getLocalName()))
                        sections.add(s.getTextContent().trim());
                }
                wfsReq.setSections(sections);
            }
        }
        wfsReq.setType(WFSRequest.GETCAPABILITIES);
        wfsReq.setRequest(gcr);
        WFSResult result = new WFSResult();
        new GetCapabilitiesProcess(wfsReq, conn, result).execute();
        XMLDocument doc = ((GetCapabilitiesResponse) result.getResult()).getXMLDocument();
        // A null document means the process produced no capabilities document for the version. It
        // is reported as WFS-1018 with an empty locator.
        if (doc == null)
            throw new WFSException("WFS-1018", "", "No capabilities template for version "
                                   + wfsReq.getVersion(), null);
        return doc.getDocumentElement();
    }

    private static Element describeFeatureType(XMLElement root, WFSRequest wfsReq) throws WFSException {
        CacheManager cache = wfsReq.getCacheManager();
        DescribeFeatureRequest dfr = new DescribeFeatureRequest();
        dfr.setNSList(wfsReq.getNSList());
        dfr.setScopedNSList(wfsReq.getScopedNSList());
        DescribeFeatureRequest.populateDescribeFeatureAttributes(wfsReq.getRootAttrs(), dfr, wfsReq);
        // The version falls back to DEFAULT_VERSION and is written back to wfsReq, so the
        // exception report and the generated schema use the same version.
        String version = dfr.getVersion() == null ? WFSConstants.DEFAULT_VERSION : dfr.getVersion();
        wfsReq.setVersion(version);
        wfsReq.setType(WFSRequest.DESCRIBEFEATURETYPE);
        wfsReq.setRequest(dfr);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Each TypeName text is resolved in the scope of its own element, so a prefix declared
            // on the TypeName element itself is honoured.
            if (n.getNodeType() == Node.ELEMENT_NODE && WFSConstants.TYPENAME_TAG.equals(n.getLocalName()))
                dfr.addTypeName(resolveTypeName(n.getTextContent().trim(), n, wfsReq), cache);
        }
        if (dfr.getTypeNames() == null) {
            // no TypeName: every feature type published for this version
            Enumeration keys = cache.getFeatureTypeTable().keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Hashtable props = (Hashtable) cache.getFeatureTypeTable().get(key);
                // Only types published for exactly this version are listed. If there are none, the
                // request fails with WFS-1041 instead of returning an empty schema.
                if (version.equals(props.get(CacheConstants.WFS_VERSION)))
                    dfr.addTypeName(key, cache);
            }
            if (dfr.getTypeNames() == null)
                throwWFSException(wfsReq, "WFS-1041", null);
        }
        DescribeFeatureResponse response = new DescribeFeatureResponse();
        XMLDocument doc = response.getXMLDocument();
        XMLElement schema = "1.0.0".equals(version)
            ? DescribeFeatureTypeProcess10.generateDescribeFeatureRoot(dfr, response, false)
            : DescribeFeatureTypeProcess11.generateDescribeFeatureRoot(dfr, response, false);
        doc.appendChild(schema);
        // The target namespace is that of the first type name. Every type in another namespace is
        // imported instead of inlined.
        String targetNS = dfr.getTargetNamespace(0);
        for (Object o : dfr.getTypeNames()) {
            String key = (String) o;
            Hashtable props = (Hashtable) cache.getFeatureTypeTable().get(key);
            String ns = (String) props.get(CacheConstants.NAMESPACEURL);
            String prefix = (String) props.get(CacheConstants.NAMESPACEPREFIX);
            if (ns != null && !ns.equals(targetNS)) {
                // a type of another namespace is imported from its own DescribeFeatureType
                XMLElement imp = (XMLElement) doc.createElementNS(XSD_NS, "xsd:import");
                imp.setAttribute("namespace", ns);
                // The import points back at this server's GET endpoint. With base /wfs, version
                // 1.1.0, prefix app, type Road and namespace U, schemaLocation is
                // /wfs?service=WFS&version=1.1.0&request=DescribeFeatureType&typeName=app:Road&namespace=xmlns(app=U).
                imp.setAttribute("schemaLocation", wfsReq.getGetBaseURI() + "?service=WFS&version="
                                 + version + "&request=DescribeFeatureType&typeName=" + prefix + ":"
                                 + cache.getNameSegment(key) + "&namespace=xmlns(" + prefix + "=" + ns + ")");
                // Imports go right after the schema's first child, so the generated root must
                // already have one. Each new import is placed before the imports inserted earlier,
                // which reverses their order.
                schema.insertBefore(imp, schema.getFirstChild().getNextSibling());
                continue;
            }
            XMLDocument xsd = cache.getFeatureTypeXSD(key);
            // A type with no cached XSD is skipped without an error.
            if (xsd == null)
                continue;
            Element xsdRoot = xsd.getDocumentElement();
            NamedNodeMap decls = xsdRoot.getAttributes();
            // Prefixed namespace declarations of the type's XSD are copied to the response schema
            // unless that prefix is already declared there. The default namespace declaration is
            // never copied, and across types the first declaration of a prefix wins.
            for (int i = 0; i < decls.getLength(); i++) {
                Node a = decls.item(i);
                if (XMLNS_NS.equals(a.getNamespaceURI()) && a.getPrefix() != null
                    && !schema.hasAttributeNS(XMLNS_NS, a.getLocalName()))
                    schema.setAttributeNS(XMLNS_NS, a.getNodeName(), a.getNodeValue());
            }
            // Only top-level xsd:element and xsd:complexType children are copied, deeply, into the
            // response document. Imports, includes, simple types and annotations of the cached XSD
            // are left out.
            for (Node c = xsdRoot.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE && XSD_NS.equals(c.getNamespaceURI())
                    && ("element".equals(c.getLocalName()) || "complexType".equals(c.getLocalName())))
                    schema.appendChild(doc.importNode(c, true));
            }
        }
        return schema;
    }

    /**
     * The cache key (namespace URL + NS_SEP + name) of a type name "prefix:name" or "name". The
     * prefix is resolved in the request; failing that, a published type with that prefix and
     * name is taken; a name without prefix matches a published type of that name.
     */
    static String resolveTypeName(String qname, Node context, WFSRequest wfsReq) {
        // For app:Road the colon is at 3, the prefix is app and the name is Road. For Road the
        // colon is -1, the prefix is null and substring(0) keeps the whole name.
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? null : qname.substring(0, colon);
        String name = qname.substring(colon + 1);
        // The DOM lookup sees declarations on the context node and its ancestors; the request's
        // nsList is the fallback, where the last matching pair wins because the loop does not
        // stop. An unprefixed name skips both lookups, so a default namespace declaration is not
        // used.
        String ns = prefix == null ? null : context.lookupNamespaceURI(prefix);
        if (ns == null && prefix != null) {
            for (Object o : wfsReq.getNSList()) {
                String[] decl = (String[]) o;
                if (prefix.equals(decl[0]))
                    ns = decl[1];
            }
        }
        // Without a namespace, the published keys are scanned for one that ends in NS_SEP plus the
        // name and whose NAMESPACEPREFIX equals the prefix. With no prefix, any such key matches.
        // When several keys qualify, the Hashtable's enumeration order decides.
        if (ns == null) {
            Hashtable table = wfsReq.getCacheManager().getFeatureTypeTable();
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Hashtable props = (Hashtable) table.get(key);
                if (key.endsWith(CacheConstants.NS_SEP + name)
                    && (prefix == null || prefix.equals(props.get(CacheConstants.NAMESPACEPREFIX))))
                    return key;
            }
        }
        // If nothing matched, string concatenation turns the null namespace into the text null.
        // Callers then find no feature table for that key and report WFS-1021.
        return ns + CacheConstants.NS_SEP + name;
    }

    /**
     * ows:ExceptionReport for WFS 1.1, ogc:ServiceExceptionReport for 1.0.
     */
    static Element exceptionReport(String version, OWSException e) {
        // Every version other than exactly 1.0.0, null included, gets the OWS 1.1 report.
        if (!"1.0.0".equals(version))
            return WFS11ExceptionHandler.getInstance().createExceptionReport(e);
        XMLDocument doc = new XMLDocument();
        XMLElement report = (XMLElement) doc.createElementNS(OGC_NS, "ServiceExceptionReport");
        report.setAttributeNS(XMLNS_NS, "xmlns", OGC_NS);
        // The 1.0 report is a ServiceExceptionReport in the OGC namespace, declared as the default
        // namespace, with report version 1.2.0.
        report.setAttribute("version", "1.2.0");
        doc.appendChild(report);
        XMLElement exc = (XMLElement) doc.createElementNS(OGC_NS, "ServiceException");
        exc.setAttribute("code", e.getExceptionCode());
        // The locator attribute is written only when it is non-empty. A null message appears as
        // the text null.
        if (e.getLocator() != null && e.getLocator().length() > 0)
            exc.setAttribute("locator", e.getLocator());
        exc.appendChild(doc.createTextNode(String.valueOf(e.getMessage())));
        report.appendChild(exc);
        return report;
    }

    /**
     * The OWS exception code of a WFS error code.
     */
    static String getOWSExceptionCode(String code) {
        String[] e = ERRORS.get(code);
        // A code missing from ERRORS maps to NO_APPLICABLE_CODE.
        return e == null ? OWSException.NO_APPLICABLE_CODE : e[0];
    }

    private static String message(String code, Exception cause) {
        String[] e = ERRORS.get(code);
        // For WFS-1021 with a cause whose message is m, the text is "WFS-1021: Unknown feature
        // type: m". An uncatalogued code reads "WFS error", and a cause without a message adds
        // nothing.
        String msg = code + ": " + (e == null ? "WFS error" : e[1]);
        return cause == null || cause.getMessage() == null ? msg : msg + ": " + cause.getMessage();
    }

    /**
     * Always throws the WFSException of the code, with its catalogued message.
     */
    public static void throwWFSException(WFSRequest req, String code, Exception cause) throws WFSException {
        // Declared void but never returns normally, which is why callers place unreachable returns
        // after it. The locator is always empty.
        throw new WFSException(code, "", message(code, cause), cause);
    }

    /**
     * Always throws the WFSException of the code, at the given locator.
     */
    public static void throwWFSException(String locator, String code, Exception cause) throws WFSException {
        throw new WFSException(code, locator, message(code, cause), cause);
    }

    /**
     * The first child that is not blank text or a comment, or null.
     */
    public static Node getFirstNonWSChildNode(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (isNotWSNode(c))
                return c;
        }
        return null;
    }

    /**
     * False for blank text and comments.
     */
    public static boolean isNotWSNode(Node n) {
        return GetCapabilitiesProcess10.isNotWSNode(n);
    }

    // ---------------------------------------------------------------------------------------------
    // GetFeature and Transaction (Update): the operations and the helpers ProcessUpdate calls.
    // ---------------------------------------------------------------------------------------------

    static {
        // Runs after the first static block at class initialization. It adds the codes for
        // filters, literal values, unsupported transaction operations and maxFeatures.
        error("WFS-1063", OWSException.INVALID_PARAMETER_VALUE, "Invalid or unsupported filter");
        error("WFS-1064", OWSException.INVALID_PARAMETER_VALUE, "Literal value does not fit the property");
        error("WFS-1065", OWSException.OPERATION_NOT_SUPPORTED, "Transaction operation not supported");
        error("WFS-1066", OWSException.INVALID_PARAMETER_VALUE, "maxFeatures must be a non-negative integer");
    }

    private static Element getFeature(XMLElement root, OracleConnection conn, WFSRequest wfsReq) throws WFSException {
        // The default version is set before parsing, so a WFSException thrown by parse is reported
        // in a known version.
        if (wfsReq.getVersion() == null || wfsReq.getVersion().length() == 0) wfsReq.setVersion(WFSConstants.DEFAULT_VERSION);
        wfsReq.setType(WFSRequest.GETFEATURE);
        GetFeatureRequest gfr = GetFeatureRequest.parse(root, wfsReq);
        // The parsed request takes the resolved version, so a root without a version attribute
        // carries DEFAULT_VERSION from here on.
        gfr.version = wfsReq.getVersion();
        wfsReq.setRequest(gfr);
        // GetFeatureRequest.parse fails when there is no query, so index 0 always exists here.
        // Only the first query's srsName sets the flag, which is TRUE when it starts with urn: in
        // any letter case.
        String srsName = ((Query)gfr.getQueries().get(0)).getSrsName();
        wfsReq.setIs_srsname_in_urn_form(srsName != null && srsName.toLowerCase().startsWith("urn:") ? "TRUE" : "FALSE");
        return GetFeatureProcess.execute(root, wfsReq, conn);
    }

    private static Element transaction(XMLElement root, OracleConnection conn, WFSRequest wfsReq) throws WFSException {
        // As in getFeature, the default version is set before parsing and copied onto the parsed
        // transaction. TransactionResponse later uses that version to pick its form.
        if (wfsReq.getVersion() == null || wfsReq.getVersion().length() == 0) wfsReq.setVersion(WFSConstants.DEFAULT_VERSION);
        wfsReq.setType(WFSRequest.TRANSACTION);
        TransactionRequest tr = TransactionRequest.parse(root);
        tr.version = wfsReq.getVersion();
        wfsReq.setRequest(tr);
        return TransactionProcess.execute(wfsReq, conn);
    }

    /** whether the SRID is a legacy one of the coordinate system catalogue */
    static boolean isLegacy(Integer srid, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The SRID is bound as a parameter. The result is true only when a catalogue row
            // exists and IS_LEGACY equals TRUE ignoring case, so an unknown SRID gives false.
            ps = conn.prepareStatement("select IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?");
            ps.setInt(1, srid.intValue());
            rs = ps.executeQuery();
            return rs.next() && "TRUE".equalsIgnoreCase(rs.getString(1));
        } finally {
            Util.close(rs, ps);
        }
    }

    /** the name of an SRID within a custom SRS namespace: the SRID itself, once checked in the catalogue */
    static String getSRName(String srsNS, String srid, WFSRequest req, Connection conn) throws WFSException, SQLException {
        try {
            // Only the text after the last colon is parsed. urn:ogc:def:crs:EPSG::4326 gives 4326,
            // and a plain 8307 has no colon, so the index is -1 + 1 = 0 and the whole text is
            // parsed.
            int n = Integer.parseInt(srid.substring(srid.lastIndexOf(':') + 1));
            oracle.spatial.ows.Srs.validateSRID(n, conn);
            return String.valueOf(n);
        } catch (WFSException e) {
            throw e;
        } catch (Exception e) {
            // A non-numeric tail, or any other failure of the catalogue check, becomes WFS-1034 at
            // locator srsName. A WFSException from the check passes through unchanged.
            throw new WFSException("WFS-1034", "srsName", message("WFS-1034", e), e);
        }
    }

    /** key column names of the feature table */
    static ArrayList getFtKeyColName(String ft, WFSRequest req) throws WFSException {
        ArrayList keys = req.getCacheManager().getFeatureTypeKeyColumns(ft);
        // Null and empty lists both fail with WFS-1007, located at the feature type key.
        if (keys == null || keys.isEmpty())
            throw new WFSException("WFS-1007", ft, "The feature type has no key columns", null);
        return keys;
    }

    /** the published tag (ATTRNAME, COLUMNNAME, COLUMN_DATA_TYPE...) a property path starts with */
    static Hashtable findTag(WFSRequest req, String ft, String propPath, Node propNode) throws WFSException {
        CacheManager cm = req.getCacheManager();
        String typeLocal = cm.getNameSegment(ft);
        // Positions and leading slashes are removed before splitting, so /app:Road/app:name[1]
        // becomes the segments app:Road and app:name.
        String[] segs = propPath.replaceAll("\\[\\d+\\]", "").replaceFirst("^/+", "").split("/");
        // A first segment that, after WFSUtil.trimNS, equals the type's local name is skipped, but
        // only when more segments follow. Just one segment is matched, so deeper steps of a path
        // do not change the tag found.
        int i = segs.length > 1 && WFSUtil.trimNS(segs[0]).equals(typeLocal) ? 1 : 0;
        String q = getFullyQualifiedPropertyName(segs[i], nsListOf(req), req, propNode);
        String ns = CacheManager.getNsUrlSegment(q);
        String name = cm.getNameSegment(q);
        ArrayList tags = (ArrayList)cm.getFeatureTypeTags().get(ft);
        for (int k = 0; tags != null && k < tags.size(); k++) {
            Hashtable tag = (Hashtable)tags.get(k);
            // A property without a namespace (null or the NULL marker) matches a tag of that name
            // in any namespace. The first matching tag in the type's list wins.
            if (name.equals(tag.get(CacheConstants.ATTRNAME))
                    && (ns == null || WFSConstants.NULL.equals(ns) || ns.equals(tag.get(CacheConstants.ATTRNAMENSURL))))
                return tag;
        }
        throw new WFSException("WFS-1007", propPath, "Unknown property " + propPath + " of " + typeLocal, null);
    }

    private static ArrayList nsListOf(WFSRequest req) {
        // Takes the namespace list of the parsed request object that the request type selects. Any
        // other type falls back to the root's list.
        if (req.getType() == 6) return ((TransactionRequest)req.getRequest()).getNSList();
        if (req.getType() == 1 || req.getType() == 2) return ((GetFeatureRequest)req.getRequest()).getNSList();
        return req.getNSList();
    }

    /** the column a (simple) property path sets */
    static String generateColumnAlias(WFSRequest req, String ft, String propPath, Node propNode) throws WFSException {
        // Only the tag's COLUMNNAME is returned, which is null when the tag has none.
        return (String)findTag(req, ft, propPath, propNode).get(CacheConstants.COLUMNNAME);
    }

    /** {DB data type, scale, null, "Y" when the value is an SQL expression (never)} */
    static String[] generateColumnType(WFSRequest req, String ft, String propPath, Node propNode) throws WFSException {
        // Only the data type is filled; the other three entries are always null.
        return new String[]{ (String)findTag(req, ft, propPath, propNode).get(CacheConstants.COLUMN_DATA_TYPE), null, null, null };
    }

    /**
     * Turns a wfs:Value (or a value element) into a typed bind: an object-typed column's value into a
     * STRUCT of its type, a GML geometry into an SDO_GEOMETRY, text into a number (WFS-1064 when it
     * is none), timestamp, XMLType or string after the column's type.
     */
    static void populateCacheItem(Connection conn, WFSRequest req, String dataType, String scale, CacheItem out,
            Node valueNode, ArrayList nsList, Hashtable scopedNS, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        // The value is unwrapped first. A wfs:Value, or an element for which GMLGeometry.children
        // reports no children, is replaced by its first child that is not blank text or a comment.
        // An element that holds geometry children stays as it is.
        Node v = valueNode;
        // a wfs:Value, or an attribute element of an object value, holds the value
        if (v != null && v.getNodeType() == Node.ELEMENT_NODE
                && ("Value".equals(v.getLocalName()) || GMLGeometry.children((Element) v).isEmpty()))
            v = getFirstNonWSChildNode(v);
        String t = dataType == null ? "" : dataType.toUpperCase();
        // An object value is recognized only when unwrapping took place and produced an element.
        // dataType is then used as the column name for objectColumnTag.
        Hashtable obj = v != null && v.getNodeType() == Node.ELEMENT_NODE && v != valueNode
            ? objectColumnTag(req, valueNode, dataType) : null;
        if (obj != null) {
            ArrayList tags = req.getCacheManager().getFeatureTypeComplexTags(
                obj.get(CacheConstants.ATTRTYPENSURL) + CacheConstants.NS_SEP + obj.get(CacheConstants.ATTRTYPE));
            // The STRUCT is built from the element's decomposed attributes. The complex tags of
            // the column's attribute type give their order and nesting.
            out.setType(java.sql.Types.STRUCT);
            out.setContent(struct(objectValues(conn, v, tags, req, gml3), (String)obj.get(CacheConstants.ATTRTYPE), tags, req, conn));
            return;
        }
        // Any other element value is treated as geometry unless the column type ends in XMLTYPE.
        // Its srsName is validated first, and failures other than WFSException become WFS-1034 at
        // locator srsName. The SRID passed to toJGeometry comes from the element's own srsName
        // attribute.
        if (v != null && v.getNodeType() == Node.ELEMENT_NODE && !t.endsWith("XMLTYPE")) {
            try {
                oracle.spatial.ows.Srs.validateSrs(v, conn, new String[1]);
            } catch (WFSException e) {
                throw e;
            } catch (Exception e) {
                throw new WFSException("WFS-1034", "srsName", e.getMessage(), e);
            }
            out.setType(CacheConstants.SPATIAL_TYPE);
            out.setContent(GMLGeometry.toJGeometry(v, GMLGeometry.srid(((Element)v).getAttribute("srsName"))));
            return;
        }
        // An element for an XMLTYPE column is imported into a new document and sent whole,
        // serialized, as an XMLType.
        if (v != null && v.getNodeType() == Node.ELEMENT_NODE) {
            XMLDocument d = new XMLDocument();
            d.appendChild(d.importNode(v, true));
            out.setType(CacheConstants.XML_TYPE);
            out.setContent(new XMLType(conn, WFSUtil.convertXMLToString(d)));
            return;
        }
        // From here the value is text: a missing node gives the empty string, and a present one is
        // trimmed.
        String text = v == null ? "" : v.getNodeValue().trim();
        // Numeric types are recognized by prefix, so NUMBER(10,2) and BINARY_DOUBLE both qualify.
        // The text 12.50 becomes BigDecimal 12.50, while abc or an empty value throws
        // NumberFormatException and ends in WFS-1064 naming the text and type. The content is set
        // before the type, so a failure leaves the item unchanged.
        if (t.startsWith("NUMBER") || t.startsWith("FLOAT") || t.startsWith("INTEGER") || t.startsWith("DECIMAL")
                || t.startsWith("BINARY_") || t.startsWith("DOUBLE") || t.startsWith("INT") || t.startsWith("SMALLINT")) {
            try {
                out.setContent(new BigDecimal(text));
                out.setType(7);
            } catch (NumberFormatException e) {
                throw new WFSException("WFS-1064", "Value", message("WFS-1064", null) + ": " + text + " is not a " + dataType + " value", e);
            }
        } else if (t.startsWith("DATE") || t.startsWith("TIMESTAMP")) {
            try {
                // Every T becomes a space, and a trailing Z or +hh:mm/-hh:mm offset is dropped,
                // not applied, so the clock time is kept as written. A 10-character date gets a
                // midnight time. Text that Timestamp.valueOf rejects becomes a DateException.
                String s = text.replace('T', ' ').replaceAll("(Z|[+-]\\d\\d:\\d\\d)$", "");
                out.setContent(Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s));
                out.setType(93);
            } catch (IllegalArgumentException e) {
                throw new DateException("Not a date: " + text);
            }
        } else if (t.endsWith("XMLTYPE")) {
            // Text for an XMLTYPE column is handed to XMLType as it is after trimming.
            out.setType(CacheConstants.XML_TYPE);
            out.setContent(new XMLType(conn, text));
        } else {
            out.setType(12);
            // Every other type gets the untrimmed node value, or null when there was no value
            // node.
            out.setContent(v == null ? null : v.getNodeValue());
        }
    }

    /**
     * The tag of the object-typed column that a wfs:Value sets whole (processAssignment passes the
     * column as dataType), in the feature type of the enclosing wfs:Update; null for another column.
     */
    private static Hashtable objectColumnTag(WFSRequest req, Node value, String column) {
        // Precondition: the value sits two levels under the wfs:Update, as Value inside Property
        // inside Update. The update's typeName is resolved again to find its tags.
        Element update = (Element)value.getParentNode().getParentNode();
        CacheManager cm = req.getCacheManager();
        ArrayList tags = (ArrayList)cm.getFeatureTypeTags().get(resolveTypeName(update.getAttribute("typeName").trim(), update, req));
        for (int i = 0; tags != null && i < tags.size(); i++) {
            Hashtable tag = (Hashtable)tags.get(i);
            // The tag must name this column and have an attribute type with complex tags. The
            // first such tag wins, and a null column never matches.
            if (column != null && column.equals(tag.get(CacheConstants.COLUMNNAME)) && cm.getFeatureTypeComplexTags(
                    tag.get(CacheConstants.ATTRTYPENSURL) + CacheConstants.NS_SEP + tag.get(CacheConstants.ATTRTYPE)) != null)
                return tag;
        }
        return null;
    }

    /** "p:name" → nsURL + NS_SEP + name (the prefix resolved in the node's scope, then the list) */
    static String getFullyQualifiedPropertyName(String seg, ArrayList nsList, WFSRequest req, Node node) throws WFSException {
        // Positions and a leading @ are dropped, so @app:id[2] is read as app:id. An unprefixed
        // name gets the WFSConstants.NULL marker as its namespace, which findTag accepts for any
        // namespace.
        String s = seg.replaceAll("\\[\\d+\\]", "");
        if (s.startsWith("@")) s = s.substring(1);
        if (s.indexOf(':') < 0) return WFSConstants.NULL + CacheConstants.NS_SEP + s;
        String prefix = s.substring(0, s.indexOf(':'));
        // The prefix is resolved in the node's scope, then in the request's scoped declarations,
        // then in nsList, where the first matching pair wins. An unbound prefix is WFS-1007 at the
        // original segment.
        String ns = resolveNSValue(req.getScopedNSList(), node, CacheConstants.XMLNS + prefix);
        for (int i = 0; ns == null && nsList != null && i < nsList.size(); i++) {
            String[] e = (String[])nsList.get(i);
            if (e[0].equals(prefix)) ns = e[1];
        }
        if (ns == null) throw new WFSException("WFS-1007", seg, "Unbound namespace prefix " + prefix, null);
        return ns + CacheConstants.NS_SEP + s.substring(s.indexOf(':') + 1);
    }

    /** the namespace "xmlns:p" (or "xmlns") names in the scope of node, else in the scoped list */
    static String resolveNSValue(Hashtable scoped, Node node, String xmlnsAttr) {
        // For xmlns:app the prefix is app. Plain xmlns gives a null prefix, which the DOM lookup
        // answers with the default namespace. The scoped table is used only when the node gives no
        // answer, and only when it holds a String.
        String prefix = xmlnsAttr.indexOf(':') > -1 ? xmlnsAttr.substring(xmlnsAttr.indexOf(':') + 1) : null;
        String ns = node == null ? null : node.lookupNamespaceURI(prefix);
        if (ns == null && scoped != null && scoped.get(xmlnsAttr) instanceof String) ns = (String)scoped.get(xmlnsAttr);
        return ns;
    }

    static boolean isAttribute(String seg) {
        return seg != null && seg.startsWith("@");
    }

    /**
     * Runs the key query of a document-based update; returns {"where t.pkcol in (?, ...)" or ""
     * when no row matches, the key binds}, and appends the key binds to updateBinds.
     */
    static Object[] processWhereClause(String selectPkSql, Connection conn, ArrayList whereBinds, WFSRequest req,
            ArrayList updateBinds) throws SQLException, CacheException {
        ArrayList keys = new ArrayList();
        StringBuilder in = new StringBuilder();
        OraclePreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The caller's select runs with its binds as given. Every returned key is read as a
            // string and becomes a string bind item, with one ? per key.
            stmt = (OraclePreparedStatement)conn.prepareStatement(selectPkSql);
            req.getCacheManager().bindInputParams(conn, stmt, whereBinds);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CacheItem k = new CacheItem();
                k.setType(12);
                k.setContent(rs.getString(1));
                keys.add(k);
                in.append(in.length() > 0 ? ", ?" : "?");
            }
        } finally {
            Util.close(rs, stmt);
        }
        // Keys are appended at the end of updateBinds, so their ? marks must follow every other
        // placeholder the caller's statement binds from that list.
        updateBinds.addAll(keys);
        // Three keys give where t.pkcol in (?, ?, ?). No rows give an empty clause and add no
        // binds.
        return new Object[]{ keys.isEmpty() ? "" : "where t.pkcol in (" + in + ")", keys };
    }

    /** each property path segment "p:name" as nsURL + NS_SEP + name, joined by "/" */
    static String expandNSPath(String path, String root, ArrayList nsList, CacheManager cm, Hashtable scoped, Node node) {
        // Each segment loses its position and gets a leading slash. With root r, path
        // /app:a/app:b[2] and app bound to U, the result is r/U + NS_SEP + a/U + NS_SEP + b.
        StringBuilder sb = new StringBuilder(root == null ? "" : root);
        for (String seg : path.replaceFirst("^/+", "").split("/")) {
            String s = seg.replaceAll("\\[\\d+\\]", "");
            String prefix = s.indexOf(':') > -1 ? s.substring(0, s.indexOf(':')) : null;
            String ns = prefix == null ? null : resolveNSValue(scoped, node, CacheConstants.XMLNS + prefix);
            // nsList is searched only when neither the node scope nor the scoped table knows the
            // prefix, and its first matching pair wins. An unbound prefix is dropped, leaving just
            // the local name, and an unprefixed segment is kept whole.
            for (int i = 0; ns == null && prefix != null && nsList != null && i < nsList.size(); i++)
                if (((String[])nsList.get(i))[0].equals(prefix)) ns = ((String[])nsList.get(i))[1];
            sb.append('/').append(ns == null ? "" : ns + CacheConstants.NS_SEP).append(s.substring(s.indexOf(':') + 1));
        }
        return sb.toString();
    }

    /**
     * Whether the property (its wfs:Name element) updates a spatial collection of a
     * document-based feature type; flag[0] = 1 when the whole collection is replaced.
     */
    static boolean isSpatialCollectionUpdateProperty(Node nameNode, CacheManager cm, ArrayList rootAttrs, Hashtable scoped,
            String ft, int[] flag) throws WFSException {
        ArrayList colls = cm.getGenericSpatialCollPathList(ft);
        if (colls == null || nameNode == null) return false;
        // The name is expanded with no root and no nsList, so only declarations in the wfs:Name's
        // scope or the request's scoped table apply. Positions are removed before the path is
        // compared with the published collection paths.
        String path = getNormalizedPath(cm, expandNSPath(nameNode.getTextContent().trim(), "", null, cm, scoped, nameNode));
        for (int i = 0; i < colls.size(); i++) {
            String c = (String)colls.get(i);
            // Collections are tried in list order and the first hit decides. An exact match means
            // the whole collection is replaced and sets flag[0] to 1. A path below a collection
            // (collection + /) is a member update and leaves flag untouched.
            if (path.equals(c)) { flag[0] = 1; return true; }
            if (path.startsWith(c + "/")) return true;
        }
        return false;
    }

    /** the path without its [n] positions */
    static String getNormalizedPath(CacheManager cm, String path) {
        // a[2]/b[10] becomes a/b.
        return path.replaceAll("\\[\\d+\\]", "");
    }

    /** index of the spatial collection a normalized path lies in, -1 for none */
    static int getCollectionIndex(CacheManager cm, String ft, String normPath) {
        ArrayList colls = cm.getGenericSpatialCollPathList(ft);
        for (int i = 0; colls != null && i < colls.size(); i++)
            if (normPath.equals(colls.get(i)) || normPath.startsWith(colls.get(i) + "/")) return i;
        return -1;
    }

    /** the positioned path of the collection member the property names */
    static String getActualSpatialArrPath(String normPath, String path) {
        return path;
    }

    /** index of the spatial column whose paths hold the given path, -1 for none */
    static int getSpatialPathIndex(CacheManager cm, String ft, String path) {
        ArrayList cols = cm.getFeatureTypeSpatialColList(ft);
        for (int i = 0; cols != null && i < cols.size(); i++)
            for (Object p : (ArrayList)cols.get(i))
                if (path.indexOf((String)p) > -1 || ((String)p).indexOf(path) > -1) return i;
        return -1;
    }

    /** "0110" → ["0","1","1","0"]; null stays null */
    static ArrayList convertStringToArrayList(String map) {
        if (map == null) return null;
        ArrayList l = new ArrayList();
        for (int i = 0; i < map.length(); i++) l.add(map.substring(i, i + 1));
        return l;
    }

    static ArrayList processIdPaths(ArrayList idPaths) {
        // Returns a new list holding the same path objects.
        return new ArrayList(idPaths);
    }

    /** per spatial column: its GML paths when the map marks it updated, else an empty list */
    static ArrayList processSpatialPaths(ArrayList gmlPaths, String map) {
        ArrayList r = new ArrayList();
        for (int i = 0; i < gmlPaths.size(); i++) {
            Object p = gmlPaths.get(i);
            ArrayList l = new ArrayList();
            // For two columns and map 10, the result is [paths of column 0, empty]. A null map, or
            // one shorter than the list, leaves the remaining columns empty. A column given as a
            // list of paths is flattened into its entry.
            if (map != null && i < map.length() && map.charAt(i) == '1') {
                if (p instanceof ArrayList) l.addAll((ArrayList)p);
                else l.add(p);
            }
            r.add(l);
        }
        return r;
    }

    /**
     * Per spatial collection: nothing when not updated; every member path of the row when the
     * whole collection changes; else the member paths the update names.
     */
    static ArrayList processSpatialArrUpdPaths(XMLDocument row, ArrayList paths, String updMap, String valMap,
            ArrayList<ArrayList<String>> idx) throws XSLException {
        ArrayList r = new ArrayList();
        for (int i = 0; i < paths.size(); i++) {
            ArrayList l = new ArrayList();
            // updMap and valMap, when not null, need a character for every collection path. When
            // both mark a collection, its path with {...} parts removed is evaluated on the row,
            // and 3 matches give p[1], p[2], p[3] built on the original p. With only updMap set,
            // the member paths in idx are used.
            if (updMap != null && updMap.charAt(i) == '1') {
                if (valMap != null && valMap.charAt(i) == '1') {
                    String p = (String)paths.get(i);
                    int n = ((XMLElement)row.getDocumentElement()).selectNodes(p.replaceAll("\\{[^}]*\\}", "")).getLength();
                    for (int k = 1; k <= n; k++) l.add(p + "[" + k + "]");
                } else if (idx.get(i) != null) l.addAll(idx.get(i));
            }
            r.add(l);
        }
        return r;
    }

    static void logArrayList(ArrayList l) {
        if (l != null && logger.isLoggable(Level.FINEST))
            for (int i = 0; i < l.size(); i++) logger.log(Level.FINEST, "{0}: {1}", new Object[]{ i, l.get(i) });
    }

    // Object-typed columns: a value element is decomposed into a Hashtable of DB attribute name →
    // CacheItem (scalar), Hashtable (object, its DB type under OBJ_TYPE) or, for a collection, a
    // Hashtable of position → either; populateDBObjectBindParams/populateDBArrBindParams then write
    // the constructor expression with one '?' per scalar.
    static final String OBJ_TYPE = "#TYPE";

    /**
     * Matches by local element name against XML_TYPEATTRNAME and returns the first hit. Returns
     * null when nothing matches or the list is null.
     */
    static Hashtable complexTag(String xmlName, ArrayList complexTags) {
        for (int i = 0; complexTags != null && i < complexTags.size(); i++) {
            Hashtable t = (Hashtable)complexTags.get(i);
            if (xmlName.equals(t.get(CacheConstants.XML_TYPEATTRNAME))) return t;
        }
        return null;
    }

    static boolean isTagTypeArray(String tag, ArrayList complexTags, boolean attr, WFSRequest req) {
        Hashtable t = complexTag(tag, complexTags);
        // An element counts as a collection when its tag carries a DBARRTYPE; an unknown element
        // never does.
        return t != null && t.get(CacheConstants.DBARRTYPE) != null;
    }

    private static Hashtable tagOf(Node node, ArrayList tags, WFSRequest req) throws WFSException {
        // Elements are matched by local name, so namespaces play no part. An unknown element ends
        // the update with WFS-1007 at its qualified name.
        Hashtable t = complexTag(node.getLocalName(), tags);
        if (t == null) throw new WFSException("WFS-1007", node.getNodeName(), "Unknown element " + node.getNodeName(), null);
        return t;
    }

    private static ArrayList childTags(Hashtable tag, WFSRequest req) {
        // A tag's children are the complex tags of its XML type, keyed by that type's namespace
        // URL and name; null when the type has none.
        return req.getCacheManager().getFeatureTypeComplexTags(tag.get(CacheConstants.XML_TYPEATTRTYPENSURL)
                + CacheConstants.NS_SEP + tag.get(CacheConstants.XML_TYPEATTRTYPE));
    }

    static void processSimpleNode(Connection conn, Hashtable vals, String parent, Node node, ArrayList tags, WFSRequest req,
            boolean attr, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        // The element itself is passed as the value node, so populateCacheItem unwraps it to its
        // text unless it holds geometry, then converts it by the attribute's DB type. The item is
        // stored under DB_ATTRNAME.
        Hashtable t = tagOf(node, tags, req);
        CacheItem ci = new CacheItem();
        populateCacheItem(conn, req, (String)t.get(CacheConstants.DB_ATTRTYPE), null, ci, node, null, req.getScopedNSList(), gml3);
        vals.put(t.get(CacheConstants.DB_ATTRNAME), ci);
        // A tag with OWNER_TYPE also sets the enclosing object's DB type. When several simple
        // children carry one, the last one processed wins.
        if (t.get(CacheManager.OWNER_TYPE) != null)
            vals.put(OBJ_TYPE, t.get(CacheManager.OWNER_TYPE));
    }

    static void processComplexNode(Connection conn, Hashtable vals, String parent, Node node, ArrayList tags, WFSRequest req,
            boolean attr, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        Hashtable t = tagOf(node, tags, req);
        // Nested objects recurse through objectValues with the child tags and carry their own DB
        // type under OBJ_TYPE, which struct and constructor read.
        Hashtable sub = objectValues(conn, node, childTags(t, req), req, gml3);
        sub.put(OBJ_TYPE, t.get(CacheConstants.DB_ATTRTYPE));
        vals.put(t.get(CacheConstants.DB_ATTRNAME), sub);
    }

    static void processArrayNode(Connection conn, Hashtable vals, String parent, Node node, ArrayList tags, WFSRequest req,
            boolean attr, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        Hashtable t = tagOf(node, tags, req);
        ArrayList memberTags = childTags(t, req);
        Hashtable items = new Hashtable();
        items.put(OBJ_TYPE, t.get(CacheConstants.DB_ATTRTYPE));
        // Positions count element children only, starting at 1 in document order, so comments and
        // whitespace between members do not shift them. There is no collection branch here, so
        // every member that is not simple is processed as an object.
        int position = 1;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            if (WFSUtil.isTagTypeSimple(c.getLocalName(), memberTags, false, req))
                processArraySimpleNode(conn, items, null, c, memberTags, req, position++, gml3);
            else
                    processArrayComplexNode(conn, items, null, c, memberTags, req, position++, gml3);
        }
        vals.put(t.get(CacheConstants.DB_ATTRNAME), items);
    }

    static void processArraySimpleNode(Connection conn, Hashtable vals, String parent, Node node, ArrayList tags,
            WFSRequest req, int position, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        Hashtable t = tagOf(node, tags, req);
        CacheItem ci = new CacheItem();
        populateCacheItem(conn, req, (String)t.get(CacheConstants.DB_ATTRTYPE), null, ci, node, null, req.getScopedNSList(), gml3);
        // The item is keyed by its Integer position instead of an attribute name, which makes
        // constructor write it as a positional argument.
        vals.put(Integer.valueOf(position), ci);
    }

    static void processArrayComplexNode(Connection conn, Hashtable vals, String parent, Node node, ArrayList tags,
            WFSRequest req, int position, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        Hashtable t = tagOf(node, tags, req);
        Hashtable sub = objectValues(conn, node, childTags(t, req), req, gml3);
        sub.put(OBJ_TYPE, t.get(CacheConstants.DB_ATTRTYPE));
        vals.put(Integer.valueOf(position), sub);
    }

    private static Hashtable objectValues(Connection conn, Node node, ArrayList tags, WFSRequest req, boolean gml3)
            throws WFSException, SQLException, DataException, IOException, DateException {
        // Children are dispatched as simple first, then as a collection, else as an object. A
        // repeated element name overwrites the earlier entry in the table, so only its last
        // occurrence is kept.
        Hashtable sub = new Hashtable();
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.ELEMENT_NODE) continue;
            if (WFSUtil.isTagTypeSimple(c.getLocalName(), tags, false, req))
                processSimpleNode(conn, sub, null, c, tags, req, false, gml3);
            else if (isTagTypeArray(c.getLocalName(), tags, false, req))
                processArrayNode(conn, sub, null, c, tags, req, false, gml3);
            else
                    processComplexNode(conn, sub, null, c, tags, req, false, gml3);
        }
        return sub;
    }

    /** XML attributes of the object element that are stored in object attributes */
    static void processFeatureTypeComplexTagAttrs(Connection conn, Hashtable vals, Node node, WFSRequest req, boolean gml3) {
        // Namespace declarations are skipped. Every other attribute is compared by local name with
        // the complex attribute tags of all types, and each match stores the raw value as a string
        // item under its DB attribute name, later matches overwriting earlier ones.
        if (node == null || node.getAttributes() == null) return;
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            Node a = node.getAttributes().item(i);
            if (a.getNodeName().startsWith("xmlns")) continue;
            for (Object o : req.getCacheManager().getFeatureTypeComplexTagAttrs().values())
                for (Object e : (ArrayList)o)
                    if (a.getLocalName() != null && a.getLocalName().equals(((Hashtable)e).get(CacheConstants.XML_TYPEATTRNAME))) {
                        CacheItem ci = new CacheItem();
                        ci.setType(12);
                        ci.setContent(a.getNodeValue());
                        vals.put(((Hashtable)e).get(CacheConstants.DB_ATTRNAME), ci);
                    }
        }
    }

    /** an object value (objectValues) as a STRUCT of the type, its attributes in the order of the type's tags */
    private static oracle.sql.STRUCT struct(Hashtable vals, String type, ArrayList tags, WFSRequest req, Connection conn)
            throws SQLException {
        // Attributes follow the order of the type's tags. A tag with no value gives null, a nested
        // table becomes a STRUCT of its own OBJ_TYPE with its child tags, and a scalar contributes
        // its CacheItem content.
        Object[] attrs = new Object[tags.size()];
        for (int i = 0; i < attrs.length; i++) {
            Hashtable t = (Hashtable)tags.get(i);
            Object a = vals.get(t.get(CacheConstants.DB_ATTRNAME));
            attrs[i] = a instanceof Hashtable ? struct((Hashtable)a, (String)((Hashtable)a).get(OBJ_TYPE), childTags(t, req), req, conn)
                : a == null ? null : ((CacheItem)a).getContent();
        }
        // A descriptor for the type is created on every call, nested calls included.
        return new oracle.sql.STRUCT(oracle.sql.StructDescriptor.createDescriptor(type, conn), conn, attrs);
    }

    /** the constructor expression of an object value, its scalars appended to binds */
    static String populateDBObjectBindParams(ArrayList binds, String baseCol, String col, Connection conn, Hashtable vals)
            throws SQLException {
        // Objects and collections share one renderer, and the table's OBJ_TYPE names the
        // constructor.
        return constructor(binds, vals, (String)vals.get(OBJ_TYPE), conn);
    }

    /** the constructor expression of a collection value, its scalars appended to binds */
    static String populateDBArrBindParams(ArrayList binds, String baseCol, String col, Connection conn, Hashtable vals)
            throws SQLException {
        return constructor(binds, vals, (String)vals.get(OBJ_TYPE), conn);
    }

    private static String constructor(ArrayList binds, Hashtable vals, String type, Connection conn) throws SQLException {
        // The type name passes checkSQLName before it is concatenated into SQL.
        String name = oracle.spatial.util.Util.checkSQLName(type, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
        StringBuilder sb = new StringBuilder(name).append('(');
        ArrayList keys = new ArrayList();
        // OBJ_TYPE holds metadata, not an argument, so it is left out before sorting.
        for (Object k : vals.keySet()) if (!OBJ_TYPE.equals(k)) keys.add(k);
        // Integer positions sort numerically, so 10 follows 9. Names sort as strings, and a mix of
        // both falls back to string order.
        java.util.Collections.sort(keys, (a, b) -> a instanceof Integer && b instanceof Integer
                ? ((Integer)a).compareTo((Integer)b) : String.valueOf(a).compareTo(String.valueOf(b)));
        for (int i = 0; i < keys.size(); i++) {
            Object v = vals.get(keys.get(i));
            if (i > 0) sb.append(", ");
            // Attribute names use named notation, so the alphabetical order still maps each value
            // to its attribute: NAME and CODE of type T give T(CODE => ?, NAME => ?). Collection
            // members are positional, as in T(?, ?).
            if (!(keys.get(i) instanceof Integer)) sb.append(keys.get(i)).append(" => ");
            if (v instanceof Hashtable) sb.append(constructor(binds, (Hashtable)v, (String)((Hashtable)v).get(OBJ_TYPE), conn));
            else {
                // Binds are appended depth-first in the same order as the ? marks they stand for,
                // which positional binding requires.
                binds.add(v);
                sb.append('?');
            }
        }
        return sb.append(')').toString();
    }
}
