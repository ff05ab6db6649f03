// Stand-in for the database driver's oracle.jdbc.OracleResultSet: adds getROWID.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ROWID;

/**
 * Only getROWID is added here; the driver's interface adds many more Oracle-type getters.
 */
public interface OracleResultSet extends ResultSet {
  ROWID getROWID(int columnIndex) throws SQLException;
}
