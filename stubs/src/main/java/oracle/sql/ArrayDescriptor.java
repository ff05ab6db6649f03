// Stand-in for the database driver's oracle.sql.ArrayDescriptor: names an SQL collection type
// (MDSYS.STRINGLIST, MDSYS.ROWPOINTERLIST, SDO_STRING2_ARRAY ...).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
  private final String name;

  public ArrayDescriptor(String name) {
    this.name = name.toUpperCase();
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    // Ignores conn, which the driver queries for the type.
    return new ArrayDescriptor(name);
  }

  public String getName() throws SQLException {
    return name;
  }
}
