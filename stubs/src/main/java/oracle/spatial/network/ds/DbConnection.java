/*
 * Stand-in for the routing engine's database connection (oracle.spatial.network.ds.DbConnection): a JDBC
 * connection as the engine holds it.
 */
package oracle.spatial.network.ds;

import java.sql.Connection;

public interface DbConnection {

    Connection getUnwrappedConnection();
}
