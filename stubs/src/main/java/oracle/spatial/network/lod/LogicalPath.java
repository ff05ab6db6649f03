/*
 * Stand-in for the routing engine's path (oracle.spatial.network.lod.LogicalPath): its nodes and links in travel
 * order, and its cost.
 */
package oracle.spatial.network.lod;

public class LogicalPath {

    private final long[] nodeIds;
    private final long[] linkIds;
    private final double cost;

    LogicalPath(long[] nodeIds, long[] linkIds, double cost) {
        this.nodeIds = nodeIds;
        this.linkIds = linkIds;
        this.cost = cost;
    }

    public long[] getNodeIds() {
        return nodeIds;
    }

    /** A path that starts on a link holds that link first. */
    public long[] getLinkIds() {
        return linkIds;
    }

    public double getCost() {
        return cost;
    }
}
