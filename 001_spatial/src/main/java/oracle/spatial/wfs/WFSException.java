package oracle.spatial.wfs;

import oracle.spatial.ows.exception.OWSException;

/**
 * A WFS error. It carries the WFS error code (for instance WFS-1021) beside the OWS exception
 * code, locator and message that the exception reports show.
 */
public class WFSException extends OWSException {

    private static final long serialVersionUID = 1L;

    private String code;

    public WFSException(String msg) {
        super(msg);
    }

    /**
     * code is a WFS error code; its OWS exception code comes from WFSProcessor's error catalog.
     */
    public WFSException(String code, String locator, String msg, Throwable cause) {
        super(msg, WFSProcessor.getOWSExceptionCode(code), locator, cause);
        this.code = code;
    }

    /**
     * The WFS error code, or null for a plain message.
     */
    public String getCode() {
        return code;
    }
}
