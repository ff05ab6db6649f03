/*
 * Forwards geocode requests, given as XML strings, to the configured URL through the inherited
 * sendRequest and post-processes the replies, which are XML or, when the "format" property is
 * "JSON", JSON. process sends the request (retrying once on FileNotFoundException) and resends it
 * with country US when the reply carries no match vector and the request names no country. It then
 * reads the first match code to choose between keeping the reply, substituting a fixed "not
 * geocoded" reply, or sending a second request built from the postal code alone and merging it in
 * or using it instead. Two other process overloads pass GeocoderAddress objects or lists straight
 * to an HttpClientGeocoder built from the same URL.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeocoderAgent extends Agent {
	private static Logger log = Logger.getLogger(GeocoderAgent.class.getName());
	
	private HttpClientGeocoder geocoder;
	
	public GeocoderAgent(String url, String token, String proxyHost, String proxyPort, ProxyInformation pinfo) {
		super(url, token, proxyHost, proxyPort, pinfo);
		
		// This client is used only by the process overloads that take a GeocoderAddress or a list;
		// the string-based paths go through sendRequest instead.
		geocoder = new HttpClientGeocoder(url, null, -1);
	}
	
	@Override
	public boolean testResponseIsValid(String response) {
		// A reply is valid when it contains "geocode_response" anywhere; a null reply is invalid.
		if (response == null)
			return false;
		return (response.indexOf("geocode_response") >= 0);
	}
	
	/**
	 * One unformatted US address in a single address_line, with relaxed street-type matching.
	 */
	public String generateTestRequest() {
		return 	   "<?xml version=\"1.0\" standalone=\"yes\"?>" +
				   "<geocode_request vendor=\"elocation\">" +
				   "<address_list>" +
				   "<input_location id=\"0\">" +
				   "<input_address match_mode=\"relax_street_type\">" +
				   "<unformatted country=\"US\">" +
				   "<address_line value=\"" + "1 oracle dr, nashua, nh" + "\" />" + 
				   "</unformatted>" +
				   "</input_address>" + 
				   "</input_location>" +
				   "</address_list>" +
				   "</geocode_request>";		
	}
	
	/**
	 * Builds a one-location request whose only address content is an element named by form,
	 * holding the postal code as its name attribute; the country attribute is added only when
	 * country is non-null. Example: id "7", form "us_form2", zip "12345", country "US" gives
	 * <us_form2 country="US"  name="12345"/> inside input_location id="7".
	 */
	private String generateZipRequest(String id, String form, String zip, String country) {
		String countryStr = "";
		if (country != null)
			countryStr = " country=\"" + country + "\" ";
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" standalone=\"yes\"?>");
	
		buf.append("<geocode_request vendor=\"eLocation\">");
		buf.append("  <address_list>");
		buf.append("    <input_location id=\"").append(id).append("\">");
		
		buf.append("      <input_address match_mode=\"relax_street_type\">");
		buf.append("        <").append(form).append(countryStr);
		buf.append(" name=\"").append(zip).append("\"/>");
		buf.append("      </input_address>");
		
		buf.append("    </input_location>");
		buf.append("  </address_list>");
		buf.append("</geocode_request>");
		
		return buf.toString();
	}
    
    /**
     * Resends the request reduced to its postal code: the first zip_code or postal_code attribute
     * anywhere, the first id attribute (65536 when there is none) and the first country attribute,
     * under the name of the first us_form2, gen_form or gdf_form element. Street, city and other
     * parts are left out, so the reply reflects the postal code alone. Returns null when there is
     * no postal code, or when building or sending fails, which is only logged.
     */
    private String sendZipRequest(String request, Properties param) {
    	String zip = null;
    	String id = "65536";
    	String country = null;
    	XMLElement reqElm = XMLUtil.parseXMLStr(request);
    	Node zipNode = XMLUtil.getFirstNode(reqElm, "//@zip_code | //@postal_code");
    	Node idNode = XMLUtil.getFirstNode(reqElm, "//@id");
    	Node countryNode = XMLUtil.getFirstNode(reqElm, "//@country");
    	if (zipNode != null)
    		zip = zipNode.getTextContent();
    	if (idNode != null)
    		id = idNode.getTextContent();
    	if (countryNode != null)
    		country = countryNode.getTextContent();
    	
    	if (zip != null) {
    		Node formNode = XMLUtil.getFirstNode(reqElm, "descendant::us_form2 | " +
     		    	    		    	    	    "descendant::gen_form | " +
     		    	    		    	    	    "descendant::gdf_form");
    		try {
        		return sendRequest(getURL(), getProxyInformation(), 
        				generateZipRequest(id, formNode.getNodeName(), zip, country), param, getSendMode());
        	} catch (Exception e) {
        		log.error("Error sending zip request!");
        	}
    	}
    	return null;
    }
        
    @Override
    public String getAgentType() {
    	return "Geocoder";
    }
    
	public ArrayList process(XMLDocument request) throws LBSException {
		return null;
	}
	
	/**
	 * With no properties the reply format stays XML.
	 */
	public String process(String request) throws LBSException {
		return process(request, null);
	}
	
	/**
	 * Same as process with format JSON, so the match code is then read from matchCode fields.
	 */
	public String processJSON(String request) throws LBSException {
        Properties p = new Properties();
        p.put("format", "JSON");
        return process(request, p);
	}
	
	public String process(String request, Properties param) throws LBSException {
        // xmlFormat decides how getMatchCode parses the reply, which fixed fallback reply is used
        // and how appendResponse merges.
        boolean xmlFormat = true;
        if (param != null && "JSON".equals(param.getProperty("format")))
            xmlFormat = false;
                
		String r = null;
		String resp = null;
		
		// Called outside the try below, so its LBSException reaches the caller as is, while
		// failures in the later steps are wrapped in a new LBSException.
		r = sendGeocodeRequest(request, param);
    	    
		try {
	    // The US retry calls sendRequest directly, so unlike the first send it gets no second
	    // attempt on FileNotFoundException.
	    if (!isValidGeocodedResult(r) && !isCountryProvided(request)) {
    	    //no valid result and no country in the request: retry with country US
			r = sendRequest(getURL(), getProxyInformation(), appendUSToRequest(request), param, getSendMode());
        }
    	
        // A reply that cannot be parsed or has no match code yields -1, handled like 0. Example:
        // an XML reply whose first match has match_code="11" goes to the zip branch, while
        // match_code="2" is returned untouched.
        int matchCode = getMatchCode(r, xmlFormat);
        switch(matchCode) {
        	// The fixed reply reports one match with match_code 0 and empty address fields, under
        	// geocode id 0 whatever the request's id.
        	case -1:
        	case 0:
        		if (xmlFormat == true) {
        			r = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        			        "<geocode_response>\n" +
        			        "    <geocode id = \"0\" match_count = \"1\">\n" +
        			        "        <match\n" +
        			        "            sequence = \"0\"\n" +
        			        "            match_code = \"0\"\n" +
        			        "            error_message = \"not geocoded\"\n" +
        			        "            match_vector = \"?????????????????\">\n" +
        			        "            <output_address\n" +
        			        "                name = \"\"\n" +
        			        "                house_number = \"\"\n" +
        			        "                street = \"\"\n" +
        			        "                settlement = \"\"\n" +
        			        "                builtup_area = \"\"\n" +
        			        "                municipality = \"\"\n" +
        			        "                order1_area = \"\"\n" +
        			        "                order8_area = \"\"\n" +
        			        "                country = \"\"\n" +
        			        "                postal_code = \"\"\n" +
        			        "                postal_addon_code = \"\"\n" +
        			        "                side = \" \"\n" +
        			        "                percent = \"0.0\"\n" +
        			        "                edge_id = \"0\"/>\n" +
        			        "        </match>\n" +
        			        "    </geocode>\n" +
        			        "</geocode_response>\n";
        		}
        		else {
        		    r = "[{x:0.0,y:0.0,houseNumber:\"0\",street:\"\",errorMessage:\"not geocoded\"," +
        		        "settlement:\"\",municipality:\"\",region:\"\""+
        		        ",postalCode:\"\",country:\"\",edgeId:0,percent:0.0,side:\"\",accuracy:-1," + 
        		        "matchCode:0}]";
        		}
        		break;
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        		//keep the response as it is
        		break;
        	case 10:
        	case 11:
        	case 12:
        		//both street and zip addon got good match.
        		//we should append the response.
        		resp = sendZipRequest(request, param);
        		// appendResponse keeps r when the zip reply is null or short, so a failed zip
        		// request leaves the street reply intact.
        		r = appendResponse(r, resp, xmlFormat);
        		break;
        	// Any other code, such as 5 or 20, replaces the reply with the postal-code-only reply
        	// when one came back, and otherwise keeps the original.
        	default:
        		resp = sendZipRequest(request, param);
        		if (resp != null)
        		    r = resp;
        		break;
        }

        return r;
		} catch (Exception e) {
			throw new LBSException("error processing geocoding request in GeocoderAgent", e);
		}
	}
	
	/**
	 * Only the first country attribute anywhere in the request is checked; one that is empty or
	 * only whitespace counts as not provided, matching appendUSToRequest, which removes such an
	 * attribute before adding US.
	 */
	private boolean isCountryProvided(String request) {
    	XMLElement reqElm = XMLUtil.parseXMLStr(request);
    	Node countryNode = XMLUtil.getFirstNode(reqElm, "//@country");
    	if (countryNode == null || countryNode.getTextContent().trim().equals(""))
    		return false;
    	else
    		return true;
	}
	
	/**
	 * Sends the request unchanged; a FileNotFoundException triggers exactly one more attempt, and
	 * a failure of that attempt or any other exception on the first is wrapped in an LBSException.
	 */
	private String sendGeocodeRequest(String request, Properties param) throws LBSException {
		String r = null;
        try {
        	r = sendRequest(getURL(), getProxyInformation(), request, param, getSendMode());
        	
        } catch (FileNotFoundException e) {
        	//retry the request once
        	try {
        		r = sendRequest(getURL(), getProxyInformation(), request, param, getSendMode());
        	} catch (Exception e1) {
        		throw new LBSException("error processing geocoding request in GeocoderAgent", e1);
        	}
        } catch (Exception e) {
            throw new LBSException("error processing geocoding request in GeocoderAgent", e);
		}
        return r;
	}
	
    /**
     * Merges the postal-code reply zip into the street reply geo. A zip reply that is null or at
     * most 150 characters long leaves geo unchanged. For XML, when geo has a match, zip's match
     * elements go in before the first child of geo's first geocode element, so they come first;
     * when geo cannot be parsed or has no match, zip is returned in its place.
     */
    private String appendResponse(String geo, String zip, boolean xmlFormat) {
    	StringBuffer resp = new StringBuffer();
    	if (zip == null || zip.length() <= 150) {
    		resp.append(geo);
    	}
    	else {
    	    if (xmlFormat == true) {
        		XMLElement geoElm = XMLUtil.parseXMLStr(geo);
        		XMLElement zipElm = XMLUtil.parseXMLStr(zip);
        		
        		if (geoElm != null) {
        			Node matchNode = XMLUtil.getFirstNode(geoElm, "//match");
        			if (matchNode != null) {
        				NodeList list = XMLUtil.getAllNodes(zipElm, "//match");
        				XMLElement geocodeNode = (XMLElement) XMLUtil.getFirstNode(geoElm, "//geocode");
        				Node node = geocodeNode.getFirstChild();
        				// Each zip match is deep-imported into geo's document first, since a DOM
        				// node cannot be inserted into a different document.
        				for (int j = 0; j < list.getLength(); j++) { 
        					geocodeNode.insertBefore(geocodeNode.getDocument().importNode(list.item(j), true), node);
        				}
        				// match_count and every sequence are recomputed across the matches of that
        				// geocode element after the insertion.
        				NodeList ml = XMLUtil.getAllNodes(geocodeNode, "match");
        				geocodeNode.setAttribute("match_count", ml.getLength() + "");
        				for (int i = 0; i < ml.getLength(); i++) {
        					XMLElement ele = (XMLElement) ml.item(i);
        					ele.setAttribute("sequence", i + "");
        				}
        				// The whole geo document is written out, so other geocode elements of a
        				// batch reply are kept as they were.
        				resp.append(XMLUtil.getStringFromElement(geoElm));
        			}
        			else {
        				resp.append(zip);
        			}
        		}
        		else {
        			resp.append(zip);
        		}
        	}
        	else {
        		if (geo != null && geo.length() > 100) {
        			resp.append(geo);
        			// JSON: the zip reply's outer brackets are stripped and its content, with a
        			// comma, is placed right before geo's first object (in a batch, inside the
        			// first geocode's array), but only when geo is longer than 100 characters.
        			resp.insert(resp.indexOf("{"), zip.substring(1, zip.length()-1) + ",");
        		}
        		else {
        			// A JSON geo of 100 characters or fewer, or a null one, is replaced by zip
        			// outright.
        			resp.append(zip);
        		}
        	}
    	}
    	return resp.toString();
	}
    
    /**
     * A reply counts as a result only when it is longer than 10 characters and contains
     * match_vector or matchVector past its first character; the text is searched, not parsed, so
     * XML and JSON replies both work.
     */
    private boolean isValidGeocodedResult(String response) {
    	if (response == null || response.length() <= 10)
    		return false;
    	else if (response.indexOf("match_vector") > 0 || response.indexOf("matchVector") > 0)
    		return true;
    	else 
    		return false;
    }
    
    /**
     * Adds country US in one of two ways. For an unformatted address, another address_line with
     * value US goes right after the closing '>' of the last address_line tag, so US becomes the
     * final line. Otherwise the attribute goes six characters past the first "_form", one past its
     * end: in "<us_form2 name=..." right after the 2, in "<gen_form name=..." right after the
     * space. A request with neither gets only the blank-country removal.
     */
    private String appendUSToRequest(String request) {
    	// a blank country attribute is dropped first, so that the one added below takes its place
    	request = request.replaceFirst("\\s+country\\s*=\\s*(\"\\s*\"|'\\s*')", "");
    	StringBuffer req = new StringBuffer(request);
    	
    	if (request.indexOf("unformatted") >  -1) {
    		int end = request.lastIndexOf("address_line");
    		end = request.indexOf(">", end);
    		req.insert(end+1, "<address_line value = \"US\"/>");		
    	}
    	else if (request.indexOf("_form") > -1) {
    		int begin = request.indexOf("_form");
    		req.insert(begin+6, " country=\"US\" ");
    	}
    	
    	return req.toString();
	}
    
    /**
     * For JSON, walks the top-level elements in order and returns the first matchCode found
     * anywhere inside one, nested objects included; for XML, returns the first match_code
     * attribute in document order. In a batch only that first code is seen, so it decides the path
     * for the whole batch. Missing codes, unparsable JSON or a non-integer XML value give -1.
     * Example: [{x:1,y:2,matchCode:3}] gives 3.
     */
    private int getMatchCode(String response, boolean xmlFormat) {
    	if (xmlFormat == false) {
    		try {
                ObjectMapper m = new ObjectMapper();
                // Unquoted field names must be allowed, since these JSON replies, like the
                // fallback reply above, write keys such as matchCode without quotes.
                m.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                JsonNode root = m.readTree(response);
                Iterator<JsonNode> iter = root.getElements();
                
                JsonNode node = null;
                while (iter.hasNext()) {
                    node = iter.next();
                    if (node.findValue("matchCode") != null)
                        return node.findValue("matchCode").getIntValue();
                }
                return -1;
    	    }
            catch (Exception e) {
                log.error("Error parsing JSON response!");
                return -1;
            }
    	}
    	XMLElement root = XMLUtil.parseXMLStr(response);
    	Node matchCodeNode = XMLUtil.getFirstNode(root, "//@match_code");
    	if (matchCodeNode != null) {
    		try {
    			return Integer.parseInt(matchCodeNode.getNodeValue());
    		} catch (NumberFormatException e) {
    			log.error("Error formatting match code !");
    		}
    	}
		return -1;
	}
    
    @SuppressWarnings("unused")
    private boolean checkZipMatches(String request, String zipResponse) {
    	//first we need to check if the request
    	//has zip, which means need to check response to see if zip is the same
    	//for zip matches. so we get postal code in request and compare with 
    	//postal code in response
    	XMLElement req = XMLUtil.parseXMLStr(request);
    	Node formNode = XMLUtil.getFirstNode(req, "descendant::us_form2 | " +
    	    	    		    	    	    "descendant::gen_form | " +
    	    	    		    	    	    "descendant::gdf_form");
    	if (formNode == null) {
    		return true;
    	}
    	
    	//now the request is in the form format.
    	//we need to check whether zip matches.
    	XMLElement respOfZipXML = XMLUtil.parseXMLStr(zipResponse);
    	ArrayList<String> resultZipInJson = null;
    	if (respOfZipXML == null) {
	        //JSON
	        try {
                ObjectMapper m = new ObjectMapper();
                m.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                JsonNode root = m.readTree(zipResponse);
                resultZipInJson = new ArrayList<String>();
                Iterator<JsonNode> iter = root.getElements();
                JsonNode node = null;
                while (iter.hasNext()) {
                    node = iter.next();
                    if ( node.findValue("postalCode") != null)
                        resultZipInJson.add(node.findValue("postalCode").getTextValue());
                }
            } catch (IOException e) {
                log.error("Error parsing JSON response!");
            }
	    }
    	
    	String zip = null;
    	NodeList zipFromReq = XMLUtil.getAllNodes(req, "//@zip_code | //@postal_code");
    	if (zipFromReq != null && zipFromReq.getLength() > 0) {
    	    zip = zipFromReq.item(0).getNodeValue();
    	    if (zipFromReq != null && zipFromReq.getLength() > 0) {
    	        if (respOfZipXML == null) {
                    if (resultZipInJson != null && zipMatch(zip, resultZipInJson) == false)
                        return false;
                }
                else {
        	        NodeList zipFromGeoResp = XMLUtil.getAllNodes(respOfZipXML,
        	            "//@postal_code | //postalCode" );
        	        if (zipMatch(zip, zipFromGeoResp) == false) {
        	            return false;
        	        }
                }
    	    }
    	}
    	
    	return true;
	}

	private boolean zipMatch(String zipFromReq, NodeList zipFromResp) {
		boolean match = false;
		int i = 0;
		while (i < zipFromResp.getLength() && match == false) {
			match = zipFromResp.item(i).getTextContent().equals(zipFromReq);
			i++;
		}
		return match;
	}
	
	private boolean zipMatch(String zipFromReq, ArrayList<String> zipFromResp) {
        boolean match = false;
        int i = 0;
        while (i < zipFromResp.size() && match == false) {
            match = zipFromResp.get(i).equals(zipFromReq);
            i++;
        }
        return match;
	}
	
	/**
	 * Delegates one address to the HttpClientGeocoder client; any failure is wrapped in an
	 * LBSException.
	 */
	public ArrayList process(GeocoderAddress request) throws LBSException {
		try {
			return geocoder.geocode(request);
		} catch (Exception e) {
			throw new LBSException("error in processing geocoding request in GeocoderAgent", e);
		}
	}

	@SuppressWarnings("rawtypes")
	public ArrayList process(ArrayList request) throws LBSException {
		// The list goes to batchGeocode as a whole, with failures wrapped the same way.
		try {
			return geocoder.batchGeocode(request);
		} catch (Exception e) {
			throw new LBSException("error in processing geocoding request in GeocoderAgent", e);
		}
	}
	
	/**
	 * Cuts before the last "gcserver", or after the last '/' when there is none, and appends
	 * admin.jsp; ".../geocoder/gcserver" gives ".../geocoder/admin.jsp".
	 */
	public static String getAdminPageURL(String url) {
		int index = url.lastIndexOf("gcserver");
		// lastIndexOf gives -1 when there is no slash, so index becomes 0 and the result is just
		// admin.jsp; otherwise the +1 keeps the slash.
		if (index < 0)
			index = url.lastIndexOf("/") + 1;
		return url.substring(0, index) + "admin.jsp";
	}
	
}
