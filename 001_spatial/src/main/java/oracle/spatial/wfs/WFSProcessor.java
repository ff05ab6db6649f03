package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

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
        WFSConstants.XSD_DIR = setting("WFS_XSD_DIR", WFSConstants.XSD_DIR);
        WFSConstants.GML3_DIR = setting("GML3_XSD_DIR", WFSConstants.GML3_DIR);
        WFSConstants.WFS_EX_XSD_DIR = setting("WFS_EX_XSD_DIR", WFSConstants.WFS_EX_XSD_DIR);
        WFSConstants.SERVLET_DIR = setting("WFS_SERVLET_DIR", WFSConstants.SERVLET_DIR);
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
        String prefix = uriPrefix == null ? "" : uriPrefix;
        wfsReq.setGetBaseURI(prefix + (getPattern == null ? "" : getPattern));
        wfsReq.setPostBaseURI(prefix + (postPattern == null ? "" : postPattern));
        readRoot(req, wfsReq);
        String op = req.getLocalName();
        logger.log(Level.FINEST, "WFS operation {0} version {1}", new Object[] { op, wfsReq.getVersion() });
        cache.readerMDLock();
        try {
            if (WFSConstants.GETCAPABILITIES_TAG.equals(op)) {
                return getCapabilities(req, conn, wfsReq);
            } else if (WFSConstants.DESCRIBEFEATURETYPE_TAG.equals(op)) {
                return describeFeatureType(req, wfsReq);
            }
            throw new WFSException("WFS-1001", op, message("WFS-1001", null) + ": " + op, null);
        } catch (WFSException e) {
            logger.log(Level.FINE, e.getMessage(), e);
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
        if (root.hasAttribute("updateSequence"))
            wfsReq.setUpdatesequence(root.getAttribute("updateSequence"));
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
        String version = dfr.getVersion() == null ? WFSConstants.DEFAULT_VERSION : dfr.getVersion();
        wfsReq.setVersion(version);
        wfsReq.setType(WFSRequest.DESCRIBEFEATURETYPE);
        wfsReq.setRequest(dfr);
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && WFSConstants.TYPENAME_TAG.equals(n.getLocalName()))
                dfr.addTypeName(resolveTypeName(n.getTextContent().trim(), n, wfsReq), cache);
        }
        if (dfr.getTypeNames() == null) {
            // no TypeName: every feature type published for this version
            Enumeration keys = cache.getFeatureTypeTable().keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                Hashtable props = (Hashtable) cache.getFeatureTypeTable().get(key);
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
                imp.setAttribute("schemaLocation", wfsReq.getGetBaseURI() + "?service=WFS&version="
                                 + version + "&request=DescribeFeatureType&typeName=" + prefix + ":"
                                 + cache.getNameSegment(key) + "&namespace=xmlns(" + prefix + "=" + ns + ")");
                schema.insertBefore(imp, schema.getFirstChild().getNextSibling());
                continue;
            }
            XMLDocument xsd = cache.getFeatureTypeXSD(key);
            if (xsd == null)
                continue;
            Element xsdRoot = xsd.getDocumentElement();
            NamedNodeMap decls = xsdRoot.getAttributes();
            for (int i = 0; i < decls.getLength(); i++) {
                Node a = decls.item(i);
                if (XMLNS_NS.equals(a.getNamespaceURI()) && a.getPrefix() != null
                    && !schema.hasAttributeNS(XMLNS_NS, a.getLocalName()))
                    schema.setAttributeNS(XMLNS_NS, a.getNodeName(), a.getNodeValue());
            }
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
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? null : qname.substring(0, colon);
        String name = qname.substring(colon + 1);
        String ns = prefix == null ? null : context.lookupNamespaceURI(prefix);
        if (ns == null && prefix != null) {
            for (Object o : wfsReq.getNSList()) {
                String[] decl = (String[]) o;
                if (prefix.equals(decl[0]))
                    ns = decl[1];
            }
        }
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
        return ns + CacheConstants.NS_SEP + name;
    }

    /**
     * ows:ExceptionReport for WFS 1.1, ogc:ServiceExceptionReport for 1.0.
     */
    static Element exceptionReport(String version, OWSException e) {
        if (!"1.0.0".equals(version))
            return WFS11ExceptionHandler.getInstance().createExceptionReport(e);
        XMLDocument doc = new XMLDocument();
        XMLElement report = (XMLElement) doc.createElementNS(OGC_NS, "ServiceExceptionReport");
        report.setAttributeNS(XMLNS_NS, "xmlns", OGC_NS);
        report.setAttribute("version", "1.2.0");
        doc.appendChild(report);
        XMLElement exc = (XMLElement) doc.createElementNS(OGC_NS, "ServiceException");
        exc.setAttribute("code", e.getExceptionCode());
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
        return e == null ? OWSException.NO_APPLICABLE_CODE : e[0];
    }

    private static String message(String code, Exception cause) {
        String[] e = ERRORS.get(code);
        String msg = code + ": " + (e == null ? "WFS error" : e[1]);
        return cause == null || cause.getMessage() == null ? msg : msg + ": " + cause.getMessage();
    }

    /**
     * Always throws the WFSException of the code, with its catalogued message.
     */
    public static void throwWFSException(WFSRequest req, String code, Exception cause) throws WFSException {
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
}
