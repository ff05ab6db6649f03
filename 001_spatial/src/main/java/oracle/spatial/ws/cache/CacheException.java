/*
 * A checked exception for cache failures; the two-argument form keeps the underlying exception as
 * its cause.
 */
package oracle.spatial.ws.cache;

/**
 * A failure while reading or filling the WFS cache.
 */
public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
