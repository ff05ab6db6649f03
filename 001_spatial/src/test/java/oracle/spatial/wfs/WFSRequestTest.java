/*
 * Drives one SpatialWSServlet in-process, with the myns:POI and myns:POI10 types published once
 * for the whole class. post() and get() build requests through testsupport.Http, keep the response
 * in the static last so a test can read its HTTP status, and parse the body into a DOM for XPath
 * checks against the NS prefixes. Which form of answer comes back follows the request: 1.0.0 gives
 * the wfs and ogc report forms, 1.1.0 the ows ones, and a SOAP-wrapped request a wrapped answer or
 * fault. The capabilities templates are shared database state; tests that change them always put
 * the old value back in finally.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.SpatialWSServlet;
import standin.db.StandInDatabase;
import testsupport.Http;
import testsupport.Webapp;

/** WFS requests through the dispatcher servlet, with myns:POI published for 1.1.0 and myns:POI10 for 1.0.0. */
class WFSRequestTest {

    /**
     * Spliced into every hand-built request root so the wfs prefix resolves.
     */
    static final String WFS = "xmlns:wfs=\"http://www.opengis.net/wfs\"";
    /**
     * Format string with one %s that receives the request element.
     */
    static final String SOAP = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>%s</S:Body></S:Envelope>";
    /**
     * Every prefix used in an XPath expression must appear here, or Webapp.xpath cannot resolve
     * it.
     */
    static final Map<String, String> NS = Map.of("wfs", "http://www.opengis.net/wfs", "ows", "http://www.opengis.net/ows",
        "xsd", "http://www.w3.org/2001/XMLSchema", "S", "http://schemas.xmlsoap.org/soap/envelope/",
        "ogc", "http://www.opengis.net/ogc", "xlink", "http://www.w3.org/1999/xlink", "gml", "http://www.opengis.net/gml");

    @TempDir
    static Path root;
    /**
     * One instance serves all tests; it is initialised only after both types are published.
     */
    static SpatialWSServlet servlet = new SpatialWSServlet();
    /**
     * Replaced by each post() and get(), so it always holds the latest response only.
     */
    static Http.Response last;

    @BeforeAll
    static void publish() throws Exception {
        WfsFixture.start(root);
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.1.0"));
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI10", "1.0.0"));
        servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void unpublish() {
        WfsFixture.unpublish("POI");
        WfsFixture.unpublish("POI10");
        WfsFixture.stop();
    }

    /**
     * Tests post to /wfs or to /SpatialWSSoapHttpPort; the SOAP port also answers an unwrapped
     * request with an unwrapped document.
     */
    static Document post(String path, String body) throws Exception {
        last = new Http.Response();
        servlet.service(Http.request("POST", path, null, body, "text/xml"), last.servletResponse);
        return parse(last.text());
    }

    /**
     * KVP requests always go to /wfsservlet, with the map sent as query parameters.
     */
    static Document get(Map<String, String> params) throws Exception {
        last = new Http.Response();
        servlet.service(Http.request("GET", "/wfsservlet", params, null, null), last.servletResponse);
        return parse(last.text());
    }

    static Document parse(String xml) throws Exception {
        return Webapp.parse(xml);
    }

    static String xpath(Document doc, String expr) throws Exception {
        return Webapp.xpath(doc, expr, NS);
    }

    /**
     * A null version omits the attribute; attrs is pasted raw, so it must start with a space.
     * capabilities("1.1.0", "", "") gives an empty wfs:GetCapabilities element with service="WFS"
     * and version="1.1.0".
     */
    static String capabilities(String version, String attrs, String children) {
        return "<wfs:GetCapabilities " + WFS + " xmlns:ows=\"http://www.opengis.net/ows\" service=\"WFS\""
            + (version == null ? "" : " version=\"" + version + "\"") + attrs + ">" + children + "</wfs:GetCapabilities>";
    }

    @Test
    void capabilities10ListTheFeatureTypeWithThisServersUrls() throws Exception {
        // A 1.0.0 request lists only the type published for 1.0.0, and the URLs name this
        // servlet's endpoints.
        Document d = post("/SpatialWSSoapHttpPort", capabilities("1.0.0", "", ""));
        assertEquals("1.0.0", xpath(d, "/wfs:WFS_Capabilities/@version"));
        assertEquals("myns:POI10", xpath(d, "//wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"));
        assertEquals("1", xpath(d, "count(//wfs:FeatureTypeList/wfs:FeatureType)"), "only 1.0.0 types");
        assertEquals("http://localhost:8080/spatial/wfsservlet", xpath(d, "//wfs:Service/wfs:OnlineResource"));
        assertEquals("http://localhost:8080/spatial/SpatialWSSoapHttpPort", xpath(d, "(//wfs:Post/@onlineResource)[1]"));
    }

    @Test
    void capabilities11PlainSoapAndKvp() throws Exception {
        Document d = post("/wfs", capabilities("1.1.0", "", ""));
        assertEquals("myns:POI", xpath(d, "/wfs:WFS_Capabilities/wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"));

        d = post("/SpatialWSSoapHttpPort", String.format(SOAP, capabilities("1.1.0", "", "")));
        assertEquals("myns:POI", xpath(d, "/S:Envelope/S:Body/wfs:WFS_Capabilities/wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"));
        assertEquals("http://localhost:8080/spatial/SpatialWSSoapHttpPort", xpath(d, "(//ows:Post/@xlink:href)[1]"));

        // Parameter names match in any case. With no version 1.1.0 is served; for "2.0.0,1.0.0"
        // the first supported entry, 1.0.0, wins; "3.0.0" alone matches nothing.
        d = get(Map.of("service", "WFS", "request", "GetCapabilities"));
        assertEquals("1.1.0", xpath(d, "/wfs:WFS_Capabilities/@version"), "the default version");
        d = get(Map.of("SERVICE", "WFS", "REQUEST", "GetCapabilities", "ACCEPTVERSIONS", "2.0.0,1.0.0"));
        assertEquals("1.0.0", xpath(d, "/wfs:WFS_Capabilities/@version"), "the first accepted version served");
        d = get(Map.of("service", "WFS", "request", "GetCapabilities", "AcceptVersions", "3.0.0"));
        assertEquals("VersionNegotiationFailed", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
    }

    @Test
    void capabilities11SectionsAndUpdateSequence() throws Exception {
        // Asking for OperationsMetadata alone leaves out both the type list and the service
        // identification.
        Document d = post("/wfs", capabilities("1.1.0", "", "<ows:Sections><ows:Section>OperationsMetadata</ows:Section></ows:Sections>"));
        assertEquals("1", xpath(d, "count(//ows:OperationsMetadata)"));
        assertEquals("0", xpath(d, "count(//wfs:FeatureTypeList) + count(//ows:ServiceIdentification)"));

        // The sequence in the current answer is echoed back: equal gives an empty root, one higher
        // gives InvalidUpdateSequence, and a non-number gives InvalidParameterValue.
        String current = xpath(post("/wfs", capabilities("1.1.0", "", "")), "/wfs:WFS_Capabilities/@updateSequence");
        d = post("/wfs", capabilities("1.1.0", " updateSequence=\"" + current + "\"", ""));
        assertEquals("0", xpath(d, "count(/wfs:WFS_Capabilities/*)"), "nothing changed since: no sections");
        d = post("/wfs", capabilities("1.1.0", " updateSequence=\"" + (Long.parseLong(current) + 1) + "\"", ""));
        assertEquals("InvalidUpdateSequence", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        d = post("/wfs", capabilities("1.1.0", " updateSequence=\"abc\"", ""));
        assertEquals("InvalidParameterValue", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
    }

    /** Stores the capabilities template of a version as the console does (newer than the cached one); returns the old one. */
    static String storeTemplate(String version, String template) throws Exception {
        // The timestamp is set along with the template so the stored one is newer than the cached
        // one. A row for the version must exist, since next() is not checked before getString.
        try (Connection c = StandInDatabase.getConnection();
             PreparedStatement get = c.prepareStatement("select CAPABILITIESINFOTMPL from MDSYS.WFS_CAPABILITIESINFO$ where WFS_VERSION = ?");
             PreparedStatement set = c.prepareStatement("update MDSYS.WFS_CAPABILITIESINFO$ set LASTCAPABILITYINFOUPDTS = LOCALTIMESTAMP,"
                 + " CAPABILITIESINFOTMPL = ? where WFS_VERSION = ?")) {
            get.setString(1, version);
            ResultSet rs = get.executeQuery();
            rs.next();
            String old = rs.getString(1);
            set.setString(1, template);
            set.setString(2, version);
            set.executeUpdate();
            return old;
        }
    }

    @Test
    void capabilities10SetTheGetUrlOfEveryOperation() throws Exception {
        // A Get pointing elsewhere is placed before two elements of the template; the answer must
        // carry this servlet's GET URL on every Get and none of the stale one.
        String stale = "<DCPType><HTTP><Get onlineResource=\"http://old.example.com/wfs\"/></HTTP></DCPType>";
        // Storing null serves only to fetch the current template; a real one is stored before any
        // request is made.
        String template = storeTemplate("1.0.0", null);
        try {
            storeTemplate("1.0.0", template.replace("<ResultFormat>", stale + "<ResultFormat>")
                .replace("<SchemaDescriptionLanguage>", stale + "<SchemaDescriptionLanguage>"));
            Document d = post("/wfs", capabilities("1.0.0", "", ""));
            assertEquals("3", xpath(d, "count(//wfs:Get[@onlineResource='http://localhost:8080/spatial/wfsservlet'])"));
            assertEquals("0", xpath(d, "count(//wfs:Get[@onlineResource='http://old.example.com/wfs'])"));

            // Every DCPType holding a Get is stripped; the answer must still build and still list
            // the type.
            storeTemplate("1.0.0", template.replaceAll("<DCPType><HTTP><Get [^>]*/></HTTP></DCPType>", ""));
            d = post("/wfs", capabilities("1.0.0", "", ""));
            assertEquals("myns:POI10", xpath(d, "//wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"), "a template without Get");
        } finally {
            // Puts the fetched template back, so later tests see the same capabilities.
            storeTemplate("1.0.0", template);
        }
    }

    @Test
    void capabilities11WhileAnotherVersionHasNoStoredTemplate() throws Exception {
        // Clears the 1.0.0 template for the whole test, then asks only for 1.1.0.
        String template = storeTemplate("1.0.0", null);
        try {
            Document d = post("/wfs", capabilities("1.1.0", "", ""));
            assertEquals("myns:POI", xpath(d, "/wfs:WFS_Capabilities/wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"));
            d = post("/wfs", capabilities("1.1.0", " updateSequence=\"" + xpath(d, "/wfs:WFS_Capabilities/@updateSequence") + "\"", ""));
            assertEquals("0", xpath(d, "count(/wfs:WFS_Capabilities/*)"), "nothing changed since: no sections");
        } finally {
            storeTemplate("1.0.0", template);
        }
    }

    @Test
    void aFailedCacheLoadIsNotKept() throws Exception {
        // Drops the loaded cache, so the next request has to load again; with the type table
        // renamed, that load fails.
        CacheLoader.cleanCache();
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            st.execute("alter table MDSYS.WFS_FEATURETYPE$ rename to WFS_FEATURETYPE_OFF");
            try {
                Document d = post("/wfs", capabilities("1.0.0", "", ""));
                // Without a capabilities root the XPath finds nothing and yields the empty string.
                assertEquals("", xpath(d, "/wfs:WFS_Capabilities/@version"), "no capabilities without the cache");
            } finally {
                // Renamed back in finally; otherwise every later test in the class would fail to
                // load.
                st.execute("alter table MDSYS.WFS_FEATURETYPE_OFF rename to WFS_FEATURETYPE$");
            }
        }
        Document d = post("/wfs", capabilities("1.0.0", "", ""));
        assertEquals("myns:POI10", xpath(d, "//wfs:FeatureTypeList/wfs:FeatureType/wfs:Name"), "the next request loads again");
    }

    @Test
    void describeFeatureTypeAnswersTheSchemaOfThePublishedType() throws Exception {
        // The schema names the element after the type and its type as prefix, type name and
        // "Type": POI gives myns:POIType.
        Document d = post("/wfs", "<wfs:DescribeFeatureType " + WFS + " xmlns:myns=\"" + WfsFixture.NS
            + "\" service=\"WFS\" version=\"1.1.0\"><wfs:TypeName>myns:POI</wfs:TypeName></wfs:DescribeFeatureType>");
        assertEquals(WfsFixture.NS, xpath(d, "/xsd:schema/@targetNamespace"));
        assertEquals("myns:POIType", xpath(d, "/xsd:schema/xsd:element[@name='POI']/@type"));
        assertEquals("xsd:string", xpath(d, "/xsd:schema/xsd:complexType[@name='POIType']//xsd:element[@name='NAME']/@type"));
        assertEquals("gml:GeometryPropertyType", xpath(d, "//xsd:element[@name='GEOM']/@type"));

        d = get(Map.of("service", "WFS", "request", "DescribeFeatureType", "version", "1.0.0", "typeName", "myns:POI10"));
        assertEquals("1.0.0", xpath(d, "/xsd:schema/@version"));
        assertEquals("myns:POI10Type", xpath(d, "/xsd:schema/xsd:element[@name='POI10']/@type"));

        // With no type name the schema covers every type of the given version, which for 1.0.0 is
        // POI10 alone.
        d = get(Map.of("service", "WFS", "request", "DescribeFeatureType", "version", "1.0.0"));
        assertEquals("POI10", xpath(d, "/xsd:schema/xsd:element/@name"), "no type name: the types of the version");
        // A request with outputFormat GML2 and no version is refused with InvalidParameterValue.
        d = get(Map.of("service", "WFS", "request", "DescribeFeatureType", "typeName", "myns:POI", "outputFormat", "GML2"));
        assertEquals("InvalidParameterValue", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
    }

    @Test
    void unknownTypeAnswersAnExceptionReportOrASoapFault() throws Exception {
        String request = "<wfs:DescribeFeatureType " + WFS + " xmlns:myns=\"" + WfsFixture.NS
            + "\" service=\"WFS\" version=\"1.1.0\"><wfs:TypeName>myns:NOPE</wfs:TypeName></wfs:DescribeFeatureType>";
        Document d = post("/wfs", request);
        assertEquals("InvalidParameterValue", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        // Over SOAP the same report comes back as the detail of a Server fault.
        d = post("/SpatialWSSoapHttpPort", String.format(SOAP, request));
        assertEquals("S:Server", xpath(d, "/S:Envelope/S:Body/S:Fault/faultcode"));
        assertEquals("InvalidParameterValue", xpath(d, "//S:Fault/detail/ows:ExceptionReport/ows:Exception/@exceptionCode"));

        // A 1.0.0 request gets the ogc ServiceExceptionReport form instead of the ows one.
        d = post("/wfs", request.replace("1.1.0", "1.0.0"));
        assertTrue(xpath(d, "/ogc:ServiceExceptionReport/ogc:ServiceException").contains("Unknown"), "1.0 report");
        d = post("/wfs", "<wfs:LockFeature " + WFS + " service=\"WFS\" version=\"1.1.0\"/>");
        assertEquals("OperationNotSupported", xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        // A root element with no namespace matches no service, and the servlet answers HTTP 400.
        d = post("/wfs", "<GetCapabilities/>");
        assertEquals(400, last.status, "no service takes a request without namespace");
    }
}
