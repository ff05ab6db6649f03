/*
 * Provides database helpers for the catalog service: a lazily created singleton that supplies
 * Oracle connections from an admin data source, close methods that tolerate null and log instead
 * of throwing, and a binder that copies typed CacheItem values into PreparedStatement parameters.
 * The data source can be injected with setAdminDataSource before first use; otherwise it is looked
 * up by name.
 */
package oracle.spatial.csw202.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;

public class DBUtil
{
  private static Logger logger = Logger.getLogger(DBUtil.class.getName());
  private DataSource adminDS;
  private static DBUtil instance;

  private DBUtil()
  {
  }

  /**
   * Synchronized so that concurrent first calls still create just one instance.
   */
  public static synchronized DBUtil getInstance(){
    if(instance == null){
      instance = new DBUtil();
    }
    return instance;
  }

  public void setAdminDataSource(DataSource ds){
    adminDS = ds;
  }
  
  public Connection getAdminConnection()
    throws SQLException, OWSException
  {
    // The lookup happens only when no source was injected and uses the first source JDBCAdapter
    // returns for the admin name; that source is then cached for later calls. The caller owns the
    // returned connection and must close it.
    if (this.adminDS == null)
    {
        this.adminDS = JDBCAdapter.getDataSource(new String[] { Constants.ADMIN_DS_NAME })[0];
    }
    return JDBCAdapter.getOracleConnection(this.adminDS.getConnection());
  }

  public static void close(Connection conn)
  {
    // Null is ignored and SQLException is only logged, so these helpers can run in finally blocks
    // without hiding an earlier exception.
    if (conn == null) {
      return;
    }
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
        logger.severe("Error closing conn:" + ex.getMessage());
      }
  }

  public static void close(ResultSet rset)
  {
    if (rset != null)
      try {
        rset.close();
      } catch (SQLException ex) {
        logger.severe("Error closing conn:" + ex.getMessage());
      }
  }

  public static void bindInputParameters(Connection conn, PreparedStatement stmt, List<Object> inputParams)
    throws SQLException
  {
    // A null or empty list binds nothing.
    if ((inputParams == null) || (inputParams.size() == 0)) return;

    for (int i = 0; i < inputParams.size(); ++i) {
      // Each element must be a CacheItem, otherwise the cast throws ClassCastException.
      CacheItem ci = (CacheItem)inputParams.get(i);
      if (ci.getType() == Types.VARCHAR) {
        stmt.setString(i + 1, ci.strVal());
      } else if (ci.getType() == Types.FLOAT) {
        stmt.setFloat(i + 1, ((Float)ci.getContent()).floatValue());
      } else if (ci.getType() == Types.DOUBLE) {
        stmt.setDouble(i + 1, ((Double)ci.getContent()).doubleValue());
      } else if (ci.getType() == Types.REAL) {
        stmt.setBigDecimal(i + 1, (BigDecimal)ci.getContent());
      } else if ((ci.getType() == Types.INTEGER) || (ci.getType() == Types.NUMERIC)) {
        // The content class chooses the setter: Integer binds as int, NUMBER and Double as double.
        // Any other class, and any type matched by no branch, leaves that parameter unset.
        if (ci.getContent().getClass().getName().equals("java.lang.Integer")) {
          stmt.setInt(i + 1, ((Integer)ci.getContent()).intValue());
        } else if (ci.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
          stmt.setDouble(i + 1, ((NUMBER)ci.getContent()).doubleValue());
        } else if (ci.getContent().getClass().getName().equals("java.lang.Double")) {
          stmt.setDouble(i + 1, ((Double)ci.getContent()).doubleValue());
        }
      }
      else if (ci.getType() == CacheConstants.SPATIAL_TYPE){
      	// The geometry is converted into a database object through conn, which is why this method
      	// takes the connection.
      	stmt.setObject(i + 1, JGeometry.storeJS((JGeometry) ci.getContent(), conn));
      } else if (ci.getType() == CacheConstants.XML_TYPE){
      	stmt.setObject(i + 1, (XMLType) ci.getContent());
      }
      else if (ci.getType() == Types.ROWID) {
    	  stmt.setRowId(i + 1, (ROWID)ci.getContent());
      } else if (ci.getType() == Types.ARRAY) {
    	  stmt.setObject(i + 1, ci.getContent());
      } 
      //bind variables of a PreparedStatement start from 1 but start from 0 in the parameter list
    }
  }
}
