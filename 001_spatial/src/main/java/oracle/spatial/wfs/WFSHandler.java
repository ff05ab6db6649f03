/*
 * Entry point that routes WFS requests, either plain or wrapped in a SOAP 1.1 envelope, to
 * WFSProcessor. makeSpatialRequest loads the cache on first use, taking a connection from the
 * configured admin data source. It unwraps the SOAP body, processes the request with the caller's
 * admin connection, and rewraps the result, where processResponse turns an ExceptionReport into a
 * SOAP fault. canHandle accepts the same two request shapes. getElement skips non-element nodes
 * for both paths.
 */
package oracle.spatial.wfs;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSHandler implements SpatialWSHandler
 {
  private static final Logger logger =
    Logger.getLogger(WFSHandler.class.getName());
  /**
   * Property naming the admin data source. It is used to open the cache-loading connection and is
   * also returned by getConnectionJndiName.
   */
  private static final String  PROP_CONNECTION_NAME= "WFS_ADMIN_CONN_NAME";
  /**
   * Returns the processed response, or an S:Envelope element when the request came wrapped in
   * SOAP. Any exception is logged at SEVERE and yields null.
   */
  public Element makeSpatialRequest(Element request, ConnectionAuthenticator connAuth, OracleConnection adminConnection, Hashtable extraInfo) throws RemoteException
   {
    org.w3c.dom.Element response = null;
    logger.finest("Enter function makeSpatialRequest(...)");

    try
     {
      String cacheID = WSProperties.getProperty("WFS_CACHE_ID");
      logger.log(Level.FINEST,"cache ID is {0}", cacheID);

      // Values from extraInfo are cast to String; a missing key yields null.
      String baseURIPrefix = (String)extraInfo.get("SERVICE_URI_PREFIX");
      String baseGETURI = (String)extraInfo.get("WFS_GET_URI_PATTERN");
      String basePOSTURI = (String)extraInfo.get("SERVICE_URI_PATTERN");

      logger.log(Level.FINEST, "urlPrefix : {0}" , baseURIPrefix);
      logger.log(Level.FINEST, "getbaseURI : {0}" , baseGETURI);
      logger.log(Level.FINEST, "postbaseURI: {0}" , basePOSTURI);

      // load the cache on first use
      CacheManager cache = CacheLoader.getCache(cacheID);
      if (cache == null)
       {
        String adminConnName = WSProperties.getProperty(PROP_CONNECTION_NAME);
        // Takes the first data source returned for the admin connection name.
        OracleConnection cacheConnection = JDBCAdapter.getOracleConnection(
          CacheLoader.getConnection(JDBCAdapter.getDataSource(new String[]{adminConnName})[0]));
        try
         {
          CacheLoader.load(cacheID, cacheConnection);
         }
        finally
         {
          // load keeps the connection only when it loads the cache; one it did not keep is closed
          if (CacheLoader.getCacheConnection(cacheID) != cacheConnection)
            JDBCAdapter.closeOracleConnection(cacheConnection);
         }
        // Fetched again after loading, because the earlier lookup returned null.
        cache = CacheLoader.getCache(cacheID);
       }

      // unwrap the WFS request from a SOAP envelope
      boolean isSOAP = false;
      if (request.getNamespaceURI().equals(WFSConstants.SOAP_1_1_ENV_NS))
       {
        isSOAP = true;
        NodeList body = request.getElementsByTagNameNS(WFSConstants.SOAP_1_1_ENV_NS,
          WFSConstants.BODY_LOCAL_NAME);
        // The first element child of the first SOAP Body, skipping text such as whitespace,
        // becomes the request.
        request = (Element)getElement(body.item(0).getFirstChild());
       }
      // Processing uses the caller's adminConnection, not the connection used to load the cache.
      response = (XMLElement)WFSProcessor.processWFSRequest((XMLElement) request, adminConnection, cache, baseURIPrefix, baseGETURI, basePOSTURI);
      if (isSOAP)
       {
        // wrap the response in a SOAP envelope
        Document oDoc = response.getOwnerDocument();
        // The envelope is created in the response's owner document, so the response can be
        // appended without importing it. The envelope element is returned on its own, not attached
        // as the document root.
        Element envelope = oDoc.createElementNS(WFSConstants.SOAP_1_1_ENV_NS,
          WFSConstants.ENVELOPE_ELEMENT);
        Element body = oDoc.createElementNS(WFSConstants.SOAP_1_1_ENV_NS,
          WFSConstants.BODY_ELEMENT);
        envelope.appendChild(body);
        body.appendChild(processResponse(response));
        response = (XMLElement) envelope;
       }
      return response;
     } //end try
    catch (Exception e)
     {
      logger.log(Level.SEVERE, e.getMessage(), e);      
     }
    return null;
   }

  /**
   * Throws IllegalStateException for null input. An element whose local name is ExceptionReport,
   * compared ignoring case, is wrapped in an S:Fault with faultcode S:Server, a fixed faultstring,
   * and a detail holding the report. Any other element is returned unchanged.
   */
  public static Element processResponse(Element dom)
   {
    if (dom == null)
     {
      throw new IllegalStateException();
     }
    org.w3c.dom.Document oDoc = dom.getOwnerDocument();

    if (dom.getNodeType() == Node.DOCUMENT_NODE)
     {
      dom = (Element)getElement(dom.getFirstChild());
     }
    
    // an exception report is turned into a SOAP fault
    if (dom.getLocalName().equalsIgnoreCase(WFSConstants.EXCEPTION_REPORT))
     {
      Element fault = oDoc.createElementNS(WFSConstants.SOAP_1_1_ENV_NS,
        WFSConstants.FAULT_ELEMENT);
      // faultcode, faultstring and detail are created without a namespace, as SOAP 1.1 expects for
      // fault child elements.
      Element faultcode = oDoc.createElement(WFSConstants.FAULTCODE);
      faultcode.appendChild(oDoc.createTextNode(WFSConstants.QUALIFIED_SERVER));
      fault.appendChild(faultcode);
      Element faultstring = oDoc.createElement(WFSConstants.FAULTSTRING);
      faultstring.appendChild(oDoc.createTextNode(WFSConstants.FAULTSTRING_CONTENT));
      fault.appendChild(faultstring);
      Element detail = oDoc.createElement(WFSConstants.DETAIL);
      // Appending moves the report node under detail.
      detail.appendChild(dom);
      fault.appendChild(detail);
      dom = fault;
     }
    return dom;
   }  
  /**
   * Returns false when neither accepted shape matches, including a SOAP envelope with no Body or
   * with a Body holding no element.
   */
  public boolean canHandle(Element request)
   {
    if (request.getNamespaceURI().equals(WFSConstants.WFS_NS))
     {
      return true;
     }
    else if (request.getNamespaceURI().equals(WFSConstants.SOAP_1_1_ENV_NS))
     {
      Node bodyElem = request.getElementsByTagNameNS(WFSConstants.SOAP_1_1_ENV_NS,
        WFSConstants.BODY_LOCAL_NAME).item(0);
      if(bodyElem != null)
       {
        Node bodyChild = getElement(bodyElem.getFirstChild());
        // Calling equals on the constant tolerates a body child with a null namespace.
        if (bodyChild != null && WFSConstants.WFS_NS.equals(bodyChild.getNamespaceURI()))
         {
          return true;
         }
       }
     }
    return false;
   }

  /**
   * Returns n itself if it is an element, otherwise its first following element sibling, or null
   * when there is none.
   */
  private static Node getElement(Node n)
   {
    while (n != null)
     {
      if (n.getNodeType() == Node.ELEMENT_NODE)
       {
        break;
       }
      n = n.getNextSibling();
     }
    return n;
   }  
  public String getName()
   {
    return "WFS";
   }

  public String getVersion()
   {
    return "1.0";
   }

  public String getConnectionJndiName()
   {
    // Reads the same property that makeSpatialRequest uses to find the data source for loading the
    // cache.
    return WSProperties.getProperty(PROP_CONNECTION_NAME);
   }
 }
