/*
 * Stand-in for the XML parser library's DOM element (oracle.xml.parser.v2.XMLElement), built on Xerces,
 * with XPath selection (javax.xml.xpath) and namespace resolution from the element's declarations.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements NSResolver {

    protected XMLElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, qualifiedName);
    }

    protected XMLElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName, String localName) {
        super(ownerDocument, namespaceURI, qualifiedName, localName);
    }

    /** Nodes matching the XPath expression from this element; prefixes are resolved by nsr, else by this element. */
    public NodeList selectNodes(String xpath, NSResolver nsr) throws XSLException {
        final NSResolver resolver = nsr != null ? nsr : this;
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = resolver.resolveNamespacePrefix(prefix);
                if (uri == null && resolver != XMLElement.this)
                    uri = resolveNamespacePrefix(prefix);
                return uri == null ? "" : uri;
            }

            public String getPrefix(String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(String uri) {
                return null;
            }
        });
        try {
            return (NodeList) xp.evaluate(xpath, this, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new XSLException("XPath " + xpath + ": " + e.getMessage(), e);
        }
    }

    public NodeList selectNodes(String xpath) throws XSLException {
        return selectNodes(xpath, null);
    }

    /** The prefix's namespace from the xmlns attributes of this element and its ancestors. */
    public String resolveNamespacePrefix(String prefix) {
        for (Node n = this; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            Element e = (Element) n;
            String attr = prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
            if (e.hasAttribute(attr))
                return e.getAttribute(attr);
        }
        return lookupNamespaceURI(prefix == null || prefix.isEmpty() ? null : prefix);
    }

    /** The direct child elements with this local name and namespace. */
    public NodeList getChildrenByTagName(String localName, String namespaceURI) {
        final List<Node> found = new ArrayList<Node>();
        for (Node c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && localName.equals(c.getLocalName())
                    && (namespaceURI == null ? c.getNamespaceURI() == null : namespaceURI.equals(c.getNamespaceURI())))
                found.add(c);
        }
        return new NodeList() {
            public Node item(int index) {
                return index < found.size() ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    /** The document this element belongs to. */
    public XMLDocument getDocument() {
        return (XMLDocument) getOwnerDocument();
    }

    /** The text content of the element. */
    public String getText() {
        return getTextContent();
    }
}
