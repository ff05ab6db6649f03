/*
 * Checked exception for a date or time value that cannot be read, with an optional cause.
 */
package oracle.spatial.ws.cache;

/**
 * A date or time value that cannot be read.
 */
public class DateException extends Exception {

    private static final long serialVersionUID = 1L;

    public DateException(String message) {
        super(message);
    }

    public DateException(String message, Throwable cause) {
        super(message, cause);
    }
}
