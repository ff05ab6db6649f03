/*
 * Routes across the example network with and without MBRLinkLevelSelector. The tests check that
 * distant ends keep the route on the highway, that a threshold above the ends' distance lets the
 * quicker local road through, and that an origin without highway links is refused with REE-0124.
 */
package oracle.spatial.router.ndm;

import static oracle.spatial.router.ndm.example.NdmExample.DESTINATION;
import static oracle.spatial.router.ndm.example.NdmExample.ORIGIN;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.router.ndm.example.NdmExample;
import org.junit.jupiter.api.Test;

class MBRLinkLevelSelectorTest
{
  private static List<Long> route(NetworkAnalyst analyst, MBRLinkLevelSelector selector) throws Exception
  {
    // Each call gets a fresh HighwayUTurnConstraint. The IDs are boxed into a list so that
    // containsAll can be used.
    long[] links = analyst.shortestPath(new PointOnNet(ORIGIN), new PointOnNet(DESTINATION),
                                        new HighwayUTurnConstraint(), selector).getReferencePath().getLinkIds();
    return Arrays.stream(links).boxed().collect(Collectors.toList());
  }

  private static MBRLinkLevelSelector selector(float threshold, NetworkAnalyst analyst) throws Exception
  {
    return new MBRLinkLevelSelector(threshold, analyst, new HighwayUTurnConstraint(), new GeodeticCostFunction());
  }

  @Test
  void keepsDistantRouteOnHighwayOutsideTheEndAreas() throws Exception
  {
    NetworkAnalyst analyst = new NetworkAnalyst(NdmExample.buildNetwork());

    // the local road through node 31 is quicker, but lies outside both areas
    assertTrue(route(analyst, null).containsAll(List.of(131L, 132L)));
    // Without a selector the local road takes about 3,240 s and the highway about 3,650 s. With
    // 20,000 m against 71.5 km, the route takes the highway through node 25 instead.
    List<Long> links = route(analyst, selector(NdmExample.EXPAND_MBR_THRESHOLD, analyst));
    assertTrue(links.containsAll(List.of(124L, 125L)), links.toString());
    assertTrue(!links.contains(131L), links.toString());
  }

  @Test
  void joinsTheAreasOfEndsWithinTheThreshold() throws Exception
  {
    NetworkAnalyst analyst = new NetworkAnalyst(NdmExample.buildNetwork());

    // 100,000 m is more than the ends' distance of about 71.5 km, so the areas are joined and the
    // quicker local road through node 31 is allowed.
    List<Long> links = route(analyst, selector(100000f, analyst));
    assertTrue(links.containsAll(List.of(131L, 132L)), links.toString());
  }

  @Test
  void refusesOriginWithoutFourHighwayAccesses() throws Exception
  {
    NetworkExplorer net = new NetworkExplorer();
    net.addNode(1, 0, 0, 0);
    net.addNode(2, 0.01, 0, 0);
    // A single level-1 link, so node 1 has no highway access at all.
    net.addLink(1, 1, 2, 10, 1);
    NetworkAnalyst analyst = new NetworkAnalyst(net);

    // The selector is built inside the lambda, so this check would also pass if its constructor
    // threw rather than the search.
    RoutingEngineException e = assertThrows(RoutingEngineException.class,
      () -> analyst.shortestPath(new PointOnNet(1), new PointOnNet(2), null, selector(0f, analyst)));
    assertTrue(e.getMessage().contains("REE-0124"));
  }
}
