/*
 * Stand-in for the routing engine's analyst (oracle.spatial.network.lod.NetworkAnalyst): shortest-path searches over
 * the NetworkExplorer's in-memory network. Labels are kept per arrival link, so that a turn constraint can refuse one
 * arrival and accept another at the same node. Before each link it expands, a search asks the link level selector
 * for the lowest level to expand (a value below 1 leaves it to the engine, which then keeps to highways) and then
 * the constraint's isSatisfied.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

public class NetworkAnalyst {

    private static final int FORWARD = 1;
    private static final int BACKWARD = 2;
    private static final int HIGHEST_LINK_LEVEL = 2;

    private final NetworkExplorer explorer;

    public NetworkAnalyst(NetworkExplorer explorer) {
        this.explorer = explorer;
    }

    public NetworkExplorer getNetworkExplorer() {
        return explorer;
    }

    /** The cheapest path from start to the node end; the selector is reset with both points first. */
    public LogicalSubPath shortestPath(PointOnNet start, PointOnNet end, LODNetworkConstraint constraint,
                                       LinkLevelSelector selector) throws LODNetworkException {
        if (selector != null) {
            selector.setNetworkAnalyst(this);
            selector.reset(new HeavyPointOnNet[][] {{heavy(start)}, {heavy(end)}});
        }
        List<LogicalSubPath> found = new ArrayList<LogicalSubPath>();
        search(new PointOnNet[] {start}, FORWARD, 1, Integer.MAX_VALUE, constraint, selector, label -> {
            if (label.node.getId() == end.getNodeId())
                found.add(subPath(label, FORWARD));
            return !found.isEmpty();
        });
        if (found.isEmpty())
            throw new LODNetworkException("no path to node " + end.getNodeId());
        return found.get(0);
    }

    /** Paths to the k nearest goal nodes, over links of level minLinkLevel to maxLinkLevel. */
    public LogicalSubPath[] nearestNeighbors(PointOnNet[] starts, int k, int minLinkLevel, int maxLinkLevel,
                                             LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException {
        return nearest(starts, FORWARD, k, minLinkLevel, maxLinkLevel, constraint, goal);
    }

    /** Paths from the k nearest goal nodes that reach one of the points. */
    public LogicalSubPath[] nearestReachingNeighbors(PointOnNet[] ends, int k, int minLinkLevel, int maxLinkLevel,
                                                     LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException {
        return nearest(ends, BACKWARD, k, minLinkLevel, maxLinkLevel, constraint, goal);
    }

    /** The goal nodes that the node reaches over links of level minLinkLevel to maxLinkLevel. */
    public OrderedLongSet findReachableNodes(int minLinkLevel, long startNodeId, int maxLinkLevel,
                                             LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException {
        return reachable(startNodeId, FORWARD, minLinkLevel, maxLinkLevel, constraint, goal);
    }

    /** The goal nodes that reach the node. */
    public OrderedLongSet findReachingNodes(int minLinkLevel, long endNodeId, int maxLinkLevel,
                                            LODNetworkConstraint constraint, LODGoalNode goal)
        throws LODNetworkException {
        return reachable(endNodeId, BACKWARD, minLinkLevel, maxLinkLevel, constraint, goal);
    }

    private LogicalSubPath[] nearest(PointOnNet[] points, int direction, int k, int minLinkLevel, int maxLinkLevel,
                                     LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException {
        List<LogicalSubPath> found = new ArrayList<LogicalSubPath>();
        search(points, direction, minLinkLevel, maxLinkLevel, constraint, null, label -> {
            if (goal == null || goal.isGoal(label.node))
                found.add(subPath(label, direction));
            return found.size() >= k;
        });
        return found.toArray(new LogicalSubPath[0]);
    }

    private OrderedLongSet reachable(long nodeId, int direction, int minLinkLevel, int maxLinkLevel,
                                     LODNetworkConstraint constraint, LODGoalNode goal) throws LODNetworkException {
        OrderedLongSet found = new OrderedLongSet();
        search(new PointOnNet[] {new PointOnNet(nodeId)}, direction, minLinkLevel, maxLinkLevel, constraint, null,
               label -> {
                   if (goal == null || goal.isGoal(label.node))
                       found.add(label.node.getId());
                   return false;
               });
        return found;
    }

    private HeavyPointOnNet heavy(PointOnNet point) throws LODNetworkException {
        if (point instanceof HeavyPointOnNet)
            return (HeavyPointOnNet) point;
        if (point.isNode())
            return new HeavyPointOnNet(explorer.getNode(point.getNodeId(), null), null);
        return new HeavyPointOnNet(explorer.getLink(point.getLinkId(), null), point.getPercentage(), null);
    }

    /**
     * Dijkstra from the points in the given direction. visit sees each node once, at its cheapest label, and ends
     * the search by returning true.
     */
    private void search(PointOnNet[] points, int direction, int minLinkLevel, int maxLinkLevel,
                        LODNetworkConstraint constraint, LinkLevelSelector selector, Predicate<Label> visit)
        throws LODNetworkException {
        if (constraint != null) {
            constraint.setNetworkAnalyst(this);
            constraint.reset();
        }
        PriorityQueue<Label> open = new PriorityQueue<Label>(Comparator.comparingDouble((Label l) -> l.cost));
        for (PointOnNet p : points) {
            if (p.isNode()) {
                open.add(new Label(explorer.netNode(p.getNodeId()), null, 0, null));
            } else {
                LogicalNetLink link = (LogicalNetLink) explorer.getLink(p.getLinkId(), null);
                double share = direction == FORWARD ? 1 - p.getPercentage() : p.getPercentage();
                open.add(new Label(direction == FORWARD ? link.getEndNode() : link.getStartNode(), link,
                                   share * link.getCost(), null));
            }
        }
        Map<List<Long>, Double> best = new HashMap<List<Long>, Double>();
        Set<List<Long>> settled = new HashSet<List<Long>>();
        Set<Long> visited = new HashSet<Long>();
        while (!open.isEmpty()) {
            Label label = open.poll();
            if (!settled.add(label.key()))
                continue;
            explorer.netNode(label.node.getId()); // loads the partition with its user data on first use
            if (visited.add(label.node.getId()) && visit.test(label))
                return;
            for (LogicalNetLink next : direction == FORWARD ? label.node.getOutLinks(false)
                                                            : label.node.getInLinks(false)) {
                if (next.getLevel() < minLinkLevel || next.getLevel() > maxLinkLevel)
                    continue;
                LogicalNetNode nextNode = direction == FORWARD ? next.getEndNode() : next.getStartNode();
                LODAnalysisInfo info = new LODAnalysisInfo(label.link, label.node, next, nextNode, direction, label);
                if (selector != null) {
                    int level = selector.getLinkLevelToExpand(info);
                    if (next.getLevel() < (level < 1 ? HIGHEST_LINK_LEVEL : level))
                        continue;
                }
                if (constraint != null && !constraint.isSatisfied(info))
                    continue;
                Label nextLabel = new Label(nextNode, next, label.cost + next.getCost(), label);
                Double known = best.get(nextLabel.key());
                if (known == null || nextLabel.cost < known) {
                    best.put(nextLabel.key(), nextLabel.cost);
                    open.add(nextLabel);
                }
            }
        }
    }

    private static LogicalSubPath subPath(Label label, int direction) {
        List<Long> nodeIds = new ArrayList<Long>();
        List<Long> linkIds = new ArrayList<Long>();
        for (Label l = label; l != null; l = l.previous) {
            nodeIds.add(l.node.getId());
            if (l.link != null)
                linkIds.add(l.link.getId());
        }
        if (direction == FORWARD) {
            Collections.reverse(nodeIds);
            Collections.reverse(linkIds);
        }
        return new LogicalSubPath(new LogicalPath(toArray(nodeIds), toArray(linkIds), label.cost));
    }

    private static long[] toArray(List<Long> ids) {
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    /** A node reached over a link (none at a start node) at a cost. */
    private static final class Label implements VisitedNode {
        final LogicalNetNode node;
        final LogicalNetLink link;
        final double cost;
        final Label previous;

        Label(LogicalNetNode node, LogicalNetLink link, double cost, Label previous) {
            this.node = node;
            this.link = link;
            this.cost = cost;
            this.previous = previous;
        }

        List<Long> key() {
            return List.of(node.getId(), link == null ? 0L : link.getId());
        }

        public long getId() {
            return node.getId();
        }
    }
}
