/*
 * Tests the CSW admin console by calling AdminConsoleServlet.doPost directly with form parameters.
 * It checks the outcome header, the configuration file on disk and what the CSW server answers
 * after a restart. The log actions are checked against the files named by Config.getLogPath.
 * CswFixture supplies the web root and the GET requests the CSW server answers.
 */
package oracle.spatial.csw202.adminConsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.jupiter.api.Test;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.servlet.CswFixture;
import testsupport.Http;

/** The actions of the CSW admin console on the configuration and the log. */
class AdminConsoleServletTest {

    /**
     * Pairs arguments in order as key, value; an odd count fails with an index error. Each call
     * uses a new servlet and a request with no body.
     */
    private static Http.Response console(String... keysAndValues) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        Http.Response resp = new Http.Response();
        new AdminConsoleServlet().doPost(Http.request("POST", "/cswconsole", params, null, null), resp.servletResponse);
        return resp;
    }

    /**
     * Reads the first OWS 2.0 ProviderName from the ServiceProvider section of the capabilities.
     */
    private static String providerName() throws Exception {
        Http.Response r = CswFixture.get("service", "CSW", "request", "GetCapabilities", "sections", "ServiceProvider");
        return CswFixture.xml(r).getElementsByTagNameNS("http://www.opengis.net/ows/2.0", "ProviderName").item(0).getTextContent();
    }

    @Test
    void saveRestartAndRestoreChangeTheServedConfiguration() throws Exception {
        Path conf = CswFixture.webRoot().resolve("WEB-INF/conf/CSWConfig.xml");
        String original = Files.readString(conf);
        String changed = original.replace("Example Spatial Data Provider", "Changed Provider");

        console("request", "SaveConfigurationFile"); // no file text: the file stays as it is
        assertEquals(original, Files.readString(conf));

        // Saving changes the file, but the server answers with the new name only after
        // RestartServer.
        Http.Response r = console("request", "SaveConfigurationFile", "fileTxt", changed);
        assertEquals("SUCCESS", r.headers.get("outcome"));
        assertEquals(changed, Files.readString(conf));
        assertEquals("SUCCESS", console("request", "RestartServer").headers.get("outcome"));
        assertEquals("Changed Provider", providerName());

        // RestoreBackup copies CSWConfig.xml.bk over the file and keeps the replaced file as
        // CSWConfig.xmlold0; a second restart brings back the first provider name.
        r = console("request", "RestoreBackup");
        assertEquals("SUCCESS", r.headers.get("outcome"));
        assertEquals(Files.readString(conf.resolveSibling("CSWConfig.xml.bk")), Files.readString(conf));
        assertTrue(Files.exists(conf.resolveSibling("CSWConfig.xmlold0")));
        console("request", "RestartServer");
        assertEquals("Example Spatial Data Provider", providerName());
    }

    @Test
    void logTailAndDownload() throws Exception {
        // Called so the fixture, and the log files it sets up, exist before the line is logged.
        CswFixture.webRoot();
        Logger.getLogger("oracle.spatial.csw202.test").info("csw console log line");
        // Reading from position 0 returns the whole log; the logPosition header equals the bytes
        // sent, which is the offset for the next read.
        Http.Response r = console("request", "Log", "fileName", "csw_0.log", "logPosition", "0");
        assertTrue(r.text().contains("csw console log line"), r.text());
        assertEquals(String.valueOf(r.body.size()), r.headers.get("logPosition"));

        // downloadLog answers a zip with one entry named after the log file.
        r = console("request", "downloadLog", "fileName", "csw_0.log");
        assertEquals("application/x-zip-compressed", r.headers.get("Content-Type"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body.toByteArray()))) {
            assertEquals("csw_0.log", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("csw console log line"));
        }

        // the log is cut short after its length was taken, and the older log holds less than that
        Path log = Path.of(Config.getLogPath()[0]);
        Files.write(Path.of(Config.getLogPath()[1]), new byte[0]);
        Http.Response cut = new Http.Response();
        // The wrapper empties the current log when the servlet asks for its writer, which happens
        // after the log's length was taken.
        HttpServletResponse cutting = new HttpServletResponseWrapper(cut.servletResponse) {
            @Override
            public PrintWriter getWriter() throws IOException {
                Files.write(log, new byte[0]);
                return super.getWriter();
            }
        };
        Map<String, String> params = Map.of("request", "Log", "fileName", "csw_0.log", "logPosition", "0");
        // Fails the test rather than hanging if doPost keeps waiting for bytes that are gone; the
        // reply must then be empty.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new AdminConsoleServlet().doPost(
            Http.request("POST", "/cswconsole", params, null, null), cutting), "the read ends");
        assertEquals("", cut.text());
    }
}
