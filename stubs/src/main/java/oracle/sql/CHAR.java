// Stand-in for the database driver's oracle.sql.CHAR: a character string value.
package oracle.sql;

import java.sql.SQLException;

public class CHAR extends Datum {
  public static final CharacterSet DEFAULT_CHARSET = CharacterSet.make(CharacterSet.AL32UTF8_CHARSET);

  private final String value;

  public CHAR(String value, CharacterSet charset) throws SQLException {
    // Ignores charset, which the driver's CHAR encodes with.
    this.value = value;
  }

  public String getString() throws SQLException {
    return value;
  }

  @Override
  public Object toJdbc() {
    return value;
  }
}
