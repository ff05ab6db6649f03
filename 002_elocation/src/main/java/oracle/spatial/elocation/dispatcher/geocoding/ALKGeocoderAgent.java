package oracle.spatial.elocation.dispatcher.geocoding;

import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.XMLUtil;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.w3c.dom.Element;

/**
 * Convert ALK geocoder request and response format to OLS format. Only required
 * properties are converted.
 */
public class ALKGeocoderAgent extends GeocoderAgent {
	/**
	 * GeocoderAgent also builds an HttpClientGeocoder on this url, used only by the
	 * GeocoderAddress and ArrayList process overloads.
	 */
	public ALKGeocoderAgent (String url, String key, String proxyHost, String proxyPort, ProxyInformation pinfo) {
		super(url, key, proxyHost, proxyPort, pinfo);
	}
	
	/**
	 * Returned to every sendRequest call here and in the inherited methods that go through
	 * getSendMode().
	 */
	public int getSendMode() {
		return SEND_GET;
	}

	/**
	 * This agent has no XML test body; generateTestProperties supplies the test address instead.
	 */
	public String generateTestRequest() {
		return null;
	}

	public Properties generateTestProperties() {
		return generateTestProperties(token);
	}
	
	/**
	 * Static so a test address can be built without an agent; AUTHTOKEN is set only when a token
	 * is given.
	 */
	public static Properties generateTestProperties(String token) {
		Properties prop = new Properties();
		prop.put("street", "1 market st");
		prop.put("city", "san francisco");
		prop.put("state", "ca");
		if (token != null)
			prop.put("AUTHTOKEN", token);
		return prop;
	}
	
	/**
	 * Case-sensitive: the test sends lowercase "san francisco", so only the service's capitalised
	 * spelling counts as a valid reply.
	 */
	public boolean testResponseIsValid(String response) {
		if (response == null)
			return false;
		return (response.indexOf("San Francisco") >= 0);
	}
	
	/**
	 * Issues one upstream call per geocode in the request and returns JSON when prop has
	 * format=JSON, otherwise XML; a null prop means XML.
	 */
	public String process (String request, Properties prop) throws LBSException {
		GeocodeRequestOptions reqOpt = new GeocodeRequestOptions(XMLUtil.parseXMLStr(request));
		//supports batch requests
        ALKGeocodeRequestGenerator alkReq = new ALKGeocodeRequestGenerator(reqOpt);

        //StringBuffer to hold geocode responses when format = "JSON"
        StringBuffer response = null;
		
        //XML elements to hold geocode responses.
        Element root = null;
        
        //if JSON format requested, create new JSON string buffer
        if (prop != null && "JSON".equals(prop.getProperty("format")))
            response = new StringBuffer();
        else //otherwise create new XML document. 
            root = XMLUtil.createNewDocument("geocode_response").getDocumentElement();
        
		// url and alkRequestProperties live outside the try so the FileNotFoundException handler
		// resends exactly the same call.
		String url  = null;
		
		String resultFromALK = null;
		
		Properties alkRequestProperties = null;
         
        //loop through each geocode request to incrementally build and issue corresponding requests
        //to ALK geocoder        
        for (int i = 0; i < alkReq.getGeocodeLength(); i++) {
            try {
            	alkRequestProperties = alkReq.getGeocodeRequestProperties(i);
            	
            	// Throws LBSException before any network call; that exception, like one from
            	// sendRequest, is caught below and replaced by a fixed error array, so one bad
            	// address does not fail the whole batch.
            	checkEnoughParametersAreSentInRequest(alkRequestProperties);
            	
            	url = this.url;
                
                //if an authentication token is passed, append it to 
                //the rest of the request parameters.
                if (token != null)
                	alkRequestProperties.put("AUTHTOKEN", token);
                
                // No request body is sent; every parameter, including the token, travels in
                // alkRequestProperties.
                resultFromALK = sendRequest(url, getProxyInformation(), null, alkRequestProperties, getSendMode());
            }
            catch (FileNotFoundException e) {
                //retry the request once
                try {
                    // Only one retry; if it fails for any reason the whole batch is aborted.
                    resultFromALK = sendRequest(url, getProxyInformation(), null, alkRequestProperties, getSendMode());
                }
                catch (Exception ex) {
                    throw new LBSException("Error handling geocode request in ALKGeocoderAgent", ex);
                }
            }
            catch (LBSException e1) {
                //build default ALK error json
                resultFromALK = "[{\"Address\":null,"+
                "\"Coords\":null,"+
                "\"Region\":4,"+
                "\"Label\":null,"+
                "\"PlaceName\":null,"+
                "\"Errors\":[{\"Type\":1,"+
                "\"Code\":25,"+
                "\"LegacyErrorCode\":400,"+
                "\"Description\":\"GeocodeLocation.Address object at index 0 requires (City and State) "+
                "or Zip or Place Name or SPLC\"}]}]\"";
            }
            catch (Exception e1) {
                // Any other failure aborts the batch, and results already built for earlier
                // entries are discarded.
                throw new LBSException("Error handling geocode request in ALKGeocoderAgent", e1);

            }
            
            //if a JSON format is requested
            if (prop != null && "JSON".equals(prop.getProperty("format"))) {
                //"["
                response.append("[");
                //"convert from ALK JSON to OLS JSON"
                convertALKToOracleJSONResponse(response, resultFromALK, alkReq.getId(i));

                //"]"
                response.append("],");
            }
            else { //otherwise, assume XML format is needed
                // Each input adds exactly one geocode element to root, in input order.
                convertALKToOracleXMLResponse(root, resultFromALK, alkReq.getId(i));
            }
        }
        
        //just an attempt to finish the response for JSON request. not perfect.
        if (prop != null && "JSON".equals(prop.getProperty("format"))) {
            // Drops the comma after the last "[...]". With one geocode the result is "[...]"; with
            // two, "[{..}],[{..}]," becomes "[[{..}],[{..}]]".
            response.deleteCharAt(response.length() - 1);
            if (alkReq.getGeocodeLength() > 1) {
                response.insert(0, "[");
                response.append("]");
            }
            return response.toString();
        }
        else {
            return XMLUtil.getStringFromElement(root);
        }
    }

    /**
     * Either coords alone, or street, city and state together; a zip without those three is
     * rejected.
     */
    private void checkEnoughParametersAreSentInRequest(Properties p) throws LBSException {
    	boolean coordsParametersExists = (p.getProperty("coords") != null);
    	boolean addressParametersExist = (p.getProperty("street") != null) &&
    									 (p.getProperty("city") != null) &&
    									 (p.getProperty("state") != null);
    	
    	if (!coordsParametersExists && !addressParametersExist)
    		throw new LBSException("Not enough parameters found in request.");
    }

    /**
     * Converts one upstream JSON array into one geocode element under root, carrying the request
     * id even when nothing matched.
     */
    private void convertALKToOracleXMLResponse(Element root, String geocodeResponse, String id) {
    	ArrayNode arr = null;
        try {
	        ObjectMapper om = new ObjectMapper();
	        // Lenient parsing so replies with unquoted field names still read.
	        om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        	
            // A parse failure is swallowed, leaving arr null.
            arr = (ArrayNode) om.readTree(geocodeResponse);
        } catch (Exception e) { 
        
        }

		Element child = XMLUtil.addChild(root, "geocode", null);

		XMLUtil.addAttribute(child, "id", id);
		
		int matchCount = 0;
        // Every upstream entry counts as a match unless the reply is empty, unreadable, or its first
        // entry's Address is null.
        if (arr != null && arr.size() > 0 && !arr.get(0).get("Address").isNull())
             matchCount = arr.size();
         
        
		XMLUtil.addAttribute(child, "match_count", String.valueOf(matchCount));
		
		JsonNode candidate = null;
		Element matchElement = null;
		Element addressElement = null;
		
		if (matchCount > 0) {

			for (int x = 0; x < matchCount; x++) {
			    candidate = arr.get(x);
				//get new match element
				matchElement = XMLUtil.addChild(child, "match", null);
			
				// sequence is the zero-based position in the upstream array.
				XMLUtil.addAttribute(matchElement, "sequence", String.valueOf(x));
				XMLUtil.addAttribute(matchElement, "longitude", candidate.get("Coords").get("Lon").getTextValue());
				XMLUtil.addAttribute(matchElement, "latitude", candidate.get("Coords").get("Lat").getTextValue());
				
				// match_code is 3 whenever the upstream returned several candidates and 1 for
				// exactly one.
				if (arr.size() > 1)
				    XMLUtil.addAttribute(matchElement, "match_code", "3");
				else
				    XMLUtil.addAttribute(matchElement, "match_code", "1");
				                     
				// Fixed run of question marks; nothing upstream maps to it, but its presence is
				// what isValidGeocodedResult in GeocoderAgent looks for.
				XMLUtil.addAttribute(matchElement, "match_vector", "?????????????????");
				
				//create output_address element 
				addressElement = XMLUtil.addChild(matchElement, "output_address", null);
				
				XMLUtil.addAttribute(addressElement, "name", candidate.get("PlaceName").getTextValue());
			    // A field that is missing or null, as in a city-level answer, is written empty.
			    XMLUtil.addAttribute(addressElement, "street", upperText(candidate.get("Address"), "StreetAddress"));
			    XMLUtil.addAttribute(addressElement, "settlement", upperText(candidate.get("Address"), "City"));
			    // City feeds both settlement and builtup_area.
			    XMLUtil.addAttribute(addressElement, "builtup_area", upperText(candidate.get("Address"), "City"));
			    XMLUtil.addAttribute(addressElement, "municipality", upperText(candidate.get("Address"), "County"));
			    XMLUtil.addAttribute(addressElement, "order1_area", upperText(candidate.get("Address"), "State"));
			    XMLUtil.addAttribute(addressElement, "order8_area", "");
			    // Country is upper-cased before getCountryName, so a text "null" arrives as "NULL"
			    // and becomes "US", as does a missing or null Country.
			    XMLUtil.addAttribute(addressElement, "country", getCountryName(upperText(candidate.get("Address"), "Country")));
			    XMLUtil.addAttribute(addressElement, "postal_code", candidate.get("Address").path("Zip").getTextValue());
			    XMLUtil.addAttribute(addressElement, "postal_addon_code", "");
			    XMLUtil.addAttribute(addressElement, "side", "");
			    XMLUtil.addAttribute(addressElement, "percent", "0.0");
			    XMLUtil.addAttribute(addressElement, "edge_id", "0");
			}
		}
    }
    
    /**
     * Appends comma-separated objects for one upstream array into the caller's buffer, without
     * brackets; the caller wraps them. Keys are unquoted, which the lenient reader in
     * GeocoderAgent.getMatchCode accepts.
     */
    private void convertALKToOracleJSONResponse(StringBuffer response, String geocodeResponse, String id) {
        boolean buffered = false;
        ArrayNode arr = null;
        try {
	        ObjectMapper om = new ObjectMapper();
	        om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

            arr = (ArrayNode)om.readTree(geocodeResponse);            
        } 
        catch (Exception e) {
            
        }

        // An unparseable or empty reply appends nothing, so the caller writes "[]" for this entry.
        if (arr != null && arr.size() > 0) {
            JsonNode candidate = null;
            
            for (int x = 0; x < arr.size(); x++) {
                candidate = arr.get(x);
                // Entries whose Address is null are skipped rather than written as empty objects.
                if (!candidate.get("Address").isNull()) {
                    buffered = true;
                    response.append("{");
                
                    response.append("x:");
                    response.append(candidate.get("Coords").get("Lon").getTextValue());
                    response.append(",y:");
                    response.append(candidate.get("Coords").get("Lat").getTextValue());
                   
                    response.append(",name:\"");
                    response.append(candidate.get("PlaceName").getTextValue());
                    response.append("\"");
                
                    // Street, city, county, state and zip are each written only when the upstream
                    // address has that field with a text value.
                    if ( candidate.get("Address").path("StreetAddress").getTextValue() != null) {
                        response.append(",street:\"");
                        response.append(candidate.get("Address").get("StreetAddress").getTextValue().toUpperCase());
                        response.append("\"");
                    }
    
                    if ( candidate.get("Address").path("City").getTextValue() != null) {
                        response.append(",settlement:\"");
                        response.append(candidate.get("Address").get("City").getTextValue().toUpperCase());
                        response.append("\"");
                    }
                
                    if ( candidate.get("Address").path("County").getTextValue() != null) {
                        response.append(",municipality:\"");
                        response.append(candidate.get("Address").get("County").getTextValue().toUpperCase());
                        response.append("\"");
                    }
                
                    if ( candidate.get("Address").path("State").getTextValue() != null) {
                        response.append(",region:\"");
                        response.append(candidate.get("Address").get("State").getTextValue().toUpperCase());
                        response.append("\"");
                    }
                    
                    if ( candidate.get("Address").path("Zip").getTextValue() != null) {
                        response.append(",postalCode:\"");
                        response.append(candidate.get("Address").get("Zip").getTextValue());
                        response.append("\"");
                    }
                    
                    // Country is always written, with "NULL", missing or null mapped to "US" by getCountryName.
                    response.append(",country:\"");
                    response.append(getCountryName(upperText(candidate.get("Address"), "Country")));
                    response.append("\"");
                    
            response.append(",edgeId:");
            response.append("0");
                    
            response.append(",percent:");
            response.append("0.0");
                    
            response.append(",side:\"");
            response.append("");
                    response.append("\"");
                    
            response.append(",matchVector:\"");
            response.append("?????????????????");
                    response.append("\"");
                    
            response.append(",accuracy:");
                    response.append(1);
                    
            // GeocoderAgent.getMatchCode reads this key through findValue; 3 for several
            // candidates, 1 for one.
            response.append(",matchCode:");
                    if (arr.size() > 1)
                        response.append("3");
                    else
                        response.append("1");
                    
                    response.append("},");
                }
            } 
            // Removes the comma after the last object only when one was written; if every entry
            // was skipped the buffer is left untouched.
            if (buffered) {
                response.deleteCharAt(response.length()-1);
            }
        }
    }    
    
    //assuming geocoded results are always in the US
    private String getCountryName(String countryValue) {
        // Any value other than "NULL" or null passes through unchanged.
        if (countryValue == null || "NULL".equals(countryValue))
            return "US";
        else
            return countryValue;
    }

    // Upper-cased text of an address field; null when the field is missing or not a text.
    private static String upperText(JsonNode address, String field) {
        String text = address.path(field).getTextValue();
        return (text == null) ? null : text.toUpperCase();
    }
}
