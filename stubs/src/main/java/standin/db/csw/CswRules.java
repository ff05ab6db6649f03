// Stand-in database: rewrites the XMLQUERY and XMLEXISTS forms of the CSW catalogue queries, which
// H2 cannot parse, into calls of the Java functions CSW_XMLQUERY and CSW_XMLEXISTS (XQueryFunctions).
package standin.db.csw;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.Jdbc;
import standin.db.Rewriter;

public final class CswRules {

  private static final Pattern XMLQUERY = Pattern.compile(
      "XMLQUERY\\(\\s*'((?:[^']|'')*)'\\s+PASSING\\s+([\\w.$#\"]+)\\s+RETURNING\\s+CONTENT\\s*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern XMLEXISTS = Pattern.compile(
      "XMLEXISTS\\(\\s*('(?:[^']|'')*')\\s+passing\\s+([\\w.$#\"]+)((?:\\s*,\\s*§\\d+§\\s+as\\s+\"\\w+\")*)\\s*\\)",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern BIND = Pattern.compile("(§\\d+§)\\s+as\\s+\"(\\w+)\"", Pattern.CASE_INSENSITIVE);
  /** for $i in PATH order by KEYS return ( */
  private static final Pattern ORDER_BY = Pattern.compile("^(.*?)for \\$i in (\\S+?)\\s*order by (.*?)\\s+return \\(", Pattern.DOTALL);
  private static final Pattern ORDER_SPEC = Pattern.compile("\\s*,?\\s*(.+?)\\s+(ascending|descending)");

  static {
    Rewriter.addRule(CswRules::rewrite);
    Jdbc.XML_FUNCTIONS.add("CSW_XMLQUERY");
  }

  private CswRules() {
  }

  private static String sqlBefore(String sql, java.util.regex.MatchResult m) {
    return sql.substring(0, m.start());
  }

  static String rewrite(String sql) {
    StringBuilder orderBy = new StringBuilder();
    String s = Rewriter.replaceOutsideLiterals(sql, XMLQUERY, m -> {
      String query = m.group(1).replace("''", "'");
      Matcher o = ORDER_BY.matcher(query);
      if (o.find()) {
        // the records are rows: the XQuery's order by orders the rows
        Matcher spec = ORDER_SPEC.matcher(o.group(3));
        while (spec.find()) {
          String key = o.group(1) + "for $i in " + o.group(2) + " return string(" + spec.group(1) + ")";
          orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append("CSW_XMLQUERY('").append(key.replace("'", "''"))
              .append("', ").append(m.group(2)).append(")").append("descending".equals(spec.group(2)) ? " DESC" : " ASC");
        }
      }
      String call = "CSW_XMLQUERY('" + m.group(1) + "', " + m.group(2) + ")";
      // H2 labels a long select expression C1: the label tells the JDBC layer the value is XML
      boolean selected = Pattern.compile("(?is).*\\bselect\\s*").matcher(sqlBefore(sql, m)).matches();
      return selected ? call + " AS \"CSW_XMLQUERY()\"" : call;
    });
    s = Rewriter.replaceOutsideLiterals(s, XMLEXISTS, m -> {
      StringBuilder call = new StringBuilder("CSW_XMLEXISTS(").append(m.group(1)).append(", ").append(m.group(2));
      Matcher b = BIND.matcher(m.group(3));
      while (b.find())
        call.append(", '").append(b.group(2)).append("', ").append(b.group(1));
      return call.append(")").toString();
    });
    return s + orderBy;
  }
}
