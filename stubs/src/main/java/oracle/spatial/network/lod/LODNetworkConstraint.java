/*
 * Stand-in for the routing engine's search constraint plug-in (oracle.spatial.network.lod.LODNetworkConstraint):
 * the analyst asks isSatisfied before each link it would expand.
 */
package oracle.spatial.network.lod;

public interface LODNetworkConstraint {

    boolean isSatisfied(LODAnalysisInfo info);

    int[] getUserDataCategories();

    int getNumberOfUserObjects();

    /** Clears the constraint's state; the analyst calls it before each search. */
    void reset();

    void setNetworkAnalyst(NetworkAnalyst analyst);
}
