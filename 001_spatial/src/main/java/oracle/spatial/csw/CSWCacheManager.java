package oracle.spatial.csw;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

/**
 * The in-memory CSW 2.0.0 cache: the published record types (read from the MDSYS CSW tables), the
 * capabilities template, the domain values, the record maps (queryable name -> XPath) and the rows
 * of the record types that WSConfig.xml lists under cached_record_types. Record types are keyed by
 * namespace URL + NS_SEP + name. The locks, the row cache and the binds are the WFS cache's.
 */
public class CSWCacheManager extends CacheManager
{
  static final String CSW_VERSION = "2.0.0";

  private static final String TYPE_QUERY = "select recordTypeId, typeNamespace, typeName, tableName, recordColumn, "
      + "geomColumn, idXPath, schemaDoc from mdsys.CSW_RecordTypes$";
  private static final String DOMAIN_QUERY = "select recordTypeId, parameterName, domainValue from mdsys.CSW_RecordDomains$";
  private static final String MAP_QUERY = "select recordTypeId, propertyName, xpath from mdsys.CSW_RecordMap$";
  private static final String CAPABILITIES_QUERY =
      "select LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL from MDSYS.CSW_CapabilitiesInfo$";

  /** A published record type. */
  public static class RecordType
  {
    public int id;
    public String namespace;
    public String name;
    /** OWNER.TABLE of the records */
    public String table;
    /** the XMLTYPE column holding the record documents */
    public String recordColumn;
    /** the SDO_GEOMETRY footprint column, or null */
    public String geomColumn;
    /** XPath of the record identifier in a record */
    public String idXPath;
    public XMLDocument schema;
  }

  private CSWResultSetCache resultSetCache;
  private final Hashtable<String, RecordType> recordTypes = new Hashtable<String, RecordType>();
  private final Hashtable<String, Timestamp> lastRecTypeUpdateTS = new Hashtable<String, Timestamp>();
  private final Hashtable<String, Timestamp> lastRecInstUpdateTS = new Hashtable<String, Timestamp>();
  private final Hashtable<Integer, Timestamp> lastDomainUpdateTS = new Hashtable<Integer, Timestamp>();
  /** record type id -> parameter or property name -> values */
  private final Hashtable<Integer, LinkedHashMap<String, List<String>>> domains =
      new Hashtable<Integer, LinkedHashMap<String, List<String>>>();
  /** record type id -> queryable name -> XPath */
  private final Hashtable<Integer, LinkedHashMap<String, String>> recordMaps =
      new Hashtable<Integer, LinkedHashMap<String, String>>();
  /** counts the loads of cached rows, so that kept result sets of older rows are not used */
  private volatile int dataVersion;

  public CSWCacheManager()
  {
  }

  public void setResultSetCache(CSWResultSetCache resultSetCache)
  {
    this.resultSetCache = resultSetCache;
  }

  public CSWResultSetCache getCSWResultSetCache()
  {
    return resultSetCache;
  }

  // ---------------------------------------------------------------- record types

  public void loadCSWTypeInfo(Connection conn, boolean fromConsole) throws SQLException
  {
    recordTypes.clear();
    loadTypes(conn, TYPE_QUERY, new String[0]);
  }

  /** Reloads one record type; one that is no longer published is dropped. */
  public void loadCSWTypeInfo(Connection conn, String ns, String name, boolean fromConsole) throws SQLException
  {
    String key = ns + CacheConstants.NS_SEP + name;
    recordTypes.remove(key);
    loadTypes(conn, TYPE_QUERY + " where typeNamespace = ? and typeName = ?", new String[] { ns, name });
    lastRecTypeUpdateTS.put(key, new Timestamp(System.currentTimeMillis()));
  }

  private void loadTypes(Connection conn, String sql, String[] binds) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql);
      for (int i = 0; i < binds.length; i++)
        ps.setString(i + 1, binds[i]);
      rs = ps.executeQuery();
      Timestamp now = new Timestamp(System.currentTimeMillis());
      while (rs.next()) {
        RecordType t = new RecordType();
        t.id = rs.getInt(1);
        t.namespace = rs.getString(2);
        t.name = rs.getString(3);
        t.table = rs.getString(4);
        t.recordColumn = rs.getString(5);
        t.geomColumn = rs.getString(6);
        t.idXPath = rs.getString(7);
        Object schema = rs.getObject(8);
        if (schema != null)
          t.schema = (XMLDocument) JDBCAdapter.getXMLType(schema).getDocument();
        String key = t.namespace + CacheConstants.NS_SEP + t.name;
        recordTypes.put(key, t);
        lastRecTypeUpdateTS.put(key, now);
      }
    } finally {
      Util.close(rs, ps);
    }
  }

  /** The published record types by key. */
  public Hashtable<String, RecordType> getRecordTypes()
  {
    return recordTypes;
  }

  public RecordType getRecordType(String key)
  {
    return recordTypes.get(key);
  }

  // ---------------------------------------------------------------- capabilities, domains, record maps

  public void loadCSWCapabilitiesInfo(Connection conn) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(CAPABILITIES_QUERY);
      rs = ps.executeQuery();
      if (rs.next() && rs.getObject(2) != null) {
        setCapabilitiesInfo((XMLDocument) JDBCAdapter.getXMLType(rs.getObject(2)).getDocument());
      }
    } finally {
      Util.close(rs, ps);
    }
  }

  /** Keeps the capabilities template; its time is the time it was read. */
  public void setCapabilitiesInfo(XMLDocument doc)
  {
    setCapabilitiesInfo(doc, CSW_VERSION);
    setCapabilitiesUpdateTS(new Timestamp(System.currentTimeMillis()), CSW_VERSION);
  }

  public XMLDocument getCapabilitiesInfo()
  {
    return getCapabilitiesInfo(CSW_VERSION);
  }

  public Timestamp getCapabilitiesUpdateTS()
  {
    return getCapabilitiesUpdateTS(CSW_VERSION);
  }

  public void loadCSWDomainInfo(Connection conn) throws SQLException
  {
    domains.clear();
    loadDomains(conn, DOMAIN_QUERY, null);
  }

  public void loadCSWDomainInfo(Connection conn, int recordTypeId) throws SQLException
  {
    domains.remove(recordTypeId);
    loadDomains(conn, DOMAIN_QUERY + " where recordTypeId = ?", recordTypeId);
    lastDomainUpdateTS.put(recordTypeId, new Timestamp(System.currentTimeMillis()));
  }

  private void loadDomains(Connection conn, String sql, Integer recordTypeId) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(sql + " order by recordTypeId, parameterName");
      if (recordTypeId != null)
        ps.setInt(1, recordTypeId);
      rs = ps.executeQuery();
      Timestamp now = new Timestamp(System.currentTimeMillis());
      while (rs.next()) {
        Integer id = rs.getInt(1);
        LinkedHashMap<String, List<String>> d = domains.get(id);
        if (d == null) {
          d = new LinkedHashMap<String, List<String>>();
          domains.put(id, d);
          lastDomainUpdateTS.put(id, now);
        }
        List<String> values = d.get(rs.getString(2));
        if (values == null) {
          values = new ArrayList<String>();
          d.put(rs.getString(2), values);
        }
        values.add(rs.getString(3));
      }
    } finally {
      Util.close(rs, ps);
    }
  }

  /** Parameter or property name -> values, of one record type. */
  public LinkedHashMap<String, List<String>> getDomains(int recordTypeId)
  {
    return domains.get(recordTypeId);
  }

  public void loadCSWRecordMapInfo(Connection conn) throws SQLException
  {
    recordMaps.clear();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = conn.prepareStatement(MAP_QUERY);
      rs = ps.executeQuery();
      while (rs.next()) {
        LinkedHashMap<String, String> m = recordMaps.get(rs.getInt(1));
        if (m == null) {
          m = new LinkedHashMap<String, String>();
          recordMaps.put(rs.getInt(1), m);
        }
        m.put(rs.getString(2), rs.getString(3));
      }
    } finally {
      Util.close(rs, ps);
    }
  }

  /** Queryable name -> XPath in the record, of one record type. */
  public LinkedHashMap<String, String> getRecordMap(int recordTypeId)
  {
    return recordMaps.get(recordTypeId);
  }

  public Hashtable<String, Timestamp> getLastRecTypeUpdateTS()
  {
    return lastRecTypeUpdateTS;
  }

  public Hashtable<String, Timestamp> getLastRecInstUpdateTS()
  {
    return lastRecInstUpdateTS;
  }

  public Hashtable<Integer, Timestamp> getLastDomainUpdateTS()
  {
    return lastDomainUpdateTS;
  }

  // ---------------------------------------------------------------- cached rows

  /** The record table of a record type (the WFS cache asks this of its feature types). */
  @Override
  public String getFeatureTableName(String key)
  {
    RecordType t = recordTypes.get(key);
    return t == null ? null : t.table;
  }

  /** True when the table backs a record type listed under cached_record_types. */
  @Override
  public boolean isTableCached(String table)
  {
    ArrayList cached = WSProperties.getCachedRecordTypes();
    if (cached == null || table == null)
      return false;
    for (int i = 0; i < cached.size(); i++) {
      String[] rt = (String[]) cached.get(i);
      if (table.equalsIgnoreCase(getFeatureTableName(rt[0] + CacheConstants.NS_SEP + rt[1])))
        return true;
    }
    return false;
  }

  @Override
  public void loadTable(String ns, String name, Connection conn, String whereClause, ArrayList<CacheItem> binds)
      throws SQLException, XSLException, IOException
  {
    Timestamp now = new Timestamp(System.currentTimeMillis());
    super.loadTable(ns, name, conn, whereClause, binds);
    // a whole table read now holds every change logged before; reading some rows does not
    if (whereClause == null)
      lastRecInstUpdateTS.put(ns + CacheConstants.NS_SEP + name, now);
    dataVersion++;
  }

  public int getDataVersion()
  {
    return dataVersion;
  }
}
