/*
 * Holds a GetFeature result document and an envelope that addToBBox grows. The first call fixes
 * the number of dimensions, the SRID and the SRS namespace. Later calls only widen the box within
 * the dimensions they share with it.
 */
package oracle.spatial.wfs;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The answer to a GetFeature request: the feature collection document, and the envelope of the
 * returned geometries (all minimums then all maximums) with its SRID, SRS namespace and number
 * of dimensions.
 */
public class GetFeatureResponse
{
  XMLDocument doc;
  double[] bbox;
  String srid;
  String srsNS;
  /**
   * Stays 2 until the first addToBBox sets it from its dims argument.
   */
  int dimensions = 2;

  public GetFeatureResponse() {}

  public XMLDocument getXMLDocument() { return doc; }

  public void setXMLDocument(XMLDocument doc) { this.doc = doc; }

  public double[] getBBox() { return bbox; }

  public String getSRID() { return srid; }

  public String getSRSNS() { return srsNS; }

  public int getDimensions() { return dimensions; }

  public boolean hasUpdatedBBox() { return bbox != null; }

  /** widens the envelope by the given minimums and maximums (dims values each) */
  void addToBBox(double[] min, double[] max, int dims, String srid, String srsNS)
  {
    if (bbox == null)
    {
      dimensions = dims;
      bbox = new double[2 * dims];
      for (int i = 0; i < dims; i++) { bbox[i] = min[i]; bbox[dims + i] = max[i]; }
      // Only the first call's SRID and SRS namespace are kept; later calls never change them.
      this.srid = srid;
      this.srsNS = srsNS;
      return;
    }
    // With a 2D box [0, 0, 10, 10], min [-5, 2] and max [4, 20] widen it to [-5, 0, 10, 20]. A 3D
    // input to a 2D box updates only the first two axes, and a 2D input to a 3D box leaves the
    // third axis as it was.
    int d = Math.min(dims, dimensions);
    for (int i = 0; i < d; i++)
    {
      bbox[i] = Math.min(bbox[i], min[i]);
      bbox[dimensions + i] = Math.max(bbox[dimensions + i], max[i]);
    }
  }
}
