/*
 * Stand-in for the routing engine's network partition (oracle.spatial.network.lod.LogicalPartition): the links
 * that start at its nodes, and the user data categories loaded for them.
 */
package oracle.spatial.network.lod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LogicalPartition {

    private final int partitionId;
    private final Map<Long, LogicalNetLink> links = new HashMap<Long, LogicalNetLink>();
    private final Set<Integer> loadedCategories = new HashSet<Integer>();

    LogicalPartition(int partitionId) {
        this.partitionId = partitionId;
        loadedCategories.add(0);
    }

    void addLink(LogicalNetLink link) {
        links.put(link.getId(), link);
    }

    public int getPartitionId() {
        return partitionId;
    }

    /** The link, or null when it does not start in this partition. */
    public LogicalNetLink getLink(long linkId) {
        return links.get(linkId);
    }

    public boolean isUserDataCategoryLoaded(int category) {
        return loadedCategories.contains(category);
    }

    public void addUserDataCategory(int category) {
        loadedCategories.add(category);
    }
}
