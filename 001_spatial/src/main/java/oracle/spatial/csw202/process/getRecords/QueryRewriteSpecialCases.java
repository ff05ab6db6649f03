/*
 * Rewrites the first negated text search in a generated SQL query into a positive XMLEXISTS whose
 * XPath predicate carries the not, and rejects a query that has no such negation.
 */
package oracle.spatial.csw202.process.getRecords;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.ows.exception.OWSException;

/**
 * Rewrites query forms that the text index cannot answer.
 */
public class QueryRewriteSpecialCases
{
  /**
   * The text index answers "contains text" only inside XMLEXISTS, not its negation: the negation
   * of one text search, Not ( XMLEXISTS('prolog (#ora:use_xmltext_idx#){(#ora:no_schema#){/T[ p ]}}'
   * passing ...) ), becomes XMLEXISTS('prolog (#ora:no_schema#){/T[not( p )]}' passing ...). The
   * binds keep their order.
   */
  private static final Pattern NOT_TEXT_SEARCH = Pattern.compile(
      "Not \\(\\s*XMLEXISTS\\(\\s*'(.*?)\\(#ora:use_xmltext_idx#\\)\\{\\(#ora:no_schema#\\)\\{(/[\\w:]+)\\[(.*)\\]\\}\\}'(\\s+passing\\s+[^)]*\\))\\s*\\)",
      Pattern.DOTALL);

  public static String rewrittenSQLQuery(String sql, List<Object> bindParams) throws OWSException
  {
    // find stops at the first match; a later Not ( XMLEXISTS ... ) is left as it is.
    Matcher m = NOT_TEXT_SEARCH.matcher(sql);
    // With no match the Not is of a form this rewrite does not handle, so the request fails as
    // OperationNotSupported with locator Not.
    if (!m.find())
      throw ExceptionHandler.getOWSException("ogc:Not logic can only have csw:Constraint/ogc:Filter/ogc:Not/ogc:PropertyIsLike",
          ExceptionHandler.Exception.OperationNotSupported, "Not");
    // Group 1 is the prolog, 2 the root path, 3 the predicate and 4 the passing clause; the
    // use_xmltext_idx hint is left out of the result.
    String rewritten = " XMLEXISTS( '" + m.group(1) + "(#ora:no_schema#){" + m.group(2) + "[not(" + m.group(3) + ")]}'"
        + m.group(4) + " ";
    // Only the matched span is replaced and the text around it is kept; bindParams is not read or
    // changed.
    return sql.substring(0, m.start()) + rewritten + sql.substring(m.end());
  }
}
