/*
 * Provides static helpers for parsing and answering WCS requests. They cover case-insensitive
 * lookup in servlet-style parameter maps and small DOM navigation over namespace-aware nodes. They
 * also cover JAXB marshalling of response beans onto an XMLStreamWriter whose document is already
 * open, and the opening part of a SOAP 1.2 Fault. JAXB contexts are cached per bean class in a
 * concurrent map shared by all threads.
 */
package oracle.spatial.wcs.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.wcs.beans.WCSResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A collection of utility methods.
 */
public class Util {
	private static Logger logger = Logger.getLogger(Util.class.getName());	

	public final static Pattern commaPattern = Pattern.compile(",");
	public final static Pattern spacePattern = Pattern.compile("\\s");	
	/**
	 * Matches three dot-separated numbers whose second and third parts have one or two digits,
	 * e.g. '2.0.1' or '10.1.12', but not '2.0'.
	 */
	public final static Pattern versionPattern = Pattern.compile("^\\d+\\.\\d\\d?\\.\\d\\d?$");

	public static String getValue(Map<String, String[]> map, String key) {
		String values[] = getAllValues(map, key);
		// Returns only the first of several values; the stored array is expected to hold at least
		// one entry.
		return values != null ? values[0] : null;
	}

	public static String[] getAllValues(Map<String, String[]> map, String key) {
		if (map == null || key == null) {
			return null;
		}

		// fast path for exact key
		String[] retValue = map.get(key);
		if (retValue != null) {
			return retValue;
		}

		// search the keys ignoring case
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			// Falls back to a linear scan, so 'SERVICE' also finds 'service'; if several keys
			// differ only in case, the map's iteration order decides which one is returned.
			if (key.equalsIgnoreCase(entry.getKey())) {
				return entry.getValue();
			}
		}

		return null;
	}

	public static Node getChildNode(NodeList childNodes, String name) {
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			// Matches by local name only, ignoring the namespace; nodes from a parser that is not
			// namespace-aware have a null local name and never match.
			if (name.equals(node.getLocalName()))
				return node;
		}
		return null;
	}

	public static Node getChildElement(Node node) {
		if (node != null) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					return child;
				}
			}
		}
		// Reached for a null node or one without element children, so callers get an exception
		// rather than null.
		throw new NullPointerException();
	}

	public static String getAttribute(Node node, String attribute) {
		String value = null;
		if (node != null && node.getAttributes() != null && attribute != null) {
			Node n = node.getAttributes().getNamedItem(attribute);
			if (n != null) {
				value = n.getNodeValue();
			}
		}
		return value;
	}

	public static String[] getValueArray(Node root, String name, Pattern pattern) {
		if (root != null && name != null) {
			NodeList children = root.getChildNodes();
			if (children.getLength() == 0) {
				return Constants.EMPTY_STRING_ARRAY;
			}
			List<String> valueArray = new ArrayList<String>();

			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (name.equals(child.getLocalName())) {
					// Each matching child's first child node supplies the text value; with a
					// pattern, only values that match it in full are kept.
					String value = child.getFirstChild().getNodeValue();
					if (pattern == null || pattern.matcher(value).matches()) {
						valueArray.add(value);
					}
				}
			}

			return valueArray.toArray(Constants.EMPTY_STRING_ARRAY);
		} else {
			return Constants.EMPTY_STRING_ARRAY;
		}
	}

	public static final boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	// static Map containing JAXBContexts per response object
	private static Map<String, JAXBContext> contextMap = new ConcurrentHashMap<String, JAXBContext>();

	public static void writeResponse(WCSResponse response, XMLStreamWriter sw) {
		writeResponse(response, Constants.WCS_2_0 + " http://schemas.opengis.net/wcs/2.0/wcsAll.xsd", sw);
	}

	/**
	 * Marshals a JAXB root bean with its xsi:schemaLocation; the CSW 2.0.2 responses go this way too.
	 */
	protected static void writeResponse(Object response, String schemaLocation, XMLStreamWriter sw) {
		try {
			// Looked up first without the lock so the cached case needs no synchronization; the
			// second lookup inside the lock keeps two threads from building a context for the same
			// class.
			JAXBContext context = contextMap.get(response.getClass().getName());
			if (context == null) {
				synchronized (contextMap) {
					context = contextMap.get(response.getClass().getName());
					if (context == null) {
						context = JAXBContext.newInstance(response.getClass());
						contextMap.put(response.getClass().getName(), context);
					}
				}
			}
			Marshaller marshaller = context.createMarshaller();

			marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION, schemaLocation);

			// Fragment mode stops the marshaller from writing its own XML declaration, since the
			// writer has already started the document and may be inside a SOAP Body.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.marshal(response, sw);

		} catch (JAXBException e) {
			// Marshalling errors are only logged, so the caller still closes the writer after
			// whatever was written.
			logger.log(Level.SEVERE, "Error marshaling response", e);
		}
	}

	/**
	 * Close the {@link Closeable} if it is not {@code null} and ignore any
	 * {@link IOException}.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Opens a SOAP 1.2 Fault with its Code (Receiver or Sender) and Reason, and then its Detail,
	 * which the caller fills with the exception report and closes with the Fault.
	 */
	public static void startSOAPFault(XMLStreamWriter sw, boolean receiver, String reason) throws XMLStreamException {
		String soap = "http://www.w3.org/2003/05/soap-envelope";
		sw.writeStartElement("soap", "Fault", soap);
		sw.writeStartElement("soap", "Code", soap);
		sw.writeStartElement("soap", "Value", soap);
		sw.writeCharacters(receiver ? "soap:Receiver" : "soap:Sender");
		sw.writeEndElement();
		sw.writeEndElement();
		sw.writeStartElement("soap", "Reason", soap);
		sw.writeStartElement("soap", "Text", soap);
		sw.writeAttribute("xml", "http://www.w3.org/XML/1998/namespace", "lang", "en");
		sw.writeCharacters(reason);
		sw.writeEndElement();
		sw.writeEndElement();
		// Fault and Detail stay open, so after writing the report the caller needs two
		// writeEndElement calls.
		sw.writeStartElement("soap", "Detail", soap);
	}

	/**
	 * An immutable pair of values.
	 */
	public static class Pair<T, V> {
		private final T first;
		private final V second;

		private Pair(T first, V second) {
			this.first = first;
			this.second = second;
		}

		public static <T, V> Pair<T, V> of(T first, V second) {
			return new Pair<T, V>(first, second);
		}

		public T getA() {
			return first;
		}

		public V getB() {
			return second;
		}
	}

}
