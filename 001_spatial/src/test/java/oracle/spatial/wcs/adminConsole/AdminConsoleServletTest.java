/*
 * Drives the admin console servlet directly with GET parameters. Each test checks the servlet's
 * body or headers and then checks the effect through the WCS service's own GetCapabilities answer.
 * The service is set up once for the whole class, so all tests share its database, configuration
 * file and log. For that reason each test that changes state undoes it, by unpublishing or by
 * restoring the backup and restarting. The tests cover publishing whole columns, single rasters
 * and query results, saving, restoring and reloading the configuration, and reading the log from a
 * position.
 */
package oracle.spatial.wcs.adminConsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.WCSHandlerTest;
import testsupport.Http;

/** The WCS admin console's actions on the stand-in database and the service settings. */
public class AdminConsoleServletTest {
    /**
     * The listing line for the one GeoRaster row in the test data. Listings put it after the
     * coverage id, or after "null" while the row is unpublished.
     */
    private static final String ROW = "WCSDEMO,DEM,GEOR,1,RDT_DEM";
    private static Path root;

    @BeforeAll
    static void setUp() throws Exception {
        // The service root directory. The configuration and log paths below are resolved against
        // it.
        root = WCSHandlerTest.setUpService();
    }

    /**
     * Reads params as alternating name/value pairs, so an odd count throws on the last name. A
     * repeated name keeps its last value. Each call uses a new servlet, so no servlet instance
     * state carries over between calls; only the shared service state does.
     */
    static Http.Response console(String... params) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        Http.Response resp = new Http.Response();
        new AdminConsoleServlet().doGet(Http.request("GET", "/wcsAdminConsole", map, null, null), resp.servletResponse);
        return resp;
    }

    /**
     * Asks the WCS service rather than the console, so a change counts only once the service's own
     * answer shows it.
     */
    private static String capabilities() throws Exception {
        return WCSHandlerTest.get("service=WCS", "request=GetCapabilities", "sections=Contents,ServiceProvider").text();
    }

    @Test
    void publishListAndUnpublishAColumn() throws Exception {
        // The body is schema, table and column. Action true publishes the column's rasters and
        // false unpublishes them.
        assertEquals("Publish Coverage completed.", console("request", "PublishCoverage", "body", "WCSDEMO,DEM,GEOR", "action", "true").text());
        Http.Response list = console("request", "GetCoverages");
        assertEquals("text/event-stream", list.contentType);
        // The answer is a server-sent event stream: one data line per coverage, a blank line after
        // each event, and a close event at the end. The id DEM_GEOR_1 here is the table, column
        // and raster id joined by underscores.
        assertEquals("data:DEM_GEOR_1," + ROW + "\n\nevent:close\ndata:close\n\n", list.text());
        // With the whole column published, nothing is left unpublished, so the stream holds only
        // the close event.
        assertEquals("event:close\ndata:close\n\n", console("request", "GetNotPublishedGeoRasters").text());
        assertTrue(capabilities().contains("<wcs:CoverageId>DEM_GEOR_1</wcs:CoverageId>"));

        assertEquals("Unpublish Coverage completed.", console("request", "PublishCoverage", "body", "WCSDEMO,DEM,GEOR", "action", "false").text());
        // After unpublishing, the same row is listed with null in place of a coverage id.
        assertEquals("data:null," + ROW + "\n\nevent:close\ndata:close\n\n", console("request", "listGeoRasters").text());
        assertFalse(capabilities().contains("DEM_GEOR_1"));
        // An unknown column answers with a plain error text, not an exception.
        assertEquals("Error when publish coverage", console("request", "PublishCoverage", "body", "WCSDEMO,DEM,NOPE", "action", "true").text());
    }

    @Test
    void publishOneGeoRasterAndUnpublishItsCoverage() throws Exception {
        // The outcome goes in a response header and the new coverage id goes in the body.
        Http.Response resp = console("request", "PublishGeoRaster", "body", "WCSDEMO,DEM,GEOR,1,RDT_DEM");
        assertEquals("SUCCESS", resp.headers.get("outcome"));
        assertEquals("DEM_GEOR_1", resp.text());
        assertEquals("Unpublish coverage completed", console("request", "UnpublishCoverage", "body", "DEM_GEOR_1").text());
        // A second unpublish of the same id fails because the coverage is already gone.
        assertEquals("Error unpublishing coverage", console("request", "UnpublishCoverage", "body", "DEM_GEOR_1").text());

        // Raster id 7 is not in the test data, so publishing it reports ERROR.
        resp = console("request", "PublishGeoRaster", "body", "WCSDEMO,DEM,GEOR,7,RDT_DEM");
        assertEquals("ERROR", resp.headers.get("outcome"));
    }

    @Test
    void publishAndUnpublishByQuery() throws Exception {
        // The UPPER(NAME) = 'DEMO' form fails while NAME = 'demo' succeeds. The count in the
        // success text is the number of rasters the query matched.
        assertEquals("Error during publish coverage", console("request", "PublishByQuery", "columnName", "GEOR",
                "fromClause", "WCSDEMO.DEM", "whereClause", "UPPER(NAME) = 'DEMO'", "action", "true").text());
        assertEquals("1 GeoRasters published successfully.", console("request", "PublishByQuery", "columnName", "GEOR",
                "fromClause", "WCSDEMO.DEM", "whereClause", "NAME = 'demo'", "action", "true").text());
        assertTrue(capabilities().contains("<wcs:CoverageId>DEM_GEOR_1</wcs:CoverageId>"));
        // An empty where clause with action false unpublishes every raster in the table.
        assertEquals("1 GeoRasters unpublished successfully.", console("request", "PublishByQuery", "columnName", "GEOR",
                "fromClause", "WCSDEMO.DEM", "whereClause", "", "action", "false").text());
        // A from clause with a trailing semicolon is refused.
        assertEquals("Error during publish coverage", console("request", "PublishByQuery", "columnName", "GEOR",
                "fromClause", "WCSDEMO.DEM;", "whereClause", "", "action", "true").text());
        // A from clause with quoted identifiers and an alias is refused too.
        assertEquals("Error during publish coverage", console("request", "PublishByQuery", "columnName", "GEOR",
                "fromClause", "\"WCSDEMO\".\"DEM\" \"D\"", "whereClause", "", "action", "true").text());
    }

    @Test
    void configurationIsSavedReloadedRestoredAndLogged() throws Exception {
        // conf is the live configuration file. The .bk file is the copy that RestoreBackup writes
        // back, and its text serves as the baseline.
        Path conf = root.resolve("WEB-INF/conf/WCSConfig.xml");
        String original = new String(Files.readAllBytes(root.resolve("WEB-INF/conf/WCSConfig.xml.bk")), StandardCharsets.UTF_8);
        byte[] saved = Files.readAllBytes(conf);
        console("request", "SaveConfigurationFile"); // no file text: the file stays as it is
        assertEquals(new String(saved, StandardCharsets.UTF_8), new String(Files.readAllBytes(conf), StandardCharsets.UTF_8));
        // Saves the backup text with only the provider name changed.
        Http.Response resp = console("request", "SaveConfigurationFile", "fileTxt", original.replace("Spatial Web Services Demo", "Renamed Provider"));
        assertEquals("SUCCESS", resp.headers.get("outcome"));
        // RestartServer reloads the saved file; the capabilities check comes only after it, so
        // this test does not show whether saving alone takes effect.
        assertEquals("SUCCESS", console("request", "RestartServer").headers.get("outcome"));
        assertTrue(capabilities().contains("<ows:ProviderName>Renamed Provider</ows:ProviderName>"));

        // RestoreBackup answers with the restored text and also writes it over conf.
        resp = console("request", "RestoreBackup");
        assertEquals("SUCCESS", resp.headers.get("outcome"));
        assertEquals(original, resp.text());
        assertEquals(original, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8));
        // Restarts again so the tests that follow see the original provider.
        console("request", "RestartServer");
        assertTrue(capabilities().contains("<ows:ProviderName>Spatial Web Services Demo</ows:ProviderName>"));

        // This publish fails on purpose, so the log is sure to hold a known error line.
        console("request", "PublishCoverage", "body", "WCSDEMO,DEM,NOPE", "action", "true");
        // Reads from offset 0. The logPosition header gives the offset to resume from, which
        // equals the file size once the read reaches the end.
        resp = console("request", "Log", "fileName", "wcs_0.log", "logPosition", "0");
        assertEquals("SUCCESS", resp.headers.get("outcome"));
        String end = String.valueOf(Files.size(root.resolve("WEB-INF/log/wcs_0.log")));
        assertEquals(end, resp.headers.get("logPosition"));
        assertTrue(resp.text().contains("validatePublishParameters error, expected > 0, found 0"), resp.text());
    }

    @Test
    void restartWithAConfigurationThatFailsToLoadListsEachFormatOnce() throws Exception {
        // The finally block restores and restarts even when an assertion fails; otherwise the
        // broken file would stay in place for the other tests.
        try {
            // An unclosed root element, so the configuration cannot be loaded.
            console("request", "SaveConfigurationFile", "fileTxt", "<WCSConfig>");
            assertEquals("SUCCESS", console("request", "RestartServer").headers.get("outcome"));
            String xml = WCSHandlerTest.get("service=WCS", "request=GetCapabilities", "sections=ServiceMetadata").text();
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
            // matches even at the end of the text. For example, two matches give three pieces.
            // Reloading after the failure must not add a second image/tiff entry.
            assertEquals(1, xml.split("<wcs:formatSupported>image/tiff</wcs:formatSupported>", -1).length - 1, xml);
        } finally {
            console("request", "RestoreBackup");
            console("request", "RestartServer");
        }
    }

    @Test
    void logCutShortWhileItIsReadEndsTheAnswer() throws Exception {
        Path log = Path.of(Config.getLogPath()[1]);
        Files.write(log, "an older entry\n".getBytes(StandardCharsets.UTF_8));
        Http.Response resp = new Http.Response();
        // Truncates the log inside getWriter, before the servlet reads the content.
        HttpServletResponse rotating = new HttpServletResponseWrapper(resp.servletResponse) {
            @Override
            public PrintWriter getWriter() throws IOException {
                Files.write(log, new byte[0]); // the log is rotated between its size and its first read
                return super.getWriter();
            }
        };
        Map<String, String> params = Map.of("request", "Log", "fileName", log.getFileName().toString(), "logPosition", "0");
        try {
            // Runs the call in another thread and fails it after 10 seconds, so a read that keeps
            // waiting for bytes that are gone fails instead of hanging the run.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new AdminConsoleServlet().doGet(
                    Http.request("GET", "/wcsAdminConsole", params, null, null), rotating));
            // The file now holds no bytes, so the answer is empty.
            assertEquals("", resp.text());
        } finally {
            Files.delete(log);
        }
    }
}
