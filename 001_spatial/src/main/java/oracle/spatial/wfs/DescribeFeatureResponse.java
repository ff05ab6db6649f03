/*
 * Holds the DOM document a DescribeFeatureType schema is built in.
 */
package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The document that the schema of a DescribeFeatureType request is built in.
 */
public class DescribeFeatureResponse {

    /**
     * Created together with the response, so getXMLDocument never returns null.
     */
    private XMLDocument doc = new XMLDocument();

    public XMLDocument getXMLDocument() {
        return doc;
    }
}
