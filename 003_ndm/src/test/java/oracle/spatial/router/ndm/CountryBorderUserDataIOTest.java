/*
 * Adds the border data reader to the example network and checks what lands in each link's border
 * category. A second test changes the data version so that one partition is refused with a logged
 * error while other links still load. Both tests use the shared database, so the second one puts
 * the version back.
 */
package oracle.spatial.router.ndm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.router.ndm.example.NdmExample;
import oracle.spatial.util.Logger;
import org.junit.jupiter.api.Test;

import standin.db.StandInDatabase;

class CountryBorderUserDataIOTest
{
  private static final int CATEGORY = NdmExample.BORDER_CATEGORY;

  private static CategorizedUserData userData(NetworkExplorer net, long linkId) throws Exception
  {
    // Gives the link's categorized user data, or null when the link has none.
    return ((LogicalNetLink)net.getLink(linkId, new int[] {CATEGORY})).getCategorizedUserData();
  }

  private static NetworkExplorer networkReading(Connection conn) throws Exception
  {
    NetworkExplorer net = NdmExample.buildNetwork();
    CountryBorderUserDataIO io = new CountryBorderUserDataIO(conn, CATEGORY);
    assertTrue(io.userDataExists());
    net.addUserDataIO(io);
    return net;
  }

  @Test
  void loadsTheBorderDataOfEachPartitionIntoItsLinks() throws Exception
  {
    try (Connection conn = StandInDatabase.getConnection())
    {
      NetworkExplorer net = networkReading(conn);

      // The expected values are long literals because get returns a boxed Long, which would never
      // equal an Integer 125.
      assertEquals(125L, userData(net, 124).getUserData(CATEGORY).get(0));
      // Link -131 runs from node 31 back to node 14 and holds two IDs, -104 and then 114.
      assertEquals(-104L, userData(net, -131).getUserData(CATEGORY).get(0));
      assertEquals(114L, userData(net, -131).getUserData(CATEGORY).get(1));
      assertNull(userData(net, 123));
      assertTrue(net.getPartition(0).isUserDataCategoryLoaded(CATEGORY));
    }
  }

  @Test
  void refusesPartitionOfAnotherDataVersionWithLoggedError() throws Exception
  {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    Logger.addGlobalOutputStream(new PrintStream(log, true));
    try (Connection conn = StandInDatabase.getConnection();
         PreparedStatement version = conn.prepareStatement("UPDATE SDO_ROUTER_DATA_VERSION SET DATA_VERSION = ?"))
    {
      version.setString(1, "2.0");
      version.executeUpdate();
      try
      {
        NetworkExplorer net = networkReading(conn);

        assertNull(userData(net, 124));
        // The log is captured through the global stream added above. The text is passed as the
        // message so that a failure shows it.
        assertTrue(log.toString().contains("RSE-0401"), log.toString());
        // The reverse link -124 still has its data, so refusing one partition does not stop the
        // others from loading.
        assertEquals(-123L, userData(net, -124).getUserData(CATEGORY).get(0));
      }
      finally
      {
        // Reset in finally because the update changed the shared database that other tests read.
        version.setString(1, "1.0");
        version.executeUpdate();
      }
    }
  }
}
