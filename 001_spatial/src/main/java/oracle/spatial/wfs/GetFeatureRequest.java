/*
 * Turns a GetFeature root element into attribute and namespace lists, scalar settings and one
 * Query per wfs:Query child. parse reads the root attributes first, then each Query's typeName
 * list and its PropertyName and Filter children. When a Query has no Filter, parse falls back to a
 * FeatureId filter it generates from featureId. The getters return the same lists that parse
 * filled. A request with no query at all fails with WFS-1021.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A GetFeature (or GetFeatureWithLock) request: its root attributes, namespaces and queries.
 * 1.0.0 names the returned properties with ogc:PropertyName, 1.1.0 with wfs:PropertyName; both
 * are read by local name. Each query's typeName is resolved against the namespaces in scope of
 * the wfs:Query element and must be a published feature type (WFS-1021 otherwise).
 */
public class GetFeatureRequest
{
  /**
   * One Query per wfs:Query child, in document order.
   */
  ArrayList queries = new ArrayList();
  /**
   * {prefix, uri} pairs; the default namespace declaration is stored under the key xmlns.
   */
  ArrayList nsList = new ArrayList();
  /**
   * {name, value} of every root attribute, namespace declarations included.
   */
  ArrayList rootAttrs = new ArrayList();
  /**
   * WFSProcessor.getFeature overwrites this with the resolved version after parsing, so an absent
   * attribute ends up as DEFAULT_VERSION.
   */
  String version;
  String outputFormat;
  String handle;
  int maxFeatures = -1;

  public GetFeatureRequest() {}

  public ArrayList getQueries() { return queries; }

  public ArrayList getNSList() { return nsList; }

  public ArrayList getRootAttrs() { return rootAttrs; }

  public String getVersion() { return version; }

  public String getOutputFormat() { return outputFormat; }

  public String getHandle() { return handle; }

  /** -1 when the request sets no maxFeatures */
  public int getMaxFeatures() { return maxFeatures; }

  /**
   * Reads the request root. featureId attributes (the key-value form's FEATUREID, carried on the
   * root or on a Query) become a FeatureId filter of the query.
   */
  static GetFeatureRequest parse(Element root, WFSRequest wfsRequest) throws WFSException
  {
    GetFeatureRequest gfr = new GetFeatureRequest();
    NamedNodeMap attrs = root.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node a = attrs.item(i);
      gfr.rootAttrs.add(new String[]{ a.getNodeName(), a.getNodeValue() });
      if (a.getNodeName().equals("xmlns"))
        gfr.nsList.add(new String[]{ "xmlns", a.getNodeValue() });
      else if (a.getNodeName().startsWith(CacheConstants.XMLNS))
        gfr.nsList.add(new String[]{ a.getLocalName(), a.getNodeValue() });
    }
    gfr.version = root.getAttribute("version");
    gfr.outputFormat = root.getAttribute("outputFormat");
    // handle is null when the attribute is absent. version and outputFormat are then empty
    // strings, as getAttribute returns.
    gfr.handle = root.hasAttribute("handle") ? root.getAttribute("handle") : null;
    String max = root.getAttribute("maxFeatures");
    // The value abc fails to parse, and -3 parses but is negative; both end in WFS-1066 at locator
    // maxFeatures. An absent or empty attribute leaves maxFeatures at -1.
    if (max.length() > 0)
    {
      try
      {
        gfr.maxFeatures = Integer.parseInt(max.trim());
      }
      catch (NumberFormatException e)
      {
        WFSProcessor.throwWFSException("maxFeatures", "WFS-1066", e);
      }
      if (gfr.maxFeatures < 0) WFSProcessor.throwWFSException("maxFeatures", "WFS-1066", null);
    }
    CacheManager cm = wfsRequest.getCacheManager();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      // Only element children whose local name is the query tag count; any other child of the root
      // is skipped.
      if (n.getNodeType() != Node.ELEMENT_NODE || !WFSConstants.QUERY_TAG.equals(n.getLocalName())) continue;
      Element q = (Element)n;
      Query query = new Query();
      query.handle = q.hasAttribute("handle") ? q.getAttribute("handle") : null;
      query.srsName = q.hasAttribute("srsName") ? q.getAttribute("srsName") : null;
      String tn = q.getAttribute("typeName");
      // An absent or blank typeName fails with WFS-1021 and an empty locator.
      if (tn.trim().length() == 0) WFSProcessor.throwWFSException(wfsRequest, "WFS-1021", null);
      // Names are split on runs of whitespace and commas, so app:A, app:B yields two keys. Each
      // key is resolved in the scope of the Query element and must have a feature table.
      for (String name : tn.trim().split("[\\s,]+"))
      {
        String key = WFSProcessor.resolveTypeName(name, q, wfsRequest);
        if (cm.getFeatureTableName(key) == null)
          throw new WFSException("WFS-1021", "typeName", "Unknown Feature Type " + name, null);
        query.typeNames.add(key);
      }
      for (Node c = q.getFirstChild(); c != null; c = c.getNextSibling())
      {
        if (c.getNodeType() != Node.ELEMENT_NODE) continue;
        // PropertyName is matched by local name, so both the ogc and wfs forms are taken. A later
        // Filter child replaces an earlier one.
        if ("PropertyName".equals(c.getLocalName()))
          query.propertyNames.add(c.getTextContent().trim());
        else if (WFSConstants.FILTER_TAG.equals(c.getLocalName()))
          query.filter = (Element)c;
      }
      // A featureId on the Query wins over the root's, even when it is empty, so an empty Query
      // attribute hides the root's list. The ids are used only when the Query has no Filter.
      String fids = q.hasAttribute("featureId") ? q.getAttribute("featureId") : root.getAttribute("featureId");
      if (query.filter == null && fids.trim().length() > 0)
        query.filter = featureIdFilter(root, fids);
      gfr.queries.add(query);
    }
    if (gfr.queries.isEmpty()) WFSProcessor.throwWFSException(wfsRequest, "WFS-1021", null);
    return gfr;
  }

  /**
   * Ids a,b or a b give an ogc:Filter with two ogc:FeatureId children, with fid a and fid b. The
   * filter is created in the request's document but is not inserted into its tree.
   */
  private static Element featureIdFilter(Element root, String fids)
  {
    String ogc = "http://www.opengis.net/ogc";
    Element filter = root.getOwnerDocument().createElementNS(ogc, "ogc:Filter");
    for (String fid : fids.trim().split("[\\s,]+"))
    {
      Element f = root.getOwnerDocument().createElementNS(ogc, "ogc:FeatureId");
      f.setAttribute("fid", fid);
      filter.appendChild(f);
    }
    return filter;
  }
}
