/*
 * Shared names and numbers for the cache code. Feature-type keys join namespace URL and name with
 * NS_SEP; a feature type without namespace gets the key "null<Name", which is why loadWFSMetaData
 * treats the text "null" like null. The table-key strings index the per-feature-type Hashtables
 * that CacheManager fills.
 */
package oracle.spatial.ws.cache;

/**
 * Constants of the web-service caches: key separators, keys of the cached feature-type tables,
 * bind types, name limits, OGC operator names and the expression types of filters.
 */
public class CacheConstants {

    private CacheConstants() {
    }

    /** Separates namespace URL and name in a feature-type key: nsURL + NS_SEP + name. */
    public static final String NS_SEP = "<";
    /** Separates a feature-type key from a property in attribute keys. */
    public static final String FIELD_SEP = ">";

    /** Above this many row ids, they are bound as one collection. */
    public static final int MAX_ROWS = 100;

    /** CacheItem types beside the java.sql.Types codes. */
    public static final int SPATIAL_TYPE = 100001;
    /**
     * Both custom codes lie above the java.sql.Types codes used in the bind code, so they do not
     * collide with them. When the content is null, bindInputParams binds either one as
     * Types.OTHER.
     */
    public static final int XML_TYPE = 100002;

    public static final String WFS_URL = "http://www.opengis.net/wfs";
    public static final String GML_URL = "http://www.opengis.net/gml";
    public static final String XSI_URL = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XMLNS = "xmlns:";
    public static final String XSI = "xsi:";

    /** Keys of a row of CacheManager.getFeatureTypeTable(). */
    public static final String WFS_VERSION = "WFS_VERSION";
    /**
     * putFeatureType stores the parsed description document under FEATUREDESC, and it sets
     * WFS_VERSION to 1.0.0 when the catalog column is null.
     */
    public static final String FEATUREDESC = "FEATUREDESC";
    public static final String NAMESPACEPREFIX = "NAMESPACEPREFIX";
    public static final String NAMESPACEURL = "NAMESPACEURL";

    /** Keys of the attribute and tag tables. */
    public static final String ATTRNAME = "ATTRNAME";
    /**
     * The ATTR and COLUMN keys are filled by loadTags from WFS_FeatureTypeTags$; a column that is
     * null there leaves its key out of the tag.
     */
    public static final String ATTRNAMENSURL = "ATTRNAMENSURL";
    public static final String ATTRTYPE = "ATTRTYPE";
    public static final String ATTRTYPENSURL = "ATTRTYPENSURL";
    public static final String COLUMNNAME = "COLUMNNAME";
    public static final String COLUMN_DATA_TYPE = "COLUMN_DATA_TYPE";
    /**
     * The XML_TYPE and DB keys describe one attribute of an object type and are filled from
     * ALL_TYPE_ATTRS by loadComplexType.
     */
    public static final String XML_TYPEATTRNAME = "XML_TYPEATTRNAME";
    public static final String XML_TYPEATTRNAMENSURL = "XML_TYPEATTRNAMENSURL";
    public static final String XML_TYPEATTRTYPE = "XML_TYPEATTRTYPE";
    public static final String XML_TYPEATTRTYPENSURL = "XML_TYPEATTRTYPENSURL";
    public static final String DB_ATTRNAME = "DB_ATTRNAME";
    public static final String DB_ATTRTYPE = "DB_ATTRTYPE";
    public static final String DBARRTYPE = "DBARRTYPE";

    /** Longest SQL name, and longest schema-qualified name. */
    public static final int ObjNameMaxLen = 128;
    /**
     * 2 × 128 + 1 = 257: two names plus the dot between them.
     */
    public static final int fullyQualifiedSchemaNameTableNameObjNameMaxLen = 2 * ObjNameMaxLen + 1;

    /** Local names of the OGC spatial operators. */
    public static final String BBOX_TAG = "BBOX";
    /**
     * Compared with the local names of filter elements, without prefix.
     */
    public static final String EQUALS_TAG = "Equals";
    public static final String CONTAINS_TAG = "Contains";
    public static final String CROSSES_TAG = "Crosses";
    public static final String DISJOINT_TAG = "Disjoint";
    public static final String INTERSECTS_TAG = "Intersects";
    public static final String OVERLAPS_TAG = "Overlaps";
    public static final String TOUCHES_TAG = "Touches";
    public static final String WITHIN_TAG = "Within";

    /** Expression types of filter operands; every specific type is above ET_STRING. */
    public static final int ET_UNKNOWN = 0;
    /**
     * Ordered so that a greater-than-ET_STRING test tells a specific type from the generic ones.
     */
    public static final int ET_ALLLITERAL = 1;
    public static final int ET_STRING = 2;
    public static final int ET_NUMBER = 3;
    public static final int ET_DATE = 4;
    public static final int ET_TS = 5;
    public static final int ET_TS_TZ = 6;
    public static final int ET_GDAY = 7;
    public static final int ET_GMONTH = 8;
    public static final int ET_GYEAR = 9;
    public static final int ET_GYEARMONTH = 10;
    public static final int ET_GMONTHDAY = 11;
    public static final int ET_TIME = 12;
}
