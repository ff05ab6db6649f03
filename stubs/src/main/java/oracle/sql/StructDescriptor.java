// Stand-in for the database driver's oracle.sql.StructDescriptor: names an SQL object type.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {
  private final String name;

  public StructDescriptor(String name) {
    this.name = name.toUpperCase();
  }

  /**
   * Unlike the driver, this never looks up the type.
   */
  public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    return new StructDescriptor(name);
  }

  public String getName() throws SQLException {
    return name;
  }
}
