/*
 * Stand-in for the routing engine's user data of one category on a node or link
 * (oracle.spatial.network.lod.UserData): objects by index.
 */
package oracle.spatial.network.lod;

public interface UserData {

    Object get(int index);
}
