/*
 * Builds a GetRecords answer from the full list of matching documents. It stamps the current UTC
 * time, and unless the result type is hits it fills one page of record beans. It then reports the
 * total, the number returned and the one-based position of the next page. createResponse passes
 * the page bounds and the element set name to iterateRecords, which picks the bean type for each
 * document and copies the root's child elements into it. The records list is only read.
 */
package oracle.spatial.csw202.process.getRecords;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the GetRecords response from the records that matched: one page of them, with the
 * counts and the position of the next page.
 */
public class CreateResponse
{
  /**
   * @param elementSetName brief, summary or full; null in ElementName mode
   * @param startPosition zero-based position of the first record of the page
   */
  public static CSWResponse createResponse(String elementSetName, String[] elementName, String resultType, List<Document> records,
      int maxRecords, int startPosition) throws OWSException
  {
    GetRecordsResponseV202 response = new GetRecordsResponseV202();
    // SimpleDateFormat is not thread-safe, so a new one is made on each call; the literal 'Z' is
    // only correct because the zone is set to UTC next.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    response.setTimestamp(f.format(new Date()));

    // For hits the record list stays empty, so returned is 0 and only the counts are reported.
    if (!Constants.RESULTTYPE_HITS.equalsIgnoreCase(resultType)) {
      try {
        // elementSetName != null selects element-set mode; with null every document becomes a full
        // Record.
        iterateRecords(response.getRecords(), records, elementName, elementSetName != null, elementSetName, maxRecords, startPosition);
      } catch (SQLException e) {
        throw ExceptionHandler.generateException(e);
      }
    }
    int returned = response.getRecords().size();
    // nextRecord is one-based: with startPosition 10, 5 returned and 20 records it is 16. When the
    // page reaches the end it is 0. For hits returned is 0, so with 20 records and start 0 it is
    // 1.
    int nextRecord = startPosition + returned < records.size() ? startPosition + returned + 1 : 0;
    response.setSearchResults(records.size(), returned, nextRecord, elementSetName, Constants.OUTPUTSCHEMA_DCMI_NAMESPACE);
    return response;
  }

  /**
   * Adds to out a record bean for each of the count documents from start on: BriefRecord,
   * SummaryRecord or Record after the element set name, Record in ElementName mode. Each bean
   * holds the elements under the document's root.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static void iterateRecords(List out, List<Document> records, String[] elementNames, boolean elementSetFlag,
      String elementSetName, int count, int start) throws SQLException
  {
    // The sum is taken in long so that a count such as Integer.MAX_VALUE cannot overflow; end is
    // capped at the list size, e.g. start 18, count 10 and 20 records give end 20.
    int end = (int) Math.min((long) start + count, records.size());
    // A negative start is read as 0; a start at or past end adds nothing.
    for (int i = Math.max(start, 0); i < end; i++) {
      GetRecordsResponseV202.AbstractRecord record;
      // Names are compared ignoring case; any other name, such as full, gives a Record.
      if (elementSetFlag && "brief".equalsIgnoreCase(elementSetName))
        record = new GetRecordsResponseV202.BriefRecord();
      else if (elementSetFlag && "summary".equalsIgnoreCase(elementSetName))
        record = new GetRecordsResponseV202.SummaryRecord();
      else
        record = new GetRecordsResponseV202.Record();
      Element root = records.get(i).getDocumentElement();
      // Only element children are copied; text, comments and processing instructions under the
      // root are skipped.
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element)
          record.addElement((Element) n);
      out.add(record);
    }
  }
}
