/*
 * Tests GeocoderAgent against XmlGeocoderServer, which is started once for the class. The tests
 * cover the XML and JSON answers of process and processJSON, the health check, the admin page URL,
 * a proxy, and the GeocoderAddress overloads of process. Its static helpers request, matches, attr
 * and json are also used by ALKGeocoderAgentTest.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.xml.parser.v2.XMLElement;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import standin.geocoder.XmlGeocoderServer;

class GeocoderAgentTest {
	static XmlGeocoderServer server;
	static GeocoderAgent agent;

	@BeforeAll
	static void start() throws Exception {
		server = XmlGeocoderServer.start(0);
		agent = new GeocoderAgent(server.getURL(), null, null, null, null);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Wraps one address form in a request with a single input location of id 5 and match_mode
	 * relax_street_type.
	 */
	static String request(String form) {
		return "<?xml version=\"1.0\"?><geocode_request><address_list><input_location id=\"5\">"
				+ "<input_address match_mode=\"relax_street_type\">" + form + "</input_address></input_location></address_list></geocode_request>";
	}

	static NodeList matches(String xml) {
		XMLElement root = XMLUtil.parseXMLStr(xml);
		// parseXMLStr gives null for a reply that is not well-formed, so the failure message shows
		// the reply itself.
		assertNotNull(root, xml);
		return XMLUtil.getAllNodes(root, "//match");
	}

	static String attr(NodeList matches, int i, String path) {
		// path is read relative to the i-th match, so ../@id reaches its geocode; a path that
		// selects nothing throws NullPointerException here.
		return XMLUtil.getFirstNode((XMLElement) matches.item(i), path).getNodeValue();
	}

	static JsonNode json(String s) throws Exception {
		ObjectMapper m = new ObjectMapper();
		// The JSON answers are read with unquoted field names allowed, which strict JSON does not
		// permit.
		m.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		return m.readTree(s);
	}

	@Test
	void fullMatchIsKeptInXmlAndJson() throws Exception {
		String req = request("<us_form2 country=\"US\" street=\"1 Market Street\" builtup_area=\"San Francisco\" region=\"CA\" postal_code=\"94105\"/>");
		NodeList m = matches(agent.process(req));
		assertEquals(1, m.getLength());
		assertEquals("1", attr(m, 0, "@match_code"));
		assertEquals("-122.39459", attr(m, 0, "@longitude"));
		// The geocode echoes the request's id of 5.
		assertEquals("5", attr(m, 0, "../@id"));

		JsonNode j = json(agent.processJSON(req));
		assertEquals(1, j.size());
		assertEquals(1, j.get(0).get("matchCode").getIntValue());
		assertEquals("94105", j.get(0).get("postalCode").getTextValue());
	}

	@Test
	void noMatchGivesTheNotGeocodedReply() throws Exception {
		String req = request("<us_form2 country=\"US\" street=\"9 Elm St\" builtup_area=\"Nowhere\" region=\"KS\"/>");
		NodeList m = matches(agent.process(req));
		assertEquals("not geocoded", attr(m, 0, "@error_message"));
		// A geocode that is not found carries id 0, not the request's 5.
		assertEquals("0", attr(m, 0, "../@id"));
		assertEquals(0, json(agent.processJSON(req)).get(0).get("matchCode").getIntValue());
	}

	@Test
	void requestWithoutCountryIsRetriedAsUS() throws Exception {
		// The unformatted form has no country attribute at all, yet a match with code 1 comes
		// back.
		String req = request("<unformatted><address_line value=\"350 5th Avenue\"/><address_line value=\"New York, NY 10118\"/></unformatted>");
		NodeList m = matches(agent.process(req));
		assertEquals("1", attr(m, 0, "@match_code"));
		assertEquals("5TH AVE", attr(m, 0, "output_address/@street"));
	}

	@Test
	void blankCountryIsRetriedAsUS() throws Exception {
		NodeList m = matches(agent.process(request("<us_form2 country=\"\" street=\"1 Market Street\" builtup_area=\"San Francisco\" region=\"CA\"/>")));
		assertEquals("1", attr(m, 0, "@match_code"));
	}

	@Test
	void postalCodeOnlyMatchIsMergedWithThePostalCodeReply() throws Exception {
		// street unknown, postal code known: match code 10, merged with the zip-only reply
		String req = request("<gen_form country=\"US\" street=\"12 Nowhere Rd\" city=\"Boston\" region=\"MA\" postal_code=\"02108\"/>");
		NodeList m = matches(agent.process(req));
		assertEquals(2, m.getLength());
		assertEquals("2", attr(m, 0, "../@match_count"));
		// Merged matches are numbered from 0 within their geocode.
		assertEquals("0", attr(m, 0, "@sequence"));
		assertEquals("1", attr(m, 1, "@sequence"));
		// the zip-only reply comes first: it matched the postal code alone (name), nothing else
		assertEquals("???????????111100", attr(m, 0, "@match_vector"));
		assertEquals("???????????220000", attr(m, 1, "@match_vector"));

		JsonNode j = json(agent.processJSON(req));
		assertEquals(2, j.size());
		assertEquals("???????????111100", j.get(0).get("matchVector").getTextValue());
		assertEquals("02108", j.get(1).get("postalCode").getTextValue());
	}

	@Test
	void mergeCountsTheMatchesOfTheMergedGeocodeOnly() throws Exception {
		String req = request("<gen_form country=\"US\" street=\"12 Nowhere Rd\" city=\"Boston\" region=\"MA\" postal_code=\"02108\"/>")
				.replace("</address_list>", "<input_location id=\"6\"><input_address match_mode=\"relax_street_type\"><us_form2 country=\"US\""
						+ " street=\"1 Market Street\" builtup_area=\"San Francisco\" region=\"CA\"/></input_address></input_location></address_list>");
		NodeList m = matches(agent.process(req));
		assertEquals(3, m.getLength());
		assertEquals("2", attr(m, 0, "../@match_count"));
		// The second location's only match starts its own numbering at 0, and the first geocode
		// counts only its own two matches.
		assertEquals("0", attr(m, 2, "@sequence"));

		// JSON: the zip match joins the first address's array, one array per address
		JsonNode j = json(agent.processJSON(req));
		assertEquals(2, j.size());
		assertEquals(2, j.get(0).size());
		assertEquals("02108", j.get(0).get(0).get("postalCode").getTextValue());
	}

	@Test
	void otherMatchCodeIsReplacedByTheZipReply() throws Exception {
		// the street exists only in New York: match code 7, the Boston postal code reply wins
		String req = request("<us_form2 country=\"US\" street=\"350 5th Ave\" builtup_area=\"Boston\" region=\"MA\" postal_code=\"02201\"/>");
		NodeList m = matches(agent.process(req));
		// A single match remains, the postal-code reply, and its street is empty.
		assertEquals(1, m.getLength());
		assertEquals("02201", attr(m, 0, "output_address/@postal_code"));
		assertEquals("", attr(m, 0, "output_address/@street"));
	}

	@Test
	void missingServiceFailsAfterOneRetry() {
		GeocoderAgent lost = new GeocoderAgent(server.getURL() + "/missing", null, null, null, null);
		// The 404 for the unknown path surfaces as the LBSException's cause.
		LBSException e = assertThrows(LBSException.class, () -> lost.process(request("<us_form2 country=\"US\" name=\"94105\"/>")));
		assertInstanceOf(FileNotFoundException.class, e.getCause());
	}

	@Test
	void requestsGoThroughTheConfiguredProxy() throws Exception {
		URL url = new URL(server.getURL());
		// an unresolvable host: only the proxy (the stand-in itself) can answer
		GeocoderAgent proxied = new GeocoderAgent("http://geocoder.invalid" + url.getPath(), null, url.getHost(),
				String.valueOf(url.getPort()), null);
		// The agent was given the server's own host and port as its proxy, so Agent's constructor
		// built a ProxyInformation and the reply comes from the server itself.
		NodeList m = matches(proxied.process(request("<us_form2 country=\"US\" name=\"10118\"/>")));
		assertEquals("10118", attr(m, 0, "output_address/@postal_code"));
	}

	@Test
	void healthCheckAndAdminPage() throws Exception {
		String reply = agent.sendRequest(agent.getURL(), agent.getProxyInformation(), agent.generateTestRequest(),
				agent.generateTestProperties(), agent.getSendMode());
		assertTrue(agent.testResponseIsValid(reply));
		// A reply without the expected structure fails the check.
		assertFalse(agent.testResponseIsValid("<error/>"));
		// getAdminPageURL replaces the last path segment, whatever it is, with admin.jsp.
		assertEquals("http://h/geocoder/admin.jsp", GeocoderAgent.getAdminPageURL("http://h/geocoder/gcserver"));
		assertEquals("http://h/geocoder/admin.jsp", GeocoderAgent.getAdminPageURL("http://h/geocoder/other"));
	}

	@Test
	void addressObjectsGoThroughTheClient() throws Exception {
		// process with one GeocoderAddress returns that address's list of matches; the assignment
		// is an unchecked conversion, hence the annotation.
		@SuppressWarnings("unchecked")
		List<GeocoderAddress> one = agent.process(new GeocoderAddress("101", "Market St", "San Francisco", "CA", null, "US"));
		assertEquals(1, one.size());
		assertTrue(one.get(0).toString().contains("37.79286"), one.toString());

		ArrayList<GeocoderAddress> batch = new ArrayList<>();
		batch.add(new GeocoderAddress("1", "City Hall Sq", "Boston", "MA", "02201", "US"));
		batch.add(new GeocoderAddress("5", "Lost Ln", "Boston", "MA", null, "US"));
		// With a list of addresses, process returns one list of matches per address, in the same
		// order.
		@SuppressWarnings("unchecked")
		List<List<GeocoderAddress>> all = agent.process(batch);
		assertEquals(1, all.get(0).get(0).getMatchCode());
		// An address with no match gives an empty list rather than a not-geocoded entry.
		assertTrue(all.get(1).isEmpty());
	}
}
