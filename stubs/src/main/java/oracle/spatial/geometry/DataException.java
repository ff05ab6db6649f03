// Stand-in for the spatial library's oracle.spatial.geometry.DataException: invalid geometry data.
package oracle.spatial.geometry;

public class DataException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataException(String message) {
    super(message);
  }
}
