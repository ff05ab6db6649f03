package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.LODAnalysisInfo;
import oracle.spatial.network.lod.LODNetworkConstraint;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalNetNode;
import oracle.spatial.network.lod.LongHashMap;
import oracle.spatial.network.lod.LongHashSet;
import oracle.spatial.network.lod.NetworkAnalyst;
import oracle.spatial.network.lod.VisitedNode;
import oracle.spatial.util.Logger;

/**
 * This class defines a Network Constraint that prohibits U-Turns at nodes where
 * the u-turn link pair is the only two-way connection of the node.
 * 
 * The meat of this constraint is the isSatisfied() method. Nodes whose out links
 * have all been visited are kept in a set of fully expanded nodes and are no longer
 * checked; nodes still being expanded are kept in a separate map together with the
 * links visited so far.
 * 
 * Unused constraint methods include:
 *    1) getUserDataCategories()
 *    2) getNumberOfUserObjects()
 *    3) setNetworkAnalyst()
 * 
 *   @see oracle.spatial.network.lod.LODNetworkConstraint 
 */
public class HighwayUTurnConstraint implements LODNetworkConstraint {

  private static Logger log = 
    Logger.getLogger("oracle.spatial.router.ndm.HighwayUTurnConstraint");

  /**
   * Both collections persist across isSatisfied calls until reset() clears them.
   */
  private LongHashSet fullyExpandedNodes = null;
  private LongHashMap<VisitedLinks> partiallyExpandedNodes = null;

  // Link level selection constants
  private static final int HIGHWAY_LINK_LEVEL      = 2;

  /**
   * This is the number of consecutive repeat visits after which a node counts as fully expanded
   * even if some out links were never seen.
   */
  private static final short MAX_UNPRODUCTIVE_EXPANDS = 64;

  private static final int UTURN_OUTLINK_COUNT     = 2;

  /**
   * The default constructor.
   */
  public HighwayUTurnConstraint() {
    fullyExpandedNodes = new LongHashSet(1024);
    partiallyExpandedNodes = new LongHashMap(1024);
  }

  /**
   *   @param info The LODAnalysisInfo containing the peripheral links/nodes currently
   *               being expanded.
   *   @return true if the current expansion is allowed, otherwise false.
   */
  public boolean isSatisfied(LODAnalysisInfo info) 
  {
    boolean satisfied = true;

    LogicalNetLink currLink  = info.getCurrentLink();
    LogicalNetNode currNode = info.getCurrentNode();
    LogicalNetLink nextLink = info.getNextLink();

    /* If this is a source node, there is nothing to check.
     */
    if (currLink == null)
      return true;

    /* Get the currentLink, and nextLink correct for the
     * current expansion direction.
     */
    if (info.getDirection() == 2)
    {
      // With direction 2 the two links are swapped, so the U-turn test below compares them in the
      // same roles as in the other direction.
      LogicalNetLink tmp = currLink;
      currLink = nextLink;
      nextLink = tmp;
    }

    long nodeId = currNode.getId();

    // Fully expanded nodes are never checked again, so U-turns are not blocked there.
    if (fullyExpandedNodes.contains(nodeId))
    {
      // Do nothing.  This node is already fully expanded.
    }
    else 
    {
      // Get the VisitedLinks for this node.
      VisitedLinks visitedLinks = partiallyExpandedNodes.get(nodeId);

      // otherwise counts the total number of outlinks
      int numOutLinks = currNode.getNumberOfOutLinks();

      // we have to create an entry for this node
      if (visitedLinks==null)
      {
        visitedLinks =  new VisitedLinks(numOutLinks);
        partiallyExpandedNodes.put(nodeId, visitedLinks);
      }
      // Reverse links carry negated IDs, for example 17 and -17. A U-turn is refused only when
      // exactly two out links have a reverse in link; getOutLinkCount stops counting above two.
      if ((currLink.getId() == -nextLink.getId()) && (getOutLinkCount(currNode) == UTURN_OUTLINK_COUNT))
      {
        // We are attempting to make a U-Turn at a node that has no other
        // two-way connection besides the link we came from, so disallow it.
        satisfied = false;
        log.finest("Disallowed a u-turn on edge: " + currLink.getId());
      }
      else 
      {
        // This is not a U-Turn, we are good to expand this link.
        setVisitedLinks(info.getExpandedNode(), nextLink.getId());
      }
    }

    return satisfied;
  }

  public int[] getUserDataCategories() {
    return null;
  }

  /**
   * Get the number of user objects that need to be evaluated
   * by the constraint.
   */
  public int getNumberOfUserObjects() {
    return 0;
  }

  public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo info)
  {
    return partiallyExpandedNodes.containsKey(info.getCurrentNode().getId());
  }

  public boolean isNextNodePartiallyExpanded(LODAnalysisInfo info)
  {
    return partiallyExpandedNodes.containsKey(info.getNextNode().getId());
  }

  public void reset()
  {
    // Call this between analyses; otherwise expansion state from one search affects the next.
    fullyExpandedNodes.clear();
    partiallyExpandedNodes.clear();
  }

  public void setNetworkAnalyst(NetworkAnalyst analyst)
  {
  }

  /**
   * Counts the out links of a node that have a matching reverse in link,
   * stopping once more than UTURN_OUTLINK_COUNT are found.
   */
  private int getOutLinkCount(LogicalNetNode node)
  {
    int expectedCount = UTURN_OUTLINK_COUNT;
    int actualCount = 0;

    LogicalNetLink[] inLinks = node.getInLinks(false);
    LogicalNetLink[] outLinks = node.getOutLinks(false);

    for (int i = 0; i < outLinks.length; i++)
    {
      for (int j = 0; j < inLinks.length; j++)
      {
        if (outLinks[i].getId() == -1 * inLinks[j].getId())
        {
          actualCount++;
          break;
        }
      }
      // The count is cut off above UTURN_OUTLINK_COUNT because callers only test for equality with
      // it.
      if (actualCount > expectedCount)
      {
        log.finest("Allowed a u-turn at an intersection, node id: " + node.getId());
        return actualCount;
      }
    }
    return actualCount;
  }

  private void setVisitedLinks(VisitedNode vnode, long linkId)
  {
    long nodeId = vnode.getId();
    VisitedLinks visitedLinks = 
      partiallyExpandedNodes.get(nodeId);

    if (visitedLinks != null)
    {
      visitedLinks.add(linkId);
      // A completed node moves from the partial map to the full set.
      if (visitedLinks.completed())
      {
        partiallyExpandedNodes.remove(nodeId);
        fullyExpandedNodes.add(nodeId);
        if (visitedLinks.unproductiveCount > MAX_UNPRODUCTIVE_EXPANDS)
          log.debug("ABANDONED node: " + nodeId + " after " +
                    visitedLinks.unproductiveCount +
                    " unproductive expansion attempts");
      }
    }
  }

  /**
   * A class used to store which links at a node in the highway network have been
   * marked as visited.
   */
  private static class VisitedLinks
  {
    private int numLinksToVisit = 0;
    private int unproductiveCount = 0;
    private LongHashSet visitedLinkSet = null;

    public VisitedLinks(int numLinksToVisit)
    {
      this.numLinksToVisit = numLinksToVisit;

      // The capacity fits n entries under a 0.75 load factor; for example, 4 links gives
      // (int)(4/0.75)+1 = 6.
      int capacity = (int)((float)numLinksToVisit / 0.75f) + 1;
      visitedLinkSet = new LongHashSet(capacity);
    }

    public void add(long linkId)
    {
      // A new link resets the counter, so it counts consecutive repeat visits only.
      if (visitedLinkSet.add(linkId))
        unproductiveCount = 0;
      else
        unproductiveCount++;
    }

    public boolean completed()
    {
      // How do we deal with a full degree heavy node so that we don't 
      // keep throwing the connected nodes into the fullyExpandedNodes.
      // HashSet?
      return ((numLinksToVisit == visitedLinkSet.size()) ||
              (unproductiveCount > MAX_UNPRODUCTIVE_EXPANDS));
    }

  }
}
