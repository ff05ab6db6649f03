/*
 * Holds the DescribeRecord parameters unchanged in final fields and routes itself to
 * DescribeRecordProcessorV202, which reads them back through the getters.
 */
package oracle.spatial.csw202.beans.describeRecord;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.describeRecord.DescribeRecordProcessorV202;

/**
 * A DescribeRecord request: the type names asked for, their namespaces, the output format and the
 * schema language.
 */
public class DescribeRecordRequestV202 implements CSWRequest
{
  /**
   * Kept as passed, not copied; getTypeNameArray returns this same array, so a caller changing its
   * elements changes the request.
   */
  private final String[] typeNameArray;
  private final String NAMESPACE;
  private final String outputFormat;
  private final String schemaLanguage;

  /**
   * No argument is checked; any of them may be null and is then returned as null.
   */
  public DescribeRecordRequestV202(String[] typeNameArray, String namespace, String outputFormat, String schemaLanguage)
  {
    this.typeNameArray = typeNameArray;
    this.NAMESPACE = namespace;
    this.outputFormat = outputFormat;
    this.schemaLanguage = schemaLanguage;
  }

  public String[] getTypeNameArray()
  {
    return typeNameArray;
  }

  public String getNAMESPACE()
  {
    return NAMESPACE;
  }

  public String getOutputFormat()
  {
    return outputFormat;
  }

  public String getSchemaLanguage()
  {
    return schemaLanguage;
  }

  /**
   * Asks DescribeRecordProcessorV202.getInstance on every call instead of keeping a processor in a
   * field.
   */
  public Processor getRequestProcessor()
  {
    return DescribeRecordProcessorV202.getInstance();
  }
}
