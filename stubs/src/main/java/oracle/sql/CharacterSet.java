// Stand-in for the database driver's oracle.sql.CharacterSet: names the character set of a CHAR.
package oracle.sql;

public class CharacterSet {
  public static final int AL32UTF8_CHARSET = 873;

  private final int id;

  private CharacterSet(int id) {
    this.id = id;
  }

  public static CharacterSet make(int id) {
    return new CharacterSet(id);
  }
}
