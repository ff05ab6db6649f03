/*
 * Tests ALKGeocoderAgent against RestGeocoderServer, which requires the token secret, plus one
 * case against an inline HttpServer with a fixed reply. The shared agent is built once in start
 * and the server is stopped in stop. Each test geocodes a request through process for XML or
 * processJSON for JSON, and checks the answers with GeocoderAgentTest's matches, attr and json
 * helpers.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import static oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgentTest.attr;
import static oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgentTest.json;
import static oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgentTest.matches;
import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.XMLUtil;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import standin.geocoder.RestGeocoderServer;

class ALKGeocoderAgentTest {
	static RestGeocoderServer server;
	static ALKGeocoderAgent agent;

	/**
	 * The four locations take the request generator's four paths: a is one unformatted line, b a
	 * postal code alone, c form fields, and d coordinates only.
	 */
	static final String BATCH = "<geocode_request><address_list>"
			+ "<input_location id=\"a\"><input_address><unformatted country=\"US\"><address_line value=\"1 Market St, San Francisco, CA 94105\"/></unformatted></input_address></input_location>"
			+ "<input_location id=\"b\"><input_address><us_form2 country=\"US\" postal_code=\"02108\"/></input_address></input_location>"
			+ "<input_location id=\"c\"><input_address><gen_form country=\"US\" street=\"Market St\" city=\"San Francisco\" region=\"CA\"/></input_address></input_location>"
			+ "<input_location id=\"d\" longitude=\"-71.06\" latitude=\"42.36\"/>"
			+ "</address_list></geocode_request>";

	@BeforeAll
	static void start() throws Exception {
		server = RestGeocoderServer.start(0, "secret");
		agent = new ALKGeocoderAgent(server.getURL(), "secret", null, null, null);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void batchInXml() throws Exception {
		String xml = agent.process(BATCH, null);
		// There is one geocode element per input location, even for b, which has no match.
		NodeList geocodes = XMLUtil.getAllNodes(XMLUtil.parseXMLStr(xml), "//geocode");
		assertEquals(4, geocodes.getLength());
		// Matches are numbered across all geocodes in document order: a gives m[0], b gives none,
		// c gives m[1] and m[2], and d gives m[3].
		NodeList m = matches(xml);
		// a: one match; b: too few fields, the error answer gives no match; c: two candidates; d: nearest
		assertEquals("1", attr(m, 0, "@match_code"));
		assertEquals("SAN FRANCISCO", attr(m, 0, "output_address/@builtup_area"));
		assertEquals("0", XMLUtil.getFirstNode(XMLUtil.parseXMLStr(xml), "//geocode[@id='b']/@match_count").getNodeValue());
		assertEquals("2", XMLUtil.getFirstNode(XMLUtil.parseXMLStr(xml), "//geocode[@id='c']/@match_count").getNodeValue());
		assertEquals("3", attr(m, 1, "@match_code"));
		assertEquals("1 CITY HALL SQ", attr(m, 3, "output_address/@street"));
	}

	@Test
	void batchInJson() throws Exception {
		JsonNode j = json(agent.processJSON(BATCH));
		// The JSON answer is one array per location, in request order, with an empty array for b.
		assertEquals(4, j.size());
		assertEquals("-122.39459", j.get(0).get(0).get("x").asText());
		assertEquals(0, j.get(1).size());
		assertEquals(2, j.get(2).size());
		assertEquals(3, j.get(2).get(1).get("matchCode").getIntValue());
	}

	@Test
	void healthCheckTokenAndMissingService() throws Exception {
		String reply = agent.sendRequest(agent.getURL(), agent.getProxyInformation(), agent.generateTestRequest(),
				agent.generateTestProperties(), agent.getSendMode());
		assertTrue(agent.testResponseIsValid(reply));
		// A token other than secret is refused, and the agent reports the refusal as LBSException.
		ALKGeocoderAgent wrongToken = new ALKGeocoderAgent(server.getURL(), "guess", null, null, null);
		assertThrows(LBSException.class, () -> wrongToken.processJSON(BATCH));
		ALKGeocoderAgent lost = new ALKGeocoderAgent(server.getURL() + "/missing", "secret", null, null, null);
		LBSException e = assertThrows(LBSException.class, () -> lost.process(BATCH, null));
		// The 404 for the unknown path arrives as FileNotFoundException from Agent.sendRequest and
		// is kept as the cause.
		assertInstanceOf(java.io.FileNotFoundException.class, e.getCause());
	}

	@Test
	void cityLevelMatchWithoutStreetCountyZipOrCountry() throws Exception {
		// a city-level answer: no street or zip, and a null county and country
		byte[] reply = ("[{\"Address\":{\"City\":\"Boston\",\"County\":null,\"State\":\"MA\",\"Country\":null},"
				+ "\"Coords\":{\"Lat\":\"42.3601\",\"Lon\":\"-71.0589\"},\"Region\":4,\"Label\":\"Boston, MA\",\"PlaceName\":\"\",\"Errors\":[]}]")
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free loopback port, and the agent's URL reads it back
		// from getAddress.
		HttpServer city = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		city.createContext("/", ex -> {
			// The length given must equal the bytes written, since the reply is sent with a fixed
			// length.
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		city.start();
		try {
			// The null token covers an agent without one; this server answers every path with the
			// same reply.
			ALKGeocoderAgent cityAgent = new ALKGeocoderAgent("http://127.0.0.1:" + city.getAddress().getPort() + "/", null, null, null, null);
			String req = "<geocode_request><address_list><input_location id=\"e\"><input_address><gen_form country=\"US\" street=\"Main St\""
					+ " city=\"Boston\" region=\"MA\"/></input_address></input_location></address_list></geocode_request>";
			NodeList m = matches(cityAgent.process(req, null));
			assertEquals("BOSTON", attr(m, 0, "output_address/@builtup_area"));
			assertEquals("", attr(m, 0, "output_address/@street"));
			assertEquals("", attr(m, 0, "output_address/@municipality"));
			assertEquals("", attr(m, 0, "output_address/@postal_code"));
			// The country still comes out as US although the reply's Country is null, while the
			// other missing values become empty attributes.
			assertEquals("US", attr(m, 0, "output_address/@country"));

			JsonNode j = json(cityAgent.processJSON(req)).get(0);
			assertEquals("BOSTON", j.get("settlement").getTextValue());
			// In JSON the missing street and municipality are left out rather than written as
			// empty values.
			assertNull(j.get("street"));
			assertNull(j.get("municipality"));
			assertEquals("US", j.get("country").getTextValue());
		} finally {
			city.stop(0);
		}
	}
}
