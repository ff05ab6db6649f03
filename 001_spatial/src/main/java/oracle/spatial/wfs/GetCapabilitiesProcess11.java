/*
 * Fills a WFS 1.1 capabilities template in place from cached feature type data and the service's
 * base URIs. parsing_template lowercases the first "HTTP" in each base URI and stamps the root's
 * updateSequence from the server. It points the contact OnlineResource and every DCP Get and Post
 * element at the matching URI, and rebuilds the first wfs:FeatureTypeList. That rebuild strips the
 * list's old wfs:FeatureType children through removeChildren, then appends a deep copy of each
 * cached 1.1.0 feature description and declares its namespace prefix on the root. isNotWSNode is
 * the shared filter that lets removeChildren and removeTextChildren pass over whitespace-only text
 * and comments.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCapabilitiesProcess11 extends GetCapabilitiesProcess {

    private static final Logger logger = Logger.getLogger(GetCapabilitiesProcess11.class.getName());

    /**
     * Only hands the request, connection and result to the superclass; this subclass keeps no
     * instance state of its own.
     */
    public GetCapabilitiesProcess11(WFSRequest req, 
               Connection conn, 
               WFSResult res) 
	       throws WFSException 
    {
    	    super(req, conn, res);

    }

    /**
     * Rewrites capabilities in place and returns it, or returns null when it is null. A null URI
     * leaves the template's URLs as they are. Being static synchronized, calls are serialized on
     * the class, across all instances.
     */
    protected synchronized static XMLDocument parsing_template(Connection conn, 
                      CacheManager ce, 
                      XMLDocument capabilities, 
                      String getbaseURI, 
                      String postbaseURI) 
                      throws SQLException, XSLException, IOException, Exception
    {
	    	int HTTP_idx = getbaseURI == null ? -1 : getbaseURI.indexOf("HTTP");	
	    	logger.log(Level.FINEST, "getbaseURI: {0}",getbaseURI);
	    	logger.log(Level.FINEST, "HTTP_idx in getbaseURI: {0}",HTTP_idx);
	    	if(HTTP_idx >= 0){
	    		getbaseURI = getbaseURI.substring(0, HTTP_idx) + 
	    		"http" + getbaseURI.substring(HTTP_idx+4);
	    		logger.log(Level.FINEST, "modified getbaseURI: {0}",getbaseURI);
	    	}

	    	// Same first-match rewrite for the POST URI; HTTP_idx is reused because the GET index
	    	// is no longer needed.
	    	HTTP_idx = postbaseURI == null ? -1 : postbaseURI.indexOf("HTTP");
	    	logger.log(Level.FINEST, "postbaseURI: {0}",postbaseURI);
	    	logger.log(Level.FINEST, "HTTP_idx in postbaseURI: {0}",HTTP_idx);
	    	if(HTTP_idx >= 0){
	    		postbaseURI = postbaseURI.substring(0, HTTP_idx) + 
	    		"http" + postbaseURI.substring(HTTP_idx+4);
	    		logger.log(Level.FINEST, "modified postbaseURI: {0}",postbaseURI);
	    	}

        if(capabilities != null) {
	      logger.log(Level.FINEST, "generating Capabilities Info for WFS 1.1");

	      // The key enumeration is taken once here and each key's row is fetched again from the
	      // table inside the loop; Hashtable enumeration order, not insertion order, decides the
	      // order of the FeatureType entries in the output.
	      Enumeration ftKeys=ce.getFeatureTypeTable().keys();
	
	      XMLElement target = (XMLElement)capabilities.getDocumentElement();
         if (logger.isLoggable(Level.FINEST))
             logger.log(Level.FINEST, "Printing 1: {0}",WFSUtil.convertXMLToString((XMLDocument)target.getOwnerDocument()));
	
	      // A detached element in its own scratch document; it only carries the wfs and ows prefix
	      // bindings that selectNodes uses to resolve the XPath prefixes, and it is never added to
	      // the capabilities output.
	      XMLElement wfsNSResolve = (XMLElement)((new XMLDocument()
	                                       ).createElement("wfsNSResolve"));
          if (logger.isLoggable(Level.FINEST))
              logger.log(Level.FINEST, "Printing 2: {0}",WFSUtil.convertXMLToString((XMLDocument)wfsNSResolve.getOwnerDocument()));
	
	      // namespace resolver used by the selectNodes calls below
	      String wfsNS = "xmlns:wfs";
	      String owsNS = "xmlns:ows";
	
	      wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", 
	                                  wfsNS, 
	                                  CacheConstants.WFS_URL);
	      wfsNSResolve.setAttributeNS("http://www.w3.org/2000/xmlns/", 
	                                  owsNS, 
	                                  "http://www.opengis.net/ows");

	      
	      logger.log(Level.FINEST, "updateSequence in the template before modification: {0}",
	      		target.getAttribute("updateSequence"));
	      // Whatever updateSequence the template holds is overwritten with the value read through
	      // the connection, so clients see the server's current sequence rather than the
	      // template's.
	      target.setAttribute("updateSequence",Long.toString(getUpdateSequenceFromServer(conn)));
	      
	      
          if (logger.isLoggable(Level.FINEST))
              logger.log(Level.FINEST, "Printing 3: {0}",WFSUtil.convertXMLToString((XMLDocument)wfsNSResolve.getOwnerDocument()));
	
	      /* Updating:
	      *        ServiceProvider/ServiceContact/ContactInfo/OnlineResource@xlink:href
	      *        which is the same as getCapabilites
	      * */
        NodeList serviceContactNodeList = target.selectNodes("//ows:ServiceProvider/ows:ServiceContact/ows:ContactInfo/ows:OnlineResource", 
                      wfsNSResolve);

        logger.log(Level.FINEST, "Printing 3.3: {0}",serviceContactNodeList.getLength());
	     
	      if(serviceContactNodeList != null){
	         if(serviceContactNodeList.getLength() > 0){
	
	           Node serviceContactNode = null;
	           // Every matching OnlineResource gets the GET URI, not only the first one.
	           for(int i = 0; i < serviceContactNodeList.getLength(); i++){
	              serviceContactNode = serviceContactNodeList.item(i);
	        
	              if(getbaseURI != null)
	                 ((XMLElement)serviceContactNode)
	                                     .setAttribute("xlink:href", getbaseURI);
	           }
	       }
	   }
	  
	      // get table of feature type
	      String xPathForFTList = "//wfs:FeatureTypeList";
	      NodeList drawNode = 
	                             target.selectNodes(xPathForFTList , wfsNSResolve);

	      logger.log(Level.FINEST, "Printing 3.35: {0}",drawNode.getLength());
	      // Only the first FeatureTypeList is rebuilt; the template must contain one, since tbd is
	      // used below without a null check.
	      Node tbd = drawNode.item(0);


        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Printing 3.4: {0}",
                       WFSUtil.convertXMLToString((XMLDocument)((XMLElement)tbd).getOwnerDocument()));
	        
	       // Clears the old wfs:FeatureType entries but keeps any other children of the list, so
	       // template-supplied siblings survive and the new entries are appended after them.
	       removeChildren(tbd);
	
        if (logger.isLoggable(Level.FINEST))
            logger.log(Level.FINEST, "Printing 3.5: {0}",
                       WFSUtil.convertXMLToString((XMLDocument)((XMLElement)tbd).getOwnerDocument()));
        
        boolean first = true;
          
        while(ftKeys.hasMoreElements()){
        	
           String ftName = (String)ftKeys.nextElement();
           logger.finest("ftName : "+ftName);
           Hashtable rowValue = (Hashtable)ce.getFeatureTypeTable().
                                                     get(ftName);

           // Only rows tagged "1.1.0" are published here and other versions are skipped; every row
           // must carry a version string, because equals is called on it directly.
           if(((String)rowValue.get(CacheConstants.WFS_VERSION)).equals("1.1.0")){
        	    
           XMLDocument target_source = (XMLDocument)rowValue.get(CacheConstants.
                                                           FEATUREDESC);

           String namespace_prefix = (String)rowValue.get(CacheConstants.
                                                         NAMESPACEPREFIX);

           String namespace_url = (String)rowValue.get(CacheConstants.
                                                       NAMESPACEURL);
          // The prefix is declared on the document root rather than on the imported node, so
          // prefixed names inside every imported description resolve; a url equal to
          // WFSConstants.NULL or a null prefix skips the declaration.
          if(namespace_url != null && !namespace_url.equals(
                          WFSConstants.NULL) && namespace_prefix != null){
                          target.setAttributeNS
                              ("http://www.w3.org/2000/xmlns/", "xmlns:"+namespace_prefix, namespace_url);
          }

           // Both branches append the same deep copy; first only changes what is logged.
           if(first){
        	    logger.log(Level.FINEST, "First");
                XMLElement rootSource = 
                                      (XMLElement)target_source.getDocumentElement();
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Printing 4: {0}",WFSUtil.convertXMLToString((XMLDocument)rootSource.getOwnerDocument()));

                logger.log(Level.FINEST, "target.getAttribute() : {0}",rootSource.getAttribute("xmlns"));
                // importNode makes a deep copy owned by the capabilities document, which DOM
                // requires before appendChild, and it leaves the cached description untouched for
                // later requests.
                tbd.appendChild(target.getOwnerDocument().
                                importNode(rootSource, true));
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Printing 5: {0}",WFSUtil.convertXMLToString((XMLDocument)((XMLElement)tbd).getOwnerDocument()));
                
                logger.log(Level.FINEST, "len : {0}",tbd.getChildNodes().getLength());
                
                first = false;
           }
           else{
        	    logger.log(Level.FINEST, "Second");
	        XMLElement rootSource = 
	                              (XMLElement)target_source.getDocumentElement();
 
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Printing 6: {0}",WFSUtil.convertXMLToString((XMLDocument)rootSource.getOwnerDocument()));
	                
                tbd.appendChild(target.getOwnerDocument().
                                importNode(rootSource, true));
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "Printing 7: {0}",WFSUtil.convertXMLToString((XMLDocument)((XMLElement)tbd).getOwnerDocument()));
	                
                logger.log(Level.FINEST, "len : {0}",tbd.getChildNodes().getLength());
          }
           }
        
        }
        logger.log(Level.FINEST, "final len : {0}",tbd.getChildNodes().getLength());

	      // Updating: OperationsMetadata/Operation/DCP/HTTP/Get/.../@xlink:href
	      //                                                     Post
	      logger.log(Level.FINEST, "Placing getbaseURI and postbaseURI into WFS 1.1 GetCap output");      
	    
	      String OperationsMetadataPath = 
	                              "//ows:DCP/ows:HTTP/ows:Get";

	      NodeList drawNodeList_OperationsMetadata = 
	                                        target.selectNodes(OperationsMetadataPath , wfsNSResolve);
	      Node OperationsMetadata = null;
	      // Every Get element anywhere in the document gets the GET URI, across all operations.
	      for(int i = 0; i < drawNodeList_OperationsMetadata.getLength(); 
	                                                                  i++){
	           OperationsMetadata = drawNodeList_OperationsMetadata
	                                                        .item(i);
	        
	           if(getbaseURI != null)
	              ((XMLElement)OperationsMetadata)
	                                 .setAttribute(
	                                               "xlink:href", getbaseURI);
	       }

	       OperationsMetadataPath = "//ows:DCP/ows:HTTP/ows:Post";
	       drawNodeList_OperationsMetadata = 
	                                        target.selectNodes(OperationsMetadataPath , wfsNSResolve);
	       OperationsMetadata = null;
	       // Post elements get the POST URI on their own, so Get and Post links may differ.
	       for(int i = 0; i < drawNodeList_OperationsMetadata.getLength(); 
	                                                                   i++){
	           OperationsMetadata = drawNodeList_OperationsMetadata
	                                                        .item(i);
	        
	           if(postbaseURI != null)
	              ((XMLElement)OperationsMetadata)
	                             .setAttribute(
	                                           "xlink:href", postbaseURI);
	           }
	        }           

         return capabilities;
    }
    
    /**
     * Removes only element children in the WFS namespace whose local name is FeatureType; matches
     * are gathered first and removed in a second pass because getChildNodes returns a live list,
     * and removing while indexing through it would shift later nodes down and skip some.
     */
    static void removeChildren(Node n){
    	NodeList children = n.getChildNodes();
    	ArrayList al = new ArrayList();
    	for(int i = 0; i < children.getLength() ; i ++){
    		Node child = children.item(i);
    		

    		 // Whitespace-only text and comments are filtered out before the namespace and local
    		 // name test.
    		 if(isNotWSNode(child)){
    			 if(child.getNamespaceURI().equals(CacheConstants.WFS_URL) &&  child.getLocalName().equals("FeatureType")){
    			  al.add(child);
    			 }
    		 }
    	 
    	}
    	for(int i = 0; i < al.size(); i++){
        	n.removeChild((Node)al.get(i));    		
    	}
    }
    
    
    /**
     * Removes every child that isNotWSNode accepts, elements and non-blank text alike, so only
     * whitespace-only text and comments stay; it uses the same collect-then-remove pattern as
     * removeChildren.
     */
    static void removeTextChildren(Node n){
    	NodeList children = n.getChildNodes();
    	ArrayList al = new ArrayList();
    	for(int i = 0; i < children.getLength() ; i ++){
    		Node child = children.item(i);
    		if(isNotWSNode(child)){
    			al.add(child);    			
    		}
   
    	}
    	for(int i = 0; i < al.size(); i++){
        	n.removeChild((Node)al.get(i));
    		
    	}
    	
    
	}

// false for whitespace-only text nodes and comments
static boolean isNotWSNode(Node child){
	// Text nodes are recognised by the name "#text", so CDATA sections count as content; a null
	// value counts as whitespace, e.g. a text node "  \n" gives false and " a " gives true.
	if((child.getNodeName().equals("#text") && (child.getNodeValue() == null || child.getNodeValue().trim().equals(""))) || child.getNodeType() == Node.COMMENT_NODE){
		return false;
	}    
	else {
		return true;
	}
	
	}
}
