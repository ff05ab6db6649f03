/*
 * Builds a three-node road and checks that HighwayUTurnConstraint stops a route from turning back
 * at a node that has a way on, so the route must go on to the dead end first.
 */
package oracle.spatial.router.ndm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.PointOnNet;
import org.junit.jupiter.api.Test;

class HighwayUTurnConstraintTest
{
  /** A road 1 -> 2 -> 3: node 2 is mid-road, node 3 a dead end. */
  @Test
  void refusesUTurnAtMidRoadNodeAndAllowsItAtDeadEnd() throws Exception
  {
    NetworkExplorer net = new NetworkExplorer();
    net.addNode(1, 0, 0, 0);
    net.addNode(2, 0.01, 0, 0);
    net.addNode(3, 0.02, 0, 0);
    // Both links are level 2, the highway level used in NdmExample, and each costs 10.
    net.addLink(1, 1, 2, 10, 2);
    net.addLink(2, 2, 3, 10, 2);
    NetworkAnalyst analyst = new NetworkAnalyst(net);
    PointOnNet onLink1 = new PointOnNet(1, 0.5);

    assertArrayEquals(new long[] {1, -1},
                      analyst.shortestPath(onLink1, new PointOnNet(1), null, null).getReferencePath().getLinkIds());
    // Without the constraint, the route from mid link 1 back to node 1 turns at node 2 (1, -1).
    // With it, the route runs to node 3 and back.
    assertArrayEquals(new long[] {1, 2, -2, -1},
                      analyst.shortestPath(onLink1, new PointOnNet(1), new HighwayUTurnConstraint(), null)
                        .getReferencePath().getLinkIds());
  }
}
