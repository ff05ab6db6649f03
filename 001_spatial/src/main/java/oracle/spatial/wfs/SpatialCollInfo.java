/*
 * Pairs a collection expression with an alias and renders them as one SQL FROM item. Both parts
 * are concatenated exactly as given, with no checking or quoting.
 */
package oracle.spatial.wfs;

/**
 * The spatial collection a filter of a document-based feature type reaches into: the collection
 * column expression and the alias under which its members are joined to the feature table.
 */
public class SpatialCollInfo
{
  String collectionExpr;
  String alias;

  public SpatialCollInfo(String collectionExpr, String alias)
  {
    this.collectionExpr = collectionExpr;
    this.alias = alias;
  }

  /** the FROM clause item joining the collection members to alias t */
  public String generateFromClauseSegment()
  {
    // For the expression t.GEOMS and alias m, this gives TABLE(t.GEOMS) m.
    return "TABLE(" + collectionExpr + ") " + alias;
  }
}
