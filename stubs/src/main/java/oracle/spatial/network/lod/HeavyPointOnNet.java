/*
 * Stand-in for the routing engine's location with its loaded node or link
 * (oracle.spatial.network.lod.HeavyPointOnNet).
 */
package oracle.spatial.network.lod;

public class HeavyPointOnNet extends PointOnNet {

    private final LogicalNode node;
    private final CategorizedUserData userData;

    public HeavyPointOnNet(LogicalNode node, CategorizedUserData userData) {
        super(node.getId());
        this.node = node;
        this.userData = userData;
    }

    public HeavyPointOnNet(LogicalLink link, double percentage, CategorizedUserData userData) {
        super(link.getId(), percentage);
        this.node = null;
        this.userData = userData;
    }

    /** The node of a point on a node, else null. */
    public LogicalNode getNode() {
        return node;
    }

    public CategorizedUserData getCategorizedUserData() {
        return userData;
    }
}
