// Stand-in for the application server's weblogic.jdbc.vendor.oracle.OracleArray (a wrapped collection value).
package weblogic.jdbc.vendor.oracle;

import java.sql.SQLException;

import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;

public interface OracleArray {
  Datum[] getOracleArray() throws SQLException;

  ArrayDescriptor getDescriptor() throws SQLException;
}
