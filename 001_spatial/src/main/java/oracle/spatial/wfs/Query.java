/*
 * Holds one parsed query. GetFeatureRequest.parse fills the package-private fields directly, and
 * the getters return those same lists, not copies, so changes made through them are seen by every
 * holder.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * One wfs:Query of a GetFeature request: the feature types asked (keys nsURL + NS_SEP + name),
 * the property names to return (empty for all), the srsName and the ogc:Filter element, if any.
 */
public class Query
{
  ArrayList typeNames = new ArrayList();
  ArrayList propertyNames = new ArrayList();
  String srsName;
  String handle;
  Element filter;

  public Query() {}

  public ArrayList getTypeNames() { return typeNames; }

  public ArrayList getPropertyNames() { return propertyNames; }

  public String getSrsName() { return srsName; }

  public String getHandle() { return handle; }

  public Element getFilter() { return filter; }
}
