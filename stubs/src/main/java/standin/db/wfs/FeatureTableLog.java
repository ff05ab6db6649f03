// Stand-in for the change logging of a feature table registered with SDO_WFS_LOCK: row triggers
// (made by SdoWfsLock.registerFeatureTable, dropped by unregisterFeatureTable) that write, for
// each inserted, updated or deleted row, one row per feature type published on the table to
// MDSYS.WFS_featureTableUpdated$ with the row's id as its row list. The WFS cache sync thread reads
// that log. A delete is logged before the row goes, while its row id can still be read.
package standin.db.wfs;

import java.sql.Connection;
import java.sql.SQLException;

public class FeatureTableLog extends ChangedRowsTrigger {
  private String dataPointer;

  @Override
  public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type)
      throws SQLException {
    super.init(conn, schema, trigger, tableName, before, type);
    dataPointer = schema + "." + tableName;
  }

  @Override
  public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
    insert(conn, "INSERT INTO MDSYS.WFS_FEATURETABLEUPDATED$ (FEATURETYPENSURL, FEATURETYPENAME, UPDATETS, ROWLIST)"
        + " SELECT f.NAMESPACEURL, f.FEATURETYPENAME, LOCALTIMESTAMP, ARRAY[t._ROWID_] FROM MDSYS.WFS_FEATURETYPE$ f, %s"
        + " WHERE upper(f.DATAPOINTER) = ? AND", newRow == null ? oldRow : newRow, dataPointer);
  }
}
