// Stand-in for the database driver's oracle.jdbc.OracleCallableStatement.
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * Declares nothing of its own, unlike the driver's interface, which adds many Oracle-specific
 * methods.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
}
