/*
 * Exercises both entry points of CSWServlet, key-value GET and XML POST, through CswFixture
 * against the copied CSWConfig.xml. GetCapabilities must carry the provider and title from that
 * configuration and must honour section selection. DescribeRecord must return the csw:Record
 * schema. Malformed or unsupported requests must answer ows exception reports with status 400 and
 * the expected exceptionCode.
 */
package oracle.spatial.csw202.servlet;

import static oracle.spatial.csw202.servlet.CswFixture.CSW;
import static oracle.spatial.csw202.servlet.CswFixture.exceptionCode;
import static oracle.spatial.csw202.servlet.CswFixture.get;
import static oracle.spatial.csw202.servlet.CswFixture.post;
import static oracle.spatial.csw202.servlet.CswFixture.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import testsupport.Http;

/** CSW 2.0.2 GetCapabilities, DescribeRecord and the request entry, through CSWServlet. */
class CSWServletTest {
    /**
     * Capabilities answers use the OWS 2.0 namespace, which differs from the ows namespace that
     * CswFixture uses for exception reports and that the POST request uses for its Sections.
     */
    private static final String OWS2 = "http://www.opengis.net/ows/2.0";

    @Test
    void getCapabilitiesCarriesConfiguredProviderAndCatalogueTypeName() throws Exception {
        // The mixed key spellings service and REQUEST pass only if parameter names are matched
        // without regard to case.
        Http.Response r = get("service", "CSW", "REQUEST", "GetCapabilities");
        assertEquals(200, r.status);
        Document d = xml(r);
        assertEquals("Capabilities", d.getDocumentElement().getLocalName());
        assertEquals("2.0.2", d.getDocumentElement().getAttribute("version"));
        assertEquals("Example Spatial Data Provider", d.getElementsByTagNameNS(OWS2, "ProviderName").item(0).getTextContent());
        assertEquals("Spatial Catalogue Service", d.getElementsByTagNameNS(OWS2, "Title").item(0).getTextContent());
        // Checked as raw text because the type name appears only as the string content of an
        // ows:Value.
        assertTrue(r.text().contains("<ows:Value>csw:Record</ows:Value>"), r.text());
        assertTrue(r.text().contains("http://localhost:8080/spatial/csw"), r.text());
    }

    @Test
    void getCapabilitiesAnswersOnlyTheSectionsAsked() throws Exception {
        // A key-value sections list naming only ServiceProvider must leave out the other two
        // top-level sections.
        Document d = xml(get("service", "CSW", "request", "GetCapabilities", "sections", "ServiceProvider"));
        assertEquals(1, d.getElementsByTagNameNS(OWS2, "ServiceProvider").getLength());
        assertEquals(0, d.getElementsByTagNameNS(OWS2, "ServiceIdentification").getLength());
        assertEquals(0, d.getElementsByTagNameNS(OWS2, "OperationsMetadata").getLength());

        // The POST form names its Sections in the older ows namespace, yet the answer still uses
        // OWS 2.0 elements. OperationsMetadata comes back with five ows:Operation entries.
        d = xml(post("<csw:GetCapabilities xmlns:csw='" + CSW + "' xmlns:ows='http://www.opengis.net/ows' service='CSW'>"
                + "<ows:Sections><ows:Section>ServiceIdentification</ows:Section><ows:Section>OperationsMetadata</ows:Section>"
                + "</ows:Sections></csw:GetCapabilities>"));
        assertEquals("Capabilities", d.getDocumentElement().getLocalName());
        assertEquals(0, d.getElementsByTagNameNS(OWS2, "ServiceProvider").getLength());
        assertEquals(1, d.getElementsByTagNameNS(OWS2, "ServiceIdentification").getLength());
        assertEquals(5, d.getElementsByTagNameNS(OWS2, "Operation").getLength());
    }

    @Test
    void describeRecordAnswersTheRecordSchema() throws Exception {
        // Key-value DescribeRecord for csw:Record answers application/xml with a SchemaComponent
        // whose embedded XML Schema has the id csw-record.
        Http.Response r = get("service", "CSW", "version", "2.0.2", "request", "DescribeRecord", "TypeName", "csw:Record");
        assertEquals("application/xml", r.contentType);
        Document d = xml(r);
        assertEquals("DescribeRecordResponse", d.getDocumentElement().getLocalName());
        org.w3c.dom.Element sc = (org.w3c.dom.Element) d.getElementsByTagNameNS(CSW, "SchemaComponent").item(0);
        assertEquals(CSW, sc.getAttribute("targetNamespace"));
        assertEquals("csw-record", ((org.w3c.dom.Element) d.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema")
                .item(0)).getAttribute("id"));

        // The XML form with schemaLanguage XMLSCHEMA yields exactly one SchemaComponent for its
        // single TypeName.
        d = xml(post("<csw:DescribeRecord xmlns:csw='" + CSW + "' service='CSW' version='2.0.2' schemaLanguage='XMLSCHEMA'>"
                + "<csw:TypeName>csw:Record</csw:TypeName></csw:DescribeRecord>"));
        assertEquals(1, d.getElementsByTagNameNS(CSW, "SchemaComponent").getLength());
    }

    @Test
    void badRequestsAnswerExceptionReports() throws Exception {
        // Without a request parameter no operation can be chosen, so the answer is
        // MissingParameterValue with status 400.
        Http.Response r = get("service", "CSW", "version", "2.0.2");
        assertEquals(400, r.status);
        assertEquals("MissingParameterValue", exceptionCode(r));
        // Each case below isolates one rejected input: an unsupported type name, an unsupported
        // output format, and operations not offered in key-value form (GetDomain) or XML form
        // (Harvest). Then an acceptVersions list without 2.0.2, and finally an XML body cut off
        // mid-tag, which maps to NoApplicableCode.
        assertEquals("InvalidParameterValue",
                exceptionCode(get("service", "CSW", "version", "2.0.2", "request", "DescribeRecord", "TypeName", "gmd:MD_Metadata")));
        assertEquals("InvalidParameterValue", exceptionCode(get("service", "CSW", "version", "2.0.2", "request", "DescribeRecord",
                "TypeName", "csw:Record", "outputFormat", "text/html")));
        assertEquals("OperationNotSupported", exceptionCode(get("service", "CSW", "version", "2.0.2", "request", "GetDomain")));
        assertEquals("OperationNotSupported", exceptionCode(post("<csw:Harvest xmlns:csw='" + CSW + "' service='CSW' version='2.0.2'/>")));
        assertEquals("VersionNegotiationFailed",
                exceptionCode(get("service", "CSW", "request", "GetCapabilities", "acceptVersions", "3.0.0")));
        assertEquals("NoApplicableCode", exceptionCode(post("<csw:GetRecords")));
    }
}
