/*
 * Builds one page of GetRecords results: the caller sets the timestamp and the counts, then adds
 * records to the live list from getRecords. Marshalling writes SearchStatus, then SearchResults
 * with the records inside, and never derives any count itself.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWResponse;

import org.w3c.dom.Element;

/**
 * csw:GetRecordsResponse: the search status, the counts and the records of one result page.
 */
@XmlRootElement(name = "GetRecordsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "searchStatus", "searchResults" })
public class GetRecordsResponseV202 implements CSWResponse
{
  @XmlAttribute
  private String version = "2.0.2";
  // Both sections are created eagerly, so both elements are always written, even before any setter
  // is called.
  @XmlElement(name = "SearchStatus")
  private SearchStatus searchStatus = new SearchStatus();
  @XmlElement(name = "SearchResults")
  private SearchResults searchResults = new SearchResults();

  public void setTimestamp(String timestamp)
  {
    searchStatus.timestamp = timestamp;
  }

  // Values are stored as given: returned is not compared with the size of the record list, nor
  // nextRecord with matched, so the caller must keep them consistent.
  public void setSearchResults(int matched, int returned, int nextRecord, String elementSet, String recordSchema)
  {
    searchResults.numberOfRecordsMatched = matched;
    searchResults.numberOfRecordsReturned = returned;
    searchResults.nextRecord = nextRecord;
    searchResults.elementSet = elementSet;
    searchResults.recordSchema = recordSchema;
  }

  // Returns the live list; the records added here are exactly the ones that get marshalled.
  public List<AbstractRecord> getRecords()
  {
    return searchResults.records;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  static class SearchStatus
  {
    @XmlAttribute
    private String timestamp;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  static class SearchResults
  {
    /**
     * Primitive ints, so these three attributes are always written, as 0 when never set.
     */
    @XmlAttribute
    private int numberOfRecordsMatched;
    @XmlAttribute
    private int numberOfRecordsReturned;
    @XmlAttribute
    private int nextRecord;
    @XmlAttribute
    private String elementSet;
    @XmlAttribute
    private String recordSchema;
    /**
     * The element name follows each record's class: BriefRecord, SummaryRecord or Record.
     */
    @XmlElements({ @XmlElement(name = "BriefRecord", type = BriefRecord.class),
        @XmlElement(name = "SummaryRecord", type = SummaryRecord.class),
        @XmlElement(name = "Record", type = Record.class) })
    private List<AbstractRecord> records = new ArrayList<AbstractRecord>();
  }

  /**
   * A record: the elements (dc:, dct:, ows:) that its element set selects.
   */
  @XmlTransient
  @XmlAccessorType(XmlAccessType.FIELD)
  public static abstract class AbstractRecord
  {
    @XmlAnyElement
    private List<Element> elements = new ArrayList<Element>();

    public void addElement(Element element)
    {
      elements.add(element);
    }
  }

  // Empty subclasses exist only so that the element name can be chosen by type.
  public static class BriefRecord extends AbstractRecord
  {
  }

  public static class SummaryRecord extends AbstractRecord
  {
  }

  public static class Record extends AbstractRecord
  {
  }
}
