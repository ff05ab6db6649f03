/*
 * Holds the SQL queries and PL/SQL call strings that DBUtil prepares against the Oracle spatial
 * WFS packages. Each ? is a positional JDBC placeholder that callers bind by index, so the order
 * of placeholders in a string is part of its contract with the calling code. SELECT_ALL_QUERY is
 * different: it is a MessageFormat pattern whose {0} is filled in as text before the statement is
 * prepared.
 */
package oracle.spatial.wfs.db;

public class WFSQueryRepository {

  /**
   * Hide default constructor
   */
  private WFSQueryRepository() {
    super();
  }

  // This query returns table names with their SRIDs that are registered in the connected schema
  public static final String LIST_AVAILABLE_FEATURES_QUERY =
    "select user, g.table_name, g.srid, g.column_name, o.table_type " +
    "   from user_sdo_geom_metadata g, user_catalog o " +
    "   where g.table_name = o.table_name " +
    "     and instr(g.column_name, '.') = 0 " + // eliminate geometry attributes referenced in Nested Table
    "     and instr(g.column_name, '(') = 0 " + // eliminate function based indices (i.e. column_name contains '(')
    "   order by g.table_name";
    
  /**
   * Reads every published feature type from the MDSYS registry table, with seven columns in the
   * order listed, sorted by featureTypeId.
   */
  public static final String PUBLISHED_FEATURES_QUERY =
      "select featureTypeId, featureTypeName, dataPointer, namespacePrefix, " +
      "PRIMARYSPATIALCOL, WFS_VERSION, namespaceURL " +
      "from mdsys.WFS_FeatureType$ " +
      "order  by featureTypeId";

  // This query returns the primary key of a table
  public static final String PKEY_QUERY =  
    "select cc.column_name from all_constraints c, all_cons_columns cc " +
    "where cc.table_name = ? " + "and cc.owner = ? " +
    "and c.constraint_type = 'P' " + /* primary key */
    "and c.constraint_name = cc.constraint_name " +
    "and c.owner = cc.owner " + "order by cc.position";
  
  /**
   * Two placeholders, bound by DBUtil as owner first and table name second.
   */
  public  static final String REGISTER_FEATURE_TABLE =
    "{CALL mdsys.sdo_wfs_lock.registerFeatureTable(?, ?)}";
  
  public  static final String UNREGISTER_FEATURE_TABLE =
    "{CALL mdsys.sdo_wfs_lock.unregisterFeatureTable(?, ?)}";
  
  /**
   * Named notation lets the unused arguments be given as literal null, and the fifteen ? are bound
   * by position: dataSrc is 1, featureDesc is 5, isGML3 is 9, ftXSD is 14 and
   * customSrsNamePrefixes is 15, so adding or moving one shifts every later index in
   * publishFeature.
   */
  public static final String PUBLISH_FEATURES_CALL =
      "{CALL mdsys.SDO_WFS_PROCESS.publishFeatureType" +
      "(dataSrc                 => ?," + // owner.table
      "ftNsUrl                 => ?," + // url
      "ftName                  => ?," + // featureName
      "ftNsAlias               => ?," + // nsName
      "featureDesc             => ?," +
      "schemaLocation          => null," +
      "pkeyCol                 => ?," + // table's key col(s)
      "columnInfo              => ?," +
      "pSpatialCol             => ?," + // spatial col
      "featureMemberNs         => null," +
      "featureMemberName       => null," +
      "srsNs                   => null," +
      "srsNsAlias              => null," +
      "featureCollectionNS     => null," +
      "featureCollectionName   => null," +
      "isGML3                  => ?," +
      "formattedkeyCols        => null," +
      "viewTableName           => ?," +
      "viewTablepkeyCol        => ?," +
      "viewTableFmtKeyCols     => null," +
      "mandatoryColumnInfo     => ?," +
      "wfs_version             => ?," +
      "ftXSD                   => ?," +
      "customSrsNamePrefixes   => ?)}"; // namePrefixes

  /**
   * Wrapped in a block so the function result becomes placeholder 1, which the caller registers as
   * a CLOB out parameter, while the six inputs are placeholders 2 to 7.
   */
  public static final String CREATE_DEFAULT_FT_XSD_CALL =
    "begin " + 
    "  ? := mdsys.SDO_WFS_PROCESS.createDefaultFTXSD(" +
    "dataSrc => ?, ftNsUrl => ?, ftName => ?, ftNsAlias => ?, columnInfo => ?, wfs_version => ?);" +
    "end;";

  /**
   * ROWNUM < 1 matches no row, so running this yields only the column metadata; getMetaData passes
   * the table name through qualifiedSqlName before it is spliced in here.
   */
  public static final String SELECT_ALL_QUERY = "SELECT * FROM {0} WHERE ROWNUM < 1";

  /**
   * Each row gives the owner and name of a table that the named view depends on, looked up only in
   * the connected user's dependencies.
   */
  public static final String VIEW_REFERENCED_TABLE_QUERY = 
    "select referenced_owner , referenced_name from user_dependencies " +
    "where name = ? " +
    "and type = 'VIEW' " +
    "and referenced_type = 'TABLE'";
  
  /**
   * The first placeholder is sent as a string and converted to XMLType by the database.
   */
  public static final String INSERT_CAPABILITIES_CALL =  
    "{CALL MDSYS.SDO_WFS_PROCESS.insertCapabilitiesInfo(xmltype(?),?)}";

  /**
   * The update time comes from sysdate, so it is stamped with the database clock, not the
   * client's.
   */
  public static final String NOTIFY_PUBLISH_TO_CACHE_THREAD =
    "{CALL MDSYS.SDO_WFS_PROCESS.insertFtMDUpdated(?,?,sysdate)}";
  
  public static final String GRANT_RIGHTS =
      "{CALL grant_rights ('spatialwsxmluser', '" + "true" + "')}";
}
