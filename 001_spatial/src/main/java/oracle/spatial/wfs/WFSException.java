/*
 * Exception type for WFS errors. The four-argument constructor looks up the OWS exception code of
 * a WFS code and passes message, locator and cause on to OWSException.
 */
package oracle.spatial.wfs;

import oracle.spatial.ows.exception.OWSException;

/**
 * A WFS error: the OWS exception code of its WFS error code (for instance WFS-1021), the locator
 * and the message that the exception reports show.
 */
public class WFSException extends OWSException {

    private static final long serialVersionUID = 1L;

    public WFSException(String msg) {
        super(msg);
    }

    /**
     * code is a WFS error code; its OWS exception code comes from WFSProcessor's error catalog.
     */
    public WFSException(String code, String locator, String msg, Throwable cause) {
        // An uncatalogued code yields NO_APPLICABLE_CODE. The WFS code itself is not passed on; it
        // appears only if the caller put it into msg.
        super(msg, WFSProcessor.getOWSExceptionCode(code), locator, cause);
    }
}
