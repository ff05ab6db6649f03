/*
 * Builds the xsd:schema root element of a WFS 1.1 DescribeFeatureType response. Both overloads set
 * the target namespace, qualified element forms, unqualified attribute forms and version 1.1.0,
 * then add an xsd:import of the GML namespace. Only the request-based overload copies the
 * request's namespace declarations and schemaLocation onto the root. Each overload creates the
 * element in the given document but does not attach it; the caller must place it.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * DescribeFeatureTypeProcess11
 */
public class DescribeFeatureTypeProcess11 {
    /**
     * logger is for logging
     */
    private static final Logger logger =
        Logger.getLogger(DescribeFeatureTypeProcess11.class.getName());

    /**
     * DescribeFeatureTypeProcess 1.1
     *
     */
    public DescribeFeatureTypeProcess11() throws WFSException {
    }


    /**
     * Generates the xsd:schema root element of a DescribeFeatureType response,
     * declaring the namespaces of the request.
     * @param dftr DescribeFeatureRequest
     * @param dftres DescribeFeatureResponse
     * @param absoluteSchemaLocations boolean
     * @return XMLElement
     */
    protected static XMLElement
    generateDescribeFeatureRoot(DescribeFeatureRequest dftr,
                                DescribeFeatureResponse dftres,
                                boolean absoluteSchemaLocations) {
        // The response's document owns the new elements, so they can later be appended into that
        // same document without importNode.
        XMLDocument result_doc = dftres.getXMLDocument();
        XMLElement schema =
            (XMLElement)result_doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                   "xsd:schema");
        // Only the first target namespace of the request (index 0) is used, even if the request
        // lists several.
        schema.setAttribute("targetNamespace",
                            dftr.getTargetNamespace(0));
        // Each entry is a two-element array: [0] is a prefix or attribute name, [1] its value.
        ArrayList<String[]> nsList = dftr.getNSList();
        String[] nsPair;
        for (int i = 0; i < nsList.size(); i++) {
            nsPair = nsList.get(i);
            logger.log(Level.FINEST, "item[0]: {0}", nsPair[0]);
            logger.log(Level.FINEST, "item[1]: {0}", nsPair[1]);

            // A schemaLocation entry becomes an attribute in the XMLSchema-instance namespace,
            // named with the CacheConstants.XSI prefix, instead of a namespace declaration.
            if (nsPair[0].equals(WFSConstants.SCHEMALOCATION)) {
                if (nsPair[0].equals(WFSConstants.SCHEMALOCATION)) {
                    schema.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                          CacheConstants.XSI + nsPair[0],
                                          nsPair[1]);
                }
                //skip schema-location
                continue;
            }

            // The default-namespace entry "xmlns" and any binding to the XML Schema namespace
            // itself are not copied. Every other pair {prefix, uri} becomes a declaration named
            // CacheConstants.XMLNS plus the prefix.
            if (!nsPair[0].equals("xmlns") &&
                !nsPair[1].equals("http://www.w3.org/2001/XMLSchema")) {
                schema.setAttributeNS("http://www.w3.org/2000/xmlns/",
                                      CacheConstants.XMLNS + nsPair[0],
                                      nsPair[1]);
            }
        }
        // With these form defaults, instance documents must namespace-qualify local elements,
        // while their attributes stay unprefixed.
        schema.setAttribute("elementFormDefault",
                            "qualified");
        schema.setAttribute("attributeFormDefault",
                            "unqualified");
        schema.setAttribute("version", "1.1.0");

        XMLElement gmlimport =
            (XMLElement)result_doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                   "xsd:import");
        gmlimport.setAttribute("namespace", "http://www.opengis.net/gml");

        // True points the import at the public GML 3.1.1 base schema. False gives a location under
        // WFSConstants.XSD_DIR, which the server resolves itself.
        if (absoluteSchemaLocations) {
            gmlimport.setAttribute("schemaLocation",
                                   "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
        } else {
            gmlimport.setAttribute("schemaLocation",
                                   WFSConstants.XSD_DIR+"gml.xsd");
        }

        // The import is appended before the schema is returned, so it precedes any child the
        // caller adds later.
        schema.appendChild(gmlimport);
        return schema;
    }


    /**
     * Generate Describe Feature Root Element - Utility function
     * @param result_doc XMLDocument
     * @param targetNamespace String
     * @param absoluteSchemaLocations boolean
     * @return XMLElement
     */
    static XMLElement
    generateDescribeFeatureRoot(XMLDocument result_doc,
                                String targetNamespace,
                                boolean absoluteSchemaLocations) {
        // Same result as the request-based overload, but no namespace declarations or
        // xsi:schemaLocation are copied onto the root.
        XMLElement schema =
            (XMLElement)result_doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                   "xsd:schema");
        schema.setAttribute("targetNamespace", targetNamespace);
        schema.setAttribute("elementFormDefault",
                            "qualified");
        schema.setAttribute("attributeFormDefault",
                            "unqualified");
        schema.setAttribute("version", "1.1.0");

        XMLElement gmlimport =
            (XMLElement)result_doc.createElementNS("http://www.w3.org/2001/XMLSchema",
                                                   "xsd:import");
        gmlimport.setAttribute("namespace", "http://www.opengis.net/gml");

        if (absoluteSchemaLocations) {
            gmlimport.setAttribute("schemaLocation",
                                   "http://schemas.opengis.net/gml/3.1.1/base/gml.xsd");
        } else {
            gmlimport.setAttribute("schemaLocation",
                                   WFSConstants.XSD_DIR+"gml.xsd");
        }

        schema.appendChild(gmlimport);
        return schema;
    }
}
