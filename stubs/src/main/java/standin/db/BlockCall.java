// Stand-in database (H2): the binds and OUT parameters of a PL/SQL block carried out in Java
// (see Rewriter.Block).
package standin.db;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class BlockCall {
  private final Map<Integer, Object> in;
  private final Set<Integer> outParams;
  final Map<Integer, Object> out = new TreeMap<>();

  BlockCall(Map<Integer, Object> in, Set<Integer> outParams) {
    this.in = in;
    this.outParams = outParams;
  }

  /** The value bound at index (1-based), in the form H2 takes it (arrays as Object[], XML as text). */
  public Object in(int index) throws SQLException {
    if (!in.containsKey(index)) throw new SQLException("Missing IN or OUT parameter at index:: " + index, "07000");
    return in.get(index);
  }

  public String string(int index) throws SQLException {
    Object o = in(index);
    return o == null ? null : o.toString();
  }

  /** Sets an OUT parameter that the caller registered. */
  public void out(int index, Object value) throws SQLException {
    if (!outParams.contains(index)) throw new SQLException("parameter " + index + " is not registered as OUT");
    out.put(index, value);
  }
}
