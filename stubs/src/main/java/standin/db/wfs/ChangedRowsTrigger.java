// Stand-in for the database's row trigger on a document-based WFS feature table: every row an
// UPDATE changes gets its row id written to MDSYS.WFS_TRG_TABLE_TEMP$, which the WFS reads after
// the update (to refresh its cache) and then empties.
package standin.db.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

public class ChangedRowsTrigger implements Trigger {
  private String table;
  private final List<String> keys = new ArrayList<>();
  private final List<Integer> keyIndexes = new ArrayList<>();

  @Override
  public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type)
      throws SQLException {
    table = "\"" + schema + "\".\"" + tableName + "\"";
    List<String> columns = new ArrayList<>();
    try (ResultSet rs = conn.getMetaData().getColumns(null, schema, tableName, null)) {
      while (rs.next()) columns.add(rs.getString("COLUMN_NAME"));
    }
    try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, schema, tableName)) {
      while (rs.next()) {
        keys.add(rs.getString("COLUMN_NAME"));
        keyIndexes.add(columns.indexOf(rs.getString("COLUMN_NAME")));
      }
    }
    // Unlike Oracle, where every row has a ROWID, this stub finds the changed row through its
    // primary key, so it cannot be used on a table that has none.
    if (keys.isEmpty()) throw new SQLException(table + " has no primary key");
  }

  @Override
  public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
    insert(conn, "INSERT INTO MDSYS.WFS_TRG_TABLE_TEMP$ (R) SELECT t._ROWID_ FROM %s WHERE", newRow);
  }

  /** Runs the insert (%s: the table, alias t), its end followed by the row's key; binds first, then the key values. */
  void insert(Connection conn, String insert, Object[] row, Object... first) throws SQLException {
    StringBuilder where = new StringBuilder();
    for (String k : keys) where.append(where.length() > 0 ? " AND t.\"" : " t.\"").append(k).append("\" = ?");
    try (PreparedStatement ps = conn.prepareStatement(String.format(insert, table + " t") + where)) {
      for (int i = 0; i < first.length; i++) ps.setObject(i + 1, first[i]);
      for (int i = 0; i < keyIndexes.size(); i++) ps.setObject(first.length + i + 1, row[keyIndexes.get(i)]);
      ps.executeUpdate();
    }
  }
}
