// Stand-in for the database driver's oracle.jdbc.OracleConnection. The stand-in database
// (standin.db) hands out connections implementing it.
package oracle.jdbc;

import java.sql.Connection;

/**
 * Declares nothing, unlike the driver's interface, which adds many Oracle-specific methods.
 */
public interface OracleConnection extends Connection {
}
