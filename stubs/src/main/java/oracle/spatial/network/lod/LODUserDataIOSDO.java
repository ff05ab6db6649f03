/*
 * Stand-in for the routing engine's base of database user data readers
 * (oracle.spatial.network.lod.LODUserDataIOSDO): holds the data source and the user data category.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;

public abstract class LODUserDataIOSDO implements LODUserDataIO {

    private DbDataSource dataSource;
    private int categoryId;

    public LODUserDataIOSDO() {
    }

    /** The caller keeps the connection: it is handed out as a cached one and never closed here. */
    public LODUserDataIOSDO(final Connection conn, String tableName, int categoryId) {
        this(new DbDataSource() {
            public DbConnection getConnection() {
                return () -> conn;
            }

            public boolean isConnectionCached() {
                return true;
            }
        }, tableName, categoryId);
    }

    /** tableName names the base user data table; the stand-in has none. */
    public LODUserDataIOSDO(DbDataSource dataSource, String tableName, int categoryId) {
        this.dataSource = dataSource;
        this.categoryId = categoryId;
    }

    public DbDataSource getDataSource() {
        return dataSource;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public static void closeConnection(DbConnection conn) {
        try {
            if (conn != null && conn.getUnwrappedConnection() != null)
                conn.getUnwrappedConnection().close();
        } catch (java.sql.SQLException e) {
            // already closed or broken: nothing left to release
        }
    }
}
