/*
 * Parses a transaction root into attribute and namespace lists, handle, version, LockId and the
 * operation elements. It does not check which kinds of operations they are; TransactionProcess
 * rejects everything except wfs:Update.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A wfs:Transaction: root attributes {name, value}, namespaces {prefix, uri} ("xmlns" for the
 * default one), handle, LockId and the operation elements in document order.
 */
public class TransactionRequest
{
  ArrayList rootAttrs = new ArrayList();
  ArrayList nsList = new ArrayList();
  ArrayList operations = new ArrayList();
  String handle;
  String lockId;
  String version;

  public TransactionRequest() {}

  public ArrayList getRootAttrs() { return rootAttrs; }

  public ArrayList getNSList() { return nsList; }

  public String getHandle() { return handle; }

  public String getLockId() { return lockId; }

  public String getVersion() { return version; }

  /** wfs:Insert, wfs:Update, wfs:Delete and wfs:Native elements, in order */
  public ArrayList getOperations() { return operations; }

  static TransactionRequest parse(Element root)
  {
    TransactionRequest tr = new TransactionRequest();
    NamedNodeMap attrs = root.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node a = attrs.item(i);
      tr.rootAttrs.add(new String[]{ a.getNodeName(), a.getNodeValue() });
      // Every attribute, namespace declarations included, also goes into rootAttrs. A prefixed
      // declaration is stored under its local name, which is the prefix.
      if (a.getNodeName().equals("xmlns"))
        tr.nsList.add(new String[]{ "xmlns", a.getNodeValue() });
      else if (a.getNodeName().startsWith(CacheConstants.XMLNS))
        tr.nsList.add(new String[]{ a.getLocalName(), a.getNodeValue() });
    }
    tr.handle = root.hasAttribute("handle") ? root.getAttribute("handle") : null;
    // Empty when the attribute is absent; WFSProcessor.transaction overwrites it with the resolved
    // version.
    tr.version = root.getAttribute("version");
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      // Only element children count. LockId is matched by local name and trimmed, and the last one
      // wins. Every other element becomes an operation, whatever its name.
      if ("LockId".equals(n.getLocalName())) tr.lockId = n.getTextContent().trim();
      else tr.operations.add(n);
    }
    return tr;
  }
}
