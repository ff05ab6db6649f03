/*
 * Stand-in for the route server's error (oracle.spatial.router.server.RouteServerException).
 */
package oracle.spatial.router.server;

public class RouteServerException extends Exception {

    public RouteServerException(String message) {
        super(message);
    }
}
