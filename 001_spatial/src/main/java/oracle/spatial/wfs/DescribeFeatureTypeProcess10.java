/*
 * Builds the xsd:schema root element for a WFS 1.0 DescribeFeatureType response. The root carries
 * its target namespace, elementFormDefault qualified and version 1.0.0. It also gets an import of
 * the GML schema, with feature.xsd taken from the GML3 directory or the default schema directory.
 * The element is created from the caller's document but not attached to it.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class DescribeFeatureTypeProcess10 {
	private static final Logger logger = Logger.getLogger(DescribeFeatureTypeProcess10.class.getName());

	public DescribeFeatureTypeProcess10() throws WFSException {
	}

	protected static XMLElement generateDescribeFeatureRoot(DescribeFeatureRequest request,
			DescribeFeatureResponse response, boolean enableGML3) {
		XMLDocument doc = response.getXMLDocument();

		XMLElement schemaElement = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"xsd:schema");

		// Uses the first target namespace only, so the request must hold at least one.
		schemaElement.setAttribute("targetNamespace", request.getTargetNamespace(0));

		ArrayList nsList = request.getNSList();
		for (int i = 0; i < nsList.size(); i++) {
			String item[] = (String[])nsList.get(i);
			logger.log(Level.FINEST, "item[0]: {0}", item[0]);
			logger.log(Level.FINEST, "item[1]: {0}", item[1]);
			// Namespace-list entries become xmlns declarations, except the 'xmlns' entry and any
			// bound to the XML Schema namespace already used by the xsd prefix; a SCHEMALOCATION
			// entry becomes an xsi-qualified attribute instead.
			if (!item[0].equals(WFSConstants.SCHEMALOCATION)) {
				if (!item[0].equals("xmlns") && !item[1].equals("http://www.w3.org/2001/XMLSchema")) {
					schemaElement.setAttributeNS("http://www.w3.org/2000/xmlns/", CacheConstants.XMLNS + item[0],
							item[1]);
				}
			} else {
				if (item[0].equals(WFSConstants.SCHEMALOCATION)) {
					schemaElement.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
							CacheConstants.XSI + item[0], item[1]);
				}
			}
		}
		schemaElement.setAttribute("elementFormDefault", "qualified");
		schemaElement.setAttribute("version", "1.0.0");

		XMLElement importElement = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"xsd:import");
		importElement.setAttribute("namespace", "http://www.opengis.net/gml");
		if (enableGML3) {
			importElement.setAttribute("schemaLocation", WFSConstants.GML3_DIR + "feature.xsd");
		} else {
			importElement.setAttribute("schemaLocation", WFSConstants.XSD_DIR + "feature.xsd");
		}

		schemaElement.appendChild(importElement);

		return schemaElement;
	}

	/**
	 * Same root and import as the request-based overload, but for one given namespace and without
	 * copying any namespace declarations.
	 */
	static XMLElement generateDescribeFeatureRoot(XMLDocument doc, String targetNS, boolean enableGML3) {
		XMLElement schemaElement = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"xsd:schema");

		schemaElement.setAttribute("targetNamespace", targetNS);
		schemaElement.setAttribute("elementFormDefault", "qualified");
		schemaElement.setAttribute("version", "1.0.0");

		XMLElement importElement = (XMLElement) doc.createElementNS("http://www.w3.org/2001/XMLSchema",
				"xsd:import");
		importElement.setAttribute("namespace", "http://www.opengis.net/gml");
		if (enableGML3) {
			importElement.setAttribute("schemaLocation", WFSConstants.GML3_DIR + "feature.xsd");
		} else {
			importElement.setAttribute("schemaLocation", WFSConstants.XSD_DIR + "feature.xsd");
		}

		schemaElement.appendChild(importElement);
		return schemaElement;
	}
}
