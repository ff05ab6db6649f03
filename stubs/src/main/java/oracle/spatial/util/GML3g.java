// Stand-in for the spatial library's oracle.spatial.util.GML3g: the GML 3 axis-order rule. A
// geographic coordinate system of the EPSG catalogue (not a legacy number) is written latitude
// first when the settings ask to follow the coordinate system's axis order.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.geometry.DataException;

public final class GML3g {
  private GML3g() {
  }

  /** 1 when x and y are to be swapped for srid, else 0; considerOrdering 0 never swaps. */
  public static int reverseAxisOrder(int considerOrdering, int srid, Connection conn)
      throws DataException, SQLException {
    if (considerOrdering == 0) return 0;
    try (PreparedStatement ps = conn.prepareStatement(
        "select COORD_REF_SYS_KIND, IS_LEGACY from MDSYS.SDO_COORD_REF_SYS where SRID = ?")) {
      ps.setInt(1, srid);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) throw new DataException("unknown SRID " + srid);
        return rs.getString(1).startsWith("GEOGRAPHIC") && !"TRUE".equalsIgnoreCase(rs.getString(2)) ? 1 : 0;
      }
    }
  }
}
