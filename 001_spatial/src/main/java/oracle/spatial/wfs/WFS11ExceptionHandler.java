/*
 * Builds OWS 1.0.0 ExceptionReport XML for WFS errors. One shared instance, reached through
 * getInstance, either creates a new UTF-8 document or fills one the caller supplies. In both cases
 * it wraps the ows:Exception element that the OWSException builds for itself.
 */
package oracle.spatial.wfs;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandler;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class WFS11ExceptionHandler implements OWSExceptionHandler
 {
  /**
   * Created eagerly when the class loads. The private constructor makes getInstance the only way
   * to obtain a handler.
   */
  static final private WFS11ExceptionHandler sINSTANCE = new WFS11ExceptionHandler();

  public void logException(String user, String serviceInstanceId, OWSException exception)
   {
   }

  /**
   * Returns the root element, not the document. The root is ows:ExceptionReport, declaring the ows
   * and xsi prefixes, with version 1.0.0 and the exception's own child element appended. Each call
   * builds a new document.
   */
  public XMLElement createExceptionReport(OWSException exception)
   {
    XMLElement response = null;
    XMLDocument doc = new XMLDocument();
    doc.setEncoding("UTF-8");
    response = (XMLElement) doc.createElementNS("http://www.opengis.net/ows", "ows:ExceptionReport");
    // Prefix declarations are set in the xmlns namespace so that they act as real namespace
    // bindings rather than plain attributes.
    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", "http://www.opengis.net/ows");
    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", CacheConstants.XSI_URL);
    response.setAttribute("xsi:schemaLocation", "http://www.opengis.net/ows" + " " + "http://localhost:7003/oraclespatial/xsds/owsExceptionReport.xsd");
    response.setAttribute("version", "1.0.0");
    doc.appendChild(response);
    XMLElement exc = exception.createExceptionReportElement(doc, "http://www.opengis.net/ows", "ows:Exception");
    response.appendChild(exc);
    return response;
   }
  
 /**
  * Produces the same report as the one-argument form, but inside the caller's document, whose
  * encoding is also set to UTF-8. The report becomes the document's child, and DOM allows only one
  * document element, so doc must not already have one.
  */
 public XMLElement createExceptionReport( OWSException exception, XMLDocument doc )
  {
    XMLElement response = null;
    doc.setEncoding("UTF-8");
    response = (XMLElement) doc.createElementNS("http://www.opengis.net/ows", "ows:ExceptionReport");
    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", "http://www.opengis.net/ows");
    response.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", CacheConstants.XSI_URL);
    response.setAttribute("xsi:schemaLocation", "http://www.opengis.net/ows" + " " 
                                         + "http://localhost:7003/oraclespatial/xsds/owsExceptionReport.xsd");
    response.setAttribute("version", "1.0.0");
    doc.appendChild(response);
    XMLElement exc = exception.createExceptionReportElement(doc, "http://www.opengis.net/ows", "ows:Exception");
    response.appendChild(exc);
    return response;   
  }

  private WFS11ExceptionHandler()
   {

   }

  public static WFS11ExceptionHandler getInstance()
   {
    return sINSTANCE;
   }
 }
