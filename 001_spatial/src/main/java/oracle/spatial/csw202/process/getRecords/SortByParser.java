/*
 * Builds an XQuery order by clause from the request's SortBy properties. Each property path is
 * checked against a pattern, and ASC or DESC is mapped to ascending or descending. Each key is the
 * first node of $i/path, so the clause expects the enclosing query's record variable to be $i.
 */
package oracle.spatial.csw202.process.getRecords;

import java.util.regex.Pattern;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.SortBy;
import oracle.spatial.ows.exception.OWSException;

/**
 * Turns ogc:SortBy into the order by clause of the XQuery that selects the records.
 */
public class SortByParser
{
  /** A property path: qualified names, optionally an attribute, separated by '/'. */
  private static final Pattern PROPERTY = Pattern.compile("/?@?[\\w.-]+(:[\\w.-]+)?(/@?[\\w.-]+(:[\\w.-]+)?)*");

  /**
   * @return " order by $i/p1 ascending, $i/p2 descending", or "" without SortBy
   */
  public String getOrderByFromSortBy(GetRecordsRequestV202.Query query) throws OWSException
  {
    SortBy sortBy = query.getSortBy();
    // A SortBy with no properties gives no clause at all, just as a missing one does.
    if (sortBy == null || sortBy.getSortProperty().isEmpty())
      return "";
    StringBuilder orderBy = new StringBuilder(" order by ");
    for (SortBy.SortProperty property : sortBy.getSortProperty()) {
      // A null name becomes empty, which the pattern rejects.
      String name = property.getPropertyName() == null ? "" : property.getPropertyName().trim();
      // The whole name must match, so paths with predicates, wildcards or spaces, e.g.
      // dc:title[1], are refused before they reach the query text.
      if (!PROPERTY.matcher(name).matches())
        throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName in ogc:SortBy",
            ExceptionHandler.Exception.InvalidParameterValue, name);
      // SortOrder defaults to ascending; case and surrounding spaces are ignored.
      String order = property.getSortOrder() == null ? "ASC" : property.getSortOrder().trim();
      String direction;
      if ("ASC".equalsIgnoreCase(order))
        direction = "ascending";
      else if ("DESC".equalsIgnoreCase(order))
        direction = "descending";
      else
        throw ExceptionHandler.getOWSException("ogc:SortOrder must be ASC or DESC",
            ExceptionHandler.Exception.InvalidParameterValue, order);
      // The prefix " order by " is 10 characters, so a longer builder already holds a key and
      // needs a comma first.
      if (orderBy.length() > 10)
        orderBy.append(", ");
      // A leading '/' is dropped, so '/dc:title' and 'dc:title' both give ($i/dc:title)[1]; the
      // [1] keeps one key when the path matches several nodes.
      orderBy.append("($i/").append(name.startsWith("/") ? name.substring(1) : name).append(")[1] ").append(direction);
    }
    return orderBy.toString();
  }
}
