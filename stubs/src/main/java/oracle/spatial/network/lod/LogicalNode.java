/*
 * Stand-in for the routing engine's node view (oracle.spatial.network.lod.LogicalNode).
 */
package oracle.spatial.network.lod;

public interface LogicalNode {

    long getId();

    /** Category 0 holds the coordinates: x (longitude) at index 0, y (latitude) at index 1, as Double. */
    CategorizedUserData getCategorizedUserData();

    /** The highest level of the node's links: 1 local, 2 highway. */
    int getMaxLinkLevel();
}
