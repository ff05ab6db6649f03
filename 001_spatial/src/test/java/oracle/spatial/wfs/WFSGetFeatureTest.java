/*
 * Publishes three feature types, initialises one shared servlet, and sends either XML GetFeature
 * POSTs or key-value GETs. Each answer is parsed and inspected with XPath. The ids helper reduces
 * an answer to a comma list of ID values, or to root name plus exception code, so each filter case
 * compares a single string. The static servlet and helpers are also used by the other WFS test
 * classes. Features are unpublished and the fixture stopped after all tests.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.ows.Srs;
import oracle.spatial.ws.SpatialWSServlet;
import standin.db.StandInDatabase;
import testsupport.Http;

/**
 * GetFeature through the dispatcher: myns:POI (1.1.0, rows in the WFS cache), myns:POI10 (1.0.0)
 * and myns:ROADS (1.1.0, not cached).
 */
class WFSGetFeatureTest {

    /**
     * Namespace declarations added to every request. They are also used to parse a standalone
     * gml:Point.
     */
    static final String OGC = "xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\"";

    @TempDir
    static Path root;
    /**
     * Static and package-visible so other test classes use the same instance. service must only be
     * called after init in the setup.
     */
    static SpatialWSServlet servlet = new SpatialWSServlet();

    @BeforeAll
    static void publish() throws Exception {
        WfsFixture.start(root);
        // The same POI data is published twice: as myns:POI for 1.1.0 and as myns:POI10 for 1.0.0.
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.1.0"));
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI10", "1.0.0"));
        assertEquals("SUCCESS", WfsFixture.publish("ROADS", "ID,NAME,LANES,OPENED,GEOM"));
        servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void unpublish() {
        WfsFixture.unpublish("POI");
        WfsFixture.unpublish("POI10");
        WfsFixture.unpublish("ROADS");
        WfsFixture.stop();
    }

    static Document post(String body) throws Exception {
        Http.Response r = new Http.Response();
        servlet.service(Http.request("POST", "/wfs", null, body, "text/xml"), r.servletResponse);
        // The body is parsed whatever the status, so exception reports come back as documents too.
        return WFSRequestTest.parse(r.text());
    }

    static String x(Document d, String expr) throws Exception {
        return WFSRequestTest.xpath(d, expr);
    }

    static String getFeature(String version, String type, String filter) {
        // The filter text is inserted as-is inside the Query, so an empty string means no filter.
        // Callers wrap a real filter in ogc:Filter themselves.
        return "<wfs:GetFeature " + WFSRequestTest.WFS + " " + OGC + " xmlns:myns=\"" + WfsFixture.NS + "\" service=\"WFS\" version=\""
            + version + "\"><wfs:Query typeName=\"myns:" + type + "\">" + filter + "</wfs:Query></wfs:GetFeature>";
    }

    /** the ID values of the features a filter on a 1.1.0 type selects, in key order */
    static String ids(String type, String filter) throws Exception {
        Document d = post(getFeature("1.1.0", type, "<ogc:Filter>" + filter + "</ogc:Filter>"));
        StringBuilder sb = new StringBuilder();
        // The count is parsed as an integer, so n drives the loop.
        int n = Integer.parseInt(x(d, "count(//gml:featureMember)"));
        for (int i = 1; i <= n; i++)
            sb.append(i > 1 ? "," : "").append(x(d, "(//gml:featureMember)[" + i + "]/*/*[local-name()='ID']"));
        // With no members, the root's local name and exception code are returned instead, e.g.
        // ExceptionReport:InvalidParameterValue.
        return n == 0 ? x(d, "local-name(/*)") + ":" + x(d, "//@exceptionCode") : sb.toString();
    }

    @Test
    void getFeature11WithoutFilterAnswersEveryFeatureWithEnvelope() throws Exception {
        Document d = post(getFeature("1.1.0", "POI", ""));
        // 1.1.0 reports numberOfFeatures. The 1.0.0 answer below has no such attribute, so it
        // reads as empty.
        assertEquals("5", x(d, "/wfs:FeatureCollection/@numberOfFeatures"));
        assertEquals("5", x(d, "count(/wfs:FeatureCollection/gml:featureMember/*[local-name()='POI'])"));
        assertEquals("Ferry Building", x(d, "//*[@gml:id='POI.2']/*[local-name()='NAME']"));
        assertEquals("market", x(d, "//*[@gml:id='POI.2']/*[local-name()='CATEGORY']"));
        assertEquals("-122.3937 37.7955", x(d, "//*[@gml:id='POI.2']/*[local-name()='GEOM']/gml:Point/gml:pos"));
        assertEquals("EPSG:8307", x(d, "//*[@gml:id='POI.2']/*[local-name()='GEOM']/gml:Point/@srsName"));
        // The envelope spans all five points: the lowest longitude and latitude, and the highest
        // of each.
        assertEquals("-122.4862 37.7694", x(d, "/wfs:FeatureCollection/gml:boundedBy/gml:Envelope/gml:lowerCorner"));
        assertEquals("-122.3937 37.8024", x(d, "/wfs:FeatureCollection/gml:boundedBy/gml:Envelope/gml:upperCorner"));

        d = post(getFeature("1.1.0", "ROADS", ""));
        assertEquals("3", x(d, "/wfs:FeatureCollection/@numberOfFeatures"));
        // posList holds longitude latitude pairs, here the two ends of road 1.
        assertEquals("-122.4194 37.7793 -122.3937 37.7955",
            x(d, "//*[@gml:id='ROADS.1']/*[local-name()='GEOM']/gml:LineString/gml:posList"));
        assertEquals("1915-02-20T00:00:00", x(d, "//*[@gml:id='ROADS.2']/*[local-name()='OPENED']"));
        // Road 3's OPENED is null and is left out, not written empty. The PropertyIsNull case
        // below selects exactly road 3.
        assertEquals("0", x(d, "count(//*[@gml:id='ROADS.3']/*[local-name()='OPENED'])"), "no element for null");
    }

    @Test
    void getFeature10WithoutFilterAnswersGml2() throws Exception {
        Document d = post(getFeature("1.0.0", "POI10", ""));
        assertEquals("5", x(d, "count(/wfs:FeatureCollection/gml:featureMember)"));
        assertEquals("", x(d, "/wfs:FeatureCollection/@numberOfFeatures"));
        assertEquals("Coit Tower", x(d, "//*[@fid='POI10.3']/*[local-name()='NAME']"));
        // GML 2 separates x and y with a comma and separates tuples with a space.
        assertEquals("-122.4058,37.8024", x(d, "//*[@fid='POI10.3']/*[local-name()='GEOM']/gml:Point/gml:coordinates"));
        assertEquals("-122.4862,37.7694 -122.3937,37.8024", x(d, "/wfs:FeatureCollection/gml:boundedBy/gml:Box/gml:coordinates"));
    }

    @Test
    void comparisonBboxAndFeatureIdFiltersSelectExactlyTheirFeatures() throws Exception {
        assertEquals("1,5", ids("POI", "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:CATEGORY</ogc:PropertyName>"
            + "<ogc:Literal>civic</ogc:Literal></ogc:PropertyIsEqualTo>"));
        // This box spans longitudes -122.42 to -122.39. Feature 4 lies between -122.5 and -122.48,
        // as the 1.0.0 box below shows, so it is the one left out.
        assertEquals("1,2,3,5", ids("POI", "<ogc:BBOX><ogc:PropertyName>myns:GEOM</ogc:PropertyName><gml:Envelope srsName=\"EPSG:8307\">"
            + "<gml:lowerCorner>-122.42 37.775</gml:lowerCorner><gml:upperCorner>-122.39 37.81</gml:upperCorner></gml:Envelope></ogc:BBOX>"));
        assertEquals("3", ids("POI", "<ogc:GmlObjectId gml:id=\"POI.3\"/>"));
        assertEquals("2,4", ids("POI", "<ogc:GmlObjectId gml:id=\"POI.2\"/><ogc:GmlObjectId gml:id=\"POI.4\"/>"));

        // 1.0.0 selects by FeatureId fid where 1.1.0 uses GmlObjectId gml:id.
        Document d = post(getFeature("1.0.0", "POI10", "<ogc:Filter><ogc:FeatureId fid=\"POI10.4\"/></ogc:Filter>"));
        assertEquals("1", x(d, "count(//gml:featureMember)"));
        assertEquals("Golden Gate Park", x(d, "//*[@fid='POI10.4']/*[local-name()='NAME']"));
        d = post(getFeature("1.0.0", "POI10", "<ogc:Filter><ogc:BBOX><ogc:PropertyName>GEOM</ogc:PropertyName><gml:Box>"
            + "<gml:coordinates>-122.5,37.76 -122.48,37.78</gml:coordinates></gml:Box></ogc:BBOX></ogc:Filter>"));
        assertEquals("POI10.4", x(d, "//gml:featureMember/*/@fid"));
    }

    @Test
    void scalarAndLogicalOperators() throws Exception {
        String lanes = "<ogc:PropertyName>myns:LANES</ogc:PropertyName>";
        // LANES > 3 selects roads 1 and 2, and 2..4 selects 1 and 3. Since the boundaries are
        // inclusive, road 1 has exactly 4 lanes.
        assertEquals("1,2", ids("ROADS", "<ogc:PropertyIsGreaterThan>" + lanes + "<ogc:Literal>3</ogc:Literal></ogc:PropertyIsGreaterThan>"));
        assertEquals("1,3", ids("ROADS", "<ogc:PropertyIsBetween>" + lanes + "<ogc:LowerBoundary><ogc:Literal>2</ogc:Literal>"
            + "</ogc:LowerBoundary><ogc:UpperBoundary><ogc:Literal>4</ogc:Literal></ogc:UpperBoundary></ogc:PropertyIsBetween>"));
        // * matches any run of characters and # exactly one. For example, *o#t* matches Coit Tower
        // through "oit".
        assertEquals("3", ids("POI", "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">"
            + "<ogc:PropertyName>myns:NAME</ogc:PropertyName><ogc:Literal>*o#t*</ogc:Literal></ogc:PropertyIsLike>"));
        assertEquals("3", ids("ROADS", "<ogc:PropertyIsNull><ogc:PropertyName>OPENED</ogc:PropertyName></ogc:PropertyIsNull>"));
        // The Or joins three branches: a case-sensitive name match, Not less than 6 lanes, and a
        // case-insensitive name match together with at most 4 lanes. The union is roads 1 and 2.
        assertEquals("1,2", ids("ROADS", "<ogc:Or><ogc:PropertyIsEqualTo><ogc:PropertyName>NAME</ogc:PropertyName>"
            + "<ogc:Literal>MARKET STREET</ogc:Literal></ogc:PropertyIsEqualTo><ogc:Not><ogc:PropertyIsLessThan>" + lanes
            + "<ogc:Literal>6</ogc:Literal></ogc:PropertyIsLessThan></ogc:Not><ogc:And><ogc:PropertyIsEqualTo matchCase=\"false\">"
            + "<ogc:PropertyName>NAME</ogc:PropertyName><ogc:Literal>MARKET STREET</ogc:Literal></ogc:PropertyIsEqualTo>"
            + "<ogc:PropertyIsLessThanOrEqualTo>" + lanes + "<ogc:Literal>4</ogc:Literal></ogc:PropertyIsLessThanOrEqualTo>"
            + "</ogc:And></ogc:Or>"));
    }

    @Test
    void spatialOperators() throws Exception {
        // A segment from -122.41 37.77 to -122.40 37.80.
        String marketStreetCrossing = "<gml:LineString srsName=\"EPSG:8307\"><gml:posList>-122.41 37.77 -122.40 37.80</gml:posList></gml:LineString>";
        String geom = "<ogc:PropertyName>myns:GEOM</ogc:PropertyName>";
        assertEquals("1", ids("ROADS", "<ogc:Intersects>" + geom + marketStreetCrossing + "</ogc:Intersects>"));
        assertEquals("1", ids("ROADS", "<ogc:Crosses>" + geom + marketStreetCrossing + "</ogc:Crosses>"));
        // Disjoint gives the complement of Intersects, so both results cover all three roads
        // between them.
        assertEquals("2,3", ids("ROADS", "<ogc:Disjoint>" + geom + marketStreetCrossing + "</ogc:Disjoint>"));
        // The ring repeats its first point at the end to close it.
        String downtown = "<gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>-122.43 37.76 -122.39 37.76 -122.39 37.81"
            + " -122.43 37.81 -122.43 37.76</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>";
        assertEquals("1,2", ids("ROADS", "<ogc:Within>" + geom + downtown + "</ogc:Within>"));
        String cityHall = "<gml:Point srsName=\"EPSG:8307\"><gml:pos>-122.4194 37.7793</gml:pos></gml:Point>";
        // The point is road 1's first vertex, as in its posList above. It equals POI 1 and touches
        // road 1 at that end.
        assertEquals("1", ids("POI", "<ogc:Equals>" + geom + cityHall + "</ogc:Equals>"));
        assertEquals("1", ids("ROADS", "<ogc:Touches>" + geom + cityHall + "</ogc:Touches>"));
    }

    @Test
    void aFilterGeometrysSrsNameWithAKnownCodeIsValid() throws Exception {
        // A one-element array that validateSrs fills in as its result. The connection is closed
        // when the try ends.
        String[] validity = new String[1];
        try (Connection c = StandInDatabase.getConnection()) {
            Srs.validateSrs(WFSRequestTest.parse("<gml:Point " + OGC + " srsName=\"EPSG:8307\"/>").getDocumentElement(), c, validity);
        }
        assertEquals("TRUE", validity[0]);
    }

    @Test
    void distancesOnGeodeticDataAreMeasuredOnTheEarthInMetresUnlessNamed() throws Exception {
        // Ends with an open "<ogc:Distance" so each case can add a units attribute or leave it
        // off.
        String near = "<ogc:PropertyName>myns:GEOM</ogc:PropertyName><gml:Point srsName=\"EPSG:8307\"><gml:pos>-122.4194 37.7793</gml:pos>"
            + "</gml:Point><ogc:Distance";
        assertEquals("1,5", ids("POI", "<ogc:DWithin>" + near + " units=\"m\">500</ogc:Distance></ogc:DWithin>"));
        // With no units, 500 is taken as metres, so Beyond selects exactly the features DWithin
        // left out.
        assertEquals("2,3,4", ids("POI", "<ogc:Beyond>" + near + ">500</ogc:Distance></ogc:Beyond>"));
        // 2.86 km is 2860 m. Feature 3 lies within that distance, so only 2 and 4 remain.
        assertEquals("2,4", ids("POI", "<ogc:Beyond>" + near + " units=\"km\">2.86</ogc:Distance></ogc:Beyond>"));
    }

    static Document kvp(Map<String, String> params) throws Exception {
        Http.Response r = new Http.Response();
        // The parameters go in as a GET query. Map.of keys are unique and their order has no
        // effect.
        servlet.service(Http.request("GET", "/wfsservlet", params, null, null), r.servletResponse);
        return WFSRequestTest.parse(r.text());
    }

    @Test
    void keyValueRequests() throws Exception {
        // The namespace parameter binds the prefix in the xmlns(prefix=uri) form.
        String ns = "xmlns(myns=" + WfsFixture.NS + ")";
        Document d = kvp(Map.of("service", "WFS", "request", "GetFeature", "version", "1.1.0", "typeName", "myns:ROADS",
            "namespace", ns, "maxFeatures", "2"));
        // maxFeatures caps the three roads at two.
        assertEquals("2", x(d, "/wfs:FeatureCollection/@numberOfFeatures"));
        // No typeName is given, and both ids come back in the order requested.
        d = kvp(Map.of("service", "WFS", "request", "GetFeature", "version", "1.1.0", "featureId", "POI.3,POI.5"));
        assertEquals("POI.3 POI.5", x(d, "concat(//gml:featureMember[1]/*/@gml:id, ' ', //gml:featureMember[2]/*/@gml:id)"));
        d = kvp(Map.of("service", "WFS", "request", "GetFeature", "version", "1.1.0", "typeName", "myns:POI", "namespace", ns,
            "propertyName", "myns:NAME", "bbox", "-122.5,37.76,-122.48,37.78"));
        assertEquals("Golden Gate Park", x(d, "//*[@gml:id='POI.4']/*[local-name()='NAME']"));
        assertEquals("1", x(d, "count(//gml:featureMember/*/*)"), "only the property asked");
        d = kvp(Map.of("service", "WFS", "request", "GetFeature", "version", "1.0.0", "typeName", "myns:POI10", "namespace", ns,
            "filter", "<Filter xmlns=\"http://www.opengis.net/ogc\"><PropertyIsEqualTo><PropertyName>CATEGORY</PropertyName>"
                + "<Literal>park</Literal></PropertyIsEqualTo></Filter>"));
        assertEquals("POI10.4", x(d, "//gml:featureMember/*/@fid"));
    }

    @Test
    void badFiltersAnswerExceptionReports() throws Exception {
        // An unknown property, a non-numeric literal for LANES, an unknown SRS code, a spatial
        // test on a text column and an unknown type each answer InvalidParameterValue.
        assertEquals("ExceptionReport:InvalidParameterValue", ids("POI", "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NOPE"
            + "</ogc:PropertyName><ogc:Literal>1</ogc:Literal></ogc:PropertyIsEqualTo>"));
        assertEquals("ExceptionReport:InvalidParameterValue", ids("ROADS", "<ogc:PropertyIsEqualTo>"
            + "<ogc:PropertyName>myns:LANES</ogc:PropertyName><ogc:Literal>many</ogc:Literal></ogc:PropertyIsEqualTo>"));
        assertEquals("ExceptionReport:InvalidParameterValue", ids("POI", "<ogc:Intersects><ogc:PropertyName>myns:GEOM</ogc:PropertyName>"
            + "<gml:Point srsName=\"EPSG:99999\"><gml:pos>1 2</gml:pos></gml:Point></ogc:Intersects>"));
        assertEquals("ExceptionReport:InvalidParameterValue", ids("POI", "<ogc:Intersects><ogc:PropertyName>myns:NAME</ogc:PropertyName>"
            + "<gml:Point><gml:pos>1 2</gml:pos></gml:Point></ogc:Intersects>"));
        Document d = post(getFeature("1.1.0", "NOPE", ""));
        assertEquals("InvalidParameterValue", x(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
    }
}
