/*
 * Stand-in for the routing engine's goal test plug-in (oracle.spatial.network.lod.LODGoalNode): the analyst asks
 * isGoal once for each node its search reaches.
 */
package oracle.spatial.network.lod;

public interface LODGoalNode {

    boolean isGoal(LogicalNetNode node);

    int[] getUserDataCategories();

    void setNetworkAnalyst(NetworkAnalyst analyst);
}
