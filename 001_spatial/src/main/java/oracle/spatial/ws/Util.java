/*
 * Null-tolerant helpers for the web-service code, chiefly for the finally blocks that release JDBC
 * statements and result sets.
 */
package oracle.spatial.ws;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Small helpers shared by the web services: undefined-setting test and quiet closing of JDBC
 * resources. The close methods accept null and never throw.
 */
public class Util {

    private Util() {
    }

    /**
     * True for null or a blank string.
     */
    public static boolean isUndefined(String s) {
        // trim makes whitespace-only settings count as undefined, so "  " is undefined.
        return s == null || s.trim().length() == 0;
    }

    public static void close(Statement stmt) {
        if (stmt == null)
            return;
        try {
            stmt.close();
        } catch (SQLException e) {
            // nothing to do when closing fails
        }
    }

    /**
     * The result set is closed before its statement, and a failure closing it still lets the
     * statement be closed.
     */
    public static void close(ResultSet rs, Statement stmt) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                // nothing to do when closing fails
            }
        }
        close(stmt);
    }
}
