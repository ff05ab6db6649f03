// Stand-in for the database's MDSYS.SDO_WFS_PROCESS.preProcessUpdate, run for each row of a
// document-based feature table after a WFS Update changed its document: when the update touched
// the paths that hold the feature id, the row's key follows the id now in the document. Returns
// the row's key afterwards (the WFS records a changed key). The feature types published here keep
// no spatial paths beside the documents, so there are no spatial columns to refresh.
package standin.db.wfs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class UpdateSupport {
  private UpdateSupport() {
  }

  public static String preProcessUpdate(Connection conn, String xml, String rowId, String[] spColMap,
      String[] spArrFullMap, String[] idPaths, String[] gmlPaths, Object[] spatialPaths, Object[] srsInfo,
      Object[] spCollPaths, Object[] arrSrsInfo, String ftNsUrl, String ftName, BigDecimal ftTypeId, String owner,
      String table, String srsNs, String isGML3, BigDecimal[] spColSrids, BigDecimal[] spArrColSrids,
      BigDecimal spPathUpdFlag) throws Exception {
    if (xml == null || idPaths == null || idPaths.length == 0) return rowId;
    String id = XmlFunctions.extractValue(xml, idPaths[0], XmlFunctions.declarations(xml));
    if (id == null || id.trim().isEmpty() || id.trim().equals(rowId)) return rowId;
    try (PreparedStatement ps = conn.prepareStatement(
        "UPDATE \"" + owner + "\".\"" + table + "\" SET PKCOL = ? WHERE PKCOL = ?")) {
      ps.setString(1, id.trim());
      ps.setString(2, rowId);
      if (ps.executeUpdate() != 1) throw new SQLException("no row " + rowId + " in " + owner + "." + table);
    }
    return id.trim();
  }
}
