/*
 * Reads and writes the WFS capabilities document for the admin console. Reading asks the shared
 * cache manager for the stored document of a version and prints it to a string. Saving sends the
 * posted XML text and version to a database procedure over the cache's connection. The template
 * reader instead loads a per-version XML file from the application's configuration folder. Every
 * method reports failure through the returned string rather than an exception, so callers must
 * compare the text with the success marker or show it as it is.
 */
package oracle.spatial.wfs.console;

import java.io.File;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.wfs.io.FileHandler;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Handler class that contains the business logic to save and read the Capabilities files from the database
 * cache.
 * 
 */
public class CapabilitiesFileHandler {
	
	private static final Logger logger = Logger.getLogger(CapabilitiesFileHandler.class.getName());

	/**
	 * Outcome returned by saveCapabilitiesFile when the procedure call executed; any other
	 * returned value is the error message.
	 */
	private static final String SUCCESS_TXT = "SUCCESS";
	/**
	 * Request parameter names read by saveCapabilitiesFile: the XML body and the capabilities
	 * version it belongs to.
	 */
	private static final String FILE_TXT_TXT = "fileTxt";
	private static final String VERSION_TXT = "version"; 
	
	private static final String SAVE_CAPABILITIES_ERROR_MSG = "Couldn't save Capabilities File.";
	
	private CapabilitiesFileHandler() {
		super();
	}

	/**
	 * Returns the serialized document, or the same fixed error text when there is no cache
	 * manager, no document for the version, or any exception; the three cases can't be told apart
	 * from the result.
	 */
	public static String getCapabilitiesFile(String version) {
		String capabilitiesFile;

		try {

			CacheManager cacheManager = CacheLoader.getCacheManager();

			if (cacheManager != null) {

				XMLDocument doc = cacheManager.getCapabilitiesInfo(version);

				if (doc != null) {
					StringWriter stringWriter = new StringWriter();
					doc.print(stringWriter);
					capabilitiesFile = stringWriter.toString();
				} else {
					capabilitiesFile = "Error reading capabilities file";
				}
			} else {
				logger.log(Level.FINEST, "CacheManager is null");
				capabilitiesFile = "Error reading capabilities file";
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "", e);
			capabilitiesFile = "Error reading capabilities file";
		}
		
		return capabilitiesFile;
	}
	
	public static String getCapabilitiesTemplateFile(String filePath, String version) {
		// Builds a relative path such as WEB-INF/conf/capabilitiesTemplate1.1.0.xml for version
		// "1.1.0", with the platform separator, and FileHandler resolves it against filePath.
		StringBuilder capabilitiesTemplatePath = new StringBuilder("WEB-INF").append(File.separator);
		capabilitiesTemplatePath.append("conf").append(File.separator);
		capabilitiesTemplatePath.append("capabilitiesTemplate").append(version).append(".xml");
		return FileHandler.loadFile(filePath, capabilitiesTemplatePath.toString());
	}

	/**
	 * res stays false unless the procedure call executes, so a missing fileTxt parameter or any
	 * exception in the call yields the error message.
	 */
	public static String saveCapabilitiesFile(HttpServletRequest request) {
		
		logger.log(Level.FINEST, "Processing Capabilities File save");

		String String_xmltype, version;

		String _outcome = SUCCESS_TXT;

		boolean res = false;

		String_xmltype = request.getParameter(FILE_TXT_TXT);

		if (String_xmltype != null) {

			version = request.getParameter(VERSION_TXT);

			String connId = WSProperties.getProperty("WFS_CACHE_ID");

			Connection connection = null;
			CallableStatement callableStatement = null;

			try {
				// the cache, whose connection is used, is loaded first when no request has loaded it yet
				CacheLoader.getCacheManager();
				connection = CacheLoader.getCacheConnection(connId);

				// The first placeholder is wrapped in xmltype so the procedure receives the posted
				// text converted to XML by the database; the version is bound as a plain string.
				callableStatement = connection.prepareCall("{CALL MDSYS.SDO_WFS_PROCESS.insertCapabilitiesInfo" +
						"(xmltype(?),?)}");

				callableStatement.setString(1, String_xmltype);
				callableStatement.setString(2, version);
				callableStatement.execute();

				res = true;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error on insertCapabilities call ", e);
			} finally {
				// Only the statement is closed here; the connection, taken from CacheLoader, is
				// left open.
				Util.close(callableStatement);
			}
		}

		if (!res) {
			_outcome = SAVE_CAPABILITIES_ERROR_MSG;			
		}
		
		return _outcome;
	}
}
