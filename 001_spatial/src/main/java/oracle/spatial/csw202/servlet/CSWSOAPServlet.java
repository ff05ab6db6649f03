/*
 * Serves CSW requests sent by POST as SOAP. The body stream goes to CSWHandler with a response
 * wrapper that sets the SOAP content type and opens the Envelope and Body before anything else is
 * written. The wrapper relies on the parent wrapper's lazily created writer field sw. The SOAP
 * elements are written only on the call that creates it, so later callers get the same writer,
 * already inside Body.
 */
package oracle.spatial.csw202.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.CSWHandler;

/**
 * The SOAP endpoint of the CSW 2.0.2 service (Constants.WSNAME, advertised in the capabilities for
 * POST with PostEncoding SOAP): the request is the element in the Body of a SOAP 1.2 envelope, and
 * the answer, or a SOAP Fault around the exception report, comes back in a SOAP 1.2 envelope.
 */
public class CSWSOAPServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The raw input stream is handed over unparsed; the handler reads it and writes the answer
    // through the wrapper.
    CSWHandler.handle(request.getInputStream(), new SOAPResponseWrapper(response, request));
  }

  /** CSWServlet's wrapper whose XML goes inside a SOAP 1.2 Envelope and Body. */
  static class SOAPResponseWrapper extends CSWServlet.ServletResponseWrapper
  {
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

    public SOAPResponseWrapper(HttpServletResponse response, HttpServletRequest request)
      throws IOException
    {
      super(response, request);
    }

    /**
     * The argument is ignored, so an exception report is also sent as application/soap+xml.
     */
    public void setContentType(String contentType)
    {
      // every answer of this endpoint is a SOAP message
      super.setContentType("application/soap+xml");
    }

    public XMLStreamWriter getXMLStreamWriter()
    {
      // Envelope and Body are opened once, after the XML declaration; closeWriter's end of the
      // document closes them.
      if (this.sw == null && super.getXMLStreamWriter() != null) {
        // sw is tested for null before super creates it, so the envelope is written once only; if
        // super returns null, nothing is written and null is returned.
        try {
          this.sw.writeStartElement("soap", "Envelope", SOAP);
          this.sw.writeNamespace("soap", SOAP);
          this.sw.writeStartElement(SOAP, "Body");
        } catch (XMLStreamException e) {
          // A failure here is only printed; the writer is still returned and may lack an open
          // Envelope.
          e.printStackTrace();
        }
      }
      return this.sw;
    }

    /**
     * Always true here, so any code that checks isSOAP treats this response as SOAP.
     */
    public boolean isSOAP()
    {
      return true;
    }
  }
}
