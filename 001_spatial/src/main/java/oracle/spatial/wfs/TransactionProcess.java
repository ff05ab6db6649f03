/*
 * execute switches the connection to manual commit and parses and runs each operation in document
 * order. For each update it first counts the rows the filter matches, then lets ProcessUpdate
 * collect DBOperationMetaData into dbOps. The earlier auto-commit mode is restored whatever
 * happens. The cache reload from dbOps runs only after a successful commit. The response's updated
 * total is the sum of the per-update counts.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * Carries out a wfs:Transaction: each wfs:Update through ProcessUpdate in one database
 * transaction, committed when all succeed and rolled back otherwise; then the cache rows of the
 * cached feature types that changed are reloaded. Insert, Delete and Native are not carried out
 * (WFS-1065).
 */
public class TransactionProcess
{
  private static final Logger logger = Logger.getLogger(TransactionProcess.class.getName());

  private TransactionProcess() {}

  static XMLElement execute(WFSRequest wfsRequest, Connection conn) throws WFSException
  {
    TransactionRequest tr = (TransactionRequest)wfsRequest.getRequest();
    TransactionResponse resp = new TransactionResponse();
    resp.setHandle(tr.getHandle());
    ArrayList dbOps = new ArrayList();
    // Preset to true so the finally block has a value to restore even if getAutoCommit itself
    // throws.
    boolean autoCommit = true;
    try
    {
      autoCommit = conn.getAutoCommit();
      // With auto-commit off, every update joins one database transaction, which is committed only
      // after the whole loop.
      conn.setAutoCommit(false);
      int index = 0;
      for (Object o : tr.getOperations())
      {
        Element op = (Element)o;
        // The first operation that is not an Update aborts the whole transaction with WFS-1065,
        // and the updates already run are rolled back.
        if (!WFSConstants.UPDATE_TAG.equals(op.getLocalName()))
          throw new WFSException("WFS-1065", op.getLocalName(), "wfs:" + op.getLocalName() + " is not supported", null);
        UpdateRequest ur = UpdateRequest.parse(op, wfsRequest);
        // Rows are counted before the update runs, while the filter still selects them as they
        // were. The count reaches the response only after processUpdate returns normally.
        int matching = countMatching(conn, wfsRequest, ur);
        // index is the operation's position among the updates. processUpdate may append
        // DBOperationMetaData to dbOps, which drives the cache refresh.
        ProcessUpdate.processUpdate(conn, tr.getLockId(), ur, wfsRequest, resp, index++, dbOps);
        resp.addUpdated(matching);
      }
      conn.commit();
    }
    catch (WFSException e)
    {
      rollback(conn);
      throw e;
    }
    catch (SQLException e)
    {
      // Database failures are rolled back and reported as WFS-1013. WFSExceptions and runtime
      // exceptions are rolled back and then rethrown unchanged.
      rollback(conn);
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", e);
    }
    catch (RuntimeException e)
    {
      rollback(conn);
      throw e;
    }
    finally
    {
      try
      {
        // The original auto-commit mode is restored on every path. A failure here is only logged,
        // so it cannot replace the transaction's own outcome.
        conn.setAutoCommit(autoCommit);
      }
      catch (SQLException e)
      {
        logger.log(Level.WARNING, e.getMessage(), e);
      }
    }
    // The refresh runs after the commit and outside the try. Its failures are only logged per
    // feature type and never undo the committed changes. After a rollback an exception is already
    // propagating, so this line is not reached.
    refreshCache(wfsRequest.getCacheManager(), conn, dbOps);
    return resp.toXML(tr.getVersion());
  }

  private static void rollback(Connection conn)
  {
    try
    {
      conn.rollback();
    }
    catch (SQLException e)
    {
      logger.log(Level.WARNING, e.getMessage(), e);
    }
  }

  /** the number of rows the update's filter selects */
  private static int countMatching(Connection conn, WFSRequest wfsRequest, UpdateRequest ur) throws WFSException
  {
    CacheManager cm = wfsRequest.getCacheManager();
    String ft = ur.getTypeNameNSURL() + CacheConstants.NS_SEP + ur.getTypeName();
    ArrayList binds = new ArrayList();
    OraclePreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // The table name passes checkSQLName before it is concatenated into SQL. The filter becomes
      // a WHERE clause on alias t, and its literal values are collected into binds in placeholder
      // order.
      String table = oracle.spatial.util.Util.checkSQLName(cm.getFeatureTableName(ft),
                                                           CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
      String where = cm.generateWhereClause(conn, ur.getFilter(), ft, "t",
                                            ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs(), binds,
                                            wfsRequest.getScopedNSList());
      stmt = (OraclePreparedStatement)conn.prepareStatement("SELECT COUNT(*) FROM " + table + " t WHERE " + where);
      cm.bindInputParams(conn, stmt, binds);
      rs = stmt.executeQuery();
      // COUNT(*) yields a single row; the 0 covers an empty result.
      return rs.next() ? rs.getInt(1) : 0;
    }
    catch (WFSException e)
    {
      // WFSExceptions pass through unchanged so they are not rewrapped as WFS-1013.
      throw e;
    }
    catch (Exception e)
    {
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", e);
      // Never reached, since throwWFSException always throws; the compiler still requires a return
      // here.
      return 0;
    }
    finally
    {
      Util.close(rs, stmt);
    }
  }

  /** reloads, after the commit, the cached rows each update changed */
  private static void refreshCache(CacheManager cm, Connection conn, ArrayList dbOps)
  {
    for (Object o : dbOps)
    {
      DBOperationMetaData op = (DBOperationMetaData)o;
      String ft = op.getFeatureTypeNameNS() + CacheConstants.NS_SEP + op.getFeatureTypeName();
      // Operations without select criteria have nothing to reload and are skipped.
      if (op.getSelectCriteria() == null || op.getSelectCriteria().trim().length() == 0) continue;
      // The write lock on the feature type's cached data is held only for the reload. The finally
      // releases it even when loadTable fails.
      cm.writerDataLock(ft);
      try
      {
        cm.loadTable(op.getFeatureTypeNameNS(), op.getFeatureTypeName(), conn, op.getSelectCriteria(), op.getBindParams());
      }
      catch (Exception e)
      {
        logger.log(Level.WARNING, "Cache refresh of " + ft + " failed", e);
      }
      finally
      {
        cm.writerDataUnLock(ft);
      }
    }
  }
}
