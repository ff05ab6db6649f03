// Stand-in for the database driver's oracle.jdbc.OracleTypes: SQL type codes (java.sql.Types
// values plus the driver's own).
package oracle.jdbc;

import java.sql.Types;

/**
 * Only these codes exist here; the driver's class defines many more.
 */
public class OracleTypes {
  public static final int CHAR = Types.CHAR;
  public static final int VARCHAR = Types.VARCHAR;
  public static final int NUMBER = Types.NUMERIC;
  public static final int NUMERIC = Types.NUMERIC;
  public static final int INTEGER = Types.INTEGER;
  public static final int FLOAT = Types.FLOAT;
  public static final int DOUBLE = Types.DOUBLE;
  public static final int DATE = Types.DATE;
  public static final int TIMESTAMP = Types.TIMESTAMP;
  public static final int CLOB = Types.CLOB;
  public static final int BLOB = Types.BLOB;
  public static final int ROWID = Types.ROWID;
  public static final int ARRAY = Types.ARRAY;
  public static final int STRUCT = Types.STRUCT;
  public static final int OPAQUE = 2007;
  public static final int CURSOR = -10;
}
