/*
 * Collects shared constants for the catalog service: protocol versions, namespace URIs, filter and
 * spatial operator tag names, result types, constraint languages and queryable property names. It
 * also holds a schema-type enum and a lookup that picks the cache expression type for a property
 * used in a comparison. Queryable names are kept without prefixes, and the alias constants supply
 * the prefixes that the lookup expects in qualified form.
 */
package oracle.spatial.csw202.util;

import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.ws.cache.CacheConstants;

public class Constants
{

	/**
	 * A zero-length array has no slots to change, so one shared instance can be handed to any
	 * caller.
	 */
	public static final String[] EMPTY_STRING_ARRAY = new String[0]; 
  public static final String VERSION_2_0_0 = "2.0.0";
  public static final String VERSION_2_0_2 = "2.0.2";
  public static final String VERSION_3_0_0 = "3.0.0";
  public static final String CSWSERVLETNAME = "csw";
  public static final String WSNAME = "CSWWS";
  public static final String ADMIN_DS_NAME = "jdbc/csw_admin_ds";
  public static final String GML_3_2 = "http://www.opengis.net/gml/3.2";
  public static final String CSW_2_0 = "http://www.opengis.net/csw/2.0";
  public static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
  public static final String GMLCOV_1_0 = "http://www.opengis.net/gmlcov/1.0";
  public static final String SWE_2_0 = "http://www.opengis.net/swe/2.0";
  public static final String OGC_FEATUREID = "ogc:FeatureId";
  public static final String AND_TAG = "And";
  public static final String NOT_TAG = "Not";
  public static final String OR_TAG = "Or";
  /**
   * Unlike the surrounding tags, these three are not final, so an assignment from any code changes
   * the value that every later reader sees.
   */
  public static String PROPERTYNAME_TAG = "PropertyName";
  public static String FILTER_TAG = "Filter";
  public static String CONSTRAINT_TAG = "Constraint";
  public static final String PROPERTYISBETWEEN_TAG = "PropertyIsBetween";
  public static final String PROPERTYISEQUALTO_TAG = "PropertyIsEqualTo";
  public static final String PROPERTYISGREATERTHAN_TAG = "PropertyIsGreaterThan";
  public static final String PROPERTYISGREATERTHANOREQUAL_TAG = "PropertyIsGreaterThanOrEqualTo";
  public static final String PROPERTYISLESSTHAN_TAG = "PropertyIsLessThan";
  public static final String PROPERTYISLESSTHANOREQUAL_TAG = "PropertyIsLessThanOrEqualTo";
  public static final String PROPERTYISLIKE_TAG = "PropertyIsLike";
  public static final String PROPERTYISNOTEQUAL_TAG = "PropertyIsNotEqualTo";
  public static final String PROPERTYISNULL_TAG = "PropertyIsNull";
  public static final String BBOX_TAG = "BBOX";
  public static final String BEYOND_TAG = "Beyond";
  public static final String CONTAINS_TAG = "Contains";
  public static final String CROSSES_TAG = "Crosses";
  public static final String DWITHIN_TAG = "DWithin";
  public static final String DISJOINT_TAG = "Disjoint";
  public static final String EQUALS_TAG = "Equals";
  public static final String INTERSECTS_TAG = "Intersects";
  public static final String OVERLAPS_TAG = "Overlaps";
  public static final String TOUCHES_TAG = "Touches";
  public static final String WITHIN_TAG = "Within";
  public static final String LIKE_TAG = "Like";
  public static final String ADD_TAG = "Add";
  public static final String SUB_TAG = "Sub";
  public static final String MUL_TAG = "Mul";
  public static final String DIV_TAG = "Div";
  public static final String FUNCTION_TAG = "Function";
  public static final String LITERAL_TAG = "Literal";
  public static final String OGC_URL = "http://www.opengis.net/ogc";
  public static final String COLON = ":";
  public static final String DOT = ".";
  public static final String RESULTTYPE_HITS = "hits";
  public static final String RESULTTYPE_RESULTS = "results";
  public static final String RESULTTYPE_VALIDATE = "validate";
  public static final String CONSTRAINTLANGUAGE_CQL_TEXT = "CQL_TEXT";
  public static final String CONSTRAINTLANGUAGE_FILTER = "FILTER";
  /**
   * The DCMI output-schema and target namespaces repeat the CSW_2_0_2 value, and the two ISO 19139
   * entries carry the same gmd URI. INSPIRE uses the separate gmi URI.
   */
  public static final String OUTPUTSCHEMA_DCMI_NAMESPACE = "http://www.opengis.net/cat/csw/2.0.2";
  public static final String OUTPUTSCHEMA_ISO19139_NAMESPACE = "http://www.isotc211.org/2005/gmd";
  public static final String TARGET_NAMESPACE_DCMI = "http://www.opengis.net/cat/csw/2.0.2";
  public static final String TARGET_NAMESPACE_ISO19139 = "http://www.isotc211.org/2005/gmd";
  public static final String TARGET_NAMESPACE_INSPIRE = "http://www.isotc211.org/2005/gmi";
  public static final int MAXRECORDS = 10;
  /**
   * These are local names without a prefix. Joining an alias with COLON builds the qualified form:
   * "dc" + ":" + "date" gives "dc:date", which getPropertyNodeExprTypeInComparisonOp maps to
   * ET_DATE.
   */
  public static final String QUERYABLE_DCMI_DC_IDENTIFIER = "identifier";
  public static final String QUERYABLE_DCMI_DC_CREATOR = "creator";
  public static final String QUERYABLE_DCMI_DC_COVERAGE = "coverage";
  public static final String QUERYABLE_DCMI_DC_RIGHTS = "rights";
  public static final String QUERYABLE_DCMI_DC_LANGUAGE = "language";
  public static final String QUERYABLE_DCMI_DC_TITLE = "title";
  public static final String QUERYABLE_DCMI_DC_TYPE = "type";
  public static final String QUERYABLE_DCMI_DC_DATE = "date";
  public static final String QUERYABLE_DCMI_DCT_ABSTRACT = "abstract";
  public static final String QUERYABLE_DCMI_DC_FORMAT = "format";
  public static final String QUERYABLE_DCMI_DC_RELATION = "relation";
  public static final String QUERYABLE_DCMI_DC_SUBJECT = "subject";
  public static final String QUERYABLE_DCMI_DC_SOURCE = "source";
  public static final String QUERYABLE_DCMI_DC_DESCRIPTION = "description";
  public static final String QUERYABLE_DCMI_DC_PUBLISHER = "publisher";
  public static final String QUERYABLE_DCMI_DC_CONTRIBUTOR = "contributor";
  public static final String QUERYABLE_DCMI_DCT_MODIFIED = "modified";
  public static final String QUERYABLE_DCMI_DCT_SPATIAL = "spatial";
  public static final String QUERYABLE_DCMI_OWS_BOUNDINGBOX = "BoundingBox";
  public static final String DCMI_DC_NAMESPACE_ALIAS = "dc";
  public static final String DCMI_DCT_NAMESPACE_ALIAS = "dct";
  public static final String DCMI_OWS_NAMESPACE_ALIAS = "ows";
  /**
   * Qualified name of the bounding-box property for each schema family; the ISO 19139 and INSPIRE
   * names differ only in the prefix, gmd versus gmi.
   */
  public static final String SPATIALOPS_PROPERTYNAME_DCMI = "ows:BoundingBox";
  public static final String SPATIALOPS_PROPERTYNAME_ISO19139 = "gmd:EX_GeographicBoundingBox";
  public static final String SPATIALOPS_PROPERTYNAME_INSPIRE = "gmi:EX_GeographicBoundingBox";
  public static final String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";

  public Constants() {}

  /**
   * Names the three metadata schema families that the namespace constants above distinguish.
   */
  public static enum XSDType
  {
    DCMI, 
    ISO191153, 
    INSPIRE;

    private XSDType() {}

    /**
     * Returns INSPIRE for any argument; cswMeta is never read, so null is accepted too.
     */
    public static XSDType getXSDType(CSWMetadata cswMeta) {
      return INSPIRE;
    }
  }
  
  /**
   * Picks the cache expression type for a property used in a comparison operator. The name is
   * lowercased before matching, so "DC:Date" becomes "dc:date" and yields ET_DATE. Every other
   * listed case and the default yield ET_STRING, so the start value of -1 is never returned. A
   * null name throws NullPointerException from toLowerCase.
   */
  public static int getPropertyNodeExprTypeInComparisonOp(String propName){
  	int returnType = -1; 
  	switch (propName.toLowerCase()){
  		case "dc:identifier" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dc:title" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dc:type" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "ows:BoundingBox" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "csw:AnyText" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dc:subject" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dc:format" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dc:relation" : 
  			returnType = CacheConstants.ET_STRING;
  			break;				
  		case "dc:date" : 
  			returnType = CacheConstants.ET_DATE;
  			break;
  		case "dct:modified" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dct:abstract" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		case "dct:spatial" : 
  			returnType = CacheConstants.ET_STRING;
  			break;
  		default:
  			returnType = CacheConstants.ET_STRING;
  			break;
  	}
		return returnType;
  }
}
