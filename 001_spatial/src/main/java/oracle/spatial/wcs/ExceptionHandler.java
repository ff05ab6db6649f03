/*
 * Creates OWSExceptions from WCS codes and wraps other failures as NoApplicableCode. It writes a
 * report through the response: the HTTP status comes from the code's enum entry, and the XML is an
 * ows:ExceptionReport. For SOAP requests the report sits inside a Fault started by
 * Util.startSOAPFault. Writing ends by closing the response, so nothing can follow the report.
 */
package oracle.spatial.wcs;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

/**
 * Builds the OWS exceptions of the service (OWS 2.0 and WCS 2.0.1 codes) and writes them as an
 * ows:ExceptionReport, inside a SOAP 1.2 Fault for SOAP requests.
 */
public class ExceptionHandler {
	private static final Logger logger = Logger.getLogger(ExceptionHandler.class.getName());
	private static final String OWS = "http://www.opengis.net/ows/2.0";

	/** Exception codes with their HTTP status (OWS 2.0 and WCS 2.0.1 core). */
	public enum Code {
		/**
		 * The status field drives writeExceptionReport; a code not listed here falls back to 500.
		 */
		NoApplicableCode(500), InvalidParameterValue(400), MissingParameterValue(400), OperationNotSupported(501),
		OptionNotSupported(501), VersionNegotiationFailed(400),
		NoSuchCoverage(404), InvalidAxisLabel(404), InvalidSubsetting(404),
		InvalidScaleFactor(404), NoSuchField(404), InvalidEncodingSyntax(400);

		public final int status;

		Code(int status) {
			this.status = status;
		}
	}

	public static OWSException getOWSException(String message, Code code, String locator) {
		// The enum name becomes the exceptionCode string written in the report.
		return new OWSException(message, code.name(), locator);
	}

	/** A database or other failure: NoApplicableCode with its message. */
	public static OWSException generateException(Exception e) {
		// An OWSException passes through unchanged, so wrapping twice keeps its code and locator.
		if (e instanceof OWSException)
			return (OWSException) e;
		logger.log(Level.SEVERE, "WCS error", e);
		// The original is kept as the cause; the report shows only its message, with no locator.
		return new OWSException(e.getMessage(), Code.NoApplicableCode.name(), null, e);
	}

	public static OWSException getNoApplicableCodeException(Exception e) {
		return generateException(e);
	}

	/**
	 * Sets the HTTP status and content type and writes the report. The response is closed.
	 */
	public static void writeExceptionReport(OWSException e, WCSResponseInterface response) {
		// E.g. InvalidSubsetting gives 404, while InvalidUpdateSequence, which is not in this
		// enum, stays at 500.
		int status = 500;
		for (Code code : Code.values())
			if (code.name().equals(e.getExceptionCode()))
				status = code.status;
		response.setStatus(status);
		// The content type is set before the body is written.
		response.setHeader("Content-Type", response.isSOAP() ? "application/soap+xml" : "application/xml");
		try {
			XMLStreamWriter sw = response.getXMLStreamWriter();
			if (response.isSOAP())
				Util.startSOAPFault(sw, status >= 500, e.getExceptionCode());
			sw.writeStartElement("ows", "ExceptionReport", OWS);
			sw.writeNamespace("ows", OWS);
			sw.writeAttribute("version", "2.0.0");
			sw.writeStartElement("ows", "Exception", OWS);
			sw.writeAttribute("exceptionCode", e.getExceptionCode());
			if (e.getLocator() != null)
				sw.writeAttribute("locator", e.getLocator());
			if (e.getMessage() != null) {
				sw.writeStartElement("ows", "ExceptionText", OWS);
				sw.writeCharacters(e.getMessage());
				sw.writeEndElement();
			}
			// Closes Exception and then ExceptionReport.
			sw.writeEndElement();
			sw.writeEndElement();
			if (response.isSOAP()) {
				sw.writeEndElement(); // Detail
				sw.writeEndElement(); // Fault
			}
			response.close();
		} catch (XMLStreamException | IOException ex) {
			logger.log(Level.SEVERE, "Error writing exception report", ex);
		}
	}
}
