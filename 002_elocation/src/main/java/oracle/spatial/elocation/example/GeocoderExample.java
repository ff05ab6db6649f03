/*
 * Runs both geocoding agents end to end against local geocoder servers. Each agent is built from
 * its server's URL and given the shared token where the server checks one. Each is then
 * health-checked and asked to geocode two sample requests. The servers are stopped in finally, so
 * a failing step still shuts them down.
 */
package oracle.spatial.elocation.example;

import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.geocoding.ALKGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgent;
import oracle.spatial.elocation.util.JSUtil;
import standin.geocoder.RestGeocoderServer;
import standin.geocoder.XmlGeocoderServer;

/**
 * Does the geocoding dispatcher's part: starts the stand-in geocoders, builds one agent for each
 * from its URL and token, runs the agents' health checks, and geocodes requests with XML and JSON
 * answers.
 */
public class GeocoderExample {
	/**
	 * The REST server is started with this value and ALKGeocoderAgent sends the same one;
	 * ALKGeocoderAgentTest shows that a different token is refused.
	 */
	static final String TOKEN = "example-token";

	/** Three addresses: a full address form, two unformatted lines, and a postal code alone. */
	static final String BATCH = "<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request vendor=\"elocation\"><address_list>"
			+ "<input_location id=\"1\"><input_address match_mode=\"relax_street_type\"><us_form2 country=\"US\""
			+ " street=\"1 Market St\" builtup_area=\"San Francisco\" region=\"CA\" postal_code=\"94105\"/></input_address></input_location>"
			+ "<input_location id=\"2\"><input_address><unformatted country=\"US\"><address_line value=\"350 5th Ave\"/>"
			+ "<address_line value=\"New York, NY 10118\"/></unformatted></input_address></input_location>"
			+ "<input_location id=\"3\"><input_address><us_form2 country=\"US\" postal_code=\"02108\"/></input_address></input_location>"
			+ "</address_list></geocode_request>";

	/** A street the geocoders do not know, in a postal code they do. */
	static final String POSTAL_ONLY = "<?xml version=\"1.0\" standalone=\"yes\"?><geocode_request vendor=\"elocation\"><address_list>"
			+ "<input_location id=\"7\"><input_address match_mode=\"relax_street_type\"><us_form2 country=\"US\""
			+ " street=\"12 Nowhere Rd\" builtup_area=\"Boston\" region=\"MA\" postal_code=\"02108\"/></input_address></input_location>"
			+ "</address_list></geocode_request>";

	public static void main(String[] args) throws Exception {
		XmlGeocoderServer xmlServer = XmlGeocoderServer.start(0);
		RestGeocoderServer restServer = RestGeocoderServer.start(0, TOKEN);
		try {
			// The XML geocoder needs no token and neither agent uses a proxy, so the remaining
			// arguments are null.
			GeocoderAgent geocoder = new GeocoderAgent(xmlServer.getURL(), null, null, null, null);
			ALKGeocoderAgent rest = new ALKGeocoderAgent(restServer.getURL(), TOKEN, null, null, null);
			for (Agent agent : new Agent[] {geocoder, rest}) {
				// Each agent supplies every argument itself, so the same call works for either
				// send mode.
				String reply = agent.sendRequest(agent.getURL(), agent.getProxyInformation(), agent.generateTestRequest(),
						agent.generateTestProperties(), agent.getSendMode());
				System.out.println(agent.getClass().getSimpleName() + " (" + agent.getAgentType() + ") at " + agent.getURL()
						+ ": health check " + (agent.testResponseIsValid(reply) ? "passed" : "FAILED"));
			}
			// GeocoderAgentTest shows that the admin page URL replaces the last path segment with
			// admin.jsp.
			System.out.println("Geocoder admin page: " + GeocoderAgent.getAdminPageURL(geocoder.getURL()));

			System.out.println("\n== GeocoderAgent, three addresses, XML ==\n" + geocoder.process(BATCH));
			System.out.println("== GeocoderAgent, three addresses, JSON ==\n" + geocoder.processJSON(BATCH));
			// GeocoderAgentTest expects two matches here: the postal-code reply merged with the
			// street match.
			System.out.println("\n== GeocoderAgent, street unknown, postal code known, XML ==\n" + geocoder.process(POSTAL_ONLY));
			System.out.println("== GeocoderAgent, street unknown, postal code known, JSON ==\n" + geocoder.processJSON(POSTAL_ONLY));

			// Through ALKGeocodeRequestGenerator the third location yields only zip=02108, and its
			// geocode comes back with no match, as ALKGeocoderAgentTest checks for the same form.
			System.out.println("\n== ALKGeocoderAgent, three addresses (the third too few fields), XML ==\n" + rest.process(BATCH, null));
			String json = rest.processJSON(BATCH);
			System.out.println("\n== ALKGeocoderAgent, three addresses, JSON ==\n" + json);
			System.out.println("\n== The JSON answer as a browser callback ==\n" + JSUtil.getJSResponse(json, "cb-1"));
		} finally {
			xmlServer.stop();
			restServer.stop();
		}
	}
}
