/*
 * Stand-in for the remote REST geocoder that ALKGeocoderAgent calls: a small HTTP server on the
 * loopback address answering from AddressTable.
 *
 * Wire form: GET {url}?street=..&city=..&state=..[&zip=..][&coords=lat,lon]&AUTHTOKEN=..; a server
 * started with a token answers 401 to any other token. The reply is a JSON array with one entry
 * per matching address (Lat/Lon as strings): every given part must match; a street without a house
 * number matches every address of that street; coords gives the nearest address. Nothing matched
 * gives one entry whose Address is null and whose Errors say why.
 */
package standin.geocoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RestGeocoderServer {
	public static final String PATH = "/rest/locations";
	private final HttpServer server;
	private final String token;

	private RestGeocoderServer(int port, String token) throws IOException {
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** Starts the server on the loopback address; port 0 picks a free port; token null accepts any. */
	public static RestGeocoderServer start(int port, String token) throws IOException {
		return new RestGeocoderServer(port, token);
	}

	public String getURL() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		int status = 200;
		String reply;
		if (!PATH.equals(ex.getRequestURI().getPath())) {
			status = 404;
			reply = "[]";
		} else if (token != null && !token.equals(p.get("AUTHTOKEN"))) {
			status = 401;
			reply = "{\"Message\":\"Invalid AUTHTOKEN\"}";
		} else {
			reply = answer(p);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String answer(Map<String, String> p) {
		List<AddressTable.Entry> found = new ArrayList<>();
		String coords = p.get("coords");
		if (coords != null && coords.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
			String[] c = coords.split(",");
			found.add(AddressTable.nearest(Double.parseDouble(c[0].trim()), Double.parseDouble(c[1].trim())));
		} else if (p.get("street") != null) {
			AddressTable.Query q = new AddressTable.Query();
			AddressTable.splitStreet(q, p.get("street"));
			for (AddressTable.Entry e : AddressTable.streetRows(q.houseNumber, q.street))
				if (matches(p.get("city"), e.city) && matches(p.get("state"), e.state) && matches(p.get("zip"), e.zip))
					found.add(e);
		}
		if (found.isEmpty())
			return "[{\"Address\":null,\"Coords\":null,\"Region\":4,\"Label\":null,\"PlaceName\":null,"
					+ "\"Errors\":[{\"Type\":1,\"Description\":\"No location matches " + esc(p.toString()) + "\"}]}]";
		List<String> entries = new ArrayList<>();
		for (AddressTable.Entry e : found) {
			String street = e.houseNumber + " " + e.street;
			entries.add("{\"Address\":{\"StreetAddress\":\"" + street + "\",\"City\":\"" + e.city + "\",\"County\":\""
					+ e.county + "\",\"State\":\"" + e.state + "\",\"Country\":\"US\",\"Zip\":\"" + e.zip
					+ "\"},\"Coords\":{\"Lat\":\"" + e.lat + "\",\"Lon\":\"" + e.lon + "\"},\"Region\":4,\"Label\":\""
					+ street + ", " + e.city + ", " + e.state + " " + e.zip + "\",\"PlaceName\":\"\",\"Errors\":[]}");
		}
		return "[" + String.join(",", entries) + "]";
	}

	private static boolean matches(String given, String value) {
		return given == null || AddressTable.same(given, value);
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
