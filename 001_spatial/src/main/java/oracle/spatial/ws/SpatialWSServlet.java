/*
 * Turns each HTTP request into one DOM request element and answers it with one XML document.
 * doPost parses the body as it is, while doGet builds a WFS request element from query parameters
 * through kvpToRequest, which uses typeNames, kvpFilter, attr and list. Both pass the element to
 * dispatch. dispatch picks a handler from the list that init fills, borrows a database connection
 * for that single call and gives it back before writing. Every exit goes through write, and errors
 * are first wrapped by fail into a WFS 1.1 exception report, so the client always receives
 * text/xml.
 */
package oracle.spatial.ws;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.csw.CSWHandler;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wfs.WFS11ExceptionHandler;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSHandler;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * Dispatcher of the spatial web services. A POST carries an XML request or a SOAP 1.1 envelope;
 * a GET carries WFS key-value parameters, turned into the same request element. The request goes
 * to the first registered SpatialWSHandler that can handle it, with a connection of the handler's
 * data source and the publish URLs of WSProperties; its answer is written as text/xml.
 * Init parameter xmlService: true for the XML endpoint /wfs, which publishes itself as both GET and POST URL.
 */
public class SpatialWSServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SpatialWSServlet.class.getName());
    private static final String OWS_NS = "http://www.opengis.net/ows";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    /**
     * Canonical spellings: a REQUEST value that equals one of these in any case becomes the root's
     * local name, so request=getfeature builds wfs:GetFeature.
     */
    private static final String[] WFS_OPERATIONS = { "GetCapabilities", "DescribeFeatureType", "GetFeature",
        "GetFeatureWithLock", "LockFeature", "Transaction" };

    /**
     * Filled once in init and only iterated afterwards. dispatch takes the first handler whose
     * canHandle says yes, so the order of this list is the priority, with WFSHandler asked before
     * CSWHandler.
     */
    private final List<SpatialWSHandler> handlers = new ArrayList<SpatialWSHandler>();
    private boolean xmlService;

    @Override
    public void init() throws ServletException {
        handlers.add(new WFSHandler());
        handlers.add(new CSWHandler());
        xmlService = Boolean.parseBoolean(getInitParameter("xmlService"));
        WFSProcessor.loadConstants();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        XMLElement root;
        try {
            DOMParser parser = new DOMParser();
            // Without a declared request charset the body is decoded as UTF-8. An empty or
            // malformed body, or an unknown charset name, throws and ends as a 400 InvalidRequest
            // report that carries the parser message.
            parser.parse(new InputStreamReader(req.getInputStream(),
                req.getCharacterEncoding() == null ? "UTF-8" : req.getCharacterEncoding()));
            root = (XMLElement) parser.getDocument().getDocumentElement();
        } catch (Exception e) {
            fail(resp, HttpServletResponse.SC_BAD_REQUEST, "InvalidRequest", "Request is not well-formed XML: " + e.getMessage());
            return;
        }
        dispatch(root, req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // GET only recognises WFS operations; any other REQUEST value, or none at all, gives null
        // and a 400 report.
        Element root = kvpToRequest(req);
        if (root == null) {
            fail(resp, HttpServletResponse.SC_BAD_REQUEST, "MissingParameterValue",
                 "Parameter request must name a WFS operation");
            return;
        }
        dispatch(root, req, resp);
    }

    private void dispatch(Element root, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        SpatialWSHandler handler = null;
        for (SpatialWSHandler h : handlers) {
            try {
                // canHandle may throw on roots it cannot inspect. Such an exception counts as a
                // no, and the next handler is asked instead of the request failing.
                if (h.canHandle(root)) {
                    handler = h;
                    break;
                }
            } catch (RuntimeException e) {
                // a root without namespace, or an envelope without body
            }
        }
        if (handler == null) {
            fail(resp, HttpServletResponse.SC_BAD_REQUEST, "OperationNotSupported",
                 "No service handles " + root.getNamespaceURI() + " " + root.getLocalName());
            return;
        }
        OracleConnection conn = null;
        Element answer = null;
        try {
            // The data source is looked up by the chosen handler's own JNDI name, and the first
            // element of the returned array is the one used.
            conn = JDBCAdapter.getOracleConnection(CacheLoader.getConnection(
                JDBCAdapter.getDataSource(new String[] { handler.getConnectionJndiName() })[0]));
            Hashtable extraInfo = WSProperties.getProperties(req, xmlService);
            // Any exception from connecting, reading the properties or running the handler is only
            // logged. answer then stays null, and the client gets the generic 500 report below
            // without the exception text.
            answer = handler.makeSpatialRequest(root, null, conn, extraInfo);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "request failed", e);
        } finally {
            // Closing in finally, before the response is written, returns the connection even when
            // the handler throws. A failure while closing is logged and does not change the
            // answer.
            if (conn != null) {
                try {
                    JDBCAdapter.closeOracleConnection(conn);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "closing connection", e);
                }
            }
        }
        if (answer == null) {
            fail(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NoApplicableCode",
                 "The " + handler.getName() + " service could not process the request");
            return;
        }
        write(resp, HttpServletResponse.SC_OK, answer);
    }

    /**
     * The WFS request element of key-value parameters (names in any case), or null when the
     * request parameter names no WFS operation.
     */
    static Element kvpToRequest(HttpServletRequest req) {
        // Names are upper-cased so that typeName, TYPENAME and typename all land on TYPENAME. When
        // several spellings are sent, the one enumerated last wins, and getParameter keeps only
        // the first value of a repeated name.
        Hashtable<String, String> kvp = new Hashtable<String, String>();
        for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            kvp.put(name.toUpperCase(), req.getParameter(name));
        }
        String op = null;
        for (String o : WFS_OPERATIONS) {
            if (o.equalsIgnoreCase(kvp.get("REQUEST")))
                op = o;
        }
        if (op == null)
            return null;
        XMLDocument doc = new XMLDocument();
        Element root = doc.createElementNS(WFSConstants.WFS_NS, "wfs:" + op);
        doc.appendChild(root);
        root.setAttributeNS(XMLNS_NS, "xmlns:wfs", WFSConstants.WFS_NS);
        attr(root, "service", kvp.get("SERVICE"));
        attr(root, "version", kvp.get("VERSION"));
        attr(root, "outputFormat", kvp.get("OUTPUTFORMAT"));
        String namespaces = kvp.get("NAMESPACE");
        if (namespaces != null) {
            // xmlns(p=uri),xmlns(q=uri2)
            for (String decl : namespaces.split("\\)\\s*,?")) {
                // The split cuts after each ")" and an optional comma, so "xmlns(p=a),xmlns(q=b)"
                // yields "xmlns(p=a" and "xmlns(q=b". The prefix is the text between "(" and the
                // first "=", and the URI is everything after that "=". A piece without both
                // characters in that order is skipped.
                int open = decl.indexOf('('), eq = decl.indexOf('=');
                if (open >= 0 && eq > open)
                    root.setAttributeNS(XMLNS_NS, "xmlns:" + decl.substring(open + 1, eq).trim(),
                                        decl.substring(eq + 1).trim());
            }
        }
        if ("GetCapabilities".equals(op)) {
            attr(root, "updateSequence", kvp.get("UPDATESEQUENCE"));
            list(root, OWS_NS, "ows:AcceptVersions", "ows:Version", kvp.get("ACCEPTVERSIONS"));
            list(root, OWS_NS, "ows:Sections", "ows:Section", kvp.get("SECTIONS"));
        } else if ("DescribeFeatureType".equals(op)) {
            String typeNames = kvp.get("TYPENAME");
            if (typeNames != null) {
                for (String t : typeNames.split(",")) {
                    Element tn = doc.createElementNS(WFSConstants.WFS_NS, "wfs:" + WFSConstants.TYPENAME_TAG);
                    tn.appendChild(doc.createTextNode(t.trim()));
                    root.appendChild(tn);
                }
            }
        } else if (kvp.get("TYPENAME") != null || kvp.get("FEATUREID") != null) {
            // Reached for GetFeature, GetFeatureWithLock, LockFeature and Transaction, and only
            // when TYPENAME or FEATUREID is given; otherwise the root keeps just its common
            // attributes. One wfs:Query is built per type, and each gets the same srsName,
            // property names and filter.
            attr(root, "maxFeatures", kvp.get("MAXFEATURES"));
            attr(root, "featureId", kvp.get("FEATUREID"));
            for (String t : typeNames(kvp)) {
                Element query = doc.createElementNS(WFSConstants.WFS_NS, "wfs:" + WFSConstants.QUERY_TAG);
                query.setAttribute("typeName", t.trim());
                attr(query, "srsName", kvp.get("SRSNAME"));
                if (kvp.get("PROPERTYNAME") != null) {
                    // Parentheses are removed before the split, so PROPERTYNAME=(name,geom) puts
                    // two wfs:PropertyName elements, name and geom, into each query.
                    for (String p : kvp.get("PROPERTYNAME").replaceAll("[()]", "").split(",")) {
                        Element pn = doc.createElementNS(WFSConstants.WFS_NS, "wfs:PropertyName");
                        pn.appendChild(doc.createTextNode(p.trim()));
                        query.appendChild(pn);
                    }
                }
                // kvpFilter runs once per query and builds a new element each time. This is needed
                // because one DOM node cannot be appended under two queries.
                Element filter = kvpFilter(doc, kvp);
                if (filter != null)
                    query.appendChild(filter);
                root.appendChild(query);
            }
        }
        return root;
    }

    /** TYPENAME's names, else the types the FEATUREIDs (type.key) name */
    private static List<String> typeNames(Hashtable<String, String> kvp) {
        List<String> names = new ArrayList<String>();
        if (kvp.get("TYPENAME") != null) {
            for (String t : kvp.get("TYPENAME").split(","))
                names.add(t.trim());
            return names;
        }
        for (String fid : kvp.get("FEATUREID").split(",")) {
            // The type is everything before the last dot: FEATUREID=road.1,road.2,river.7 gives
            // road and river, in first-seen order. An id without a dot gives the empty name.
            String t = fid.trim().substring(0, Math.max(0, fid.trim().lastIndexOf('.')));
            if (!names.contains(t))
                names.add(t);
        }
        return names;
    }

    /** the ogc:Filter of the FILTER parameter (its XML) or of BBOX (minx,miny,maxx,maxy[,srsName]), or null */
    private static Element kvpFilter(XMLDocument doc, Hashtable<String, String> kvp) {
        String ogc = "http://www.opengis.net/ogc", gml = "http://www.opengis.net/gml";
        try {
            // FILTER takes precedence: while it is present BBOX is ignored, even if the filter
            // fails to parse.
            if (kvp.get("FILTER") != null) {
                DOMParser parser = new DOMParser();
                parser.parse(new java.io.StringReader(kvp.get("FILTER").trim()));
                // The parsed filter belongs to the parser's document, so it is deep-copied into
                // the request document before it can be appended.
                return (Element) doc.importNode(parser.getDocument().getDocumentElement(), true);
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "FILTER is not XML", e);
            // An unparsable FILTER still yields an ogc:Filter, holding ogc:Unparsable. The query
            // therefore carries a filter instead of none, which would select every feature.
            Element bad = doc.createElementNS(ogc, "ogc:Filter");
            bad.appendChild(doc.createElementNS(ogc, "ogc:Unparsable"));
            return bad;
        }
        if (kvp.get("BBOX") == null)
            return null;
        // BBOX=1,2,3,4,EPSG:4326 gives lowerCorner "1 2", upperCorner "3 4" and srsName EPSG:4326.
        // BBOX=1,2 gives lowerCorner "1 2" and an empty upperCorner.
        String[] b = kvp.get("BBOX").split(",");
        Element filter = doc.createElementNS(ogc, "ogc:Filter");
        Element bbox = doc.createElementNS(ogc, "ogc:BBOX");
        Element env = doc.createElementNS(gml, "gml:Envelope");
        if (b.length > 4)
            env.setAttribute("srsName", b[4].trim());
        Element lower = doc.createElementNS(gml, "gml:lowerCorner");
        lower.appendChild(doc.createTextNode(b[0].trim() + " " + (b.length > 1 ? b[1].trim() : "")));
        Element upper = doc.createElementNS(gml, "gml:upperCorner");
        upper.appendChild(doc.createTextNode((b.length > 3 ? b[2].trim() + " " + b[3].trim() : "")));
        env.appendChild(lower);
        env.appendChild(upper);
        bbox.appendChild(env);
        filter.appendChild(bbox);
        return filter;
    }

    private static void attr(Element e, String name, String value) {
        if (value != null)
            e.setAttribute(name, value);
    }

    private static void list(Element root, String ns, String listName, String itemName, String values) {
        if (values == null)
            return;
        Element list = root.getOwnerDocument().createElementNS(ns, listName);
        for (String v : values.split(",")) {
            Element item = root.getOwnerDocument().createElementNS(ns, itemName);
            item.appendChild(root.getOwnerDocument().createTextNode(v.trim()));
            list.appendChild(item);
        }
        root.appendChild(list);
    }

    private static void fail(HttpServletResponse resp, int status, String code, String text) throws IOException {
        // The report is always of the WFS 1.1 kind, whichever service was addressed.
        write(resp, status, WFS11ExceptionHandler.getInstance().createExceptionReport(new OWSException(text, code, null)));
    }

    private static void write(HttpServletResponse resp, int status, Element answer) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/xml; charset=UTF-8");
        Writer out = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            // The declared encoding matches the writer's UTF-8, so the XML declaration names the
            // encoding the bytes really use.
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tr.transform(new DOMSource(answer), new StreamResult(out));
        } catch (Exception e) {
            // Serialisation failures surface as an IOException, which doGet and doPost pass on to
            // the container.
            throw new IOException("cannot write the answer", e);
        }
        out.flush();
    }
}
