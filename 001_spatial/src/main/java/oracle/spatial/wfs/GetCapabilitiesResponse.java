/*
 * Holds the capabilities document of a GetCapabilities request once it has been built.
 */
package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The capabilities document of a GetCapabilities request.
 */
public class GetCapabilitiesResponse {

    /**
     * Null until setXMLDocument is called.
     */
    private XMLDocument doc;

    public void setXMLDocument(XMLDocument doc) {
        this.doc = doc;
    }

    public XMLDocument getXMLDocument() {
        return doc;
    }
}
