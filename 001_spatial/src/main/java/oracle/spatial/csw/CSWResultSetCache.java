package oracle.spatial.csw;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result sets of recent GetRecords queries (the row ids that matched), kept so that the pages of
 * one query are cut from the same result. The least recently used ones are dropped first.
 */
public class CSWResultSetCache
{
  private static final int MAX_RESULT_SETS = 50;

  private final Map<String, List<String>> resultSets = new LinkedHashMap<String, List<String>>(16, 0.75f, true) {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, List<String>> eldest) {
      return size() > MAX_RESULT_SETS;
    }
  };

  public CSWResultSetCache()
  {
  }

  /** The row ids of the query, or null when the query is not (or no longer) kept. */
  public synchronized List<String> get(String queryKey)
  {
    return resultSets.get(queryKey);
  }

  public synchronized void put(String queryKey, List<String> rowIds)
  {
    resultSets.put(queryKey, rowIds);
  }
}
