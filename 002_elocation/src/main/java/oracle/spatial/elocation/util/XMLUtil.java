/*
 * Static DOM helpers that the agents share. Reading goes through parseXMLStr, then getAllNodes or
 * getFirstNode with a relative XPath. Writing goes through createNewDocument, addChild and
 * addAttribute, then getStringFromElement. Failures come back as null, logged for XPath and
 * printing, except in createNewDocument, which throws.
 */
package oracle.spatial.elocation.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers of the eLocation agents: parsing, XPath look-ups, building and printing.
 */
public class XMLUtil {
	private static final Logger log = Logger.getLogger(XMLUtil.class.getName());

	/**
	 * The root element of xml, or null when xml is null or not well-formed XML.
	 */
	public static XMLElement parseXMLStr(String xml) {
		if (xml == null)
			return null;
		try {
			DOMParser parser = new DOMParser();
			parser.parse(new StringReader(xml));
			return (XMLElement) parser.getDocument().getDocumentElement();
		} catch (Exception e) {
			// Any exception from parsing, not only a syntax error, is caught and turned into null,
			// so callers learn nothing about why it failed.
			return null;
		}
	}

	/**
	 * The first node xpath selects from e, or null when e is null or nothing matches.
	 */
	public static Node getFirstNode(Element e, String xpath) {
		if (e == null)
			return null;
		NodeList list = getAllNodes(e, xpath);
		// A bad XPath, for which getAllNodes gives null, also ends up as null here.
		return list == null || list.getLength() == 0 ? null : list.item(0);
	}

	/**
	 * The nodes xpath selects from e in document order, or null when e is null.
	 */
	public static NodeList getAllNodes(Element e, String xpath) {
		if (e == null)
			return null;
		try {
			// A fresh XPath comes from the platform's default factory on every call, and the
			// expression is evaluated relative to e, so paths like address_list/input_location
			// need no leading slash.
			return (NodeList) XPathFactory.newDefaultInstance().newXPath().evaluate(xpath, e, XPathConstants.NODESET);
		} catch (Exception ex) {
			log.error("Bad XPath " + xpath + ": " + ex);
			return null;
		}
	}

	public static String getStringFromElement(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The output is just the element's markup, with no <?xml ...?> prologue in front of
			// it.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			log.error("Cannot print element: " + ex);
			return null;
		}
	}

	public static Document createNewDocument(String rootName) {
		try {
			// The builder is not namespace-aware and createElement makes elements without a
			// namespace; a configuration failure becomes an unchecked IllegalStateException.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement(rootName));
			return doc;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Appends a child element named name to parent, holding text when it is not null.
	 */
	public static Element addChild(Element parent, String name, String text) {
		// The child is created by parent's owner document, so it always belongs to the same
		// document as parent.
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null)
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(child);
		return child;
	}

	/**
	 * Sets the attribute; a null value is written as an empty one.
	 */
	public static void addAttribute(Element e, String name, String value) {
		e.setAttribute(name, value == null ? "" : value);
	}
}
