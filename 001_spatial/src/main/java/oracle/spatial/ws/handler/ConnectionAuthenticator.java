package oracle.spatial.ws.handler;

/**
 * Hook that a host may hand to a SpatialWSHandler to authenticate the connection of a request.
 * The handlers only pass it on; the dispatcher servlet hands in none.
 */
public interface ConnectionAuthenticator {
}
