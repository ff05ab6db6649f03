/*
 * Stand-in for the routing engine's user data of a node or link, by category
 * (oracle.spatial.network.lod.CategorizedUserData).
 */
package oracle.spatial.network.lod;

public interface CategorizedUserData {

    UserData getUserData(int category);

    void setUserData(int category, UserData userData);
}
