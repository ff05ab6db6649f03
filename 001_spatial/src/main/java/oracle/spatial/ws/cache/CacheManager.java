/*
 * Keeps, per feature-type key, what the WFS code needs from the catalog, plus capabilities
 * documents per version and, for tables listed as cached, full row copies keyed by ROWID.
 * loadWFSMetaData reads WFS_FeatureType$ and gives each row to putFeatureType. putFeatureType
 * clears the key's old entries, fills the per-key tables, then loads tags and object-type
 * attributes with further queries on the same connection. loadTable copies table rows into
 * tableRows, either all rows or only those a where clause selects. The lock methods only acquire
 * and release, so callers bracket their own reads and writes; only unloadFeature takes locks
 * itself, and the table getters hand out the live tables, not copies.
 */
package oracle.spatial.ws.cache;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
 * The in-memory WFS cache: the metadata of every published feature type (read from the MDSYS WFS
 * tables), the capabilities templates per version, and the rows of the feature types that
 * WSConfig.xml lists under cached_feature_types. Feature types are keyed by
 * namespace URL + NS_SEP + name. A read-write lock guards the metadata, one more each feature
 * type's rows.
 */
public class CacheManager {

    private static final Logger logger = Logger.getLogger(CacheManager.class.getName());

    /**
     * The column order fixes the row indices used by loadMetaData and putFeatureType. They are: 0
     * id, 1 name, 2 namespace URL, 3 prefix, 4 table, 5 description, 6 spatial column, 7 key
     * columns, 8 GML3 flag, 9 SRS namespace, 10 SRID, 11 version, 12 XSD, 13 SRS name prefixes.
     * Adding a column means changing the row length and those indices as well.
     */
    private static final String FT_COLUMNS =
        "select featureTypeId, featureTypeName, namespaceUrl, namespacePrefix, dataPointer, "
        + "featureDesc, PRIMARYSPATIALCOL, pkeyCol, isGML3, srsNs, srid, WFS_VERSION, ftXSD, "
        + "customSrsNamePrefixes from mdsys.WFS_FeatureType$";

    /**
     * The six selected columns line up with the keys array in loadTags, and tagOrder keeps the
     * tags in declaration order.
     */
    private static final String TAGS_QUERY =
        "select tagName, tagNsUrl, tagType, tagTypeNsUrl, columnName, columnType "
        + "from mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by tagOrder";

    private final ReentrantReadWriteLock mdLock = new ReentrantReadWriteLock();
    /**
     * Locks are created on demand by dataLock and are never removed here, so a feature type that
     * is unloaded and loaded again keeps the same lock object.
     */
    private final Hashtable<String, ReentrantReadWriteLock> dataLocks =
        new Hashtable<String, ReentrantReadWriteLock>();
    /**
     * volatile, so a flag set by the loading thread is seen by request threads without taking a
     * lock.
     */
    private volatile boolean cacheLoaded = false;

    /** key -> {WFS_VERSION, FEATUREDESC, NAMESPACEPREFIX, NAMESPACEURL} */
    private final Hashtable featureTypeTable = new Hashtable();
    /** key -> "OWNER.TABLE" */
    private final Hashtable<String, String> featureTableNames = new Hashtable<String, String>();
    /**
     * The catalog id, which is needed to query the tags; getFeatureTypeId gives -1 for an unknown
     * key.
     */
    private final Hashtable<String, Integer> featureTypeIds = new Hashtable<String, Integer>();
    /** key -> SRID (as text) of the primary spatial column */
    private final Hashtable featureTypeSRS = new Hashtable();
    private final Hashtable<String, String> featureTypeSRSNS = new Hashtable<String, String>();
    private final Hashtable<String, String> customSrsNamePrefixes = new Hashtable<String, String>();
    private final Hashtable<String, String> spatialColumns = new Hashtable<String, String>();
    /**
     * An empty list, never null, for a loaded feature type whose key column is null in the
     * catalog.
     */
    private final Hashtable<String, ArrayList<String>> keyColumns = new Hashtable<String, ArrayList<String>>();
    private final Hashtable<String, Boolean> gml3 = new Hashtable<String, Boolean>();
    /** key -> XML schema of the feature type */
    private final Hashtable<String, XMLDocument> featureTypeXSD = new Hashtable<String, XMLDocument>();
    /** key -> list of {ATTRNAME, ATTRNAMENSURL, ATTRTYPE, ATTRTYPENSURL, COLUMNNAME, COLUMN_DATA_TYPE} */
    private final Hashtable featureTypeTags = new Hashtable();

    /**
     * Keyed by WFS version string; passing null to the setters removes the entry, because a
     * Hashtable rejects null values.
     */
    private final Hashtable<String, XMLDocument> capabilitiesInfo = new Hashtable<String, XMLDocument>();
    private final Hashtable<String, Timestamp> capabilitiesUpdateTS = new Hashtable<String, Timestamp>();

    /** key -> column names of the cached rows */
    private final Hashtable<String, String[]> tableColumns = new Hashtable<String, String[]>();
    /** key -> row id -> column values */
    private final Hashtable<String, LinkedHashMap<String, Object[]>> tableRows =
        new Hashtable<String, LinkedHashMap<String, Object[]>>();

    public CacheManager() {
    }

    // ---------------------------------------------------------------- locks and state

    public void writerMDLock() {
        mdLock.writeLock().lock();
    }

    public void writerMDUnLock() {
        mdLock.writeLock().unlock();
    }

    public void readerMDLock() {
        mdLock.readLock().lock();
    }

    public void readerMDUnLock() {
        mdLock.readLock().unlock();
    }

    /**
     * Creates the key's lock ahead of use; a later lock call would create it anyway.
     */
    public void initDataLocks(String ftKey) {
        dataLock(ftKey);
    }

    private ReentrantReadWriteLock dataLock(String ftKey) {
        // Synchronising on the table makes the get-then-put atomic, so two threads asking for a
        // new key receive the same lock. Hashtable's own per-call synchronisation would not ensure
        // this.
        synchronized (dataLocks) {
            ReentrantReadWriteLock l = dataLocks.get(ftKey);
            if (l == null) {
                l = new ReentrantReadWriteLock();
                dataLocks.put(ftKey, l);
            }
            return l;
        }
    }

    public void writerDataLock(String ftKey) {
        dataLock(ftKey).writeLock().lock();
    }

    public void writerDataUnLock(String ftKey) {
        // Must run on the thread that took the lock; ReentrantReadWriteLock throws
        // IllegalMonitorStateException otherwise.
        dataLock(ftKey).writeLock().unlock();
    }

    public void readerDataLock(String ftKey) {
        dataLock(ftKey).readLock().lock();
    }

    public void readerDataUnLock(String ftKey) {
        dataLock(ftKey).readLock().unlock();
    }

    public boolean IsCacheLoaded() {
        return cacheLoaded;
    }

    public void setCacheLoaded(boolean loaded) {
        cacheLoaded = loaded;
    }

    // ---------------------------------------------------------------- metadata

    /**
     * Reads the metadata of every published feature type.
     */
    public void loadWFSMetaData(Connection conn, boolean fromConsole)
        throws SQLException, XSLException, IOException {
        // fromConsole does not change what is loaded. Every catalog row replaces its key's
        // entries, keys no longer in the catalog stay cached, and no lock is taken here.
        loadMetaData(conn, FT_COLUMNS, new String[0]);
    }

    /**
     * Reads (again) the metadata of one feature type; a namespace that is null or "null" matches
     * feature types without one.
     */
    public void loadWFSMetaData(Connection conn, String ns, String ft, boolean fromConsole)
        throws SQLException, XSLException, IOException {
        // Trace: ns "null" with ft Road binds only Road and matches rows whose namespaceUrl is
        // null.
        if (ns == null || ns.equals("null"))
            loadMetaData(conn, FT_COLUMNS + " where featureTypeName = ? and namespaceUrl is null",
                         new String[] { ft });
        else
            loadMetaData(conn, FT_COLUMNS + " where featureTypeName = ? and namespaceUrl = ?",
                         new String[] { ft, ns });
    }

    private void loadMetaData(Connection conn, String sql, String[] binds)
        throws SQLException, IOException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        try {
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < binds.length; i++)
                ps.setString(i + 1, binds[i]);
            logger.log(Level.FINEST, "DB Command : {0}", sql);
            rs = ps.executeQuery();
            // All rows are read and the statement closed before putFeatureType runs. As a result,
            // only one statement is open while putFeatureType issues its tag and type queries on
            // the same connection.
            while (rs.next()) {
                Object[] row = new Object[14];
                for (int i = 0; i < row.length; i++)
                    row[i] = (i == 5 || i == 12) ? readText(rs, i + 1) : rs.getString(i + 1);
                rows.add(row);
            }
        } finally {
            Util.close(rs, ps);
        }
        for (Object[] row : rows)
            putFeatureType(conn, row);
    }

    private void putFeatureType(Connection conn, Object[] row) throws SQLException, IOException {
        int id = Integer.parseInt((String) row[0]);
        String name = (String) row[1];
        String ns = (String) row[2];
        // A null namespace makes the key "null<" followed by the name, the same form that
        // unloadFeature and loadTable build.
        String key = ns + CacheConstants.NS_SEP + name;
        // Clearing first makes a reload drop values that are now null in the catalog; putIfNotNull
        // would otherwise leave the old ones in place.
        removeMetaData(key);

        Hashtable props = new Hashtable();
        putIfNotNull(props, CacheConstants.WFS_VERSION, row[11] == null ? "1.0.0" : row[11]);
        // A description that is not well-formed throws IOException here, after removeMetaData.
        // This feature type then stays absent, and the rows after it in this load are not
        // processed.
        putIfNotNull(props, CacheConstants.FEATUREDESC, parse((String) row[5]));
        putIfNotNull(props, CacheConstants.NAMESPACEPREFIX, row[3]);
        putIfNotNull(props, CacheConstants.NAMESPACEURL, ns);
        featureTypeIds.put(key, Integer.valueOf(id));
        putIfNotNull(featureTableNames, key, row[4]);
        putIfNotNull(spatialColumns, key, row[6]);
        ArrayList<String> keys = new ArrayList<String>();
        if (row[7] != null) {
            // Key columns are ";"-separated and blanks are skipped, so "ID; CODE;" gives [ID,
            // CODE].
            for (String k : ((String) row[7]).split(";"))
                if (k.trim().length() > 0)
                    keys.add(k.trim());
        }
        keyColumns.put(key, keys);
        // Only "Y" in any case means GML3; null or any other value stores false.
        gml3.put(key, Boolean.valueOf("Y".equalsIgnoreCase((String) row[8])));
        putIfNotNull(featureTypeSRSNS, key, row[9]);
        putIfNotNull(featureTypeSRS, key, row[10]);
        putIfNotNull(featureTypeXSD, key, parse((String) row[12]));
        putIfNotNull(customSrsNamePrefixes, key, row[13]);
        // Tags are loaded before loadComplexTags, which reads them from featureTypeTags.
        // featureTypeTable gets the key last, so if a tag or type query throws, the other tables
        // hold the key while featureTypeTable lacks it.
        featureTypeTags.put(key, loadTags(conn, id));
        loadComplexTags(conn, key);
        featureTypeTable.put(key, props);
        logger.log(Level.FINEST, "feature type {0} cached", key);
    }

    private ArrayList loadTags(Connection conn, int id) throws SQLException {
        ArrayList tags = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(TAGS_QUERY);
            ps.setInt(1, id);
            rs = ps.executeQuery();
            String[] keys = { CacheConstants.ATTRNAME, CacheConstants.ATTRNAMENSURL,
                              CacheConstants.ATTRTYPE, CacheConstants.ATTRTYPENSURL,
                              CacheConstants.COLUMNNAME, CacheConstants.COLUMN_DATA_TYPE };
            while (rs.next()) {
                // One Hashtable per tag row; columns that are null are left out, so readers must
                // check get for null.
                Hashtable tag = new Hashtable();
                for (int i = 0; i < keys.length; i++)
                    putIfNotNull(tag, keys[i], rs.getString(i + 1));
                tags.add(tag);
            }
        } finally {
            Util.close(rs, ps);
        }
        return tags;
    }

    private static void putIfNotNull(Hashtable table, Object key, Object value) {
        if (value != null)
            table.put(key, value);
    }

    /**
     * Text of an XML or CLOB column, or null.
     */
    private static String readText(ResultSet rs, int col) throws SQLException {
        Object o = rs.getObject(col);
        if (o == null)
            return null;
        if (o instanceof String)
            return (String) o;
        // Clob.getSubString is 1-based, so position 1 with the full length returns the whole text.
        if (o instanceof Clob)
            return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
        // Any other object is treated as an XMLType and read through getStringVal.
        return JDBCAdapter.getXMLType(o).getStringVal();
    }

    private static XMLDocument parse(String xml) throws IOException {
        // Blank or null text gives null, so putIfNotNull then stores nothing for the key.
        if (xml == null || xml.trim().length() == 0)
            return null;
        try {
            DOMParser parser = new DOMParser();
            // Whitespace-only text between elements is dropped from the parsed document.
            parser.setPreserveWhitespace(false);
            parser.parse(new StringReader(xml));
            return parser.getDocument();
        } catch (Exception e) {
            throw new IOException("Cannot parse feature type metadata: " + e.getMessage() + " in " + xml, e);
        }
    }

    /**
     * Touches only metadata, not tableRows or complexTags. Object-type attributes loaded once are
     * therefore reused by later loads of any feature type.
     */
    private void removeMetaData(String key) {
        featureTypeTable.remove(key);
        featureTableNames.remove(key);
        featureTypeIds.remove(key);
        featureTypeSRS.remove(key);
        featureTypeSRSNS.remove(key);
        customSrsNamePrefixes.remove(key);
        spatialColumns.remove(key);
        keyColumns.remove(key);
        gml3.remove(key);
        featureTypeXSD.remove(key);
        featureTypeTags.remove(key);
    }

    /**
     * Drops the metadata and the cached rows of one feature type. The owner and table name are
     * those it was published on.
     */
    public void unloadFeature(String owner, String table, String ftName, String ns,
                              boolean fromConsole) {
        String key = ns + CacheConstants.NS_SEP + ftName;
        // owner and table are used only in this log message; the key is built from ns and ftName
        // in the same way as in putFeatureType.
        logger.log(Level.FINEST, "unload feature type {0} ({1}.{2})", new Object[] { key, owner, table });
        // The metadata lock is released before the data lock is taken, so the two are never held
        // together here.
        writerMDLock();
        try {
            removeMetaData(key);
        } finally {
            writerMDUnLock();
        }
        writerDataLock(key);
        try {
            tableRows.remove(key);
            tableColumns.remove(key);
        } finally {
            writerDataUnLock(key);
        }
    }

    public Hashtable getFeatureTypeTable() {
        return featureTypeTable;
    }

    /**
     * "OWNER.TABLE" of the feature type, or null when it is not published.
     */
    public String getFeatureTableName(String ftKey) {
        return featureTableNames.get(ftKey);
    }

    public int getFeatureTypeId(String ftKey) {
        Integer id = featureTypeIds.get(ftKey);
        // -1 for a key that is not loaded, because catalog ids come from parseInt of the stored
        // id.
        return id == null ? -1 : id.intValue();
    }

    public Hashtable getFeatureTypeSRS() {
        return featureTypeSRS;
    }

    public String getFeatureTypeSRSNS(String ftKey) {
        return featureTypeSRSNS.get(ftKey);
    }

    public String getFeatureTypeSRSCustomSRSNamePrefixes(String ftKey) {
        return customSrsNamePrefixes.get(ftKey);
    }

    public String getFeatureTypeSpatialColumn(String ftKey) {
        return spatialColumns.get(ftKey);
    }

    /**
     * Primary key columns of the feature table, in key order.
     */
    public ArrayList<String> getFeatureTypeKeyColumns(String ftKey) {
        return keyColumns.get(ftKey);
    }

    public boolean isGML3(String ftKey) {
        Boolean b = gml3.get(ftKey);
        return b != null && b.booleanValue();
    }

    public XMLDocument getFeatureTypeXSD(String ftKey) {
        return featureTypeXSD.get(ftKey);
    }

    public Hashtable getFeatureTypeTags() {
        return featureTypeTags;
    }

    public String getNameSegment(String nsName) {
        return WSProperties.getNameSegment(nsName, CacheConstants.NS_SEP);
    }

    public static String getNsUrlSegment(String nsName) {
        return WSProperties.getNsUrlSegment(nsName, CacheConstants.NS_SEP);
    }

    // ---------------------------------------------------------------- capabilities

    public XMLDocument getCapabilitiesInfo(String version) {
        return capabilitiesInfo.get(version);
    }

    /**
     * A null document removes the version's entry, because Hashtable rejects null values.
     */
    public void setCapabilitiesInfo(XMLDocument doc, String version) {
        if (doc == null)
            capabilitiesInfo.remove(version);
        else
            capabilitiesInfo.put(version, doc);
    }

    public Timestamp getCapabilitiesUpdateTS(String version) {
        return capabilitiesUpdateTS.get(version);
    }

    public void setCapabilitiesUpdateTS(Timestamp ts, String version) {
        if (ts == null)
            capabilitiesUpdateTS.remove(version);
        else
            capabilitiesUpdateTS.put(version, ts);
    }

    // ---------------------------------------------------------------- cached rows

    /**
     * True when the table ("OWNER.TABLE") backs a feature type listed under
     * cached_feature_types.
     */
    public boolean isTableCached(String table) {
        // Each entry of the list is {namespace URL, feature-type name}. A listed feature type that
        // is not loaded has no table name and is skipped, and table names compare in any case, so
        // gis.roads matches GIS.ROADS.
        ArrayList cached = WSProperties.getCachedFeatureTypes();
        if (cached == null || table == null)
            return false;
        for (int i = 0; i < cached.size(); i++) {
            String[] ft = (String[]) cached.get(i);
            String t = getFeatureTableName(ft[0] + CacheConstants.NS_SEP + ft[1]);
            if (t != null && t.equalsIgnoreCase(table))
                return true;
        }
        return false;
    }

    /**
     * Loads all rows of the feature type's table.
     */
    public void loadTable(String ns, String name, Connection conn)
        throws SQLException, XSLException, IOException {
        // With no where clause, the whole table is reloaded into a new map.
        loadTable(ns, name, conn, null, null);
    }

    /**
     * Reloads the rows of a cached feature type's table that match whereClause (on alias t; binds as
     * CacheItems). When the clause selects by row id, the cached rows whose row ids are bound are
     * dropped first, so deleted rows go; other clauses (key columns) only replace the rows they select.
     * Without a where clause the whole table is reloaded.
     */
    public void loadTable(String ns, String name, Connection conn, String whereClause,
                          ArrayList<CacheItem> binds) throws SQLException, XSLException, IOException {
        String key = ns + CacheConstants.NS_SEP + name;
        String table = getFeatureTableName(key);
        // Tables not listed under cached_feature_types are skipped quietly, so callers may call
        // this after every change.
        if (table == null || !isTableCached(table)) {
            logger.log(Level.FINEST, "feature type {0} is not published or not cached, no rows loaded", key);
            return;
        }
        // t.rowId comes first, so result column 1 is the row id and the table's own columns start
        // at 2.
        String sql = "select t.rowId, t.* from " + table + " t"
            + (whereClause == null ? "" : " where " + whereClause);
        LinkedHashMap<String, Object[]> rows = tableRows.get(key);
        // A new map is used when nothing is cached yet or the whole table is reloaded. Otherwise
        // the cached map is changed in place.
        if (rows == null || whereClause == null) {
            rows = new LinkedHashMap<String, Object[]>();
        } else if (binds != null && whereClause.toLowerCase().contains("rowid")) {
            for (CacheItem item : binds)
                for (String rowId : rowIds(item))
                    rows.remove(rowId);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            bindInputParams(conn, ps, binds);
            logger.log(Level.FINEST, "DB Command : {0}", sql);
            rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            // One fewer name than result columns, because column 1 holds the row id.
            String[] cols = new String[md.getColumnCount() - 1];
            for (int i = 0; i < cols.length; i++)
                cols[i] = md.getColumnName(i + 2);
            while (rs.next()) {
                Object[] values = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    values[i] = rs.getObject(i + 2);
                // Re-putting an existing row id replaces its values but keeps its position in the
                // LinkedHashMap; new row ids are appended at the end.
                rows.put(rs.getString(1), values);
            }
            // The column names are overwritten with those of this query, which uses t.* and so
            // always has the same list.
            tableColumns.put(key, cols);
            // Stored only after the query succeeds. On failure a new map is discarded, while a
            // cached map that was changed in place keeps the removals already made.
            tableRows.put(key, rows);
        } finally {
            Util.close(rs, ps);
        }
    }

    private static ArrayList<String> rowIds(CacheItem item) throws SQLException {
        ArrayList<String> ids = new ArrayList<String>();
        Object c = item.getContent();
        if (c == null)
            return ids;
        // An ARRAY bind yields each element's string, any other type yields its single string, and
        // null content yields none.
        if (item.getType() == Types.ARRAY) {
            Datum[] d = JDBCAdapter.getOracleArray(c);
            for (int i = 0; d != null && i < d.length; i++)
                ids.add(d[i].stringValue());
        } else {
            ids.add(item.strVal());
        }
        return ids;
    }

    /**
     * Column names of the cached rows of a feature type, or null when none are cached.
     */
    public String[] getCachedColumns(String ftKey) {
        return tableColumns.get(ftKey);
    }

    /**
     * The cached rows (row id -> values) of a feature type, or null when none are cached.
     */
    public LinkedHashMap<String, Object[]> getCachedRows(String ftKey) {
        // This is the same map that loadTable changes in place, not a copy.
        return tableRows.get(ftKey);
    }

    // ---------------------------------------------------------------- binds

    /**
     * Binds item i to placeholder i + 1 according to its type.
     */
    public void bindInputParams(Connection conn, PreparedStatement stmt, ArrayList<CacheItem> binds)
        throws SQLException {
        if (binds == null)
            return;
        for (int i = 0; i < binds.size(); i++) {
            CacheItem ci = binds.get(i);
            Object c = ci.getContent();
            int type = ci.getType();
            // SQL NULL uses the type code itself, except for the two custom codes, which have no
            // JDBC meaning and go as Types.OTHER.
            if (c == null) {
                stmt.setNull(i + 1, type == CacheConstants.SPATIAL_TYPE || type == CacheConstants.XML_TYPE
                                    ? Types.OTHER : type);
            } else if (type == Types.VARCHAR || type == Types.CHAR) {
                stmt.setString(i + 1, ci.strVal());
            } else if (type == Types.FLOAT || type == Types.REAL || type == Types.DOUBLE
                       || type == Types.INTEGER || type == Types.NUMERIC || type == Types.DECIMAL) {
                // Numbers pass through BigDecimal of their string form, so a Double 0.1 binds as
                // 0.1 rather than its binary expansion. Strings are trimmed, and a non-numeric
                // string throws NumberFormatException.
                if (c instanceof Number)
                    stmt.setBigDecimal(i + 1, c instanceof BigDecimal ? (BigDecimal) c
                                                                     : new BigDecimal(c.toString()));
                else
                    stmt.setBigDecimal(i + 1, new BigDecimal(ci.strVal().trim()));
            } else if (type == Types.DATE || type == Types.TIMESTAMP) {
                stmt.setObject(i + 1, c);
            } else if (type == CacheConstants.SPATIAL_TYPE) {
                // A JGeometry is converted through storeJS on this connection; any other content
                // is passed through unchanged.
                stmt.setObject(i + 1, c instanceof JGeometry ? JGeometry.storeJS((JGeometry) c, conn) : c);
            } else if (type == CacheConstants.XML_TYPE) {
                // A string becomes an XMLType created on this connection; other contents, such as
                // an XMLType read by getCacheItem, are bound as they are.
                stmt.setObject(i + 1, c instanceof String ? XMLType.createXML(conn, (String) c) : c);
            } else if (type == Types.ROWID && c instanceof String) {
                stmt.setString(i + 1, (String) c);
            } else {
                stmt.setObject(i + 1, c);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // GetFeature and Transaction (Update): filters to SQL, update strings, typed reads.
    // ---------------------------------------------------------------------------------------------

    /** the SQL predicate (alias given) of an ogc:Filter, "1=1" without one; binds appended */
    public String generateWhereClause(Connection conn, Object filter, String ft, String alias, ArrayList rootAttrs,
            ArrayList binds, Hashtable scopedNS)
            throws SQLException, CacheException, DataException, IOException, WFSException {
        return new FilterTranslator(this, conn, ft, alias, rootAttrs, binds).translate(filter);
    }

    /** as above, but "" without a filter (the document-based paths test for it) */
    public String generateWhereClause(Connection conn, Object filter, String ft, String alias, ArrayList rootAttrs,
            ArrayList binds, Hashtable scopedNS, boolean indexViewJoin, Object indexInfo,
            Object spatialCollInfo)
            throws SQLException, CacheException, DataException, IOException, WFSException {
        // Unlike the overload above, a null filter yields "" here. The index and collection
        // arguments do not affect the result.
        if (filter == null) return "";
        return generateWhereClause(conn, filter, ft, alias, rootAttrs, binds, scopedNS);
    }

    /** the XMLTABLE over the document column that an index view join reads (members of the root) */
    public String generateXMLTableClause(String ft, Object indexInfo) {
        // The clause is the same for every feature type: each child of the document root in column
        // datacol of alias t, as text in v_value, a VARCHAR2(4000).
        return "XMLTABLE('/*/*' PASSING t.datacol COLUMNS v_value VARCHAR2(4000) PATH '.')";
    }

    /** {tag, path below its column} of a property path into an XMLType column, or null */
    private Object[] xmlColPath(ArrayList rootAttrs, String ft, String prop, Node propNode) {
        String[] segs = prop.replaceFirst("^/+", "").split("/");
        int i = segs.length > 1 && segs[0].substring(segs[0].indexOf(':') + 1).equals(getNameSegment(ft)) ? 1 : 0;
        ArrayList tags = (ArrayList)getFeatureTypeTags().get(ft);
        // Only the column segment loses its [n] predicates; later segments keep them in the
        // returned path.
        String first = segs[i].replaceAll("\\[\\d+\\]", "");
        for (int k = 0; tags != null && k < tags.size(); k++) {
            Hashtable tag = (Hashtable)tags.get(k);
            String type = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
            // Prefixes are ignored and only local names are compared. A path that ends at the
            // column itself has nothing left below it and gives null.
            if (first.substring(first.indexOf(':') + 1).equals(tag.get(CacheConstants.ATTRNAME))
                    && type != null && type.toUpperCase().endsWith("XMLTYPE") && i < segs.length - 1) {
                StringBuilder rest = new StringBuilder("/*");
                for (int j = i + 1; j < segs.length; j++) rest.append('/').append(segs[j]);
                return new Object[]{ tag, rest.toString() };
            }
        }
        return null;
    }

    /** whether the property path reaches into an XMLType column */
    public boolean isXmlColType(ArrayList rootAttrs, String ft, String prop, Hashtable scopedNS, Node propNode)
            throws WFSException {
        return xmlColPath(rootAttrs, ft, prop, propNode) != null;
    }

    /**
     * "COL = updateXML(COL, ?, ?, ?)" for a path into an XMLType column: the XPath bind goes to
     * binds, the namespace bind to bindArray (set after the value); without a value both go to
     * binds and the node is set to null.
     */
    public String generateUpdateStr(ArrayList rootAttrs, String ft, String prop, ArrayList binds, ArrayList bindArray,
            Hashtable scopedNS, Node propNode, Node valueNode) throws WFSException {
        Object[] p = xmlColPath(rootAttrs, ft, prop, propNode);
        if (p == null) throw new WFSException("WFS-1007", prop, "Not a path into an XML column: " + prop, null);
        String col = (String)((Hashtable)p[0]).get(CacheConstants.COLUMNNAME);
        Hashtable ns = new Hashtable();
        oracle.spatial.wfs.WFSUtil.accumulateNsAliasList(prop, rootAttrs, ns);
        String xpath = (String)p[1] + (valueNode != null && valueNode.getNodeType() == Node.TEXT_NODE ? "/text()" : "");
        // Type 12 is Types.VARCHAR, which bindInputParams binds with setString.
        binds.add(item(12, xpath));
        CacheItem nsItem = item(12, oracle.spatial.wfs.WFSUtil.getNSAliasStr(ns));
        // The binds must follow the placeholder order: XPath, then the caller's value, then the
        // namespaces. With no value, the namespaces follow the XPath directly; otherwise they wait
        // in bindArray until the value has been added.
        if (valueNode == null) {
            binds.add(nsItem);
            return col + " = updateXML(" + col + ", ?, null, ?)";
        }
        bindArray.add(nsItem);
        return col + " = updateXML(" + col + ", ?, ?, ?)";
    }

    private static CacheItem item(int type, Object content) {
        CacheItem ci = new CacheItem();
        ci.setType(type);
        ci.setContent(content);
        return ci;
    }

    /** {column} when the column of the feature type is an XMLType, else null */
    public String[] findXMLTypeInfo(String ns, String ftName, String col) {
        ArrayList tags = (ArrayList)getFeatureTypeTags().get(ns + CacheConstants.NS_SEP + ftName);
        for (int k = 0; tags != null && k < tags.size(); k++) {
            Hashtable tag = (Hashtable)tags.get(k);
            String type = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
            // The column name matches in any case, and the returned array holds the name as the
            // caller gave it.
            if (col.equalsIgnoreCase((String)tag.get(CacheConstants.COLUMNNAME)) && type != null
                    && type.toUpperCase().endsWith("XMLTYPE"))
                return new String[]{ col };
        }
        return null;
    }

    /** the value of a result column as a bind of the given type code */
    public CacheItem getCacheItem(ResultSet rs, int col, int type, String[] xmlInfo, WFSRequest req) throws SQLException {
        CacheItem ci = new CacheItem();
        // A non-null xmlInfo forces the XML case whatever the type code is.
        if (xmlInfo != null || type == CacheConstants.XML_TYPE) {
            ci.setType(CacheConstants.XML_TYPE);
            ci.setContent(JDBCAdapter.getXMLType(rs.getObject(col)));
        } else if (type == 2 || type == 4 || type == 6 || type == 8 || type == 7 || type == 3) {
            ci.setType(7);
            ci.setContent(rs.getBigDecimal(col));
        } else if (type == 91 || type == 93) {
            ci.setType(93);
            ci.setContent(rs.getTimestamp(col));
        } else if (type == -8) {
            ci.setType(-8);
            // Requires an Oracle result set; any other result set fails the cast with
            // ClassCastException.
            ci.setContent(((oracle.jdbc.OracleResultSet)rs).getROWID(col));
        } else {
            // Every other code is read as text and marked VARCHAR.
            ci.setType(12);
            ci.setContent(rs.getString(col));
        }
        return ci;
    }

    public boolean isNumeric(String s) {
        try {
            // BigDecimal accepts forms such as "1e3", "-.5" and "+7", but not "NaN". A null
            // argument throws NullPointerException from trim.
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** a decimal (point or exponent) that a float holds exactly */
    public boolean isFloat(String s) {
        // Trace: "1.50" becomes the float 1.5, and compareTo ignores scale, so the result is true.
        // "0.123456789" becomes 0.12345679, which differs, so the result is false.
        return isDecimal(s) && new BigDecimal(s.trim()).compareTo(new BigDecimal(Float.toString(Float.parseFloat(s.trim())))) == 0;
    }

    /** any other decimal */
    public boolean isDouble(String s) {
        return isDecimal(s);
    }

    /** an integer beyond the int range */
    public boolean isLong(String s) {
        // Trace: "3000000000" is numeric with no point or exponent and overflows parseInt, so it
        // is long. "12" fits an int, so it is not, and "1e3" counts as decimal.
        return isNumeric(s) && !isDecimal(s) && !isInt(s);
    }

    public boolean isInt(String s) {
        try {
            // parseInt accepts a leading sign, so "+5" and "-5" after trim are ints.
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isDecimal(String s) {
        String t = s.trim();
        // Any point or exponent makes the text decimal, so "2.0" and "1E2" count as decimals even
        // though they are integral.
        return isNumeric(t) && (t.indexOf('.') > -1 || t.indexOf('e') > -1 || t.indexOf('E') > -1);
    }

    /** SRID (text) of the feature type's primary spatial column, or null */
    public String getFeatureTypeSRID(String ft) {
        Object srid = featureTypeSRS.get(ft);
        // The SRID was stored as text by putFeatureType, so toString returns it as read.
        return srid == null ? null : srid.toString();
    }

    /**
     * Whether the features are XML documents: the table holds the key in PKCOL and the feature
     * document in the XMLType column DATACOL.
     */
    public boolean isDocBasedFeatureType(String ft) {
        ArrayList tags = (ArrayList)featureTypeTags.get(ft);
        ArrayList<String> keys = keyColumns.get(ft);
        // Exactly one key column, PKCOL in any case, is required. A second key column makes the
        // result false even when DATACOL is present.
        if (tags == null || keys == null || keys.size() != 1 || !"PKCOL".equalsIgnoreCase(keys.get(0))) return false;
        for (int k = 0; k < tags.size(); k++) {
            Hashtable tag = (Hashtable)tags.get(k);
            String type = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
            // The column type only has to end in XMLTYPE, so both XMLTYPE and SYS.XMLTYPE qualify.
            if ("DATACOL".equalsIgnoreCase((String)tag.get(CacheConstants.COLUMNNAME)) && type != null
                    && type.toUpperCase().endsWith("XMLTYPE"))
                    return true;
        }
        return false;
    }

    // The paths of document-based feature types that the database keeps beside the documents: the
    // GML geometries held in spatial columns, spatial collections and the feature id. The feature
    // types published here key their documents by PKCOL and keep no such paths, so there are none.

    public ArrayList getFeatureTypeSpatialColList(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeOrigSpatialColList(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeSpatialSrsInfo(String ft) {
        return null;
    }

    public ArrayList getGenericSpatialCollPathList(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeSpatialArrSrsInfo(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeIdPathList(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeSpatialColSRIDList(String ft) {
        return null;
    }

    public ArrayList getFeatureTypeSpatialArrColSRIDList(String ft) {
        return null;
    }

    public Hashtable getFeatureTypeSpatialArrColInfo(String ft) {
        return null;
    }

    // Object-typed columns: the attributes of each object type (typeNS + NS_SEP + type) as complex
    // tags {XML_TYPEATTRNAME, XML_TYPEATTRNAMENSURL, XML_TYPEATTRTYPE, XML_TYPEATTRTYPENSURL,
    // DB_ATTRTYPE, DB_ATTRNAME, DBARRTYPE, OWNER_TYPE}, from the database's ALL_TYPE_ATTRS. Elements
    // are named after the attributes, in the feature type's namespace.
    public static final String OWNER_TYPE = "OWNER_TYPE";
    /**
     * Keyed by namespace + NS_SEP + type name as written in COLUMN_DATA_TYPE or ATTR_TYPE_NAME.
     * Entries are never removed here, so they survive unloadFeature and reloads.
     */
    private final Hashtable complexTags = new Hashtable();
    private final Hashtable featureTypeAttrs = new Hashtable();
    private final Hashtable featureTypeTagAttrs = new Hashtable();
    private final Hashtable featureTypeComplexTagAttrs = new Hashtable();
    private final Hashtable wfsCollectionPackageMap = new Hashtable();

    public ArrayList getFeatureTypeComplexTags(String typeKey) {
        return (ArrayList)complexTags.get(typeKey);
    }

    /**
     * Gives each tag of an object-typed column the type as its element type and loads the
     * complex tags of that type and of the object types its attributes have.
     */
    private void loadComplexTags(Connection conn, String ftKey) throws SQLException {
        ArrayList tags = (ArrayList) featureTypeTags.get(ftKey);
        // Object types get the feature type's namespace URL, taken from its key.
        String ns = getNsUrlSegment(ftKey);
        for (int k = 0; tags != null && k < tags.size(); k++) {
            Hashtable tag = (Hashtable) tags.get(k);
            String type = (String) tag.get(CacheConstants.COLUMN_DATA_TYPE);
            // Every typed tag is checked. A type with no attribute rows is left as it was, and
            // this happens again on every load because failures are not cached.
            if (type != null && loadComplexType(conn, ns, type)) {
                // This overwrites the tag's element type with the database type name and its
                // namespace with the feature type's.
                tag.put(CacheConstants.ATTRTYPE, type);
                tag.put(CacheConstants.ATTRTYPENSURL, ns);
            }
        }
    }

    /** true when the type is an object type; its complex tags are then loaded */
    private boolean loadComplexType(Connection conn, String ns, String type) throws SQLException {
        // A cache hit returns at once. Because the list is stored before the recursion, this also
        // stops a type that refers to itself.
        if (complexTags.get(ns + CacheConstants.NS_SEP + type) != null)
            return true;
        ArrayList list = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select ATTR_NAME, ATTR_TYPE_NAME from MDSYS.ALL_TYPE_ATTRS where TYPE_NAME = ? "
                                       + "order by ATTR_NO");
            // Only the part after the last dot is bound, so "GIS.ADDRESS_T" queries ADDRESS_T with
            // no owner compared, while the cache key keeps the full name.
            ps.setString(1, type.substring(type.lastIndexOf('.') + 1));
            rs = ps.executeQuery();
            while (rs.next()) {
                Hashtable t = new Hashtable();
                t.put(CacheConstants.XML_TYPEATTRNAME, rs.getString(1));
                t.put(CacheConstants.XML_TYPEATTRNAMENSURL, ns);
                t.put(CacheConstants.XML_TYPEATTRTYPE, rs.getString(2));
                t.put(CacheConstants.XML_TYPEATTRTYPENSURL, ns);
                t.put(CacheConstants.DB_ATTRNAME, rs.getString(1));
                t.put(CacheConstants.DB_ATTRTYPE, rs.getString(2));
                t.put(OWNER_TYPE, type);
                list.add(t);
            }
        } finally {
            Util.close(rs, ps);
        }
        if (list.isEmpty())
            return false;
        complexTags.put(ns + CacheConstants.NS_SEP + type, list);
        for (Object o : list)
            loadComplexType(conn, ns, (String) ((Hashtable) o).get(CacheConstants.DB_ATTRTYPE));
        return true;
    }

    public Hashtable getFeatureTypeAttrs() {
        return featureTypeAttrs;
    }

    public Hashtable getFeatureTypeTagAttrs() {
        return featureTypeTagAttrs;
    }

    public Hashtable getFeatureTypeComplexTagAttrs() {
        return featureTypeComplexTagAttrs;
    }

    /** whether the type is a collection (its one complex tag names the member) */
    public boolean isCollectionRef(String typeKey) {
        ArrayList l = getFeatureTypeComplexTags(typeKey);
        // Exactly one complex tag carrying DBARRTYPE marks a collection; more tags, or none, do
        // not.
        return l != null && l.size() == 1 && ((Hashtable)l.get(0)).get(CacheConstants.DBARRTYPE) != null;
    }

    /** the position n of a path segment "name[n]", 1 without one */
    public int getCollectionIndex(String seg) {
        // Trace: "ns:pt[3]" gives 3 and "ns:pt" gives 1. The bracket must end the segment, though
        // trailing spaces are allowed, and a number beyond the int range throws
        // NumberFormatException.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+)\\]\\s*$").matcher(seg);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    public Hashtable getWFSCollectionPackageMap() {
        return wfsCollectionPackageMap;
    }
}
