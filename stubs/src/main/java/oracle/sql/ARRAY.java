// Stand-in for the database driver's oracle.sql.ARRAY: a value of an SQL collection type.
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

public class ARRAY extends Datum implements Array {
  private final ArrayDescriptor descriptor;
  private final Object[] elements;

  /** elements: an Object[] (String[], Datum[], Number[] ...), or null for an empty collection. */
  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
    this.descriptor = descriptor;
    if (elements == null) this.elements = new Object[0];
    else if (elements instanceof Object[]) this.elements = ((Object[]) elements).clone();
    else if (elements instanceof double[]) {
      double[] d = (double[]) elements;
      this.elements = new Object[d.length];
      for (int i = 0; i < d.length; i++) this.elements[i] = d[i];
    } else if (elements instanceof int[]) {
      int[] d = (int[]) elements;
      this.elements = new Object[d.length];
      for (int i = 0; i < d.length; i++) this.elements[i] = d[i];
    } else throw new SQLException("unsupported array elements: " + elements.getClass().getName());
  }

  public ArrayDescriptor getDescriptor() throws SQLException {
    return descriptor;
  }

  public int length() throws SQLException {
    return elements.length;
  }

  public Datum[] getOracleArray() throws SQLException {
    Datum[] d = new Datum[elements.length];
    for (int i = 0; i < d.length; i++) d[i] = Datum.of(elements[i]);
    return d;
  }

  /** The elements as plain JDBC values (String, BigDecimal, STRUCT ...). */
  @Override
  public Object getArray() throws SQLException {
    Object[] o = new Object[elements.length];
    for (int i = 0; i < o.length; i++)
      o[i] = elements[i] instanceof CHAR || elements[i] instanceof NUMBER || elements[i] instanceof ROWID
          ? ((Datum) elements[i]).toJdbc() : elements[i];
    return o;
  }

  @Override
  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    // The type map is ignored here, unlike the driver's ARRAY, which maps structured elements
    // through it.
    return getArray();
  }

  @Override
  public Object getArray(long index, int count) throws SQLException {
    Object[] all = (Object[]) getArray();
    return java.util.Arrays.copyOfRange(all, (int) index - 1, (int) index - 1 + count);
  }

  @Override
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
    return getArray(index, count);
  }

  @Override
  public String getBaseTypeName() throws SQLException {
    return descriptor.getName();
  }

  @Override
  public int getBaseType() throws SQLException {
    // Always VARCHAR, unlike the driver's ARRAY, which reports the code of the element type.
    return java.sql.Types.VARCHAR;
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    // Unsupported here; the driver's ARRAY returns a result set of index and value rows.
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public ResultSet getResultSet(long index, int count) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public void free() {
  }

  @Override
  public Object toJdbc() throws SQLException {
    return this;
  }

  @Override
  public String stringValue() throws SQLException {
    return descriptor.getName() + java.util.Arrays.toString((Object[]) getArray());
  }
}
