// Stand-in database: carries out in Java the PL/SQL block with which the WFS updates object-typed
// columns (ProcessUpdate.getDBUpdateStatement): a FOR UPDATE cursor over the rows the filter
// selects, fetched into variables of the columns' types, assignments to those variables or their
// attributes (a bind, a STRUCT too, null, or a constructor TYPE(ATTR => ..., ...)), and an UPDATE
// of the current row. Object values are H2 ROWs (read as STRUCTs), their attribute names and order
// from MDSYS.ALL_TYPE_ATTRS.
// Loaded by CALL STANDIN_LOAD('standin.db.wfs.CursorUpdateBlock') in 10_wfs.sql.
package standin.db.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.BlockCall;
import standin.db.Rewriter;

public final class CursorUpdateBlock {
  private static final String ID = "[A-Za-z_][\\w$#]*";
  /**
   * Only a block of exactly this shape is recognised, whereas Oracle runs any PL/SQL block; a
   * differently written block does not match this pattern.
   */
  private static final Pattern BLOCK = Pattern.compile("DECLARE ((?:" + ID + " [\\w$#.]+%TYPE; )*)"
      + "CURSOR T1Cursor IS SELECT (.+?) FROM (" + ID + "(?:\\." + ID + ")?) t WHERE (.*) FOR UPDATE; BEGIN OPEN T1Cursor; "
      + "LOOP FETCH T1Cursor INTO (.+?); EXIT WHEN T1Cursor%NOTFOUND; (.*?) ?UPDATE \\3 set (.+) WHERE CURRENT OF T1Cursor; "
      + "END LOOP; CLOSE T1Cursor; END;", Pattern.CASE_INSENSITIVE);

  static {
    Rewriter.addBlock(BLOCK, CursorUpdateBlock::run);
  }

  private CursorUpdateBlock() {
  }

  /** An object value: the type name and its attribute values in order. */
  static final class Obj {
    final String type;
    final LinkedHashMap<String, Object> attrs = new LinkedHashMap<>();

    Obj(String type) {
      this.type = type;
    }
  }

  static void run(Connection conn, Matcher m, BlockCall call) throws SQLException {
    String table = m.group(3);
    String[] owner = table.contains(".") ? table.split("\\.") : new String[] {null, table};
    String where = m.group(4);
    List<String> cols = new ArrayList<>();
    for (String c : m.group(2).split(",")) cols.add(c.trim().replaceFirst("(?i)^t\\.", ""));
    List<String> vars = new ArrayList<>();
    for (String v : m.group(5).split(",")) vars.add(v.trim().toUpperCase());
    int[] next = {1};
    List<Object> whereBinds = new ArrayList<>();
    for (int i = count(where); i > 0; i--) whereBinds.add(call.in(next[0]++));
    List<String[]> assignments = new ArrayList<>();
    for (String a : splitTop(m.group(6), ';')) {
      if (a.trim().isEmpty()) continue;
      int p = a.indexOf(":=");
      assignments.add(new String[] {a.substring(0, p).trim(), a.substring(p + 2).trim()});
    }
    // the values the assignments and the SET list bind, in text order
    List<Object[]> assigned = new ArrayList<>();
    for (String[] a : assignments) assigned.add(new Object[] {a[0], expr(conn, a[1], call, next)});
    List<String[]> sets = new ArrayList<>();
    List<Object> setBinds = new ArrayList<>();
    for (String s : splitTop(m.group(7), ',')) {
      int eq = s.indexOf('=');
      String col = s.substring(0, eq).trim(), val = s.substring(eq + 1).trim();
      sets.add(new String[] {col, val});
      if (val.equals("?")) setBinds.add(call.in(next[0]++));
    }
    List<String> colTypes = new ArrayList<>();
    for (String c : cols) colTypes.add(columnType(conn, owner[0], owner[1], c));

    List<Object[]> rows = new ArrayList<>();
    // Unlike the FOR UPDATE cursor that Oracle opens, this plain select takes no row locks; the
    // rows are read first and then updated one at a time by _ROWID_.
    try (PreparedStatement ps = conn.prepareStatement("SELECT _ROWID_, " + String.join(", ", cols) + " FROM " + table
        + " t WHERE " + where)) {
      for (int i = 0; i < whereBinds.size(); i++) ps.setObject(i + 1, whereBinds.get(i));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Object[] row = new Object[cols.size() + 1];
          row[0] = rs.getObject(1);
          for (int i = 0; i < cols.size(); i++) row[i + 1] = value(conn, rs.getObject(i + 2), colTypes.get(i));
          rows.add(row);
        }
      }
    }
    for (Object[] row : rows) {
      for (Object[] a : assigned) assign(row, vars, (String) a[0], a[1]);
      // an object bound whole (a STRUCT, bound as its attributes) becomes an object of the column's type
      for (int i = 0; i < cols.size(); i++) row[i + 1] = value(conn, row[i + 1], colTypes.get(i));
      StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
      List<Object> binds = new ArrayList<>();
      int k = 0;
      for (int i = 0; i < sets.size(); i++) {
        String[] s = sets.get(i);
        sql.append(i > 0 ? ", " : "").append(s[0]).append(" = ");
        if (s[1].equals("?")) {
          sql.append('?');
          binds.add(setBinds.get(k++));
        } else if (s[1].equalsIgnoreCase("null")) sql.append("NULL");
        else if (vars.contains(s[1].toUpperCase())) sql.append(sqlValue(row[vars.indexOf(s[1].toUpperCase()) + 1], binds));
        else throw new SQLException("unsupported assignment in the cursor update: " + s[0] + " = " + s[1]);
      }
      sql.append(" WHERE _ROWID_ = ?");
      binds.add(row[0]);
      try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
        for (int i = 0; i < binds.size(); i++) ps.setObject(i + 1, binds.get(i));
        ps.executeUpdate();
      }
    }
  }

  /** the value of an assignment's right side: a bind, null or a constructor */
  private static Object expr(Connection conn, String e, BlockCall call, int[] next) throws SQLException {
    if (e.equals("?")) return call.in(next[0]++);
    if (e.equalsIgnoreCase("null")) return null;
    int open = e.indexOf('(');
    // An assignment's right side may only be a bind, null or a constructor call here, unlike
    // Oracle, which evaluates any PL/SQL expression.
    if (open < 0 || !e.endsWith(")")) throw new SQLException("unsupported expression in the cursor update: " + e);
    Obj o = new Obj(e.substring(0, open).trim().replaceFirst("^.*\\.", "").toUpperCase());
    for (String attr : attributes(conn, o.type)) o.attrs.put(attr, null);
    int position = 0;
    for (String arg : splitTop(e.substring(open + 1, e.length() - 1), ',')) {
      if (arg.trim().isEmpty()) continue;
      int arrow = arg.indexOf("=>");
      String name = arrow < 0 ? new ArrayList<>(o.attrs.keySet()).get(position) : arg.substring(0, arrow).trim().toUpperCase();
      if (!o.attrs.containsKey(name)) throw new SQLException("type " + o.type + " has no attribute " + name);
      o.attrs.put(name, expr(conn, (arrow < 0 ? arg : arg.substring(arrow + 2)).trim(), call, next));
      position++;
    }
    return o;
  }

  /** target var(.attr)* := value */
  private static void assign(Object[] row, List<String> vars, String target, Object value) throws SQLException {
    String[] path = target.toUpperCase().split("\\.");
    int v = vars.indexOf(path[0]);
    if (v < 0) throw new SQLException("unknown variable " + path[0]);
    if (path.length == 1) {
      row[v + 1] = value;
      return;
    }
    Object cur = row[v + 1];
    for (int i = 1; i < path.length - 1; i++) {
      if (!(cur instanceof Obj)) throw new SQLException("reference to a null object in " + target);
      cur = ((Obj) cur).attrs.get(path[i]);
    }
    if (!(cur instanceof Obj) || !((Obj) cur).attrs.containsKey(path[path.length - 1]))
      throw new SQLException("cannot assign " + target);
    ((Obj) cur).attrs.put(path[path.length - 1], value);
  }

  /** the SQL of a value, its scalars added to binds: ROW(...) for an object */
  private static String sqlValue(Object v, List<Object> binds) {
    if (!(v instanceof Obj)) {
      binds.add(v);
      return "?";
    }
    StringBuilder sb = new StringBuilder("ROW(");
    int i = 0;
    for (Object a : ((Obj) v).attrs.values()) sb.append(i++ > 0 ? ", " : "").append(sqlValue(a, binds));
    return sb.append(')').toString();
  }

  /** a column value (or a bound STRUCT's attributes) as the block's variable: an Obj for a value of an object type */
  private static Object value(Connection conn, Object v, String type) throws SQLException {
    List<String> attrs = type == null ? List.of() : attributes(conn, type);
    if (!(v instanceof Struct || v instanceof Object[]) || attrs.isEmpty()) return v;
    Object[] values = v instanceof Struct ? ((Struct) v).getAttributes() : (Object[]) v;
    Obj o = new Obj(type);
    for (int i = 0; i < attrs.size(); i++) o.attrs.put(attrs.get(i), values[i]);
    for (int i = 0; i < attrs.size(); i++)
      o.attrs.put(attrs.get(i), value(conn, o.attrs.get(attrs.get(i)), attrType(conn, type, attrs.get(i))));
    return o;
  }

  private static String columnType(Connection conn, String owner, String table, String column) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT DATA_TYPE FROM MDSYS.ALL_TAB_COLS WHERE OWNER = COALESCE(?, "
        + "CURRENT_SCHEMA) AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
      ps.setString(1, owner == null ? null : owner.toUpperCase());
      ps.setString(2, table.toUpperCase());
      ps.setString(3, column.toUpperCase());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  static List<String> attributes(Connection conn, String type) throws SQLException {
    List<String> names = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT ATTR_NAME FROM MDSYS.ALL_TYPE_ATTRS WHERE TYPE_NAME = ? ORDER BY ATTR_NO")) {
      ps.setString(1, type.toUpperCase());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) names.add(rs.getString(1));
      }
    }
    return names;
  }

  static String attrType(Connection conn, String type, String attr) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT ATTR_TYPE_NAME FROM MDSYS.ALL_TYPE_ATTRS WHERE TYPE_NAME = ? AND ATTR_NAME = ?")) {
      ps.setString(1, type.toUpperCase());
      ps.setString(2, attr);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  private static int count(String s) {
    int n = 0;
    boolean quote = false;
    for (char c : s.toCharArray()) {
      if (c == '\'') quote = !quote;
      else if (c == '?' && !quote) n++;
    }
    return n;
  }

  /** s split at sep outside parentheses and quotes */
  private static List<String> splitTop(String s, char sep) {
    List<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    boolean quote = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') quote = !quote;
      else if (!quote && c == '(') depth++;
      else if (!quote && c == ')') depth--;
      else if (!quote && depth == 0 && c == sep) {
        out.add(s.substring(start, i));
        start = i + 1;
      }
    }
    out.add(s.substring(start));
    return out;
  }
}
