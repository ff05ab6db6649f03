// Stand-in for the database package SDO_CSW_PROCESS (function ISROWIDIN) that the CSW 2.0.0 cache
// sync thread calls, as a Java function of the stand-in database.
package standin.db.csw;

public final class SdoCswProcess {

  private SdoCswProcess() {
  }

  /** 1 when the row id is one of the list's, else 0. */
  public static int isRowIdIn(String rowId, String[] rowIds) {
    if (rowId == null || rowIds == null) return 0;
    for (String r : rowIds)
      if (rowId.equals(r)) return 1;
    return 0;
  }
}
