// Stand-in for the database's MDSYS.SDO_WFS_PROCESS.preProcessUpdate, run for each row of a
// document-based feature table after a WFS Update changed its document: it refreshes the row's
// id and spatial columns from the paths that hold them, and returns the row's key afterwards (the
// WFS records a changed key). The feature types published here keep no id paths and no spatial
// paths beside the documents, so there is nothing to refresh and the row keeps its key.
package standin.db.wfs;

import java.math.BigDecimal;
import java.sql.Connection;

public final class UpdateSupport {
  private UpdateSupport() {
  }

  public static String preProcessUpdate(Connection conn, String xml, String rowId, String[] spColMap,
      String[] spArrFullMap, String[] idPaths, String[] gmlPaths, Object[] spatialPaths, Object[] srsInfo,
      Object[] spCollPaths, Object[] arrSrsInfo, String ftNsUrl, String ftName, BigDecimal ftTypeId, String owner,
      String table, String srsNs, String isGML3, BigDecimal[] spColSrids, BigDecimal[] spArrColSrids,
      BigDecimal spPathUpdFlag) {
    // Every argument but rowId is ignored, conn included, so no statement runs.
    return rowId;
  }
}
