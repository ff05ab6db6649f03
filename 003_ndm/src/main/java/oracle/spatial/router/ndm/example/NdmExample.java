/*
 * Builds the network from the node and link tables, runs two shortest-path searches, and prints
 * each route link by link with any border data found for it. Link costs are travel times, so the
 * printed costs are seconds. The border data reader uses the database connection, so both searches
 * run inside that connection's try block.
 */
package oracle.spatial.router.ndm.example;

import java.sql.Connection;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.ndm.CountryBorderUserDataIO;
import oracle.spatial.router.ndm.GeodeticCostFunction;
import oracle.spatial.router.ndm.HighwayUTurnConstraint;
import oracle.spatial.router.ndm.MBRLinkLevelSelector;

import standin.db.StandInDatabase;

/**
 * Does the routing engine's part for the plug-ins, on the stand-in engine and
 * database: builds a small network with a highway across a country border,
 * reads its border user data through CountryBorderUserDataIO, and routes with
 * HighwayUTurnConstraint and MBRLinkLevelSelector. The border data is that
 * of stubs' standin/sql/40_ndm.sql.
 *
 * The network: origin O (node 1) and destination D (node 2), 70 km apart, each
 * with four local roads to four highway nodes (21-24 and 26-29). The highway
 * bends north through node 25 on the border; a shorter local road bends south
 * through node 31. Nodes west of longitude 10.5 are partition 0, the others 1.
 */
public class NdmExample
{
  /**
   * Category for the border IDs; GeodeticCostFunction reads node coordinates from category 0.
   */
  public static final int BORDER_CATEGORY = 1;
  public static final long ORIGIN = 1, DESTINATION = 2;

  /** Metres between origin and destination below which the selector joins their areas. */
  public static final float EXPAND_MBR_THRESHOLD = 20000f;

  /**
   * That is about 80 km/h for local roads and 100 km/h for highways.
   */
  private static final double LOCAL_SPEED = 22.2, HIGHWAY_SPEED = 27.8;  // m/s

  /** id, longitude, latitude */
  private static final double[][] NODES = {
    {1, 10.0, 50.0}, {2, 11.0, 50.0},
    {11, 9.96, 50.01}, {12, 9.99, 50.01}, {13, 10.02, 50.01}, {14, 10.05, 50.01},
    {15, 10.95, 50.01}, {16, 10.98, 50.01}, {17, 11.01, 50.01}, {18, 11.04, 50.01},
    {21, 9.96, 50.02}, {22, 9.99, 50.02}, {23, 10.02, 50.02}, {24, 10.05, 50.02}, {25, 10.5, 50.3},
    {26, 10.95, 50.02}, {27, 10.98, 50.02}, {28, 11.01, 50.02}, {29, 11.04, 50.02},
    {31, 10.5, 49.99}};

  /** id, start node, end node, level (1 local, 2 highway); each is a two-way road, id and -id */
  private static final long[][] LINKS = {
    {101, 1, 11, 1}, {102, 1, 12, 1}, {103, 1, 13, 1}, {104, 1, 14, 1},
    {105, 2, 15, 1}, {106, 2, 16, 1}, {107, 2, 17, 1}, {108, 2, 18, 1},
    {111, 11, 21, 1}, {112, 12, 22, 1}, {113, 13, 23, 1}, {114, 14, 24, 1},
    {115, 15, 26, 1}, {116, 16, 27, 1}, {117, 17, 28, 1}, {118, 18, 29, 1},
    {121, 21, 22, 2}, {122, 22, 23, 2}, {123, 23, 24, 2}, {124, 24, 25, 2},
    {125, 25, 26, 2}, {126, 26, 27, 2}, {127, 27, 28, 2}, {128, 28, 29, 2},
    {131, 14, 31, 1}, {132, 31, 15, 1}};

  /**
   * Builds the example network; a link's cost is its travel time in seconds.
   */
  public static NetworkExplorer buildNetwork() throws Exception
  {
    NetworkExplorer net = new NetworkExplorer();
    // Longitude 10.5 and above gives partition 1, so border node 25 and node 31, both at 10.5, are
    // on the destination side.
    for (double[] n : NODES)
      net.addNode((long)n[0], n[1], n[2], n[1] < 10.5 ? 0 : 1);

    GeodeticCostFunction distance = new GeodeticCostFunction();
    for (long[] l : LINKS)
    {
      // The cost function takes coordinates from the nodes' own category-0 user data, so the
      // points need no user data of their own.
      double length = distance.getHeuristicCost(
        new HeavyPointOnNet(net.getNode(l[1], null), (CategorizedUserData)null),
        new HeavyPointOnNet(net.getNode(l[2], null), (CategorizedUserData)null));
      // Example: link 121 (nodes 21 to 22, 0.03° of longitude at latitude 50.02) is about 2,143 m,
      // so its cost is 2,143 / 27.8 ≈ 77 s.
      net.addLink(l[0], l[1], l[2], length / (l[3] == 2 ? HIGHWAY_SPEED : LOCAL_SPEED), (int)l[3]);
    }
    return net;
  }

  public static void main(String[] args) throws Exception
  {
    NetworkExplorer net = buildNetwork();
    NetworkAnalyst analyst = new NetworkAnalyst(net);

    try (Connection conn = StandInDatabase.getConnection())
    {
      CountryBorderUserDataIO borderData = new CountryBorderUserDataIO(conn, BORDER_CATEGORY);
      System.out.println("Country border user data table found: " + borderData.userDataExists());
      // Registered before any search or link lookup, so that links fetched later can carry their
      // border category.
      net.addUserDataIO(borderData);

      HighwayUTurnConstraint uTurns = new HighwayUTurnConstraint();
      // The selector gets the same uTurns object as the search. With a 20,000 m threshold and
      // about 71.5 km between the two ends, their areas stay apart.
      MBRLinkLevelSelector selector = new MBRLinkLevelSelector(
        EXPAND_MBR_THRESHOLD, analyst, uTurns, new GeodeticCostFunction());

      System.out.println("Route from node " + ORIGIN + " to node " + DESTINATION +
                         " with HighwayUTurnConstraint and MBRLinkLevelSelector:");
      print(net, analyst.shortestPath(new PointOnNet(ORIGIN), new PointOnNet(DESTINATION),
                                      uTurns, selector).getReferencePath());

      System.out.println("Route from halfway along link 101 back to node " + ORIGIN +
                         " with HighwayUTurnConstraint (no U-turn at mid-road node 11):");
      // PointOnNet(101, 0.5) is halfway along link 101 (node 1 to node 11). Passing null runs this
      // search without a link level selector.
      print(net, analyst.shortestPath(new PointOnNet(101, 0.5), new PointOnNet(ORIGIN),
                                      uTurns, null).getReferencePath());
    }
  }

  private static void print(NetworkExplorer net, LogicalPath path) throws Exception
  {
    for (long linkId : path.getLinkIds())
    {
      // The border category is requested with the link so that its user data is there for the
      // check below.
      LogicalNetLink link = (LogicalNetLink)net.getLink(linkId, new int[] {BORDER_CATEGORY});
      CategorizedUserData data = link.getCategorizedUserData();
      // A link with no user data, or none in the border category, prints without the border part.
      // Level 2 prints as highway and any other level as local.
      System.out.println("  link " + linkId + " (" + link.getStartNodeId() + " -> " + link.getEndNodeId() + ", " +
                         (link.getLevel() == 2 ? "highway" : "local") + ")" +
                         (data != null && data.getUserData(BORDER_CATEGORY) != null ?
                          "  country border data: " + data.getUserData(BORDER_CATEGORY) : ""));
    }
    System.out.printf("  cost %.0f s%n", path.getCost());
  }
}
