/*
 * Builds the csw:Acknowledgement answer: the caller sets a timestamp string and the request, and
 * the request is marshalled again inside EchoedRequest.
 */
package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.spatial.csw202.beans.CSWResponse;

/**
 * csw:Acknowledgement, the answer to a GetRecords request with resultType validate: the time of
 * the answer and the request echoed.
 */
@XmlRootElement(name = "Acknowledgement")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetRecordsResponseAck implements CSWResponse
{
  @XmlAttribute
  private String timeStamp;

  /**
   * Created eagerly, so EchoedRequest is written even when setRequest was never called.
   */
  @XmlElement(name = "EchoedRequest")
  private EchoedRequest echoedRequest = new EchoedRequest();

  public void setTimeStamp(String timeStamp)
  {
    this.timeStamp = timeStamp;
  }

  public void setRequest(GetRecordsRequestV202 request)
  {
    echoedRequest.request = request;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  static class EchoedRequest
  {
    @XmlElementRef
    private GetRecordsRequestV202 request;
  }
}
