/*
 * Checks that a Transaction Update on a cached feature type shows up in the next GetFeature, so
 * the cached rows must be refreshed after the write. Setup starts the fixture in a temporary root
 * and adds both types to the cached list in WSConfig.xml. It then reloads the properties before
 * publishing and initialising the servlet. The test class reuses WFSGetFeatureTest's static
 * servlet and WFSTransactionTest's request helpers. Each test sets the changed value back at the
 * end, so the tests can run in any order.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import testsupport.Http;

/**
 * Updates of feature types whose rows the WFS cache holds: the document-based myns:POI_DOC and
 * myns:PARCELS with its object-typed column (both listed as cached here).
 */
class WFSCachedUpdateTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void publish() throws Exception {
        WfsFixture.start(root);
        Path config = root.resolve("WEB-INF/conf/WSConfig.xml");
        // Inserts the entries right after the opening tag. If the file lacks that exact tag,
        // replace changes nothing and neither type is cached.
        Files.writeString(config, Files.readString(config).replace("<cached_feature_types>",
            "<cached_feature_types><feature_type ns=\"" + WfsFixture.NS + "\" name=\"POI_DOC\"/><feature_type ns=\""
            + WfsFixture.NS + "\" name=\"PARCELS\"/>"));
        // Clearing the cache and unloading the properties before re-reading them makes the edited
        // file take effect instead of values already loaded in this JVM.
        CacheLoader.cleanCache();
        WSProperties.unload();
        WSProperties.initProperties(root.toString());
        assertEquals("SUCCESS", WfsFixture.publish("POI_DOC", "PKCOL,DATACOL"));
        assertEquals("SUCCESS", WfsFixture.publish("PARCELS", "ID,NAME,OWNER,GEOM"));
        // The servlet is static and shared with WFSGetFeatureTest, so it is initialised again with
        // this root.
        WFSGetFeatureTest.servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void unpublish() {
        WfsFixture.unpublish("POI_DOC");
        WfsFixture.unpublish("PARCELS");
        WfsFixture.stop();
    }

    @Test
    void updateRefreshesTheCachedDocuments() throws Exception {
        Document d = WFSTransactionTest.features("POI_DOC");
        // Feature d2 starts with rating 5.
        assertEquals("5", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
        Document r = WFSTransactionTest.transaction("1.1.0", "POI_DOC", WFSTransactionTest.property("myns:POI_DOC/myns:RATING", "3"),
            "<ogc:GmlObjectId gml:id=\"POI_DOC.d2\"/>");
        assertEquals("1", WFSTransactionTest.x(r, "//wfs:totalUpdated"));
        d = WFSTransactionTest.features("POI_DOC");
        assertEquals("3", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
        // d1 keeps its rating, so only the feature the id selects is updated.
        assertEquals("4", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d1']/*[local-name()='RATING']"));

        // Sets d2 back to 5 for any later run.
        r = WFSTransactionTest.transaction("1.1.0", "POI_DOC", WFSTransactionTest.property("myns:POI_DOC/myns:RATING", "5"),
            "<ogc:GmlObjectId gml:id=\"POI_DOC.d2\"/>");
        assertEquals("5", WFSTransactionTest.x(WFSTransactionTest.features("POI_DOC"), "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
    }

    @Test
    void updateOfAnObjectRefreshesTheCachedRow() throws Exception {
        String lot2 = "<ogc:GmlObjectId gml:id=\"PARCELS.2\"/>";
        // A path through the object-typed OWNER column down to STREET inside ADDRESS.
        String street = "//*[@gml:id='PARCELS.2']/*[local-name()='OWNER']/*[local-name()='ADDRESS']/*[local-name()='STREET']";
        assertEquals("2 Stockton St", WFSTransactionTest.x(WFSTransactionTest.features("PARCELS"), street));
        // The property replaces the whole ADDRESS object of lot 2.
        Document r = WFSTransactionTest.transaction("1.1.0", "PARCELS", WFSTransactionTest.property("myns:OWNER/myns:ADDRESS",
            WFSTransactionTest.address("5 Pine St", "San Francisco")), lot2);
        assertEquals("1", WFSTransactionTest.x(r, "//wfs:totalUpdated"));
        Document d = WFSTransactionTest.features("PARCELS");
        assertEquals("5 Pine St", WFSTransactionTest.x(d, street));
        // Lot 1's address is unchanged.
        assertEquals("1 Grant Ave", WFSTransactionTest.x(d, street.replace("PARCELS.2", "PARCELS.1")));

        // Restores lot 2's original address.
        WFSTransactionTest.transaction("1.1.0", "PARCELS", WFSTransactionTest.property("myns:OWNER/myns:ADDRESS",
            WFSTransactionTest.address("2 Stockton St", "San Francisco")), lot2);
        assertEquals("2 Stockton St", WFSTransactionTest.x(WFSTransactionTest.features("PARCELS"), street));
    }
}
