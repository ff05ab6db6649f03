/*
 * Stand-in for the routing engine's DOM helper (oracle.spatial.network.lod.util.XMLUtility).
 */
package oracle.spatial.network.lod.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtility {

    /** The trimmed text of the first child element with that name (and namespace, when given), or null. */
    public static String getFirstChildElementValue(Element parent, String namespaceURI, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
            if (name.equals(localName) && (namespaceURI == null || namespaceURI.equals(n.getNamespaceURI())))
                return n.getTextContent().trim();
        }
        return null;
    }
}
