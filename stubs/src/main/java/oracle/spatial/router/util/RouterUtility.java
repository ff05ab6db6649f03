/*
 * Stand-in for the router's JDBC helpers (oracle.spatial.router.util.RouterUtility): quiet, null-safe closing.
 */
package oracle.spatial.router.util;

import java.sql.ResultSet;
import java.sql.Statement;

public class RouterUtility {

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (Exception e) {
            // nothing left to release
        }
    }

    public static void closeStatement(Statement stmt) {
        try {
            if (stmt != null)
                stmt.close();
        } catch (Exception e) {
            // nothing left to release
        }
    }
}
