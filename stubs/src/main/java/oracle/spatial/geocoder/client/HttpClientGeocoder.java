/*
 * Stand-in for the remote geocoder's Java client: sends GeocoderAddress objects as one
 * geocode_request (gen_form elements) to the XML geocoder at url, POSTed as a text/xml body, and
 * reads the geocode_response back into GeocoderAddress matches.
 */
package oracle.spatial.geocoder.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HttpClientGeocoder {
	private final String url;
	private final Proxy proxy;

	/** proxyHost null (or proxyPort below 0) means no proxy. */
	public HttpClientGeocoder(String url, String proxyHost, int proxyPort) {
		this.url = url;
		proxy = proxyHost == null || proxyPort < 0 ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}

	/** The matches of one address. */
	public ArrayList<GeocoderAddress> geocode(GeocoderAddress address) throws Exception {
		ArrayList<GeocoderAddress> one = new ArrayList<>();
		one.add(address);
		return batchGeocode(one).get(0);
	}

	/** One list of matches per address, in the order given. */
	public ArrayList<ArrayList<GeocoderAddress>> batchGeocode(ArrayList<?> addresses) throws Exception {
		StringBuilder req = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><geocode_request><address_list>");
		for (int i = 0; i < addresses.size(); i++) {
			GeocoderAddress a = (GeocoderAddress) addresses.get(i);
			req.append("<input_location id=\"").append(i).append("\"><input_address><gen_form");
			attr(req, "house_number", a.getHouseNumber());
			attr(req, "street", a.getStreet());
			attr(req, "city", a.getCity());
			attr(req, "region", a.getRegion());
			attr(req, "postal_code", a.getPostalCode());
			attr(req, "country", a.getCountry());
			req.append("/></input_address></input_location>");
		}
		req.append("</address_list></geocode_request>");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(req.toString().getBytes(StandardCharsets.UTF_8));
		}
		Document doc;
		try (InputStream in = conn.getInputStream()) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		ArrayList<ArrayList<GeocoderAddress>> result = new ArrayList<>();
		for (int i = 0; i < addresses.size(); i++)
			result.add(new ArrayList<>());
		NodeList geocodes = doc.getElementsByTagName("geocode");
		for (int g = 0; g < geocodes.getLength(); g++) {
			Element geocode = (Element) geocodes.item(g);
			ArrayList<GeocoderAddress> matches = result.get(Integer.parseInt(geocode.getAttribute("id")));
			NodeList ms = geocode.getElementsByTagName("match");
			for (int m = 0; m < ms.getLength(); m++) {
				Element match = (Element) ms.item(m);
				Element out = (Element) match.getElementsByTagName("output_address").item(0);
				GeocoderAddress a = new GeocoderAddress(out.getAttribute("house_number"), out.getAttribute("street"),
						out.getAttribute("builtup_area"), out.getAttribute("order1_area"),
						out.getAttribute("postal_code"), out.getAttribute("country"));
				a.setMatch(Double.parseDouble(match.getAttribute("longitude")),
						Double.parseDouble(match.getAttribute("latitude")),
						Integer.parseInt(match.getAttribute("match_code")));
				matches.add(a);
			}
		}
		return result;
	}

	private static void attr(StringBuilder req, String name, String value) {
		if (value != null)
			req.append(' ').append(name).append("=\"")
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
	}
}
