/*
 * Reads service settings from two XML configuration files under a settable root directory into one
 * static table, and answers lookups from it with built-in fallback values for keys the files leave
 * out. Every getter that reads the table first calls load() under the class lock, so the files are
 * parsed on first use and not again until unload() clears the table. As a result, the root path
 * and config paths must be set before that first use. Separately, per-request URL prefixes and
 * path patterns are built from JNDI environment entries, falling back to the servlet request, and
 * global logging is configured once from the loaded values. The remaining helpers split qualified
 * type names, find a servlet's URL pattern in a web.xml document, and log SQL bind parameters.
 */
package oracle.spatial.ws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.Principal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WSProperties controls and provides the configuration for all relevant
 * parameters for runtime operations. The attributes are kept in a
 * java.util.Hashtable that stores a set of keys and contents. There are
 * methods to set and retrieve individual elements.
 */
public final class WSProperties
{
  private static final Logger logger = Logger.getLogger("oracle.spatial.ws.WSProperties");

  /**
   * Base directory joined in front of the config paths and of relative log file names; while
   * undefined, the config paths are opened as given. setLogProperties locks on whatever String
   * object this field holds at the time.
   */
  private static String rootPath = "";
  /**
   * Set by setLogProperties once outputs are configured and cleared by unload(), so logging is set
   * up at most once per load cycle.
   */
  private static boolean isLogInitialized = false;

  /**
   * Triggers a load with the current rootPath (empty unless set) and prints each cached feature
   * type as its ns and name pair.
   */
  public static void main(String[] args)
  {
    ArrayList featureTypes = getCachedFeatureTypes();

    for (int i = 0; i < featureTypes.size(); i++) {
      String[] types = (String[]) featureTypes.get(i);
      System.out.println("ns : " + types[0] + " name : " + types[1]);
    }
  }

  /**
   * Takes effect only for a load that has not happened yet; once the table exists, call unload()
   * so the next getter re-reads the files from the new root.
   */
  public static void setRootPath(String path)
  {
    rootPath = path;
  }

  public static String getRootPath()
  {
    return rootPath;
  }

  /**
   * Null until load() runs. Values are Strings, except CACHED_FEATURE_TYPES, CACHED_RECORD_TYPES
   * and LOG_FILE_NAMES, which hold ArrayLists.
   */
  private static Hashtable s_properties = null;

  public static final String PROP_SERVICE_URI_PREFIX = "SERVICE_URI_PREFIX";

  /** Name of the wfs get feature request prefix [value: WFS_GET_URI_PATTERN]. */
  public static final String PROP_WFS_URI_PATTERN = "WFS_GET_URI_PATTERN";

  /** Name of the csw get feature request prefix [value: CSW_GET_URI_PATTERN]. */
  public static final String PROP_CSW_URI_PATTERN = "CSW_GET_URI_PATTERN";

  /** Name of the sws request prefix [value: SERVICE_URI_PATTERN]. */
  public static final String PROP_SERVICE_URI_PATTERN = "SERVICE_URI_PATTERN";

  /** Name of the user name [value: USER_NAME]. */
  public static final String PROP_USER_NAME = "USER_NAME";

  /** Name of the wcs get coverage request prefix [value: WCS_GET_URI_PATTERN]. */
  public static final String PROP_WCS_URI_PATTERN = "WCS_GET_URI_PATTERN";

  /**
   * Relative to rootPath; replaced by setPath, and only read when load() next runs.
   */
  private static String WS_PROPERTIES = "WEB-INF/conf/WSConfig.xml";

  /**
   * load() never parses this file; the path is only exposed through getCSWConfigPath and
   * setCSWConfigPath.
   */
  private static String CSW_PROPERTIES = "WEB-INF/conf/CSWConfig.xml";

  private static String WFS_PROPERTIES = "WEB-INF/conf/WFSConfig.xml";

  /**
   * After this, the next getter rebuilds the table from the current paths and the next
   * setLogProperties reconfigures the outputs.
   */
  public static synchronized void unload()
  {
    s_properties = null;
    isLogInitialized = false;
  }

  /**
   * Reads WSConfig.xml and WFSConfig.xml under rootPath into s_properties, once; it is
   * synchronized and re-checks for null, so concurrent first callers parse only once. The table is
   * assigned before it is filled, so the getters and unload() hold the same lock. Any exception is
   * only logged, which leaves the table holding whatever was stored up to that point, and no later
   * getter reloads it until unload() is called.
   */
  private static synchronized void load()
  {
    InputStream propStream = null;
    try {
      if (s_properties == null) {
        s_properties = new Hashtable();

        // With rootPath "/app", the path becomes "/app" + separator + "WEB-INF/conf/WSConfig.xml".
        // parseConfigFile returns null on failure, so a failed WSConfig parse throws at the next
        // dereference and leaves the table empty. A failed WFSConfig parse keeps the WSConfig
        // entries stored before the first WFSConfig query.
        XMLDocument configDocument = parseConfigFile((Util.isUndefined(rootPath) ? "" : rootPath + File.separator) + WS_PROPERTIES);
        XMLDocument configDocumentWFS = parseConfigFile((Util.isUndefined(rootPath) ? "" : rootPath + File.separator) + WFS_PROPERTIES);
        XMLElement cacheDocument = (XMLElement) configDocument.getDocumentElement();

        // Each feature_type element yields a String[2] of {ns, name}; a missing attribute leaves
        // its slot null and other attributes are ignored.
        String select = "/WSConfig/cached_feature_types/feature_type";
        NodeList ftNodes = cacheDocument.selectNodes(select, null);

        ArrayList cachedFeatureTypes = null;

        NamedNodeMap atts = null;
        for (int i = 0; i < ftNodes.getLength(); i++) {
          atts = ftNodes.item(i).getAttributes();

          String[] names = new String[2];
          for (int ct = 0; ct < atts.getLength(); ct++) {
            // The list, and with it the CACHED_FEATURE_TYPES key, exists only when at least one
            // feature_type element is found. Otherwise getCachedFeatureTypes returns null.
            if (cachedFeatureTypes == null) {
              cachedFeatureTypes = new ArrayList();
            }
            Node att = atts.item(ct);
            if (att.getNodeName().equals("ns"))
              names[0] = att.getNodeValue();
            if (att.getNodeName().equals("name")) {
              names[1] = att.getNodeValue();
            }
          }
          cachedFeatureTypes.add(names);
          // The same list object is stored again on each pass, so the key always refers to the
          // list holding every pair read so far.
          s_properties.put("CACHED_FEATURE_TYPES", cachedFeatureTypes);
        }

        // Same scheme as the feature types, with record_type elements stored under
        // CACHED_RECORD_TYPES.
        select = "/WSConfig/cached_record_types/record_type";
        ftNodes = cacheDocument.selectNodes(select, null);

        ArrayList cachedRecordTypes = null;

        atts = null;
        for (int i = 0; i < ftNodes.getLength(); i++) {
          atts = ftNodes.item(i).getAttributes();

          String[] names = new String[2];
          for (int ct = 0; ct < atts.getLength(); ct++) {
            if (cachedRecordTypes == null) {
              cachedRecordTypes = new ArrayList();
            }
            Node att = atts.item(ct);
            if (att.getNodeName().equals("ns"))
              names[0] = att.getNodeValue();
            if (att.getNodeName().equals("name")) {
              names[1] = att.getNodeValue();
            }
          }
          cachedRecordTypes.add(names);
          s_properties.put("CACHED_RECORD_TYPES", cachedRecordTypes);
        }

        // Values are kept as raw strings, not parsed numbers. If the query yields several text
        // nodes, the last one wins, and an absent element leaves the key unset so getProperty
        // supplies its fallback.
        select = "/WSConfig/wfs_cache_sync_interval/text()";
        NodeList syncIntervalNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < syncIntervalNodes.getLength(); i++) {
          Node node = syncIntervalNodes.item(i);
          s_properties.put("WFS_CACHE_SYNC_INTERVAL", node.getNodeValue());
        }

        select = "/WSConfig/csw_cache_sync_interval/text()";
        syncIntervalNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < syncIntervalNodes.getLength(); i++) {
          Node node = syncIntervalNodes.item(i);
          s_properties.put("CSW_CACHE_SYNC_INTERVAL", node.getNodeValue());
        }

        // This and the other /WFSConfig queries read the WFS document, not the WS one. They cover
        // the admin connection name, the XSD locations, axis ordering, query timeout and lock
        // expiry.
        select = "/WFSConfig/wfs_admin_conn_name/text()";
        NodeList adminNameNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < adminNameNodes.getLength(); i++) {
          Node node = adminNameNodes.item(i);
          s_properties.put("WFS_ADMIN_CONN_NAME", node.getNodeValue());
        }

        select = "/WSConfig/csw_admin_conn_name/text()";
        adminNameNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < adminNameNodes.getLength(); i++) {
          Node node = adminNameNodes.item(i);
          s_properties.put("CSW_ADMIN_CONN_NAME", node.getNodeValue());
        }

        select = "/WFSConfig/wfs_xsd_loc_url/text()";
        NodeList sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("WFS_XSD_DIR", node.getNodeValue());
        }

        select = "/WFSConfig/wfs_ex_xsd_loc_url/text()";
        sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("WFS_EX_XSD_DIR", node.getNodeValue());
        }

        select = "/WFSConfig/gml3_xsd_loc_url/text()";
        sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("GML3_XSD_DIR", node.getNodeValue());
        }

        select = "/WFSConfig/gml_consider_coordinate_axis_sequence_ordering/text()";
        sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING", node.getNodeValue());
        }

        select = "/WSConfig/csw_xsd_loc_url/text()";
        sectionNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("CSW_XSD_DIR", node.getNodeValue());
        }

        select = "/WSConfig/csw_ex_xsd_loc_url/text()";
        sectionNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("CSW_EX_XSD_DIR", node.getNodeValue());
        }

        select = "/WSConfig/csw_xsd/text()";
        sectionNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("CSW_XSD", node.getNodeValue());
        }

        select = "/WSConfig/wfs_cache_id/text()";
        sectionNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("WFS_CACHE_ID", node.getNodeValue());
        }

        select = "/WSConfig/csw_cache_id/text()";
        sectionNodes = cacheDocument.selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("CSW_CACHE_ID", node.getNodeValue());
        }

        // Stored under QUERY_TIMEOUT, not under the element name, and read back by getProperty
        // with a fallback when absent.
        select = "/WFSConfig/wfs_query_timeout/text()";
        sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("QUERY_TIMEOUT", node.getNodeValue());
        }

        select = "/WFSConfig/wfs_lock_expiry/text()";
        sectionNodes = ((XMLElement) configDocumentWFS.getDocumentElement()).selectNodes(select, null);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
          Node node = sectionNodes.item(i);
          s_properties.put("LOCKEXPIRY", node.getNodeValue());
        }

        // The log_level, log_thread_name and log_time attributes of each logging element become
        // LOG_LEVEL, LOG_THREAD_NAME and LOG_TIME. A later logging element overwrites an earlier
        // one.
        String select2 = "/WSConfig/logging";
        NodeList loggingNodes = cacheDocument.selectNodes(select2, null);

        ArrayList logDetails = null;

        NamedNodeMap att1 = null;
        for (int i = 0; i < loggingNodes.getLength(); i++) {
          att1 = loggingNodes.item(i).getAttributes();

          for (int ct = 0; ct < att1.getLength(); ct++) {
            if (logDetails == null) {
              logDetails = new ArrayList();
            }
            Node att = att1.item(ct);
            if (att.getNodeName().equals("log_level")) {
              s_properties.put("LOG_LEVEL", att.getNodeValue());
            }
            if (att.getNodeName().equals("log_thread_name")) {
              s_properties.put("LOG_THREAD_NAME", att.getNodeValue());
            }
            if (att.getNodeName().equals("log_time")) {
              s_properties.put("LOG_TIME", att.getNodeValue());
            }
          }
        }
        // Name attributes of log_output elements are collected in document order. Order matters,
        // because setLogProperties lets the first name replace the global output and adds the
        // rest. The key is set only if at least one log_output element exists.
        String selectlog = "/WSConfig/logging/log_output";
        NodeList loggingNodesList = cacheDocument.selectNodes(selectlog, null);

        att1 = null;
        ArrayList Outputlog = new ArrayList();
        for (int i = 0; i < loggingNodesList.getLength(); i++) {
          att1 = loggingNodesList.item(i).getAttributes();

          for (int ct = 0; ct < att1.getLength(); ct++) {
            Node att = att1.item(ct);
            if (att.getNodeName().equals("name")) {
              Outputlog.add(att.getNodeValue());
            }
          }
          s_properties.put("LOG_FILE_NAMES", Outputlog);
        }
      }
    } catch (Exception e) {
      // Only the message is logged; the table keeps whatever had been stored before the failure.
      logger.error("Oracle Spatial WS Server could not set up configuration  parameters due to exception: " + e.getMessage());
    } finally {
      try {
        if (propStream != null)
          propStream.close();
      } catch (Exception e) {
        logger.error("Oracle Spatial WS Server could not set up configuration parameters due to exception: " + e.getMessage());
      }
    }
  }

  /**
   * Falls back to a built-in value only when the key is absent from the table, and fallbacks are
   * returned without being stored. Any other unknown key returns null.
   */
  public static synchronized String getProperty(String param)
  {
    logger.finest("WSProperties.getProperty() " + param);
    if (s_properties == null) {
      load();
    }
    // Meant for String-valued keys only; asking for one of the list-valued keys fails the String
    // cast on the return line.
    if (s_properties.get(param) == null) {
      if (param.equals("WFS_XSD_DIR"))
        return "http://localhost:8888/examples/servlet/xsds/";
      if (param.equals("GML3_XSD_DIR"))
        return "";
      if (param.equals("GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING"))
        return "0";
      if (param.equals("WFS_EX_XSD_DIR"))
        return "";
      if (param.equals("CSW_XSD_DIR"))
        return "http://localhost:8888/examples/servlet/xsds/";
      if (param.equals("CSW_EX_XSD_DIR"))
        return "";
      if (param.equals("CSW_XSD"))
        return "DCMI";
      // load() never sets WFS_SERVLET_DIR, CSW_SERVLET_DIR, NAMESPACE_SEP, TYPE_SEP or the two
      // console connection names. They come from here unless a caller puts them into the table
      // returned by getProperties().
      if (param.equals("WFS_SERVLET_DIR"))
        return "http://localhost:8888/wfsservlet";
      if (param.equals("CSW_SERVLET_DIR"))
        return "http://localhost:8888/cswservlet";
      if (param.equals("QUERY_TIMEOUT"))
        return "10";
      if (param.equals("LOCKEXPIRY"))
        return "4";
      if (param.equals("NAMESPACE_SEP"))
        return "<";
      if (param.equals("TYPE_SEP"))
        return ">";
      if (param.equals("WFS_CACHE_SYNC_INTERVAL"))
        return "10000";
      if (param.equals("CSW_CACHE_SYNC_INTERVAL"))
        return "10000";
      if (param.equals("WFS_ADMIN_CONN_NAME"))
        return "jdbc/" + "WFS_ADMIN_CONN_NAME";
      if (param.equals("WFS_CONSOLE_CONN_NAME"))
        return "jdbc/WFS_CONSOLE_CONN_NAME";
      if (param.equals("WFS_CONSOLE_USER_CONN_NAME"))
        return "jdbc/WFS_CONSOLE_USER_CONN_NAME";
      if (param.equals("CSW_ADMIN_CONN_NAME"))
        return "jdbc/" + "CSW_ADMIN_CONN_NAME";
      if (param.equals("WFS_CACHE_ID"))
        return "WFS_CACHE_ID1";
      if (param.equals("CSW_CACHE_ID"))
        return "CSW_CACHE_ID1";
      if (param.equals("LOG_LEVEL"))
        return "info";
      if (param.equals("LOG_TIME"))
        return "true";
      if (param.equals("LOG_THREAD_NAME")) {
        return "false";
      }
    }

    return (String) s_properties.get(param);
  }

  /**
   * Returns the live shared table, not a copy, so entries a caller adds are seen by every later
   * getProperty. After unload() the caller's reference no longer reflects the reloaded values.
   */
  public static synchronized Hashtable getProperties()
  {
    logger.finest("WSProperties.getPropertise()");
    if (s_properties == null) {
      load();
    }
    return s_properties;
  }

  /**
   * Retrieved the cached feature types from the property table.
   * 
   * @return an ArrayList of String arrays
   */
  public static synchronized ArrayList getCachedFeatureTypes()
  {
    logger.finest("WSProperties.getCachedFeatureTypes()");
    if (s_properties == null) {
      load();
    }
    // Each element is a String[2] of {ns, name}; the result is null when the WS config lists no
    // feature_type elements.
    ArrayList ft = (ArrayList) s_properties.get("CACHED_FEATURE_TYPES");
    return ft;
  }

  /**
   * Retrieved the cached record types from the property table.
   * 
   * @return an ArrayList of String arrays
   */
  public static synchronized ArrayList getCachedRecordTypes()
  {
    logger.finest("WSProperties.getCachedRecordTypes()");
    if (s_properties == null) {
      load();
    }
    // Each element is a String[2] of {ns, name}; the result is null when no record_type element
    // was configured.
    ArrayList ft = (ArrayList) s_properties.get("CACHED_RECORD_TYPES");
    return ft;
  }

  public static synchronized ArrayList getLogFilesNames()
  {
    logger.finest("WSProperties.getLogFilesNames()");
    if (s_properties == null) {
      load();
    }
    // Null when no log_output element was configured, which setLogProperties treats as "leave
    // outputs alone".
    ArrayList ft = (ArrayList) s_properties.get("LOG_FILE_NAMES");
    return ft;
  }

  /**
   * Gets the name space portion of a full name, i.e., name space and type name.
   *
   * @param nsName The name space + type name string.
   * @param nsSep The name space separator that delimits the two parts.
   * @return Name space portion of the name.
   */
  public static String getNsUrlSegment(String nsName, String nsSep)
  {
    // Splits at the first occurrence of the separator. For example, "myns<Roads" with "<" gives
    // "myns". No separator gives null, and a separator at index 0 gives WFSConstants.NULL to mark
    // an empty namespace.
    int nsIdx = nsName.indexOf(nsSep);
    if (nsIdx == -1) {
      return null;
    } else if (nsIdx == 0) {
      return WFSConstants.NULL;
    }
    return nsName.substring(0, nsIdx).trim();
  }

  /**
   * Gets the type name portion of a full name, i.e., name space and type name.
   * 
   * @param nsName The name space + type name string.
   * @param nsSep The name space separator that delimits the two parts.
   * @return Type portion of the name.
   */
  public static String getNameSegment(String nsName, String nsSep)
  {
    // Drops the namespace part and anything from the first '[' onward. For example, "ns<Roads[1]"
    // with "<" gives nsIdx 2 and idx 8, so substring(3, 8) is "Roads". When a '[' comes before the
    // separator, the end index is below the start and substring throws.
    int nsIdx = nsName.indexOf(nsSep);
    int idx = nsName.indexOf('[');

    if (idx == -1) {
      if (nsIdx == -1)
        return nsName.trim();
      return nsName.substring(nsIdx + nsSep.length()).trim();
    }if (nsIdx == -1) {
      return nsName.substring(0, idx).trim();
    }
    return nsName.substring(nsIdx + nsSep.length(), idx).trim();
  }

  /**
   * Returns the url pattern from the servlet-mapping of the given servlet class.
   */
  @SuppressWarnings("unchecked")
  public static String getUrlPattern(XMLDocument configDocument, String servletClass) throws Exception
  {
    // Two lookups are made. The servlet element whose servlet-class text equals servletClass
    // supplies its servlet-name, and the servlet-mapping with that name supplies its url-pattern.
    // Only the first match at each step is used.
    String urlPattern = "";
    XMLElement context = (XMLElement) configDocument.getDocumentElement();
    XMLDocument doc = new XMLDocument();
    XMLElement resolverElem = (XMLElement) doc.createElement("wfsNSResolve");
    // Binds the ns1 prefix used in the XPath expressions to the J2EE namespace. A web.xml in
    // another namespace matches nothing and leads to the "not found" exception.
    resolverElem.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xmlns:ns1", "http://java.sun.com/xml/ns/j2ee");

    /* Get servlet name for servlet class name */
    NodeList servletNameList = context.selectNodes("/ns1:web-app/ns1:servlet/ns1:servlet-class[text()=\"" + servletClass + "\"]", resolverElem);

    Node servletNameNode = null;
    String servletName = "";
    if (servletNameList.getLength() > 0) {
      servletNameNode = servletNameList.item(0);
    }

    if (servletNameNode == null) {
      throw new Exception("web.xml servlet mapping parameter not found");
    } else {
      XMLElement servletNameElem = (XMLElement) servletNameNode.getParentNode();
      NodeList servletNameTagList = servletNameElem.getChildrenByTagName("servlet-name", "http://java.sun.com/xml/ns/j2ee");
      Node servletnames = null;
      if (servletNameTagList.getLength() > 0) {
        servletnames = servletNameTagList.item(0);
      }
      // Takes the first child that is neither blank text nor a comment, then trims it, so indented
      // element content still compares cleanly.
      servletName = getFirstNonWSChildNode(servletnames).getNodeValue().trim();
    }

    /* Get servlet mapping for servlet name */
    NodeList urlNode = context.selectNodes("/ns1:web-app/ns1:servlet-mapping/ns1:servlet-name[text()=\"" + servletName + "\"]", resolverElem);

    Node urlNodeName = null;
    if (urlNode.getLength() > 0) {
      urlNodeName = urlNode.item(0);
    }

    if (urlNodeName == null) {
      throw new Exception("web.xml servlet mapping parameter not found");
    } else {
      // The match is the servlet-name child of a servlet-mapping, so its parent is the mapping
      // whose url-pattern is wanted.
      XMLElement servletMapNameElem = (XMLElement) urlNodeName.getParentNode();
      NodeList servletMapURLList = servletMapNameElem.getChildrenByTagName("url-pattern", "http://java.sun.com/xml/ns/j2ee");
      Node servletMapUrl = null;
      if (servletMapURLList.getLength() > 0) {
        servletMapUrl = servletMapURLList.item(0);
      }
      urlPattern = getFirstNonWSChildNode(servletMapUrl).getNodeValue().trim();
    }
    return urlPattern;
  }

  /**
   * Returns null when every child is blank text or a comment; n itself must not be null.
   */
  static Node getFirstNonWSChildNode(Node n)
  {
    NodeList nodes = n.getChildNodes();
    for (int x = 0; x < nodes.getLength(); x++) {
      Node child = nodes.item(x);
      if (isNotWSNode(child)) {
        return child;
      }
    }
    return null;
  }

  /**
   * This method gets user name of the one performing any actions..
   */
  public static String getUser()
  {
    // Reads the Subject bound to the current access control context. A missing subject, an
    // unloadable realm class and the absence of any principal of that class each end in a
    // RuntimeException.
    Subject subject = Subject.getSubject(AccessController.getContext());
    if (subject == null) {
      logger.info("No subject specified in request.");
      throw new RuntimeException("No subject specified in request.");
    }
    Set principals = null;
    try {
      // The realm user class is resolved by name at run time; asSubclass throws ClassCastException
      // if it is not a Principal.
      principals = subject.getPrincipals(Class.forName("oracle.security.jazn.spi.xml.XMLRealmUser").asSubclass(Principal.class));
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    Iterator it = principals.iterator();
    // Uses the first principal the set yields, whose order Set does not define. The name is cut
    // after its last '/', so "realm/user1" gives "user1" and a name without '/' is returned whole.
    if (it.hasNext()) {
      Principal p = (Principal) it.next();
      return p.getName().substring(p.getName().lastIndexOf("/") + 1);
    }
    logger.info("No user specified in request.");
    throw new RuntimeException("No user specified in request.");
  }

  static boolean isNotWSNode(Node n)
  {
    // Only "#text" nodes count as whitespace, so blank CDATA sections and other node types are
    // treated as content.
    if ((n.getNodeName().equals("#text")) && ((n.getNodeValue() == null) || (n.getNodeValue().trim().equals(""))))
    {
      return false;
    }if (n.getNodeType() == Node.COMMENT_NODE)
    {
      return false;
    }

    return true;
  }

  public static Hashtable<String, String> getProperties(HttpServletRequest req, boolean isXMLService)
  {
    // Passes isWMS as false, so no user lookup is made.
    return getProperties(req, isXMLService, false);
  }

  /**
   * Builds a fresh table on each call rather than touching s_properties. Each JNDI entry is looked
   * up on its own, and a missing entry just leaves that value null for the fallbacks below.
   */
  public static Hashtable<String, String> getProperties(HttpServletRequest req, boolean isXMLService, boolean isWMS)
  {
    logger.info("Reach getProperties() ...");
    try {
      String servletPathWfs = null;

      String servletPathWcs = null;

      String servletPathWs = null;

      String servletPathCsw = null;

      String host = null;
      String port = null;
      String protocol = null;
      String contextPath = null;

      // A failure to create the InitialContext itself skips all fallbacks and ends in the
      // RuntimeException thrown from the outer catch.
      InitialContext ic = new InitialContext();
      try {
        host = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/host").toString();
      } catch (Exception e) {
        host = null;
        logger.warn("Host is not specified in web.xml and throwing exception: " + e.getMessage());
      }

      try {
        port = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/port").toString();
      } catch (Exception e) {
        port = null;
        logger.warn("Port is not specified in web.xml and throwing exception: " + e.getMessage());
      }

      try {
        protocol = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/protocol").toString();
      } catch (Exception e) {
        protocol = null;
        logger.warn("Protocol is not specified in web.xml and throwing exception: " + e.getMessage());
      }

      // Plain services read the servletPath subtree and XML services read the xmlservletPath
      // subtree, and each subtree has its own default paths below.
      if (!isXMLService) {
        try {
          servletPathWfs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/wfs").toString();
        } catch (Exception e) {
          servletPathWfs = null;
          logger.warn("ServletPathWfs (servletPath/wfs) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathCsw = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/csw").toString();
        } catch (Exception e) {
          servletPathCsw = null;
          logger.warn("ServletPathCsw (servletPath/csw) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathWcs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/wcs").toString();
        } catch (Exception e) {
          servletPathWcs = null;
          logger.warn("ServletPathWcs (servletPath/wcs) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathWs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/servletPath/ws").toString();
        } catch (Exception e) {
          servletPathWs = null;
          logger.warn("ServletPathWs (servletPath/ws) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

      } else {

        try {
          servletPathWfs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/wfs").toString();
        } catch (Exception e) {
          servletPathWfs = null;
          logger.warn("ServletPathWfs (xmlservletPath/wfs) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathCsw = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/csw").toString();
        } catch (Exception e) {
          servletPathCsw = null;
          logger.warn("ServletPathCsw (xmlservletPath/csw) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathWcs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/wcs").toString();
        } catch (Exception e) {
          servletPathWcs = null;
          logger.warn("ServletPathWcs (xmlservletPath/wcs) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

        try {
          servletPathWs = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/xmlservletPath/ws").toString();
        } catch (Exception e) {
          servletPathWs = null;
          logger.warn("ServletPathWs (xmlservletPath/ws) is not specified in web.xml and throwing exception: " + e.getMessage());
        }

      }

      try {
        contextPath = ic.lookup("java:comp/env/oracle/spatial/ws/publish_url_as/contextPath").toString();
      } catch (Exception e) {
        contextPath = null;
        logger.warn("ContextPath is not specified in web.xml and throwing exception: " + e.getMessage());
      }

      // The port comes from the request only when host and port are both missing. If only the
      // host is configured, the prefix is built without a port.
      if (Util.isUndefined(host)) {
        host = req.getServerName();
        if (Util.isUndefined(port)) {
          // getLocalPort is the port of the interface that received the request, not necessarily
          // the port in the client's Host header.
          port = String.valueOf(req.getLocalPort());
        }
      }
      if (Util.isUndefined(protocol)) {
        protocol = req.getScheme();
      }

      if (!isXMLService) {
        if (Util.isUndefined(servletPathWfs)) {
          servletPathWfs = "/wfsservlet";
        }
        if (Util.isUndefined(servletPathWs)) {
          servletPathWs = "/SpatialWSSoapHttpPort";
        }
        if (Util.isUndefined(servletPathCsw)) {
          servletPathCsw = "/cswservlet";
        }
        if (Util.isUndefined(servletPathWcs)) {
          servletPathWcs = "/wcs";
        }
      } else {
        if (Util.isUndefined(servletPathWfs)) {
          servletPathWfs = "/wfs";
        }
        if (Util.isUndefined(servletPathWs)) {
          servletPathWs = "/wfs";
        }
        if (Util.isUndefined(servletPathCsw)) {
          servletPathCsw = "/csw";
        }
        if (Util.isUndefined(servletPathWcs)) {
          servletPathWcs = "/wcs";
        }
      }
      // A configured context path is trimmed, while the request's context path is used as is and
      // is empty for the root context.
      if (Util.isUndefined(contextPath)) {
        contextPath = req.getContextPath();
      } else {
        contextPath = contextPath.trim();
      }

      Hashtable<String, String> props = new Hashtable();

      if (Logger.getGlobalLevel() <= Logger.DEBUG) {
        logger.debug("servletPathWS = " + contextPath + servletPathWs);
        logger.debug("servletPathWfs = " + contextPath + servletPathWfs);
        logger.debug("servletPathCsw = " + contextPath + servletPathCsw);
        logger.debug("servletPathWcs = " + contextPath + servletPathWcs);
      }

      if (Util.isUndefined(port)) {
        props.put("SERVICE_URI_PREFIX", protocol + "://" + host);
      } else {
        props.put("SERVICE_URI_PREFIX", protocol + "://" + host + ":" + port);
      }
      props.put("WFS_GET_URI_PATTERN", contextPath + servletPathWfs);
      props.put("CSW_GET_URI_PATTERN", contextPath + servletPathCsw);
      props.put("SERVICE_URI_PATTERN", contextPath + servletPathWs);
      props.put("WCS_GET_URI_PATTERN", contextPath + servletPathWcs);

      // USER_NAME is set only for non-XML WMS requests. If getUser finds no subject or user, it
      // throws, and the whole call then fails through the outer catch.
      String usr = null;
      if (!isXMLService) {
        if (isWMS) {
          usr = getUser();
        }
      }
      if (usr != null) {
        props.put("USER_NAME", usr);
      }
      return props;
    } catch (Exception e) {
      logger.error("Oracle Spatial WS Server could not set up configuration  parameters: " + e);
      // Every failure reaches the caller wrapped in a RuntimeException after being logged.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the relative WS config path that load() joins onto rootPath.
   */
  public static String getPath()
  {
    return WS_PROPERTIES;
  }

  public static void setPath(String s)
  {
    WS_PROPERTIES = s;
  }

  public static String getWFSConfigPath()
  {
    return WFS_PROPERTIES;
  }

  /**
   * Only affects the next load(), so it must be called before first use or be followed by
   * unload().
   */
  public static void setWFSConfigPath(String s)
  {
    WFS_PROPERTIES = s;
  }

  public static String getCSWConfigPath()
  {
    return CSW_PROPERTIES;
  }

  public static void setCSWConfigPath(String s)
  {
    CSW_PROPERTIES = s;
  }

  /**
   * This method sets logger properties, reading corresponding properties values from WSConfig.xml.
   */
  public static void setLogProperties()
  {
    // getProperty below triggers load(), so rootPath must already be set here or the table is read
    // from the unrooted paths and kept.
    synchronized (rootPath) {
      if (!isLogInitialized) {
        Properties wsLoggerProps = new Properties();

        // Config files without a logging element still yield "info", "false" and "true" from the
        // getProperty fallbacks.
        String logLevel = getProperty("LOG_LEVEL");
        String logThread = getProperty("LOG_THREAD_NAME");
        String logTime = getProperty("LOG_TIME");

        wsLoggerProps.setProperty("log_level", logLevel);
        wsLoggerProps.setProperty("log_thread_name", logThread);
        wsLoggerProps.setProperty("log_time", logTime);
        Logger.readGlobalConfig(wsLoggerProps);

        ArrayList<String> LogArr = WSProperties.getLogFilesNames();
        if (LogArr != null) {
          for (int i = 0; i < LogArr.size(); i++) {
            String filename = LogArr.get(i);

            File logFile = new File(filename);
            // Three cases are handled: the names System.out and System.err, absolute paths, and
            // relative paths resolved under rootPath/WEB-INF. In every case, index 0 replaces the
            // global output and later entries are added to it.
            if ((filename.equals("System.err")) || (filename.equals("System.out")) || (logFile.isAbsolute())) {
              if ((!filename.equals("System.err")) && (!filename.equals("System.out"))) {
                try {
                  if (i == 0) {
                    // FileOutputStream truncates an existing file, so each initialization starts
                    // the log afresh. If the first entry cannot be opened, nothing replaces the
                    // global output and later entries are added to whatever output was already
                    // set.
                    Logger.setGlobalOutputStream(new PrintStream(new FileOutputStream(filename)));
                  } else {
                    Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(filename)));
                  }
                } catch (FileNotFoundException e) {
                  logger.error("Oracle Spatial WS Server could not set up logging: " + filename);
                  logger.error(e.getMessage());
                }

              }
              if (filename.equals("System.out")) {
                if (i == 0) {
                  Logger.setGlobalOutputStream(System.out);
                } else {
                  Logger.addGlobalOutputStream(System.out);
                }
              }
              if (filename.equals("System.err")) {
                if (i == 0) {
                  Logger.setGlobalOutputStream(System.err);
                } else {
                  Logger.addGlobalOutputStream(System.err);
                }
              }
            } else {
              // relative file names are resolved against WEB-INF
              try {
                if (i == 0) {
                  // With rootPath "/app" and "ws.log", this opens "/app/WEB-INF/ws.log"; an empty
                  // rootPath makes it start at the file system root.
                  Logger.setGlobalOutputStream(new PrintStream(new FileOutputStream(rootPath + File.separator + "WEB-INF" + File.separator + filename)));
                } else {
                  Logger.addGlobalOutputStream(new PrintStream(new FileOutputStream(rootPath + File.separator + "WEB-INF" + File.separator + filename)));
                }
              } catch (FileNotFoundException e) {
                logger.error("Oracle Spatial WS Server could not set up logging: " + rootPath + File.separator + "WEB-INF" + File.separator + filename);
                logger.error(e.getMessage());
              }
            }

          }
        }

        // Set even when some files failed to open, so those files are not retried until unload()
        // clears the flag.
        isLogInitialized = true;
      }
    }
  }

  /**
   * Log bind params
   * 
   * @param logger
   *          Oracle logger
   * @param binds
   *          bind params
   */
  public static void logBindParams(Logger logger, ArrayList binds)
    throws SQLException
  {
    // Logs each bind at finest level as its 1-based position and a rendering chosen by its type
    // code. The content is cast to the class that branch expects, so content of another class
    // throws ClassCastException.
    if ((binds == null) || (binds.size() == 0)) {
      return;
    }

    for (int i = 0; i < binds.size(); i++) {
      CacheItem ci = (CacheItem) binds.get(i);
      if (ci.getType() == Types.VARCHAR) {
        logger.finest("Parameter : " + (i + 1) + " : " + ci.strVal());
      } else if (ci.getType() == 6) {
        logger.finest("Parameter : " + (i + 1) + " : " + ((Float) ci.getContent()).toString());
      } else if (ci.getType() == 8) {
        logger.finest("Parameter : " + (i + 1) + " : " + ((Double) ci.getContent()).toString());
      } else if (ci.getType() == 7) {
        logger.finest("Parameter : " + (i + 1) + " : " + ((BigDecimal) ci.getContent()).toString());
      } else if ((ci.getType() == Types.NUMERIC) || (ci.getType() == Types.INTEGER)) {
        if (ci.getContent().getClass().getName().equals("java.lang.Integer")) {
          logger.finest("Parameter : " + (i + 1) + " : " + ((Integer) ci.getContent()).intValue());
        } else if (ci.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
          logger.finest("Parameter : " + (i + 1) + " : " + ((NUMBER) ci.getContent()).stringValue());
        } else if (ci.getContent().getClass().getName().equals("java.lang.Double")) {
          logger.finest("Parameter : " + (i + 1) + " : " + ((Double) ci.getContent()).toString());
        }
      } else if (ci.getType() == CacheConstants.SPATIAL_TYPE) {
        logger.finest("Parameter : " + (i + 1) + " : " + ((JGeometry) ci.getContent()).toStringFull());
      } else if (ci.getType() == CacheConstants.XML_TYPE)
        logger.finest("Parameter : " + (i + 1) + " : " + ((XMLType) ci.getContent()).getStringVal());
      else if ((ci.getType() == Types.TIMESTAMP) || (ci.getType() == Types.DATE) || (ci.getType() == -101) || (ci.getType() == -102))
      {
        logger.finest("Parameter : " + (i + 1) + " : " + ((Timestamp) ci.getContent()).toString());
      }
      else if (ci.getType() == Types.ROWID) {
        logger.finest("Parameter : " + (i + 1) + " : " + ((ROWID) ci.getContent()).stringValue());
      } else {
        logger.finest("Parameter : " + (i + 1) + " : " + ci.getContent().toString());
      }

    }

  }

  /**
   * Log bind params
   * 
   * @param logger
   *          java.util.logging logger
   * @param binds
   *          bind params
   */
  public static void logBindParams(java.util.logging.Logger logger, ArrayList binds)
    throws SQLException
  {
    // Returns early unless FINEST is enabled, so no value strings are built for a quieter logger.
    // The message is formatted lazily from the parameter array.
    if ((!logger.isLoggable(Level.FINEST)) || (binds == null) || (binds.size() == 0)) {
      return;
    }
    for (int i = 0; i < binds.size(); i++) {
      CacheItem ci = (CacheItem) binds.get(i);
      Object[] p = new Object[2];
      p[0] = Integer.valueOf(i + 1);
      if (ci.getType() == Types.VARCHAR) {
        p[1] = ci.strVal();
      } else if (ci.getType() == 6) {
        p[1] = ((Float) ci.getContent()).toString();
      } else if (ci.getType() == 8) {
        p[1] = ((Double) ci.getContent()).toString();
      } else if (ci.getType() == 7) {
        p[1] = ((BigDecimal) ci.getContent()).toString();
      } else if ((ci.getType() == Types.NUMERIC) || (ci.getType() == Types.INTEGER)) {
        if (ci.getContent().getClass().getName().equals("java.lang.Integer")) {
          p[1] = (Integer) ci.getContent();
        } else if (ci.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
          p[1] = ((NUMBER) ci.getContent()).stringValue();
        } else if (ci.getContent().getClass().getName().equals("java.lang.Double")) {
          p[1] = ((Double) ci.getContent()).toString();
        }
      } else if (ci.getType() == CacheConstants.SPATIAL_TYPE) {
        p[1] = ((JGeometry) ci.getContent()).toStringFull();
      } else if (ci.getType() == CacheConstants.XML_TYPE)
        p[1] = ((XMLType) ci.getContent()).getStringVal();
      else if ((ci.getType() == Types.TIMESTAMP) || (ci.getType() == Types.DATE) || (ci.getType() == -101) || (ci.getType() == -102))
      {
        p[1] = ((Timestamp) ci.getContent()).toString();
      }
      else if (ci.getType() == Types.ROWID) {
        p[1] = ((ROWID) ci.getContent()).stringValue();
      } else {
        p[1] = ci.getContent().toString();
      }
      logger.log(Level.FINEST, "Parameter : {0} : {1}", p);
    }
  }

  /**
   * Parses the given config file.
   * 
   * @param file
   * @return fileDocument, or null if parsing failed
   */
  public static XMLDocument parseConfigFile(String file)
  {
    // Parses without validation, drops ignorable whitespace and sends parser warnings and errors
    // to System.err. On any failure, such as a missing file or malformed XML, it logs the message
    // and returns null.
    XMLDocument fileDocument = null;
    DOMParser parser = new DOMParser();
    Reader reader = null;
    try {
      // FileReader decodes with the platform default charset before the parser sees the bytes, so
      // the XML encoding declaration does not choose the charset.
      reader = new FileReader(file);
      parser.setErrorStream(System.err);
      parser.setValidationMode(DOMParser.NONVALIDATING);
      parser.setPreserveWhitespace(false);
      parser.showWarnings(true);
      parser.parse(reader);
      fileDocument = parser.getDocument();
    } catch (Exception e) {
      logger.error("error parsing config file: " + e.getMessage());
    } finally {
      try {
        if (reader != null)
          reader.close();
        reader = null;
      } catch (Exception e) {
        logger.error("Closing reader: " + e.getMessage());
      }
    }
    return fileDocument;
  }

  /**
   * Initialize the property file passed in.
   * 
   * @param rootPath
   *          The context metadata path
   */
  public static void initProperties(String rootPath)
  {
    // Setting the root first matters, because setLogProperties calls getProperty and so triggers
    // the first load() from that root. Errors are logged and not rethrown.
    try {
      setRootPath(rootPath);
      setLogProperties();
    } catch (Exception e) {
      logger.error("Error initializing properties");
      logger.error(e);
    }

  }

}
