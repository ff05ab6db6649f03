/*
 * Builds small XML documents from feature and table metadata beans, serializes them to indented
 * strings, and reads values back out of such strings. Each builder gets a document with a named
 * root from createNewDocument and appends one element per bean through addChild and addAttribute.
 * It then passes the document to createStringFromXMLDocument. On the reading side, parseString
 * turns a string into an Oracle XMLElement, and selectFirstFeatureNode and getTagValue run
 * relative path queries on it.
 */
package oracle.spatial.wfs.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.spatial.wfs.beans.Feature;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtil {

    private static final Logger logger = Logger.getLogger(XMLUtil.class.getName());

    private XMLUtil() {
    }

    /**
     * Each feature becomes a feature element under the given root, with a published attribute and
     * eleven children in fixed order. A null field yields an empty child element, because addChild
     * then adds no text node. Column names go through Arrays.toString, so ["A","B"] becomes the
     * text [A, B].
     */
    public static String getXMLStringFromFeatures(List<Feature> features, String rootElement) {
        Document doc = createNewDocument(rootElement);
        Element root = doc.getDocumentElement();
        for (Feature feature : features) {
            Element featureElem = doc.createElement("feature");
            addAttribute(featureElem, "published", Boolean.toString(feature.isPublished()));

            addChild(featureElem, "objectType", feature.getObjectType());
            addChild(featureElem, "table", feature.getTableName());
            addChild(featureElem, "owner", feature.getTableOwner());
            addChild(featureElem, "srid", feature.getSrid());
            addChild(featureElem, "column", feature.getSpatialColumnName());
            addChild(featureElem, "id", feature.getFeatureTypeId());
            addChild(featureElem, "name", feature.getFeatureTypeName());
            addChild(featureElem, "alias", feature.getNamespaceAlias());
            addChild(featureElem, "version", feature.getWfsVersion());
            addChild(featureElem, "url", feature.getNamespaceURL());
            addChild(featureElem,"columnNames", feature.getColumnNames() == null ? "" : Arrays.toString(feature.getColumnNames()));
            root.appendChild(featureElem);
        }
        return createStringFromXMLDocument(doc);
    }

    /**
     * Writes a tables root with one object element per entry, adding featureName and featureId
     * attributes only for published entries. Each metadata row is read at indexes 0 to 2 as name,
     * null flag and type, so every row needs at least three items.
     */
    public static String getXMLStringFromMetaData(List<Feature> metaData) {
        Document document = createNewDocument("tables");
        Element root = document.getDocumentElement();
        for (Feature table : metaData) {
            Element tableElem = document.createElement("object");
            addAttribute(tableElem, "name", table.getTableName());
            addAttribute(tableElem, "type", table.getObjectType());
            addAttribute(tableElem, "published", Boolean.toString(table.isPublished()));
            if(table.isPublished()){            
                addAttribute(tableElem, "featureName", table.getFeatureTypeName());
                addAttribute(tableElem, "featureId", table.getFeatureTypeId());
            }
            for (String[] metaInfo : table.getMetaData()) {
                // A null value gives an empty column element that holds the three children added
                // below.
                Element columnElem = addChild(tableElem, "column", null);
                addChild(columnElem, "name", metaInfo[0]);
                addChild(columnElem, "null", metaInfo[1]);
                addChild(columnElem, "type", metaInfo[2]);
            }
            root.appendChild(tableElem);
        }
        return createStringFromXMLDocument(document);
    }
    
    /**
     * Creates an empty DOM document whose only node is the named root element. A parser
     * configuration error is logged and null is returned.
     */
    private static Document createNewDocument(String documentElement) {
        Document document = null;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = docBuilder.newDocument();
            document.appendChild(document.createElement(documentElement));
        } catch (ParserConfigurationException ex) {
            logger.log(Level.SEVERE, "Error creating new XML document", ex);
        }
        return document;
    }

    /**
     * The child is created through the parent's owner document so that it can be appended there.
     * Text is added only for non-null values, and the child is returned so that callers can nest
     * further elements under it.
     */
    private static Element addChild(Element parent, String name, String value) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (value != null) {
            child.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * Calling this again with the same name replaces the earlier attribute, as setAttributeNode
     * does in DOM.
     */
    private static void addAttribute(Element parent, String name, String value) {
        Attr attribute = parent.getOwnerDocument().createAttribute(name);
        attribute.setValue(value);
        parent.setAttributeNode(attribute);
    }

    /**
     * Serializes the whole document to a string through an identity transformer with indentation
     * on. normalize first merges adjacent text nodes and drops empty ones under the root. A
     * TransformerException is logged and null is returned.
     */
    public static String createStringFromXMLDocument(Document document) {
        String xmlString = null;
        try {
            document.getDocumentElement().normalize();
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult sr = new StreamResult(new StringWriter());
            tr.transform(new DOMSource(document), sr);
            xmlString = sr.getWriter().toString();
        } catch (TransformerException ex) {
            logger.log(Level.SEVERE, "Error in transformation of xml string.", ex);
        }
        return xmlString;
    }

    /**
     * Uses the Oracle v2 DOM parser so that the root can be cast to XMLElement, which provides the
     * selectNodes queries that the methods below rely on. A parse failure of any kind is logged.
     */
    public static XMLElement parseString(String xmlString) {
        DOMParser parser = new DOMParser();
        Document doc = null;
        try {
            parser.parse(new StringReader(xmlString));
            doc = parser.getDocument();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in parsing xml string.", ex);
        }
        return (XMLElement) doc.getDocumentElement();
    }

    /**
     * The path feature is relative to the root, so only feature elements that are direct children
     * of the root match, as in the output of getXMLStringFromFeatures. When nothing matches, or
     * the query fails, the result is null.
     */
    public static XMLElement selectFirstFeatureNode(String xmlString) {
        XMLElement xmlElem = parseString(xmlString);
        XMLElement firstFeatureNode = null;
        try {
            NodeList nodes = xmlElem.selectNodes("feature");
            if (nodes != null && nodes.getLength() > 0) {
                firstFeatureNode = (XMLElement) nodes.item(0);
            }
        } catch (XSLException ex) {
            logger.log(Level.SEVERE, "Error selecting nodes.", ex);
        }
        return firstFeatureNode;
    }

    /**
     * Returns the text of the first node matching tag, taken as a path relative to xmlElem, or
     * null when nothing matches or the query fails. For example, a tag of srid reads the srid
     * child of a feature element.
     */
    public static String getTagValue(XMLElement xmlElem, String tag) {

        String value = null;
        try {
            NodeList nodes = xmlElem.selectNodes(tag);
            if (nodes != null && nodes.getLength() > 0) {
                value = ((XMLElement) nodes.item(0)).getText();
            }
        } catch (XSLException ex) {
            logger.log(Level.SEVERE, "Error getting tag value.", ex);
        }
        return value;
    }

    public static String getAttributeValue(XMLElement xmlElem, String attribute) {
        return xmlElem.getAttribute(attribute);
    }

    /**
     * Keys are child element names, values their text; other child nodes (such as whitespace) are
     * skipped. A later child with the same name overwrites an earlier one.
     */
    public static HashMap<String, String> getNameValueMap(Element element) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        NodeList parameterList = element.getChildNodes();

        for (int i = 0; i < parameterList.getLength(); i++) {
            if (!(parameterList.item(i) instanceof Element))
                continue;
            Element parameterElement = (Element) parameterList.item(i);
            // getTextContent joins the text of all descendants, so <a><b>1</b><c>2</c></a> puts 12
            // under the key a.
            parameters.put(parameterElement.getNodeName(),
                    parameterElement.getTextContent());
        }
        return parameters;
    }
    
    /**
     * Appends a feature element with name and path children. The locked attribute is written only
     * when useCache is true and is absent otherwise.
     */
    public static Element appendDemoFeatureChild(Element element, boolean useCache, String name, String path) {
        Element featureElem = element.getOwnerDocument().createElement("feature");
        if (useCache) {
            addAttribute(featureElem, "locked", "true");
        }
        addChild(featureElem, "name", name);
        addChild(featureElem, "path", path);

        element.appendChild(featureElem);
        return featureElem;
    } 
    
   /**
    * The id attribute and the name text both come from requestId, so 3 gives id="3" and the name
    * Request 3. The type is written as a decimal string.
    */
   public static Element appendDemoRequestChild(Element element, int requestId, int requestType, String fileName) {
        Element requestElem = element.getOwnerDocument().createElement("request");
        addAttribute(requestElem, "id", String.valueOf(requestId));
        addChild(requestElem, "name", "Request " + requestId);
        addChild(requestElem, "type", String.valueOf(requestType));
        addChild(requestElem, "file", fileName);
        
        element.appendChild(requestElem);
        
        return requestElem;
   }
}
