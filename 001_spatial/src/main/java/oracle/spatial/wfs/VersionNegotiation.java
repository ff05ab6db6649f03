/*
 * Picks the WFS version for a GetCapabilities answer against the fixed SUPPORTED table.
 * AcceptVersions, when present, decides alone. Otherwise the version attribute is matched with
 * compare, which orders dotted numbers.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheManager;

/**
 * Chooses the WFS version of a GetCapabilities answer (OWS version negotiation).
 */
public class VersionNegotiation {

    /** Supported versions, lowest first. */
    static final String[] SUPPORTED = { "1.0.0", "1.1.0" };

    private VersionNegotiation() {
    }

    /**
     * With AcceptVersions, the first listed version that is supported, else WFS-1059. Without
     * them, the version asked when supported; a higher one gets the highest, a lower one the
     * lowest, one in between the highest below it. Without either, DEFAULT_VERSION.
     */
    public static String negotiateVersion(Connection conn, GetCapabilitiesRequest req,
                                          GetCapabilitiesResponse res, CacheManager cache,
                                          WFSRequest request) throws WFSException {
        ArrayList<String> accepted = req.getAcceptVersions();
        if (accepted != null && accepted.size() > 0) {
            for (String v : accepted) {
                for (String s : SUPPORTED) {
                    // Accepted entries are tried in the client's order, each trimmed; a null entry
                    // never matches.
                    if (s.equals(v == null ? null : v.trim()))
                        return s;
                }
            }
            // A non-empty list with no supported entry always fails with WFS-1059, and the version
            // attribute is then never read.
            WFSProcessor.throwWFSException(request, "WFS-1059", null);
        }
        String version = req.getVersion();
        if (version == null || version.trim().length() == 0)
            return WFSConstants.DEFAULT_VERSION;
        version = version.trim();
        // Starts at the lowest version and keeps the last supported one not above the version
        // asked. 1.0.5 gives 1.0.0, 2.0 gives 1.1.0, and 0.9 matches none, so 1.0.0 stays.
        String chosen = SUPPORTED[0];
        for (String s : SUPPORTED) {
            if (compare(s, version) <= 0)
                chosen = s;
        }
        return chosen;
    }

    /**
     * Compares dotted version numbers part by part; a part that is not a number counts as 0.
     */
    static int compare(String a, String b) {
        // Missing parts count as 0, so 1.1 equals 1.1.0. A non-numeric part also counts as 0, so
        // 1.x is below 1.1.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? toInt(pa[i]) : 0;
            int y = i < pb.length ? toInt(pb[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
