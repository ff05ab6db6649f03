package standin.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;

public class StandInDatabaseTest {
  static OracleConnection conn;

  /** Java functions of the test package T_PKG. */
  public static String echo(String a, String b) {
    return a + "|" + b;
  }

  public static java.sql.ResultSet two(String a) {
    SimpleResultSet rs = new SimpleResultSet();
    rs.addColumn("A", Types.VARCHAR, 0, 0);
    rs.addColumn("B", Types.VARCHAR, 0, 0);
    rs.addRow(a + "1", a + "2");
    return rs;
  }

  @BeforeAll
  static void open() throws SQLException {
    conn = JDBCAdapter.getOracleConnection(StandInDatabase.getDataSource().getConnection());
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE SCHEMA T_PKG");
      s.execute("CREATE ALIAS T_PKG.ECHO FOR 'standin.db.StandInDatabaseTest.echo'");
      s.execute("CREATE ALIAS T_PKG.TWO FOR 'standin.db.StandInDatabaseTest.two'");
      s.execute("CREATE TABLE T_FT (ID NUMBER(10) PRIMARY KEY, GEOM SDO_GEOMETRY, DOC XMLTYPE)");
    }
  }

  @Test
  void valuesComeBackAsTheDriverTypesAndBindBack() throws Exception {
    JGeometry holed = new JGeometry(2003, 4326, new int[] {1, 1003, 1, 11, 2003, 1},
        new double[] {0, 0, 4, 0, 4, 4, 0, 4, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1});
    PreparedStatement ins = conn.prepareStatement("insert into T_FT values (?, ?, xmltype(?))");
    ins.setInt(1, 1);
    ins.setObject(2, JGeometry.storeJS(holed, conn));
    ins.setString(3, "<wfs:a xmlns:wfs='urn:w'><b/></wfs:a>");
    assertEquals(1, ins.executeUpdate());

    OracleResultSet rs = (OracleResultSet) conn.prepareStatement("select t.rowId, t.geom, t.doc from T_FT t").executeQuery();
    assertTrue(rs.next());
    assertEquals("ROWID", rs.getMetaData().getColumnName(1));
    assertEquals("MDSYS.SDO_GEOMETRY", rs.getMetaData().getColumnTypeName(2));
    JGeometry back = JDBCAdapter.getJGeometry(rs.getObject(2));
    assertArrayEquals(holed.getOrdinatesArray(), back.getOrdinatesArray());
    assertArrayEquals(holed.getElemInfo(), back.getElemInfo());
    XMLType doc = JDBCAdapter.getXMLType(rs.getObject(3));
    XMLDocument d = (XMLDocument) doc.getDocument();
    assertEquals("a", d.getDocumentElement().getLocalName());

    // rowId and the rectangle binding back
    PreparedStatement upd = conn.prepareStatement("update T_FT t set t.geom = ? where t.rowId = ?");
    upd.setObject(1, JGeometry.storeJS(new JGeometry(1, 2, 3, 4, 8307), conn));
    upd.setRowId(2, rs.getROWID(1));
    assertEquals(1, upd.executeUpdate());
    rs = (OracleResultSet) conn.prepareStatement("select geom from T_FT").executeQuery();
    rs.next();
    JGeometry rect = JDBCAdapter.getJGeometry(rs.getObject(1));
    assertEquals(8307, rect.getSRID());
    assertArrayEquals(new double[] {1, 2, 3, 4}, new double[] {rect.getMBR()[0], rect.getMBR()[1], rect.getMBR()[2], rect.getMBR()[3]});

    // a collection bound as ARRAY is read back as ARRAY of CHAR
    PreparedStatement log = conn.prepareStatement("insert into mdsys.WFS_featureTableUpdated$ values ('urn:w', 'T_FT', sysdate, ?)");
    log.setObject(1, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", conn), conn,
        new Datum[] {new CHAR("1", CHAR.DEFAULT_CHARSET), new CHAR("7", CHAR.DEFAULT_CHARSET)}));
    log.executeUpdate();
    rs = (OracleResultSet) conn.prepareStatement("select rowList from mdsys.WFS_featureTableUpdated$").executeQuery();
    rs.next();
    Datum[] ids = JDBCAdapter.getOracleArray(rs.getObject(1));
    assertEquals("7", ((CHAR) ids[1]).getString());
  }

  @Test
  void callFormsAreRewrittenWithTheirOutParameters() throws SQLException {
    CallableStatement f = conn.prepareCall("begin ? := mdsys.T_PKG.echo(a => 'x;', b => ?); end;");
    f.registerOutParameter(1, Types.CLOB);
    f.setString(2, "y");
    f.execute();
    assertEquals("x;|y", f.getClob(1).getSubString(1, 4));

    CallableStatement p = conn.prepareCall("{CALL MDSYS.T_PKG.two(?,?,?)}");
    p.setString(1, "z");
    p.registerOutParameter(2, Types.VARCHAR);
    p.registerOutParameter(3, Types.VARCHAR);
    p.execute();
    assertEquals("z1", p.getString(2));
    assertEquals("z2", p.getString(3));

    CallableStatement missing = conn.prepareCall("{CALL MDSYS.T_PKG.echo(?,?)}");
    missing.setString(1, "x");
    assertThrows(SQLException.class, missing::execute);
  }

  @Test
  void blockRecognisedByItsTextRunsInJava() throws SQLException {
    Rewriter.addBlock("DECLARE n NUMBER; BEGIN SELECT count(*) INTO n FROM T_FT WHERE ID = ?; ? := n; END;",
        (c, m, call) -> {
          PreparedStatement ps = c.prepareStatement("select count(*) from T_FT where ID = ?");
          ps.setObject(1, call.in(1));
          java.sql.ResultSet rs = ps.executeQuery();
          rs.next();
          call.out(2, rs.getInt(1));
        });
    CallableStatement b = conn.prepareCall("DECLARE n NUMBER;\n BEGIN\n  SELECT count(*) INTO n FROM T_FT WHERE ID = ?;\n  ? := n;\nEND;");
    b.setInt(1, 42);
    b.registerOutParameter(2, Types.NUMERIC);
    b.execute();
    assertEquals(0, b.getInt(2));
  }

  @Test
  void coreFunctionsRejectBadInput() {
    assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("select xmltype('<a>') from dual"));
    assertThrows(SQLException.class,
        () -> conn.createStatement().executeQuery("select sys.dbms_assert.qualified_sql_name('a; drop table x') from dual"));
    assertInstanceOf(OracleConnection.class, conn);
  }
}
