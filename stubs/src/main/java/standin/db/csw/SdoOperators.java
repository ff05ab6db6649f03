// Stand-in for the database's spatial operators that only the CSW filters use (SDO_EQUAL,
// SDO_OVERLAPBDYDISJOINT, SDO_OVERLAPS, SDO_TOUCH): each is SDO_RELATE with its mask, which the
// WFS stand-in (standin.db.wfs.SpatialOps) carries out, as it does SDO_ANYINTERACT and SDO_RELATE.
package standin.db.csw;

import org.locationtech.jts.geom.Geometry;

import standin.db.wfs.SpatialOps;

public final class SdoOperators {

  private SdoOperators() {
  }

  public static String sdoEqual(Geometry a, Geometry b) {
    return SpatialOps.sdoRelate(a, b, "mask=EQUAL");
  }

  public static String sdoOverlapBdyDisjoint(Geometry a, Geometry b) {
    return SpatialOps.sdoRelate(a, b, "mask=OVERLAPBDYDISJOINT");
  }

  public static String sdoOverlaps(Geometry a, Geometry b) {
    return SpatialOps.sdoRelate(a, b, "mask=OVERLAPBDYDISJOINT+OVERLAPBDYINTERSECT");
  }

  public static String sdoTouch(Geometry a, Geometry b) {
    return SpatialOps.sdoRelate(a, b, "mask=TOUCH");
  }
}
