// Stand-in for the database's spatial operators and SDO_GEOM functions that the WFS filters use
// (SDO_RELATE, SDO_ANYINTERACT, SDO_FILTER, SDO_WITHIN_DISTANCE, SDO_GEOM.RELATE,
// SDO_GEOM.WITHIN_DISTANCE): the stand-in stores geometries as JTS geometries (H2 GEOMETRY), tested here for real.
// Masks follow the database's nine-intersection names. Distances on geodetic data (a geographic
// SRID of MDSYS.SDO_COORD_REF_SYS) are measured on the earth, as the great circle between the
// nearest points, in metres unless a unit is named; on other data they are planar, in the data's
// unit (metres for the projected systems here, which a named unit converts).
package standin.db.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

public final class SpatialOps {
  private static final double EARTH_RADIUS = 6371008.8;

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

  /** params "distance=D [unit=U]". */
  public static String sdoWithinDistance(Connection conn, Geometry a, Geometry b, String params) throws SQLException {
    String d = param(params, "distance");
    if (d == null) throw new IllegalArgumentException("SDO_WITHIN_DISTANCE needs a distance: " + params);
    return a != null && b != null && distance(conn, a, b, param(params, "unit")) <= Double.parseDouble(d) ? "TRUE"
        : "FALSE";
  }

  /** SDO_GEOM.RELATE(a, mask, b, tol): the mask when it holds, else 'FALSE'. */
  public static String geomRelate(Geometry a, String mask, Geometry b, double tol) {
    if (a == null || b == null) return null;
    // Here tol is ignored, so relations are decided exactly, while the database's SDO_GEOM.RELATE
    // counts points closer than the tolerance as one; the DETERMINE mask, which the database
    // answers with the relation's name, reaches relate's default and throws.
    for (String m : mask.split("\\+"))
      if (relate(a, b, m.trim())) return mask.toUpperCase(Locale.ROOT);
    return "FALSE";
  }

  /** SDO_GEOM.WITHIN_DISTANCE(a, dist, b, tol [, 'unit=U']): 'TRUE' or 'FALSE'; tol does not widen dist. */
  public static String geomWithinDistance(Connection conn, Geometry a, double dist, Geometry b, double tol)
      throws SQLException {
    return geomWithinDistance(conn, a, dist, b, tol, null);
  }

  public static String geomWithinDistance(Connection conn, Geometry a, double dist, Geometry b, double tol,
      String units) throws SQLException {
    if (a == null || b == null) return null;
    return distance(conn, a, b, param(units, "unit")) <= dist ? "TRUE" : "FALSE";
  }

  /** The distance of a and b in the unit named (null: metres on geodetic data, else the data's own). */
  private static double distance(Connection conn, Geometry a, Geometry b, String unit) throws SQLException {
    double metres = unit == null ? 1 : metres(unit);
    if (!geodetic(conn, a.getSRID() != 0 ? a.getSRID() : b.getSRID())) return a.distance(b) / metres;
    Coordinate[] p = DistanceOp.nearestPoints(a, b);
    double dLat = Math.toRadians(p[1].y - p[0].y), dLon = Math.toRadians(p[1].x - p[0].x);
    // The great circle is taken on a sphere of EARTH_RADIUS metres, whereas the database measures
    // geodetic distances on the ellipsoid of the data's datum, so results differ slightly.
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(p[0].y)) * Math.cos(Math.toRadians(p[1].y)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))) / metres;
  }

  private static boolean geodetic(Connection conn, int srid) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(
        "select 1 from MDSYS.SDO_COORD_REF_SYS where SRID = ? and COORD_REF_SYS_KIND like 'GEOGRAPHIC%'")) {
      ps.setInt(1, srid);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /** metres in a unit of the database's distance units */
  private static double metres(String unit) {
    // Only these seven names are known here; other distance units that the database accepts throw
    // here.
    switch (unit.toUpperCase(Locale.ROOT)) {
      case "M": return 1;
      case "KM": return 1000;
      case "CM": return 0.01;
      case "MM": return 0.001;
      case "MILE": return 1609.344;
      case "NAUT_MILE": return 1852;
      case "FOOT": return 0.3048;
      default: throw new IllegalArgumentException("unknown distance unit " + unit);
    }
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
