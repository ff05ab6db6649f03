// Stand-in for the spatial library's oracle.spatial.geometry.JGeometry: the Java form of an
// SDO_GEOMETRY value (gtype, srid, optional point, element info and ordinates), converted to and
// from the oracle.sql.STRUCT the stand-in database hands out.
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JGeometry {
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;
  public static final int GTYPE_COLLECTION = 4;
  public static final int GTYPE_MULTIPOINT = 5;
  public static final int GTYPE_MULTICURVE = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;

  public static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";
  public static final String SDO_POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
  public static final String SDO_ELEM_INFO_ARRAY = "MDSYS.SDO_ELEM_INFO_ARRAY";
  public static final String SDO_ORDINATE_ARRAY = "MDSYS.SDO_ORDINATE_ARRAY";

  private final int gtype; // full SDO_GTYPE, e.g. 2001
  private int srid;
  private final double[] point; // x, y[, z] or null
  private final int[] elemInfo;
  private final double[] ordinates;

  /** gtype: full SDO_GTYPE (dimension * 1000 + type). */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
    this(gtype, srid, null, elemInfo, ordinates);
  }

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /** A 2-D point held in SDO_POINT. */
  public JGeometry(double x, double y, int srid) {
    this(2001, srid, new double[] {x, y}, null, null);
  }

  /** A 3-D point held in SDO_POINT. */
  public JGeometry(double x, double y, double z, int srid) {
    this(3001, srid, new double[] {x, y, z}, null, null);
  }

  /** An optimized rectangle (etype 1003, interpretation 3). */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
    this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
  }

  public static JGeometry createPoint(double[] coord, int dim, int srid) {
    return new JGeometry(dim * 1000 + GTYPE_POINT, srid, null, new int[] {1, 1, 1}, coord.clone());
  }

  /** Type of the geometry: one of the GTYPE_ constants. */
  public int getType() {
    return gtype % 100;
  }

  public int getSRID() {
    return srid;
  }

  public void setSRID(int srid) {
    this.srid = srid;
  }

  public int getDimensions() {
    return gtype / 1000 == 0 ? 2 : gtype / 1000;
  }

  public boolean isPoint() {
    return getType() == GTYPE_POINT;
  }

  public double[] getPoint() {
    if (point != null) return point.clone();
    if (isPoint() && ordinates != null) return ordinates.clone();
    return null;
  }

  public int[] getElemInfo() {
    return elemInfo;
  }

  public double[] getOrdinatesArray() {
    return ordinates;
  }

  /** minX, minY, maxX, maxY over all ordinates (and the point). */
  public double[] getMBR() {
    // This always returns four values, from x and y only, even for 3-D geometries. For those, the
    // library's JGeometry returns six: minimum and then maximum x, y and z.
    int dim = getDimensions();
    double[] c = ordinates != null ? ordinates : point;
    double[] mbr = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int i = 0; c != null && i + 1 < c.length; i += dim) {
      mbr[0] = Math.min(mbr[0], c[i]);
      mbr[1] = Math.min(mbr[1], c[i + 1]);
      mbr[2] = Math.max(mbr[2], c[i]);
      mbr[3] = Math.max(mbr[3], c[i + 1]);
    }
    return mbr;
  }

  public String toStringFull() {
    return "JGeometry (gtype=" + gtype + ", srid=" + srid + ", point=(" + (point == null ? "null" : Arrays.toString(point))
        + "), elemInfo=" + Arrays.toString(elemInfo) + ", ordinates=" + Arrays.toString(ordinates) + ")";
  }

  @Override
  public String toString() {
    return toStringFull();
  }

  public static JGeometry load(STRUCT struct) throws SQLException {
    return loadJS(struct);
  }

  /** Reads an SDO_GEOMETRY object value; null stays null. */
  public static JGeometry loadJS(Struct struct) throws SQLException {
    if (struct == null) return null;
    Object[] a = struct.getAttributes();
    if (a.length != 5) throw new SQLException("not an SDO_GEOMETRY: " + struct.getSQLTypeName());
    int gtype = ((Number) a[0]).intValue();
    int srid = a[1] == null ? 0 : ((Number) a[1]).intValue();
    double[] point = null;
    if (a[2] != null) {
      Object[] p = ((Struct) a[2]).getAttributes();
      point = p[2] == null ? new double[] {num(p[0]), num(p[1])} : new double[] {num(p[0]), num(p[1]), num(p[2])};
    }
    double[] o = doubles(a[4]);
    int[] e = null;
    if (a[3] != null) {
      double[] d = doubles(a[3]);
      e = new int[d.length];
      for (int i = 0; i < d.length; i++) e[i] = (int) d[i];
    }
    return new JGeometry(gtype, srid, point, e, o);
  }

  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
    if (geom == null) return null;
    Object point = null;
    if (geom.point != null)
      point = new STRUCT(new StructDescriptor(SDO_POINT_TYPE), conn, new Object[] {geom.point[0], geom.point[1],
          geom.point.length > 2 ? (Object) geom.point[2] : null});
    Object elem = geom.elemInfo == null ? null
        : new ARRAY(new ArrayDescriptor(SDO_ELEM_INFO_ARRAY), conn, geom.elemInfo);
    Object ords = geom.ordinates == null ? null
        : new ARRAY(new ArrayDescriptor(SDO_ORDINATE_ARRAY), conn, geom.ordinates);
    return new STRUCT(new StructDescriptor(SDO_GEOMETRY), conn,
        new Object[] {geom.gtype, geom.srid == 0 ? null : (Object) geom.srid, point, elem, ords});
  }

  public static Object storeJS(JGeometry geom, Connection conn) throws SQLException {
    return store(geom, conn);
  }

  private static double num(Object o) {
    return o == null ? Double.NaN : ((Number) o).doubleValue();
  }

  private static double[] doubles(Object array) throws SQLException {
    if (array == null) return null;
    Object[] v = (Object[]) ((Array) array).getArray();
    double[] d = new double[v.length];
    for (int i = 0; i < d.length; i++)
      d[i] = v[i] instanceof Number ? ((Number) v[i]).doubleValue() : new BigDecimal(v[i].toString()).doubleValue();
    return d;
  }
}
