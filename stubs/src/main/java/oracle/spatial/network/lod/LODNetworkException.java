/*
 * Stand-in for the routing engine's checked exception (oracle.spatial.network.lod.LODNetworkException).
 */
package oracle.spatial.network.lod;

public class LODNetworkException extends Exception {

    public LODNetworkException(String message) {
        super(message);
    }
}
