// Stand-in for the database's spatial operators and SDO_GEOM functions that the WFS filters use
// (SDO_RELATE, SDO_ANYINTERACT, SDO_FILTER, SDO_WITHIN_DISTANCE, SDO_GEOM.RELATE,
// SDO_GEOM.WITHIN_DISTANCE): the stand-in stores geometries as JTS geometries (H2 GEOMETRY), tested here for real.
// Masks follow the database's nine-intersection names; distances are planar, in the data's units.
package standin.db.wfs;

import java.util.Locale;

import org.locationtech.jts.geom.Geometry;

public final class SpatialOps {
  private SpatialOps() {
  }

  /** 'TRUE' when the two geometries stand in one of the relations the mask names ("mask=A+B"). */
  public static String sdoRelate(Geometry a, Geometry b, String params) {
    if (a == null || b == null) return "FALSE";
    String mask = param(params, "mask");
    if (mask == null) throw new IllegalArgumentException("SDO_RELATE needs a mask: " + params);
    for (String m : mask.split("\\+"))
      if (relate(a, b, m.trim())) return "TRUE";
    return "FALSE";
  }

  public static String sdoAnyInteract(Geometry a, Geometry b) {
    return a != null && b != null && a.intersects(b) ? "TRUE" : "FALSE";
  }

  /** The primary filter: the envelopes interact. */
  public static String sdoFilter(Geometry a, Geometry b) {
    return a != null && b != null && a.getEnvelopeInternal().intersects(b.getEnvelopeInternal()) ? "TRUE"
        : "FALSE";
  }

  /** params "distance=D [unit=U]"; units are taken as the data's own. */
  public static String sdoWithinDistance(Geometry a, Geometry b, String params) {
    String d = param(params, "distance");
    if (d == null) throw new IllegalArgumentException("SDO_WITHIN_DISTANCE needs a distance: " + params);
    return a != null && b != null && a.isWithinDistance(b, Double.parseDouble(d)) ? "TRUE" : "FALSE";
  }

  /** SDO_GEOM.RELATE(a, mask, b, tol): the mask when it holds, else 'FALSE'. */
  public static String geomRelate(Geometry a, String mask, Geometry b, double tol) {
    if (a == null || b == null) return null;
    for (String m : mask.split("\\+"))
      if (relate(a, b, m.trim())) return mask.toUpperCase(Locale.ROOT);
    return "FALSE";
  }

  /** SDO_GEOM.WITHIN_DISTANCE(a, dist, b, tol): 'TRUE' or 'FALSE'. */
  public static String geomWithinDistance(Geometry a, double dist, Geometry b, double tol) {
    if (a == null || b == null) return null;
    return a.isWithinDistance(b, dist + tol) ? "TRUE" : "FALSE";
  }

  static boolean relate(Geometry a, Geometry b, String mask) {
    switch (mask.toUpperCase(Locale.ROOT)) {
      case "ANYINTERACT": return a.intersects(b);
      case "DISJOINT": return a.disjoint(b);
      case "EQUAL": return a.equalsTopo(b);
      case "TOUCH": return a.touches(b);
      case "INSIDE": return a.relate(b, "TFF*FF***");
      case "COVEREDBY": return a.coveredBy(b) && !a.relate(b, "TFF*FF***") && !a.equalsTopo(b);
      case "CONTAINS": return b.relate(a, "TFF*FF***");
      case "COVERS": return a.covers(b) && !b.relate(a, "TFF*FF***") && !a.equalsTopo(b);
      case "ON": return a.relate(b, "FTFF*F***");
      case "OVERLAPBDYDISJOINT": return a.relate(b, "T*T***T**") && !a.getBoundary().intersects(b.getBoundary())
          && !a.within(b) && !b.within(a);
      case "OVERLAPBDYINTERSECT": return a.relate(b, "T*T***T**") && a.getBoundary().intersects(b.getBoundary());
      default: throw new IllegalArgumentException("unknown mask " + mask);
    }
  }

  private static String param(String params, String name) {
    if (params == null) return null;
    for (String kv : params.trim().split("\\s+")) {
      int eq = kv.indexOf('=');
      if (eq > 0 && kv.substring(0, eq).equalsIgnoreCase(name)) return kv.substring(eq + 1);
    }
    return null;
  }

}
