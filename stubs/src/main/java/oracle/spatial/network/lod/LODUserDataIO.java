/*
 * Stand-in for the routing engine's user data reader/writer plug-in (oracle.spatial.network.lod.LODUserDataIO):
 * the explorer calls readUserData when it loads a partition.
 */
package oracle.spatial.network.lod;

public interface LODUserDataIO {

    void readUserData(LogicalPartition partition) throws LODNetworkException;

    void writeUserData(LogicalPartition partition) throws LODNetworkException;

    boolean userDataExists() throws LODNetworkException;
}
