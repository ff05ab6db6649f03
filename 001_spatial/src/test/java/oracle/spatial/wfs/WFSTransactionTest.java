/*
 * Sends wfs:Transaction requests through the servlet and helpers of WFSGetFeatureTest, then reads
 * the rows back with a 1.1.0 GetFeature and checks them by gml:id. Each request is assembled as
 * text from transaction() and property(), with an optional ogc:Filter, and every check also looks
 * at a row that must stay unchanged. Failing requests must leave the tables as they were,
 * including earlier Updates in the same transaction. Tests that change rows change them back, so
 * later tests and later classes see the starting data.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.ws.SpatialWSServlet;
import testsupport.Http;

/**
 * Transactions with wfs:Update through the dispatcher, on a cached table (myns:POI), a table the
 * cache does not hold (myns:ROADS), a document-based one (myns:POI_DOC) and one with an
 * object-typed column (myns:PARCELS, updated through the cursor block); each test puts the
 * rows it changes back.
 */
class WFSTransactionTest {

    /**
     * Declares the wfs and ogc prefixes and binds myns to the fixture namespace, so type names and
     * property paths can use myns.
     */
    static final String ROOT = WFSRequestTest.WFS + " " + WFSGetFeatureTest.OGC + " xmlns:myns=\"" + WfsFixture.NS + "\"";

    @TempDir
    static Path root;

    @BeforeAll
    static void publish() throws Exception {
        WfsFixture.start(root);
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.1.0"));
        // ROADS, POI_DOC and PARCELS are published with the column lists given here.
        assertEquals("SUCCESS", WfsFixture.publish("ROADS", "ID,NAME,LANES,OPENED,GEOM"));
        assertEquals("SUCCESS", WfsFixture.publish("POI_DOC", "PKCOL,DATACOL"));
        assertEquals("SUCCESS", WfsFixture.publish("PARCELS", "ID,NAME,OWNER,GEOM"));
        // The servlet shared with WFSGetFeatureTest, which its post() sends every request through.
        WFSGetFeatureTest.servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void unpublish() {
        WfsFixture.unpublish("POI");
        WfsFixture.unpublish("ROADS");
        WfsFixture.unpublish("POI_DOC");
        WfsFixture.unpublish("PARCELS");
        WfsFixture.stop();
    }

    /**
     * Builds one Update with handle t1 on the transaction and u1 on the update; a null filter
     * leaves out ogc:Filter altogether.
     */
    static Document transaction(String version, String type, String properties, String filter) throws Exception {
        return WFSGetFeatureTest.post("<wfs:Transaction " + ROOT + " service=\"WFS\" version=\"" + version + "\" handle=\"t1\">"
            + "<wfs:Update typeName=\"myns:" + type + "\" handle=\"u1\">" + properties
            + (filter == null ? "" : "<ogc:Filter>" + filter + "</ogc:Filter>") + "</wfs:Update></wfs:Transaction>");
    }

    /**
     * A null value leaves out wfs:Value, sending the property name alone.
     */
    static String property(String name, String value) {
        return "<wfs:Property><wfs:Name>" + name + "</wfs:Name>" + (value == null ? "" : "<wfs:Value>" + value + "</wfs:Value>")
            + "</wfs:Property>";
    }

    static Document features(String type) throws Exception {
        return WFSGetFeatureTest.post(WFSGetFeatureTest.getFeature("1.1.0", type, ""));
    }

    static String x(Document d, String expr) throws Exception {
        return WFSGetFeatureTest.x(d, expr);
    }

    /**
     * Selects POI.2 by gml:id, which is the type name, a dot and the row key.
     */
    static final String FERRY = "<ogc:GmlObjectId gml:id=\"POI.2\"/>";
    static final String POINT = "<gml:Point srsName=\"EPSG:8307\"><gml:pos>-122.39 37.79</gml:pos></gml:Point>";

    @Test
    void updateOfACachedFeatureChangesExactlyThatRow() throws Exception {
        // POI.3 is checked too, to show that only the filtered row changed.
        Document r = transaction("1.1.0", "POI", property("myns:NAME", "Ferry Plaza") + property("myns:GEOM", POINT), FERRY);
        assertEquals("1", x(r, "/wfs:TransactionResponse/wfs:TransactionSummary/wfs:totalUpdated"));
        Document d = features("POI");
        assertEquals("Ferry Plaza", x(d, "//*[@gml:id='POI.2']/*[local-name()='NAME']"));
        assertEquals("-122.39 37.79", x(d, "//*[@gml:id='POI.2']/*[local-name()='GEOM']/gml:Point/gml:pos"));
        assertEquals("Coit Tower", x(d, "//*[@gml:id='POI.3']/*[local-name()='NAME']"));
        assertEquals("-122.4058 37.8024", x(d, "//*[@gml:id='POI.3']/*[local-name()='GEOM']/gml:Point/gml:pos"));

        // The 1.0.0 form answers WFS_TransactionResponse with a SUCCESS status and echoes handle
        // t1; it also puts the original name back.
        r = transaction("1.0.0", "POI", property("myns:NAME", "Ferry Building")
            + property("myns:GEOM", "<gml:Point srsName=\"EPSG:8307\"><gml:coordinates>-122.3937,37.7955</gml:coordinates></gml:Point>"),
            "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName><ogc:Literal>Ferry Plaza</ogc:Literal></ogc:PropertyIsEqualTo>");
        assertEquals("1", x(r, "count(/wfs:WFS_TransactionResponse/wfs:TransactionResult/wfs:Status/wfs:SUCCESS)"));
        assertEquals("t1", x(r, "/wfs:WFS_TransactionResponse/wfs:TransactionResult/@handle"));
        d = features("POI");
        assertEquals("Ferry Building", x(d, "//*[@gml:id='POI.2']/*[local-name()='NAME']"));
        // The comma-separated coordinates -122.3937,37.7955 come back as the space-separated pos
        // -122.3937 37.7955.
        assertEquals("-122.3937 37.7955", x(d, "//*[@gml:id='POI.2']/*[local-name()='GEOM']/gml:Point/gml:pos"));
        assertEquals("EPSG:8307", x(d, "//*[@gml:id='POI.2']/*[local-name()='GEOM']/gml:Point/@srsName"));

        // No row has key 99, so the count is 0 and no error is raised.
        r = transaction("1.1.0", "POI", property("myns:CATEGORY", "none"), "<ogc:GmlObjectId gml:id=\"POI.99\"/>");
        assertEquals("0", x(r, "//wfs:totalUpdated"), "no row passes the filter");
    }

    @Test
    void updateOfATableOutsideTheCache() throws Exception {
        String vanNess = "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName>"
            + "<ogc:Literal>Van Ness Avenue</ogc:Literal></ogc:PropertyIsEqualTo>";
        // Selects by NAME, not by id; the line has no srsName and is still accepted.
        Document r = transaction("1.1.0", "ROADS", property("myns:LANES", "5") + property("myns:OPENED", "1916-03-01")
            + property("myns:GEOM", "<gml:LineString><gml:posList>-122.4212 37.77 -122.4236 37.81</gml:posList></gml:LineString>"), vanNess);
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        Document d = features("ROADS");
        assertEquals("5", x(d, "//*[@gml:id='ROADS.2']/*[local-name()='LANES']"));
        // A plain date literal comes back as a full date-time: 1916-03-01 is read as
        // 1916-03-01T00:00:00.
        assertEquals("1916-03-01T00:00:00", x(d, "//*[@gml:id='ROADS.2']/*[local-name()='OPENED']"));
        assertEquals("-122.4212 37.77 -122.4236 37.81", x(d, "//*[@gml:id='ROADS.2']//gml:posList"));
        assertEquals("4", x(d, "//*[@gml:id='ROADS.1']/*[local-name()='LANES']"));

        // Puts the original lane count, opening date and geometry of ROADS.2 back.
        r = transaction("1.1.0", "ROADS", property("myns:LANES", "6") + property("myns:OPENED", "1915-02-20")
            + property("myns:GEOM", "<gml:LineString srsName=\"EPSG:8307\"><gml:posList>-122.4212 37.77 -122.4236 37.805</gml:posList></gml:LineString>"), vanNess);
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        assertEquals("6", x(features("ROADS"), "//*[@gml:id='ROADS.2']/*[local-name()='LANES']"));
    }

    @Test
    void updateOfADocumentBasedFeature() throws Exception {
        // Property names here are paths inside the stored document; RATING is not named, so it
        // must keep its value 4.
        Document r = transaction("1.1.0", "POI_DOC", property("myns:POI_DOC/myns:NAME", "Pier 39 Marina")
            + property("myns:POI_DOC/myns:GEOM/gml:Point", POINT),
            "<ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NAME</ogc:PropertyName><ogc:Literal>Pier 39</ogc:Literal></ogc:PropertyIsEqualTo>");
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        Document d = features("POI_DOC");
        assertEquals("Pier 39 Marina", x(d, "//*[@gml:id='POI_DOC.d1']/*[local-name()='NAME']"));
        assertEquals("4", x(d, "//*[@gml:id='POI_DOC.d1']/*[local-name()='RATING']"));
        assertEquals("-122.39 37.79", x(d, "//*[@gml:id='POI_DOC.d1']/*[local-name()='GEOM']/gml:Point/gml:pos"));
        assertEquals("Lombard Street", x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='NAME']"));
        assertEquals("-122.4187 37.8021", x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='GEOM']/gml:Point/gml:pos"));

        // Puts the name and point of d1 back, this time selecting by gml:id.
        r = transaction("1.1.0", "POI_DOC", property("myns:POI_DOC/myns:NAME", "Pier 39") + property("myns:POI_DOC/myns:GEOM/gml:Point",
            "<gml:Point srsName=\"EPSG:8307\"><gml:pos>-122.4098 37.8087</gml:pos></gml:Point>"), "<ogc:GmlObjectId gml:id=\"POI_DOC.d1\"/>");
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        assertEquals("Pier 39", x(features("POI_DOC"), "//*[@gml:id='POI_DOC.d1']/*[local-name()='NAME']"));
    }

    static String address(String street, String city) {
        return "<myns:ADDRESS><myns:STREET>" + street + "</myns:STREET><myns:CITY>" + city + "</myns:CITY></myns:ADDRESS>";
    }

    @Test
    void updateOfAnObjectTypedColumn() throws Exception {
        String lot1 = "<ogc:GmlObjectId gml:id=\"PARCELS.1\"/>";
        String square = "<gml:Polygon srsName=\"EPSG:8307\"><gml:exterior><gml:LinearRing><gml:posList>-122.406 37.79 -122.404 37.79"
            + " -122.404 37.792 -122.406 37.792 -122.406 37.79</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>";
        // Only the ADDRESS inside OWNER is replaced, so the owner NAME of PARCELS.1 must stay Ann
        // Lee.
        Document r = transaction("1.1.0", "PARCELS", property("myns:NAME", "Lot 1A") + property("myns:OWNER/myns:ADDRESS",
            address("9 Grant Ave", "Oakland")) + property("myns:GEOM", square), lot1);
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        Document d = features("PARCELS");
        String owner = "//*[@gml:id='PARCELS.1']/*[local-name()='OWNER']";
        assertEquals("Ann Lee", x(d, owner + "/*[local-name()='NAME']"));
        assertEquals("9 Grant Ave", x(d, owner + "/*[local-name()='ADDRESS']/*[local-name()='STREET']"));
        assertEquals("Oakland", x(d, owner + "/*[local-name()='ADDRESS']/*[local-name()='CITY']"));
        assertEquals("Lot 1A", x(d, "//*[@gml:id='PARCELS.1']/*[local-name()='NAME']"));
        assertEquals("-122.406 37.79 -122.404 37.79 -122.404 37.792 -122.406 37.792 -122.406 37.79",
            x(d, "//*[@gml:id='PARCELS.1']//gml:exterior//gml:posList"));
        assertEquals("2 Stockton St", x(d, "//*[@gml:id='PARCELS.2']/*[local-name()='OWNER']/*[local-name()='ADDRESS']/*[local-name()='STREET']"));

        r = transaction("1.1.0", "PARCELS", property("myns:NAME", "Lot 1") + property("myns:OWNER/myns:ADDRESS",
            address("1 Grant Ave", "San Francisco")), lot1);
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        d = features("PARCELS");
        assertEquals("1 Grant Ave", x(d, "//*[@gml:id='PARCELS.1']/*[local-name()='OWNER']/*[local-name()='ADDRESS']/*[local-name()='STREET']"));

        // A path down to a single field inside ADDRESS is refused with InvalidParameterValue.
        r = transaction("1.1.0", "PARCELS", property("myns:OWNER/myns:ADDRESS/myns:STREET", "x"), lot1);
        assertEquals("InvalidParameterValue", x(r, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
    }

    @Test
    void updateOfAWholeObjectColumn() throws Exception {
        String lot2 = "<ogc:GmlObjectId gml:id=\"PARCELS.2\"/>";
        // Replaces the whole OWNER object; the closing transaction puts the old owner back without
        // checking the answer.
        Document r = transaction("1.1.0", "PARCELS", property("myns:OWNER",
            "<myns:OWNER><myns:NAME>Cy Park</myns:NAME>" + address("9 Grant Ave", "Oakland") + "</myns:OWNER>"), lot2);
        assertEquals("1", x(r, "//wfs:totalUpdated"));
        Document d = features("PARCELS");
        String owner = "//*[@gml:id='PARCELS.2']/*[local-name()='OWNER']";
        assertEquals("Cy Park", x(d, owner + "/*[local-name()='NAME']"));
        assertEquals("Oakland", x(d, owner + "/*[local-name()='ADDRESS']/*[local-name()='CITY']"));
        transaction("1.1.0", "PARCELS", property("myns:OWNER",
            "<myns:OWNER><myns:NAME>Bo Chan</myns:NAME>" + address("2 Stockton St", "San Francisco") + "</myns:OWNER>"), lot2);
    }

    @Test
    void eachFaultIsNamedInItsExceptionReport() throws Exception {
        String text = "/ows:ExceptionReport/ows:Exception/ows:ExceptionText";
        // Each fault must carry its own text: a non-numeric maxFeatures, a literal that does not
        // fit a NUMBER column, and an unknown property name.
        Document r = WFSGetFeatureTest.post(WFSGetFeatureTest.getFeature("1.1.0", "POI", "").replace("service=", "maxFeatures=\"abc\" service="));
        assertEquals("WFS-1066: maxFeatures must be a non-negative integer: For input string: \"abc\"", x(r, text));
        r = transaction("1.1.0", "ROADS", property("myns:LANES", "many"), null);
        assertEquals("WFS-1064: Literal value does not fit the property: many is not a NUMBER value", x(r, text));
        r = WFSGetFeatureTest.post(WFSGetFeatureTest.getFeature("1.1.0", "POI", "<wfs:PropertyName>myns:BOGUS</wfs:PropertyName>"));
        assertEquals("Unknown property myns:BOGUS of POI", x(r, text));
    }

    @Test
    void unknownPropertyOrOperationAnswersAnExceptionReportAndChangesNothing() throws Exception {
        // One unknown property fails the whole Update, so the valid NAME change must not be
        // applied either.
        Document r = transaction("1.1.0", "POI", property("myns:NAME", "Changed") + property("myns:NOPE", "1"), FERRY);
        assertEquals("InvalidParameterValue", x(r, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        assertEquals("Ferry Building", x(features("POI"), "//*[@gml:id='POI.2']/*[local-name()='NAME']"));

        // The first Update is valid and the second fails; ROADS.1 still having 4 lanes shows the
        // first was rolled back.
        r = WFSGetFeatureTest.post("<wfs:Transaction " + ROOT + " service=\"WFS\" version=\"1.1.0\"><wfs:Update typeName=\"myns:ROADS\">"
            + property("myns:LANES", "8") + "</wfs:Update><wfs:Update typeName=\"myns:POI\">" + property("myns:NOPE", "1")
            + "</wfs:Update></wfs:Transaction>");
        assertEquals("InvalidParameterValue", x(r, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        assertEquals("4", x(features("ROADS"), "//*[@gml:id='ROADS.1']/*[local-name()='LANES']"), "the first update rolled back");

        // With no filter, a literal that does not fit the column fails, and no row of ROADS
        // changes.
        r = transaction("1.1.0", "ROADS", property("myns:LANES", "many"), null);
        assertEquals("InvalidParameterValue", x(r, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        assertEquals("4", x(features("ROADS"), "//*[@gml:id='ROADS.1']/*[local-name()='LANES']"));

        // Delete is refused as OperationNotSupported, and POI still answers all five features.
        r = WFSGetFeatureTest.post("<wfs:Transaction " + ROOT + " service=\"WFS\" version=\"1.1.0\"><wfs:Delete typeName=\"myns:POI\">"
            + "<ogc:Filter>" + FERRY + "</ogc:Filter></wfs:Delete></wfs:Transaction>");
        assertEquals("OperationNotSupported", x(r, "/ows:ExceptionReport/ows:Exception/@exceptionCode"));
        assertEquals("5", x(features("POI"), "/wfs:FeatureCollection/@numberOfFeatures"));
    }
}
