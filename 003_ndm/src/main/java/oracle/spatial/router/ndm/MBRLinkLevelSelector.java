/*
 * Picks the link level to expand at each step of a route search, using two boxes built around the
 * highway entry areas of the origin and the destination. reset must run before
 * getLinkLevelToExpand, because it fills sourceAreaMBR and destinationAreaMBR, which that method
 * reads. reset asks the analyst for four highway nodes per origin point with a forward
 * nearest-neighbour search, and four per destination point with a backward search. It then boxes
 * the nodes of the returned subpaths and zooms each box. Inside the destination box the search
 * stays on local links; inside the source box it moves to highways only where every nearby link
 * and node is above local level; elsewhere it follows the next node's highest level. The private
 * goal filters keep a nearest-neighbour search from returning two highway nodes where the second
 * was already found by a search from the first.
 */
package oracle.spatial.router.ndm;

import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.HeavyPointOnNet;
import oracle.spatial.network.lod.HeuristicCostFunction;
import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODGoalNode;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LODNetworkException;
import oracle.spatial.network.lod.LinkLevelSelector;
import oracle.spatial.network.lod.LogicalLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LogicalNode;
import oracle.spatial.network.lod.LogicalSubPath;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.NetworkExplorer;
import oracle.spatial.network.lod.OrderedLongSet;
import oracle.spatial.router.engine.MBR;
import oracle.spatial.router.engine.RoutingEngineException;
import oracle.spatial.util.Logger;

public class MBRLinkLevelSelector implements LinkLevelSelector
{
  static Logger log = 
    Logger.getLogger("oracle.spatial.router.ndm.MBRLinkLevelSelector");

  /**
   * Highway nodes that must be found per demand point; two origin points need eight nearest
   * neighbours, or reset throws.
   */
  public static final int NUM_HWY_NODES_TO_CONSIDER = 4;

  /**
   * Returned for a node outside both boxes whose highest link level is not highway.
   */
  private static final int UNKNOWN_LINK_LEVEL = -1;
  private static final int LOCAL_LINK_LEVEL = 1;
  private static final int HIGHWAY_LINK_LEVEL = 2;

  /**
   * Node coordinates are read from user data category 0, where index 0 holds x and index 1 holds y
   * as Double values.
   */
  private static final int USER_DATA_CATEGORY_DEFAULT = 0;
  private static final int[] userDataCategories = new int[] {USER_DATA_CATEGORY_DEFAULT};
  private static final int USER_DATA_INDEX_X = 0;
  private static final int USER_DATA_INDEX_Y = 1;

  private MBR destinationAreaMBR = null;
  private MBR sourceAreaMBR = null;

  private NetworkAnalyst analyst              = null;
  private HeuristicCostFunction distanceFunc  = null;

  private HeavyPointOnNet[] sourceLocus       = null;
  private HeavyPointOnNet[] destinationLocus  = null;

  /**
   * Compared with the geodetic heuristic cost between the start and end nodes; a NaN value makes
   * that <= test false, so the destination box is never extended.
   */
  private float expandMBRThreshold = Float.NaN;

  /**
   * Applied to both nearest-neighbour searches in reset, and reset after each of them.
   */
  private LODNetworkConstraint userConstraint = null;


  /**
   * analyst is dereferenced here, so it must not be null.
   */
  public MBRLinkLevelSelector(float expandMBRThreshold,
                              NetworkAnalyst analyst,
                              LODNetworkConstraint userConstraint,
                              HeuristicCostFunction distanceFunc) 
    throws LODNetworkException
  {
    this.distanceFunc = distanceFunc;
    this.analyst      = analyst;
    this.expandMBRThreshold = expandMBRThreshold;
    analyst.getNetworkExplorer();
    this.userConstraint = userConstraint;
  }

  /**
   * Determines the furthest extent of the maximum or minimum
   * latitude and longitude between an array of LogicalSubPath,
   * superimposes a box bounded by these values, and then zooms
   * it by a factor of 1.85.
   * 
   * This logic is not appropriate for a large set of subpaths, 
   * as it is possible for the returned value to be equivelant 
   * to world coordinates.
   * 
   * @param exp The network explorer used to look up the nodes.
   * @param nodeHeap The array of LogicalSubPath objects.
   * 
   * @return MBR Returns an MBR around the extent of the
   *         LogicalSubPath objects.
   */
  private static MBR computeAreaMBR(NetworkExplorer exp,
                                    LogicalSubPath[] nodeHeap) 
    throws LODNetworkException
  {
    // The infinite start values let the first coordinate set both bounds; with no nodes at all,
    // the bounds stay infinite.
    float minX = Float.POSITIVE_INFINITY;
    float maxX = Float.NEGATIVE_INFINITY;
    float minY = Float.POSITIVE_INFINITY;
    float maxY = Float.NEGATIVE_INFINITY;

    float x, y;
    long[] nodeIds;
    LogicalNode node;

    try
    {
      for (int i=0; i<nodeHeap.length; i++) 
      {
        // Every node on each subpath's reference path counts, not only its end node.
        nodeIds = nodeHeap[i].getReferencePath().getNodeIds();

        for (int j=0; j<nodeIds.length; j++) 
        {
          node = exp.getNode(nodeIds[j], userDataCategories);

          // A node that lacks category 0 data, or whose values are not Double, throws here and is
          // handled by the catch below.
          x = ((Double)node.getCategorizedUserData().getUserData(
                                 USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();

          y = ((Double)node.getCategorizedUserData().getUserData(
                                 USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();

          if (x<minX) minX=x;
          if (x>maxX) maxX=x;
          if (y<minY) minY=y;
          if (y>maxY) maxY=y;
        }
      }
    }
    catch (Exception ex)
    {
      log.error(ex);
      ex.printStackTrace();
      // a box built from the nodes read so far would pick the link levels wrongly
      throw ex;
    }

    // The MBR takes both x bounds first, then both y bounds.
    MBR tmpMBR = new MBR(minX, maxX, minY, maxY);
    tmpMBR.zoom(1.85f);

    return tmpMBR;
  }

  /**
   * Row 0 holds the origin points and row 1 the destination points; any further rows are ignored.
   */
  public void reset(HeavyPointOnNet[][] demands) throws LODNetworkException
  {
    reset(demands[0], demands[1]);
  }

  private void reset(HeavyPointOnNet[] org, 
                     HeavyPointOnNet[] des) 
    throws LODNetworkException
  {
    this.sourceLocus      = org;
    this.destinationLocus = des;

    LogicalSubPath[] sourceNodeHeap=null;
    LogicalSubPath[] destinationNodeHeap=null;

    // One origin point gives 1 * 4 = 4 required highway neighbours.
    int numDemand = org.length*NUM_HWY_NODES_TO_CONSIDER;

    sourceNodeHeap=analyst.nearestNeighbors(
                  org,
                  numDemand,
                  1,
                  1,
                  userConstraint,
                  new reachableNodeFilter(this.analyst));

    // Fewer neighbours than required means some origin could not reach enough separate highway
    // entries.
    if (sourceNodeHeap.length < numDemand) 
      throw new RoutingEngineException("[REE-0124: Route not found between source node and highway network]");

    // Clears the constraint's per-search state so the forward search does not affect the backward
    // one.
    userConstraint.reset();

    numDemand = des.length*NUM_HWY_NODES_TO_CONSIDER;

    // The reaching search and filter look for highway nodes that lead into the destinations,
    // mirroring the forward search.
    destinationNodeHeap = 
      analyst.nearestReachingNeighbors(
                   des,
                   numDemand, 
                   1,
                   1,
                   userConstraint,
                   new reachingNodeFilter(this.analyst));

    if (destinationNodeHeap.length < numDemand) 
      throw new RoutingEngineException("[REE-0125: Route not found between destination node and highway network]");

    userConstraint.reset();

    // Compute the areas around the origin and the destination; if the two
    // are close enough, the destination area is extended to cover the origin.
    NetworkExplorer exp = analyst.getNetworkExplorer();

    this.sourceAreaMBR = computeAreaMBR(exp, sourceNodeHeap);
    this.destinationAreaMBR = computeAreaMBR(exp, destinationNodeHeap);

    LogicalNode srcNode = null;
    LogicalNode desNode = null;

    // Only the first point of each set is used for the distance test. A point on a link stands for
    // that link's end node at the origin and its start node at the destination.
    if (org[0].isNode()) 
      srcNode = exp.getNode(org[0].getNodeId(),userDataCategories);
    else 
    {
      LogicalLink startLink = exp.getLink(org[0].getLinkId(),userDataCategories);
      srcNode = exp.getNode(startLink.getEndNodeId(),userDataCategories);
    }

    if (des[0].isNode()) 
      desNode = exp.getNode(des[0].getNodeId(),userDataCategories);
    else 
    {
      LogicalLink endLink = exp.getLink(des[0].getLinkId(),userDataCategories);
      desNode = exp.getNode(endLink.getStartNodeId(),userDataCategories);
    }

    // When the two points are close enough, the destination box grows to take in the source box's
    // corners and is zoomed by 1.85 again, so it covers the source box as well.
    if (new GeodeticCostFunction().getHeuristicCost(
                       new HeavyPointOnNet(srcNode,(CategorizedUserData)null),
                       new HeavyPointOnNet(desNode,(CategorizedUserData)null)) 
        <= this.expandMBRThreshold) 
    {
      destinationAreaMBR.extend(sourceAreaMBR.getMinX(),sourceAreaMBR.getMinY());
      destinationAreaMBR.extend(sourceAreaMBR.getMaxX(),sourceAreaMBR.getMaxY());
      destinationAreaMBR.zoom(1.85f);
    }

    log.debug("Source MBR: " + sourceAreaMBR.toString());
    log.debug("Destination MBR: " + destinationAreaMBR.toString());

  }

  /**
   * A return of UNKNOWN_LINK_LEVEL (-1) is possible only for a node outside both boxes.
   */
  public int getLinkLevelToExpand(LODAnalysisInfo info)
  {
    // The link level depends on where the next node lies relative to
    // the source and destination area MBRs.
    int linkLevel = LOCAL_LINK_LEVEL;  

    LogicalLink curLink = info.getCurrentLink();
    LogicalNode nextNode  = info.getNextNode();

    // With no current link (expansion from a start point) or no next node, the search stays on
    // local links.
    if (curLink == null || nextNode == null) return LOCAL_LINK_LEVEL;

    // Needs category 0 loaded on the next node, which getUserDataCategories asks for.
    float x = ((Double)nextNode.getCategorizedUserData().getUserData(
                           USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_X)).floatValue();
    float y = ((Double)nextNode.getCategorizedUserData().getUserData(
                           USER_DATA_CATEGORY_DEFAULT).get(USER_DATA_INDEX_Y)).floatValue();

    // The destination box is tested first, so it wins where the boxes overlap; after the
    // extension, every point of the source box yields LOCAL_LINK_LEVEL. Outside both boxes the
    // level is highway if the next node's highest level is highway, else UNKNOWN.
    if (destinationAreaMBR.containsPoint(x,y)) 
      linkLevel = LOCAL_LINK_LEVEL;
    else 
    {
      if (sourceAreaMBR.containsPoint(x,y)) 
      {
        // Inside the source box the search moves to highway only if none of these four is local:
        // the next node's highest level, the next link, the current link, or the current node's
        // highest level.
        if (nextNode.getMaxLinkLevel()==LOCAL_LINK_LEVEL  ||
            info.getNextLink().getLevel()==LOCAL_LINK_LEVEL ||
            curLink.getLevel()==LOCAL_LINK_LEVEL           ||
            info.getCurrentNode().getMaxLinkLevel()==LOCAL_LINK_LEVEL) 
          linkLevel=LOCAL_LINK_LEVEL;
        else
          linkLevel=HIGHWAY_LINK_LEVEL;
      }
      else
        if (nextNode.getMaxLinkLevel()==HIGHWAY_LINK_LEVEL) 
          linkLevel=HIGHWAY_LINK_LEVEL;
        else linkLevel=UNKNOWN_LINK_LEVEL;
  
    }

    return linkLevel;
  }

  /**
   * getLinkLevelToExpand reads the current and next links and nodes from the analysis info.
   */
  public boolean requiresAnalysisInfo()
  {
    return true;
  }

  /**
   * Category 0 is requested so that nodes carry the coordinates read by getLinkLevelToExpand.
   */
  public int[] getUserDataCategories()
  {
    return userDataCategories;
  }

  /**
   * Later reset calls use this analyst; filters created by earlier calls keep the analyst they
   * were built with.
   */
  public void setNetworkAnalyst(NetworkAnalyst analyst)
  {
    this.analyst=analyst;
  }

  /**
   * A class that defines the highway node identification capability.
   *  
   */
  private static class highwayNodeFilter implements LODGoalNode
  {

    public highwayNodeFilter()
    {
    }

    /**
     * Serves as the goal test for the searches run inside the two filters below.
     */
    public boolean isGoal(LogicalNetNode node)
    {
      if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public int[] getUserDataCategories()
    {
      return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst)
    {
    }

  }

  /**
   * A class that defines a reachable node.
   *  
   */
  private static class reachableNodeFilter implements LODGoalNode
  {
    NetworkAnalyst analyst;
    OrderedLongSet nearestNodes = null;
    highwayNodeFilter nodeFilter;
    /**
     * Holds the highway node IDs already accepted or already found from an accepted node.
     */
    HashSet reachableNodes;
    ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();

    public reachableNodeFilter(NetworkAnalyst analyst)
    {
      this.nodeFilter = new highwayNodeFilter();
      this.reachableNodes = new HashSet(128);
      this.analyst = analyst;
    }

    /**
     * A highway node is accepted only the first time it is seen. Accepting it starts a
     * reachable-node search from it, and every node that search returns is added to the set. If
     * node A is accepted and its search returns B, then B is later rejected, so the
     * nearest-neighbour results spread over separate highway entries.
     */
    public boolean isGoal(LogicalNetNode node)
    {
      if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL)
      {
        Long nodeId = new Long(node.getId());

        if (reachableNodes.contains(nodeId) == false)
        {
          reachableNodes.add(nodeId);

          // If the search fails, the error is logged and the node is still accepted, with only its
          // own ID recorded.
          try {
            nearestNodes = analyst.findReachableNodes(1,
                                            nodeId.longValue(),
                                            1,
                                            searchConstraint,
                                            nodeFilter);

            for( Iterator l = nearestNodes.iterator(); l.hasNext(); )
            {
              reachableNodes.add(l.next());
            }
          }
          catch (Exception e)
          {
            log.error(e);
            e.printStackTrace();
          }

          return true;
        }
      }
      return false;
    }

    public int[] getUserDataCategories()
    {
      return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst)
    {
    }

  }

  /**
   * A class that defines a reaching node.
   *  
   */
  private static class reachingNodeFilter implements LODGoalNode
  {
    NetworkAnalyst analyst;
    OrderedLongSet nearestNodes = null;
    highwayNodeFilter nodeFilter;
    HashSet reachingNodes;
    ReachableNodeDepthConstraint searchConstraint = new ReachableNodeDepthConstraint();


    public reachingNodeFilter(NetworkAnalyst analyst)
    {
      this.nodeFilter = new highwayNodeFilter();
      this.reachingNodes = new HashSet(128);
      this.analyst = analyst;
    }

    /**
     * Mirrors reachableNodeFilter.isGoal for the backward search, recording nodes that
     * findReachingNodes returns from each accepted highway node.
     */
    public boolean isGoal(LogicalNetNode node)
    {
      if (node.getMaxLinkLevel() == HIGHWAY_LINK_LEVEL )
      {
        Long nodeId = new Long(node.getId());

        if (reachingNodes.contains(nodeId) == false)
        {
          reachingNodes.add(nodeId);

          // As in the forward filter, a failed search is logged and the node is still accepted.
          try {
            nearestNodes = analyst.findReachingNodes(1,
                                            nodeId.longValue(),
                                            1,
                                            searchConstraint,
                                            nodeFilter);

            for( Iterator l = nearestNodes.iterator(); l.hasNext(); )
            {
              reachingNodes.add(l.next());
            }
          }
          catch (Exception e)
          {
            log.error(e);
            e.printStackTrace();
          }

          return true;
        }
      }
      return false;
    }

    public int[] getUserDataCategories()
    {
      return null;
    }

    public void setNetworkAnalyst(NetworkAnalyst analyst)
    {
    }

  }


}
