/*
 * Serves the admin console: every GET or POST is dispatched on its request parameter to save the
 * configuration text, reload it, restore the backup, tail a log file or download one as a zip. The
 * log requests depend on the paths Config.loadConfiguration recorded, so that load must have run
 * first. Results go back as an outcome header of SUCCESS or ERROR with an optional text body, and
 * any exception escaping a branch is only logged at the top level. PushWriter separately formats
 * text as a server-sent event stream.
 */
package oracle.spatial.csw202.adminConsole;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.esapi.DataValidator;

public class AdminConsoleServlet extends HttpServlet {

    private static final Logger logger = Logger.getLogger(AdminConsoleServlet.class.getName());

    private static final long serialVersionUID = -3096348962401717037L;

    private static final String SUCCESS_TXT = "SUCCESS";
    private static final String ERROR_TXT = "ERROR";
    private static final String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";

    public AdminConsoleServlet() {
        super();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET is handled exactly like POST.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            String request = req.getParameter("request");

            if ("SaveConfigurationFile".equals(request)) {
                try {
                    // The raw fileTxt parameter replaces the configuration file. A missing
                    // parameter makes Config throw a NullPointerException, which the outer catch
                    // only logs.
                    Config.saveConfigurationFile(req.getParameter("fileTxt"));
                    sendResponse(req, resp, XML_CONTENT_TYPE, SUCCESS_TXT);

                } catch (final IOException exc) {
                    sendResponse(req, resp, XML_CONTENT_TYPE, ERROR_TXT);
                    logger.log(Level.SEVERE, "Error Save Configuration File", exc);
                }
            } else if ("RestartServer".equals(request)) {
                // Config logs its own load failures and never throws them, so this branch always
                // answers SUCCESS.
                Config.loadConfiguration();
                sendResponse(req, resp, XML_CONTENT_TYPE, SUCCESS_TXT);
            } else if ("RestoreBackup".equals(request)) {
                try {
                    // The restored text is sent back as the body. A missing backup throws
                    // IllegalStateException, which bypasses this catch and reaches the outer one.
                    sendResponse(req, resp, XML_CONTENT_TYPE, SUCCESS_TXT, Config.restoreBackup());
                } catch (final IOException exc) {
                    sendResponse(req, resp, XML_CONTENT_TYPE, ERROR_TXT);
                    logger.log(Level.SEVERE, "Error while restororing backup ", exc);
                }
            } else if ("Log".equals(request)) {
                // A missing or non-numeric logPosition throws NumberFormatException, caught at the
                // top level.
                long logPos = Long.parseLong(req.getParameter("logPosition"));
                getLog(req.getParameter("fileName"), logPos, resp);
            } else if ("downloadLog".equals(request)) {
                downloadLog(DataValidator.sanitize(req.getParameter("fileName"), true), resp);
            } else {
                logger.log(Level.SEVERE, "request not recognized ");
            }
        } catch (final Throwable f) {
            logger.log(Level.SEVERE, "caught throwable at top level", f);
        }

    }

    private void downloadLog(String fileName, HttpServletResponse response) {
        if (fileName == null)
            return;

        // Only files recorded in Config's logPath are served. The first path ending with fileName
        // is zipped into a single entry named fileName and streamed as an attachment. The loop
        // stops after that match whether or not the copy succeeded; with no match nothing is
        // written.
        String[] logPaths = Config.getLogPath();
        for (int i = 0; i < logPaths.length; i++) {
            if (!logPaths[i].endsWith(fileName))
                continue;
            try {
                response.setHeader("Content-Type", "application/x-zip-compressed");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
                ZipOutputStream zout = null;
                try {
                    zout = new ZipOutputStream(response.getOutputStream());
                    FileInputStream fis = null;
                    try {
                        zout.putNextEntry(new ZipEntry(fileName)); // name the file inside the zip file
                        fis = new FileInputStream(logPaths[i]);
                        byte buffer[] = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) > 0) { // copy the log file into the zip entry
                            zout.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        Util.close(fis);
                        // closeEntry runs even when the copy fails, so the entry is finished
                        // before Util.close closes the archive.
                        if (zout != null)
                            try {
                                zout.closeEntry();
                            } catch (final Exception e) {
                                logger.log(Level.SEVERE, "Error closing zip entry", e);
                            }
                    }
                } finally {
                    Util.close(zout);
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Error creating zip file", ex);
            }
            break;
        }
    }

    private void getLog(String fileName, long logPos, HttpServletResponse resp) {
        File file = null;
        long fileSize;

        // Resolves fileName to the first recorded log path ending with it; a null fileName makes
        // endsWith throw, which the top-level catch logs.
        String[] logPath = Config.getLogPath();

        for (int i = 0; i < logPath.length; i++) {
            if (logPath[i].endsWith(fileName)) {
                file = new File(logPath[i]);
                break;
            }
        }
        if (file == null) {
            logger.log(Level.SEVERE, "log file not found");
            return;
        }
        fileSize = file.length();
        resp.setContentType(XML_CONTENT_TYPE);
        resp.setHeader("outcome", SUCCESS_TXT);

        // The logPosition header tells the client where to ask from next. It is the current size
        // when the client's position is within the file, or 0 when the position is past the end. A
        // position past the end means the file was rotated, and the next request reads the new
        // file from its start.
        if (logPos > fileSize) {
            resp.setHeader("logPosition", "0");
        } else
            resp.setHeader("logPosition", String.valueOf(fileSize));

        RandomAccessFile raf = null;
        try {
            // After rotation the unread content is in logPath[1], the previous generation, so
            // reading resumes there at the client's position and runs to that file's size.
            if (logPos > fileSize) {
                // the log was rotated, continue from the previous log file
                file = new File(logPath[1]);
                fileSize = file.length();
                raf = new RandomAccessFile(file, "r");
                raf.seek(logPos);
            } else {
                raf = new RandomAccessFile(file, "r");
                if (logPos > 0)
                    raf.seek(logPos);
            }
            byte buf[] = new byte[1024];
            int len;
            PrintWriter out = resp.getWriter();

            while (logPos < fileSize) {
                // The last chunk is trimmed so no more than fileSize bytes are sent even if the
                // file grows meanwhile; for example, size 2500 from position 0 reads 1024, 1024,
                // then 452.
                if ((fileSize - logPos) < 1024)
                    buf = new byte[(int) (fileSize - logPos)];
                len = raf.read(buf);
                // End of file before fileSize means the file is shorter than measured, so reading
                // moves to logPath[1] at the same position.
                if (len == -1) {
                    Util.close(raf);
                    raf = new RandomAccessFile(new File(logPath[1]), "r"); // read the previous log file
                    if (raf.length() <= logPos)
                        break; // it holds nothing past this position either
                    raf.seek(logPos);
                } else {
                    logPos += len;
                    // Bytes are decoded chunk by chunk with the platform default charset.
                    out.print(new String(buf, 0, len));
                }
            }
        } catch (final IOException exc) {
            logger.log(Level.SEVERE, "Error reading log file", exc);
        } finally {
            Util.close(raf);
        }
    }

    private void sendResponse(HttpServletRequest req, HttpServletResponse resp, String contentType, String outcome, CharSequence... content) {
        try {
            // content may be empty, in which case only the content type and outcome header are
            // set; a null contentType or outcome is skipped.
            if (contentType != null) {
                resp.setContentType(contentType);
            }
            if (outcome != null)
                resp.setHeader("outcome", outcome);
            PrintWriter out = resp.getWriter();

            for (int i = 0; i < content.length; i++)
                out.print(content[i]);
        } catch (final IOException exc) {
            logger.log(Level.SEVERE, "Error sending response!", exc);
        }

    }

    /**
     * Writes text as server-sent events. Each write becomes one data line, and lines gather in the
     * same event until the 21st write. Then a blank line ends the event and the writer is flushed.
     */
    public static class PushWriter implements AdminConsoleServlet.Writer, Closeable {

        /**
         * Lines written since the last event boundary; 0 means no event is open.
         */
        private int writeCount = 0;
        PrintWriter writer = null;

        public PushWriter(HttpServletResponse resp) throws IOException {
            resp.setContentType("text/event-stream");
            resp.setCharacterEncoding("UTF-8");
            writer = resp.getWriter();
        }

        public void write(String text) {
            writer.write("data:" + DataValidator.sanitize(text, true));
            // Text that already ends with a newline has its data line terminated, so a newline is
            // added only when it is missing.
            if (text.endsWith("\n") == false)
                writer.write("\n");

            if (++writeCount > 20) {
                writeCount = 0;
                writer.write("\n");
                writer.flush();
            }
        }

        public void close() {
            // A pending event is ended first so its lines are delivered, then a separate event
            // named close with data close is sent.
            if (writeCount != 0)
                writer.write("\n");
            writer.write("event:close\ndata:close\n\n");
            writer.flush();
        }
    }

    public interface Writer {
        public void write(String text);
    }
}
