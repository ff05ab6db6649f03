/*
 * Stand-in for the routing engine's search label of a node (oracle.spatial.network.lod.VisitedNode).
 */
package oracle.spatial.network.lod;

public interface VisitedNode {

    long getId();
}
