/*
 * Immutable host and port of an HTTP proxy, built by Agent's constructor from strings or passed to
 * it ready-made.
 */
package oracle.spatial.elocation.dispatcher;

/**
 * The HTTP proxy an agent goes through to reach its remote service.
 */
public class ProxyInformation {
	private final String host;
	private final int port;

	public ProxyInformation(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
