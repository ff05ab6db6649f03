/*
 * Builds one console entry from either of two sources. One constructor takes a row of the user's
 * spatial tables. The other takes a published feature type and splits its "OWNER.TABLE" pointer
 * into owner and table. Equality and hashing use only owner and table, ignoring case, so a table
 * entry and its published entry land on the same key in a set or map. merge then copies the
 * published details onto the table entry.
 */
package oracle.spatial.wfs.beans;

/**
 * A table or view of the console: either a spatial table available for publishing or a published
 * feature type. Two features are equal when they stand on the same owner and table.
 */
public class Feature {

    private String tableOwner;
    private String tableName;
    private String srid;
    private String spatialColumnName;
    private String objectType;
    private String featureTypeId;
    private String featureTypeName;
    private String namespaceAlias;
    private String wfsVersion;
    private String namespaceURL;
    private boolean published;
    private String[] columnNames;
    /**
     * Starts as an empty array so callers can loop over rows without a null check.
     */
    private String[][] metaData = new String[0][];

    /**
     * A spatial table or view of the user.
     */
    public Feature(String owner, String tableName, String srid, String geomColumn, String tableType) {
        // published stays false here, and the feature-type fields stay null until merge.
        this.tableOwner = owner;
        this.tableName = tableName;
        this.srid = srid;
        this.spatialColumnName = geomColumn;
        this.objectType = tableType;
    }

    /**
     * A published feature type; dataPointer is the "OWNER.TABLE" it was published on.
     */
    public Feature(String featureTypeId, String featureTypeName, String dataPointer,
                   String namespacePrefix, String geomColumn, String wfsVersion, String namespaceURL) {
        this.featureTypeId = featureTypeId;
        this.featureTypeName = featureTypeName;
        this.namespaceAlias = namespacePrefix;
        this.spatialColumnName = geomColumn;
        this.wfsVersion = wfsVersion;
        this.namespaceURL = namespaceURL;
        this.published = true;
        // A null pointer leaves owner and table null.
        if (dataPointer != null) {
            int dot = dataPointer.indexOf('.');
            // Splits at the first dot: "SCOTT.ROADS" gives owner "SCOTT" and table "ROADS", and
            // "A.B.C" gives table "B.C". Without a dot, owner is null and the whole string becomes
            // the table name.
            this.tableOwner = dot < 0 ? null : dataPointer.substring(0, dot);
            this.tableName = dataPointer.substring(dot + 1);
        }
    }

    /**
     * Takes the feature-type fields of the published feature on this table.
     */
    public void merge(Feature published) {
        // Only the naming and version fields are copied. published, srid and the spatial column
        // keep this entry's values, so the caller sets published separately.
        featureTypeId = published.featureTypeId;
        featureTypeName = published.featureTypeName;
        namespaceAlias = published.namespaceAlias;
        wfsVersion = published.wfsVersion;
        namespaceURL = published.namespaceURL;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Feature))
            return false;
        Feature f = (Feature) o;
        return same(tableOwner, f.tableOwner) && same(tableName, f.tableName);
    }

    private static boolean same(String a, String b) {
        // Two nulls match, and a null never matches a non-null value.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        // Both parts are uppercased so that names equal under equalsIgnoreCase, such as "scott"
        // and "SCOTT", hash alike, matching equals.
        return (tableOwner == null ? 0 : tableOwner.toUpperCase().hashCode()) * 31
            + (tableName == null ? 0 : tableName.toUpperCase().hashCode());
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getTableOwner() {
        return tableOwner;
    }

    public String getTableName() {
        return tableName;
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

    public String getFeatureTypeId() {
        return featureTypeId;
    }

    public String getFeatureTypeName() {
        return featureTypeName;
    }

    public String getNamespaceAlias() {
        return namespaceAlias;
    }

    public String getWfsVersion() {
        return wfsVersion;
    }

    public String getNamespaceURL() {
        return namespaceURL;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Rows {column name, "NOT NULL" or "", type}.
     */
    public String[][] getMetaData() {
        return metaData;
    }

    public void setMetaData(String[][] metaData) {
        this.metaData = metaData;
    }
}
