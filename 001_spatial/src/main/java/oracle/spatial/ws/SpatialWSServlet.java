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
import oracle.spatial.wfs.WFSConstants;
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
 * Init parameters: handlers (comma list of handler classes; missing ones are skipped) and
 * xmlService (true for the XML endpoint /wfs, which publishes itself as both GET and POST URL).
 */
public class SpatialWSServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(SpatialWSServlet.class.getName());
    private static final String DEFAULT_HANDLERS = "oracle.spatial.wfs.WFSHandler,oracle.spatial.csw.CSWHandler";
    private static final String OWS_NS = "http://www.opengis.net/ows";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    private static final String[] WFS_OPERATIONS = { "GetCapabilities", "DescribeFeatureType", "GetFeature",
        "GetFeatureWithLock", "LockFeature", "Transaction" };

    private final List<SpatialWSHandler> handlers = new ArrayList<SpatialWSHandler>();
    private boolean xmlService;

    @Override
    public void init() throws ServletException {
        String names = getInitParameter("handlers");
        for (String name : (names == null ? DEFAULT_HANDLERS : names).split(",")) {
            try {
                handlers.add((SpatialWSHandler) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | LinkageError e) {
                logger.log(Level.WARNING, "web service handler " + name + " not available: " + e);
            }
        }
        xmlService = Boolean.parseBoolean(getInitParameter("xmlService"));
        if (Util.isUndefined(WSProperties.getRootPath())) {
            // the properties are set up by the wfs ContextListener; without it, from here
            WSProperties.initProperties(getServletContext().getRealPath("/"));
        }
        WFSProcessor.loadConstants();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        XMLElement root;
        try {
            DOMParser parser = new DOMParser();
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
            conn = JDBCAdapter.getOracleConnection(CacheLoader.getConnection(
                JDBCAdapter.getDataSource(new String[] { handler.getConnectionJndiName() })[0]));
            Hashtable extraInfo = WSProperties.getProperties(req, xmlService);
            answer = handler.makeSpatialRequest(root, null, conn, extraInfo);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "request failed", e);
        } finally {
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
        } else if (kvp.get("TYPENAME") != null) {
            attr(root, "maxFeatures", kvp.get("MAXFEATURES"));
            for (String t : kvp.get("TYPENAME").split(",")) {
                Element query = doc.createElementNS(WFSConstants.WFS_NS, "wfs:" + WFSConstants.QUERY_TAG);
                query.setAttribute("typeName", t.trim());
                root.appendChild(query);
            }
        }
        return root;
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
        XMLDocument doc = new XMLDocument();
        Element report = doc.createElementNS(OWS_NS, "ows:ExceptionReport");
        report.setAttribute("version", "1.0.0");
        doc.appendChild(report);
        Element exc = doc.createElementNS(OWS_NS, "ows:Exception");
        exc.setAttribute("exceptionCode", code);
        Element et = doc.createElementNS(OWS_NS, "ows:ExceptionText");
        et.appendChild(doc.createTextNode(text));
        exc.appendChild(et);
        report.appendChild(exc);
        write(resp, status, report);
    }

    private static void write(HttpServletResponse resp, int status, Element answer) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/xml; charset=UTF-8");
        Writer out = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tr.transform(new DOMSource(answer), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException("cannot write the answer", e);
        }
        out.flush();
    }
}
