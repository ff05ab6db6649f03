/*
 * Reads, saves and restores the two XML configuration files of the web application. The WFS file
 * is chosen when the service parameter equals "WFS" ignoring case, and the general WS file for any
 * other value, including null. Saving writes the posted text under the deployed application's real
 * path and can trigger a full reload of properties, caches and data sources. Restoring copies the
 * ".bk" file over the live file and returns its content.
 */
package oracle.spatial.wfs.console;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.wfs.io.FileHandler;

/**
 * Handler class that contains the business logic to save and read the Configuration files from the file
 * system.
 * 
 * 
 */
public class ConfigurationFileHandler {
	
	private static final Logger logger = Logger.getLogger(ConfigurationFileHandler.class.getName());
	
	public static final String WS_FILE_PATH = "WEB-INF/conf/WSConfig.xml";
	public static final String WFS_FILE_PATH = "WEB-INF/conf/WFSConfig.xml";
	public static final String SERVICE = "Service";
	
	private static final String SUCCESS_TXT = "SUCCESS";
	private static final String FAIL_TXT = "FAIL";
	private static final String FILE_TXT_TXT = "fileTxt";
	private static final String RESTART_NEEDED_TXT = "restartNeeded";
	
	private static final String SAVE_CONFIGURATION_ERROR_MSG = "Couldn't save Configuration File.";
	
	private static final String SLASH = "/";
	
	private ConfigurationFileHandler() {
		super();
	}

	public static String getConfigurationFile(String filePath, String service) {				
		return FileHandler.loadFile(filePath, "WFS".equalsIgnoreCase(service) ? WFS_FILE_PATH : WS_FILE_PATH);
	}
	
	public static String saveConfigurationFile(HttpServletRequest request) {
		
		logger.log(Level.FINEST, "Processing Configuration File save");
		
		String _string_xmltype, _service;

		String _outcome = SUCCESS_TXT;
		
		boolean _restartNeeded = false, res = false;

		_string_xmltype = request.getParameter(FILE_TXT_TXT);
		_service = request.getParameter(SERVICE);
		
		// parseBoolean gives false for a missing value or anything other than "true", so no reload
		// happens unless the client asks for one.
		_restartNeeded = Boolean.parseBoolean(request.getParameter(RESTART_NEEDED_TXT));

		if (_string_xmltype != null) {

			String _filePath = request
					.getSession().getServletContext()
					.getRealPath(SLASH);

			res = FileHandler.saveFile(_filePath + File.separator 
					+ ("WFS".equalsIgnoreCase(_service) ? WFS_FILE_PATH : WS_FILE_PATH), _string_xmltype);				
		}

		// The reload runs only after a successful write, so properties are re-read from the file
		// that was just saved.
		if (!res) {
			_outcome = SAVE_CONFIGURATION_ERROR_MSG;
		} else if (_restartNeeded) {
			WFSConsole.reloadWSProperties(request.getSession().getServletContext());
		}
		
		return _outcome;
	}
	
	public static String restoreBackup(HttpServletRequest request) {
		String _service = request.getParameter(SERVICE), _retorno = "Error restoring configuration "
				+ "file";				
		
		String _filePath = request.getSession().getServletContext().getRealPath(SLASH);
		
		// For service "WFS" this is WEB-INF/conf/WFSConfig.xml.bk, loaded relative to the
		// application root.
		String _backupToLoad = ("WFS".equalsIgnoreCase(_service) ? WFS_FILE_PATH : WS_FILE_PATH) + ".bk",
		       _load = FileHandler.loadFile(_filePath, _backupToLoad);

		// The live file is overwritten only when the backup could be read. On success the backup
		// text is returned, otherwise the error string, which callers receive in place of file
		// content.
		if (_load != null && FileHandler.saveFile(_filePath + File.separator + ("WFS".equalsIgnoreCase(_service) ? WFS_FILE_PATH : WS_FILE_PATH), _load)) {
			_retorno = _load;
		}
		
		return _retorno;
	}

}
