/*
 * Stand-in for the routing engine's network access (oracle.spatial.network.lod.NetworkExplorer): a plain in-memory
 * network of nodes with coordinates and two-way links, split into partitions. The first time a partition is used,
 * every registered user data reader loads its data into it.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkExplorer {

    private final Map<Long, LogicalNetNode> nodes = new HashMap<Long, LogicalNetNode>();
    private final Map<Long, LogicalNetLink> links = new HashMap<Long, LogicalNetLink>();
    private final Map<Integer, LogicalPartition> partitions = new HashMap<Integer, LogicalPartition>();
    private final Set<Integer> readPartitions = new HashSet<Integer>();
    private final List<LODUserDataIO> userDataIOs = new ArrayList<LODUserDataIO>();

    /** x is the longitude, y the latitude. */
    public void addNode(long id, double x, double y, int partitionId) {
        nodes.put(id, new LogicalNetNode(id, x, y, partitionId));
        partitions.computeIfAbsent(partitionId, LogicalPartition::new);
    }

    /** Adds the two-way road between two nodes as link id (start to end) and link -id (end to start). */
    public void addLink(long id, long startNodeId, long endNodeId, double cost, int level) {
        addDirectedLink(id, nodes.get(startNodeId), nodes.get(endNodeId), cost, level);
        addDirectedLink(-id, nodes.get(endNodeId), nodes.get(startNodeId), cost, level);
    }

    private void addDirectedLink(long id, LogicalNetNode start, LogicalNetNode end, double cost, int level) {
        LogicalNetLink link = new LogicalNetLink(id, start, end, cost, level);
        links.put(id, link);
        start.addLink(link);
        end.addLink(link);
        partitions.get(start.getPartitionId()).addLink(link);
    }

    /** The reader loads its data into every partition at that partition's next use. */
    public void addUserDataIO(LODUserDataIO io) {
        userDataIOs.add(io);
        readPartitions.clear();
    }

    public LogicalPartition getPartition(int partitionId) throws LODNetworkException {
        LogicalPartition partition = partitions.get(partitionId);
        if (partition == null)
            throw new LODNetworkException("partition " + partitionId + " not in the network");
        if (readPartitions.add(partitionId))
            for (LODUserDataIO io : userDataIOs)
                io.readUserData(partition);
        return partition;
    }

    /** Every registered user data category is loaded with the node's partition. */
    public LogicalNode getNode(long nodeId, int[] userDataCategories) throws LODNetworkException {
        return netNode(nodeId);
    }

    public LogicalLink getLink(long linkId, int[] userDataCategories) throws LODNetworkException {
        // userDataCategories is ignored in this stub, which loads the partition where the link
        // starts with every registered reader, whereas the engine loads the user data categories
        // passed in.
        LogicalNetLink link = links.get(linkId);
        if (link == null)
            throw new LODNetworkException("link " + linkId + " not in the network");
        getPartition(link.getStartNode().getPartitionId());
        return link;
    }

    LogicalNetNode netNode(long nodeId) throws LODNetworkException {
        LogicalNetNode node = nodes.get(nodeId);
        if (node == null)
            throw new LODNetworkException("node " + nodeId + " not in the network");
        getPartition(node.getPartitionId());
        return node;
    }
}
