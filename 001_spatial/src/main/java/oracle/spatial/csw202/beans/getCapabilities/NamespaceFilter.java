/*
 * Sits between a SAX parser and its content handler. When addNamespace is set, the document gets a
 * default-prefix mapping to namespaceUri and every element start and end is reported in
 * namespaceUri, while local names, qualified names and attributes pass through unchanged;
 * otherwise every event passes through untouched.
 */
package oracle.spatial.csw202.beans.getCapabilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter that puts every element into one namespace, so that configuration fragments
 * written without a namespace unmarshal into the namespace-bound beans.
 */
public class NamespaceFilter extends XMLFilterImpl
{
  private final String namespaceUri;
  private final boolean addNamespace;

  public NamespaceFilter(String namespaceUri, boolean addNamespace)
  {
    this.namespaceUri = namespaceUri;
    this.addNamespace = addNamespace;
  }

  @Override
  public void startDocument() throws SAXException
  {
    super.startDocument();
    if (addNamespace)
      super.startPrefixMapping("", namespaceUri);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    // Start and end apply the same rule, so each pair reports matching URIs.
    super.startElement(addNamespace ? namespaceUri : uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    super.endElement(addNamespace ? namespaceUri : uri, localName, qName);
  }
}
