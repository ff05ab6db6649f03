/*
 * Writes one message per call to the class logger at FINE.
 */
package oracle.spatial.wcs.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug trace of the requests sent to the database, written at FINE level to the service log.
 */
public class SessionBasedLogging {
	private static final Logger logger = Logger.getLogger(SessionBasedLogging.class.getName());

	public static void log(String message) {
		// The thread name in brackets lets messages of concurrent requests be told apart in the
		// log.
		logger.log(Level.FINE, "[{0}] {1}", new Object[] { Thread.currentThread().getName(), message });
	}
}
