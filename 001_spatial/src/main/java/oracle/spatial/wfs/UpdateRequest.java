/*
 * Parses a wfs:Update. It resolves and checks the typeName, splits the cache key into namespace
 * URL and name, and walks the children for Property and Filter. properties and propertyNodes grow
 * together, so index i in one matches index i in the other. The spatial collection table starts
 * empty and is keyed by feature type.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One wfs:Update of a transaction: the feature type (namespace URL and name), its properties as
 * {String path, Node wfs:Value or null}, the wfs:Property element of each (for namespace
 * resolution), the handle and the ogc:Filter element.
 */
public class UpdateRequest
{
  String typeNameNSURL;
  String typeName;
  String handle;
  Element filter;
  ArrayList properties = new ArrayList();
  ArrayList propertyNodes = new ArrayList();
  Hashtable spatialCollInfo = new Hashtable();

  public UpdateRequest() {}

  public String getTypeNameNSURL() { return typeNameNSURL; }

  public String getTypeName() { return typeName; }

  public String getHandle() { return handle; }

  /**
   * The Filter element as an Object, or null when the Update has none.
   */
  public Object getFilter() { return filter; }

  public ArrayList getProperties() { return properties; }

  public ArrayList getPropertyNodes() { return propertyNodes; }

  public Node getPropertyNode(int i) { return (Node)propertyNodes.get(i); }

  /** the filter is not answered through an XML index view */
  public boolean getIndexViewJoin() { return false; }

  public Object getIndexInfo() { return null; }

  public Object getSpatialCollInfo() { return spatialCollInfo; }

  public SpatialCollInfo getSpatialCollInfo(String ft) { return (SpatialCollInfo)spatialCollInfo.get(ft); }

  static UpdateRequest parse(Element update, WFSRequest wfsRequest) throws WFSException
  {
    UpdateRequest ur = new UpdateRequest();
    ur.handle = update.hasAttribute("handle") ? update.getAttribute("handle") : null;
    // typeName is a single trimmed name, not a list, resolved in the scope of the Update element.
    // An unknown type fails with WFS-1021 at locator typeName.
    String key = WFSProcessor.resolveTypeName(update.getAttribute("typeName").trim(), update, wfsRequest);
    if (wfsRequest.getCacheManager().getFeatureTableName(key) == null)
      throw new WFSException("WFS-1021", "typeName", "Unknown Feature Type " + update.getAttribute("typeName"), null);
    ur.typeNameNSURL = oracle.spatial.ws.cache.CacheManager.getNsUrlSegment(key);
    ur.typeName = wfsRequest.getCacheManager().getNameSegment(key);
    for (Node n = update.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      if ("Property".equals(n.getLocalName()))
      {
        String name = null;
        Node value = null;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
          // A repeated Name keeps the last one. A Value counts only when it has a child other than
          // blank text or a comment, so an empty or whitespace-only wfs:Value is stored as null.
          if ("Name".equals(c.getLocalName())) name = c.getTextContent().trim();
          else if ("Value".equals(c.getLocalName()) && WFSProcessor.getFirstNonWSChildNode(c) != null) value = c;
        }
        // A Property without a non-empty Name ends parsing with WFS-1007.
        if (name == null || name.length() == 0) WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
        ur.properties.add(new Object[]{ name, value });
        ur.propertyNodes.add(n);
      }
      else if (WFSConstants.FILTER_TAG.equals(n.getLocalName()))
        ur.filter = (Element)n;
    }
    // At least one Property is required. The filter is the last Filter child met, or null when
    // there is none.
    if (ur.properties.isEmpty()) WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
    return ur;
  }
}
