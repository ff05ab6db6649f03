/*
 * These tests run the console's dictionary SQL from WFSQueryRepository, as written, on a
 * StandInDatabase connection. The setup runs once for the class and adds a table with a two-column
 * primary key, a view over it, and two geometry metadata rows, one of them for an attribute path.
 * Each test then checks which rows come back, in what order and with which columns. The demo table
 * POI, if present, comes first and is skipped.
 */
package oracle.spatial.wfs.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import standin.db.StandInDatabase;

/** The console's dictionary queries, as written, on the stand-in database. */
class WFSQueryRepositoryTest {
  /**
   * Opened once in tables and shared by every test.
   */
  static OracleConnection conn;

  @BeforeAll
  static void tables() throws SQLException {
    conn = StandInDatabase.getConnection();
    try (Statement s = conn.createStatement()) {
      // The key is declared as (ID, NAME) while NAME is the first column, so key position order
      // differs from column order.
      s.execute("CREATE TABLE Q_ROADS (NAME VARCHAR2(20), ID NUMBER(10), GEOM SDO_GEOMETRY, PRIMARY KEY (ID, NAME))");
      s.execute("CREATE VIEW Q_ROADS_V AS SELECT ID, GEOM FROM Q_ROADS");
      s.execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('Q_ROADS', 'GEOM', 4326)");
      // A metadata row for an attribute path under GEOM, which the listing query must leave out.
      s.execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('Q_ROADS', 'GEOM.SDO_POINT', 4326)");
    }
  }

  @Test
  void listsTheGeometryTablesOfTheUser() throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery(WFSQueryRepository.LIST_AVAILABLE_FEATURES_QUERY);
    // Five columns, read below as owner, table, SRID, geometry column and object type.
    assertEquals(5, rs.getMetaData().getColumnCount());
    assertTrue(rs.next());
    if ("POI".equals(rs.getString(2)))
      assertTrue(rs.next()); // the WFS demo table of 10_wfs.sql comes first
    assertEquals(StandInDatabase.USER, rs.getString(1));
    assertEquals("Q_ROADS", rs.getString(2));
    assertEquals(4326, rs.getInt(3));
    assertEquals("GEOM", rs.getString(4));
    assertEquals("TABLE", rs.getString(5));
    assertFalse(rs.next(), "attribute paths are left out");
  }

  @Test
  void primaryKeyColumnsInPositionOrderAndViewBaseTable() throws SQLException {
    PreparedStatement pk = conn.prepareStatement(WFSQueryRepository.PKEY_QUERY);
    // The query binds the table name first and the owner second.
    pk.setString(1, "Q_ROADS");
    pk.setString(2, StandInDatabase.USER);
    ResultSet rs = pk.executeQuery();
    assertTrue(rs.next());
    assertEquals("ID", rs.getString(1));
    assertTrue(rs.next());
    assertEquals("NAME", rs.getString(1));

    // Finds the table a view depends on, bound by view name only.
    PreparedStatement dep = conn.prepareStatement(WFSQueryRepository.VIEW_REFERENCED_TABLE_QUERY);
    dep.setString(1, "Q_ROADS_V");
    rs = dep.executeQuery();
    assertTrue(rs.next());
    if ("POI".equals(rs.getString(2)))
      assertTrue(rs.next()); // the WFS demo table of 10_wfs.sql comes first
    assertEquals(StandInDatabase.USER, rs.getString(1));
    assertEquals("Q_ROADS", rs.getString(2));
  }

  @Test
  void columnMetadataNamesTheOriginalTypes() throws SQLException {
    // The table name is qualified with the owner.
    ResultSetMetaData md = DBUtil.getMetaData(conn, StandInDatabase.USER + ".Q_ROADS");
    assertEquals("VARCHAR2", md.getColumnTypeName(1));
    assertEquals("NUMBER", md.getColumnTypeName(2));
    assertEquals("MDSYS.SDO_GEOMETRY", md.getColumnTypeName(3));
    // a table name that is not an SQL name is refused before it reaches the query
    assertThrows(SQLException.class, () -> DBUtil.getMetaData(conn, "Q_ROADS; drop table Q_ROADS"));
  }
}
