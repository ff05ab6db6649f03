/*
 * Stand-in for the router's routing error (oracle.spatial.router.engine.RoutingEngineException).
 */
package oracle.spatial.router.engine;

import oracle.spatial.network.lod.LODNetworkException;

public class RoutingEngineException extends LODNetworkException {

    public RoutingEngineException(String message) {
        super(message);
    }
}
