/*
 * Stand-in for the database's WFS metadata package MDSYS.SDO_WFS_PROCESS: Java functions of the
 * stand-in database (aliases in standin/sql/10_wfs.sql) that publish and drop feature types in the
 * MDSYS WFS tables, write the change rows the WFS cache thread polls and store the capabilities
 * templates.
 */
package standin.db.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes WFS feature-type metadata into the MDSYS tables through plain JDBC. Publishing reads the
 * source's columns from the metadata of an empty query, taking database type names from
 * MDSYS.ALL_TAB_COLS. It builds a default XSD when none is passed and deletes the tag and type
 * rows that have the same name and namespace. It then inserts the type under the highest id plus
 * one (1 when the table is empty), with one tag row per column in column order. Dropping fails
 * when nothing was deleted, and otherwise logs a metadata-change row stamped with the current
 * time. Capabilities templates are replaced per WFS version.
 */
public final class SdoWfsProcess {

    private static final String GML_GEOMETRY = "gml:GeometryPropertyType";

    private SdoWfsProcess() {
    }

    /**
     * Publishes table or view dataSrc ("OWNER.TABLE") as feature type ftNsUrl:ftName, replacing an
     * earlier one of that name: its description, key, spatial column and SRID, version, schema (the
     * default schema when none is given) and one tag row per published column (columnInfo, or all
     * columns when empty).
     */
    public static void publishFeatureType(Connection conn, String dataSrc, String ftNsUrl, String ftName,
            String ftNsAlias, String featureDesc, String schemaLocation, String pkeyCol, String[] columnInfo,
            String pSpatialCol, String featureMemberNs, String featureMemberName, String srsNs, String srsNsAlias,
            String featureCollectionNS, String featureCollectionName, String isGML3, String formattedkeyCols,
            String viewTableName, String viewTablepkeyCol, String viewTableFmtKeyCols, String[] mandatoryColumnInfo,
            String wfsVersion, String ftXSD, String customSrsNamePrefixes) throws SQLException {
        List<String[]> columns = columns(conn, dataSrc, columnInfo, pSpatialCol, mandatoryColumnInfo);
        if (ftXSD == null || ftXSD.trim().isEmpty())
            ftXSD = defaultXSD(conn, ftNsUrl, ftName, ftNsAlias, columns);
        dropMetadata(conn, ftNsUrl, ftName);
        int id;
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select coalesce(max(featureTypeId), 0) + 1 from MDSYS.WFS_FeatureType$")) {
            rs.next();
            id = rs.getInt(1);
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into MDSYS.WFS_FeatureType$ (featureTypeId, "
                + "featureTypeName, namespaceUrl, namespacePrefix, dataPointer, featureDesc, schemaLocation, pkeyCol, "
                + "columnInfo, PRIMARYSPATIALCOL, featureMemberNs, featureMemberName, srsNs, srsNsAlias, "
                + "featureCollectionNs, featureCollectionName, isGML3, formattedKeyCols, viewTableName, "
                + "viewTablePkeyCol, viewTableFmtKeyCols, mandatoryColumnInfo, WFS_VERSION, ftXSD, "
                + "customSrsNamePrefixes, srid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            Object[] v = { id, ftName, ftNsUrl, ftNsAlias, dataSrc.toUpperCase(Locale.ROOT), featureDesc, schemaLocation,
                pkeyCol, columnInfo, pSpatialCol == null ? null : pSpatialCol.toUpperCase(Locale.ROOT), featureMemberNs,
                featureMemberName, srsNs, srsNsAlias, featureCollectionNS, featureCollectionName, isGML3,
                formattedkeyCols, viewTableName, viewTablepkeyCol, viewTableFmtKeyCols, mandatoryColumnInfo, wfsVersion,
                ftXSD, customSrsNamePrefixes, srid(conn, dataSrc, pSpatialCol) };
            for (int i = 0; i < v.length; i++)
                ps.setObject(i + 1, v[i]);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into MDSYS.WFS_FeatureTypeTags$ (featureTypeId, "
                + "tagOrder, tagName, tagNsUrl, tagType, tagTypeNsUrl, columnName, columnType) values (?,?,?,?,?,?,?,?)")) {
            for (int i = 0; i < columns.size(); i++) {
                String[] c = columns.get(i);
                ps.setInt(1, id);
                ps.setInt(2, i + 1);
                ps.setString(3, c[0]);
                ps.setString(4, ftNsUrl);
                ps.setString(5, c[1].substring(c[1].indexOf(':') + 1));
                ps.setString(6, c[1].startsWith("gml:") ? "http://www.opengis.net/gml"
                                                       : "http://www.w3.org/2001/XMLSchema");
                ps.setString(7, c[0]);
                ps.setString(8, c[2]);
                ps.executeUpdate();
            }
        }
    }

    /**
     * The default XML schema of a feature type on dataSrc: element ftName of a complex type
     * extending gml:AbstractFeatureType with one element per published column (an object-typed one
     * holding its type's attributes).
     */
    public static String createDefaultFTXSD(Connection conn, String dataSrc, String ftNsUrl, String ftName,
            String ftNsAlias, String[] columnInfo, String wfsVersion) throws SQLException {
        return defaultXSD(conn, ftNsUrl, ftName, ftNsAlias, columns(conn, dataSrc, columnInfo, null, null));
    }

    /**
     * Removes a feature type and records the change for the WFS cache threads.
     */
    public static void dropFeatureType(Connection conn, String nsUrl, String ftName) throws SQLException {
        if (dropMetadata(conn, nsUrl, ftName) == 0)
            throw new SQLException("feature type " + ftName + " (" + nsUrl + ") is not published");
        insertFtMDUpdated(conn, nsUrl, ftName, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Records a metadata change of a feature type for the WFS cache threads.
     */
    public static void insertFtMDUpdated(Connection conn, String nsUrl, String ftName, Timestamp ts)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("insert into MDSYS.WFS_featureTableMDUpdated$ "
                + "(featureTypeNSUrl, featureTypeName, updateTS) values (?,?,?)")) {
            ps.setString(1, nsUrl);
            ps.setString(2, ftName);
            ps.setTimestamp(3, ts);
            ps.executeUpdate();
        }
    }

    /**
     * Stores the capabilities template of a WFS version, stamped with the current time.
     */
    public static void insertCapabilitiesInfo(Connection conn, String template, String version)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("delete from MDSYS.WFS_CapabilitiesInfo$ where WFS_VERSION = ?")) {
            ps.setString(1, version);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("insert into MDSYS.WFS_CapabilitiesInfo$ "
                + "(LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL, WFS_VERSION) values (?,?,?)")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, template);
            ps.setString(3, version);
            ps.executeUpdate();
        }
    }

    /**
     * 1 when the row id is in the list, else 0.
     */
    public static int isRowIdIn(String rowId, String[] list) {
        if (rowId == null || list == null)
            return 0;
        for (String o : list) {
            if (o != null && o.trim().equals(rowId.trim()))
                return 1;
        }
        return 0;
    }

    private static int dropMetadata(Connection conn, String nsUrl, String ftName) throws SQLException {
        String where = " where featureTypeName = ? and " + (nsUrl == null ? "namespaceUrl is null" : "namespaceUrl = ?");
        try (PreparedStatement tags = conn.prepareStatement("delete from MDSYS.WFS_FeatureTypeTags$ where featureTypeId in "
                + "(select featureTypeId from MDSYS.WFS_FeatureType$" + where + ")");
             PreparedStatement ft = conn.prepareStatement("delete from MDSYS.WFS_FeatureType$" + where)) {
            for (PreparedStatement ps : new PreparedStatement[] { tags, ft }) {
                ps.setString(1, ftName);
                if (nsUrl != null)
                    ps.setString(2, nsUrl);
            }
            tags.executeUpdate();
            return ft.executeUpdate();
        }
    }

    /**
     * {name, schema type, database type, "Y" when mandatory} of the published columns of dataSrc;
     * an SQLException when it is not a table or view.
     */
    private static List<String[]> columns(Connection conn, String dataSrc, String[] columnInfo, String spatialCol,
            String[] mandatory) throws SQLException {
        if (dataSrc == null || !dataSrc.matches("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*)?"))
            throw new SQLException("invalid table name: " + dataSrc);
        List<String> wanted = names(columnInfo);
        List<String> required = names(mandatory);
        List<String[]> cols = new ArrayList<String[]>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select * from " + dataSrc + " where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String name = md.getColumnName(i).toUpperCase(Locale.ROOT);
                if (!wanted.isEmpty() && !wanted.contains(name))
                    continue;
                String dbType = databaseType(conn, dataSrc, name, md.getColumnTypeName(i));
                String type = name.equalsIgnoreCase(spatialCol) || dbType.toUpperCase(Locale.ROOT).contains("GEOMETRY")
                    ? GML_GEOMETRY : schemaType(md.getColumnType(i), md.getScale(i));
                boolean req = md.isNullable(i) == ResultSetMetaData.columnNoNulls || required.contains(name);
                cols.add(new String[] { name, type, dbType, req ? "Y" : "N" });
            }
        }
        return cols;
    }

    /** The type name the original database gives the column (SDO_GEOMETRY, XMLTYPE, NUMBER ...). */
    private static String databaseType(Connection conn, String dataSrc, String column, String h2Type) throws SQLException {
        String[] ot = dataSrc.toUpperCase(Locale.ROOT).split("\\.");
        try (PreparedStatement ps = conn.prepareStatement("select DATA_TYPE from MDSYS.ALL_TAB_COLS where OWNER = "
                + (ot.length == 2 ? "?" : "CURRENT_SCHEMA") + " and TABLE_NAME = ? and COLUMN_NAME = ?")) {
            int i = 1;
            if (ot.length == 2)
                ps.setString(i++, ot[0]);
            ps.setString(i++, ot[ot.length - 1]);
            ps.setString(i, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : h2Type;
            }
        }
    }

    private static List<String> names(String[] list) {
        List<String> names = new ArrayList<String>();
        if (list != null) {
            for (Object o : list) {
                if (o != null && !o.toString().trim().isEmpty())
                    names.add(o.toString().trim().toUpperCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static String schemaType(int sqlType, int scale) {
        switch (sqlType) {
            case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
                return "xsd:integer";
            case Types.NUMERIC: case Types.DECIMAL:
                return scale == 0 ? "xsd:integer" : "xsd:double";
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return "xsd:double";
            case Types.DATE:
                return "xsd:date";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return "xsd:dateTime";
            default:
                return "xsd:string";
        }
    }

    private static String defaultXSD(Connection conn, String ns, String ftName, String alias, List<String[]> columns)
            throws SQLException {
        // without a namespace the types are referred to unprefixed
        String p = ns == null || ns.isEmpty() ? "" : (alias == null || alias.isEmpty() ? "ft" : alias) + ":";
        StringBuilder sb = new StringBuilder();
        sb.append("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\"");
        if (!p.isEmpty())
            sb.append(" xmlns:").append(p, 0, p.length() - 1).append("=\"").append(esc(ns)).append("\" targetNamespace=\"")
              .append(esc(ns)).append('"');
        sb.append(" elementFormDefault=\"qualified\">\n")
          .append("  <xsd:import namespace=\"http://www.opengis.net/gml\"/>\n")
          .append("  <xsd:element name=\"").append(esc(ftName)).append("\" type=\"").append(p)
          .append(esc(ftName)).append("Type\" substitutionGroup=\"gml:_Feature\"/>\n")
          .append("  <xsd:complexType name=\"").append(esc(ftName)).append("Type\">\n")
          .append("    <xsd:complexContent>\n      <xsd:extension base=\"gml:AbstractFeatureType\">\n")
          .append("        <xsd:sequence>\n");
        for (String[] c : columns) {
            sb.append("          <xsd:element name=\"").append(esc(c[0])).append('"')
              .append("Y".equals(c[3]) ? "" : " minOccurs=\"0\"");
            objectType(sb, conn, c[2], c[1]);
            sb.append('\n');
        }
        sb.append("        </xsd:sequence>\n      </xsd:extension>\n    </xsd:complexContent>\n")
          .append("  </xsd:complexType>\n</xsd:schema>\n");
        return sb.toString();
    }

    /**
     * Ends an element of database type dbType: an object type's attributes (MDSYS.ALL_TYPE_ATTRS) as
     * its nested elements, in order; another type as schemaType.
     */
    private static void objectType(StringBuilder sb, Connection conn, String dbType, String schemaType) throws SQLException {
        List<String> attrs = CursorUpdateBlock.attributes(conn, dbType);
        if (attrs.isEmpty()) {
            sb.append(" type=\"").append(schemaType).append("\"/>");
            return;
        }
        sb.append("><xsd:complexType><xsd:sequence>");
        for (String a : attrs) {
            String t = CursorUpdateBlock.attrType(conn, dbType, a);
            sb.append("<xsd:element name=\"").append(esc(a)).append("\" minOccurs=\"0\"");
            objectType(sb, conn, t, t.startsWith("NUMBER") ? "xsd:double" : t.startsWith("DATE") ? "xsd:date"
                : t.startsWith("TIMESTAMP") ? "xsd:dateTime" : "xsd:string");
        }
        sb.append("</xsd:sequence></xsd:complexType></xsd:element>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * SRID of the spatial column in the user's geometry metadata, or null.
     */
    private static Integer srid(Connection conn, String dataSrc, String column) {
        String table = dataSrc.substring(dataSrc.indexOf('.') + 1);
        try (PreparedStatement ps = conn.prepareStatement(
                "select srid from USER_SDO_GEOM_METADATA where upper(table_name) = upper(?) and upper(column_name) = upper(?)")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getObject(1) != null ? Integer.valueOf(rs.getInt(1)) : null;
            }
        } catch (SQLException e) {
            return null;
        }
    }
}
