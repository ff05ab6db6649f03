/*
 * Caps a search at MAX_DEPTH links from where it started, one step at a time. Each accepted step
 * records the next node's depth, one above the current node's, and a step that would pass the cap
 * is refused. The depths are shared by every call on one instance, so reset() must run between
 * searches.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.NetworkAnalyst;

/**
 * Keeps a search within MAX_DEPTH links of its start node, so that the nodes
 * found reachable from a highway node stay those of its own interchange.
 * The depth of each reached node is kept until reset().
 */
public class ReachableNodeDepthConstraint implements LODNetworkConstraint
{
  public static final int MAX_DEPTH = 3;

  private LongHashMap<Integer> depths = new LongHashMap<Integer>(64);

  public boolean isSatisfied(LODAnalysisInfo info)
  {
    // A node without a depth is the start node.
    Integer depth = depths.get(info.getCurrentNode().getId());
    int nextDepth = (depth == null ? 0 : depth) + 1;

    if (nextDepth > MAX_DEPTH)
      return false;

    long nextNodeId = info.getNextNode().getId();
    Integer known = depths.get(nextNodeId);
    // Only a smaller depth replaces a known one, so the shortest way in wins. Example: start → A →
    // B gives B depth 2, and any link out of a depth-3 node would reach 4 and is refused.
    if (known == null || known > nextDepth)
      depths.put(nextNodeId, nextDepth);
    return true;
  }

  public int[] getUserDataCategories()
  {
    return null;
  }

  public int getNumberOfUserObjects()
  {
    return 0;
  }

  public void reset()
  {
    depths.clear();
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst)
  {
  }
}
