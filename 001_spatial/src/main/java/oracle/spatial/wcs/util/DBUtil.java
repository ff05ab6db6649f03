/*
 * Keeps one admin data source for the whole process and hands out connections from it, plus
 * null-tolerant close helpers for JDBC resources.
 */
package oracle.spatial.wcs.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;

/**
 * Process-wide holder of the WCS admin data source (Constants.ADMIN_DS_NAME), reached through
 * getInstance. Same shape as the CSW 2.0.2 one.
 */
public class DBUtil {
	private static Logger logger = Logger.getLogger(DBUtil.class.getName());
	private static final DBUtil instance = new DBUtil();
	private DataSource adminDS;

	private DBUtil() {
	}

	public static DBUtil getInstance() {
		return instance;
	}

	/**
	 * Each call returns a new connection that the caller closes.
	 */
	public Connection getAdminConnection() throws SQLException, OWSException {
		// The data source is looked up on first use and kept, so later calls skip the lookup; the
		// first entry of the array returned for the single name is used.
		if (adminDS == null) {
			adminDS = JDBCAdapter.getDataSource(new String[] { Constants.ADMIN_DS_NAME })[0];
		}
		// The pooled connection is passed through JDBCAdapter.getOracleConnection before it is
		// returned.
		return JDBCAdapter.getOracleConnection(adminDS.getConnection());
	}

	/**
	 * Null is ignored and a failure to close is logged at SEVERE instead of thrown, so these
	 * helpers can run in finally blocks without hiding an earlier exception.
	 */
	public static void close(Connection conn) {
		if (conn != null)
			try {
				conn.close();
			} catch (SQLException ex) {
				logger.severe("Error closing conn:" + ex.getMessage());
			}
	}

	public static void close(Statement st) {
		if (st != null)
			try {
				st.close();
			} catch (SQLException ex) {
				logger.severe("Error closing statement:" + ex.getMessage());
			}
	}

	public static void close(ResultSet rset) {
		if (rset != null)
			try {
				rset.close();
			} catch (SQLException ex) {
				logger.severe("Error closing result set:" + ex.getMessage());
			}
	}
}
