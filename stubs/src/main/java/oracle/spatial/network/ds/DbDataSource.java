/*
 * Stand-in for the routing engine's database data source (oracle.spatial.network.ds.DbDataSource):
 * hands out connections to the network's database.
 */
package oracle.spatial.network.ds;

public interface DbDataSource {

    DbConnection getConnection() throws Exception;

    /** True when the connection is kept for reuse, so that callers leave it open. */
    boolean isConnectionCached();
}
