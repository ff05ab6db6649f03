/*
 * Holds the GetRecordById parameters unchanged in final fields and routes itself to
 * GetRecordByIdProcessorV202, which reads them back through the getters.
 */
package oracle.spatial.csw202.beans.getRecordById;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecordById.GetRecordByIdProcessorV202;

/**
 * A GetRecordById request: the record identifiers and the element set, schema and format of the
 * answer.
 */
public class GetRecordByIdRequestV202 implements CSWRequest
{
  /**
   * The identifier array is kept as passed and getId returns the same array; nothing here checks
   * for null or for an empty array.
   */
  private final String[] id;
  private final String elementSetName;
  private final String outputSchema;
  private final String outputFormat;

  /**
   * All arguments are stored without checks, so any of them may be null.
   */
  public GetRecordByIdRequestV202(String[] id, String elementSetName, String outputSchema, String outputFormat)
  {
    this.id = id;
    this.elementSetName = elementSetName;
    this.outputSchema = outputSchema;
    this.outputFormat = outputFormat;
  }

  public String[] getId()
  {
    return id;
  }

  public String getElementSetName()
  {
    return elementSetName;
  }

  public String getOutputSchema()
  {
    return outputSchema;
  }

  public String getOutputFormat()
  {
    return outputFormat;
  }

  /**
   * Looks up GetRecordByIdProcessorV202.getInstance on every call.
   */
  public Processor getRequestProcessor()
  {
    return GetRecordByIdProcessorV202.getInstance();
  }
}
