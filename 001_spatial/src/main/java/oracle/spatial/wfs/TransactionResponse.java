/*
 * Builds the response element for a transaction outcome from status, handle, error details and
 * totals. Callers set fields through the setters and addUpdated, then call toXML with the request
 * version. Each toXML call creates a fresh document.
 */
package oracle.spatial.wfs;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Outcome of a wfs:Transaction: status, handle, the locator and message of a failed operation
 * and the totals; writes wfs:TransactionResponse (1.1.0) or wfs:WFS_TransactionResponse (1.0.0).
 */
public class TransactionResponse
{
  boolean statusSuccess = true;
  String handle;
  String errorLocator;
  String message;
  int totalInserted;
  int totalUpdated;
  int totalDeleted;

  public TransactionResponse() {}

  public void setStatusSuccess(boolean s) { statusSuccess = s; }

  public void setHandle(String handle) { this.handle = handle; }

  public String getHandle() { return handle; }

  public void setErrorLocator(String locator) { errorLocator = locator; }

  public void setMessage(String message) { this.message = message; }

  public String getMessage() { return message; }

  public void addUpdated(int n) { totalUpdated += n; }

  XMLElement toXML(String version)
  {
    XMLDocument doc = new XMLDocument();
    String wfs = CacheConstants.WFS_URL;
    // Only exactly 1.0.0 gets the 1.0 form. Any other value, null included, produces the 1.1.0
    // response.
    boolean v10 = "1.0.0".equals(version);
    XMLElement root = (XMLElement)doc.createElementNS(wfs, v10 ? "wfs:WFS_TransactionResponse" : "wfs:TransactionResponse");
    // The wfs prefix is declared on the root, so every child created under it has its prefix bound
    // at the top of the output.
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs", wfs);
    root.setAttribute("version", v10 ? "1.0.0" : "1.1.0");
    doc.appendChild(root);
    if (v10)
    {
      XMLElement result = add(doc, root, "wfs:TransactionResult", null);
      if (handle != null) result.setAttribute("handle", handle);
      // Status holds a single empty child element, either wfs:SUCCESS or wfs:FAILED.
      add(doc, add(doc, result, "wfs:Status", null), statusSuccess ? "wfs:SUCCESS" : "wfs:FAILED", null);
      // Locator and Message are written only on failure, and only when they were set.
      if (!statusSuccess && errorLocator != null) add(doc, result, "wfs:Locator", errorLocator);
      if (!statusSuccess && message != null) add(doc, result, "wfs:Message", message);
    }
    else
    {
      // The 1.1.0 summary always lists all three totals. Only totalUpdated can change, through
      // addUpdated, so inserted and deleted stay 0.
      XMLElement summary = add(doc, root, "wfs:TransactionSummary", null);
      add(doc, summary, "wfs:totalInserted", String.valueOf(totalInserted));
      add(doc, summary, "wfs:totalUpdated", String.valueOf(totalUpdated));
      add(doc, summary, "wfs:totalDeleted", String.valueOf(totalDeleted));
      // A failed transaction adds one wfs:Action under wfs:TransactionResults, with the locator as
      // an attribute and the message as a child.
      if (!statusSuccess)
      {
        XMLElement action = add(doc, add(doc, root, "wfs:TransactionResults", null), "wfs:Action", null);
        if (errorLocator != null) action.setAttribute("locator", errorLocator);
        if (message != null) add(doc, action, "wfs:Message", message);
      }
    }
    return root;
  }

  private static XMLElement add(XMLDocument doc, XMLElement parent, String qName, String text)
  {
    // Each new element is appended last, so the order of add calls is the element order. A null
    // text leaves the element empty.
    XMLElement e = (XMLElement)doc.createElementNS(CacheConstants.WFS_URL, qName);
    if (text != null) e.appendChild(doc.createTextNode(text));
    parent.appendChild(e);
    return e;
  }
}
