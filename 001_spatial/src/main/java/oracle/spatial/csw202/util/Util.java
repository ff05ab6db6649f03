package oracle.spatial.csw202.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A collection of utility methods of the CSW 2.0.2 service; close and isEmpty are the WCS service's.
 */
public class Util extends oracle.spatial.wcs.util.Util
{
  private static Logger logger = Logger.getLogger(Util.class.getName());

  private static final String GML = "http://www.opengis.net/gml";

  /** One JAXBContext per response class, built once. */
  private static Map<String, JAXBContext> contextMap = new HashMap<String, JAXBContext>();

  /** True when every entry is empty. */
  public static boolean isEmptyArray(String[] arr)
  {
    if (arr != null)
      for (String s : arr)
        if (!isEmpty(s))
          return false;
    return true;
  }

  public static void writeResponse(CSWResponse response, XMLStreamWriter sw)
  {
    try {
      JAXBContext context;
      synchronized (contextMap) {
        context = contextMap.get(response.getClass().getName());
        if (context == null) {
          context = JAXBContext.newInstance(response.getClass());
          contextMap.put(response.getClass().getName(), context);
        }
      }
      Marshaller marshaller = context.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_SCHEMA_LOCATION,
          Constants.CSW_2_0_2 + " http://schemas.opengis.net/csw/2.0.2/CSW-discovery.xsd");
      // the writer has already started the document
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      marshaller.marshal(response, sw);
    } catch (JAXBException e) {
      logger.log(Level.SEVERE, "Error marshaling response", e);
    }
  }

  /**
   * Turns a GML geometry of a spatial filter (gml:Envelope, gml:Box, gml:Polygon, gml:Point) into
   * a JGeometry whose SRID comes from the number at the end of srsName (0 without one).
   */
  public static JGeometry generateGeometry(Node gml, boolean isGML3) throws OWSException
  {
    if (!(gml instanceof Element) || !GML.equals(gml.getNamespaceURI()))
      throw ExceptionHandler.getOWSException("A GML geometry is expected in the spatial operator",
          ExceptionHandler.Exception.InvalidParameterValue, gml == null ? "" : gml.getNodeName());
    Element e = (Element) gml;
    int srid = getSrid(e.getAttribute("srsName"));
    String name = e.getLocalName();
    try {
      if ("Envelope".equals(name) || "Box".equals(name)) {
        double[] c = coordinates(e);
        if (c.length != 4)
          throw new IllegalArgumentException("two corners expected");
        return new JGeometry(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.max(c[0], c[2]),
            Math.max(c[1], c[3]), srid);
      } else if ("Point".equals(name)) {
        double[] c = coordinates(e);
        if (c.length != 2)
          throw new IllegalArgumentException("one position expected");
        return new JGeometry(c[0], c[1], srid);
      } else if ("Polygon".equals(name)) {
        Element exterior = firstChild(e, isGML3 ? "exterior" : "outerBoundaryIs");
        if (exterior == null)
          exterior = firstChild(e, isGML3 ? "outerBoundaryIs" : "exterior");
        double[] c = coordinates(firstChild(exterior, "LinearRing"));
        if (c.length < 8)
          throw new IllegalArgumentException("a closed ring is expected");
        return JGeometry.createLinearPolygon(c, 2, srid);
      }
    } catch (RuntimeException ex) {
      throw ExceptionHandler.getOWSException("Invalid GML geometry: " + ex.getMessage(),
          ExceptionHandler.Exception.InvalidParameterValue, name);
    }
    throw ExceptionHandler.getOWSException("Unsupported GML geometry",
        ExceptionHandler.Exception.InvalidParameterValue, name);
  }

  private static int getSrid(String srsName)
  {
    int end = srsName.length();
    int start = end;
    while (start > 0 && Character.isDigit(srsName.charAt(start - 1)))
      start--;
    return start < end ? Integer.parseInt(srsName.substring(start, end)) : 0;
  }

  private static Element firstChild(Element parent, String localName)
  {
    if (parent != null)
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && localName.equals(n.getLocalName()))
          return (Element) n;
    return null;
  }

  /**
   * The ordinates of lowerCorner/upperCorner, pos, posList, coordinates or coord children, in
   * document order.
   */
  private static double[] coordinates(Element e)
  {
    List<Double> values = new ArrayList<Double>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element))
        continue;
      String name = n.getLocalName();
      String text = n.getTextContent().trim();
      if ("lowerCorner".equals(name) || "upperCorner".equals(name) || "pos".equals(name)
          || "posList".equals(name) || "coordinates".equals(name)) {
        for (String s : text.split("[\\s,]+"))
          if (s.length() > 0)
            values.add(Double.valueOf(s));
      } else if ("coord".equals(name)) {
        values.add(Double.valueOf(firstChild((Element) n, "X").getTextContent().trim()));
        values.add(Double.valueOf(firstChild((Element) n, "Y").getTextContent().trim()));
      }
    }
    double[] result = new double[values.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = values.get(i);
    return result;
  }
}
