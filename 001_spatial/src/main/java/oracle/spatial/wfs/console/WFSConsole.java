/*
 * Servlet for the WFS admin console. GET requests are redirected to the home page, and POST
 * requests are dispatched on the "request" parameter to the handler classes in this package.
 * Results reach the client mostly through an "outcome" response header, with any text written as
 * the XML body. Log viewing and download stream files from the paths returned by
 * Config.getLogPath. The static reload method tears down and rebuilds the cache, properties, data
 * sources and WFS configuration, and the configuration save calls it too.
 */
package oracle.spatial.wfs.console;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.wfs.Config;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;

/**
 * The Class WFSConsole responsible for receiving client requests and sending
 * convenient answers.
 * 
 */
public class WFSConsole extends HttpServlet {

	/** The Constant serial version uid */
	private static final long serialVersionUID = -4545333819253773447L;

	private static final Logger logger = Logger.getLogger(WFSConsole.class
			.getName());

	/**
	 * The content type.
	 */
	private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Redirects the request to the home page.
		response.sendRedirect(request.getContextPath() + "/home.jsp");
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// A missing or unknown request value is only logged and leaves the response empty.
		String xmlRequest = request.getParameter("request");

		logger.info("Processing request of type: " + xmlRequest);

		if ("SaveConfigurationFile".equals(xmlRequest)) {
			processSaveConfigurationFile(request, response);
		} else if ("SaveCapabilitiesFile".equals(xmlRequest)) {
			processSaveCapabilitiesFile(request, response);
		} else if ("PublishFeature".equals(xmlRequest)) {
			processPublishFeature(request, response);
		} else if ("RestartServer".equals(xmlRequest)) {
			processRestartServer(request, response);
		} else if ("RestoreBackup".equals(xmlRequest)) {
			processRestoreBackup(request, response);
		} else if ("Log".equals(xmlRequest)) {
			processLog(request, response);
		} else if ("downloadLog".equals(xmlRequest)) {
			processDownloadLog(request, response);
		} else {
			logger.log(Level.FINEST, "xmlRequest value:{0}", xmlRequest);
		}
	}

	private void processLog(HttpServletRequest request,
			HttpServletResponse response) {
		// Query last lines

		long logPosition = Long.parseLong(request.getParameter("logPosition"));
		String fileName = DataValidator.sanitize(request
				.getParameter("fileName"), true);
		getLog(fileName, logPosition, response);
	}

    private void processDownloadLog(HttpServletRequest request,
                                    HttpServletResponse response) {
        String fileName = request.getParameter("fileName");
        downloadLog(fileName, response);
    }

	private void processSaveConfigurationFile(HttpServletRequest request,
			HttpServletResponse response) {

		sendResponse(request, response,
				ConfigurationFileHandler.saveConfigurationFile(request));
	}

	private void processRestoreBackup(HttpServletRequest request,
			HttpServletResponse response) {

		String confFileContent = ConfigurationFileHandler.restoreBackup(request);
		// The outcome header is always SUCCESS here, so the body is all that differs: the restored
		// file text, or the error text from restoreBackup.
		sendResponse(request, response, "SUCCESS", confFileContent);
	}

	private void processPublishFeature(HttpServletRequest request,
			HttpServletResponse response) {
		sendResponse(request, response, FeatureHandler.handleFeature(request
				.getParameter("xmlRequest")));
	}

	private void processRestartServer(HttpServletRequest request,
			HttpServletResponse response) {
		reloadWSProperties(request.getSession().getServletContext());
		sendResponse(request, response, "SUCCESS");
	}

	private void processSaveCapabilitiesFile(HttpServletRequest request,
			HttpServletResponse response) {
		sendResponse(request, response,
				CapabilitiesFileHandler.saveCapabilitiesFile(request));
	}

	/**
	 * The content type and outcome header are set before any body is written, since headers can't
	 * change once output is committed; each extra text is printed in order with no separator.
	 */
	private void sendResponse(HttpServletRequest request,
			HttpServletResponse response, String outcome, String... responseTexts) {

		try {
			response.setContentType(CONTENT_TYPE);

			response.setHeader("outcome", outcome);

			for (int i = 0; i < responseTexts.length; i++) {
				response.getWriter().print(responseTexts[i]);
			}

		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error sending response!", e);
		}
	}

	/**
	 * Order matters: the cache is cleared first, then properties are reloaded from the application
	 * root, data sources are dropped after the new properties are in place, and WFS configuration
	 * is loaded only once its context path is reset.
	 */
	public static void reloadWSProperties(ServletContext servletContext) {

			CacheLoader.cleanCache();

			// reload WSProperties properties
			WSProperties.unload();

			String filePath = servletContext.getRealPath("/");

			WSProperties.initProperties(filePath);

			// reload data sources instances
			DBUtil.unloadDataSources();

			// reset the property filePath with the new webapp context.
			Config.setContextPath(filePath);

			// reload WFS properties
			Config.loadConfiguration();
	}

	/**
	 * Streams a log from byte position up to its current length and reports in logPosition where
	 * the client should resume. The first configured path ending with fileName is used, and
	 * nothing is sent if none matches.
	 */
	private void getLog(String fileName, long position,
			HttpServletResponse response) {

		String[] logPaths = Config.getLogPath();

		File targetFile = null;
		for (int i = 0; i < logPaths.length; i++) {
			if (logPaths[i].endsWith(fileName)) {
				targetFile = new File(logPaths[i]);
				break;
			}
		}

		if (targetFile == null) {
			logger.log(Level.SEVERE, "fileName not found {0}", fileName);
			return;
		}

		long logLength = targetFile.length();
		response.setContentType(CONTENT_TYPE);

		// Instructs the client to read the content
		response.setHeader("outcome", "SUCCESS");

		// Informs the client where we are
		if (position > logLength) {
			response.setHeader("logPosition", "0");
		} else {
			response.setHeader("logPosition", String.valueOf(logLength));
		}

		RandomAccessFile reader = null;
		try {
			// In that case reading switches to the second configured path and starts at the old
			// position.
			if (position > logLength) {
				// This means the file was archived, so try to read the
				// main one
				targetFile = new File(logPaths[1]);
				logLength = targetFile.length();
				reader = new RandomAccessFile(targetFile, "r");
				reader.seek(position);
			} else {
				reader = new RandomAccessFile(targetFile, "r");

				if (position > 0L)
					reader.seek(position);
			}

			byte[] buffer = new byte[1024];
			PrintWriter out = response.getWriter();

			long totalRead = position;

			// Reads in 1024-byte blocks, shrinking the last one so no more than logLength bytes
			// are read in total; position 0 and length 2500 read 1024, 1024, then 452.
			while (totalRead < logLength) {
				if ((logLength - totalRead) < 1024) {
					buffer = new byte[(int) (logLength - totalRead)];
				}

				int read = reader.read(buffer);
				// End of file before logLength reopens the second configured path and continues
				// from totalRead, or stops if that file is no longer than totalRead.
				if (read == -1) {
					close(reader);
					reader = new RandomAccessFile(new File(logPaths[1]), "r");
					// nothing left to read past totalRead: the log became shorter
					if (reader.length() <= totalRead)
						break;
					reader.seek(totalRead);
				} else {
					totalRead += read;
					// Each block is turned into text with the platform default charset.
					out.print(new String(buffer, 0, read));
				}
			}

		} catch (FileNotFoundException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			close(reader);
		}
	}

	/**
	 * Close errors are ignored so cleanup never replaces the outcome of the read.
	 */
	private static void close(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (IOException e) {
			}
	}

	/**
	 * Zips the first configured log whose path ends with fileName into the response as
	 * fileName.zip; a null name or no matching path sends nothing.
	 */
	private void downloadLog(String fileName, HttpServletResponse response) {

		if (fileName == null)
			return;

		String[] logPaths = Config.getLogPath();
		for (int i = 0; i < logPaths.length; i++) {
			if (!logPaths[i].endsWith(fileName))
				continue;

			try {
				response.setContentType("application/x-zip-compressed");
				response.setHeader("Content-Disposition", "attachment; filename=\""
						+ fileName + ".zip\"");
				// Create the ZIP file
				ZipOutputStream out = new ZipOutputStream(response.getOutputStream());

				// Compress the file
				out.putNextEntry(new ZipEntry(fileName));

				// Copy the file content
				int len;

				FileInputStream in = null;
				try {
					in = new FileInputStream(logPaths[i]);
					byte[] buffer = new byte[1024];
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					if (in != null) {
						in.close();
					}
				}

				// closeEntry followed by close finishes the archive and flushes it, so the client
				// receives a complete ZIP.
				out.closeEntry();
				out.close();
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
			break;
		}
	}
}
