/*
 * Stand-in for the routing engine's set of ids (oracle.spatial.network.lod.OrderedLongSet), in insertion order.
 */
package oracle.spatial.network.lod;

import java.util.LinkedHashSet;

public class OrderedLongSet extends LinkedHashSet<Long> {
}
