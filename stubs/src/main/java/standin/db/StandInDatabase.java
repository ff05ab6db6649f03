// Stand-in for the original database server: one in-memory H2 database (MODE=Oracle) named MDSYS
// per JVM, so that MDSYS.PKG.proc resolves to schema PKG, Java alias proc. The login user
// SPATIAL_WS owns schema SPATIAL_WS (the current schema); the spatial/XML metadata lives in schema
// MDSYS, which is on the search path. On first open the scripts standin/sql/00_core.sql,
// 10_wfs.sql, 20_csw.sql, 30_wcs.sql, 40_ndm.sql and 50_3d.sql are run in this order (missing ones
// skipped). Connections are handed out through the JDBC layer in Jdbc.
package standin.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.tools.RunScript;

import oracle.jdbc.OracleConnection;

public final class StandInDatabase {
  public static final String URL = "jdbc:h2:mem:MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
  public static final String USER = "SPATIAL_WS";
  static final String[] SCRIPTS = {"00_core", "10_wfs", "20_csw", "25_csw200", "30_wcs", "40_ndm", "50_3d"};

  private static boolean loaded;
  private static SQLException failure;

  private StandInDatabase() {
  }

  /** A new connection to the stand-in database (auto-commit on). */
  public static OracleConnection getConnection() throws SQLException {
    return Jdbc.wrap(open());
  }

  /** A DataSource handing out getConnection()'s connections. */
  public static DataSource getDataSource() {
    return new StandInDataSource();
  }

  /** Called from SQL (MDSYS.STANDIN_LOAD): initialises a class, e.g. one registering rewrite rules or blocks. */
  public static void load(String className) throws ClassNotFoundException {
    Class.forName(className, true, StandInDatabase.class.getClassLoader());
  }

  private static Connection open() throws SQLException {
    Connection c = raw();
    synchronized (StandInDatabase.class) {
      if (!loaded) {
        loaded = true;
        try {
          init(c);
        } catch (SQLException e) {
          failure = e;
        }
      }
      if (failure != null) {
        c.close();
        throw new SQLException(failure.getMessage(), failure);
      }
    }
    try (Statement s = c.createStatement()) {
      s.execute("SET SCHEMA " + USER);
      s.execute("SET SCHEMA_SEARCH_PATH " + USER + ", MDSYS, PUBLIC");
    }
    return c;
  }

  private static Connection raw() throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", USER);
    p.setProperty("password", "");
    return org.h2.Driver.load().connect(URL, p);
  }

  private static void init(Connection c) throws SQLException {
    try (Statement s = c.createStatement()) {
      s.execute("CREATE SCHEMA IF NOT EXISTS MDSYS");
      s.execute("CREATE SCHEMA IF NOT EXISTS " + USER);
      s.execute("SET SCHEMA " + USER);
      s.execute("SET SCHEMA_SEARCH_PATH " + USER + ", MDSYS, PUBLIC");
    }
    for (String name : SCRIPTS) {
      InputStream in = StandInDatabase.class.getResourceAsStream("/standin/sql/" + name + ".sql");
      if (in == null) continue;
      try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
        RunScript.execute(c, r);
      } catch (java.io.IOException e) {
        throw new SQLException("reading " + name + ".sql", e);
      } catch (SQLException e) {
        throw new SQLException("stand-in database script " + name + ".sql: " + e.getMessage(), e);
      }
    }
  }
}
