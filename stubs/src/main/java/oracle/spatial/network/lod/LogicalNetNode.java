/*
 * Stand-in for the routing engine's node of a loaded network (oracle.spatial.network.lod.LogicalNetNode): its
 * coordinates as category 0 user data, its partition, and its in and out links.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.List;

public class LogicalNetNode implements LogicalNode {

    private final long id;
    private final int partitionId;
    private final CategorizedUserData userData = new CategorizedUserDataImpl(1);
    private final List<LogicalNetLink> inLinks = new ArrayList<LogicalNetLink>();
    private final List<LogicalNetLink> outLinks = new ArrayList<LogicalNetLink>();
    private int maxLinkLevel = 1;

    LogicalNetNode(long id, final double x, final double y, int partitionId) {
        this.id = id;
        this.partitionId = partitionId;
        userData.setUserData(0, index -> index == 0 ? x : y);
    }

    void addLink(LogicalNetLink link) {
        (link.getStartNode() == this ? outLinks : inLinks).add(link);
        maxLinkLevel = Math.max(maxLinkLevel, link.getLevel());
    }

    public long getId() {
        return id;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public CategorizedUserData getCategorizedUserData() {
        return userData;
    }

    public int getMaxLinkLevel() {
        return maxLinkLevel;
    }

    public int getNumberOfOutLinks() {
        return outLinks.size();
    }

    /** The stand-in holds every link in memory, so the flag changes nothing. */
    public LogicalNetLink[] getInLinks(boolean loadedOnly) {
        return inLinks.toArray(new LogicalNetLink[0]);
    }

    public LogicalNetLink[] getOutLinks(boolean loadedOnly) {
        return outLinks.toArray(new LogicalNetLink[0]);
    }
}
