// Stand-in for the database package SDO_CSW (function PARSE_SEARCH) as a Java function of the
// stand-in database.
package standin.db.csw;

public final class SdoCsw {

  private SdoCsw() {
  }

  /**
   * Turns a search pattern with '%' wildcards into full-text terms joined by " ftand ": each run
   * of words between the wildcards and blanks is a term ("%lake%water%" gives "lake ftand water").
   * An escaped \% or \_ stands for the character itself.
   */
  public static String parseSearch(String pattern) {
    if (pattern == null) return null;
    StringBuilder terms = new StringBuilder();
    for (String term : pattern.split("(?<!\\\\)%|\\s+")) {
      term = term.replace("\\%", "%").replace("\\_", "_").replace("\\\\", "\\").trim();
      if (term.isEmpty()) continue;
      if (terms.length() > 0) terms.append(" ftand ");
      terms.append(term);
    }
    return terms.toString();
  }
}
