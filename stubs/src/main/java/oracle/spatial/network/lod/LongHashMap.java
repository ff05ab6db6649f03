/*
 * Stand-in for the routing engine's map keyed by long values (oracle.spatial.network.lod.LongHashMap).
 */
package oracle.spatial.network.lod;

import java.util.HashMap;

public class LongHashMap<V> extends HashMap<Long, V> {

    public LongHashMap(int capacity) {
        super(capacity);
    }
}
