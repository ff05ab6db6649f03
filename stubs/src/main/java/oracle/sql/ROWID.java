// Stand-in for the database driver's oracle.sql.ROWID: a row address. In the stand-in database
// it is the text of H2's _ROWID_ of the row.
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.RowId;

public class ROWID extends Datum implements RowId {
  private final String value;

  public ROWID(String value) {
    this.value = value;
  }

  @Override
  public String stringValue() {
    return value;
  }

  @Override
  public byte[] getBytes() {
    return value.getBytes(StandardCharsets.US_ASCII);
  }

  @Override
  public Object toJdbc() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ROWID && ((ROWID) o).value.equals(value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
