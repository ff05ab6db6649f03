/*
 * Holds the WCS service configuration in static fields loaded from an XML file under the web
 * context. loadConfiguration first passes the file to EncryptPasswords and parses it with external
 * entities disabled. It then unmarshals the ows ServiceProvider and ServiceIdentification elements
 * with JAXB, registers each gdal_encode_format with GDALDriver, reads the gdalParameters
 * attributes, and sets up rolling log files for the package logger. Every path is contextPath
 * joined with a relative path, so setPath, and optionally setFileName and setLogDirectory, must
 * run before loading. The remaining methods read the raw file, overwrite it, or restore it from a
 * ".bk" copy.
 */
package oracle.spatial.wcs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceIdentification;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceProvider;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.util.Util;
import oracle.spatial.wfs.listener.EncryptPasswords;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
    private final static Logger logger = Logger.getLogger(Config.class.getName());

    private final static String CONNECTION_STRING_ATTRIBUTE = "connectionString";
    private final static String PASSWORD_ATTRIBUTE = "password";
    private final static String USER_ATTRIBUTE = "user";
    private final static String TEMP_DIRECTORY_ATTRIBUTE = "temporaryDirectory";

    private static ServiceProvider serviceProvider;
    private static ServiceIdentification serviceIdentification;

    private static String gdalUser;
    private static String gdalPassword;
    private static String gdalConnectionString;
    private static String gdalTempDirectory;

    private static String contextPath;
    /**
     * Relative to contextPath; every read and write in this class prepends contextPath to it.
     */
    private static String configFilePath = "/WEB-INF/conf/WCSConfig.xml";
    /**
     * Absolute paths of the rotating log files, filled at the end of loadConfiguration. Stays null
     * or keeps old values if loading fails first or the logging element names a configFile.
     */
    private static String logPath[];
    private static String logDirectory = "/WEB-INF/log/";

    public static void setPath(String contextPath){
        Config.contextPath = contextPath;
    }

    public static String[] getLogPath(){
        return logPath;
    }

    public static void setFileName(String filename) {
        Config.configFilePath = filename;
    }

    public static void setLogDirectory(String logDirectory) {
        Config.logDirectory =  logDirectory;
    }

    public static void loadConfiguration() {
        // The local variable shadows the static field and holds the full path used for this load.
        String configFilePath =  contextPath + Config.configFilePath;
        try {
            // A failure here is only logged, and loading continues with the file as it is.
            EncryptPasswords.encryptPasswordsFromFile(configFilePath);
        } catch (IOException e) {
            logger.log(Level.SEVERE,"EncrptPassword error",e);
        }
        try{
            FileInputStream in = null;
            Document doc;
            try {
                in = new FileInputStream(configFilePath);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is required for the "ows:" prefixed XPath expressions below
                // to match.
                factory.setNamespaceAware(true);
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(in);
            } finally {
                Util.close(in);
            }

            XPath xpath = XPathFactory.newInstance().newXPath();
            // Only the "ows" prefix is mapped; unprefixed steps such as WCSConfig and
            // gdalParameters therefore match elements in no namespace.
            xpath.setNamespaceContext(new NamespaceContext() {
                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return null;
                }
                @Override
                public String getPrefix(String namespaceURI) {
                    return null;
                }
                @Override
                public String getNamespaceURI(String prefix) {
                    if (prefix.equals("ows")) return "http://www.opengis.net/ows/2.0";
                    return "";
                }
            });

            
            // When the element is absent, serviceProvider keeps whatever a previous load set,
            // unlike the gdal fields, which are reset below.
            Node providerNode = (org.w3c.dom.Node) xpath.compile("/WCSConfig/ows:ServiceProvider").evaluate(doc, XPathConstants.NODE);
            if(providerNode != null){
                Unmarshaller unmarshaller = JAXBContext.newInstance(ServiceProvider.class).createUnmarshaller();
                serviceProvider = (ServiceProvider) unmarshaller.unmarshal(new DOMSource(providerNode));
            }
            
            Node IdentificationNode = (org.w3c.dom.Node) xpath.compile("/WCSConfig/ows:ServiceIdentification").evaluate(doc, XPathConstants.NODE);
            if(IdentificationNode != null){
                 Unmarshaller unmarshaller = JAXBContext.newInstance(ServiceIdentification.class).createUnmarshaller();
                 serviceIdentification = (ServiceIdentification) unmarshaller.unmarshal(new DOMSource(IdentificationNode));
            }

            // Runs before any addEncodeFormat call of this load, so the registered formats come
            // only from the current file.
            GDALDriver.cleanEncodeFormat();

            NodeList nodeList =  (org.w3c.dom.NodeList) xpath.compile("/WCSConfig/gdal_encode_format").evaluate(doc, XPathConstants.NODESET);
            if (nodeList != null) {
                for(int i=0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    NodeList childNodes = node.getChildNodes();
                    String gdalDriver = null;
                    String mimeType = null;
                    String extension = null;
                    String link = null;
                    List<String> profileList = null;
                    for(int j=0; j < childNodes.getLength(); j++) {
                        Node childNode = childNodes.item(j);
                        // Whitespace text between child elements is skipped; child names not
                        // matched below are ignored.
                        if (childNode.getNodeType() == Node.TEXT_NODE) continue;
                          String nodeName = childNode.getNodeName();
                          if("gdal_driver".equals(nodeName)){
                            // An empty element has no first child, so this throws and the outer
                            // catch logs it and skips the rest of the loading.
                            gdalDriver = childNode.getFirstChild().getNodeValue();
                          }else if("mime_type".equals(nodeName)){
                            mimeType = childNode.getFirstChild().getNodeValue();
                          }else if("extension".equals(nodeName)){
                            extension = childNode.getFirstChild().getNodeValue();
                          }else if("xlink_role".equals(nodeName)){
                            link = childNode.getFirstChild().getNodeValue();
                          }else if("profile".equals(nodeName)){
                              // The list is created only when a profile element appears, so a
                              // format without profiles passes null. Missing driver, mime type,
                              // extension or role values are passed as null too.
                              if (profileList == null) profileList = new ArrayList<String>();
                              profileList.add(childNode.getFirstChild().getNodeValue());
                          }
                    }
                    GDALDriver.addEncodeFormat(gdalDriver,mimeType,extension,link, profileList);
                }
            }

            Node node = (org.w3c.dom.Node) xpath.compile("/WCSConfig/gdalParameters").evaluate(doc, XPathConstants.NODE);
            if(node != null){
                NamedNodeMap map = node.getAttributes();
                Node nnode = map.getNamedItem(USER_ATTRIBUTE);
                // Each attribute missing from gdalParameters leaves its field null.
                gdalUser = (nnode != null ? nnode.getNodeValue() : null);
                nnode = map.getNamedItem(PASSWORD_ATTRIBUTE);
                gdalPassword = (nnode != null ? nnode.getNodeValue() : null);
                nnode = map.getNamedItem(CONNECTION_STRING_ATTRIBUTE);
                gdalConnectionString = (nnode != null ? nnode.getNodeValue() : null);
                nnode = map.getNamedItem(TEMP_DIRECTORY_ATTRIBUTE);
                gdalTempDirectory = (nnode != null ? nnode.getNodeValue() : null);
            } else {
                // Clearing the fields keeps values from an earlier load from surviving when
                // gdalParameters is removed.
                gdalUser = null;
                gdalPassword = null;
                gdalConnectionString = null;
                gdalTempDirectory = null;
            }

            //Logger
            int size_limit = 10 * 1024 * 1024;
            int file_count = 10;
            Level level = Level.INFO;
            Node loggingNode = (org.w3c.dom.Node) xpath.compile("/WCSConfig/logging").evaluate(doc, XPathConstants.NODE);
            if (loggingNode != null) {
                Node childnode = loggingNode.getFirstChild();
                while(childnode != null){
                    if (childnode.getNodeType() == Node.TEXT_NODE) {
                        childnode = childnode.getNextSibling();
                        continue;
                    }
                    String nodeName = childnode.getNodeName();
                    if("level".equals(nodeName)){
                        // Level.parse accepts a level name such as FINE or a number; anything else
                        // throws and ends the load in the outer catch.
                        level = Level.parse(childnode.getFirstChild().getNodeValue());
                    }else if("size_limit".equals(nodeName)){
                        // The value is given in megabytes, e.g. 5 gives 5 * 1024 * 1024 = 5242880
                        // bytes.
                        size_limit = Integer.parseInt(childnode.getFirstChild().getNodeValue()) * 1024 * 1024;
                    }else if("file_count".equals(nodeName)){
                        file_count = Integer.parseInt(childnode.getFirstChild().getNodeValue());
                    }else if("configFile".equals(nodeName)){
                         FileInputStream fis = null;
                         try {
                            fis = new FileInputStream(childnode.getFirstChild().getNodeValue());
                            LogManager.getLogManager().readConfiguration(fis);
                         } finally {
                            Util.close(fis);
                         }
                         return;
                    }
                    childnode = childnode.getNextSibling();
                }
            }
      
            //Remove handlers
            final Logger logger = Logger.getLogger(Config.class.getPackage().getName());
            Handler[] handlers = logger.getHandlers();
            // Closing and removing existing handlers means a repeated load does not stack file
            // handlers or keep the earlier files open.
            for(int i = 0; i < handlers.length; i++){
                handlers[i].close();
                logger.removeHandler(handlers[i]);
            }

            // %g is the generation number, so with the defaults the files are wcs_0.log through
            // wcs_9.log. A file rotates when it reaches size_limit, and the last argument appends
            // to existing files.
            FileHandler fh = new FileHandler(contextPath + logDirectory + "wcs_%g.log", size_limit, file_count, true);// append
            fh.setFormatter(new SimpleFormatter());
            logger.addHandler(fh);
            logger.setLevel(level);
            //Disable console
            logger.setUseParentHandlers(false);

            // Reads the handler's private array of opened files by reflection, then restores the
            // previous accessibility flag. A failure here reaches the outer catch after the new
            // handler is already installed.
            Field fieldFiles = FileHandler.class.getDeclaredField("files");
            boolean isAccessible = fieldFiles.isAccessible();
            fieldFiles.setAccessible(true);
            File files[] = (File[]) fieldFiles.get(fh);
            fieldFiles.setAccessible(isAccessible);
            logPath = new String[files.length];
            for(int i = 0; i < files.length; i++){
                logPath[i] = files[i].getAbsolutePath();
            }

        } catch (Exception e) {
            // Errors are logged, not thrown, so callers see a partly updated configuration.
            logger.log(Level.SEVERE,"Config file error",e);
        }

    }

    public static CharSequence getFileContent(){
        return getFileContent(contextPath + configFilePath);
    }


    /**
     * A read error is logged and thrown.
     */
    private static CharSequence getFileContent(String fileName) {
        // A missing, non-regular or unreadable file fails before any reader is opened.
        File file = new File(fileName);
        if (!(file.exists() && file.isFile() && file.canRead())) {
            throw new IllegalStateException("file not found" + file.getAbsolutePath());
        }
        // The file length in bytes is only a starting capacity; FileReader decodes with the
        // platform default charset.
        StringBuilder builder = new StringBuilder((int) file.length());
        char[] cb = new char[2048];
        BufferedReader in = null;
        try{
            in  = new BufferedReader(new FileReader(fileName));
            int n = 0;
            // Each pass appends the chars from the previous read, and the first pass appends none.
            // A 3000-char file appends 0, then 2048, then 952 chars, and the loop ends when read
            // returns -1.
            do{
                builder.append(cb, 0, n);
                n = in.read(cb);
            } while(n != -1);
        } catch(Exception e){
            logger.log(Level.SEVERE,"Error reading file",e);
            throw new IllegalStateException("Error reading file " + file.getAbsolutePath(), e);
        } finally {
            Util.close(in);
        }
        return builder;
    }

    public static void saveConfigurationFile(CharSequence xml) throws IOException {
        String text = xml.toString(); // before the file is opened, which empties it
        FileWriter writer = null;
        try{
            // FileWriter truncates the file on opening, so the text must already be in memory.
            writer = new FileWriter(contextPath + configFilePath);
            writer.write(text);
        } finally {
            Util.close(writer);
        }
    }

    public static CharSequence restoreBackup() throws IOException {
        String backupName = contextPath + configFilePath;
        // The backup is the configuration path with ".bk" appended; without it nothing is changed.
        if(!new File(backupName + ".bk").exists()){
            throw new IllegalStateException("WCSConfig.xml backup file not found");
        }
        File file = new File(backupName);
        CharSequence backup = getFileContent(backupName + ".bk");
        if (file.exists()) {
            // Names old0 to old100 are tried, 101 attempts in all. If every rename fails, the
            // current file stays in place and is overwritten by the save below.
            int count = 0;
            // move the current file aside under the first free "old<n>" name
            while (!file.renameTo(new File(backupName + "old" + count++)) && count <= 100) {

            }
        }
        // Only the file is restored; the static fields keep their values until loadConfiguration
        // runs again.
        saveConfigurationFile(backup);
        return backup;
    }

    /**
     * Null when gdalParameters or its temporaryDirectory attribute was absent at the last load.
     */
    public static String getGdalTempDirectory() {
        return gdalTempDirectory;
    }

    public static ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public static ServiceIdentification getServiceIdentification() {
        return serviceIdentification;
    }

    public static String getGdalUser() {
        return gdalUser;
    }

    public static String getGdalPassword() {
        return gdalPassword;
    }

    public static String getGdalConnectionString() {
        return gdalConnectionString;
    }

}
