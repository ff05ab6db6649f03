/*
 * Collects records of the three GetRecords kinds in one list and marshals them, in the order
 * added, as the children of csw:GetRecordByIdResponse.
 */
package oracle.spatial.csw202.beans.getRecordById;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;
import oracle.spatial.csw202.util.Constants;

/**
 * csw:GetRecordByIdResponse: the records found.
 */
@XmlRootElement(name = "GetRecordByIdResponse", namespace = Constants.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = Constants.CSW_2_0_2)
public class GetRecordByIdResponseV202 implements CSWResponse
{
  @XmlElements({ @XmlElement(name = "BriefRecord", namespace = Constants.CSW_2_0_2, type = GetRecordsResponseV202.BriefRecord.class),
      @XmlElement(name = "SummaryRecord", namespace = Constants.CSW_2_0_2, type = GetRecordsResponseV202.SummaryRecord.class),
      @XmlElement(name = "Record", namespace = Constants.CSW_2_0_2, type = GetRecordsResponseV202.Record.class) })
  private List<GetRecordsResponseV202.AbstractRecord> records = new ArrayList<GetRecordsResponseV202.AbstractRecord>();

  public void addBriefRecord(GetRecordsResponseV202.BriefRecord record)
  {
    records.add(record);
  }

  public void addSummaryRecord(GetRecordsResponseV202.SummaryRecord record)
  {
    records.add(record);
  }

  public void addRecord(GetRecordsResponseV202.Record record)
  {
    records.add(record);
  }
}
