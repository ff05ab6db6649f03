/*
 * Holds the version, accepted versions, service, namespaces and root attributes of a parsed
 * GetCapabilities request, plus static helpers that read them from a request element.
 * processRootAttrs and getAcceptVersions extract raw values, and populateGetCapabilitiesAttributes
 * copies them into an instance.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GetCapabilitiesRequest
{
    private static final Logger logger = Logger.getLogger(GetCapabilitiesRequest.class.getName());

    String version;
    ArrayList<String> acceptversions;
    String service;

    ArrayList nsList;

    ArrayList rootAttrs; 

    Hashtable scopedNSList;


    public GetCapabilitiesRequest() {}

    public void setScopedNSList(Hashtable nsList){
	scopedNSList = nsList;
    }

    public Hashtable getScopedNSList(){
	return scopedNSList;
    }


    public void setVersion(String ver){
	this.version = ver;
    }
    public String getVersion(){
	return this.version;
    }

    public void setAcceptVersions(ArrayList<String> av){
	this.acceptversions = av;
    }
    public ArrayList<String> getAcceptVersions(){
	return this.acceptversions;
    }

  
    public void setService(String ser){
	this.service = ser;
    }
    public String getService(){
	return this.service;
    }

    public void setNSList(ArrayList nsList){
	this.nsList = nsList;
    }
    public ArrayList getNSList(){
	return this.nsList;
    }


    public void setRootAttrs(ArrayList rootAttrs){
	this.rootAttrs = rootAttrs;
    }
    
    public ArrayList getRootAttrs(){
	return this.rootAttrs;
    }

    /*
    * Collects the root element's attributes as {name, value} pairs.
    * */
    public static ArrayList processRootAttrs(XMLElement root){
	ArrayList al = new ArrayList();

	NamedNodeMap nnm = root.getAttributes();

   if (logger.isLoggable(Level.FINEST))
     logger.log(Level.FINEST, 
                "Root (i.e., request): {0}", 
                WFSUtil.convertXMLToString((XMLDocument)root.getOwnerDocument())+"\n");
  

	for(int i = 0; i < nnm.getLength(); i ++){

	    Node an = nnm.item(i);
	    String [] attrs = new String[2];
	    // getNodeName keeps any prefix, so a namespace declaration appears as a pair such as
	    // {"xmlns:wfs", uri} next to ordinary pairs such as {"service", "WFS"}.
	    attrs[0] = an.getNodeName();
	    attrs[1] = an.getNodeValue();
	    al.add(attrs);

	}
	return al;
    }

    /**
     * Returns the text of each Version under each AcceptVersions child of root, in document order;
     * <ows:AcceptVersions><ows:Version>1.1.0</ows:Version></ows:AcceptVersions> gives ["1.1.0"].
     * Only the first child node of each Version is read.
     */
    public static ArrayList getAcceptVersions(XMLElement root){
	Vector v = getAll(root, new String [] {"AcceptVersions", "Version"});
	ArrayList al = new ArrayList();
	for(int i = 0; i <  v.size(); i++){
	    al.add((((Node)v.get(i)).getFirstChild()).getNodeValue());

	    logger.log(Level.FINEST, 
                   "<AcceptVersions>:{0}", 
                   (((Node)v.get(i)).getFirstChild()).getNodeValue()+"\n");

	}

	return al;
    }

    /**
     * Drops everything up to the first colon: "ows:Version" gives "Version", an unprefixed name
     * comes back as it is and null stays null.
     */
    static String normalize(String n){
	if(n == null)
	    return null;
	else{
	    if(n.indexOf(":") >= 0){
		return n.substring(n.indexOf(":")+1);
	    }
	    else
		return n;
	}
    }

    /**
     * Starts the path walk at step 0 and returns every node matched at the last step; a must have
     * at least one entry.
     */
    static Vector getAll(Node n, String [] a){
	Vector v = new Vector();
	getAll(n, a, 0, v);
	return v;
    }

    // collects descendants along the path a, ignoring prefixes and case
    static void getAll(Node n, String [] a, int index, Vector sink)  {
	Node tbd = n.getFirstChild();
	while(tbd != null){
	    if(normalize(tbd.getNodeName()).equalsIgnoreCase(a[index])){
		// Each step matches only direct children of the previous match, so the path never skips
		// levels; a node matching the last step is collected and not searched any deeper.
		if(index+1 == a.length){
		    sink.add(tbd);
		}
		else{
		    getAll(tbd, a, index+1,  sink);
		}
	    }
	    tbd = tbd.getNextSibling();

	}
    }

    
    /**
     * Attribute names are compared exactly, so version and service come only from unprefixed
     * attributes; an absent one leaves its field unchanged, while the accepted versions are always
     * replaced by av, even when av is null.
     */
    protected static void populateGetCapabilitiesAttributes(ArrayList attrs, ArrayList av, GetCapabilitiesRequest gcr){
    	for(int i = 0; i <  attrs.size(); i ++){
    		String [] s = (String [])attrs.get(i);
    		if(s[0].equals("version")){
    			gcr.setVersion(s[1]);
    		}
    		if(s[0].equals("service")){
    			gcr.setService(s[1]);
    		}
 
    	}
    	gcr.setAcceptVersions(av);    	
    }

}
