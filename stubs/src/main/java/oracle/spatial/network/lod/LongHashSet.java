/*
 * Stand-in for the routing engine's set of long values (oracle.spatial.network.lod.LongHashSet).
 */
package oracle.spatial.network.lod;

import java.util.HashSet;

public class LongHashSet extends HashSet<Long> {

    public LongHashSet(int capacity) {
        super(capacity);
    }
}
