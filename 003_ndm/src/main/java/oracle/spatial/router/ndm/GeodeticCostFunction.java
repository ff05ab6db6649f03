/*
 * Gives the heuristic cost of a search step as the haversine distance in metres between the nodes
 * under two points, so a point's position along its link plays no part.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.UserData;

/**
 * The great-circle distance in metres between two points on nodes, from the
 * longitude (index 0) and latitude (index 1) in the nodes' user data category 0.
 */
public class GeodeticCostFunction implements HeuristicCostFunction
{
  private static final double EARTH_RADIUS = 6371008.8;

  public double getHeuristicCost(HeavyPointOnNet from, HeavyPointOnNet to)
  {
    UserData a = from.getNode().getCategorizedUserData().getUserData(0);
    UserData b = to.getNode().getCategorizedUserData().getUserData(0);

    // Both nodes must hold Double values at positions 0 and 1 of category 0; a missing value or
    // another type throws instead of giving a cost.
    double lon1 = Math.toRadians((Double)a.get(0)), lat1 = Math.toRadians((Double)a.get(1));
    double lon2 = Math.toRadians((Double)b.get(0)), lat2 = Math.toRadians((Double)b.get(1));

    // haversine formula
    double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) +
               Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
    // The min(1, …) stops rounding from pushing asin out of its domain. Example: (10, 50) to (11,
    // 50) gives about 71.5 km.
    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
