package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import standin.db.StandInDatabase;
import testsupport.StandInJndi;

/** CSW 2.0.0 requests through CSWHandler on the cache of the stand-in database's demo record type. */
class CSWHandlerTest {
    private static final String CSW = "http://www.opengis.net/cat/csw";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String OWS = "http://www.opengis.net/ows";
    private static final String HEAD = "<csw:%s xmlns:csw='" + CSW + "' xmlns:ogc='http://www.opengis.net/ogc'"
            + " xmlns:gml='http://www.opengis.net/gml' xmlns:dc='" + DC + "' service='CSW' version='2.0.0' %s>";

    @TempDir
    static Path root;
    static OracleConnection conn;
    static final Hashtable<String, String> props = new Hashtable<>();

    @BeforeAll
    static void start() throws Exception {
        StandInJndi.use();
        Path src = Paths.get("src/main/webapp/WEB-INF");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = root.resolve("WEB-INF").resolve(src.relativize(f).toString());
                if (Files.isDirectory(f))
                    Files.createDirectories(t);
                else
                    Files.copy(f, t);
            }
        }
        CSWCacheLoader.cleanCache();
        WSProperties.unload();
        WSProperties.initProperties(root.toString());
        conn = StandInDatabase.getConnection();
        props.put("SERVICE_URI_PREFIX", "http://localhost:8080");
        props.put("CSW_GET_URI_PATTERN", "/spatial/csw");
        props.put("SERVICE_URI_PATTERN", "/spatial/SpatialWSSoapHttpPort");
    }

    @AfterAll
    static void stop() throws Exception {
        CSWCacheLoader.cleanCache();
        WSProperties.unload();
        conn.close();
    }

    private static Element request(String op, String attributes, String body) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(String.format(HEAD, op, attributes) + body + "</csw:" + op + ">"));
        return new CSWHandler().makeSpatialRequest((XMLElement) parser.getDocument().getDocumentElement(), null, conn, props);
    }

    private static List<String> identifiers(Element e) {
        List<String> ids = new ArrayList<>();
        NodeList n = e.getElementsByTagNameNS(DC, "identifier");
        for (int i = 0; i < n.getLength(); i++)
            ids.add(n.item(i).getTextContent());
        return ids;
    }

    private static String titleLike(String pattern) {
        return "<csw:Query typeNames='csw:Record'><csw:ElementSetName>brief</csw:ElementSetName><csw:Constraint version='1.0.0'>"
                + "<ogc:Filter><ogc:PropertyIsLike wildCard='*' singleChar='?' escapeChar='!'><ogc:PropertyName>dc:title</ogc:PropertyName>"
                + "<ogc:Literal>" + pattern + "</ogc:Literal></ogc:PropertyIsLike></ogc:Filter></csw:Constraint></csw:Query>";
    }

    @Test
    void capabilitiesDescribeRecordAndDomain() throws Exception {
        Element caps = request("GetCapabilities", "", "");
        assertEquals("Capabilities", caps.getLocalName());
        assertEquals("http://localhost:8080/spatial/SpatialWSSoapHttpPort",
                ((Element) caps.getElementsByTagNameNS(OWS, "Post").item(0)).getAttributeNS("http://www.w3.org/1999/xlink", "href"));

        Element schema = request("DescribeRecord", "", "<csw:TypeName>csw:Record</csw:TypeName>");
        assertEquals("DescribeRecordResponse", schema.getLocalName());
        assertEquals(1, schema.getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema").getLength());
        assertEquals("ExceptionReport", request("DescribeRecord", "", "<csw:TypeName>csw:Unknown</csw:TypeName>").getLocalName());

        Element domain = request("GetDomain", "", "<csw:ParameterName>GetRecords.ElementSetName</csw:ParameterName>");
        assertEquals(3, domain.getElementsByTagNameNS(CSW, "Value").getLength());
    }

    @Test
    void getRecordsWithFilterAndPagingAndGetRecordById() throws Exception {
        Element r = request("GetRecords", "resultType='results'", titleLike("*mountain*"));
        assertEquals(List.of("urn:csw200:2"), identifiers(r));
        assertEquals(1, r.getElementsByTagNameNS(CSW, "BriefRecord").getLength());

        r = request("GetRecords", "resultType='results' startPosition='2' maxRecords='1'",
                "<csw:Query typeNames='csw:Record'><csw:ElementSetName>full</csw:ElementSetName><csw:Constraint version='1.0.0'>"
                + "<ogc:Filter><ogc:BBOX><ogc:PropertyName>ows:BoundingBox</ogc:PropertyName><gml:Envelope>"
                + "<gml:lowerCorner>0 41</gml:lowerCorner><gml:upperCorner>9 49</gml:upperCorner></gml:Envelope></ogc:BBOX>"
                + "</ogc:Filter></csw:Constraint></csw:Query>");
        Element results = (Element) r.getElementsByTagNameNS(CSW, "SearchResults").item(0);
        assertEquals("2", results.getAttribute("numberOfRecordsMatched"));
        assertEquals("1", results.getAttribute("numberOfRecordsReturned"));
        assertEquals("0", results.getAttribute("nextRecord"));
        assertEquals(List.of("urn:csw200:3"), identifiers(r));

        r = request("GetRecordById", "", "<csw:Id>urn:csw200:1</csw:Id><csw:Id>urn:csw200:3</csw:Id>");
        assertEquals(List.of("urn:csw200:1", "urn:csw200:3"), identifiers(r));
    }

    @Test
    void changedRecordsShowAfterTheSyncThreadRan() throws Exception {
        assertEquals(List.of(), identifiers(request("GetRecords", "resultType='results'", titleLike("*renamed*"))));
        try (Statement s = conn.createStatement()) {
            for (int id : new int[] {1, 3}) {
                s.executeUpdate("update CSW200_RECORDS set RECORD = replace(RECORD, '<dc:title>', '<dc:title>Renamed ')"
                        + " where RECORD_ID = " + id);
                ResultSet rs = s.executeQuery("select t.rowId from CSW200_RECORDS t where RECORD_ID = " + id);
                rs.next();
                Thread.sleep(5);
                PreparedStatement log = conn.prepareStatement("insert into mdsys.CSW_recordTableUpdated$"
                        + " (recordTypeNsUrl, recordTypeName, rowList) values (?, 'Record', ARRAY[CAST(? AS VARCHAR2(4000))])");
                log.setString(1, CSW);
                log.setString(2, rs.getString(1));
                log.executeUpdate();
            }
        }
        // still the cached rows
        assertEquals(List.of(), identifiers(request("GetRecords", "resultType='results'", titleLike("*renamed*"))));
        CSWCacheLoader.getCacheRefreshThread(WSProperties.getProperty("CSW_CACHE_ID"))
                .writeCSWCache(CSWCacheLoader.getCache(WSProperties.getProperty("CSW_CACHE_ID")), CSWCacheLoader.getCacheConnection(
                        WSProperties.getProperty("CSW_CACHE_ID")));
        assertEquals(List.of("urn:csw200:1", "urn:csw200:3"),
                identifiers(request("GetRecords", "resultType='results'", titleLike("*renamed*"))));
        try (ResultSet rs = conn.createStatement().executeQuery("select count(*) from mdsys.CSW_recordTableUpdated$")) {
            rs.next();
            assertEquals(0, rs.getInt(1), "the handled log rows are deleted");
        }
    }

    @Test
    void harvestAndTransactionAnswerExceptionReports() throws Exception {
        for (String op : new String[] {"Harvest", "Transaction"}) {
            Element report = request(op, "", "");
            assertEquals("ExceptionReport", report.getLocalName());
            assertTrue(((Element) report.getElementsByTagNameNS(OWS, "Exception").item(0)).getAttribute("exceptionCode")
                    .equals("OperationNotSupported"));
        }
    }
}
