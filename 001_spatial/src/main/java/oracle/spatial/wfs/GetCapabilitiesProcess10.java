/*
 * Fills a WFS 1.0.0 capabilities template with the cached feature types and the service URLs.
 * parsing_template edits the given document in place. It replaces the service OnlineResource text
 * and swaps the template's wfs:FeatureType entries for deep copies of every cached 1.0.0 feature
 * description. It also declares each copy's namespace prefix on the root and sets onlineResource
 * on every Get and Post element. The helpers remove selected children in two passes. They skip
 * whitespace-only text and comments, so template layout and comments survive. parsing_template is
 * synchronized on the class, so only one thread runs it at a time.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GetCapabilitiesProcess10 - stores Features Type tags in
 * GetCapabilities response document
 */
public class GetCapabilitiesProcess10 {
    /**
     * logger is for logging
     */
    private static final Logger logger =
        Logger.getLogger(GetCapabilitiesProcess10.class.getName());


    /**
     *  GetCapabilitiesProcess10 constructor
     *
     * @throws WFSException
     */
    public GetCapabilitiesProcess10() throws WFSException {
    }


    /**
     * parsing_template
     * @param cache CacheManager
     * @param result_doc XMLDocument
     * @param baseURLGet String
     * @param baseURLPost String
     * @return XMLDocument
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     */
    protected synchronized static XMLDocument
    parsing_template(CacheManager cache,
                       XMLDocument result_doc, String baseURLGet,
                       String baseURLPost) throws SQLException, XSLException,
                                                  IOException {

        XMLElement target;
        String namespace_prefix;
        String namespace_url;
        String feature_name;
        NodeList tmpNodeList;
        XMLElement ns_res = null;
        // A null template leaves everything untouched and null is returned.
        if (result_doc != null) {
            logger.finest("generating Capabilities Info for WFS 1.0");
            //Attach feature types
            Enumeration enum_feature_name =
                cache.getFeatureTypeTable().keys();
            boolean first = true;

            // XPath queries start from the root but use "//", so they match anywhere in the
            // document.
            target = (XMLElement)result_doc.getDocumentElement();
            // The isLoggable check avoids serializing the whole document to a string unless FINEST
            // logging is enabled.
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Printing 1: {0}", WFSUtil.convertXMLToString((XMLDocument)target.getOwnerDocument()));
            }

            // create and intialize context for namespace resolution
            ns_res =
                    (XMLElement)(new XMLDocument()).createElement("wfsNSResolve");
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Printing 2: {0}", WFSUtil.convertXMLToString((XMLDocument)ns_res.getOwnerDocument()));
            }

            // The resolver element exists only to bind the wfs prefix for selectNodes. It belongs
            // to a separate throwaway document and never enters the response.
            ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",
                                  CacheConstants.WFS_URL);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Printing 3: {0}", WFSUtil.convertXMLToString((XMLDocument)ns_res.getOwnerDocument()));
            }

            // Place getbaseURL into the service's online resource
            tmpNodeList =
                    target.selectNodes("//wfs:Service/wfs:OnlineResource",
                                           ns_res);
            logger.log(Level.FINEST, "Printing 3.3: {0}", tmpNodeList.getLength());
            // Only the first matching OnlineResource is changed. Its non-whitespace children are
            // removed first, so the URL replaces the stored text instead of being appended to it.
            // With a null baseURLGet the template's value stays.
            if ((tmpNodeList != null) && (tmpNodeList.getLength() > 0)) {
                Node tmpNode = tmpNodeList.item(0);
                if ((tmpNode != null) && (baseURLGet != null)) {
                    removeTextChildren(tmpNode);
                    tmpNode.appendChild(target.getDocument().createTextNode(baseURLGet));
                }
            }

            tmpNodeList =
                    target.selectNodes("//wfs:FeatureTypeList", ns_res);
            logger.log(Level.FINEST, "Printing 3.35: {0}", tmpNodeList.getLength());
            // The template must contain a wfs:FeatureTypeList; its first match receives the cached
            // types. Only its wfs:FeatureType children are cleared, and other children such as
            // whitespace, comments or other elements stay in place.
            Node parent = tmpNodeList.item(0); //get Feature type List
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Printing 3.4: {0}", WFSUtil.convertXMLToString((XMLDocument)((XMLElement)parent).getOwnerDocument()));
            }

            //Delete feature types
            //which are present in template
            removeChildren(parent);
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "Printing 3.5: {0}", WFSUtil.convertXMLToString((XMLDocument)((XMLElement)parent).getOwnerDocument()));
            }

            // Keys come from a Hashtable enumeration, so the order of FeatureType entries in the
            // output follows the table's internal order, not insertion order.
            while (enum_feature_name.hasMoreElements()) {
                feature_name = (String)enum_feature_name.nextElement();
                logger.log(Level.FINEST, "ftName : {0}", feature_name);

                Hashtable featureTable =
                    (Hashtable)cache.getFeatureTypeTable().get(feature_name);
                // do it only if version is ok
                if (((String)featureTable.get(CacheConstants.WFS_VERSION)).equals("1.0.0")
                    // 1.0.0
                ) {
                    // Only types whose WFS_VERSION entry is "1.0.0" reach this point. FEATUREDESC
                    // holds a ready-made document whose root element is appended as a FeatureType
                    // entry.
                    XMLDocument source =
                        (XMLDocument)featureTable.get(CacheConstants.FEATUREDESC);
                    namespace_prefix = (String)featureTable.get(CacheConstants.NAMESPACEPREFIX);
                    namespace_url = (String)featureTable.get(CacheConstants.NAMESPACEURL);

                    // The prefix is declared on the root so the copied entry's qualified names
                    // resolve. A null URL, the WFSConstants.NULL marker or a null prefix skips the
                    // declaration. Declaring the same prefix again simply overwrites the
                    // attribute.
                    if (namespace_url != null &&
                        !namespace_url.equals(WFSConstants.NULL) &&
                        namespace_prefix != null) {
                        target.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                              "xmlns:" + namespace_prefix,
                                              namespace_url);
                    }

                    if (first) {
                        logger.finest("First");
                        XMLElement source_child =
                            (XMLElement)source.getDocumentElement();
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Printing 4: {0}", WFSUtil.convertXMLToString((XMLDocument)source_child.getOwnerDocument()));
                        }

                        logger.log(Level.FINEST, "target.getAttribute() : {0}", source_child.getAttribute("xmlns"));
                        // importNode with true deep-copies into result_doc, so the cached
                        // description is neither moved nor changed.
                        parent.appendChild(result_doc.importNode(source_child,
                                                                 true)); //deep copy
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Printing 5: {0}", WFSUtil.convertXMLToString((XMLDocument)((XMLElement)parent).getOwnerDocument()));
                        }

                        logger.finest("len : " + parent.getChildNodes().getLength());
                        first = false;
                    } else {
                        logger.finest("Second");
                        XMLElement source_child =
                            (XMLElement)source.getDocumentElement();
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Printing 6: {0}", WFSUtil.convertXMLToString((XMLDocument)source_child.getOwnerDocument()));
                        }

                        parent.appendChild(result_doc.importNode(source_child,
                                                                 true)); //deep copy
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "Printing 7: {0}", WFSUtil.convertXMLToString((XMLDocument)((XMLElement)parent).getOwnerDocument()));
                        }

                        logger.finest("len : " + parent.getChildNodes().getLength());
                    }
                }
            }
            logger.log(Level.FINEST, "final len : {0}", parent.getChildNodes().getLength());

            logger.finest("Placing getbaseURI and " +
            "postbaseURI into output");

            // Every Get element under DCPType/HTTP gets onlineResource set to the GET URL. When
            // that URL is null, the template's attribute is kept.
            NodeList getNodes =
                target.selectNodes("//wfs:DCPType/wfs:HTTP/wfs:Get",
                                       ns_res);
            // Every Get element gets the GET URL, and every Post element gets the POST URL.
            Node getElem = null;
            for (int i = 0; i < getNodes.getLength(); i++) {
                getElem = getNodes.item(i);
                if (baseURLGet != null) {
                    ((XMLElement)getElem).setAttribute("onlineResource",
                                                       baseURLGet);
                }
            }

            // The same is done for every Post element with the POST URL.
            NodeList postNodes =
                target.selectNodes("//wfs:DCPType/wfs:HTTP/wfs:Post",
                                       ns_res);
            Node postElem = null;
            for (int i = 0; i < postNodes.getLength(); i++) {
                postElem = postNodes.item(i);
                if (baseURLPost != null) {
                    ((XMLElement)postElem).setAttribute("onlineResource",
                                                        baseURLPost);
                }
            }
        }
        // The document returned is the same object that was passed in, now modified.
        return result_doc;
    }


    /**
     * removeChildren
     * @param child Node
     */
    static void removeChildren(Node child) {
        // Only wfs:FeatureType children are removed. Whitespace text and comments are filtered out
        // before their namespace is read.
        NodeList nl = child.getChildNodes();
        ArrayList<Node> nodesToBeRemoved = new ArrayList<Node>();

        for (int i = 0; i < nl.getLength(); i++) {
            Node ch = nl.item(i);
            if (isNotWSNode(ch)) {
                if (ch.getNamespaceURI().equals(CacheConstants.WFS_URL) &&
                    ch.getLocalName().equals("FeatureType")) {
                    nodesToBeRemoved.add(ch);
                }
            }
        }
        // Removal happens in a second loop because the child NodeList is live. Removing during the
        // first loop would shift indexes: with two FeatureType children, removing the first at i=0
        // moves the second to index 0, the loop ends at i=1, and the second would survive.
        for (int i = 0; i < nodesToBeRemoved.size(); i++) {
            child.removeChild(nodesToBeRemoved.get(i));
        }
    }


    /**
     * removeTextChildren
     * @param child Node
     */
    static void removeTextChildren(Node child) {
        NodeList nl = child.getChildNodes();
        ArrayList<Node> nodesToBeRemoved = new ArrayList<Node>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node ch = nl.item(i);
            if (isNotWSNode(ch)) {
                nodesToBeRemoved.add(ch);
            }
        }
        // The two-pass removal is needed for the same live-NodeList reason as in removeChildren.
        for (int i = 0; i < nodesToBeRemoved.size(); i++) {
            child.removeChild(nodesToBeRemoved.get(i));
        }
    }


    /**
     * isNotWSNode
     * @param n Node
     * @return boolean
     */
    static boolean isNotWSNode(Node n) {
        // Returns false for a text node ("#text") whose value is null or blank, and for a comment.
        // Every other node, including a CDATA section (named "#cdata-section"), returns true.
        if (n.getNodeName().equals("#text") &&
            (n.getNodeValue() == null || n.getNodeValue().trim().equals("")))
            return false;
        else if (n.getNodeType() == Node.COMMENT_NODE)
            return false;
        else
            return true;
    }
}
