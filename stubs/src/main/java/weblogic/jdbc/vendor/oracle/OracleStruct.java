// Stand-in for the application server's weblogic.jdbc.vendor.oracle.OracleStruct (a wrapped object value).
package weblogic.jdbc.vendor.oracle;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.StructDescriptor;

public interface OracleStruct {
  Datum[] getOracleAttributes() throws SQLException;

  StructDescriptor getDescriptor() throws SQLException;
}
