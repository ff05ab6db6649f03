/*
 * Stand-in for the routing engine's estimated cost between two points
 * (oracle.spatial.network.lod.HeuristicCostFunction).
 */
package oracle.spatial.network.lod;

public interface HeuristicCostFunction {

    double getHeuristicCost(HeavyPointOnNet from, HeavyPointOnNet to);
}
