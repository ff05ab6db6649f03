/*
 * Shared constants for the WFS code: request element names, separators, integer codes for feature
 * and collection kinds, and the SOAP 1.1 names used to wrap responses and faults.
 */
package oracle.spatial.wfs;

/***
 * This class contains all the WFS related constants.
 */
public class WFSConstants
 {
  /**
   * Protocol version string used as the default.
   */
  public static final String DEFAULT_VERSION = "1.1.0";
  protected static String EQUALS = "=";
  public static String SCHEMALOCATION = "schemaLocation";
  public static String GETFEATURE_TAG = "GetFeature";
  public static String GETFEATUREWITHLOCK_TAG = "GetFeatureWithLock";
  public static String TRANSACTION_TAG = "Transaction";
  public static String LOCKFEATURE_TAG = "LockFeature";
  public static String DESCRIBEFEATURETYPE_TAG = "DescribeFeatureType";
  public static String GETCAPABILITIES_TAG = "GetCapabilities";
  public static String QUERY_TAG = "Query";
  public static String LOCK_TAG = "Lock";
  public static String UPDATE_TAG = "Update";
  public static String DELETE_TAG = "Delete";
  public static String FILTER_TAG = "Filter";
  public static String PRIMARY_KEY = "primary_key";
  public static int NUMERIC = 0;
  public static String SEMI_COLON = ";";
  public static String PATH_SEP = "/";
  public static String EOL = "\n";
  public static String TRUE = "true";
  public static String FALSE = "false";
  public static String TYPENAME_TAG = "TypeName";
  public static String DOT = ".";
  public static String FEATURE_MEMBER = "featureMember";
  /**
   * GML_FEATURE, WFS_FEATURECOLLECTION and GML_FEATURECOLLECTION are distinct codes 1, 2 and 3 for
   * the kinds of output element.
   */
  public static int GML_FEATURE = 1;
  public static int WFS_FEATURECOLLECTION = 2;
  public static int GML_FEATURECOLLECTION = 3;
  public static String WFS_COL_ALIAS = "wfs_col_alias";
  public static String SERVLET_DIR = "";
  public static String XSD_DIR = "";
  public static String GML3_DIR = "";
  public static String WFS_EX_XSD_DIR = "";
  public static int QUERYTIMEOUT = 10;
  public static int LOCKEXPIRY = 4;

  public static String UNKNOWN = "unknown";
  /**
   * Literal string used as a namespace placeholder. ftLive in WFSCacheSyncThread treats a
   * namespace equal to it like a null namespace.
   */
  public static String NULL = "null";
  public static String TYPE_SEP = "TYPE_SEP";
  public static String NAMESPACE_SEP = "NAMESPACE_SEP";


  public static String GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING = "GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING";

  // for SOAP

  public static final String WFS_NS = "http://www.opengis.net/wfs";
  /**
   * SOAP 1.1 envelope namespace; WFSHandler uses it both to detect wrapped requests and to build
   * the envelope, body and fault elements.
   */
  public static final String SOAP_1_1_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  /**
   * Prefix placed before local names to form qualified names, so FAULT_ELEMENT is "S:Fault" and
   * BODY_ELEMENT is "S:Body".
   */
  public static final String ALIAS = "S:";
  public static final String DETAIL = "detail";
  public static final String FAULTSTRING_CONTENT = "A server exception was encountered.";
  public static final String FAULTSTRING = "faultstring";
  public static final String QUALIFIED_SERVER = ALIAS + "Server";
  public static final String FAULTCODE = "faultcode";
  /**
   * processResponse compares a response root's local name with this value, ignoring case.
   */
  public static final String EXCEPTION_REPORT = "ExceptionReport";
  public static final String FAULT_ELEMENT = ALIAS + "Fault";
  public static final String ENVELOPE_ELEMENT = ALIAS + "Envelope";
  public static final String BODY_LOCAL_NAME = "Body";
  public static final String BODY_ELEMENT = ALIAS + BODY_LOCAL_NAME;
}
