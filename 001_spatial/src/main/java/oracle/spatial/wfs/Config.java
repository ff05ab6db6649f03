/*
 * Holds static WFS settings (context path, configuration file path, log directory) and sets up
 * logging for the 'oracle.spatial.wfs' logger from the logging element of the configuration file.
 * setContextPath must run before loadConfiguration, because the configuration file and log
 * directory are appended to it by plain concatenation. Either a separate java.util.logging
 * configuration file is loaded, or the logger gets a rotating file handler sized from the file,
 * whose file paths then come from getLogPath. Errors are logged, not thrown.
 */
package oracle.spatial.wfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.wcs.util.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Config {
	private static Logger wfsLogger = Logger.getLogger("oracle.spatial.wfs");
	private static final Logger logger = Logger.getLogger(Config.class.getName());
	private static String contextPath;
	private static String configFilePath = "/WEB-INF/conf/WFSConfig.xml";
	private static String[] logPath;
	private static String logDirectory = "/WEB-INF/log/";

	/** 
	 * Gets the intended context path
	 *
	 * @return the context path
	 */
	public static String getContextPath() {
		return contextPath;
	}

	/** 
	 * Sets the context path
	 *
	 * @param contextPath 
	 */
	public static void setContextPath(String contextPath) {
		Config.contextPath = contextPath;
	}

	/** 
	 * Gets the intended config file path
	 *
	 * @return config file path 
	 */
	public static String getConfigFilePath() {
		return configFilePath;
	}

	/** 
	 * Sets the config file path 
	 *
	 * @param configFilePath config file path
	 */
	public static void setConfigFilePath(String configFilePath) {
		Config.configFilePath = configFilePath;
	}

	/** 
	 * Gets the WS log files paths
	 *
	 * @return log file path 
	 */
	public static String[] getLogPath() {
		// Stays null until loadConfiguration has installed its file handler, and also when a
		// configFile element is used instead.
		return logPath;
	}

	/** 
	 * Set the log directory path
	 *
	 * @param directory log file path
	 */
	public static void setLogDirectory(String directory) {
		Config.logDirectory = directory;
	}

	/** 
	 * Parse the config file and initiate logging 
	 */
	public static void loadConfiguration() {

		String configFile = contextPath + configFilePath;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(configFile);
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);

			XPath xp = XPathFactory.newInstance().newXPath();
			Node logging = (Node) xp.compile("/WFSConfig/logging").evaluate(document, XPathConstants.NODE);
			// Defaults apply when the logging element or one of its children is missing: 10485760
			// bytes (10 MB) per file, 10 files, level INFO.
			int sizeLimit = 10485760;
			int fileCount = 10;
			Level level = Level.INFO;
			if (logging != null) {
				Node attr = logging.getFirstChild();
				while (attr != null) {
					// Whitespace between child elements arrives as text nodes, which are skipped.
					if (attr.getNodeType() == Node.TEXT_NODE) {
						attr = attr.getNextSibling();
						continue;
					}
					String attrName = attr.getNodeName();
					if ("level".equals(attrName)) {
						level = Level.parse(attr.getFirstChild().getNodeValue());
					} else if ("size_limit".equals(attrName)) {
						// The value is in megabytes: '5' gives 5 * 1024 * 1024 = 5242880 bytes.
						sizeLimit = Integer.parseInt(attr.getFirstChild().getNodeValue()) * 1024 * 1024;
					} else if ("file_count".equals(attrName)) {
						fileCount = Integer.parseInt(attr.getFirstChild().getNodeValue());
					} else if ("configFile".equals(attrName)) {
						FileInputStream lcfis = null;
						try {
							lcfis = new FileInputStream(attr.getFirstChild().getNodeValue());
							LogManager.getLogManager().readConfiguration(lcfis);
						} finally {
							Util.close(lcfis);
						}
						// Returns at once, so children after configFile are ignored and no file
						// handler is installed; the loaded file then governs logging for the whole
						// LogManager.
						return;
					}
					attr = attr.getNextSibling();
				}
			}
			// Existing handlers are closed and removed first, so loading again does not stack
			// handlers on the logger.
			Handler[] prevHandlers = wfsLogger.getHandlers();
			for (int i = 0; i < prevHandlers.length; i++) {
				prevHandlers[i].close();
				wfsLogger.removeHandler(prevHandlers[i]);
			}
			// %g is the generation number, so with the default count the files rotate through
			// wfs_0.log to wfs_9.log; true appends to existing files.
			FileHandler handler = new FileHandler(contextPath + logDirectory + "wfs_%g.log", sizeLimit, fileCount,
					true);
			handler.setFormatter(new SpatialFormatter());
			wfsLogger.addHandler(handler);
			wfsLogger.setLevel(level);
			// Records from this logger then go only to its own files, not to the parent handlers.
			wfsLogger.setUseParentHandlers(false);
			// read the actual log file paths from the handler's private field
			Field file = FileHandler.class.getDeclaredField("files");
			boolean accessible = file.isAccessible();
			file.setAccessible(true);
			File[] files = (File[]) file.get(handler);
			file.setAccessible(accessible);
			logPath = new String[files.length];
			for (int j = 0; j < files.length; j++) {
				// One absolute path per file the handler rotates through.
				logPath[j] = files[j].getAbsolutePath();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Config file error", e);
		} finally {
			Util.close(fis);
		}
	}

	private static class SpatialFormatter extends Formatter {
		private final Date date = new Date();

		public String getHead(Handler h) {
			return super.getHead(h);
		}

		public String getTail(Handler h) {
			return super.getTail(h);
		}

		/**
		 * Synchronized because the single Date instance is reset for each record.
		 */
		public synchronized String format(LogRecord record) {
			date.setTime(record.getMillis());
			String source;
			if (record.getSourceClassName() != null) {
				source = record.getSourceClassName();
				if (record.getSourceMethodName() != null) {
					source += " " + record.getSourceMethodName();
				}
			} else {
				source = record.getLoggerName();
			}
			String message = formatMessage(record);
			String throwable = "";
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println();
				record.getThrown().printStackTrace(pw);
				pw.close();
				throwable = sw.toString();
			}
			// Produces month, day, two-digit year, time and zone, then level, source and message,
			// with the stack trace on the following lines when present, as in 'month day year time
			// zone INFO oracle.spatial.wfs.Config loadConfiguration: text'.
			return String.format("%1$tm %1$te %1$ty %1$tT %1$tZ %3$s %2$s: %4$s %5$s%n", date, 
					source, record.getLevel().getName(), message, throwable);
		}
	}
}
