// Stand-in for the database's XML functions that the WFS document-based feature types use:
// updateXML(doc, xpath1, value1, ..., nsDeclarations) and extractValue(doc, xpath, nsDeclarations),
// evaluated with the JDK's XPath on the stored XML text.
package standin.db.wfs;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlFunctions {
  private static final Pattern NS = Pattern.compile("xmlns(?::([\\w.-]+))?\\s*=\\s*[\"']([^\"']*)[\"']");

  private XmlFunctions() {
  }

  /**
   * args: xpath, value pairs, then the namespace declarations (when their count is odd). A
   * path ending in text() gets the value as text; an element path is replaced by the value's
   * XML, or emptied when the value is null.
   */
  public static String updateXml(String xml, String... args) throws Exception {
    if (xml == null) return null;
    Document doc = parse(xml);
    XPath xp = xpath(args.length % 2 == 1 ? args[args.length - 1] : null);
    for (int i = 0; i + 1 < args.length; i += 2) {
      NodeList nodes = (NodeList) xp.evaluate(args[i], doc, XPathConstants.NODESET);
      for (int n = 0; n < nodes.getLength(); n++) {
        Node target = nodes.item(n);
        String value = args[i + 1];
        if (target.getNodeType() == Node.TEXT_NODE || target.getNodeType() == Node.ATTRIBUTE_NODE)
          target.setNodeValue(value == null ? "" : value);
        else if (value == null)
          while (target.getFirstChild() != null) target.removeChild(target.getFirstChild());
        else {
          Node repl = doc.importNode(parse(value).getDocumentElement(), true);
          target.getParentNode().replaceChild(repl, target);
        }
      }
      if (nodes.getLength() == 0 && args[i].endsWith("/text()")) {
        Node parent = (Node) xp.evaluate(args[i].substring(0, args[i].length() - 7), doc, XPathConstants.NODE);
        if (parent != null && args[i + 1] != null) parent.appendChild(doc.createTextNode(args[i + 1]));
      }
    }
    StringWriter w = new StringWriter();
    javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  /** the text of the node the path selects, null when none */
  public static String extractValue(String xml, String path, String ns) throws Exception {
    if (xml == null) return null;
    // A path that selects several nodes gives the first one's text here, and an element with child
    // elements gives all its text joined, where the database's extractValue raises an error in
    // both cases.
    Node n = (Node) xpath(ns).evaluate(path, parse(xml), XPathConstants.NODE);
    return n == null ? null : n.getTextContent();
  }

  /** the namespace declarations of the document's root, as text */
  static String declarations(String xml) throws Exception {
    org.w3c.dom.NamedNodeMap a = parse(xml).getDocumentElement().getAttributes();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < a.getLength(); i++)
      if (a.item(i).getNodeName().startsWith("xmlns"))
        sb.append(a.item(i).getNodeName()).append("=\"").append(a.item(i).getNodeValue()).append("\" ");
    return sb.toString();
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  static XPath xpath(String nsDecl) {
    Map<String, String> map = new HashMap<>();
    if (nsDecl != null) {
      Matcher m = NS.matcher(nsDecl);
      while (m.find()) map.put(m.group(1) == null ? "" : m.group(1), m.group(2));
    }
    XPath xp = XPathFactory.newInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        return map.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
      }

      public String getPrefix(String uri) {
        return null;
      }

      public Iterator<String> getPrefixes(String uri) {
        return null;
      }
    });
    return xp;
  }
}
