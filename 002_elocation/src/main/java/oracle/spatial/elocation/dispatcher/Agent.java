/*
 * Sends requests from the dispatcher's agents to their remote services over HttpURLConnection.
 * Subclasses supply the agent type, the health-check request and its validation, and may override
 * the send mode. sendRequest does the exchange itself: it builds a query string from the
 * parameters, chooses GET or a POSTed UTF-8 body, and returns the reply as a string.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base of the dispatcher's agents: each one forwards requests to a remote service at url over
 * HTTP, through a proxy when one is configured. The dispatcher checks an agent by sending
 * generateTestRequest() (or, without one, generateTestProperties()) with getSendMode() and
 * handing the reply to testResponseIsValid.
 */
public abstract class Agent {
	/** The request body is POSTed as text/xml, the parameters go in the query string. */
	public static final int SEND_POST = 0;
	/** No body: the parameters are the query string of a GET. */
	public static final int SEND_GET = 1;

	protected String url;
	protected String token;
	private ProxyInformation proxyInformation;

	/**
	 * pinfo wins over proxyHost/proxyPort; a proxy host without a port uses port 80.
	 */
	public Agent(String url, String token, String proxyHost, String proxyPort, ProxyInformation pinfo) {
		this.url = url;
		this.token = token;
		// A proxyPort that is not a number makes Integer.parseInt throw NumberFormatException out
		// of the constructor.
		if (pinfo == null && proxyHost != null && proxyHost.length() > 0)
			pinfo = new ProxyInformation(proxyHost,
					proxyPort == null || proxyPort.length() == 0 ? 80 : Integer.parseInt(proxyPort));
		this.proxyInformation = pinfo;
	}

	public String getURL() {
		return url;
	}

	public ProxyInformation getProxyInformation() {
		return proxyInformation;
	}

	public int getSendMode() {
		return SEND_POST;
	}

	public String generateTestRequest() {
		return null;
	}

	public Properties generateTestProperties() {
		return null;
	}

	public abstract boolean testResponseIsValid(String response);

	public abstract String getAgentType();

	/**
	 * Sends one request and returns the reply body. A 404 reply throws FileNotFoundException,
	 * any other error status an IOException.
	 */
	public String sendRequest(String url, ProxyInformation p, String body, Properties params, int sendMode)
			throws Exception {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			// Names and values are URL-encoded in UTF-8, so street=1 Market St becomes
			// street=1+Market+St; the order follows the property name set and is not fixed.
			for (String name : params.stringPropertyNames()) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
						.append('=').append(URLEncoder.encode(params.getProperty(name), "UTF-8"));
			}
		}
		String target = url;
		if (query.length() > 0)
			target += (url.indexOf('?') < 0 ? "?" : "&") + query;
		Proxy proxy = p == null ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(p.getHost(), p.getPort()));
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection(proxy);
		try {
			if (sendMode == SEND_GET) {
				conn.setRequestMethod("GET");
			} else {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					// A null body still sends a POST, with an empty entity.
					if (body != null)
						out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Reading the response stream is what turns an error status into an exception; the
			// status code is not checked separately.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				return buf.toString(StandardCharsets.UTF_8);
			}
		} finally {
			// Runs on success and on failure alike, releasing the connection once the reply is
			// read or the exchange throws.
			conn.disconnect();
		}
	}
}
