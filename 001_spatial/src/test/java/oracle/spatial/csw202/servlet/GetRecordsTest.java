/*
 * Runs GetRecords and GetRecordById against five demo records, rec-1 to rec-5. Most requests are
 * XML POSTs built by getRecords, and some are the equivalent key-value GET. Assertions compare
 * dc:identifier values in document order, which checks both which records a filter selects and the
 * order SortBy imposes. The tests also cover element sets, paging counters, the validate
 * acknowledgement and the exception codes for bad parameters.
 */
package oracle.spatial.csw202.servlet;

import static oracle.spatial.csw202.servlet.CswFixture.CSW;
import static oracle.spatial.csw202.servlet.CswFixture.exceptionCode;
import static oracle.spatial.csw202.servlet.CswFixture.get;
import static oracle.spatial.csw202.servlet.CswFixture.post;
import static oracle.spatial.csw202.servlet.CswFixture.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import testsupport.Http;

/** CSW 2.0.2 GetRecords and GetRecordById on the demo records of the stand-in database. */
class GetRecordsTest {
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String OGC = "http://www.opengis.net/ogc";

    /**
     * Builds a one-query GetRecords on csw:Record, with attributes pasted raw into the root tag. A
     * null filter omits csw:Constraint, which is otherwise declared as filter version 1.1.0.
     * sortBy is "property ORDER" split on one space, so a value without a space throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String getRecords(String attributes, String esn, String filter, String sortBy) {
        return "<csw:GetRecords xmlns:csw='" + CSW + "' xmlns:ogc='" + OGC + "' xmlns:gml='http://www.opengis.net/gml'"
                + " service='CSW' version='2.0.2' " + attributes + ">\n  <csw:Query typeNames='csw:Record'>\n"
                + "    <csw:ElementSetName>" + esn + "</csw:ElementSetName>\n"
                + (filter == null ? "" : "    <csw:Constraint version='1.1.0'>\n      <ogc:Filter>\n        " + filter
                        + "\n      </ogc:Filter>\n    </csw:Constraint>\n")
                + (sortBy == null ? "" : "    <ogc:SortBy><ogc:SortProperty><ogc:PropertyName>" + sortBy.split(" ")[0]
                        + "</ogc:PropertyName><ogc:SortOrder>" + sortBy.split(" ")[1] + "</ogc:SortOrder></ogc:SortProperty></ogc:SortBy>\n")
                + "  </csw:Query>\n</csw:GetRecords>";
    }

    /**
     * Matches titles containing Water; the Java escape leaves a single backslash as escapeChar.
     * The tests below show that rec-1 and rec-5 match it.
     */
    private static final String LIKE_WATER = "<ogc:PropertyIsLike wildCard='%' singleChar='_' escapeChar='\\'>"
            + "<ogc:PropertyName>dc:title</ogc:PropertyName><ogc:Literal>%Water%</ogc:Literal></ogc:PropertyIsLike>";
    /**
     * A box from 9 49 to 13 53 in EPSG:4326; the sorted test below shows that rec-4 and rec-1 fall
     * in it.
     */
    private static final String BBOX = "<ogc:BBOX><ogc:PropertyName>ows:BoundingBox</ogc:PropertyName>"
            + "<gml:Envelope srsName='EPSG:4326'><gml:lowerCorner>9 49</gml:lowerCorner><gml:upperCorner>13 53</gml:upperCorner>"
            + "</gml:Envelope></ogc:BBOX>";

    /**
     * Collects every dc:identifier in document order, which is the order in which the records were
     * returned.
     */
    private static List<String> identifiers(Document d) {
        List<String> ids = new ArrayList<>();
        NodeList n = d.getElementsByTagNameNS(DC, "identifier");
        for (int i = 0; i < n.getLength(); i++)
            ids.add(n.item(i).getTextContent());
        return ids;
    }

    /**
     * Returns the first csw:SearchResults, which carries the matched, returned and nextRecord
     * counters.
     */
    private static Element searchResults(Document d) {
        return (Element) d.getElementsByTagNameNS(CSW, "SearchResults").item(0);
    }

    @Test
    void elementSetsSelectTheirElements() throws Exception {
        // Brief records carry a title and a bounding box but no subject.
        Document brief = xml(post(getRecords("resultType='results'", "brief", null, null)));
        assertEquals(5, brief.getElementsByTagNameNS(CSW, "BriefRecord").getLength());
        assertEquals(5, brief.getElementsByTagNameNS(DC, "title").getLength());
        assertEquals(0, brief.getElementsByTagNameNS(DC, "subject").getLength());
        assertEquals(5, brief.getElementsByTagNameNS("http://www.opengis.net/ows", "BoundingBox").getLength());

        // Summary records, requested here by key-value, add subject but still have no date.
        Document summary = xml(get("service", "CSW", "version", "2.0.2", "request", "GetRecords", "typeNames", "csw:Record",
                "resultType", "results", "ElementSetName", "summary"));
        assertEquals(5, summary.getElementsByTagNameNS(CSW, "SummaryRecord").getLength());
        assertEquals(5, summary.getElementsByTagNameNS(DC, "subject").getLength());
        assertEquals(0, summary.getElementsByTagNameNS(DC, "date").getLength());

        Document full = xml(post(getRecords("resultType='results'", "full", null, null)));
        // Counting local name Record excludes BriefRecord and SummaryRecord, since the match is on
        // the whole local name. Full records add date and echo the set name in elementSet.
        assertEquals(5, full.getElementsByTagNameNS(CSW, "Record").getLength());
        assertEquals(5, full.getElementsByTagNameNS(DC, "date").getLength());
        assertEquals("full", searchResults(full).getAttribute("elementSet"));
    }

    @Test
    void pagingCountsAndNextRecord() throws Exception {
        // Worked paging: startPosition 1 with maxRecords 2 returns records 1 and 2 of 5, so
        // nextRecord is 1 + 2 = 3.
        Element sr = searchResults(xml(post(getRecords("resultType='results' startPosition='1' maxRecords='2'", "brief", null, null))));
        assertEquals("5", sr.getAttribute("numberOfRecordsMatched"));
        assertEquals("2", sr.getAttribute("numberOfRecordsReturned"));
        assertEquals("3", sr.getAttribute("nextRecord"));
        // Starting at 5 leaves one record to return, and nextRecord 0 marks that nothing follows.
        sr = searchResults(xml(get("service", "CSW", "version", "2.0.2", "request", "GetRecords", "typeNames", "csw:Record",
                "resultType", "results", "ElementSetName", "brief", "startPosition", "5", "maxRecords", "2")));
        assertEquals("1", sr.getAttribute("numberOfRecordsReturned"));
        assertEquals("0", sr.getAttribute("nextRecord"));
        // resultType hits reports only the match count, 2 for the Water title filter, with no
        // record elements.
        Document hits = xml(post(getRecords("resultType='hits'", "brief", LIKE_WATER, null)));
        assertEquals("2", searchResults(hits).getAttribute("numberOfRecordsMatched"));
        assertEquals("0", searchResults(hits).getAttribute("numberOfRecordsReturned"));
        assertEquals(0, hits.getElementsByTagNameNS(CSW, "BriefRecord").getLength());
    }

    @Test
    void filtersSelectExactlyTheMatchingRecordsInSortOrder() throws Exception {
        String equal = "<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:identifier</ogc:PropertyName><ogc:Literal>rec-2</ogc:Literal>"
                + "</ogc:PropertyIsEqualTo>";
        // PropertyIsEqualTo on dc:identifier selects exactly rec-2.
        assertEquals(List.of("rec-2"), identifiers(xml(post(getRecords("resultType='results'", "brief", equal, null)))));
        // Ascending title order puts rec-5 before rec-1. The box matches in descending date order
        // give rec-4 before rec-1.
        assertEquals(List.of("rec-5", "rec-1"),
                identifiers(xml(post(getRecords("resultType='results'", "brief", LIKE_WATER, "dc:title ASC")))));
        assertEquals(List.of("rec-4", "rec-1"),
                identifiers(xml(post(getRecords("resultType='results'", "brief", BBOX, "dc:date DESC")))));
        // And keeps only rec-1, the one record in both the title results and the box results. Not
        // of the title filter leaves rec-2 to rec-4.
        assertEquals(List.of("rec-1"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:And>" + LIKE_WATER + BBOX + "</ogc:And>", null)))));
        assertEquals(List.of("rec-2", "rec-3", "rec-4"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:Not>" + LIKE_WATER + "</ogc:Not>", "dc:identifier ASC")))));
        // matchCase repeats the predicate of two terms with both its values
        assertEquals(List.of("rec-1"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                LIKE_WATER.replace("wildCard", "matchCase='true' wildCard").replace("%Water%", "%Water%Quality%"), null)))));
        // the same filter as a key-value request
        Document d = xml(get("service", "CSW", "version", "2.0.2", "request", "GetRecords", "typeNames", "csw:Record",
                "resultType", "results", "ElementSetName", "brief", "CONSTRAINTLANGUAGE", "FILTER",
                "CONSTRAINT_LANGUAGE_VERSION", "1.1.0", "CONSTRAINT", "<ogc:Filter>" + LIKE_WATER + "</ogc:Filter>",
                "SORTBY", "dc:title:D"));
        // SORTBY dc:title:D sorts descending, turning the ascending POST result rec-5, rec-1 into
        // rec-1, rec-5. The CONSTRAINT value holds the whole ogc:Filter as XML text.
        assertEquals(List.of("rec-1", "rec-5"), identifiers(d));
    }

    @Test
    void comparisonFormsOfTheFilter() throws Exception {
        // an indented PropertyIsNull, a date comparison, a case-blind inequality, and two literals
        assertEquals(5, identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsNull>\n  <ogc:PropertyName>dc:relation</ogc:PropertyName>\n</ogc:PropertyIsNull>", null)))).size());
        // Dates after 2011-01-01 select rec-3 to rec-5 and leave out rec-1 and rec-2.
        assertEquals(List.of("rec-3", "rec-4", "rec-5"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsGreaterThan><ogc:PropertyName>dc:date</ogc:PropertyName><ogc:Literal>2011-01-01</ogc:Literal>"
                + "</ogc:PropertyIsGreaterThan>", null)))));
        // Only rec-4 differs from DATASET, so the other four types equal it once case is ignored.
        assertEquals(List.of("rec-4"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsNotEqualTo><ogc:PropertyName>dc:type</ogc:PropertyName><ogc:Literal>DATASET</ogc:Literal>"
                + "</ogc:PropertyIsNotEqualTo>", null)))));
        // Comparing two literals, a below b, holds for every record, so all five are returned.
        assertEquals(5, identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsLessThan><ogc:Literal>a</ogc:Literal><ogc:Literal>b</ogc:Literal></ogc:PropertyIsLessThan>", null))))
                .size());
    }

    @Test
    void betweenSelectsTheDatesWithinTheBounds() throws Exception {
        // The bounds 2009-01-01 and 2016-12-31 exclude rec-1 and rec-5. Taken with the
        // greater-than case above, this places rec-2's date between 2009-01-01 and 2011-01-01.
        assertEquals(List.of("rec-2", "rec-3", "rec-4"), identifiers(xml(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsBetween><ogc:PropertyName>dc:date</ogc:PropertyName><ogc:LowerBoundary><ogc:Literal>2009-01-01"
                + "</ogc:Literal></ogc:LowerBoundary><ogc:UpperBoundary><ogc:Literal>2016-12-31</ogc:Literal></ogc:UpperBoundary>"
                + "</ogc:PropertyIsBetween>", null)))));
    }

    @Test
    void validateAnswersTheAcknowledgement() throws Exception {
        // resultType validate answers an Acknowledgement that echoes the request, filter included,
        // instead of returning records.
        Document d = xml(post(getRecords("resultType='validate'", "brief", LIKE_WATER, null)));
        assertEquals("Acknowledgement", d.getDocumentElement().getLocalName());
        assertEquals(1, d.getElementsByTagNameNS(CSW, "EchoedRequest").getLength());
        assertEquals(1, d.getElementsByTagNameNS(OGC, "PropertyIsLike").getLength());
    }

    @Test
    void getRecordByIdAnswersEachId() throws Exception {
        // Id takes a comma-separated list, and the identifiers come back in the order asked, each
        // as a SummaryRecord.
        Document d = xml(get("service", "CSW", "version", "2.0.2", "request", "GetRecordById", "Id", "rec-1,rec-3",
                "ElementSetName", "summary"));
        assertEquals("GetRecordByIdResponse", d.getDocumentElement().getLocalName());
        assertEquals(List.of("rec-1", "rec-3"), identifiers(d));
        assertEquals(2, d.getElementsByTagNameNS(CSW, "SummaryRecord").getLength());
        // The XML form sends one csw:Id with the full element set.
        d = xml(post("<csw:GetRecordById xmlns:csw='" + CSW + "' service='CSW' version='2.0.2'><csw:Id>rec-4</csw:Id>"
                + "<csw:ElementSetName>full</csw:ElementSetName></csw:GetRecordById>"));
        assertEquals(List.of("rec-4"), identifiers(d));
    }

    @Test
    void invalidParametersAnswerExceptionReports() throws Exception {
        // An unknown ElementSetName fails with status 400 and InvalidParameterValue, in POST and
        // in key-value form alike.
        Http.Response r = post(getRecords("resultType='results'", "everything", null, null));
        assertEquals(400, r.status);
        assertEquals("InvalidParameterValue", exceptionCode(r));
        assertEquals("InvalidParameterValue", exceptionCode(get("service", "CSW", "version", "2.0.2", "request", "GetRecordById",
                "Id", "rec-1", "ElementSetName", "all")));
        // Combines an equality without a literal, an unknown ogc element and constraint version
        // 1.0.0 in one request, which as a whole must be rejected with InvalidParameterValue.
        assertEquals("InvalidParameterValue", exceptionCode(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:title</ogc:PropertyName></ogc:PropertyIsEqualTo><ogc:Unknown/>", null)
                .replace("version='1.1.0'", "version='1.0.0'"))));
        // A bare key-value GetRecords with no query parameters gives MissingParameterValue.
        assertEquals("MissingParameterValue", exceptionCode(get("service", "CSW", "version", "2.0.2", "request", "GetRecords")));
        // a property name is one path, not a list of them
        assertEquals("InvalidParameterValue", exceptionCode(post(getRecords("resultType='results'", "brief",
                "<ogc:PropertyIsEqualTo><ogc:PropertyName>dc:title, dc:subject</ogc:PropertyName><ogc:Literal>water</ogc:Literal>"
                + "</ogc:PropertyIsEqualTo>", null))));
    }
}
