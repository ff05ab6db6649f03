// Stand-in database (H2): rewrites the statement forms of the original database's dialect that H2
// cannot parse, and recognises PL/SQL blocks that are carried out in Java (see Block).
//
// While rewriting, each '?' placeholder is written as a marker §n§ (n = its 1-based index in the
// statement as sent), so that rules may move or drop arguments; finish() turns the markers back
// into '?' and gives the order in which the sent parameters are bound.
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Rewriter {

  /** A rewrite rule: gets the statement text (placeholders as markers) and returns the new text. */
  public interface Rule {
    String apply(String sql);
  }

  /** A PL/SQL block carried out in Java on the stand-in's tables, from the statement's binds. */
  public interface Block {
    /**
     * conn: the stand-in connection the block was sent on; m: the match of the block's pattern
     * against the statement (whitespace collapsed); call: its binds and OUT parameters.
     */
    void run(Connection conn, Matcher m, BlockCall call) throws SQLException;
  }

  private static final Pattern MARKER = Pattern.compile("§(\\d+)§");
  private static final List<Rule> RULES = new CopyOnWriteArrayList<>();
  private static final List<Object[]> BLOCKS = new CopyOnWriteArrayList<>();

  private Rewriter() {
  }

  /** Adds a rule, run after the core rules, in the order added. */
  public static void addRule(Rule rule) {
    RULES.add(rule);
  }

  /** Adds a rule replacing, outside string literals, each match of regex (case-insensitive). */
  public static void addRule(String regex, Function<MatchResult, String> replacement) {
    Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    RULES.add(sql -> replaceOutsideLiterals(sql, p, replacement));
  }

  /** Adds a block recognised by its fixed text (whitespace runs and case do not matter). */
  public static void addBlock(String fixedText, Block block) {
    addBlock(Pattern.compile(Pattern.quote(normalize(fixedText)), Pattern.CASE_INSENSITIVE), block);
  }

  /** Adds a block recognised by a pattern matched against the whole statement, whitespace collapsed. */
  public static void addBlock(Pattern pattern, Block block) {
    BLOCKS.add(new Object[] {pattern, block});
  }

  static String normalize(String sql) {
    return sql.trim().replaceAll("\\s+", " ");
  }

  /** The block registered for this statement, with its match, or null. */
  static Object[] findBlock(String sql) {
    String n = normalize(sql);
    for (Object[] b : BLOCKS) {
      Matcher m = ((Pattern) b[0]).matcher(n);
      if (m.matches()) return new Object[] {b[1], m};
    }
    return null;
  }

  /** Rewrites a statement as sent; the result still holds markers (see finish). */
  static String rewrite(String sql) {
    String s = markPlaceholders(sql).trim();
    s = callForms(s);
    // named arguments: name => value
    s = replaceOutsideLiterals(s, Pattern.compile("\\b[A-Za-z_][\\w$#]*\\s*=>\\s*"), m -> "");
    // SYS.DBMS_xxx.f -> DBMS_xxx.f (H2 would read SYS as a database name)
    s = replaceOutsideLiterals(s, Pattern.compile("\\bSYS\\s*\\.\\s*(DBMS_\\w+)\\s*\\.", Pattern.CASE_INSENSITIVE),
        m -> m.group(1) + ".");
    // the rowId pseudo-column is H2's _ROWID_
    s = replaceOutsideLiterals(s, Pattern.compile("(?<![\\w$#])rowid(?![\\w$#(])", Pattern.CASE_INSENSITIVE),
        m -> "_ROWID_");
    s = tableFunctions(s);
    for (Rule r : RULES) s = r.apply(s);
    return s;
  }

  /**
   * {CALL p(..)}, {? = CALL f(..)}, begin ? := f(..); end; and begin p(..); end; become CALL
   * statements. Of a CALL, finish drops the arguments that are OUT parameters: the Java function
   * takes the IN arguments only and returns the OUT values as the columns of its one-row result
   * (or as its scalar result for a single OUT).
   */
  private static String callForms(String s) {
    Matcher m = Pattern.compile("^\\{\\s*(?:(§\\d+§)\\s*=\\s*)?call\\s+(.*)\\}\\s*;?$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s);
    if (m.matches()) return m.group(1) == null ? "CALL " + m.group(2).trim() : assignCall(m.group(1), m.group(2).trim());
    m = Pattern.compile("^begin\\s+(?:(§\\d+§)\\s*:=\\s*)?(.*?)\\s*;\\s*end\\s*;?$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s);
    if (m.matches() && replaceOutsideLiterals(m.group(2), Pattern.compile(";"), r -> "").equals(m.group(2)))
      return m.group(1) == null ? "CALL " + m.group(2) : assignCall(m.group(1), m.group(2));
    return s;
  }

  /** ? := f(a, b) is sent on as CALL f(?, a, b) with the OUT marker first, dropped by finish. */
  private static String assignCall(String outMarker, String call) {
    int p = call.indexOf('(');
    if (p < 0) return "CALL " + call + "(" + outMarker + ")";
    String args = call.substring(p + 1, call.lastIndexOf(')')).trim();
    return "CALL " + call.substring(0, p) + "(" + outMarker + (args.isEmpty() ? "" : ", " + args) + ")";
  }

  /** TABLE(f(..)) and TABLE(f) in a FROM clause become f(..) and f(), H2's table-function call. */
  private static String tableFunctions(String s) {
    Matcher m = Pattern.compile("\\bTABLE\\s*\\(\\s*([A-Za-z_][\\w$#.]*)\\s*", Pattern.CASE_INSENSITIVE).matcher(s);
    int from = 0;
    while (m.find(from)) {
      if (inLiteral(s, m.start()) || !Pattern.compile("(?is).*(\\bFROM|,)\\s*$").matcher(s.substring(0, m.start())).matches()) {
        from = m.end();
        continue;
      }
      int close = matchingParen(s, s.indexOf('(', m.start()));
      String inner = s.substring(m.end(), close).trim();
      String call = m.group(1) + (inner.startsWith("(") ? inner : "()");
      s = s.substring(0, m.start()) + call + s.substring(close + 1);
      m = m.reset(s);
      from = m.regionStart();
    }
    return s;
  }

  private static int matchingParen(String s, int open) {
    int depth = 0;
    boolean quote = false;
    for (int i = open; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'') quote = !quote;
      else if (!quote && c == '(') depth++;
      else if (!quote && c == ')' && --depth == 0) return i;
    }
    return s.length() - 1;
  }

  private static boolean inLiteral(String s, int pos) {
    boolean single = false, dbl = false;
    for (int i = 0; i < pos; i++) {
      char c = s.charAt(i);
      if (c == '\'' && !dbl) single = !single;
      else if (c == '"' && !single) dbl = !dbl;
    }
    return single || dbl;
  }

  /** Replaces the matches of p that start outside '..' literals and ".." identifiers. */
  public static String replaceOutsideLiterals(String s, Pattern p, Function<MatchResult, String> replacement) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    boolean single = false, dbl = false;
    int scanned = 0;
    while (m.find()) {
      for (; scanned < m.start(); scanned++) {
        char c = s.charAt(scanned);
        if (c == '\'' && !dbl) single = !single;
        else if (c == '"' && !single) dbl = !dbl;
      }
      if (single || dbl) continue;
      sb.append(s, last, m.start()).append(replacement.apply(m));
      last = m.end();
    }
    return sb.append(s.substring(last)).toString();
  }

  /** Writes each '?' outside literals as §n§. */
  static String markPlaceholders(String sql) {
    StringBuilder sb = new StringBuilder(sql.length() + 16);
    boolean single = false, dbl = false;
    int n = 0;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'' && !dbl) single = !single;
      else if (c == '"' && !single) dbl = !dbl;
      if (c == '?' && !single && !dbl) sb.append('§').append(++n).append('§');
      else sb.append(c);
    }
    return sb.toString();
  }

  /** A statement ready for H2: its text and, per '?', the index of the sent parameter it binds. */
  static final class Final {
    final String sql;
    final int[] order;

    Final(String sql, int[] order) {
      this.sql = sql;
      this.order = order;
    }
  }

  /** Drops the OUT arguments of a CALL and turns the markers into '?'. */
  static Final finish(String rewritten, Set<Integer> outs) {
    String s = rewritten;
    if (!outs.isEmpty() && s.regionMatches(true, 0, "CALL ", 0, 5) && s.indexOf('(') > 0) {
      int open = s.indexOf('(');
      int close = matchingParen(s, open);
      List<String> kept = new ArrayList<>();
      for (String arg : splitArgs(s.substring(open + 1, close))) {
        Matcher m = MARKER.matcher(arg.trim());
        if (!(m.matches() && outs.contains(Integer.parseInt(m.group(1))))) kept.add(arg.trim());
      }
      s = s.substring(0, open + 1) + String.join(", ", kept) + s.substring(close);
    }
    List<Integer> order = new ArrayList<>();
    Matcher m = MARKER.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      order.add(Integer.parseInt(m.group(1)));
      m.appendReplacement(sb, "?");
    }
    m.appendTail(sb);
    return new Final(sb.toString(), order.stream().mapToInt(Integer::intValue).toArray());
  }

  private static List<String> splitArgs(String args) {
    List<String> out = new ArrayList<>();
    int depth = 0, start = 0;
    boolean quote = false;
    for (int i = 0; i < args.length(); i++) {
      char c = args.charAt(i);
      if (c == '\'') quote = !quote;
      else if (!quote && c == '(') depth++;
      else if (!quote && c == ')') depth--;
      else if (!quote && depth == 0 && c == ',') {
        out.add(args.substring(start, i));
        start = i + 1;
      }
    }
    if (!args.trim().isEmpty()) out.add(args.substring(start));
    return out;
  }
}
