package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.wfs.console.FeatureHandler;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import testsupport.Http;

/** Update of a document-based feature type whose rows the WFS cache holds (myns:POI_DOC listed as cached). */
class WFSCachedDocumentTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void publish() throws Exception {
        WfsFixture.start(root);
        Path config = root.resolve("WEB-INF/conf/WSConfig.xml");
        Files.writeString(config, Files.readString(config).replace("<cached_feature_types>",
            "<cached_feature_types><feature_type ns=\"" + WfsFixture.NS + "\" name=\"POI_DOC\"/>"));
        CacheLoader.cleanCache();
        WSProperties.unload();
        WSProperties.initProperties(root.toString());
        assertEquals("SUCCESS", FeatureHandler.handleFeature(WfsFixture.publishRequest("PublishFeature", "POI_DOC", "POI_DOC", "1.1.0")
            .replace("ID,NAME,CATEGORY,GEOM", "PKCOL,DATACOL")));
        WFSGetFeatureTest.servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void unpublish() {
        WfsFixture.unpublish("POI_DOC");
        WfsFixture.stop();
    }

    @Test
    void updateRefreshesTheCachedDocuments() throws Exception {
        Document d = WFSTransactionTest.features("POI_DOC");
        assertEquals("5", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
        Document r = WFSTransactionTest.transaction("1.1.0", "POI_DOC", WFSTransactionTest.property("myns:POI_DOC/myns:RATING", "3"),
            "<ogc:GmlObjectId gml:id=\"POI_DOC.d2\"/>");
        assertEquals("1", WFSTransactionTest.x(r, "//wfs:totalUpdated"));
        d = WFSTransactionTest.features("POI_DOC");
        assertEquals("3", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
        assertEquals("4", WFSTransactionTest.x(d, "//*[@gml:id='POI_DOC.d1']/*[local-name()='RATING']"));

        r = WFSTransactionTest.transaction("1.1.0", "POI_DOC", WFSTransactionTest.property("myns:POI_DOC/myns:RATING", "5"),
            "<ogc:GmlObjectId gml:id=\"POI_DOC.d2\"/>");
        assertEquals("5", WFSTransactionTest.x(WFSTransactionTest.features("POI_DOC"), "//*[@gml:id='POI_DOC.d2']/*[local-name()='RATING']"));
    }
}
