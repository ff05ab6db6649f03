/**
 * JAXB beans of the WCS 2.0.1 GetCapabilities request and response (OWS 2.0).
 */
@XmlSchema(namespace = "http://www.opengis.net/wcs/2.0", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {
		@XmlNs(prefix = "wcs", namespaceURI = "http://www.opengis.net/wcs/2.0"),
		@XmlNs(prefix = "ows", namespaceURI = "http://www.opengis.net/ows/2.0"),
		@XmlNs(prefix = "xlink", namespaceURI = "http://www.w3.org/1999/xlink"),
		@XmlNs(prefix = "crs", namespaceURI = "http://www.opengis.net/wcs/crs/1.0"),
		@XmlNs(prefix = "int", namespaceURI = "http://www.opengis.net/WCS_service-extension_interpolation/1.0") })
package oracle.spatial.wcs.beans.getCapabilities;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
