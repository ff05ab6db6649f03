/*
 * Drives WCSHandler directly with parameter maps or XML bodies, some wrapped in SOAP, and inspects
 * the captured status, headers and body. setUpService prepares the configuration in a temporary
 * root, and publishDemo publishes the WCSDEMO raster once before any test runs. Every test
 * therefore reads the same three-band coverage of 6 by 5 cells. Checks cover capabilities,
 * DescribeCoverage geometry, and GetCoverage in GML, GeoTIFF, multipart and other GDAL formats.
 * They also cover the cells chosen by trims and slices, and the code, status and locator of each
 * rejected request.
 */
package oracle.spatial.wcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.spatial.wcs.adminConsole.AdminConsoleDAO;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.servlet.WCSServlet;
import standin.db.StandInDatabase;
import testsupport.Http;
import testsupport.StandInJndi;

/** The WCS 2.0.1 operations through WCSHandler, on the stand-in database's published demo raster. */
public class WCSHandlerTest {
    /**
     * The coverage id that publishDemo's publish is expected to create; every request names it.
     */
    static final String ID = "DEM_GEOR_1";
    private static final String WCS = "xmlns:wcs=\"http://www.opengis.net/wcs/2.0\"";

    /** Points the service at the stand-in database and a copy of the web application's settings. */
    public static Path setUpService() throws IOException {
        Path root = Files.createTempDirectory("wcs");
        Files.createDirectories(root.resolve("WEB-INF/log"));
        Files.createDirectories(root.resolve("WEB-INF/conf"));
        for (String f : new String[] {"WCSConfig.xml", "WCSConfig.xml.bk"})
            Files.copy(Path.of("src/main/webapp/WEB-INF/conf", f), root.resolve("WEB-INF/conf/" + f));
        StandInJndi.use();
        Config.setPath(root.toString());
        Config.loadConfiguration();
        GDALDriver.reloadConfiguration(); // as RestartServer: the load above drops the GDAL formats
        return root;
    }

    @BeforeAll
    static void publishDemo() throws IOException {
        setUpService();
        // Runs once for the class, and the expected message confirms that publishing succeeded
        // before any test relies on the coverage.
        assertEquals("Publish Coverage completed.", AdminConsoleDAO.publishGeoRasterTable("WCSDEMO", "DEM", "GEOR"));
    }

    /**
     * Each argument is key=value split at the first '=', so a value may itself contain '='. An
     * argument without '=' throws ArrayIndexOutOfBoundsException. A repeated key, such as two
     * subset parameters, grows its array in argument order through merge.
     */
    public static Http.Response get(String... kvp) throws IOException {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String p : kvp) {
            String[] kv = p.split("=", 2);
            map.merge(kv[0], new String[] {kv[1]}, (a, b) -> {
                String[] c = Arrays.copyOf(a, a.length + 1);
                c[a.length] = b[0];
                return c;
            });
        }
        Http.Response resp = new Http.Response();
        // The handler receives the parameter map directly. The response is wrapped together with a
        // synthetic GET request on /wcs.
        WCSHandler.handle(map, new WCSServlet.ServletResponseWrapper(resp.servletResponse, Http.request("GET", "/wcs", null, null, null)));
        return resp;
    }

    static Http.Response post(String xml) throws IOException {
        Http.Response resp = new Http.Response();
        // The XML is passed twice: as the stream the handler parses and as the request's own body
        // with type application/xml.
        WCSHandler.handle(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                new WCSServlet.ServletResponseWrapper(resp.servletResponse, Http.request("POST", "/wcs", null, xml, "application/xml")));
        return resp;
    }

    private static String soap(String body) {
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static String tupleList(Http.Response resp) {
        // Captures the text of the first gml:tupleList, in which cells are separated by spaces and
        // bands within a cell by commas. When no tupleList is present, the assertion fails and
        // shows the whole body.
        Matcher m = Pattern.compile("<gml:tupleList[^>]*>([^<]*)</gml:tupleList>").matcher(resp.text());
        assertTrue(m.find(), resp.text());
        return m.group(1);
    }

    /**
     * Requires exceptionCode and locator to appear next to each other in double quotes, so the
     * serializer's attribute order matters.
     */
    private static void assertException(Http.Response resp, int status, String code, String locator) {
        assertEquals(status, resp.status, resp.text());
        assertTrue(resp.text().contains("exceptionCode=\"" + code + "\" locator=\"" + locator + "\""), resp.text());
    }

    /**
     * Counts rasters recorded with SDO_WCS_TEMP as their data table. The GetCoverage tests require
     * zero afterwards, so any temporary raster must have been dropped.
     */
    private static int temporaryRasters() throws Exception {
        try (Connection c = StandInDatabase.getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SDO_GEOR_RASTERS WHERE RDT_TABLE_NAME = 'SDO_WCS_TEMP'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void capabilitiesListThePublishedCoverageWithTheConfiguredProvider() throws IOException {
        Http.Response resp = get("service=WCS", "request=GetCapabilities");
        String xml = resp.text();
        assertEquals(200, resp.status);
        assertEquals("application/xml", resp.headers.get("Content-Type"));
        // Matched as literal text, so the exact element order, with the RectifiedGridCoverage
        // subtype right after the id, is fixed.
        assertTrue(xml.contains("<wcs:CoverageSummary><wcs:CoverageId>" + ID + "</wcs:CoverageId><wcs:CoverageSubtype>RectifiedGridCoverage"), xml);
        assertTrue(xml.contains("<ows:ProviderName>Spatial Web Services Demo</ows:ProviderName>"), xml);
        assertTrue(xml.contains("<wcs:formatSupported>application/gml+xml</wcs:formatSupported>"), xml);
        assertTrue(xml.contains("<wcs:formatSupported>image/tiff</wcs:formatSupported>"), xml);
        assertTrue(xml.contains("<crs:crsSupported>http://www.opengis.net/def/crs/EPSG/0/32633</crs:crsSupported>"), xml);
        assertTrue(xml.contains("<ows:Get xlink:href=\"http://localhost:8080/spatial/wcs\""), xml);
    }

    @Test
    void capabilitiesAsXmlPostAndInsideSoap() throws IOException {
        String request = "<wcs:GetCapabilities " + WCS + " xmlns:ows=\"http://www.opengis.net/ows/2.0\" service=\"WCS\">"
                + "<ows:Sections><ows:Section>Contents</ows:Section></ows:Sections></wcs:GetCapabilities>";
        // Asking only for Contents drops ServiceProvider. The same request inside SOAP gets
        // application/soap+xml, with Capabilities as the Body's direct content.
        String xml = post(request).text();
        assertTrue(xml.contains("<wcs:CoverageId>" + ID + "</wcs:CoverageId>"), xml);
        assertFalse(xml.contains("ServiceProvider"), xml);

        Http.Response resp = post(soap(request));
        xml = resp.text();
        assertEquals("application/soap+xml", resp.headers.get("Content-Type"));
        assertTrue(xml.matches("(?s).*<soap:Envelope[^>]*><soap:Body><wcs:Capabilities.*</wcs:Capabilities></soap:Body></soap:Envelope>"), xml);
    }

    @Test
    void describeCoverageGivesGridEnvelopeCrsAndBands() throws IOException {
        // Worked geometry: grid indices 0..5 by 0..4 give 6 columns and 5 rows over 600 by 500
        // units, so each cell is 100 wide. The point 500050 4649950 lies half a cell in from
        // 500000 and 4650000, at the top-left cell centre. An N offset of -100 steps each row
        // southward.
        String xml = get("service=WCS", "version=2.0.1", "request=DescribeCoverage", "coverageId=" + ID).text();
        assertTrue(xml.contains("<wcs:CoverageDescription gml:id=\"" + ID + "\">"), xml);
        assertTrue(xml.contains("<gml:Envelope srsName=\"http://www.opengis.net/def/crs/EPSG/0/32633\" axisLabels=\"E N\""), xml);
        assertTrue(xml.contains("<gml:lowerCorner>500000 4649500</gml:lowerCorner><gml:upperCorner>500600 4650000</gml:upperCorner>"), xml);
        assertTrue(xml.contains("<gml:low>0 0</gml:low><gml:high>5 4</gml:high>"), xml);
        assertTrue(xml.contains("<gml:pos>500050.0 4649950.0</gml:pos>"), xml);
        assertTrue(xml.contains("<gml:offsetVector srsName=\"http://www.opengis.net/def/crs/EPSG/0/32633\">0 -100</gml:offsetVector>"), xml);
        assertTrue(xml.contains("<swe:field name=\"red\">") && xml.contains("<swe:field name=\"blue\">"), xml);
    }

    @Test
    void requestErrorsAnswerExceptionReports() throws IOException {
        // One unknown id in the list fails the whole request and is named as the locator. A
        // missing version, an unoffered operation and an unsupported acceptVersions each give
        // their own code, status and locator. Inside SOAP, the same report comes with a
        // soap:Sender fault.
        assertException(get("service=WCS", "version=2.0.1", "request=DescribeCoverage", "coverageId=" + ID + ",NOPE"), 404, "NoSuchCoverage", "NOPE");
        assertException(get("service=WCS", "request=DescribeCoverage", "coverageId=" + ID), 400, "MissingParameterValue", "version");
        assertException(get("service=WCS", "version=2.0.1", "request=Transaction"), 501, "OperationNotSupported", "Transaction");
        assertException(get("service=WCS", "request=GetCapabilities", "acceptVersions=1.1.0"), 400, "VersionNegotiationFailed", "acceptVersions");
        Http.Response resp = post(soap("<wcs:DescribeCoverage " + WCS + " service=\"WCS\" version=\"2.0.1\"><wcs:CoverageId>NOPE</wcs:CoverageId></wcs:DescribeCoverage>"));
        assertException(resp, 404, "NoSuchCoverage", "NOPE");
        assertTrue(resp.text().contains("<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value>"), resp.text());
    }

    @Test
    void getCoverageInGmlGivesEveryCellAndDropsTheTemporaryRaster() throws Exception {
        Http.Response resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID);
        assertEquals("application/gml+xml", resp.headers.get("Content-Type"));
        // The 6 by 5 cells give 30 tuples, each red,green,blue. Values follow 10 times row plus
        // column, plus 100 for green and 200 for blue. Index 9 is row 1 column 3, giving
        // 13,113,213, and the last cell, row 4 column 5, gives 45,145,245.
        String[] tuples = tupleList(resp).split(" ");
        assertEquals(30, tuples.length);
        assertEquals("0,100,200", tuples[0]);
        assertEquals("13,113,213", tuples[9]);
        assertEquals("45,145,245", tuples[29]);
        assertEquals(0, temporaryRasters());
    }

    @Test
    void trimOnBothAxesAndOneBandGiveExactlyThoseCells() throws IOException {
        // E from 500150 to 500350 takes columns 1 to 3, which span 500100 to 500400. N from
        // 4649601 to 4649800 takes rows 2 and 3, which span 4649800 down to 4649600. Green alone
        // then gives 121 to 123 and 131 to 133, and grid high 2 1 means 3 columns by 2 rows.
        Http.Response resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID,
                "subset=E(500150,500350)", "subset=N(4649601,4649800)", "rangeSubset=green");
        assertEquals("121 122 123 131 132 133", tupleList(resp));
        assertTrue(resp.text().contains("<gml:high>2 1</gml:high>"), resp.text());

        // The XML form keeps the same two rows and slices E at 500450, inside column 4. It takes
        // the band interval red to green, giving red,green pairs 24,124 for row 2 and 34,134 for
        // row 3.
        resp = post("<wcs:GetCoverage " + WCS + " service=\"WCS\" version=\"2.0.1\"><wcs:CoverageId>" + ID + "</wcs:CoverageId>"
                + "<wcs:DimensionTrim><wcs:Dimension>N</wcs:Dimension><wcs:TrimLow>4649601</wcs:TrimLow><wcs:TrimHigh>4649800</wcs:TrimHigh></wcs:DimensionTrim>"
                + "<wcs:DimensionSlice><wcs:Dimension>E</wcs:Dimension><wcs:SlicePoint>500450</wcs:SlicePoint></wcs:DimensionSlice>"
                + "<wcs:Extension><rsub:RangeSubset xmlns:rsub=\"http://www.opengis.net/wcs/range-subsetting/1.0\"><rsub:RangeItem>"
                + "<rsub:RangeInterval><rsub:startComponent>red</rsub:startComponent><rsub:endComponent>green</rsub:endComponent></rsub:RangeInterval>"
                + "</rsub:RangeItem></rsub:RangeSubset></wcs:Extension></wcs:GetCoverage>");
        assertEquals("24,124 34,134", tupleList(resp));
    }

    @Test
    void geoTiffHasTheSubsetsSize() throws Exception {
        // Needs the gdalinfo program on the path. The same trim gives a 3 by 2 image with all 3
        // bands, and its origin 500100, 4649800 is the top-left corner of column 1, row 2.
        Http.Response resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "format=image/tiff",
                "subset=E(500150,500350)", "subset=N(4649601,4649800)");
        assertEquals("image/tiff; subtype=geotiff", resp.headers.get("Content-Type"));
        Path tif = Files.createTempFile("wcs", ".tif");
        Files.write(tif, resp.body.toByteArray());
        Process p = new ProcessBuilder("gdalinfo", tif.toString()).redirectErrorStream(true).start();
        String info = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), info);
        Files.delete(tif);
        assertTrue(info.contains("Size is 3, 2") && info.contains("UTM zone 33N") && info.contains("Band 3"), info);
        assertTrue(info.contains("Origin = (500100.000000000000000,4649800.000000000000000)"), info);
        assertEquals(0, temporaryRasters());
    }

    @Test
    void multipartAnswersTheGmlAndTheFile() throws IOException {
        // The body is read as ISO-8859-1 so that every byte maps to one character. Splitting on
        // the boundary gives four pieces: the preamble, the GML part pointing at the cid file
        // reference, the TIFF part whose content starts with the little-endian signature II*, and
        // the closing --.
        Http.Response resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "format=image/tiff",
                "mediaType=multipart/related");
        Matcher m = Pattern.compile("multipart/related; boundary=\"([^\"]+)\"").matcher(resp.headers.get("Content-Type"));
        assertTrue(m.find(), resp.headers.toString());
        String body = new String(resp.body.toByteArray(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split("--" + Pattern.quote(m.group(1)));
        assertEquals(4, parts.length, body);
        assertTrue(parts[1].contains("Content-Type: application/gml+xml") && parts[1].contains("<gml:fileReference>cid:coverage/" + ID + ".tif"), parts[1]);
        assertTrue(parts[2].contains("Content-ID: <coverage/" + ID + ".tif>\r\n\r\nII*"), parts[2]);
        assertEquals("--\r\n", parts[3]);
    }

    @Test
    void subsetsOnTheEdgesTakeTheEdgesCellsOrNone() throws IOException {
        // Trims that touch the coverage only on its east or south edge, and a slice on the south
        // edge, select no cells. They fail with InvalidSubsetting, with the axis letter as
        // locator. A slice on the north edge at 4650000 takes row 0, whose red values are 0 to 5.
        for (String subset : new String[] {"E(500600,700000)", "N(4000000,4649500)", "N(4649500)"})
            assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "subset=" + subset),
                    404, "InvalidSubsetting", subset.substring(0, 1));
        assertEquals("0 1 2 3 4 5", tupleList(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID,
                "subset=N(4650000)", "rangeSubset=red")));
    }

    @Test
    void gdalFormatsWrittenAsFileOrDirectoryAnswerItAndLeaveNoFiles() throws IOException {
        // Points GDAL's temporary directory at a fresh, empty one so that leftover files can be
        // counted, and restores the previous one in finally. Files.delete throws if anything
        // remains in the directory.
        File temp = GDALDriver.getTempDirectory();
        Path dir = Files.createTempDirectory("gdal");
        GDALDriver.setTempDirectory(dir.toFile());
        try {
            Http.Response resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "format=application/x-ogc-gpkg");
            // GeoPackage output is one SQLite file answered directly. MFF2 output is answered as a
            // zip attachment whose entries sit under the coverage id.
            assertTrue(resp.text().startsWith("SQLite format 3"), resp.text());
            resp = get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "format=application/x-ogc-mff2");
            assertEquals("attachment; filename=\"" + ID + ".zip\"", resp.headers.get("Content-Disposition"), resp.text());
            assertTrue(resp.text().startsWith("PK") && resp.text().contains(ID + "/image_data"), resp.text());
            assertEquals(0, dir.toFile().list().length, Arrays.toString(dir.toFile().list()));
        } finally {
            GDALDriver.setTempDirectory(temp);
            Files.delete(dir);
        }
    }

    @Test
    void subsetErrorsAnswerWcsCodes() throws IOException {
        // Each case has its own code and locator: a trim outside the envelope, an unknown axis
        // Lat, an unknown band alpha, a reversed band interval blue:red, a non-numeric scale
        // factor and an unknown format. Only the reversed interval and the unknown format answer
        // 400; the rest answer 404.
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "subset=E(400000,400100)"),
                404, "InvalidSubsetting", "E");
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "subset=Lat(1,2)"),
                404, "InvalidAxisLabel", "Lat");
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "rangeSubset=alpha"),
                404, "NoSuchField", "alpha");
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "rangeSubset=blue:red"),
                400, "InvalidParameterValue", "blue:red");
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "scaleFactor=abc"),
                404, "InvalidScaleFactor", "scaleFactor");
        assertException(get("service=WCS", "version=2.0.1", "request=GetCoverage", "coverageId=" + ID, "format=image/x-none"),
                400, "InvalidParameterValue", "format");
    }
}
