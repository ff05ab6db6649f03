/*
 * Abstracts the output of one CSW request: handlers set the status and content type, write through
 * an XML stream writer or as raw bytes, and can query the service URL and whether the exchange is
 * SOAP.
 */
package oracle.spatial.csw202.servlet;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public abstract interface CSWResponseInterface
{
  public abstract void setStatus(int statusCode);

  public abstract void setContentType(String contentType);

  public abstract XMLStreamWriter getXMLStreamWriter();

  public abstract void closeWriter()
    throws XMLStreamException;

  public abstract void write(byte[] buffer)
    throws IOException;

  public abstract void writeXMLFragment(byte[] buffer)
    throws XMLStreamException;

  public abstract boolean isSOAP();

  public abstract String getServiceURL();
}
