/*
 * Stand-in for the routing engine's location on the network (oracle.spatial.network.lod.PointOnNet): a node,
 * or a point at a percentage along a link.
 */
package oracle.spatial.network.lod;

public class PointOnNet {

    private final long nodeId;
    private final long linkId;
    private final double percentage;

    public PointOnNet(long nodeId) {
        this(nodeId, 0, 0);
    }

    /** A point on link linkId, percentage (0..1) of the way from its start node. */
    public PointOnNet(long linkId, double percentage) {
        this(0, linkId, percentage);
    }

    private PointOnNet(long nodeId, long linkId, double percentage) {
        this.nodeId = nodeId;
        this.linkId = linkId;
        this.percentage = percentage;
    }

    public boolean isNode() {
        return linkId == 0;
    }

    public long getNodeId() {
        return nodeId;
    }

    public long getLinkId() {
        return linkId;
    }

    public double getPercentage() {
        return percentage;
    }
}
