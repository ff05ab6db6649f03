/*
 * Stand-in for the remote XML geocoder that GeocoderAgent and HttpClientGeocoder call: a small
 * HTTP server on the loopback address answering geocode_request documents from AddressTable.
 *
 * Wire form: POST {url} with the geocode_request XML as a text/xml body; the query string may hold
 * format=JSON. Any other path under the server answers 404.
 * Match codes: 1 house number, street and area (city, state, postal code as given) match;
 * 2 the same with a postal code the table does not know; 11 the same with another known postal
 * code; 7 the street is found only in another area; 10 the street is not found but the postal
 * code is (the postal-code centroid is returned; a form element holding only a name is such a
 * postal-code request). No match, or no country (neither @country nor a last line "US"), gives a
 * geocode without matches.
 */
package standin.geocoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class XmlGeocoderServer {
	public static final String PATH = "/geocoder/gcserver";
	private final HttpServer server;

	private XmlGeocoderServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on the loopback address; port 0 picks a free port. */
	public static XmlGeocoderServer start(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext(PATH, XmlGeocoderServer::handle);
		s.start();
		return new XmlGeocoderServer(s);
	}

	public String getURL() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			if (!PATH.equals(ex.getRequestURI().getPath()))
				throw new IllegalArgumentException("404");
			String query = ex.getRequestURI().getQuery();
			boolean json = query != null && query.matches("(.*&)?format=JSON(&.*)?");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			reply = answer(doc.getDocumentElement(), json);
		} catch (IllegalArgumentException e) {
			status = 404;
			reply = "not found";
		} catch (Exception e) {
			status = 400;
			reply = "bad request: " + e.getMessage();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String answer(Element request, boolean json) {
		NodeList locations = request.getElementsByTagName("input_location");
		List<String> geocodes = new ArrayList<>();
		for (int i = 0; i < locations.getLength(); i++) {
			Element loc = (Element) locations.item(i);
			AddressTable.Query q = query(loc);
			AddressTable.Entry e = null;
			int code = match(q);
			if (code != 0)
				e = code == 10 ? AddressTable.centroid(q.zip) : pick(q);
			geocodes.add(json ? json(e, code, q) : xml(loc.getAttribute("id"), e, code, q));
		}
		if (json)
			return geocodes.size() == 1 ? geocodes.get(0) : "[" + String.join(",", geocodes) + "]";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geocode_response>\n" + String.join("", geocodes)
				+ "</geocode_response>\n";
	}

	private static AddressTable.Query query(Element loc) {
		Element form = null;
		for (Node n = firstElement(loc, "input_address"); n != null && form == null; n = n.getNextSibling())
			if (n instanceof Element)
				form = (Element) n;
		AddressTable.Query q = new AddressTable.Query();
		if (form == null)
			return q;
		if (form.getNodeName().equals("unformatted")) {
			List<String> lines = new ArrayList<>();
			NodeList l = form.getElementsByTagName("address_line");
			for (int i = 0; i < l.getLength(); i++)
				lines.add(((Element) l.item(i)).getAttribute("value"));
			q = AddressTable.parseLines(lines);
		} else {
			NamedNodeMap attrs = form.getAttributes();
			boolean nameOnly = form.hasAttribute("name");
			for (int i = 0; i < attrs.getLength(); i++)
				nameOnly &= attrs.item(i).getNodeName().matches("name|country") || attrs.item(i).getNodeValue().isBlank();
			if (nameOnly) {
				q.zip = form.getAttribute("name").trim();
			} else {
				AddressTable.splitStreet(q, attr(form, "street"));
				if (attr(form, "house_number") != null)
					q.houseNumber = attr(form, "house_number");
				q.city = attr(form, "city", "builtup_area", "settlement", "municipality");
				q.state = attr(form, "state", "region", "order1_area");
				q.zip = attr(form, "postal_code", "zip_code");
			}
		}
		if (attr(form, "country") != null)
			q.country = attr(form, "country");
		return q;
	}

	private static Node firstElement(Element parent, String name) {
		NodeList l = parent.getElementsByTagName(name);
		return l.getLength() == 0 ? null : l.item(0).getFirstChild();
	}

	private static String attr(Element e, String... names) {
		for (String n : names)
			if (!e.getAttribute(n).isBlank())
				return e.getAttribute(n).trim();
		return null;
	}

	private static boolean inArea(AddressTable.Entry e, AddressTable.Query q) {
		return (q.city == null || AddressTable.same(q.city, e.city)) && (q.state == null || AddressTable.same(q.state, e.state));
	}

	private static AddressTable.Entry pick(AddressTable.Query q) {
		List<AddressTable.Entry> rows = AddressTable.streetRows(q.houseNumber, q.street);
		for (AddressTable.Entry e : rows)
			if (inArea(e, q) && (q.zip == null || q.zip.equals(e.zip)))
				return e;
		for (AddressTable.Entry e : rows)
			if (inArea(e, q))
				return e;
		return rows.get(0);
	}

	static int match(AddressTable.Query q) {
		if (q.country == null || !q.country.equalsIgnoreCase("US"))
			return 0;
		List<AddressTable.Entry> rows = q.street == null ? List.of() : AddressTable.streetRows(q.houseNumber, q.street);
		if (rows.isEmpty())
			return q.zip != null && AddressTable.centroid(q.zip) != null ? 10 : 0;
		AddressTable.Entry e = pick(q);
		if (!inArea(e, q))
			return 7;
		if (q.zip == null || q.zip.equals(e.zip))
			return 1;
		return AddressTable.centroid(q.zip) != null ? 11 : 2;
	}

	/** One character per part: house number, street, city, state, postal code, country; 0 matched, 1 not given, 2 differs. */
	private static String vector(AddressTable.Entry e, AddressTable.Query q) {
		String[][] parts = {{q.houseNumber, e.houseNumber}, {q.street, e.street}, {q.city, e.city},
				{q.state, e.state}, {q.zip, e.zip}, {q.country, "US"}};
		StringBuilder v = new StringBuilder("???????????");
		for (String[] p : parts)
			v.append(p[0] == null ? '1' : AddressTable.same(p[0], p[1]) ? '0' : '2');
		return v.toString();
	}

	private static String up(String s) {
		return s == null ? "" : s.toUpperCase(Locale.ROOT);
	}

	private static String xml(String id, AddressTable.Entry e, int code, AddressTable.Query q) {
		if (e == null)
			return "  <geocode id=\"" + esc(id) + "\" match_count=\"0\"/>\n";
		return "  <geocode id=\"" + esc(id) + "\" match_count=\"1\">\n" + "    <match sequence=\"0\" match_code=\"" + code
				+ "\" error_message=\"\" match_vector=\"" + vector(e, q) + "\" longitude=\"" + e.lon + "\" latitude=\""
				+ e.lat + "\">\n" + "      <output_address name=\"\" house_number=\"" + up(e.houseNumber)
				+ "\" street=\"" + up(e.street) + "\" settlement=\"\" builtup_area=\"" + up(e.city)
				+ "\" municipality=\"" + up(e.county) + "\" order1_area=\"" + e.state + "\" order8_area=\"\""
				+ " country=\"US\" postal_code=\"" + e.zip + "\" postal_addon_code=\"\" side=\"" + (e.isCentroid() ? "" : "L")
				+ "\" percent=\"" + (e.isCentroid() ? "0.0" : "0.5") + "\" edge_id=\"" + e.edgeId + "\"/>\n"
				+ "    </match>\n  </geocode>\n";
	}

	private static String json(AddressTable.Entry e, int code, AddressTable.Query q) {
		if (e == null)
			return "[]";
		return "[{\"x\":" + e.lon + ",\"y\":" + e.lat + ",\"houseNumber\":\"" + up(e.houseNumber) + "\",\"street\":\""
				+ up(e.street) + "\",\"errorMessage\":\"\",\"settlement\":\"" + up(e.city) + "\",\"municipality\":\""
				+ up(e.county) + "\",\"region\":\"" + e.state + "\",\"postalCode\":\"" + e.zip
				+ "\",\"country\":\"US\",\"edgeId\":" + e.edgeId + ",\"percent\":" + (e.isCentroid() ? "0.0" : "0.5")
				+ ",\"side\":\"" + (e.isCentroid() ? "" : "L") + "\",\"matchCode\":" + code + ",\"matchVector\":\""
				+ vector(e, q) + "\"}]";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
