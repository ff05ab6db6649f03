/*
 * Builds OWSExceptions from the enum codes and writes them to the response. generateException
 * turns any throwable into one, and writeExceptionReport logs it, sets the HTTP status from its
 * code, and streams one ows:ExceptionReport holding one ows:Exception with its code, an optional
 * locator and an optional text. At the SOAP endpoint, Util first opens a SOAP Fault, and the
 * report goes inside it.
 */
package oracle.spatial.csw202;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

/**
 * Makes the OWS exceptions of the CSW 2.0.2 service and writes them as an ows:ExceptionReport,
 * inside a SOAP 1.2 Fault for SOAP requests.
 */
public class ExceptionHandler
{
  private static final Logger logger = Logger.getLogger(ExceptionHandler.class.getName());

  public static final String OWS_NAMESPACE = "http://www.opengis.net/ows";
  public static final String OWS_REPORT_VERSION = "1.2.0";

  /** The OWS exception codes. */
  public static enum Exception
  {
    /**
     * Within this class and wherever ExceptionHandler.Exception is imported, the name Exception
     * means this enum, not java.lang.Exception.
     */
    InvalidParameterValue, MissingParameterValue, OperationNotSupported, OptionNotSupported,
    NoApplicableCode, VersionNegotiationFailed
  }

  public static OWSException getOWSException(String message, Exception code, String locator)
  {
    return new OWSException(message, code.name(), locator);
  }

  public static OWSException getOWSException(Exception code, String locator)
  {
    String message;
    switch (code) {
      case MissingParameterValue: message = "Missing parameter value"; break;
      case InvalidParameterValue: message = "Invalid parameter value"; break;
      case OperationNotSupported: message = "Operation not supported"; break;
      case OptionNotSupported: message = "Option not supported"; break;
      case VersionNegotiationFailed: message = "Version negotiation failed"; break;
      // NoApplicableCode takes this default text, since it has no case of its own.
      default: message = "Error processing the request"; break;
    }
    return getOWSException(message, code, locator);
  }

  /**
   * An OWSException is handed back as it is; any other failure becomes NoApplicableCode.
   */
  public static OWSException generateException(Throwable t)
  {
    if (t instanceof OWSException)
      return (OWSException) t;
    // A throwable with no message is reported by its toString, for example
    // "java.lang.NullPointerException", and the throwable itself is passed along with it.
    return new OWSException(String.valueOf(t.getMessage() != null ? t.getMessage() : t),
        Exception.NoApplicableCode.name(), null, t);
  }

  /**
   * Writes the report with status 500 for NoApplicableCode and 400 for the other codes.
   */
  public static void writeExceptionReport(OWSException e, CSWResponseInterface response)
  {
    String code = e.getExceptionCode();
    // Only NoApplicableCode is logged as severe with its stack trace; client errors get one info
    // line.
    if (Exception.NoApplicableCode.name().equals(code))
      logger.log(Level.SEVERE, "CSW request failed", e);
    else
      logger.info("CSW request rejected: " + code + " " + e.getMessage());
    response.setStatus(Exception.NoApplicableCode.name().equals(code) ? 500 : 400);
    response.setContentType("application/xml");
    try {
      XMLStreamWriter w = response.getXMLStreamWriter();
      // at the SOAP endpoint the report is the Detail of a SOAP Fault, which closeWriter ends with the document
      if (response.isSOAP())
        Util.startSOAPFault(w, Exception.NoApplicableCode.name().equals(code), code);
      w.setPrefix("ows", OWS_NAMESPACE);
      w.writeStartElement("ows", "ExceptionReport", OWS_NAMESPACE);
      // writeStartElement does not declare the prefix by itself, so the xmlns:ows declaration is
      // written explicitly on the root.
      w.writeNamespace("ows", OWS_NAMESPACE);
      w.writeAttribute("version", OWS_REPORT_VERSION);
      w.writeStartElement("ows", "Exception", OWS_NAMESPACE);
      w.writeAttribute("exceptionCode", code);
      // A null or empty locator is left out instead of being written as an empty attribute.
      if (e.getLocator() != null && e.getLocator().length() > 0)
        w.writeAttribute("locator", e.getLocator());
      if (e.getMessage() != null) {
        w.writeStartElement("ows", "ExceptionText", OWS_NAMESPACE);
        w.writeCharacters(e.getMessage());
        w.writeEndElement();
      }
      w.writeEndElement();
      w.writeEndElement();
      // closeWriter ends the document, including any SOAP Fault elements opened above.
      response.closeWriter();
    } catch (XMLStreamException x) {
      // A failure while writing is only logged; the status already set and any partial output stay
      // as they are.
      logger.log(Level.SEVERE, "Error writing the exception report", x);
    }
  }
}
