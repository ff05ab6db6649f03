/*
 * Thin wrapper over java.util.logging: getLogger builds a new wrapper on each call, and error
 * writes at SEVERE level.
 */
package oracle.spatial.elocation.util;

/**
 * Logging facade of the eLocation packages, on java.util.logging.
 */
public class Logger {
	private final java.util.logging.Logger log;

	private Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public void error(String message) {
		log.severe(message);
	}
}
