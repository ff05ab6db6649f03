/*
 * Shared helpers for the catalogue servlet tests. webRoot builds a temporary web root once per
 * JVM, holding copies of the configuration files, and points DBUtil and Config at it. get and post
 * drive a fresh CSWServlet with a synthetic request and capture its answer, while xml and
 * exceptionCode parse that answer. Every request helper calls webRoot first, so tests may run in
 * any order.
 */
package oracle.spatial.csw202.servlet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.util.DBUtil;
import org.w3c.dom.Document;
import standin.db.StandInDatabase;
import testsupport.Http;

/** The CSW 2.0.2 service on the stand-in database, with a copy of the web application's configuration. */
public final class CswFixture {
    public static final String CSW = "http://www.opengis.net/cat/csw/2.0.2";
    public static final String OWS = "http://www.opengis.net/ows";
    /**
     * Stays null until the first webRoot call. The synchronized method guards it, so concurrent
     * callers set up only once and later callers reuse the same directory.
     */
    private static Path webRoot;

    private CswFixture() {
    }

    /** Sets up once: the admin data source and CSWConfig.xml (+ .bk) in a temporary web root. */
    public static synchronized Path webRoot() throws Exception {
        if (webRoot == null) {
            webRoot = Files.createTempDirectory("cswweb");
            Files.createDirectories(webRoot.resolve("WEB-INF/conf"));
            Files.createDirectories(webRoot.resolve("WEB-INF/log"));
            // Source paths are relative to the working directory, so the tests must run from the
            // module root. The .bk copy is placed alongside the main file.
            for (String f : new String[] {"CSWConfig.xml", "CSWConfig.xml.bk"})
                Files.copy(Paths.get("src/main/webapp/WEB-INF/conf", f), webRoot.resolve("WEB-INF/conf/" + f),
                        StandardCopyOption.REPLACE_EXISTING);
            // The admin data source and the path are set before loadConfiguration runs. All of
            // this is static state that stays in force for every later test in the JVM.
            DBUtil.getInstance().setAdminDataSource(StandInDatabase.getDataSource());
            Config.setPath(webRoot.toString());
            Config.loadConfiguration();
        }
        return webRoot;
    }

    /** The answer of the servlet: status, content type and body. */
    public static Http.Response get(String... keysAndValues) throws Exception {
        webRoot();
        Map<String, String> params = new LinkedHashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps only its last value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        Http.Response resp = new Http.Response();
        new CSWServlet().doGet(Http.request("GET", "/csw", params, null, null), resp.servletResponse);
        return resp;
    }

    public static Http.Response post(String body) throws Exception {
        webRoot();
        Http.Response resp = new Http.Response();
        new CSWServlet().doPost(Http.request("POST", "/csw", null, body, "text/xml"), resp.servletResponse);
        return resp;
    }

    public static Document xml(Http.Response resp) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Namespace awareness is required by the getElementsByTagNameNS and getLocalName calls the
        // tests make. The body text is re-encoded as UTF-8 before parsing.
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(resp.text().getBytes(StandardCharsets.UTF_8)));
    }

    /** The exceptionCode of an ows:ExceptionReport, or null. */
    public static String exceptionCode(Http.Response resp) throws Exception {
        Document d = xml(resp);
        // Only the first ows:Exception counts. A response with none, such as a normal answer,
        // yields null.
        return d.getElementsByTagNameNS(OWS, "Exception").getLength() == 0 ? null
                : ((org.w3c.dom.Element) d.getElementsByTagNameNS(OWS, "Exception").item(0)).getAttribute("exceptionCode");
    }
}
