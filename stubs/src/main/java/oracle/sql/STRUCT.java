// Stand-in for the database driver's oracle.sql.STRUCT: a value of an SQL object type, such as
// SDO_GEOMETRY (attributes SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

public class STRUCT extends Datum implements Struct {
  private final StructDescriptor descriptor;
  private final Object[] attributes;

  /** attributes: plain JDBC values or Datums (null allowed). */
  public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException {
    this.descriptor = descriptor;
    this.attributes = attributes.clone();
  }

  public StructDescriptor getDescriptor() throws SQLException {
    return descriptor;
  }

  public Datum[] getOracleAttributes() throws SQLException {
    Datum[] d = new Datum[attributes.length];
    for (int i = 0; i < d.length; i++) d[i] = Datum.of(attributes[i]);
    return d;
  }

  @Override
  public String getSQLTypeName() throws SQLException {
    return descriptor.getName();
  }

  @Override
  public Object[] getAttributes() throws SQLException {
    Object[] o = new Object[attributes.length];
    for (int i = 0; i < o.length; i++)
      o[i] = attributes[i] instanceof Datum && !(attributes[i] instanceof Struct || attributes[i] instanceof java.sql.Array)
          ? ((Datum) attributes[i]).toJdbc() : attributes[i];
    return o;
  }

  /**
   * The map argument is ignored here; under the JDBC Struct contract it maps attributes of SQL
   * user-defined types to the given Java classes.
   */
  @Override
  public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
    return getAttributes();
  }

  @Override
  public Object toJdbc() throws SQLException {
    return this;
  }

  @Override
  public String stringValue() throws SQLException {
    return descriptor.getName() + java.util.Arrays.deepToString(getAttributes());
  }
}
