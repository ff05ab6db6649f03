// Stand-in for the spatial library's oracle.spatial.util.JDBCAdapter: static facade over the
// JDBCExtensionInterface the web application registers. Without one (initialize(null), or before
// initialize) a default is used: unwrap for connections, the oracle.sql types for values, and JNDI
// names looked up under java:comp/env first, then as given.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

public final class JDBCAdapter {
  private static volatile JDBCExtensionInterface extension = new DefaultExtension();

  private JDBCAdapter() {
  }

  public static void initialize(JDBCExtensionInterface ext) {
    extension = ext == null ? new DefaultExtension() : ext;
  }

  public static OracleConnection getOracleConnection(Connection connection) throws SQLException {
    return extension.getOracleConnection(connection);
  }

  public static JGeometry getJGeometry(Object struct) throws SQLException {
    return extension.getJGeometry(struct);
  }

  public static Datum[] getOracleArray(Object array) throws SQLException {
    return extension.getOracleArray(array);
  }

  public static void closeOracleConnection(OracleConnection conn) throws SQLException {
    extension.closeOracleConnection(conn);
  }

  public static DataSource[] getDataSource(String... names) {
    return extension.getDataSource(names);
  }

  public static XMLType getXMLType(Object opaque) throws SQLException {
    return extension.getXMLType(opaque);
  }

  /** Used when no container extension is registered. */
  static class DefaultExtension implements JDBCExtensionInterface {
    @Override
    public OracleConnection getOracleConnection(Connection connection) throws SQLException {
      return connection.unwrap(OracleConnection.class);
    }

    @Override
    public void clearStatementCache(Connection connection) {
    }

    @Override
    public JGeometry getJGeometry(Object struct) throws SQLException {
      return JGeometry.load((STRUCT) struct);
    }

    @Override
    public Datum[] getOracleAttributes(Object struct) throws SQLException {
      return ((STRUCT) struct).getOracleAttributes();
    }

    @Override
    public StructDescriptor getStructDescriptor(Object struct) throws SQLException {
      return ((STRUCT) struct).getDescriptor();
    }

    @Override
    public Datum[] getOracleArray(Object array) throws SQLException {
      return ((ARRAY) array).getOracleArray();
    }

    @Override
    public ArrayDescriptor getArrayDescriptor(Object array) throws SQLException {
      return ((ARRAY) array).getDescriptor();
    }

    @Override
    public void closeOracleConnection(OracleConnection conn) throws SQLException {
      if (conn != null) conn.close();
    }

    @Override
    public DataSource[] getDataSource(String... names) {
      DataSource[] res = new DataSource[names.length];
      Context ctx = null;
      try {
        ctx = new InitialContext();
        for (int i = 0; i < names.length; i++) {
          Object o;
          try {
            o = ctx.lookup("java:comp/env/" + names[i]);
          } catch (NamingException e) {
            o = ctx.lookup(names[i]);
          }
          res[i] = (DataSource) o;
        }
      } catch (NamingException e) {
        throw new IllegalStateException("DataSource not found: " + e.getMessage());
      } finally {
        try {
          if (ctx != null) ctx.close();
        } catch (NamingException e) {
          // ignored
        }
      }
      return res;
    }

    @Override
    public XMLType getXMLType(Object opaque) throws SQLException {
      return XMLType.createXML((OPAQUE) opaque);
    }
  }
}
