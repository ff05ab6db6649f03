/*
 * Holds the catalogue service's configuration as static state shared by the whole web application.
 * Call setPath first, and setFileName or setLogDirectory if needed, because every file path is
 * built as contextPath plus a relative path. loadConfiguration then encrypts passwords in the file
 * and parses it. It unmarshals the ows:ServiceProvider and ows:ServiceIdentification sections with
 * JAXB, and either hands logging to a properties file or installs a rotating file handler whose
 * paths it records in logPath. The other methods read, overwrite or restore the raw file text for
 * the admin console, and the getters return whatever the last load produced.
 */
package oracle.spatial.csw202;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceIdentification;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.wfs.listener.EncryptPasswords;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 * CSW class reads the configuration file, generates JAXB instances used for the service metadata.
 * 
 */
public class Config {

    private static final Logger logger = Logger.getLogger(Config.class.getName());

    /**
     * Both sections stay null until a load finds the matching element; a later load that lacks the
     * element keeps the earlier value.
     */
    private static ServiceProvider serviceProvider;

    private static ServiceIdentification serviceIdentification;

    /**
     * Prefix for every file path built here; until setPath runs it is null, which string
     * concatenation turns into the literal text "null".
     */
    private static String contextPath;

    /**
     * Appended to contextPath, so a name given to setFileName must be relative to it as well.
     */
    private static String configFilePath = "/WEB-INF/conf/CSWConfig.xml";

    /**
     * Absolute paths of the rotating log files, index 0 being generation 0, the file currently
     * written. Null until loadConfiguration installs the file handler, and left unchanged when a
     * configFile element takes over logging.
     */
    private static String[] logPath;
    private static String logDirectory = "/WEB-INF/log/";

    /**
     * set the context path that prefixes the configuration file and log directory.
     * @param contextPath - the context path.
     */
    public static void setPath(String contextPath) {
        Config.contextPath = contextPath;
    }

    public static String[] getLogPath() {
        return logPath;
    }
    
    /**
     * set the file name and path of the configuration file
     */
    public static void setFileName(String fileName){
        Config.configFilePath = fileName;
    }

    /**
     * set the directory where the log files will be store.
     * @param logDirectory
     */
    public static void setLogDirectory(String logDirectory) {
        Config.logDirectory = logDirectory;
    }
    
    /**
     * parses the configuration file, loads its sections with JAXB and sets up logging.
     */
    public static void loadConfiguration() {
        FileInputStream stream = null;
        Document doc;
        String fileName = contextPath + configFilePath;

        try {
            // Rewrites the file in place before it is parsed; an IOException here is only logged
            // and the load goes on with whatever the file holds.
            EncryptPasswords.encryptPasswordsFromFile(fileName);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "EncrptPassword error", ex);
        }

        try {
            try {
                stream = new FileInputStream(fileName);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Namespace awareness is needed for the ows-prefixed XPath expressions below to
                // match anything.
                dbf.setNamespaceAware(true);
                doc = dbf.newDocumentBuilder().parse(stream);
            } finally {
                Util.close(stream);
            }
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Maps only the ows prefix; any other prefix resolves to the empty namespace. The
            // reverse lookups return null because evaluating these expressions only needs
            // prefix-to-URI resolution.
            xpath.setNamespaceContext(new NamespaceContext() {

                public Iterator<String> getPrefixes(String namespaceURI) {
                    return null;
                }

                public String getPrefix(String namespaceURI) {
                    return null;
                }

                public String getNamespaceURI(String prefix) {
                    if (prefix.equals("ows"))
                        return "http://www.opengis.net/ows/2.0";
                    else
                        return "";
                }
            });

            Node node = (Node) xpath.compile("/CSWConfig/ows:ServiceProvider").evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                JAXBContext jaxbContext = JAXBContext.newInstance(ServiceProvider.class);
                serviceProvider = (ServiceProvider) jaxbContext.createUnmarshaller().unmarshal(new DOMSource(node));
            }
            node = (Node) xpath.compile("/CSWConfig/ows:ServiceIdentification").evaluate(doc, XPathConstants.NODE);
            if (node != null) {
                JAXBContext jaxbContext = JAXBContext.newInstance(ServiceIdentification.class);
                serviceIdentification = (ServiceIdentification) jaxbContext.createUnmarshaller().unmarshal(new DOMSource(node));
            }

            node = (Node) xpath.compile("/CSWConfig/logging").evaluate(doc, XPathConstants.NODE);
            // Defaults used when the logging element or one of its children is absent: 10 MB per
            // file (10 × 1024 × 1024 = 10485760 bytes), 10 files, level INFO.
            int size_limit = 10485760;
            int file_count = 10;
            Level level = Level.INFO;

            if (node != null) {
                // Whitespace text between elements is skipped. A recognised child with no text
                // makes getFirstChild null, and the resulting exception ends the whole load in the
                // catch block below.
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE)
                        continue;
                    String nodeName = child.getNodeName();
                    // level accepts any name or integer Level.parse accepts, such as FINE.
                    // size_limit is given in megabytes, so 5 becomes 5 × 1024 × 1024 = 5242880
                    // bytes.
                    if ("level".equals(nodeName))
                        level = Level.parse(child.getFirstChild().getNodeValue());
                    else if ("size_limit".equals(nodeName))
                        size_limit = Integer.parseInt(child.getFirstChild().getNodeValue()) * 1024 * 1024;
                    else if ("file_count".equals(nodeName))
                        file_count = Integer.parseInt(child.getFirstChild().getNodeValue());
                    else if ("configFile".equals(nodeName)) {
                        // A configFile element hands all logging setup to a properties file read
                        // by the LogManager and ends the load at once. No file handler is
                        // installed, logPath is not updated, and any level, size_limit or
                        // file_count values, before or after it, go unused.
                        FileInputStream logConfStream = null;
                        try {
                            logConfStream = new FileInputStream(child.getFirstChild().getNodeValue());
                            LogManager.getLogManager().readConfiguration(logConfStream);
                        } finally {
                            Util.close(logConfStream);
                        }
                        return;
                    }
                }
            }

            Logger logger = Logger.getLogger("oracle.spatial.csw202");
            {
                // Closing and removing the handlers of an earlier load keeps repeated loads from
                // stacking handlers and releases the previous log files.
                Handler[] handlers = logger.getHandlers();
                for (int i = 0; i < handlers.length; i++) {
                    handlers[i].close();
                    logger.removeHandler(handlers[i]);
                }
            }
            {
                // %g is the generation number, so with file_count 10 the files are csw_0.log to
                // csw_9.log, csw_0.log being the one written. Append mode keeps existing content
                // across reloads.
                FileHandler fileHandler = new FileHandler(contextPath + Config.logDirectory + "csw_%g.log", size_limit, file_count, true);
                fileHandler.setFormatter(new SimpleFormatter());
                logger.addHandler(fileHandler);
                logger.setLevel(level);
                // Records stop here instead of also reaching the root logger's handlers; loggers
                // under oracle.spatial.csw202, including this class's static logger, still write
                // to the file.
                logger.setUseParentHandlers(false);
                
                // read the handler's private file list to learn the actual log file paths
                Field field = FileHandler.class.getDeclaredField("files");
                // If the field cannot be found or read, the exception lands in the catch below
                // after the handler is already installed, and logPath keeps its old value.
                boolean wasAccessible = field.isAccessible();
                field.setAccessible(true);
                File[] files = (File[]) field.get(fileHandler);
                field.setAccessible(wasAccessible);

                logPath = new String[files.length];
                for (int i = 0; i < files.length; i++)
                    logPath[i] = files[i].getAbsolutePath();
            }

        } catch (final Exception exc) {
            // Parse, JAXB, logging and reflection failures are all logged here and not rethrown,
            // so the caller gets no signal of a failed load; sections already set stay as they
            // were.
            logger.log(Level.SEVERE, "Config file error", exc);
        }
    }

    /**
     * gets the contents of the configuration file
     * @return - characters representing the configuration file
     */
    public static CharSequence getFileContent() {
        return getFileContent(contextPath + configFilePath);
    }

    /**
     * Throws IllegalStateException unless the path is an existing, readable regular file. The
     * builder is sized from the byte length, which only preallocates and does not limit the
     * result.
     */
    private static CharSequence getFileContent(String fileName) {
        File file = new File(fileName);
        if (!(file.exists() && file.isFile() && file.canRead()))
            throw new IllegalStateException("file not found" + file.getAbsolutePath());

        StringBuilder sb = new StringBuilder((int) file.length());
        char[] buf = new char[2048];
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(fileName));
            int len = 0;
            // The first pass appends zero characters, then each chunk read is appended on the next
            // pass; the -1 returned at end of file ends the loop before anything more is appended.
            do {
                sb.append(buf, 0, len);
                len = reader.read(buf);
            } while (len != -1);
            return sb;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Error reading file", e);
            // Any read error is logged and rethrown unchecked with the original cause attached.
            throw new IllegalStateException("Error reading file " + file.getAbsolutePath(), e);
        } finally {
            Util.close(reader);
        }
    }

    /**
     * saves the configuration to a file.
     * @param content - the contents of the file
     * @throws IOException
     */
    public static void saveConfigurationFile(CharSequence content) throws IOException {
        String text = content.toString(); // before the file is opened, which empties it
        FileWriter writer = null;
        try {
            // Writes with the platform default charset; a failure after opening leaves the file
            // truncated or partly written.
            writer = new FileWriter(contextPath + configFilePath);
            writer.write(text);
        } finally {
            Util.close(writer);
        }
    }

    /**
     * moves the current configuration file aside and replaces it with the contents of the backup file
     * @return the restored contents
     * @throws IOException
     */
    public static CharSequence restoreBackup() throws IOException {
        String filePath = contextPath + configFilePath;
        // The backup is the configuration path with .bk appended.
        if (!new File(filePath + ".bk").exists())
            throw new IllegalStateException("CSWConfig.xml backup file not found");

        File file = new File(filePath);
        // The backup is read before anything is renamed, so a read failure leaves the current file
        // untouched.
        CharSequence content = getFileContent(filePath + ".bk");

        if (file.exists()) {
            // Moves the current file aside under the first of filePath + old0 … old100 that
            // renameTo accepts. Each failed rename raises i, and after the old100 attempt (i =
            // 101) the loop gives up and the file is overwritten in place.
            int i = 0;
            while (!file.renameTo(new File(filePath + "old" + (i++)))) {
                if (i > 100)
                    break;
            }
        }
        saveConfigurationFile(content);
        return content;
    }

    /**
     * getServiceProvider
     * @return the service provider section.
     */
    public static ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    /**
     * getServiceIdentification
     * @return the ServiceIdentification section.
     */
    public static ServiceIdentification getServiceIdentification() {
        return serviceIdentification;
    }

}
