/*
 * Carries an OWS exception code and a locator along with the message, with the code defaulting to
 * NoApplicableCode. It can render itself as an Exception element with an ExceptionText child, for
 * an ExceptionReport that the caller assembles.
 */
package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * An OGC web service exception: exception code, locator and text, written into an
 * ExceptionReport as an Exception element.
 */
public class OWSException extends Exception {

    private static final long serialVersionUID = 1L;

    /** OWS exception codes. */
    public static final String NO_APPLICABLE_CODE = "NoApplicableCode";
    /**
     * These are the plain strings stored as exceptionCode; constructors accept other code strings
     * as well.
     */
    public static final String INVALID_PARAMETER_VALUE = "InvalidParameterValue";
    public static final String MISSING_PARAMETER_VALUE = "MissingParameterValue";
    public static final String OPERATION_NOT_SUPPORTED = "OperationNotSupported";
    public static final String VERSION_NEGOTIATION_FAILED = "VersionNegotiationFailed";
    public static final String INVALID_UPDATE_SEQUENCE = "InvalidUpdateSequence";

    /**
     * Starts as NoApplicableCode and keeps that value when a constructor gets null, so the code is
     * never null.
     */
    private String exceptionCode = NO_APPLICABLE_CODE;
    /**
     * May be null; the report then leaves out the locator attribute.
     */
    private String locator;

    public OWSException() {
        super();
    }

    public OWSException(String message) {
        super(message);
    }

    public OWSException(String message, String exceptionCode, String locator) {
        // No cause is recorded.
        this(message, exceptionCode, locator, null);
    }

    public OWSException(String message, String exceptionCode, String locator, Throwable cause) {
        super(message, cause);
        // A null code keeps the default rather than clearing it.
        if (exceptionCode != null)
            this.exceptionCode = exceptionCode;
        this.locator = locator;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public String getLocator() {
        return locator;
    }

    /**
     * Builds {qname}[@exceptionCode][@locator]/ExceptionText in doc, in namespace ns; the prefix of
     * qname also names the ExceptionText element.
     */
    public XMLElement createExceptionReportElement(XMLDocument doc, String ns, String qname) {
        // The element is created in doc but not appended; the caller places it in the report.
        XMLElement exc = (XMLElement) doc.createElementNS(ns, qname);
        exc.setAttribute("exceptionCode", exceptionCode);
        // An empty locator is treated like a missing one.
        if (locator != null && locator.length() > 0)
            exc.setAttribute("locator", locator);
        String text = getMessage();
        // Without a message there is no ExceptionText child.
        if (text != null) {
            // E.g. qname ows:Exception gives ows:ExceptionText, and a plain Exception gives an
            // unprefixed ExceptionText.
            int colon = qname.indexOf(':');
            XMLElement textElem = (XMLElement) doc.createElementNS(ns,
                (colon < 0 ? "" : qname.substring(0, colon + 1)) + "ExceptionText");
            textElem.appendChild(doc.createTextNode(text));
            exc.appendChild(textElem);
        }
        return exc;
    }
}
