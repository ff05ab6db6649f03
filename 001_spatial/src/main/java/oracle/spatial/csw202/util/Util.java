/*
 * Adds CSW helpers to the WCS Util: an all-empty check for string arrays, response writing with
 * the CSW discovery schema location, and conversion of a spatial filter's GML element into a
 * JGeometry, with bad input reported as InvalidParameterValue.
 */
package oracle.spatial.csw202.util;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wfs.GMLGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A collection of utility methods of the CSW 2.0.2 service; close, isEmpty and the marshalling
 * are the WCS service's.
 */
public class Util extends oracle.spatial.wcs.util.Util
{
  private static final String GML = "http://www.opengis.net/gml";

  /** True when every entry is empty. */
  public static boolean isEmptyArray(String[] arr)
  {
    // A null or zero-length array counts as empty; isEmpty decides each entry.
    if (arr != null)
      for (String s : arr)
        if (!isEmpty(s))
          return false;
    return true;
  }

  public static void writeResponse(CSWResponse response, XMLStreamWriter sw)
  {
    // The location pairs the CSW 2.0.2 namespace with the discovery schema, in the
    // namespace-then-URL form of xsi:schemaLocation.
    writeResponse(response, Constants.CSW_2_0_2 + " http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd", sw);
  }

  /**
   * Turns the GML geometry of a spatial filter into a JGeometry whose SRID is the one its srsName
   * names (0 without one); GML 2 and GML 3 are both read.
   */
  public static JGeometry generateGeometry(Node gml, boolean isGML3) throws OWSException
  {
    // Only an element in the GML namespace is accepted; anything else fails with its node name as
    // locator, or an empty locator for null.
    if (!(gml instanceof Element) || !GML.equals(gml.getNamespaceURI()))
      throw ExceptionHandler.getOWSException("A GML geometry is expected in the spatial operator",
          ExceptionHandler.Exception.InvalidParameterValue, gml == null ? "" : gml.getNodeName());
    try {
      // The SRID comes from the srsName attribute of the outer element only.
      return GMLGeometry.toJGeometry(gml, GMLGeometry.srid(((Element) gml).getAttribute("srsName")));
    } catch (DataException | RuntimeException ex) {
      throw ExceptionHandler.getOWSException("Invalid GML geometry: " + ex.getMessage(),
          ExceptionHandler.Exception.InvalidParameterValue, gml.getLocalName());
    }
  }
}
