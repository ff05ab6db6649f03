/**
 * The GetCapabilities beans: the OWS 2.0 sections of the capabilities document.
 */
@XmlSchema(namespace = "http://www.opengis.net/ows/2.0", elementFormDefault = XmlNsForm.QUALIFIED,
    xmlns = {
        @XmlNs(prefix = "csw", namespaceURI = "http://www.opengis.net/cat/csw/2.0.2"),
        @XmlNs(prefix = "ows", namespaceURI = "http://www.opengis.net/ows/2.0"),
        @XmlNs(prefix = "xlink", namespaceURI = "http://www.w3.org/1999/xlink") })
package oracle.spatial.csw202.beans.getCapabilities;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
