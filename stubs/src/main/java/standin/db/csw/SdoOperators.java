// Stand-in for the database's spatial operators that only the CSW filters use (SDO_EQUAL,
// SDO_OVERLAPBDYDISJOINT, SDO_OVERLAPS, SDO_TOUCH) on the JTS geometries of the stand-in database.
// SDO_ANYINTERACT and SDO_RELATE come with the WFS stand-in (standin.db.wfs.SpatialOps).
package standin.db.csw;

import org.locationtech.jts.geom.Geometry;

public final class SdoOperators {

  private SdoOperators() {
  }

  private static String truth(boolean b) {
    return b ? "TRUE" : "FALSE";
  }

  public static String sdoEqual(Geometry a, Geometry b) {
    return truth(a != null && b != null && a.equalsTopo(b));
  }

  /** The interiors meet, each reaches outside the other, and the boundaries do not meet. */
  public static String sdoOverlapBdyDisjoint(Geometry a, Geometry b) {
    return truth(a != null && b != null && a.relate(b, "T*T*F*T**"));
  }

  public static String sdoOverlaps(Geometry a, Geometry b) {
    return truth(a != null && b != null && a.overlaps(b));
  }

  public static String sdoTouch(Geometry a, Geometry b) {
    return truth(a != null && b != null && a.touches(b));
  }
}
