/*
 * Stand-in for the routing engine's link of a loaded network (oracle.spatial.network.lod.LogicalNetLink): a
 * directed link with its cost and level; a two-way road is the pair L and -L.
 */
package oracle.spatial.network.lod;

public class LogicalNetLink implements LogicalLink {

    private final long id;
    private final LogicalNetNode startNode;
    private final LogicalNetNode endNode;
    private final double cost;
    private final int level;
    private CategorizedUserData userData;

    LogicalNetLink(long id, LogicalNetNode startNode, LogicalNetNode endNode, double cost, int level) {
        this.id = id;
        this.startNode = startNode;
        this.endNode = endNode;
        this.cost = cost;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public long getStartNodeId() {
        return startNode.getId();
    }

    public long getEndNodeId() {
        return endNode.getId();
    }

    public LogicalNetNode getStartNode() {
        return startNode;
    }

    public LogicalNetNode getEndNode() {
        return endNode;
    }

    public double getCost() {
        return cost;
    }

    public int getLevel() {
        return level;
    }

    public CategorizedUserData getCategorizedUserData() {
        return userData;
    }

    public void setCategorizedUserData(CategorizedUserData userData) {
        this.userData = userData;
    }
}
