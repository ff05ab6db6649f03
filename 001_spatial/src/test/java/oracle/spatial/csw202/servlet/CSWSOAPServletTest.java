/*
 * Checks the SOAP 1.2 binding of the catalogue service. Each request element is wrapped in a SOAP
 * envelope and posted straight to a new CSWSOAPServlet, and the captured answer is parsed back as
 * XML. A supported GetCapabilities must come back as csw:Capabilities inside soap:Body. An
 * unsupported Harvest must come back as a soap:Fault whose Detail carries an ows exception report.
 */
package oracle.spatial.csw202.servlet;

import static oracle.spatial.csw202.servlet.CswFixture.CSW;
import static oracle.spatial.csw202.servlet.CswFixture.exceptionCode;
import static oracle.spatial.csw202.servlet.CswFixture.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import testsupport.Http;

/** The CSW 2.0.2 SOAP 1.2 endpoint (/CSWWS), through CSWSOAPServlet. */
class CSWSOAPServletTest {
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

    /**
     * Calls CswFixture.webRoot first so the configuration and data source exist before the servlet
     * runs. The request goes in as the only child of soap:Body, posted with the SOAP 1.2 media
     * type.
     */
    private static Http.Response soap(String request) throws Exception {
        CswFixture.webRoot();
        Http.Response resp = new Http.Response();
        new CSWSOAPServlet().doPost(Http.request("POST", "/CSWWS", null, "<soap:Envelope xmlns:soap='" + SOAP + "'><soap:Body>"
                + request + "</soap:Body></soap:Envelope>", "application/soap+xml"), resp.servletResponse);
        return resp;
    }

    @Test
    void answersInSoapEnvelopesAndFaults() throws Exception {
        Http.Response r = soap("<csw:GetCapabilities xmlns:csw='" + CSW + "' service='CSW'/>");
        assertEquals(200, r.status);
        assertEquals("application/soap+xml", r.contentType);
        Document d = xml(r);
        assertEquals("Envelope", d.getDocumentElement().getLocalName());
        // getFirstChild assumes the answer element directly follows the Body start tag with no
        // whitespace text node between them. An indented response would make this cast to Element
        // throw ClassCastException.
        Element answer = (Element) d.getElementsByTagNameNS(SOAP, "Body").item(0).getFirstChild();
        assertEquals(CSW, answer.getNamespaceURI());
        assertEquals("Capabilities", answer.getLocalName());

        r = soap("<csw:Harvest xmlns:csw='" + CSW + "' service='CSW' version='2.0.2'/>");
        assertEquals(400, r.status);
        d = xml(r);
        Element fault = (Element) d.getElementsByTagNameNS(SOAP, "Body").item(0).getFirstChild();
        assertEquals("Fault", fault.getLocalName());
        // A rejected operation is blamed on the client: the fault code value is soap:Sender, in
        // line with the 400 status.
        assertEquals("soap:Sender", d.getElementsByTagNameNS(SOAP, "Value").item(0).getTextContent());
        assertEquals("ExceptionReport", ((Element) d.getElementsByTagNameNS(SOAP, "Detail").item(0).getFirstChild()).getLocalName());
        // exceptionCode searches the whole document for ows:Exception, so it finds the report
        // nested inside soap:Detail.
        assertEquals("OperationNotSupported", exceptionCode(r));
    }
}
