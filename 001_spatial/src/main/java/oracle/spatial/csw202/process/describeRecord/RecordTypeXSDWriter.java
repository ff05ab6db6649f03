/*
 * Streams the csw:DescribeRecordResponse document through the response's XMLStreamWriter,
 * embedding the given schema text as raw bytes, then closes the writer.
 */
package oracle.spatial.csw202.process.describeRecord;

import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Constants;

/**
 * Writes csw:DescribeRecordResponse with the schema of a record type as its csw:SchemaComponent.
 */
public class RecordTypeXSDWriter
{
  public void writeXSD(String xsd, String targetNamespace, CSWResponseInterface response) throws Exception
  {
    XMLStreamWriter w = response.getXMLStreamWriter();
    // The prefix is bound before the first element, and writeNamespace then declares xmlns:csw on
    // the root.
    w.setPrefix("csw", Constants.CSW_2_0_2);
    w.writeStartElement("csw", "DescribeRecordResponse", Constants.CSW_2_0_2);
    w.writeNamespace("csw", Constants.CSW_2_0_2);
    // A null xsd yields an empty DescribeRecordResponse; a null targetNamespace only drops that
    // attribute.
    if (xsd != null) {
      w.writeStartElement("csw", "SchemaComponent", Constants.CSW_2_0_2);
      if (targetNamespace != null)
        w.writeAttribute("targetNamespace", targetNamespace);
      w.writeAttribute("schemaLanguage", "http://www.w3.org/XML/Schema");
      // Attributes must all be written before this raw fragment, which is encoded as UTF-8.
      response.writeXMLFragment(xsd.getBytes(StandardCharsets.UTF_8));
      w.writeEndElement();
    }
    w.writeEndElement();
    // Called last, so nothing should be written to this response afterwards.
    response.closeWriter();
  }
}
