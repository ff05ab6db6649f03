// Stand-in for the database driver's oracle.jdbc.OraclePreparedStatement.
package oracle.jdbc;

import java.sql.PreparedStatement;

/**
 * Declares nothing, unlike the driver's interface, which adds Oracle-specific setters.
 */
public interface OraclePreparedStatement extends PreparedStatement {
}
