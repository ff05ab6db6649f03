/**
 * The GetRecords beans, bound to the CSW 2.0.2 namespace.
 */
@XmlSchema(namespace = "http://www.opengis.net/cat/csw/2.0.2", elementFormDefault = XmlNsForm.QUALIFIED,
    xmlns = {
        @XmlNs(prefix = "csw", namespaceURI = "http://www.opengis.net/cat/csw/2.0.2"),
        @XmlNs(prefix = "ogc", namespaceURI = "http://www.opengis.net/ogc"),
        @XmlNs(prefix = "dc", namespaceURI = "http://purl.org/dc/elements/1.1/"),
        @XmlNs(prefix = "dct", namespaceURI = "http://purl.org/dc/terms/"),
        @XmlNs(prefix = "ows", namespaceURI = "http://www.opengis.net/ows") })
package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
