// Stand-in database (H2): the JDBC layer. H2's connections, statements and result sets are handed
// out behind java.lang.reflect.Proxy objects implementing the driver interfaces the code casts to
// (OracleConnection, OracleCallableStatement and so OraclePreparedStatement, OracleResultSet).
// Statements go through the Rewriter (or a Java-run PL/SQL block); values are mapped both ways:
// XMLTYPE <-> oracle.sql.OPAQUE, SDO_GEOMETRY (H2 GEOMETRY) <-> oracle.sql.STRUCT,
// _ROWID_ -> oracle.sql.ROWID, H2 arrays <-> oracle.sql.ARRAY.
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;

import org.locationtech.jts.geom.Geometry;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public final class Jdbc {
  /**
   * Functions whose results are XMLTYPE values: a result column without a table whose label
   * starts with one of these names (optionally schema-qualified) comes back as OPAQUE. Areas add
   * theirs (upper case).
   */
  public static final Set<String> XML_FUNCTIONS = new CopyOnWriteArraySet<>(List.of("XMLTYPE"));

  private static final int K_PLAIN = 1, K_XML = 2, K_ROWID = 3;

  private Jdbc() {
  }

  static OracleConnection wrap(Connection h2) {
    return (OracleConnection) Proxy.newProxyInstance(Jdbc.class.getClassLoader(),
        new Class<?>[] {OracleConnection.class}, new ConnectionHandler(h2));
  }

  private static Object call(Object target, Method m, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** equals/hashCode/toString/unwrap/isWrapperFor of a proxy; NONE when m is none of them. */
  private static Object common(Object proxy, Object target, Method m, Object[] args) throws SQLException {
    switch (m.getName()) {
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return "standin:" + target;
      case "unwrap":
        if (((Class<?>) args[0]).isInstance(proxy)) return proxy;
        if (target instanceof java.sql.Wrapper) return ((java.sql.Wrapper) target).unwrap((Class<?>) args[0]);
        throw new SQLException("not a wrapper for " + args[0]);
      case "isWrapperFor":
        return ((Class<?>) args[0]).isInstance(proxy)
            || target instanceof java.sql.Wrapper && ((java.sql.Wrapper) target).isWrapperFor((Class<?>) args[0]);
      default:
        return NONE;
    }
  }

  private static final Object NONE = new Object();

  /** A bind value of the code, in the form H2 takes. */
  static Object toH2(Object v) throws SQLException {
    if (v instanceof STRUCT) {
      STRUCT s = (STRUCT) v;
      if (s.getSQLTypeName().endsWith("SDO_GEOMETRY")) return Geometries.toJts(JGeometry.load(s));
      return toH2(s.getAttributes());
    }
    if (v instanceof JGeometry) return Geometries.toJts((JGeometry) v);
    if (v instanceof Array) return toH2(((Array) v).getArray());
    if (v instanceof Object[]) {
      Object[] a = ((Object[]) v).clone();
      for (int i = 0; i < a.length; i++) a[i] = toH2(a[i]);
      return a;
    }
    if (v instanceof OPAQUE) return ((OPAQUE) v).getValueText();
    if (v instanceof Datum) return ((Datum) v).toJdbc();
    return v;
  }

  /** A value read from H2, in the form the code expects. */
  static Object fromH2(Object v, int kind, String arrayType) throws SQLException {
    if (v == null) return null;
    if (v instanceof Geometry) return JGeometry.store(Geometries.fromJts((Geometry) v), null);
    // (wfs Update) an object value, an H2 ROW, is read as a STRUCT of its attributes in order
    if (v instanceof ResultSet) return rowStruct((ResultSet) v);
    if (kind == K_ROWID) return new ROWID(v.toString());
    if (kind == K_XML) return new OPAQUE(OPAQUE.XMLTYPE, text(v));
    if (v instanceof Array) v = ((Array) v).getArray();
    if (v instanceof Object[]) {
      Object[] a = ((Object[]) v).clone();
      for (int i = 0; i < a.length; i++) a[i] = fromH2(a[i], K_PLAIN, null);
      // An array whose collection type was not found takes the fixed name MDSYS.STRINGLIST here,
      // whatever its elements. The Oracle driver names the column's declared collection type.
      return new ARRAY(new ArrayDescriptor(arrayType == null ? "MDSYS.STRINGLIST" : arrayType), null, a);
    }
    return v;
  }

  /** (wfs Update) the STRUCT of an H2 ROW value; null when the row value is null */
  private static STRUCT rowStruct(ResultSet row) throws SQLException {
    if (!row.next()) return null;
    Object[] attrs = new Object[row.getMetaData().getColumnCount()];
    for (int i = 0; i < attrs.length; i++) attrs[i] = fromH2(row.getObject(i + 1), K_PLAIN, null);
    // The descriptor always carries the fixed name ROW, whereas the Oracle driver gives a STRUCT
    // the name of its object type.
    return new STRUCT(new StructDescriptor("ROW"), null, attrs);
  }

  static String text(Object v) throws SQLException {
    if (v instanceof Clob) {
      Clob c = (Clob) v;
      return c.getSubString(1, (int) c.length());
    }
    return v == null ? null : v.toString();
  }

  static final class ConnectionHandler implements InvocationHandler {
    final Connection h2;

    ConnectionHandler(Connection h2) {
      this.h2 = h2;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      Object r = common(proxy, h2, m, args);
      if (r != NONE) return r;
      switch (m.getName()) {
        // Only the SQL text is read here. A result-set type, concurrency, holdability or
        // generated-keys argument is ignored, while the Oracle driver honours them.
        case "prepareStatement":
        case "prepareCall":
          return statement((OracleConnection) proxy, (String) args[0]);
        case "createStatement":
          return statement((OracleConnection) proxy, null);
        // Gives the text as rewritten for H2, with markers turned back into '?'. The Oracle driver
        // instead returns the Oracle form with JDBC escapes expanded.
        case "nativeSQL":
          return Rewriter.finish(Rewriter.rewrite((String) args[0]), Set.of()).sql;
        default:
          return call(h2, m, args);
      }
    }

    private Object statement(OracleConnection proxy, String sql) {
      // Every statement here is an OracleCallableStatement proxy, even from createStatement and
      // prepareStatement. The Oracle driver gives OracleStatement and OraclePreparedStatement
      // objects for those two calls, so a cast or instanceof test against OracleCallableStatement
      // passes here where it would fail there.
      return Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] {OracleCallableStatement.class},
          new StatementHandler(proxy, h2, sql));
    }
  }

  static final class StatementHandler implements InvocationHandler {
    private final OracleConnection conn;
    private final Connection h2;
    private final String sql;
    private final Object[] block;
    private final String rewritten;
    private Map<Integer, Object[]> binds = new TreeMap<>();
    private final Set<Integer> outs = new TreeSet<>();
    private final List<Object[]> settings = new ArrayList<>();
    private final List<Object> batch = new ArrayList<>();
    private Statement current;
    private Object currentRs;
    private int updateCount = -1;
    private Map<Integer, Object> outValues;
    private boolean lastNull;
    private boolean closed;

    StatementHandler(OracleConnection conn, Connection h2, String sql) {
      this.conn = conn;
      this.h2 = h2;
      this.sql = sql;
      this.block = sql == null ? null : Rewriter.findBlock(sql);
      this.rewritten = sql == null || block != null ? null : Rewriter.rewrite(sql);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      Object r = common(proxy, current == null ? new Object() : current, m, args);
      if (r != NONE) return r;
      String name = m.getName();
      int n = args == null ? 0 : args.length;
      // Setters keyed by name, such as setStringAtName, fail this test and reach the default
      // branch. That branch drops them while no statement has run yet, whereas the Oracle driver
      // binds them.
      if (name.startsWith("set") && n >= 2 && args[0] instanceof Integer) {
        binds.put((Integer) args[0], new Object[] {m, args});
        return null;
      }
      // The SQL type argument is not kept here, unlike the Oracle driver, which fetches the OUT
      // value as that type. Here out() converts by the getter's return type instead.
      if (name.equals("registerOutParameter") && args[0] instanceof Integer) {
        outs.add((Integer) args[0]);
        return null;
      }
      if (outValues != null && name.startsWith("get") && n == 1 && args[0] instanceof Integer)
        return out(m, (Integer) args[0]);
      switch (name) {
        case "clearParameters":
          binds.clear();
          return null;
        case "execute":
          return execute(proxy, n == 0 ? sql : (String) args[0]);
        case "executeQuery":
          execute(proxy, n == 0 ? sql : (String) args[0]);
          if (currentRs == null) throw new SQLException("the statement gave no result set");
          return currentRs;
        case "executeUpdate":
        case "executeLargeUpdate":
          execute(proxy, n == 0 ? sql : (String) args[0]);
          int c = Math.max(updateCount, 0);
          return name.equals("executeUpdate") ? (Object) c : (Object) (long) c;
        case "addBatch":
          batch.add(n == 0 ? new TreeMap<>(binds) : args[0]);
          return null;
        case "clearBatch":
          batch.clear();
          return null;
        case "executeBatch":
          return executeBatch(proxy);
        case "getResultSet":
          return currentRs;
        case "getUpdateCount":
          return currentRs != null ? -1 : updateCount;
        case "getMoreResults":
          currentRs = null;
          updateCount = -1;
          return false;
        case "getConnection":
          return conn;
        case "wasNull":
          return lastNull;
        case "isClosed":
          return closed;
        // Nothing but isClosed checks this flag, so a closed statement can still execute here. The
        // Oracle driver throws on use after close.
        case "close":
          closed = true;
          closeCurrent();
          return null;
        case "getMetaData":
          return metaData();
        default:
          if (name.startsWith("set") && n == 1) settings.add(new Object[] {m, args});
          if (current != null || name.startsWith("set")) {
            if (current == null) return null;
            return call(current, m, args);
          }
          try (Statement s = h2.createStatement()) {
            return call(s, m, args);
          }
      }
    }

    private Object metaData() throws SQLException {
      if (sql == null || block != null) return null;
      Rewriter.Final f = Rewriter.finish(rewritten, outs);
      try (PreparedStatement ps = h2.prepareStatement(f.sql)) {
        ResultSetMetaData md = ps.getMetaData();
        return md == null ? null : new ResultSetHandler(h2, null, null).wrapMeta(md);
      }
    }

    private int[] executeBatch(Object proxy) throws Throwable {
      int[] counts = new int[batch.size()];
      Map<Integer, Object[]> saved = binds;
      try {
        for (int i = 0; i < counts.length; i++) {
          Object b = batch.get(i);
          if (b instanceof String) execute(proxy, (String) b);
          else {
            @SuppressWarnings("unchecked")
            Map<Integer, Object[]> snapshot = (Map<Integer, Object[]>) b;
            binds = snapshot;
            execute(proxy, sql);
          }
          counts[i] = Math.max(updateCount, 0);
        }
      } finally {
        binds = saved;
        batch.clear();
      }
      return counts;
    }

    private void closeCurrent() throws SQLException {
      if (current != null) current.close();
      current = null;
      currentRs = null;
    }

    private boolean execute(Object proxy, String text) throws Throwable {
      closeCurrent();
      outValues = null;
      updateCount = -1;
      Object[] blk = text == sql ? block : Rewriter.findBlock(text);
      if (blk != null) {
        Map<Integer, Object> in = new TreeMap<>();
        for (Map.Entry<Integer, Object[]> e : binds.entrySet()) {
          Object[] a = (Object[]) e.getValue()[1];
          in.put(e.getKey(), ((Method) e.getValue()[0]).getName().equals("setNull") ? null : toH2(a[1]));
        }
        BlockCall c = new BlockCall(in, outs);
        ((Rewriter.Block) blk[0]).run(conn, (Matcher) blk[1], c);
        outValues = c.out;
        updateCount = 0;
        return false;
      }
      Rewriter.Final f = Rewriter.finish(text == sql ? rewritten : Rewriter.rewrite(text), outs);
      Statement st;
      boolean isRs;
      if (sql == null && f.order.length == 0) {
        st = h2.createStatement();
        current = st;
        applySettings(st);
        isRs = st.execute(f.sql);
      } else {
        PreparedStatement ps = h2.prepareStatement(f.sql);
        current = ps;
        applySettings(ps);
        for (int j = 0; j < f.order.length; j++) bind(ps, j + 1, f.order[j]);
        isRs = ps.execute();
        st = ps;
      }
      if (!outs.isEmpty()) {
        outValues = new TreeMap<>();
        if (isRs) {
          try (ResultSet rs = st.getResultSet()) {
            if (rs.next()) {
              int k = 1, cols = rs.getMetaData().getColumnCount();
              for (int o : outs) if (k <= cols) outValues.put(o, rs.getObject(k++));
            }
          }
        }
        updateCount = 0;
        return false;
      }
      if (isRs) {
        currentRs = Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] {OracleResultSet.class},
            new ResultSetHandler(h2, st.getResultSet(), proxy));
      } else updateCount = st.getUpdateCount();
      return isRs;
    }

    private void applySettings(Statement st) throws Throwable {
      for (Object[] s : settings) call(st, (Method) s[0], (Object[]) s[1]);
    }

    private void bind(PreparedStatement ps, int j, int index) throws Throwable {
      Object[] b = binds.get(index);
      if (b == null) throw new SQLException("Missing IN or OUT parameter at index:: " + index, "07000");
      Method m = (Method) b[0];
      Object[] a = ((Object[]) b[1]).clone();
      a[0] = j;
      switch (m.getName()) {
        case "setNull":
          ps.setNull(j, Types.NULL);
          return;
        case "setObject":
        case "setArray":
        case "setRowId":
          Object v = toH2(a[1]);
          if (v != a[1] || v instanceof java.sql.RowId) {
            ps.setObject(j, v instanceof java.sql.RowId ? v.toString() : v);
            return;
          }
          break;
        default:
      }
      call(ps, m, a);
    }

    /** An OUT parameter's value, converted to the getter's return type. */
    private Object out(Method m, int index) throws SQLException {
      if (!outValues.containsKey(index)) throw new SQLException("parameter " + index + " is not an OUT parameter");
      Object v = outValues.get(index);
      lastNull = v == null;
      Class<?> t = m.getReturnType();
      if (t == String.class) return text(v);
      if (t == Clob.class) {
        if (v == null || v instanceof Clob) return v;
        Clob c = h2.createClob();
        c.setString(1, text(v));
        return c;
      }
      if (t == Blob.class) {
        if (v == null || v instanceof Blob) return v;
        Blob b = h2.createBlob();
        b.setBytes(1, (byte[]) v);
        return b;
      }
      if (t.isPrimitive() && t != boolean.class) {
        BigDecimal d = v == null ? BigDecimal.ZERO : new BigDecimal(text(v).trim());
        if (t == int.class) return d.intValue();
        if (t == long.class) return d.longValue();
        if (t == double.class) return d.doubleValue();
        if (t == float.class) return d.floatValue();
        return d.shortValue();
      }
      if (t == BigDecimal.class) return v == null ? null : new BigDecimal(text(v).trim());
      return fromH2(v, K_PLAIN, null);
    }
  }

  static final class ResultSetHandler implements InvocationHandler {
    private final Connection h2;
    private final ResultSet rs;
    private final Object statement;
    private final Map<Integer, Object[]> columns = new HashMap<>(); // kind, array type

    ResultSetHandler(Connection h2, ResultSet rs, Object statement) {
      this.h2 = h2;
      this.rs = rs;
      this.statement = statement;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      Object r = common(proxy, rs, m, args);
      if (r != NONE) return r;
      int n = args == null ? 0 : args.length;
      switch (m.getName()) {
        case "getObject":
          if (n != 1) break;
          int i = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
          Object[] col = column(rs.getMetaData(), i);
          return fromH2(rs.getObject(i), (Integer) col[0], (String) col[1]);
        case "getROWID":
        case "getRowId":
          Object v = args[0] instanceof String ? rs.getObject((String) args[0]) : rs.getObject((Integer) args[0]);
          return v == null ? null : new ROWID(v.toString());
        case "getArray":
          int a = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
          return fromH2(rs.getArray(a), K_PLAIN, (String) column(rs.getMetaData(), a)[1]);
        case "getMetaData":
          return wrapMeta(rs.getMetaData());
        case "getStatement":
          return statement;
        default:
      }
      return call(rs, m, args);
    }

    Object wrapMeta(ResultSetMetaData md) {
      return Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
          (proxy, m, args) -> {
            Object r = common(proxy, md, m, args);
            if (r != NONE) return r;
            switch (m.getName()) {
              case "getColumnName":
              case "getColumnLabel":
                String s = (String) call(md, m, args);
                return "_ROWID_".equals(s) ? "ROWID" : s;
              case "getColumnTypeName":
                return typeName(md, (Integer) args[0]);
              case "getColumnType":
                Object[] c = column(md, (Integer) args[0]);
                if ((Integer) c[0] == K_XML) return OracleTypes.OPAQUE;
                if ((Integer) c[0] == K_ROWID) return Types.ROWID;
                if (md.getColumnTypeName((Integer) args[0]).startsWith("GEOMETRY")) return Types.STRUCT;
                return md.getColumnType((Integer) args[0]);
              default:
                return call(md, m, args);
            }
          });
    }

    /** The type name the original database reports for the column. */
    private String typeName(ResultSetMetaData md, int i) throws SQLException {
      Object[] c = column(md, i);
      if ((Integer) c[0] == K_XML) return "SYS.XMLTYPE";
      if ((Integer) c[0] == K_ROWID) return "ROWID";
      if (c[1] != null) return (String) c[1];
      String t = md.getColumnTypeName(i).replaceAll("\\(.*", "").trim();
      switch (t) {
        case "GEOMETRY":
          return "MDSYS.SDO_GEOMETRY";
        case "CHARACTER VARYING":
          return "VARCHAR2";
        case "CHARACTER":
          return "CHAR";
        case "CHARACTER LARGE OBJECT":
          return "CLOB";
        case "BINARY LARGE OBJECT":
          return "BLOB";
        case "BINARY VARYING":
          return "RAW";
        case "NUMERIC":
        case "DECFLOAT":
        case "INTEGER":
        case "BIGINT":
        case "SMALLINT":
        case "TINYINT":
        case "REAL":
        case "DOUBLE PRECISION":
          return "NUMBER";
        case "TIMESTAMP":
          return md.getScale(i) == 0 ? "DATE" : "TIMESTAMP";
        default:
          return t;
      }
    }

    /** {kind, array type name} of column i, from H2's metadata and the column's domain. */
    private Object[] column(ResultSetMetaData md, int i) throws SQLException {
      Object[] c = columns.get(i);
      if (c != null) return c;
      int kind = K_PLAIN;
      String arrayType = null;
      String label = md.getColumnLabel(i);
      String table = md.getTableName(i);
      if ("_ROWID_".equalsIgnoreCase(md.getColumnName(i))) kind = K_ROWID;
      else if (table == null || table.isEmpty()) {
        String f = label.toUpperCase().replaceAll("^([\\w$#\"]+\\.)*", "").replace("\"", "");
        for (String x : XML_FUNCTIONS) if (f.startsWith(x + "(")) kind = K_XML;
      } else if (md.getColumnType(i) == Types.CLOB || md.getColumnType(i) == Types.ARRAY) {
        try (PreparedStatement ps = h2.prepareStatement("SELECT DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
          ps.setString(1, md.getSchemaName(i));
          ps.setString(2, table);
          ps.setString(3, md.getColumnName(i));
          try (ResultSet d = ps.executeQuery()) {
            String domain = d.next() ? d.getString(1) : null;
            if ("XMLTYPE".equals(domain)) kind = K_XML;
            else if (domain != null && md.getColumnType(i) == Types.ARRAY) arrayType = "MDSYS." + domain;
          }
        }
      }
      c = new Object[] {kind, arrayType};
      columns.put(i, c);
      return c;
    }
  }
}
