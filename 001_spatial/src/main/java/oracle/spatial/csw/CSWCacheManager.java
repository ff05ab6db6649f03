/*
 * Keeps an in-memory copy of the catalogue metadata stored in the mdsys CSW tables: the published
 * record types with their record maps and domains, and the capabilities template. Row caching
 * itself is inherited from CacheManager. This class counts a data version per record type on each
 * load and records when each type, its rows and its domains were last reloaded. loadTypes first
 * reads all type rows and closes that statement. Only then does it query each type's map and
 * domains, and only after both are loaded does it publish the type into recordTypes. Every
 * per-type map is keyed by ns + NS_SEP + name.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * The in-memory CSW 2.0.0 cache: the published record types (MDSYS.CSW_RecordTypes$), their record
 * maps (which column gives which element of a record), their domains, the capabilities template,
 * and the rows of the record types that WSConfig.xml lists under cached_record_types. The locks,
 * the row loading and the binds are those of the WFS cache; a record type is keyed by namespace
 * URL + NS_SEP + name.
 */
public class CSWCacheManager extends CacheManager {

    private static final Logger logger = Logger.getLogger(CSWCacheManager.class.getName());

    /**
     * Keys the capabilities template and its update time in the inherited store, and is the only
     * request version the processor accepts.
     */
    static final String VERSION = "2.0.0";

    /**
     * The column order here is the one loadTypes reads by index: 1 id, 2 namespace, 3 name, 4
     * table, 5 id column, 6 spatial column, 7 schema.
     */
    private static final String TYPE_QUERY = "select recordTypeId, typeNamespace, typeName, dataPointer, idColumn, "
        + "spatialColumn, recordTypeXSD from mdsys.CSW_RecordTypes$";
    /**
     * Ordering by tagOrder gives the order in which record elements are later written.
     */
    private static final String MAP_QUERY = "select tagName, tagNsUrl, columnName, elementSet "
        + "from mdsys.CSW_RecordViewMap$ where recordTypeId = ? order by tagOrder";
    /**
     * Sorting by property and then valueOrder keeps each property's rows together, so they are
     * grouped into one list in stored value order.
     */
    private static final String DOMAIN_QUERY = "select propertyName, domainValue from mdsys.CSW_DomainInfo$ "
        + "where recordTypeId = ? order by propertyName, valueOrder";

    /** A published record type. */
    static final class RecordType {
        /**
         * Binds the record map and domain queries for this type.
         */
        int id;
        /**
         * table is concatenated into the processor's fallback select. spatialColumn is compared
         * case-insensitively with the map's column names.
         */
        String ns, name, table, idColumn, spatialColumn;
        XMLDocument xsd;
        /** {tagName (prefix:local), tagNsUrl, columnName, elementSet}, in record order */
        ArrayList<String[]> map = new ArrayList<String[]>();
        /** property (tagName) -> values */
        LinkedHashMap<String, ArrayList<String>> domains = new LinkedHashMap<String, ArrayList<String>>();

        /**
         * Record types, timestamps, data versions and the inherited row cache all use this same
         * key.
         */
        String key() {
            return ns + CacheConstants.NS_SEP + name;
        }
    }

    /**
     * Stays null until setResultSetCache is called.
     */
    private CSWResultSetCache resultSetCache;
    private final Hashtable<String, RecordType> recordTypes = new Hashtable<String, RecordType>();
    private final Map<String, Timestamp> lastRecTypeUpdateTS = new Hashtable<String, Timestamp>();
    private final Map<String, Timestamp> lastRecInstUpdateTS = new Hashtable<String, Timestamp>();
    private final Map<Integer, Timestamp> lastDomainUpdateTS = new Hashtable<Integer, Timestamp>();
    /**
     * A key that is absent means the type's rows were never loaded; getDataVersion reports that as
     * 0.
     */
    private final Hashtable<String, Long> dataVersions = new Hashtable<String, Long>();

    public CSWCacheManager() {
    }

    public void setResultSetCache(CSWResultSetCache resultSetCache) {
        this.resultSetCache = resultSetCache;
    }

    public CSWResultSetCache getCSWResultSetCache() {
        return resultSetCache;
    }

    // ---------------------------------------------------------------- record types

    /**
     * Reads every published record type with its record map and domains.
     */
    public void loadCSWTypeInfo(Connection conn, boolean fromConsole) throws SQLException {
        // Clearing first means that, after the reload, only types still present in the table
        // remain cached.
        recordTypes.clear();
        // TYPE_QUERY has no placeholders, so the bind array is empty.
        loadTypes(conn, TYPE_QUERY, new String[0]);
    }

    /**
     * Reads (again) one record type with its record map and domains; it is dropped from the cache
     * when it is no longer published.
     */
    public void loadCSWTypeInfo(Connection conn, String ns, String name, boolean fromConsole) throws SQLException {
        // Removed before querying so that a type whose row is gone stays absent; loadTypes puts it
        // back only if a row is found.
        recordTypes.remove(ns + CacheConstants.NS_SEP + name);
        loadTypes(conn, TYPE_QUERY + " where typeNamespace = ? and typeName = ?", new String[] { ns, name });
        // Stamped even when no row came back, so the time marks the check rather than a successful
        // load.
        lastRecTypeUpdateTS.put(ns + CacheConstants.NS_SEP + name, now());
    }

    /**
     * All type rows are collected and their statement closed before the per-type map and domain
     * queries run, so only one cursor is open on conn at a time.
     */
    private void loadTypes(Connection conn, String sql, String[] binds) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList<RecordType> types = new ArrayList<RecordType>();
        try {
            ps = conn.prepareStatement(sql);
            // JDBC parameters are 1-based, so bind i goes to position i + 1.
            for (int i = 0; i < binds.length; i++)
                ps.setString(i + 1, binds[i]);
            logger.log(Level.FINEST, "DB Command : {0}", sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                RecordType t = new RecordType();
                t.id = rs.getInt(1);
                t.ns = rs.getString(2);
                t.name = rs.getString(3);
                t.table = rs.getString(4);
                t.idColumn = rs.getString(5);
                t.spatialColumn = rs.getString(6);
                // A null schema leaves xsd null, and DescribeRecord then emits an empty schema
                // component for the type.
                Object xsd = rs.getObject(7);
                if (xsd != null)
                    t.xsd = (XMLDocument) JDBCAdapter.getXMLType(xsd).getDocument();
                types.add(t);
            }
        } finally {
            Util.close(rs, ps);
        }
        for (RecordType t : types) {
            loadRecordMap(conn, t);
            loadDomains(conn, t);
            // A type is put only after its map and domains are filled, replacing any earlier
            // object under the same key.
            recordTypes.put(t.key(), t);
            lastRecTypeUpdateTS.put(t.key(), now());
            logger.log(Level.FINEST, "record type {0} cached", t.key());
        }
    }

    /**
     * Reads the record maps of all published record types.
     */
    public void loadCSWRecordMapInfo(Connection conn) throws SQLException {
        // Reloads the maps into the existing RecordType objects; loadRecordMap swaps the whole
        // list, so the type objects held by other code stay the same.
        for (RecordType t : recordTypes.values())
            loadRecordMap(conn, t);
    }

    private void loadRecordMap(Connection conn, RecordType t) throws SQLException {
        ArrayList<String[]> map = new ArrayList<String[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(MAP_QUERY);
            ps.setInt(1, t.id);
            rs = ps.executeQuery();
            while (rs.next())
                map.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3).toUpperCase(), rs.getString(4) });
        } finally {
            Util.close(rs, ps);
        }
        // Assigned only after the result set is fully read, so a failed query leaves the previous
        // map in place.
        t.map = map;
    }

    /**
     * Reads the domains of all published record types.
     */
    public void loadCSWDomainInfo(Connection conn) throws SQLException {
        for (RecordType t : recordTypes.values())
            loadDomains(conn, t);
    }

    /**
     * Reads (again) the domains of one record type.
     */
    public void loadCSWDomainInfo(Connection conn, int recTypeId) throws SQLException {
        // Linear scan by id; an id that no cached type has changes nothing.
        for (RecordType t : recordTypes.values()) {
            if (t.id == recTypeId)
                loadDomains(conn, t);
        }
    }

    private void loadDomains(Connection conn, RecordType t) throws SQLException {
        LinkedHashMap<String, ArrayList<String>> domains = new LinkedHashMap<String, ArrayList<String>>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(DOMAIN_QUERY);
            ps.setInt(1, t.id);
            rs = ps.executeQuery();
            while (rs.next())
                domains.computeIfAbsent(rs.getString(1), k -> new ArrayList<String>()).add(rs.getString(2));
        } finally {
            Util.close(rs, ps);
        }
        // Like the record map, the domains are replaced whole, and only after a successful read.
        t.domains = domains;
        lastDomainUpdateTS.put(Integer.valueOf(t.id), now());
    }

    RecordType getRecordType(String key) {
        return recordTypes.get(key);
    }

    Collection<RecordType> getRecordTypes() {
        // Returns the Hashtable's live values view, not a copy.
        return recordTypes.values();
    }

    public Map<String, Timestamp> getLastRecTypeUpdateTS() {
        // Returns the live map, so callers see later updates.
        return lastRecTypeUpdateTS;
    }

    public Map<String, Timestamp> getLastRecInstUpdateTS() {
        return lastRecInstUpdateTS;
    }

    public Map<Integer, Timestamp> getLastDomainUpdateTS() {
        return lastDomainUpdateTS;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- capabilities

    /**
     * Reads the capabilities template (the first row).
     */
    public void loadCSWCapabilitiesInfo(Connection conn) throws SQLException {
        // Only the first row is read; an empty table or a null template leaves the current
        // template unchanged.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("select capabilitiesInfoTmpl from mdsys.CSW_CapabilitiesInfo$");
            rs = ps.executeQuery();
            if (rs.next() && rs.getObject(1) != null)
                setCapabilitiesInfo((XMLDocument) JDBCAdapter.getXMLType(rs.getObject(1)).getDocument());
        } finally {
            Util.close(rs, ps);
        }
    }

    public XMLDocument getCapabilitiesInfo() {
        return getCapabilitiesInfo(VERSION);
    }

    /**
     * Sets the template; its update time is now.
     */
    public void setCapabilitiesInfo(XMLDocument doc) {
        // Storing the template always stamps its update time with the current moment.
        setCapabilitiesInfo(doc, VERSION);
        setCapabilitiesUpdateTS(now(), VERSION);
    }

    public Timestamp getCapabilitiesUpdateTS() {
        return getCapabilitiesUpdateTS(VERSION);
    }

    // ---------------------------------------------------------------- cached rows

    /**
     * "OWNER.TABLE" holding the records of the record type, or null when it is not published.
     */
    @Override
    public String getFeatureTableName(String key) {
        // The lookup takes a full ns + NS_SEP + name key; an unknown key gives null.
        RecordType t = recordTypes.get(key);
        return t == null ? null : t.table;
    }

    /**
     * True when the table backs a record type listed under cached_record_types.
     */
    @Override
    public boolean isTableCached(String table) {
        // Each configured entry is a String[] {namespace, name}. It is turned into a key and then
        // into the type's table name. equalsIgnoreCase against a null table name (an unpublished
        // type) is false, so such entries never match.
        ArrayList cached = WSProperties.getCachedRecordTypes();
        for (int i = 0; cached != null && table != null && i < cached.size(); i++) {
            String[] rt = (String[]) cached.get(i);
            if (table.equalsIgnoreCase(getFeatureTableName(rt[0] + CacheConstants.NS_SEP + rt[1])))
                return true;
        }
        return false;
    }

    /**
     * Loads rows as the WFS cache does; each load starts a new data version of the record type. Only
     * a load of the whole table covers all earlier changes, and so sets the rows' update time.
     */
    @Override
    public void loadTable(String ns, String name, Connection conn, String whereClause, ArrayList<CacheItem> binds)
        throws SQLException, XSLException, java.io.IOException {
        // The base load runs first; if it throws, neither the timestamp nor the data version
        // changes.
        super.loadTable(ns, name, conn, whereClause, binds);
        String key = ns + CacheConstants.NS_SEP + name;
        // A null where clause means the whole table was loaded.
        if (whereClause == null)
            lastRecInstUpdateTS.put(key, now());
        // merge starts the count at 1 and adds 1 for each later load, so three loads give version
        // 3.
        dataVersions.merge(key, Long.valueOf(1), Long::sum);
    }

    /**
     * Data version of a record type's cached rows; it changes with each load.
     */
    long getDataVersion(String key) {
        // Returns 0 for a type whose rows were never loaded.
        Long v = dataVersions.get(key);
        return v == null ? 0 : v.longValue();
    }
}
