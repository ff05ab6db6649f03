/*
 * Reading walks a GML element tree recursively, collecting element-info triplets and ordinates in
 * one instance's lists and deriving the geometry type code from the elements met. Each toJGeometry
 * call uses a fresh instance, so these lists never carry over between geometries. Writing goes the
 * other way: the element info of a JGeometry is split into points, lines and polygons with their
 * holes. Each is written as a GML element, and they are wrapped in a Multi collection when there
 * is more than one. The ordinates' minimum and maximum per dimension are collected for the caller.
 */
package oracle.spatial.wfs;

import java.math.BigDecimal;
import java.util.ArrayList;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns GML 2 / GML 3.1.1 geometries into spatial geometries (element info and ordinates) and
 * back: points, line strings, polygons with holes, boxes/envelopes and their multi forms.
 */
public class GMLGeometry
{
  /**
   * Flat list of triplets (1-based offset into ords, etype, interpretation), one triplet per
   * point, line or ring read.
   */
  private final ArrayList<Integer> elemInfo = new ArrayList<Integer>();
  private final ArrayList<Double> ords = new ArrayList<Double>();
  /**
   * Overwritten by every readCoords call, so the gtype takes the dimension of the last coordinates
   * read; 2 until any are read.
   */
  private int dims = 2;

  private GMLGeometry() {}

  /** reads a GML geometry element; srid 0 when srsName names none */
  public static JGeometry toJGeometry(Node geom, int srid) throws DataException
  {
    GMLGeometry g = new GMLGeometry();
    int type = g.read((Element)geom);
    double[] o = new double[g.ords.size()];
    for (int i = 0; i < o.length; i++) o[i] = g.ords.get(i);
    int[] e = new int[g.elemInfo.size()];
    for (int i = 0; i < e.length; i++) e[i] = g.elemInfo.get(i);
    // The gtype is dimension times 1000 plus the type from read: a 3D polygon gives 3003, a 2D
    // MultiSurface of polygons gives 2007.
    return new JGeometry(g.dims * 1000 + type, srid, e, o);
  }

  /** the SRID a srsName names: the number after the last ':' ("EPSG:4326", "urn:...:EPSG::4326", "SDO:8307") */
  public static int srid(String srsName)
  {
    if (srsName == null || srsName.trim().length() == 0) return 0;
    String s = srsName.trim();
    // A fragment form such as "…epsg.xml#4326" keeps only the text after '#', before the ':' step
    // is applied.
    if (s.indexOf('#') > -1) s = s.substring(s.lastIndexOf('#') + 1);
    s = s.substring(s.lastIndexOf(':') + 1);
    try
    {
      // Whatever follows the last ':' must be an integer: "EPSG:4326" gives 4326, while
      // "EPSG:WGS84" falls through to 0.
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /**
   * Returns the type code: 1 point, 2 line, 3 polygon, 5, 6 or 7 for a collection of one kind, 4
   * for a mixed collection.
   */
  private int read(Element e) throws DataException
  {
    String n = e.getLocalName();
    if (n.equals("Point"))
    {
      add(1, 1, readCoords(e));
      return 1;
    }
    if (n.equals("LineString") || n.equals("LinearRing") || n.equals("Curve"))
    {
      // The offset is one past the ordinates already collected, so a second line after a
      // 4-ordinate line starts at offset 5.
      add(1 + ords.size(), 2, readCoords(e));
      return 2;
    }
    if (n.equals("Polygon") || n.equals("Surface"))
    {
      readPolygon(e);
      return 3;
    }
    if (n.equals("Box") || n.equals("Envelope"))
    {
      double[] c = readCoords(e);
      // Exactly two corners are needed: 4 numbers in 2D, 6 in 3D.
      if (c.length != 2 * dims) throw new DataException("A " + n + " needs two corners");
      add(1 + ords.size(), 1003, c);
      // add always writes interpretation 1, so the last triplet entry is replaced by 3, which
      // marks an optimized rectangle given by its two corners.
      elemInfo.set(elemInfo.size() - 1, 3);
      return 3;
    }
    if (n.startsWith("Multi") || n.equals("CompositeSurface") || n.equals("CompositeCurve"))
    {
      int type = 0;
      for (Element m : children(e))
      {
        // Only member wrappers are read (pointMember, surfaceMembers and so on); other children
        // such as names or descriptions are skipped.
        if (!m.getLocalName().endsWith("Member") && !m.getLocalName().endsWith("Members")) continue;
        for (Element part : children(m))
        {
          int t = read(part);
          // The first member's type is kept while all members agree; one different member makes it
          // 4. Points, then a line, give 4.
          type = type == 0 || type == t ? t : 4;
        }
      }
      if (type == 0) throw new DataException("Empty " + n);
      return type == 4 ? 4 : type + 4;
    }
    throw new DataException("Unsupported GML geometry " + e.getNodeName());
  }

  private void readPolygon(Element e) throws DataException
  {
    // Stays true only while no exterior boundary has been seen; each ring's etype is 1003 for
    // exterior boundaries and 2003 for interior ones.
    boolean outer = true;
    for (Element b : children(e))
    {
      String bn = b.getLocalName();
      if (!(bn.equals("outerBoundaryIs") || bn.equals("exterior") || bn.equals("innerBoundaryIs") || bn.equals("interior")))
        continue;
      boolean ext = bn.equals("outerBoundaryIs") || bn.equals("exterior");
      for (Element ring : children(b))
        add(1 + ords.size(), ext ? 1003 : 2003, readCoords(ring));
      outer = outer && !ext;
    }
    if (outer) throw new DataException("Polygon without exterior");
  }

  private void add(int offset, int etype, double[] c) throws DataException
  {
    // Rejects empty coordinate lists here, because readCoords accepts an element with no
    // coordinate children.
    if (c.length == 0) throw new DataException("Geometry without coordinates");
    elemInfo.add(offset);
    elemInfo.add(etype);
    // Interpretation 1 means straight line segments between the positions.
    elemInfo.add(1);
    for (double d : c) ords.add(d);
  }

  /** coordinates of gml:coordinates, gml:coord, gml:pos, gml:posList, lowerCorner/upperCorner */
  private double[] readCoords(Element e) throws DataException
  {
    ArrayList<Double> out = new ArrayList<Double>();
    // The element's own srsDimension is the fallback for a posList child that has none.
    String dimAttr = e.getAttribute("srsDimension");
    for (Element c : children(e))
    {
      String n = c.getLocalName();
      String text = c.getTextContent().trim();
      if (n.equals("coordinates"))
      {
        String cs = c.hasAttribute("cs") ? c.getAttribute("cs") : ",";
        String ts = c.hasAttribute("ts") ? c.getAttribute("ts") : " ";
        // When ts is the default space, tuples are split on any run of whitespace: "1,2 3,4" gives
        // tuples "1,2" and "3,4", dims 2 and ordinates 1, 2, 3, 4.
        for (String tuple : text.split(ts.equals(" ") ? "\\s+" : java.util.regex.Pattern.quote(ts)))
        {
          String[] parts = tuple.trim().split(java.util.regex.Pattern.quote(cs));
          // Set from each tuple, so the last tuple decides dims for the check below.
          dims = parts.length;
          for (String p : parts) out.add(num(p));
        }
      }
      else if (n.equals("coord"))
      {
        int d = 0;
        for (Element xyz : children(c)) { out.add(num(xyz.getTextContent())); d++; }
        dims = d;
      }
      else if (n.equals("pos") || n.equals("lowerCorner") || n.equals("upperCorner"))
      {
        String[] parts = text.split("\\s+");
        dims = parts.length;
        for (String p : parts) out.add(num(p));
      }
      else if (n.equals("posList"))
      {
        String d = c.hasAttribute("srsDimension") ? c.getAttribute("srsDimension") : dimAttr;
        // Without any srsDimension a posList is taken as 2D; "1 2 3 4 5 6" with srsDimension 3
        // gives two 3D positions.
        dims = d.length() > 0 ? Integer.parseInt(d.trim()) : 2;
        for (String p : text.split("\\s+")) out.add(num(p));
      }
      else if (n.equals("pointProperty") || n.equals("pointRep"))
      {
        // Nested points are read recursively and their ordinates appended in order; each call also
        // resets dims.
        for (Element p : children(c)) for (double v : readCoords(p)) out.add(v);
      }
      else if (n.equals("exterior") || n.equals("outerBoundaryIs") || n.equals("LinearRing") || n.equals("segments")
               || n.equals("LineStringSegment") || n.equals("PolygonPatch") || n.equals("patches"))
      {
        // Descends through ring and GML 3 curve or surface wrappers (Curve, segments,
        // LineStringSegment, posList) until the coordinate elements are reached.
        for (double v : readCoords(c)) out.add(v);
      }
    }
    // The ordinate count must be a whole number of positions: 5 numbers in 2D are rejected, as is
    // any dimension outside 1 to 3.
    if (dims < 1 || dims > 3 || out.size() % dims != 0) throw new DataException("Bad GML coordinates in " + e.getNodeName());
    double[] r = new double[out.size()];
    for (int i = 0; i < r.length; i++) r[i] = out.get(i);
    return r;
  }

  private static double num(String s) throws DataException
  {
    try
    {
      return Double.parseDouble(s.trim());
    }
    catch (NumberFormatException e)
    {
      throw new DataException("Bad GML coordinate " + s);
    }
  }

  /**
   * Element children only, in document order; text, whitespace and comment nodes are skipped.
   */
  static ArrayList<Element> children(Element e)
  {
    ArrayList<Element> r = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE) r.add((Element)n);
    return r;
  }

  // ---------------------------------------------------------------- writing

  /**
   * Writes the geometry as GML 2 (gml3 false) or GML 3.1.1; srsName goes on the outer element
   * when not null. Fills minMax (2 x dims: minimums then maximums) when given.
   */
  public static XMLElement toGML(XMLDocument doc, JGeometry g, boolean gml3, String srsName, double[][] minMax)
  {
    int dims = g.getDimensions();
    int gtype = g.getType();
    double[] o = g.getOrdinatesArray();
    int[] ei = g.getElemInfo();
    if ((ei == null || ei.length == 0) && g.getPoint() != null)
    {
      o = g.getPoint();
      if (o.length > dims) o = java.util.Arrays.copyOf(o, dims);
      ei = new int[]{ 1, 1, 1 };
      gtype = 1;
    }
    ArrayList<Object[]> parts = new ArrayList<Object[]>(); // {kind "P"|"L"|"A", ArrayList<double[]> rings}
    for (int i = 0; i < ei.length; i += 3)
    {
      // Each element spans from its own 1-based offset to the next element's offset, or to the
      // end: element info {1,1003,1, 11,2003,1} over 20 ordinates gives an outer ring of indexes 0
      // to 9 and a hole of 10 to 19.
      int start = ei[i] - 1;
      int end = i + 3 < ei.length ? ei[i + 3] - 1 : o.length;
      int etype = ei[i + 1];
      int interp = ei[i + 2];
      double[] c = java.util.Arrays.copyOfRange(o, start, end);
      if (etype % 1000 == 3 && interp == 3 && dims == 2)
        c = new double[]{ c[0], c[1], c[2], c[1], c[2], c[3], c[0], c[3], c[0], c[1] };
      // Widened before parts are formed, so the bounds include holes and every point of a cluster.
      if (minMax != null) widen(minMax, c, dims);
      if (etype == 1 && interp > 1)
        for (int p = 0; p < c.length; p += dims) parts.add(new Object[]{ "P", list(java.util.Arrays.copyOfRange(c, p, p + dims)) });
      else if (etype == 1) parts.add(new Object[]{ "P", list(c) });
      else if (etype == 2) parts.add(new Object[]{ "L", list(c) });
      else if (etype == 1003) parts.add(new Object[]{ "A", list(c) });
      else if (etype == 2003 && !parts.isEmpty()) ((ArrayList<double[]>)parts.get(parts.size() - 1)[1]).add(c);
    }
    XMLElement root;
    // Only a single part of a non-collection gtype is written bare, so a multipolygon with one
    // polygon still becomes a MultiPolygon or MultiSurface.
    if (parts.size() == 1 && gtype < 4)
      root = part(doc, parts.get(0), dims, gml3);
    else
    {
      boolean allP = true, allL = true, allA = true;
      for (Object[] p : parts) { allP &= p[0].equals("P"); allL &= p[0].equals("L"); allA &= p[0].equals("A"); }
      String coll = allP ? "MultiPoint" : allL ? (gml3 ? "MultiCurve" : "MultiLineString")
                    : allA ? (gml3 ? "MultiSurface" : "MultiPolygon") : "MultiGeometry";
      String member = allP ? "pointMember" : allL ? (gml3 ? "curveMember" : "lineStringMember")
                      : allA ? (gml3 ? "surfaceMember" : "polygonMember") : "geometryMember";
      root = el(doc, coll);
      for (Object[] p : parts) el(doc, root, member).appendChild(part(doc, p, dims, gml3));
    }
    // The srsName goes on the outermost element only, never on collection members.
    if (srsName != null) root.setAttribute("srsName", srsName);
    return root;
  }

  private static ArrayList<double[]> list(double[] c)
  {
    ArrayList<double[]> l = new ArrayList<double[]>();
    l.add(c);
    return l;
  }

  private static void widen(double[][] minMax, double[] c, int dims)
  {
    // minMax[0] holds minimums and minMax[1] maximums per dimension; a trailing incomplete
    // position is skipped by the loop bound.
    for (int p = 0; p + dims <= c.length; p += dims)
      for (int d = 0; d < dims; d++)
      {
        minMax[0][d] = Math.min(minMax[0][d], c[p + d]);
        minMax[1][d] = Math.max(minMax[1][d], c[p + d]);
      }
  }

  private static XMLElement part(XMLDocument doc, Object[] p, int dims, boolean gml3)
  {
    ArrayList<double[]> rings = (ArrayList<double[]>)p[1];
    if (p[0].equals("P"))
    {
      XMLElement pt = el(doc, "Point");
      coords(doc, pt, rings.get(0), dims, gml3, "pos");
      return pt;
    }
    if (p[0].equals("L"))
    {
      XMLElement ls = el(doc, "LineString");
      coords(doc, ls, rings.get(0), dims, gml3, "posList");
      return ls;
    }
    XMLElement poly = el(doc, "Polygon");
    for (int r = 0; r < rings.size(); r++)
    {
      // The first ring is written as the exterior, every later one as an interior.
      String b = r == 0 ? (gml3 ? "exterior" : "outerBoundaryIs") : (gml3 ? "interior" : "innerBoundaryIs");
      coords(doc, el(doc, el(doc, poly, b), "LinearRing"), rings.get(r), dims, gml3, "posList");
    }
    return poly;
  }

  private static void coords(XMLDocument doc, XMLElement parent, double[] c, int dims, boolean gml3, String gml3Tag)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < c.length; i++)
    {
      // GML 3 separates every value by a space; GML 2 puts commas inside a tuple and spaces
      // between tuples: 1, 2, 3, 4 in 2D gives "1 2 3 4" or "1,2 3,4".
      if (i > 0) sb.append(gml3 || i % dims != 0 ? (gml3 ? " " : ",") : " ");
      sb.append(fmt(c[i]));
    }
    XMLElement e = el(doc, parent, gml3 ? gml3Tag : "coordinates");
    if (!gml3)
    {
      e.setAttribute("decimal", ".");
      e.setAttribute("cs", ",");
      e.setAttribute("ts", " ");
    }
    else if (gml3Tag.equals("posList") && dims != 2)
      e.setAttribute("srsDimension", String.valueOf(dims));
    e.appendChild(doc.createTextNode(sb.toString()));
  }

  static String fmt(double d)
  {
    // NaN and infinities are written as Java spells them, since BigDecimal.valueOf cannot
    // represent them.
    if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
    // Plain decimal text without an exponent and without trailing zeros: 10.0 gives "10" and
    // 1.0E-7 gives "0.0000001".
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }

  private static XMLElement el(XMLDocument doc, String local)
  {
    return (XMLElement)doc.createElementNS(CacheConstants.GML_URL, "gml:" + local);
  }

  private static XMLElement el(XMLDocument doc, XMLElement parent, String local)
  {
    XMLElement e = el(doc, local);
    parent.appendChild(e);
    return e;
  }
}
