/*
 * Stores one link's country border IDs as user data, so the routing engine can read them back by
 * position, each boxed as a Long.
 */
package oracle.spatial.router.ndm;

import java.util.Arrays;

import oracle.spatial.network.lod.UserData;

/**
 * Country border user data of one link: the IDs that its country border record
 * lists after the link itself.
 */
public class CountryBorderUserData implements UserData
{
  private long[] ids;

  public CountryBorderUserData(long[] ids)
  {
    // Keeps the caller's array itself, so later changes to that array show through get and
    // toString.
    this.ids = ids;
  }

  /**
   * @return the ID at the index, as a Long.
   */
  public Object get(int index)
  {
    return ids[index];
  }

  public String toString()
  {
    return Arrays.toString(ids);
  }
}
