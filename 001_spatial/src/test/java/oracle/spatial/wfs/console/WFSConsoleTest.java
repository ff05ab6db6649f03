/*
 * These tests drive the WFS admin console servlet by calling service with fake requests from
 * testsupport.Http, sending parameters the way the home page does. Each test gets a fresh copy of
 * the web application in a temporary folder. start loads WSProperties and Config from that copy,
 * and stop empties the cache and unloads the properties afterwards. The post helpers turn
 * alternating names and values into a POST request whose session hands out the shared servlet
 * context, and capture status, headers and body in an Http.Response. Tests then check the outcome
 * header, the response text or the files under WEB-INF/conf.
 */
package oracle.spatial.wfs.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.spatial.wfs.Config;
import oracle.spatial.wfs.GetCapabilitiesProcess;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.xml.XMLUtil;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import standin.db.StandInDatabase;
import testsupport.Http;
import testsupport.Webapp;

/** The admin console's actions, sent as home.jsp sends them. */
class WFSConsoleTest {

    /**
     * JUnit makes a new folder for each test, so configuration files edited in one test never
     * carry into another.
     */
    @TempDir
    Path root;
    /**
     * A context whose getRealPath resolves into root; the fake session hands it to the console.
     */
    ServletContext context;
    WFSConsole console = new WFSConsole();

    @BeforeEach
    void start() throws Exception {
        Webapp.copy(root);
        context = Http.config(root.toString()).getServletContext();
        // what the wfs ContextListener does at start-up
        WSProperties.unload();
        // Unloading first makes initProperties read this test's copy rather than keep the previous
        // test's values.
        WSProperties.initProperties(root.toString());
        Config.setContextPath(root.toString());
        // The context path must be set before loadConfiguration, which reads from it.
        Config.loadConfiguration();
    }

    @AfterEach
    void stop() {
        CacheLoader.cleanCache();
        WSProperties.unload();
    }

    Http.Response post(String... params) throws Exception {
        return post(res -> res, params);
    }

    /** wrap: the response the console writes to, around the captured one. */
    Http.Response post(UnaryOperator<HttpServletResponse> wrap, String... params) throws Exception {
        // params alternate name and value, so ("request","Log","fileName","wfs_0.log") gives
        // request=Log and fileName=wfs_0.log; a repeated name keeps its last value, and an odd
        // count throws on the final name.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        HttpServletRequest plain = Http.request("POST", "/WFSConsole", map, null, null);
        // Http.request answers getSession with null, so the session is proxied here; every session
        // method except getServletContext returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpSession.class}, (p, m, a) -> m.getName().equals("getServletContext") ? context : null);
        // Every request method except getSession is forwarded to the plain request by reflection.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class},
            (p, m, a) -> m.getName().equals("getSession") ? session : m.invoke(plain, a));
        Http.Response r = new Http.Response();
        // wrap chooses what the console writes to: the identity keeps the captured response, while
        // a proxy can act on calls before forwarding them.
        console.service(req, wrap.apply(r.servletResponse));
        return r;
    }

    /**
     * Reads a file from the copied WEB-INF/conf, so tests can compare saved and restored contents.
     */
    String file(String name) throws Exception {
        return Files.readString(root.resolve("WEB-INF/conf").resolve(name));
    }

    @Test
    void getLandsOnTheHomePage() throws Exception {
        Http.Response r = new Http.Response();
        // The fake response records sendRedirect as status 302 with a Location header.
        console.service(Http.request("GET", "/WFSConsole", null, null, null), r.servletResponse);
        assertEquals(302, r.status);
        assertEquals("/spatial/home.jsp", r.headers.get("Location"));
        assertTrue(MetaDataHandler.getDatabaseTablesMetaDataList().stream().anyMatch(f -> "POI".equals(f.getTableName())
            && f.getMetaData().length == 5), "the page lists the demo table and its columns");
    }

    @Test
    void publishAndUnpublish() throws Exception {
        String publish = "<publish><feature action=\"PublishFeature\"><owner>SPATIAL_WS</owner><table>POI</table>"
            + "<name>POI</name><url>http://www.example.com/myns</url><alias>myns</alias><srid>8307</srid>"
            + "<column>GEOM</column><objectType>TABLE</objectType><version>1.0.0</version>"
            + "<featureConstructor>TRUE</featureConstructor></feature></publish>";
        assertEquals("SUCCESS", post("request", "PublishFeature", "xmlRequest", publish).headers.get("outcome"));
        assertTrue(FeatureHandler.getPublishedFeatures().contains("<name>POI</name>"));
        // Unpublishing reuses the same request with only the action attribute changed, and is
        // still posted as request=PublishFeature.
        assertEquals("SUCCESS", post("request", "PublishFeature", "xmlRequest",
            publish.replace("\"PublishFeature\"", "\"UnpublishFeature\"")).headers.get("outcome"));
        // A table that does not exist gives the PUBLISH_FAIL outcome instead of an exception.
        assertEquals("PUBLISH_FAIL", post("request", "PublishFeature", "xmlRequest",
            publish.replace("<table>POI", "<table>NO_SUCH")).headers.get("outcome"));
    }

    @Test
    void savedCapabilitiesTemplateReachesTheNextGetCapabilities() throws Exception {
        // The sequence is read before the save so that the later comparison can show it grew.
        long before = GetCapabilitiesProcess.getUpdateSequenceFromServer(StandInDatabase.getConnection());
        Thread.sleep(1000); // the sequence counts whole seconds, and another test may have saved a template this second
        // Only the title text changes, so a match on the edited title proves this exact template
        // was saved.
        String template = file("capabilitiesTemplate1.0.0.xml").replace("Spatial Web Feature Service", "Edited title");
        assertEquals("SUCCESS", post("request", "SaveCapabilitiesFile", "version", "1.0.0", "fileTxt", template)
            .headers.get("outcome"), "saved also before the cache was loaded (after a start or restart)");
        CacheManager cm = CacheLoader.getCacheManager();
        String id = WSProperties.getProperty("WFS_CACHE_ID");
        // Writes the cache through the refresh thread of the configured cache id, so the saved
        // template reaches the cache that computeWFSCapabilities reads.
        CacheLoader.getCacheRefreshThread(id).writeCache(cm, CacheLoader.getCacheConnection(id));
        assertTrue(CapabilitiesFileHandler.getCapabilitiesFile("1.0.0").contains("Edited title"));
        XMLDocument caps = GetCapabilitiesProcess.computeWFSCapabilities(StandInDatabase.getConnection(), "1.0.0", cm);
        assertTrue(caps.toString().contains("Edited title"));
        assertTrue(GetCapabilitiesProcess.computeWFSCapabilities(StandInDatabase.getConnection(), "1.1.0", cm)
            .toString().contains("<ows:Get xlink:href=\"http://localhost:8080/spatial/wfsservlet\""), "1.1.0 without base URLs");
        assertTrue(GetCapabilitiesProcess.getUpdateSequenceFromServer(StandInDatabase.getConnection()) > before,
            "a newer template is a newer update sequence");
        // Saves the unedited template again so later tests see the original title.
        post("request", "SaveCapabilitiesFile", "version", "1.0.0", "fileTxt", file("capabilitiesTemplate1.0.0.xml"));
    }

    @Test
    void configurationFilesAreSavedAndRestoredForTheServiceAsked() throws Exception {
        String ws = file("WSConfig.xml");
        // Only the log level changes, so any difference in WFSConfig.xml comes from this save.
        String edited = file("WFSConfig.xml").replace("<level>INFO</level>", "<level>FINE</level>");
        assertEquals("SUCCESS", post("request", "SaveConfigurationFile", "Service", "wfs", "fileTxt", edited,
            "restartNeeded", "false").headers.get("outcome"));
        assertEquals(edited, file("WFSConfig.xml"));
        assertEquals(ws, file("WSConfig.xml"));

        // Restoring copies WFSConfig.xml.bk over WFSConfig.xml and sends the restored text back as
        // the body.
        Http.Response r = post("request", "RestoreBackup", "Service", "wfs");
        assertEquals(file("WFSConfig.xml.bk"), file("WFSConfig.xml"));
        assertEquals(file("WFSConfig.xml.bk"), r.text());
        assertEquals(ws, file("WSConfig.xml"), "the WFS backup is not written over WSConfig.xml");

        // Once the WS backup is gone, a WS restore answers with an error text and WSConfig.xml
        // keeps its content.
        Files.delete(root.resolve("WEB-INF/conf/WSConfig.xml.bk"));
        assertEquals("Error restoring configuration file", post("request", "RestoreBackup", "Service", "WS").text());
        assertEquals(ws, file("WSConfig.xml"));
    }

    @Test
    void queriesWithoutAConnectionAreReadAfterTheyReturn() throws Exception {
        // DBUtil.executeQuery is given no connection; the result set must still be readable after
        // the call returns, both with and without bind values.
        ResultSet rs = DBUtil.executeQuery("select column_name from user_sdo_geom_metadata where table_name = ?",
            new String[] {"POI"});
        assertTrue(rs.next());
        assertEquals("GEOM", rs.getString(1));
        rs = DBUtil.executeQuery("select 'POI' from dual");
        assertTrue(rs.next());
        assertEquals("POI", rs.getString(1));
    }

    @Test
    void parameterElementsGiveTheirText() throws Exception {
        // Whitespace text between elements adds no entry; each child element's name maps to its
        // text.
        assertEquals(Map.of("owner", "SPATIAL_WS", "table", "POI"), XMLUtil.getNameValueMap(Webapp.parse(
            "<params>\n  <owner>SPATIAL_WS</owner>\n  <table>POI</table>\n</params>").getDocumentElement()));
    }

    @Test
    void restartReloadsTheSettingsAndTheCache() throws Exception {
        // Loading the cache first gives the restart a cache under the old id to drop.
        CacheLoader.getCacheManager();
        String id = WSProperties.getProperty("WFS_CACHE_ID");
        // Only the file changes, so the new id can only come from the restart reading it again.
        Files.writeString(root.resolve("WEB-INF/conf/WSConfig.xml"),
            file("WSConfig.xml").replace("<wfs_cache_id>WFS_CACHE_ID1<", "<wfs_cache_id>WFS_CACHE_ID2<"));
        assertEquals("SUCCESS", post("request", "RestartServer").headers.get("outcome"));
        assertNull(CacheLoader.getCache(id));
        assertEquals("WFS_CACHE_ID2", WSProperties.getProperty("WFS_CACHE_ID"));
    }

    @Test
    void logIsReadFromThePositionAndDownloadedZipped() throws Exception {
        // A line logged under the oracle.spatial.wfs logger hierarchy, which the test then expects
        // to find in wfs_0.log.
        java.util.logging.Logger.getLogger("oracle.spatial.wfs.test").info("console log line");
        Http.Response r = post("request", "Log", "fileName", "wfs_0.log", "logPosition", "0");
        assertEquals("SUCCESS", r.headers.get("outcome"));
        assertTrue(r.text().contains("console log line"));
        // The logPosition header is the offset after the returned text; reading from that offset
        // must not return the same line again.
        long end = Long.parseLong(r.headers.get("logPosition"));
        assertTrue(!post("request", "Log", "fileName", "wfs_0.log", "logPosition", "" + end).text().contains("console log line"),
            "read from the position on");

        // An unknown log file produces no outcome header at all.
        r = post("request", "Log", "fileName", "nothing.log", "logPosition", "0");
        assertNull(r.headers.get("outcome"));

        // The download is a zip whose single entry carries the log's name and content.
        r = post("request", "downloadLog", "fileName", "wfs_0.log");
        assertEquals("application/x-zip-compressed", r.contentType);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body.toByteArray()))) {
            assertEquals("wfs_0.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("console log line"));
        }

        // the log is truncated after its length was taken, and the older log holds less than that
        Path log = root.resolve("WEB-INF/log/wfs_0.log");
        // An empty wfs_1.log is the older log that holds less than the length already taken.
        Files.writeString(root.resolve("WEB-INF/log/wfs_1.log"), "");
        // The wrapper empties wfs_0.log at the moment the console sets the logPosition header,
        // then forwards the call to the captured response.
        UnaryOperator<HttpServletResponse> truncating = res -> (HttpServletResponse) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                if (m.getName().equals("setHeader") && "logPosition".equals(a[0]))
                    Files.write(log, new byte[0]);
                return m.invoke(res, a);
            });
        // The preemptive timeout runs the post on another thread and fails after 20 seconds, so a
        // read that never ends on the shrunken file fails the test instead of hanging it.
        r = assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> post(truncating, "request", "Log", "fileName", "wfs_0.log", "logPosition", "0"), "the read ends");
        assertEquals("SUCCESS", r.headers.get("outcome"));
    }
}
