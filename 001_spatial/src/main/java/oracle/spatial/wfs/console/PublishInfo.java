/*
 * Parses the console's publish request once, at construction. It takes the first feature element,
 * reads its action attribute and the text of each named child tag, and keeps them as read-only
 * fields. If no feature element is found, every field stays null. The getters then fill in
 * defaults: version falls back to "1.0.0" and the two column lists to "".
 */
package oracle.spatial.wfs.console;

import oracle.spatial.wfs.xml.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * The console's publish request:
 * <pre>
 * &lt;publish&gt;&lt;feature action="PublishFeature|UnpublishFeature"&gt;
 *   &lt;owner/&gt;&lt;table/&gt;&lt;name/&gt;&lt;url/&gt;&lt;alias/&gt;&lt;srid/&gt;&lt;column/&gt;&lt;objectType/&gt;&lt;version/&gt;
 *   &lt;columnNames/&gt;&lt;mandatoryColumns/&gt;&lt;description/&gt;&lt;xsd/&gt;&lt;featureConstructor/&gt;&lt;srsNamePrefixes/&gt;
 * &lt;/feature&gt;&lt;/publish&gt;
 * </pre>
 * The names shared with the feature lists of XMLUtil are the same. columnNames and
 * mandatoryColumns are comma lists of column names; description is the wfs:FeatureType document
 * and xsd the feature's schema, both as text.
 */
public class PublishInfo {

    /**
     * Attribute and tag names read from the feature element. Renaming one changes the request
     * format that is accepted.
     */
    public static final String ACTION = "action";
    public static final String OWNER = "owner";
    public static final String TABLE = "table";
    public static final String NAME = "name";
    public static final String URL = "url";
    public static final String ALIAS = "alias";
    public static final String SRID = "srid";
    public static final String COLUMN = "column";
    public static final String OBJECT_TYPE = "objectType";
    public static final String VERSION = "version";
    public static final String COLUMN_NAMES = "columnNames";
    public static final String MANDATORY_COLUMNS = "mandatoryColumns";
    public static final String DESCRIPTION = "description";
    public static final String XSD = "xsd";
    public static final String FEATURE_CONSTRUCTOR = "featureConstructor";
    public static final String SRS_NAME_PREFIXES = "srsNamePrefixes";

    private String action;
    private String owner;
    private String tableName;
    private String featureName;
    private String namespaceURL;
    private String namespaceAlias;
    private String srid;
    private String spatialColumnName;
    private String objectType;
    private String version;
    private String cmStr;
    private String mandatoryColumnInfo;
    private String descriptionFile;
    private String descriptionXSDFile;
    private String isFeatureConstructor;
    private String customSrsNamePrefixes;

    public PublishInfo(String xmlRequest) {
        XMLElement feature = XMLUtil.selectFirstFeatureNode(xmlRequest);
        // Returning early leaves every field null. getVersion, getCmStr and getMandatoryColumnInfo
        // still return their defaults.
        if (feature == null)
            return;
        action = XMLUtil.getAttributeValue(feature, ACTION);
        owner = XMLUtil.getTagValue(feature, OWNER);
        tableName = XMLUtil.getTagValue(feature, TABLE);
        featureName = XMLUtil.getTagValue(feature, NAME);
        namespaceURL = XMLUtil.getTagValue(feature, URL);
        namespaceAlias = XMLUtil.getTagValue(feature, ALIAS);
        srid = XMLUtil.getTagValue(feature, SRID);
        spatialColumnName = XMLUtil.getTagValue(feature, COLUMN);
        objectType = XMLUtil.getTagValue(feature, OBJECT_TYPE);
        version = XMLUtil.getTagValue(feature, VERSION);
        // The two column lists are normalized at parse time, so a null tag value is stored as "".
        cmStr = list(XMLUtil.getTagValue(feature, COLUMN_NAMES));
        mandatoryColumnInfo = list(XMLUtil.getTagValue(feature, MANDATORY_COLUMNS));
        descriptionFile = XMLUtil.getTagValue(feature, DESCRIPTION);
        descriptionXSDFile = XMLUtil.getTagValue(feature, XSD);
        isFeatureConstructor = XMLUtil.getTagValue(feature, FEATURE_CONSTRUCTOR);
        customSrsNamePrefixes = XMLUtil.getTagValue(feature, SRS_NAME_PREFIXES);
    }

    /**
     * A comma list without blanks; the "[A, B]" form of the feature lists is accepted.
     */
    private static String list(String s) {
        // Removes brackets and all whitespace, including any inside a name. For example,
        // "[ROAD_ID, NAME]" becomes "ROAD_ID,NAME".
        return s == null ? "" : s.replaceAll("[\\[\\]\\s]", "");
    }

    public String getAction() {
        return action;
    }

    public String getOwner() {
        return owner;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getNamespaceURL() {
        return namespaceURL;
    }

    public String getNamespaceAlias() {
        return namespaceAlias;
    }

    public String getSrid() {
        return srid;
    }

    public String getSpatialColumnName() {
        return spatialColumnName;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * "1.0.0" or "1.1.0"; 1.0.0 when the request names none.
     */
    public String getVersion() {
        // Surrounding blanks are trimmed. Any non-blank value is returned as given, without
        // checking it against the two versions.
        return version == null || version.trim().length() == 0 ? "1.0.0" : version.trim();
    }

    public String getCmStr() {
        // cmStr is null only when the constructor found no feature element.
        return cmStr == null ? "" : cmStr;
    }

    public String getMandatoryColumnInfo() {
        return mandatoryColumnInfo == null ? "" : mandatoryColumnInfo;
    }

    public String getDescriptionFile() {
        return descriptionFile;
    }

    public String getDescriptionXSDFile() {
        return descriptionXSDFile;
    }

    public String getIsFeatureConstructor() {
        return isFeatureConstructor;
    }

    public String getCustomSrsNamePrefixes() {
        return customSrsNamePrefixes;
    }
}
