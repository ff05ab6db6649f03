// Stand-in for the database driver's oracle.sql.Datum: base class of the SQL value holders.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class Datum {

  /** The value as the plain JDBC object (String, BigDecimal, Object[] ...). */
  public abstract Object toJdbc() throws SQLException;

  public String stringValue() throws SQLException {
    Object o = toJdbc();
    return o == null ? null : o.toString();
  }

  public BigDecimal bigDecimalValue() throws SQLException {
    return new BigDecimal(stringValue().trim());
  }

  public double doubleValue() throws SQLException {
    return bigDecimalValue().doubleValue();
  }

  public int intValue() throws SQLException {
    return bigDecimalValue().intValue();
  }

  /** Wraps a plain JDBC value into its Datum holder. */
  public static Datum of(Object o) throws SQLException {
    if (o == null || o instanceof Datum) return (Datum) o;
    if (o instanceof Number) return new NUMBER(new BigDecimal(o.toString()));
    if (o instanceof java.sql.RowId) return new ROWID(((java.sql.RowId) o).toString());
    return new CHAR(o.toString(), CHAR.DEFAULT_CHARSET);
  }

  @Override
  public String toString() {
    try {
      return stringValue();
    } catch (SQLException e) {
      return super.toString();
    }
  }
}
