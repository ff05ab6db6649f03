package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import oracle.spatial.ws.SpatialWSServlet;
import oracle.spatial.ws.WSProperties;
import standin.db.StandInDatabase;
import testsupport.Http;
import testsupport.Webapp;

/** CSW 2.0.0 requests through the dispatcher servlet to CSWHandler, on the demo record type csw:Record. */
class CSWHandlerTest {

    /**
     * Root attributes every request carries: the CSW namespace plus the service and version the
     * handler is chosen by.
     */
    static final String CSW = "xmlns:csw=\"http://www.opengis.net/cat/csw\" service=\"CSW\" version=\"2.0.0\"";
    /**
     * Prefixes that filters, sort keys and record elements use inside GetRecords; they are
     * declared on its root element.
     */
    static final String OGC = "xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
        + "xmlns:dct=\"http://purl.org/dc/terms/\" xmlns:ows=\"http://www.opengis.net/ows\"";
    /**
     * Prefix map for XPath on replies; each URI must equal the one the service writes, or a path
     * under that prefix matches nothing.
     */
    static final Map<String, String> NS = Map.of("csw", "http://www.opengis.net/cat/csw", "ows", "http://www.opengis.net/ows",
        "dc", "http://purl.org/dc/elements/1.1/", "dct", "http://purl.org/dc/terms/", "xsd", "http://www.w3.org/2001/XMLSchema",
        "xlink", "http://www.w3.org/1999/xlink");

    @TempDir
    static Path root;
    static SpatialWSServlet servlet = new SpatialWSServlet();

    @BeforeAll
    static void start() throws Exception {
        // The webapp must be copied into root first, because both the properties and the servlet
        // config are read from that path.
        Webapp.copy(root);
        // Drop any cache and properties an earlier test class left behind, then load this root's
        // properties before the servlet is initialised over them.
        CSWCacheLoader.cleanCache();
        WSProperties.unload();
        WSProperties.initProperties(root.toString());
        servlet.init(Http.config(root.toString()));
    }

    @AfterAll
    static void stop() {
        // Leaves no cache or loaded properties for the next test class.
        CSWCacheLoader.cleanCache();
        WSProperties.unload();
    }

    /**
     * Services a text/xml POST to the SOAP port path and parses the reply text; exception reports
     * arrive as documents too, which exceptionCode reads.
     */
    static Document post(String body) throws Exception {
        Http.Response resp = new Http.Response();
        servlet.service(Http.request("POST", "/SpatialWSSoapHttpPort", null, body, "text/xml"), resp.servletResponse);
        return Webapp.parse(resp.text());
    }

    static String xpath(Document doc, String expr) throws Exception {
        return Webapp.xpath(doc, expr, NS);
    }

    /**
     * attrs goes onto the GetRecords root, for example resultType or paging. typeNames is fixed to
     * csw:Record, which getRecordsErrors replaces by text to get an unknown type.
     */
    static String getRecords(String attrs, String query) {
        return "<csw:GetRecords " + CSW + " " + OGC + " " + attrs + "><csw:Query typeNames=\"csw:Record\">" + query
            + "</csw:Query></csw:GetRecords>";
    }

    static String filter(String op) {
        return "<csw:Constraint version=\"1.0.0\"><ogc:Filter>" + op + "</ogc:Filter></csw:Constraint>";
    }

    /**
     * Joins the code and the locator with @, for example "InvalidParameterValue@TypeName"; an
     * empty locator leaves a trailing @, as in "NoApplicableCode@".
     */
    static String exceptionCode(Document d) throws Exception {
        return xpath(d, "/ows:ExceptionReport/ows:Exception/@exceptionCode") + "@"
            + xpath(d, "/ows:ExceptionReport/ows:Exception/@locator");
    }

    @Test
    void capabilitiesAreTheTemplateWithThisServersUrls() throws Exception {
        Document d = post("<csw:GetCapabilities " + CSW + "/>");
        assertEquals("2.0.0", xpath(d, "/csw:Capabilities/@version"));
        // Five Post endpoints must point at this server's URL, so the capabilities template has
        // had its URLs filled in.
        assertEquals("5", xpath(d, "count(//ows:Operation/ows:DCP/ows:HTTP/ows:Post"
            + "[@xlink:href='http://localhost:8080/spatial/SpatialWSSoapHttpPort'])"));
    }

    @Test
    void describeRecordAnswersTheSchemaOfTheType() throws Exception {
        Document d = post("<csw:DescribeRecord " + CSW + "><csw:TypeName>csw:Record</csw:TypeName></csw:DescribeRecord>");
        assertEquals("http://www.opengis.net/cat/csw", xpath(d, "/csw:DescribeRecordResponse/csw:SchemaComponent/@targetNamespace"));
        assertEquals("csw:RecordType", xpath(d, "//csw:SchemaComponent/xsd:schema/xsd:element[@name='Record']/@type"));

        // An unknown type name gives an exception report, not an empty schema.
        d = post("<csw:DescribeRecord " + CSW + "><csw:TypeName>csw:Nothing</csw:TypeName></csw:DescribeRecord>");
        assertEquals("InvalidParameterValue@TypeName", exceptionCode(d));
    }

    @Test
    void getDomainListsPropertyAndParameterValues() throws Exception {
        // dc unbound: the record map's own prefix
        Document d = post("<csw:GetDomain " + CSW + "><csw:PropertyName>dc:type</csw:PropertyName>"
            + "<csw:ParameterName>GetRecords.resultType</csw:ParameterName></csw:GetDomain>");
        // Values come back in document order, comma-joined by values.
        assertEquals("dataset,service", values(d, "csw:PropertyName='dc:type'"));
        assertEquals("hits,results,validate", values(d, "csw:ParameterName='GetRecords.resultType'"));

        // dc:title has no domain to list, so the property is rejected with its locator.
        d = post("<csw:GetDomain " + CSW + " " + OGC + "><csw:PropertyName>dc:title</csw:PropertyName></csw:GetDomain>");
        assertEquals("InvalidParameterValue@PropertyName", exceptionCode(d));
    }

    /**
     * Counts the Value elements under the DomainValues that the predicate picks, then fetches each
     * one by 1-based XPath position and joins them with commas, for example "dataset,service"; a
     * count of 0 gives "".
     */
    static String values(Document d, String which) throws Exception {
        int n = Integer.parseInt(xpath(d, "count(//csw:DomainValues[" + which + "]//csw:Value)"));
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++)
            sb.append(i > 1 ? "," : "").append(xpath(d, "(//csw:DomainValues[" + which + "]//csw:Value)[" + i + "]"));
        return sb.toString();
    }

    @Test
    void getRecordsWithAFilterAnswersTheMatchingRecords() throws Exception {
        // Both conditions must hold: the title ends in " of Europe" and the bounding box meets the
        // box 0,30 to 4,40. Only urn:demo:rec:1 passes, with lower corner -10 35. The Java "\\\""
        // puts escape="\" into the XML.
        Document d = post(getRecords("resultType=\"results\"", "<csw:ElementSetName>brief</csw:ElementSetName>"
            + filter("<ogc:And><ogc:PropertyIsLike wildCard=\"%\" singleChar=\"_\" escape=\"\\\"><ogc:PropertyName>dc:title</ogc:PropertyName>"
                + "<ogc:Literal>% of Europe</ogc:Literal></ogc:PropertyIsLike>"
                + "<ogc:BBOX><ogc:PropertyName>ows:BoundingBox</ogc:PropertyName><gml:Box xmlns:gml=\"http://www.opengis.net/gml\">"
                + "<gml:coordinates>0,30 4,40</gml:coordinates></gml:Box></ogc:BBOX></ogc:And>")));
        assertEquals("1", xpath(d, "//csw:SearchResults/@numberOfRecordsMatched"));
        assertEquals("urn:demo:rec:1", xpath(d, "//csw:SearchResults/csw:BriefRecord/dc:identifier"));
        assertEquals("-10.0 35.0", xpath(d, "//csw:BriefRecord/ows:BoundingBox/ows:LowerCorner"));
        // The brief element set leaves out subject, which summary and full carry.
        assertEquals("0", xpath(d, "count(//csw:BriefRecord/dc:subject)"), "brief has no subject");
    }

    @Test
    void getRecordsPagesSortsAndCountsHits() throws Exception {
        // Shared query: summary records of type dataset, newest modified first; three records
        // match.
        String query = "<csw:ElementSetName>summary</csw:ElementSetName>"
            + filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:type</ogc:PropertyName><ogc:Literal>dataset</ogc:Literal></ogc:PropertyIsEqualTo>")
            + "<ogc:SortBy><ogc:SortProperty><ogc:PropertyName>dct:modified</ogc:PropertyName><ogc:SortOrder>DESC</ogc:SortOrder>"
            + "</ogc:SortProperty></ogc:SortBy>";
        // startPosition 2 with maxRecords 1 returns the second of the three, so nextRecord is 2 +
        // 1 = 3.
        Document d = post(getRecords("resultType=\"results\" startPosition=\"2\" maxRecords=\"1\"", query));
        assertEquals("3", xpath(d, "//csw:SearchResults/@numberOfRecordsMatched"));
        assertEquals("3", xpath(d, "//csw:SearchResults/@nextRecord"));
        assertEquals("Rivers of Europe", xpath(d, "//csw:SummaryRecord/dc:title"));
        assertEquals("2024-03-01", xpath(d, "//csw:SummaryRecord/dct:modified"));
        String resultSet = xpath(d, "//csw:SearchResults/@resultSetId");

        // Position 3 is the last match, so nextRecord drops to 0; the result set id stays the same
        // across the pages.
        d = post(getRecords("resultType=\"results\" startPosition=\"3\" maxRecords=\"1\"", query));
        assertEquals(resultSet, xpath(d, "//csw:SearchResults/@resultSetId"), "the same result set pages on");
        assertEquals("Roads of Canada|0", xpath(d, "//csw:SummaryRecord/dc:title") + "|" + xpath(d, "//csw:SearchResults/@nextRecord"));

        // With no resultType the reply has a count but no records, so it defaults to hits.
        d = post(getRecords("", query));
        assertEquals("3|0", xpath(d, "//csw:SearchResults/@numberOfRecordsMatched") + "|"
            + xpath(d, "count(//csw:SummaryRecord)"), "hits by default");
    }

    @Test
    void uncachedRecordTypesAreReadFromTheRecordTable() throws Exception {
        // Takes the first cached record type out of the shared list and clears the cache, so this
        // request must read csw:Record rows from the table itself.
        java.util.ArrayList cached = WSProperties.getCachedRecordTypes();
        Object entry = cached.remove(0);
        CSWCacheLoader.cleanCache();
        try {
            Document d = post(getRecords("resultType=\"results\"", filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:identifier"
                + "</ogc:PropertyName><ogc:Literal>urn:demo:rec:2</ogc:Literal></ogc:PropertyIsEqualTo>")));
            assertEquals("Lakes of Europe", xpath(d, "//csw:Record/dc:title"));
            // Over rows read straight from the table, no result set id is returned.
            assertEquals("", xpath(d, "//csw:SearchResults/@resultSetId"), "no result set kept over uncached rows");
        } finally {
            // Puts the entry back at the same index and clears again, so the next request rebuilds
            // the cache with the full list.
            cached.add(0, entry);
            CSWCacheLoader.cleanCache();
        }
    }

    @Test
    void aFailedCacheLoadIsNotKept() throws Exception {
        // Starts from an empty cache, so GetCapabilities must load it, and a missing domain table
        // then makes that load fail.
        CSWCacheLoader.cleanCache();
        String caps = "<csw:GetCapabilities " + CSW + "/>";
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            st.execute("alter table MDSYS.CSW_DOMAININFO$ rename to CSW_DOMAININFO_OFF");
            try {
                assertEquals("NoApplicableCode@", exceptionCode(post(caps)));
            } finally {
                // The rename is undone even if the assertion fails, or every later test would hit
                // the failing load.
                st.execute("alter table MDSYS.CSW_DOMAININFO_OFF rename to CSW_DOMAININFO$");
            }
        }
        // A good reply here shows the failed load left nothing cached to block the next try.
        assertEquals("2.0.0", xpath(post(caps), "/csw:Capabilities/@version"), "the next request loads again");
    }

    @Test
    void getRecordsErrors() throws Exception {
        // Each bad part is reported with its own locator: an unknown property, the element set
        // name "all", an unknown type name, and a Beyond operator that holds only a property name.
        assertEquals("InvalidParameterValue@PropertyName", exceptionCode(post(getRecords("",
            filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:nothing</ogc:PropertyName><ogc:Literal>x</ogc:Literal></ogc:PropertyIsEqualTo>")))));
        assertEquals("InvalidParameterValue@ElementSetName",
            exceptionCode(post(getRecords("", "<csw:ElementSetName>all</csw:ElementSetName>"))));
        assertEquals("InvalidParameterValue@typeNames", exceptionCode(post(getRecords("", "").replace("csw:Record", "csw:Other"))));
        assertEquals("InvalidParameterValue@Filter", exceptionCode(post(getRecords("",
            filter("<ogc:Beyond><ogc:PropertyName>ows:BoundingBox</ogc:PropertyName></ogc:Beyond>")))));
    }

    @Test
    void getRecordByIdAnswersTheRecords() throws Exception {
        // Ids are asked for in the order 4 then 2, and the records come back in that order.
        Document d = post("<csw:GetRecordById " + CSW + "><csw:Id>urn:demo:rec:4</csw:Id><csw:Id>urn:demo:rec:2</csw:Id>"
            + "<csw:ElementSetName>full</csw:ElementSetName></csw:GetRecordById>");
        assertEquals("2", xpath(d, "count(/csw:GetRecordByIdResponse/csw:Record)"));
        assertEquals("Gazetteer service", xpath(d, "/csw:GetRecordByIdResponse/csw:Record[1]/dc:title"));
        assertEquals("Water agency", xpath(d, "/csw:GetRecordByIdResponse/csw:Record[2]/dc:creator"));
    }

    @Test
    void harvestAnswersAnExceptionReport() throws Exception {
        // Harvest is answered with an exception report naming the operation.
        assertEquals("OperationNotSupported@Harvest", exceptionCode(post("<csw:Harvest " + CSW
            + "><csw:Source>http://example.com/records.xml</csw:Source><csw:ResourceType>csw:Record</csw:ResourceType></csw:Harvest>")));
    }

    @Test
    void aChangedRecordShowsOnceTheSyncThreadHasRun() throws Exception {
        String byId = "<csw:GetRecordById " + CSW + "><csw:Id>urn:demo:rec:3</csw:Id></csw:GetRecordById>";
        assertEquals("Roads of Canada", xpath(post(byId), "//dc:title"));
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            Thread.sleep(5);
            // The trigger on CSW200_RECORDS logs this update, but the cache keeps serving the old
            // title until a sync pass reads the log.
            st.executeUpdate("update CSW200_RECORDS set TITLE = 'Roads and tracks of Canada' where IDENTIFIER = 'urn:demo:rec:3'");
            assertEquals("Roads of Canada", xpath(post(byId), "//dc:title"), "from the cache until the sync");
            sync();
            assertEquals("Roads and tracks of Canada", xpath(post(byId), "//dc:title"));
            // Restores the title and syncs again, so later tests see the original record.
            st.executeUpdate("update CSW200_RECORDS set TITLE = 'Roads of Canada' where IDENTIFIER = 'urn:demo:rec:3'");
            sync();
        }
    }

    @Test
    void syncThreadReloadsTheRowsOfEachLogRow() throws Exception {
        // Makes sure the cache is loaded before the log is written by hand.
        post("<csw:GetCapabilities " + CSW + "/>");
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            // changes not logged by the trigger, then one log row per changed row
            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                try (java.sql.ResultSet rs = st.executeQuery("select _ROWID_ from CSW200_RECORDS where IDENTIFIER = 'urn:demo:rec:" + (i + 1) + "'")) {
                    rs.next();
                    ids[i] = rs.getString(1);
                }
            }
            Thread.sleep(5);
            // With the trigger dropped, the update below writes no log row, so only the hand-made
            // rows can bring it into the cache.
            st.executeUpdate("drop trigger CSW200_RECORDS_LOG");
            try {
                st.executeUpdate("update CSW200_RECORDS set FORMAT = 'text/csv' where IDENTIFIER in ('urn:demo:rec:1', 'urn:demo:rec:2')");
                // One log row per changed row, each holding a one-element array with that row's
                // id.
                for (String id : ids)
                    st.execute("insert into MDSYS.CSW_RECORDTABLEUPDATED$ values ('http://www.opengis.net/cat/csw', 'Record', "
                        + "LOCALTIMESTAMP, ARRAY['" + id + "'])");
                sync();
                Document d = post(getRecords("resultType=\"results\"", "<csw:ElementSetName>summary</csw:ElementSetName>"
                    + filter("<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:format</ogc:PropertyName><ogc:Literal>text/csv</ogc:Literal></ogc:PropertyIsEqualTo>")));
                assertEquals("2", xpath(d, "//csw:SearchResults/@numberOfRecordsMatched"), "both logged rows reloaded");
                // The sync pass also empties the log table it has read.
                assertEquals("0", String.valueOf(count(st, "select count(*) from MDSYS.CSW_RECORDTABLEUPDATED$")));
            } finally {
                st.executeUpdate("update CSW200_RECORDS set FORMAT = 'application/x-shapefile' where IDENTIFIER in ('urn:demo:rec:1', 'urn:demo:rec:2')");
                // Recreates the trigger, then adds one log row without row ids and syncs, so the
                // restored formats reach the cache before later tests.
                st.executeUpdate("create trigger CSW200_RECORDS_LOG after insert, update, delete on CSW200_RECORDS "
                    + "call 'standin.db.csw200.RecordTableLog'");
                st.execute("insert into MDSYS.CSW_RECORDTABLEUPDATED$ values ('http://www.opengis.net/cat/csw', 'Record', LOCALTIMESTAMP, null)");
                sync();
            }
        }
    }

    @Test
    void syncThreadReloadsDomainsTypesAndCapabilities() throws Exception {
        String domain = "<csw:GetDomain " + CSW + "><csw:PropertyName>dc:type</csw:PropertyName></csw:GetDomain>";
        String caps = "<csw:GetCapabilities " + CSW + "/>";
        assertEquals("dataset,service", values(post(domain), "csw:PropertyName='dc:type'"));
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            Thread.sleep(5);
            // Three kinds of change, each logged in its own table: a new dc:type value, a changed
            // capabilities template marked by its timestamp, and a record view map change that
            // moves ABSTRACT to dc:description in the brief set.
            st.execute("insert into MDSYS.CSW_DOMAININFO$ values (1, 'dc:type', 3, 'collection')");
            st.execute("insert into MDSYS.CSW_RECORDDOMAINUPDATED$ values (1, LOCALTIMESTAMP)");
            st.execute("update MDSYS.CSW_CAPABILITIESINFO$ set LASTCAPABILITYINFOUPDTS = LOCALTIMESTAMP, "
                + "CAPABILITIESINFOTMPL = replace(CAPABILITIESINFOTMPL, 'Spatial Catalogue Service', 'Catalogue')");
            st.execute("update MDSYS.CSW_RECORDVIEWMAP$ set TAGNAME = 'dc:description', TAGNSURL = 'http://purl.org/dc/elements/1.1/', ELEMENTSET = 'brief' where COLUMNNAME = 'ABSTRACT'");
            st.execute("insert into MDSYS.CSW_RECORDTABLEMDUPDATED$ values ('http://www.opengis.net/cat/csw', 'Record', LOCALTIMESTAMP)");
            try {
                sync();
                assertEquals("dataset,service,collection", values(post(domain), "csw:PropertyName='dc:type'"));
                assertEquals("Catalogue", xpath(post(caps), "//ows:ServiceIdentification/ows:Title"));
                // Record 4's abstract now shows in its brief record under the tag the changed view
                // map gives.
                assertEquals("Place names lookup", xpath(post("<csw:GetRecordById " + CSW + "><csw:Id>urn:demo:rec:4</csw:Id>"
                    + "<csw:ElementSetName>brief</csw:ElementSetName></csw:GetRecordById>"), "//csw:BriefRecord/dc:description"));
                // Both update log tables must be emptied by the pass; the sum of the two counts is
                // compared as a string.
                assertEquals("0", String.valueOf(count(st, "select count(*) from MDSYS.CSW_RECORDDOMAINUPDATED$")
                    + count(st, "select count(*) from MDSYS.CSW_RECORDTABLEMDUPDATED$")));
            } finally {
                Thread.sleep(5);
                // Each change is undone and logged the same way, then synced, so later tests see
                // the first domain, title and tags.
                st.execute("delete from MDSYS.CSW_DOMAININFO$ where DOMAINVALUE = 'collection'");
                st.execute("insert into MDSYS.CSW_RECORDDOMAINUPDATED$ values (1, LOCALTIMESTAMP)");
                st.execute("update MDSYS.CSW_CAPABILITIESINFO$ set LASTCAPABILITYINFOUPDTS = LOCALTIMESTAMP, "
                    + "CAPABILITIESINFOTMPL = replace(CAPABILITIESINFOTMPL, '>Catalogue<', '>Spatial Catalogue Service<')");
                st.execute("update MDSYS.CSW_RECORDVIEWMAP$ set TAGNAME = 'dct:abstract', TAGNSURL = 'http://purl.org/dc/terms/', ELEMENTSET = 'summary' where COLUMNNAME = 'ABSTRACT'");
                st.execute("insert into MDSYS.CSW_RECORDTABLEMDUPDATED$ values ('http://www.opengis.net/cat/csw', 'Record', LOCALTIMESTAMP)");
                sync();
            }
        }
    }

    @Test
    void moreLogRowsThanMaxRowsAreDeletedThroughIsRowIdIn() throws Exception {
        post("<csw:GetCapabilities " + CSW + "/>");
        try (Connection c = StandInDatabase.getConnection(); Statement st = c.createStatement()) {
            // Adds 101 rows to each of two log tables, for a domain id and a record type the cache
            // does not have; one pass must still delete them all.
            st.execute("insert into MDSYS.CSW_RECORDDOMAINUPDATED$ select 99, LOCALTIMESTAMP from SYSTEM_RANGE(1, 101)");
            st.execute("insert into MDSYS.CSW_RECORDTABLEMDUPDATED$ select 'urn:none', 'None', LOCALTIMESTAMP from SYSTEM_RANGE(1, 101)");
            sync();
            assertEquals(0, count(st, "select count(*) from MDSYS.CSW_RECORDDOMAINUPDATED$")
                + count(st, "select count(*) from MDSYS.CSW_RECORDTABLEMDUPDATED$"));
        }
    }

    /**
     * Reads the first column of the first row. Only the ResultSet is closed, so the caller's
     * Statement can be used again.
     */
    static int count(Statement st, String sql) throws Exception {
        try (java.sql.ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** One pass of the running cache's sync thread. */
    static void sync() {
        // The cache is found by the id held in the CSW_CACHE_ID property. writeCSWCache runs on
        // the calling thread with the cache's own connection, so the assertions that follow see
        // its result.
        String id = WSProperties.getProperty("CSW_CACHE_ID");
        CSWCacheLoader.getCacheRefreshThread(id).writeCSWCache(CSWCacheLoader.getCache(id), CSWCacheLoader.getCacheConnection(id));
    }
}
