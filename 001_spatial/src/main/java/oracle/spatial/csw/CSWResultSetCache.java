/*
 * Keeps GetRecords result sets in a map keyed by query text and ordered by use. get drops an entry
 * whose data version differs or whose expiry has passed, and put replaces any entry for the query
 * with a new one that has a fresh random id. The map evicts the entry used least recently once it
 * holds more than MAX_ENTRIES, and both methods lock on the cache.
 */
package oracle.spatial.csw;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Result sets of GetRecords kept for paging across calls: the row ids a query matched, in answer
 * order, under the query's text and the data version of the record type's cached rows they were
 * found in. A later request with the same query pages through the same result set while those rows
 * are unchanged. Entries expire after EXPIRY_MS; beyond MAX_ENTRIES the least used one goes.
 */
public class CSWResultSetCache {

    /**
     * Ten minutes, counted from when a ResultSet is built; using it later does not extend this.
     */
    static final long EXPIRY_MS = 10 * 60 * 1000L;
    static final int MAX_ENTRIES = 100;

    /** One result set: its id, the data version it was found in, its row ids and its expiry time. */
    static final class ResultSet {
        final String id = UUID.randomUUID().toString();
        final long version;
        final List<String> rowIds;
        final long expires = System.currentTimeMillis() + EXPIRY_MS;

        ResultSet(long version, List<String> rowIds) {
            this.version = version;
            this.rowIds = rowIds;
        }
    }

    /**
     * The true argument orders entries by access, so get moves an entry to the end just as put
     * does; on the 101st distinct query, removeEldestEntry drops the one untouched longest.
     */
    private final LinkedHashMap<String, ResultSet> sets = new LinkedHashMap<String, ResultSet>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ResultSet> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public CSWResultSetCache() {
    }

    /**
     * The result set of the query found in data version version, or null when there is none or it
     * has expired.
     */
    synchronized ResultSet get(String query, long version) {
        ResultSet rs = sets.get(query);
        // An entry from an older data version is removed at once rather than left to wait for
        // eviction.
        if (rs != null && (rs.version != version || rs.expires < System.currentTimeMillis())) {
            sets.remove(query);
            rs = null;
        }
        return rs;
    }

    synchronized ResultSet put(String query, long version, List<String> rowIds) {
        ResultSet rs = new ResultSet(version, rowIds);
        sets.put(query, rs);
        return rs;
    }
}
