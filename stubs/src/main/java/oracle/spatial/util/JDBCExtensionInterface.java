// Stand-in for the spatial library's oracle.spatial.util.JDBCExtensionInterface: the per-container
// way to reach the driver's types behind pooled connections (ContextListener implements it).
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

public interface JDBCExtensionInterface {
  OracleConnection getOracleConnection(Connection connection) throws SQLException;

  void clearStatementCache(Connection connection) throws SQLException;

  JGeometry getJGeometry(Object struct) throws SQLException;

  Datum[] getOracleAttributes(Object struct) throws SQLException;

  StructDescriptor getStructDescriptor(Object struct) throws SQLException;

  Datum[] getOracleArray(Object array) throws SQLException;

  ArrayDescriptor getArrayDescriptor(Object array) throws SQLException;

  void closeOracleConnection(OracleConnection conn) throws SQLException;

  DataSource[] getDataSource(String... dataSourceLookupName);

  XMLType getXMLType(Object opaque) throws SQLException;
}
