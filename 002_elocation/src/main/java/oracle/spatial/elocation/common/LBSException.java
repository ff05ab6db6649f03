/*
 * Checked exception the agents throw for a failed request, optionally wrapping the underlying
 * cause, such as an I/O failure.
 */
package oracle.spatial.elocation.common;

/**
 * Failure of a location-based service request handled by the eLocation agents.
 */
public class LBSException extends Exception {
	private static final long serialVersionUID = 1L;

	public LBSException(String message) {
		super(message);
	}

	public LBSException(String message, Throwable cause) {
		super(message, cause);
	}
}
