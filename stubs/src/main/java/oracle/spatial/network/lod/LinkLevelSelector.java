/*
 * Stand-in for the routing engine's link level plug-in (oracle.spatial.network.lod.LinkLevelSelector): the analyst
 * resets it with the origins and destinations of a route, then asks it for the lowest link level to expand.
 */
package oracle.spatial.network.lod;

public interface LinkLevelSelector {

    /** 1 expands every link, 2 highway links only; a value below 1 leaves the choice to the engine. */
    int getLinkLevelToExpand(LODAnalysisInfo info);

    /** demands[0] holds the origins, demands[1] the destinations. */
    void reset(HeavyPointOnNet[][] demands) throws LODNetworkException;

    boolean requiresAnalysisInfo();

    int[] getUserDataCategories();

    void setNetworkAnalyst(NetworkAnalyst analyst);
}
