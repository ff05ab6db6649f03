/*
 * Stand-in for the routing engine's user data holder (oracle.spatial.network.lod.CategorizedUserDataImpl):
 * one slot per category, growing when a higher category is set.
 */
package oracle.spatial.network.lod;

import java.util.Arrays;

public class CategorizedUserDataImpl implements CategorizedUserData {

    private UserData[] data;

    public CategorizedUserDataImpl(int numberOfCategories) {
        data = new UserData[numberOfCategories];
    }

    public UserData getUserData(int category) {
        return category < data.length ? data[category] : null;
    }

    public void setUserData(int category, UserData userData) {
        if (category >= data.length)
            data = Arrays.copyOf(data, category + 1);
        data[category] = userData;
    }
}
