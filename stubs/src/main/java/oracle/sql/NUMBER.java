// Stand-in for the database driver's oracle.sql.NUMBER: an exact decimal number value.
package oracle.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NUMBER extends Datum {
  private final BigDecimal value;

  public NUMBER(BigDecimal value) {
    this.value = value;
  }

  public NUMBER(int value) {
    this.value = BigDecimal.valueOf(value);
  }

  public NUMBER(double value) {
    this.value = BigDecimal.valueOf(value);
  }

  /** Parses a decimal literal; anything else is an SQLException. */
  public NUMBER(String value) throws SQLException {
    try {
      this.value = new BigDecimal(value.trim());
    } catch (RuntimeException e) {
      throw new SQLException("invalid number: " + value, "22018", e);
    }
  }

  @Override
  public BigDecimal bigDecimalValue() {
    return value;
  }

  @Override
  public String stringValue() {
    return value.toPlainString();
  }

  @Override
  public Object toJdbc() {
    return value;
  }
}
