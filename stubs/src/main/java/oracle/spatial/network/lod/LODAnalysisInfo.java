/*
 * Stand-in for the routing engine's description of one expansion step (oracle.spatial.network.lod.LODAnalysisInfo):
 * from the current node, reached by the current link, over the next link to the next node. In a backward search
 * (direction 2) the links are those of the search, so the next link leads into the current node.
 */
package oracle.spatial.network.lod;

public class LODAnalysisInfo {

    private final LogicalNetLink currentLink;
    private final LogicalNetNode currentNode;
    private final LogicalNetLink nextLink;
    private final LogicalNetNode nextNode;
    private final int direction;
    private final VisitedNode expandedNode;

    LODAnalysisInfo(LogicalNetLink currentLink, LogicalNetNode currentNode, LogicalNetLink nextLink,
                    LogicalNetNode nextNode, int direction, VisitedNode expandedNode) {
        this.currentLink = currentLink;
        this.currentNode = currentNode;
        this.nextLink = nextLink;
        this.nextNode = nextNode;
        this.direction = direction;
        this.expandedNode = expandedNode;
    }

    /** Null when the current node is where the search started. */
    public LogicalNetLink getCurrentLink() {
        return currentLink;
    }

    public LogicalNetNode getCurrentNode() {
        return currentNode;
    }

    public LogicalNetLink getNextLink() {
        return nextLink;
    }

    public LogicalNetNode getNextNode() {
        return nextNode;
    }

    /** 1 forward, 2 backward. */
    public int getDirection() {
        return direction;
    }

    /** The search label of the current node. */
    public VisitedNode getExpandedNode() {
        return expandedNode;
    }
}
