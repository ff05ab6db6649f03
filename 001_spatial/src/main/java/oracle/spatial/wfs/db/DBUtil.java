package oracle.spatial.wfs.db;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.wfs.console.FeatureHandler;
import oracle.spatial.wfs.console.PublishInfo;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xdb.XMLType;

/**
 * Static helpers for obtaining WFS database connections, running parameterised queries and
 * publishing or unpublishing feature types through MDSYS packages.
 */
public class DBUtil {

  private static final Logger logger =
    Logger.getLogger(DBUtil.class.getName());

  /** Property specifying the name of the JDBC connection used to connect
   * to the Oracle database for both admin data and user's data. */
  private static final String PROP_CONNECTION_NAME = "WFS_ADMIN_CONN_NAME";

  /**
   * Both fields are filled lazily by loadDataSources and reset by unloadDataSources; a null value
   * means "not loaded yet".
   */
  private static DataSource adminDS;
  private static DataSource userDS;

  private DBUtil() {
  }
  
  /**
   * Unloads the DB connection information.
   *
   */  
  public static void unloadDataSources() {
      // The next connection request reloads both data sources from WSProperties, so a changed
      // connection name takes effect.
      adminDS = null;
      userDS = null;
  }

  /**
   * Loads the DB connection information from the WSProperties.
   *
   */  
  private static void loadDataSources() {
    // Admin and user data sources are the same object, built from the single connection name in
    // WFS_ADMIN_CONN_NAME.
    String connectionName = WSProperties.getProperty(PROP_CONNECTION_NAME);
    DataSource[] ds =
      JDBCAdapter.getDataSource(new String[] { connectionName });
    userDS = ds[0];
    adminDS = ds[0];    
  }

  /**
   * Returns an OracleConnection to the database with rights from the user.
   */
  public static OracleConnection getDBUserConnection() {
    try {
      // Lazy load on first use or after unloadDataSources.
      if (userDS == null) {
        loadDataSources();
      }
      return JDBCAdapter.getOracleConnection(CacheLoader.getConnection(userDS));
      
    } catch (Exception e) {
      // Failures are logged only at FINEST here, while the admin variant logs at SEVERE; callers
      // always get an unchecked RuntimeException.
      if (logger.isLoggable(Level.FINEST))
        logger.log(Level.FINEST, 
                   "Error retrieving datasource for " + PROP_CONNECTION_NAME + ": ",
                   e);
      throw new RuntimeException("Error retrieving datasource.", e);
    }
  }
  
  /**
   * Returns an OracleConnection to the database with rights to multiple schemas.
   */
  public static OracleConnection getDBAdminConnection() {
    try {
      if (adminDS == null) {
        loadDataSources();
      }
      return JDBCAdapter.getOracleConnection(CacheLoader.getConnection(adminDS));
      
    } catch (Exception e) {
      // Any failure, including a missing or unresolved connection name, is logged and rethrown as
      // an unchecked RuntimeException.
      logger.log(Level.SEVERE,
                   "Error retrieving datasource for " + PROP_CONNECTION_NAME + ": ", 
                   e);
      throw new RuntimeException("Error retrieving datasource.", e);
    }
  }

  /**
   * Null is ignored. A non-null connection must be an OracleConnection or the cast fails; close
   * errors are logged, not thrown.
   */
  public static void close(Connection conn) {
    if (conn == null)
      return;
    try {
      JDBCAdapter.closeOracleConnection((OracleConnection)conn);
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "Error closing DB connection", e);
    } 
  }
  
  public static ResultSet executeQuery(String query) throws SQLException {
    
    OracleConnection conn = null;
    try {
      // The rows are copied into a disconnected ResultSet, so the caller can still read them once
      // the connection is closed in the finally block.
      conn = DBUtil.getDBAdminConnection();
      return disconnect(executeQuery(conn, query, null));
    } finally {
      close(conn);
    }
  }
  
  public static ResultSet executeQuery(String query, String[] params) throws SQLException {
    
    OracleConnection conn = null;
    try {
      conn = DBUtil.getDBAdminConnection();
      return disconnect(executeQuery(conn, query, params));
    } finally {
      close(conn);
    }
  }

  /**
   * Copies the rows of rs into a ResultSet that needs no connection, and closes the statement.
   */
  private static ResultSet disconnect(ResultSet rs) throws SQLException {
    try {
      CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
      crs.populate(rs);
      return crs;
    } finally {
      rs.getStatement().close();
    }
  }
  
  /**
   * Runs as a query, so the result is a ResultSet rather than null.
   */
  public static ResultSet executeQuery(OracleConnection conn, String query, String[] params) throws SQLException {    
    return executeQuery(conn, query, params, false);
  }
  
  /**
   * Binds each entry of params as a string to placeholder i+1, in array order; null or empty
   * params binds nothing. With update set, the statement is executed as DML and null is returned.
   * The statement is closed unless a ResultSet is returned; then the caller closes its statement.
   */
  public static ResultSet executeQuery(OracleConnection conn, String query, String[] params,
      boolean update) throws SQLException {
    OraclePreparedStatement ps = null;
    ResultSet rs = null;
    ps = (OraclePreparedStatement) conn.prepareStatement(query);
    try {
      if (params != null && params.length > 0) {
        for (int i = 0; i < params.length; i++) {
          ps.setString(i+1, params[i]);
        }
      }
      if (update)
        ps.executeUpdate(); // issue update/delete
      else
        rs = ps.executeQuery(); // issue query
    } finally {
      if (rs == null)
        ps.close();
    }
    logger.finest("Executing query: " + query);
    return rs;
  }
  
  /**
   * Inserts an update record for the feature type, stamped with the database sysdate, which the
   * cache threads pick up.
   */
  private static void notifyCache(OracleConnection conn, String nsURL, String ftName) throws SQLException {
    CallableStatement stmt = null;           
    try {  
      // records the feature type as updated for the cache threads
      stmt = 
              conn.prepareCall(WFSQueryRepository.NOTIFY_PUBLISH_TO_CACHE_THREAD); // MDSYS schema       
      stmt.setString(1, nsURL);  // namespace URL
      stmt.setString(2, ftName); // feature name
      stmt.execute();
    } finally {
      Util.close(stmt); 
    }      
  }


  /**
   * Publishes a table or view as a WFS feature type on the admin connection, then notifies the
   * cache. Returns the result of CallableStatement.execute, which is false when the call yields no
   * result set.
   */
  public static boolean publishFeature(PublishInfo pInfo) throws SQLException {

    OracleConnection admin_conn = null;
    OracleCallableStatement stmt = null;
    boolean success = false;

    String defaultFTXSD = null;
    
   try {
      // use a connection with higher privilege both to write in the ADMIN tables and to write
      // in the user feature tables
      admin_conn = DBUtil.getDBAdminConnection();
      String xsdFileContent = pInfo.getDescriptionXSDFile();
      String version = pInfo.getVersion();
      // The default XSD is generated only for WFS 1.1.0 when no XSD was supplied; getVersion must
      // not return null or this comparison throws.
      if ((xsdFileContent == null || xsdFileContent.isEmpty()) && version.equals("1.1.0")) { //create default feature XSD
        // create feature XSD using default template
        OracleCallableStatement ftxsdstmt = null;
        try {
          // we need to create the feature XSD
          ftxsdstmt = (OracleCallableStatement) admin_conn.
                                                 prepareCall(WFSQueryRepository.CREATE_DEFAULT_FT_XSD_CALL);
          // Placeholder 1 is the function's CLOB return value; 2 to 7 follow
          // CREATE_DEFAULT_FT_XSD_CALL.
          ftxsdstmt.registerOutParameter(1, Types.CLOB);
          ftxsdstmt.setString(2, pInfo.getOwner() + "." + pInfo.getTableName());
          ftxsdstmt.setString(3, pInfo.getNamespaceURL());
          ftxsdstmt.setString(4, pInfo.getFeatureName());
          ftxsdstmt.setString(5, pInfo.getNamespaceAlias());

          // column info is passed as MDSYS.STRINGLIST
          ArrayDescriptor ad = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", admin_conn);
          // getCmStr is a comma-separated list; each piece becomes one STRINGLIST element.
          ARRAY cm_order_list = new ARRAY(ad, admin_conn, pInfo.getCmStr().split(","));

          ftxsdstmt.setArray(6, cm_order_list);
          ftxsdstmt.setString(7, version);
          ftxsdstmt.execute();
          Clob ftxsdcontent = ftxsdstmt.getClob(1);
          // Reads the whole CLOB; the length is cast to int.
          defaultFTXSD = ftxsdcontent.getSubString(1, (int) ftxsdcontent.length());
          if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, 
                   "Default FT XSD since user did not enter one in WFS Admin Console:{0}",
                   defaultFTXSD);
        } finally {
          Util.close(ftxsdstmt);
        }
        
      }

      // register the feature table with the WFS lock package
      try {
        // Lock registration failures are logged and publishing continues.
        stmt = (OracleCallableStatement) admin_conn.
                                         prepareCall(WFSQueryRepository.REGISTER_FEATURE_TABLE); // MDSYS

        stmt.setString(1, pInfo.getOwner());
        stmt.setString(2, pInfo.getTableName());
        stmt.execute();
      } catch (SQLException e) {
        logger.log(Level.WARNING,  "error calling sdo_wfs_lock.registerFeatureTables", e);
      } finally {
        Util.close(stmt);        
      }
      // Placeholder positions 1 to 15 must match the order of the ? marks in
      // PUBLISH_FEATURES_CALL.
      stmt = (OracleCallableStatement)admin_conn.prepareCall(WFSQueryRepository.PUBLISH_FEATURES_CALL);
      // MDSYS
      stmt.setString(1, pInfo.getOwner() + "." + pInfo.getTableName());
      stmt.setString(2, pInfo.getNamespaceURL());
      stmt.setString(3, pInfo.getFeatureName());
      stmt.setString(4, pInfo.getNamespaceAlias());
      String ftXsd = null;
      // Feature-constructor tables get a generated description; otherwise the user-supplied one is
      // used.
      if ("TRUE".equals(pInfo.getIsFeatureConstructor())) {
        ftXsd = FeatureHandler.getDefaultTableDescriptionFile(pInfo);
      } else {
        ftXsd = pInfo.getDescriptionFile();
      }
      stmt.setObject(5, 
                     XMLType.createXML(admin_conn, ftXsd));
      // Opens its own admin connection, so two connections are held while it runs.
      String primarykeycols = getFeatureColumns(pInfo.getTableName(), pInfo.getOwner());
      stmt.setString(6, primarykeycols);

      // column info is passed as MDSYS.STRINGLIST
      ArrayDescriptor ad =
        ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", admin_conn);
      ARRAY cm_order_list =
        new ARRAY(ad, admin_conn, pInfo.getCmStr().split(","));
      stmt.setArray(7, cm_order_list);

      stmt.setString(8, pInfo.getSpatialColumnName());
      // isGML3 is "Y" only for version 1.1.0.
      stmt.setString(9, "1.1.0".equals(version)? "Y": "N"); // isgml3
      // For views, parameter 10 gets the view's base tables as "OWNER.TABLE" entries joined by
      // ';', and the key columns are repeated as the view's key; tables pass empty strings.
      if ("VIEW".equalsIgnoreCase(pInfo.getObjectType())) {
        String referencedColumns = getReferencedColumns(admin_conn, pInfo.getTableName());
        stmt.setString(10, referencedColumns);
        stmt.setString(11, primarykeycols); // view's pkey column
      } else {
        stmt.setString(10, ""); // referenced table's name
        stmt.setString(11, ""); // view's pkey column
      }
      
      // mandatory column info
      stmt.setArray(12, new ARRAY(ad, admin_conn, pInfo.getMandatoryColumnInfo().split(",")));
      stmt.setString(13, pInfo.getVersion()); // WS version
      // xsd file
      if (xsdFileContent != null && !xsdFileContent.isEmpty()) {
        stmt.setObject(14, XMLType.createXML(admin_conn, xsdFileContent));               
      } else if (defaultFTXSD != null && !defaultFTXSD.isEmpty()){
        stmt.setObject(14, XMLType.createXML(admin_conn, defaultFTXSD));                         
      } else {
        stmt.setNull(14, OracleTypes.OPAQUE, "SYS.XMLTYPE");                
      }
      // custom srsname prefix
      stmt.setString(15, pInfo.getCustomSrsNamePrefixes());

      success = stmt.execute();
      
      // Runs only after publishFeatureType returned without an exception, so the cache never hears
      // of a feature type whose publish failed.
      notifyCache(admin_conn, pInfo.getNamespaceURL(), pInfo.getFeatureName());
      
    } 
    finally {
      Util.close(stmt);
      close(admin_conn);
    }
    return success;
  }

  public static boolean unpublishFeature(PublishInfo pInfo) throws SQLException {
    OracleConnection admin_conn = null;
    try {
      admin_conn = getDBAdminConnection();
      return unpublishFeature(admin_conn, pInfo);
    } finally {
      close(admin_conn);
    }
  }
  
  /**
   * Drops the feature type, then unregisters its table from the lock package, on the caller's
   * connection, which is left open.
   */
  public static boolean unpublishFeature(OracleConnection admin_conn, PublishInfo pInfo) throws SQLException {
    CallableStatement stmt = null;
    boolean success = false;
    
    try {      
        stmt = admin_conn.prepareCall("{CALL mdsys.SDO_WFS_PROCESS.DropFeatureType(?,?)}");
        stmt.setString(1, pInfo.getNamespaceURL());        
        stmt.setString(2, pInfo.getFeatureName());
        success = stmt.execute();
        
    } 
    finally {
      Util.close(stmt);
    }
    try {
      stmt = admin_conn.prepareCall(WFSQueryRepository.UNREGISTER_FEATURE_TABLE); // MDSYS
      stmt.setString(1, pInfo.getOwner());
      stmt.setString(2, pInfo.getTableName());
      stmt.execute();
    } catch (SQLSyntaxErrorException e) {
      logger.log(Level.WARNING,  "Error when calling sdo_wfs_lock.unregisterFeatureTable ", e);
    } finally {
      Util.close(stmt);        
    }       
    return success;
  }

  public static String getFeatureColumns(String tableName, String owner) throws SQLException {
    OracleConnection conn = null;
    try {
      conn = getDBAdminConnection();
      return getFeatureColumns (conn, tableName, owner);
    } finally {
      close(conn);
    }    
  }
  
  /**
   * Returns the primary key column names in key order joined by ';', for example "ID;PART" for a
   * two-column key, or "" when the table has none.
   */
  public static String getFeatureColumns(OracleConnection conn, String tableName, String owner) throws SQLException {
    ResultSet rs = disconnect(DBUtil.executeQuery(conn, WFSQueryRepository.PKEY_QUERY,
                                     new String[] { tableName, owner }));               
    StringBuffer pKeyColumns = new StringBuffer("");
    if(rs != null) {
       while (rs.next())
         pKeyColumns.append(rs.getString(1)+";");
       if (pKeyColumns.length() > 0) {
         // removing ';' from the last column name
         pKeyColumns = pKeyColumns.deleteCharAt(pKeyColumns.length()-1);
       }       
    }
    return pKeyColumns.toString();
  }
  
  public static String getReferencedColumns(OracleConnection conn, String tableName) throws SQLException {
    ResultSet rs = disconnect(DBUtil.executeQuery(conn, WFSQueryRepository.VIEW_REFERENCED_TABLE_QUERY, 
                                        new String[] { tableName }));
    StringBuffer referencedColumns = new StringBuffer("");
    if(rs != null) {
      while (rs.next()){
        // Each dependency is written as "OWNER.TABLE", for example "SCOTT.ROADS;SCOTT.CITIES".
        referencedColumns.append(rs.getString(1)+"."+rs.getString(2)+";");
      }
      if (referencedColumns.length() > 0) {
        // removing ';' from the last column name
        referencedColumns = referencedColumns.deleteCharAt(referencedColumns.length()-1);
      }
    }
    return referencedColumns.toString();
  }

  /**
   * Returns the metadata about columns of the table.
   * @param conn
   * @param tableName
   * @return the metadata, or null if it could not be retrieved
   * @throws SQLException
   */  
  public static ResultSetMetaData getMetaData(OracleConnection conn, String tableName) 
               throws SQLException
  {
    // Returns null if the metadata call fails; the error is logged with the table name only.
    ResultSetMetaData rSetMetadata = null;
    // query returning no rows, only used for its metadata
    ResultSet rs = executeQuery(conn, 
                                MessageFormat.format(WFSQueryRepository.SELECT_ALL_QUERY,
                                                     qualifiedSqlName(conn, tableName)),
                                null);
    try {
      // copied, so that the statement is closed and the metadata stays readable
      rSetMetadata = disconnect(rs).getMetaData();
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "Couldn't retrieve table metadata: {0}", tableName);
    }
    return rSetMetadata;
  }

  /**
   * Checks that the given name is a (possibly qualified) SQL object name
   * and returns it as accepted by the database.
   */
  private static String qualifiedSqlName(OracleConnection conn, String name) throws SQLException {
    // The name passes through DBMS_ASSERT.QUALIFIED_SQL_NAME before being formatted into SQL, so a
    // string that is not a valid SQL name raises an SQLException instead of being spliced into the
    // query.
    ResultSet rs = executeQuery(conn, "select sys.dbms_assert.qualified_sql_name(?) from dual",
                                new String[] { name });
    try {
      rs.next();
      return rs.getString(1);
    } finally {
      // Closing the statement also closes this result set.
      rs.getStatement().close();
    }
  }

}
