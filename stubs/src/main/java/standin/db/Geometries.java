// Stand-in database (H2): SDO_GEOMETRY values are stored in H2 GEOMETRY columns (JTS geometries
// with their SRID); this converts them to and from JGeometry (element info + ordinates).
package standin.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import oracle.spatial.geometry.JGeometry;

public final class Geometries {
  private static final GeometryFactory FACTORY = new GeometryFactory();

  private Geometries() {
  }

  public static JGeometry fromJts(Geometry g) {
    if (g == null) return null;
    int dim = hasZ(g) ? 3 : 2;
    int srid = g.getSRID();
    if (g instanceof Point) {
      Coordinate c = g.getCoordinate();
      return dim == 3 ? new JGeometry(c.x, c.y, c.getZ(), srid) : new JGeometry(c.x, c.y, srid);
    }
    List<Integer> elem = new ArrayList<>();
    List<Double> ords = new ArrayList<>();
    int type;
    if (g instanceof LineString) type = JGeometry.GTYPE_CURVE;
    else if (g instanceof Polygon) type = JGeometry.GTYPE_POLYGON;
    else if (g instanceof MultiPoint) type = JGeometry.GTYPE_MULTIPOINT;
    else if (g instanceof MultiLineString) type = JGeometry.GTYPE_MULTICURVE;
    else if (g instanceof MultiPolygon) type = JGeometry.GTYPE_MULTIPOLYGON;
    else type = JGeometry.GTYPE_COLLECTION;
    if (g instanceof MultiPoint) {
      elem.add(1);
      elem.add(1);
      elem.add(g.getNumGeometries());
      add(ords, g.getCoordinates(), dim);
    } else {
      for (int i = 0; i < g.getNumGeometries(); i++) addElement(g.getGeometryN(i), elem, ords, dim);
    }
    return new JGeometry(dim * 1000 + type, srid, elem.stream().mapToInt(Integer::intValue).toArray(),
        ords.stream().mapToDouble(Double::doubleValue).toArray());
  }

  private static void addElement(Geometry g, List<Integer> elem, List<Double> ords, int dim) {
    if (g instanceof Point) {
      triplet(elem, ords, 1, 1);
      add(ords, g.getCoordinates(), dim);
    } else if (g instanceof LineString) {
      triplet(elem, ords, 2, 1);
      add(ords, g.getCoordinates(), dim);
    } else if (g instanceof Polygon) {
      Polygon p = (Polygon) g;
      triplet(elem, ords, 1003, 1);
      add(ords, oriented(p.getExteriorRing().getCoordinates(), true), dim);
      for (int i = 0; i < p.getNumInteriorRing(); i++) {
        triplet(elem, ords, 2003, 1);
        add(ords, oriented(p.getInteriorRingN(i).getCoordinates(), false), dim);
      }
    } else {
      for (int i = 0; i < g.getNumGeometries(); i++) addElement(g.getGeometryN(i), elem, ords, dim);
    }
  }

  private static void triplet(List<Integer> elem, List<Double> ords, int etype, int interp) {
    elem.add(ords.size() + 1);
    elem.add(etype);
    elem.add(interp);
  }

  private static Coordinate[] oriented(Coordinate[] ring, boolean ccw) {
    if (Orientation.isCCW(ring) != ccw) {
      ring = ring.clone();
      java.util.Collections.reverse(java.util.Arrays.asList(ring));
    }
    return ring;
  }

  private static void add(List<Double> ords, Coordinate[] cs, int dim) {
    for (Coordinate c : cs) {
      ords.add(c.x);
      ords.add(c.y);
      if (dim == 3) ords.add(c.getZ());
    }
  }

  private static boolean hasZ(Geometry g) {
    Coordinate c = g.getCoordinate();
    return c != null && !Double.isNaN(c.getZ());
  }

  public static Geometry toJts(JGeometry j) throws SQLException {
    if (j == null) return null;
    int dim = j.getDimensions();
    Geometry g;
    double[] pt = j.getPoint();
    if (j.getElemInfo() == null || j.getElemInfo().length == 0) {
      if (pt == null) throw new SQLException("SDO_GEOMETRY without point or elements");
      g = FACTORY.createPoint(coord(pt, 0, pt.length));
    } else {
      List<Geometry> parts = elements(j.getElemInfo(), j.getOrdinatesArray(), dim);
      switch (j.getType()) {
        case JGeometry.GTYPE_POINT:
        case JGeometry.GTYPE_CURVE:
        case JGeometry.GTYPE_POLYGON:
          g = parts.get(0);
          break;
        case JGeometry.GTYPE_MULTIPOINT:
          g = FACTORY.createMultiPoint(parts.stream().flatMap(p -> points(p).stream()).toArray(Point[]::new));
          break;
        case JGeometry.GTYPE_MULTICURVE:
          g = FACTORY.createMultiLineString(parts.toArray(new LineString[0]));
          break;
        case JGeometry.GTYPE_MULTIPOLYGON:
          g = FACTORY.createMultiPolygon(parts.toArray(new Polygon[0]));
          break;
        default:
          g = FACTORY.createGeometryCollection(parts.toArray(new Geometry[0]));
      }
    }
    g.setSRID(j.getSRID());
    return g;
  }

  private static List<Point> points(Geometry g) {
    List<Point> out = new ArrayList<>();
    for (int i = 0; i < g.getNumGeometries(); i++) out.add((Point) g.getGeometryN(i));
    return out;
  }

  private static List<Geometry> elements(int[] elem, double[] ords, int dim) throws SQLException {
    List<Geometry> out = new ArrayList<>();
    LinearRing shell = null;
    List<LinearRing> holes = new ArrayList<>();
    for (int e = 0; e < elem.length; e += 3) {
      int start = elem[e] - 1;
      int end = e + 3 < elem.length ? elem[e + 3] - 1 : ords.length;
      int etype = elem[e + 1];
      int interp = elem[e + 2];
      Coordinate[] cs = coords(ords, start, end, dim);
      if (etype % 1000 == 3) {
        if (interp == 3) { // rectangle: lower-left, upper-right
          Coordinate a = cs[0], b = cs[1];
          cs = new Coordinate[] {a, new Coordinate(b.x, a.y), b, new Coordinate(a.x, b.y), a};
        } else if (interp != 1) throw new SQLException("unsupported ring interpretation " + interp);
        LinearRing ring = FACTORY.createLinearRing(cs);
        if (etype == 1003) {
          if (shell != null) out.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
          shell = ring;
          holes.clear();
        } else holes.add(ring);
        continue;
      }
      if (shell != null) {
        out.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
        shell = null;
        holes.clear();
      }
      // Points and line strings are built without looking at the interpretation. A line string of
      // circular arcs (etype 2, interpretation 2) therefore comes out as straight segments through
      // the same points, where SDO_GEOMETRY draws arcs.
      if (etype == 1)
        out.add(cs.length == 1 ? FACTORY.createPoint(cs[0]) : FACTORY.createMultiPointFromCoords(cs));
      else if (etype == 2) out.add(FACTORY.createLineString(cs));
      else throw new SQLException("unsupported element type " + etype);
    }
    if (shell != null) out.add(FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0])));
    return out;
  }

  private static Coordinate[] coords(double[] o, int start, int end, int dim) {
    Coordinate[] cs = new Coordinate[(end - start) / dim];
    for (int i = 0; i < cs.length; i++) cs[i] = coord(o, start + i * dim, dim);
    return cs;
  }

  private static Coordinate coord(double[] o, int at, int dim) {
    return dim >= 3 ? new Coordinate(o[at], o[at + 1], o[at + 2]) : new Coordinate(o[at], o[at + 1]);
  }
}
