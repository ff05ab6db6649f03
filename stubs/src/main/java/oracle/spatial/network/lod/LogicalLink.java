/*
 * Stand-in for the routing engine's link view (oracle.spatial.network.lod.LogicalLink).
 */
package oracle.spatial.network.lod;

public interface LogicalLink {

    long getId();

    long getStartNodeId();

    long getEndNodeId();

    /** 1 for a local road, 2 for a highway. */
    int getLevel();
}
