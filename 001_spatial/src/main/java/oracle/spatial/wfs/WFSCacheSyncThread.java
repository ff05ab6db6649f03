/*
 * Background poller that keeps a CacheManager in step with database change-log tables, using one
 * shared JDBC connection for reads, deletes and commits. run reads the sleep interval and calls
 * writeCache repeatedly until the thread is interrupted. Each writeCache pass works in a fixed
 * order. First, metadata log rows reload or unload feature types under the metadata write lock.
 * Next, data log rows reload the changed rows of each feature type under that type's data lock.
 * Last, capabilities rows refresh the cached capabilities document when the database timestamp is
 * newer. After each of the first two phases, deleteRows removes the handled log rows by rowid.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLDocument;

/**
 * WFSCacheSyncThread - updates the WFS cache with changes in the database.
 * It makes a request to the cache manager to reload the MetaData cache.
 * It reloads table or flushes the feature cache of a feature if there are changes
 * recorded in the WFS_featureTableUpdated$ table.
 * 
 */
public class WFSCacheSyncThread extends Thread
 {

  private static final Logger logger = Logger.getLogger(WFSCacheSyncThread.class.getName());
  /**
   * run passes both of these to every writeCache call; the connection also carries the deletes and
   * commits done in deleteRows.
   */
  private CacheManager cacheManager = null;
  private java.sql.Connection connection = null;

  /**
   * Number of loop passes between FINEST "alive" messages.
   */
  private final int CYCLE_COUNT_LIMIT = 30;
  /**
   * Milliseconds per second, because the interval is handed straight to Thread.sleep.
   */
  private int SECONDS = 1000;
  /**
   * Used when the property is absent or not an integer: 10 * 1000 = 10000 ms.
   */
  int DEFAULT_CACHE_SYNC_INTERVAL = 10 * SECONDS;

  public WFSCacheSyncThread(CacheManager cacheManager, java.sql.Connection connection)
   {
    this.cacheManager = cacheManager;
    this.connection = connection;
   }


  /**
   * Polls until the thread is interrupted. Interruption can come from outside, or from writeCache
   * itself when its metadata phase fails.
   */
  public void run()
   {

    int DEFAULT_INTERVAL = DEFAULT_CACHE_SYNC_INTERVAL;
    String interval = null;
    int sleepInterval = -1;

    // The property value is taken as milliseconds with no scaling, so "5000" sleeps five seconds.
    // A value that is not an integer is logged and replaced by 10000.
    interval = WSProperties.getProperty("WFS_CACHE_SYNC_INTERVAL");
    if (interval != null)
     {
      try {
            sleepInterval = Integer.parseInt(interval);
          }
      catch (Exception e)
        {
         sleepInterval = DEFAULT_INTERVAL;
         logger.log(Level.SEVERE, "Error parsing property WFS_CACHE_SYNC_INTERVAL:" + interval + " using default Interval:" + DEFAULT_INTERVAL, e);
        }
     }
    else
        sleepInterval = DEFAULT_INTERVAL;

    logger.log(Level.FINEST, "Starting WFS cacheSyncThread with interval:{0}", interval);
    int loopCounter = 0;

    while (!Thread.currentThread().isInterrupted())
     {
      // loopCounter reaches 30 at the start of pass 31, so the alive message appears on passes 31,
      // 61, 91 and so on.
      if (loopCounter >= CYCLE_COUNT_LIMIT)
       {
        loopCounter = 0;
        logger.finest("WFS CacheSyncThread is alive");
       }
      loopCounter++;
      WFSCacheSyncThread.this.writeCache(cacheManager, connection);
      // Skips the sleep when writeCache has already interrupted the thread, so the loop ends at
      // once.
      if (!Thread.currentThread().isInterrupted())
       {
        try
         {
          Thread.sleep(sleepInterval);
         }
        catch (InterruptedException ie)
         {
          // Thread.sleep clears the interrupt flag when it throws, so the flag is set again here
          // to let the while condition end the loop.
          Thread.currentThread().interrupt();
          logger.info("WFS Thread Interrupted ");
         } 
       }
     }
    logger.info("WFS Thread stopped");
   }

  /**
   * @function write WhereClause
   * @param rowIdArray
   * @return whereclause
   * @throws SQLException
   */
  private String getWhereClause(Datum[] rowIdArray, ArrayList bindItems) throws SQLException
   {

    // Builds one "t.rowId = ?" term per row id and adds a VARCHAR bind item per id in the same
    // order, so placeholders and items line up. Elements must be CHAR. A null or empty array
    // yields null, which loadTable takes as the whole table.
    if (rowIdArray == null || rowIdArray.length == 0) return null;
    // Callers must supply a list whenever there are row ids, because each id gets a bind item.
    if (bindItems == null) throw new IllegalArgumentException();

    final int N = rowIdArray.length;

    // Capacity is sized to hold N copies of the term.
    StringBuilder sb = new StringBuilder(N * " t.rowId = ? OR".length());

    for (int i = 0; i < N; i++)
     {
      sb.append(" t.rowId = ? OR");
      // each row id is bound as a string parameter
      CacheItem item = new CacheItem();
      item.setType(java.sql.Types.VARCHAR);
      item.setContent(((CHAR)rowIdArray[i]).getString());
      bindItems.add(item);
     }

    // Cuts the trailing "OR" and leaves a space. For example, two ids yield " t.rowId = ? OR
    // t.rowId = ? ".
    sb.setLength(sb.length() - "OR".length());
    return sb.toString();
   }

  /**
   * Deletes the handled log rows from catalogTable by rowid and commits. An empty list or a null
   * table name does nothing. More than CacheConstants.MAX_ROWS ids are bound as one
   * MDSYS.ROWPOINTERLIST array tested by sdo_wfs_process.isRowIdIn. Otherwise the where clause has
   * one OR term per id, bound through the cache manager. Exactly MAX_ROWS ids still take the OR
   * form.
   */
  private void deleteRows(List<String> rowList, String catalogTable)
          throws SQLException
   {
    if (rowList.isEmpty() || catalogTable == null) return;

    int nRows = rowList.size();
    Datum[] val = new Datum[nRows];
    for (int i = 0; i < nRows; i++)
     {
      // Each rowid string is wrapped as CHAR, so the same array serves as the ARRAY payload in one
      // branch and as getWhereClause input in the other.
      val[i] = new CHAR(rowList.get(i), CHAR.DEFAULT_CHARSET);
     }

    if (nRows > CacheConstants.MAX_ROWS)
     {
      PreparedStatement pstmt = null;
      String sqlString = " delete from " + catalogTable + " t"
              + " where sdo_wfs_process.isRowIdIn(t.rowId,?) = 1";
      try {
            pstmt = connection.prepareStatement(sqlString);
            ArrayDescriptor oracleDescriptor = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);
            ARRAY oracleArray = new ARRAY(oracleDescriptor, connection, val);
            pstmt.setObject(1, oracleArray);
            logger.log(Level.FINEST, "delete with array of {0} elements", nRows );

            pstmt.executeUpdate();

          }
      finally
        {
          Util.close(pstmt);
        }
      // Runs only after executeUpdate succeeds; an exception skips the commit and propagates to
      // writeCache's caller-facing catch.
      connection.commit();
     }
    else
     {
      OraclePreparedStatement oPreparedStatement = null;
      try
        {
          ArrayList bindItems = new ArrayList();

          String whereClause = getWhereClause(val, bindItems);
          String sqlString = " delete from " + catalogTable + " t"
                  + " where " + whereClause ;

          oPreparedStatement = (OraclePreparedStatement) connection.prepareStatement(sqlString);
          // The bind items are VARCHAR entries in the same order as the "?" placeholders built by
          // getWhereClause.
          cacheManager.bindInputParams(connection, oPreparedStatement, bindItems);
          logger.log(Level.FINEST, "delete with or query : {0} affecting {1} entries." ,
            new Object[] {sqlString,nRows});
          WSProperties.logBindParams(logger, bindItems);

          oPreparedStatement.executeUpdate();
        }
      finally
       {
         Util.close(oPreparedStatement);
       }
      connection.commit();
     }
   }

  /**
   * Returns true when WFS_FeatureType$ still has a row for the type name and namespace. A null
   * namespace, or one equal to WFSConstants.NULL, switches to an "is null" query with a single
   * parameter.
   */
  private boolean ftLive(Connection conn, String ns, String ftName) throws SQLException
   {
     boolean ftLiveinDB = false;
     PreparedStatement preparedStatement = null;
     OracleResultSet resultSet = null;
     try
       {
        String Q1 = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl = ?";
        if (ns == null || ns.equals(WFSConstants.NULL))
          Q1 = "select 1 from mdsys.WFS_FeatureType$ where featureTypeName = ? and namespaceUrl is null";
        preparedStatement = conn.prepareStatement(Q1);
        if (logger.isLoggable(Level.FINEST))
         {
          logger.log(Level.FINEST, "DB Command : {0}", Q1);
          logger.log(Level.FINEST, "Parameter 1: {0}", ftName);
          logger.log(Level.FINEST, "Parameter 2: {0}", ns);
         }

        preparedStatement.setString(1, ftName);

        // Uses the same test as the query choice above, so the number of bound parameters always
        // matches the placeholders.
        if(ns !=null && !ns.equals(WFSConstants.NULL))
         preparedStatement.setString(2, ns);
  
        resultSet = (OracleResultSet)preparedStatement.executeQuery();
  
        if (resultSet.next())
         {
          ftLiveinDB = true;
         }
       }
     finally
       {
         Util.close(resultSet,preparedStatement);
       }
     return ftLiveinDB;
   }

/**
 * @function writeCache
 * @param cache
 * @param connection
 * 
 * CacheSyncThread calls this method
 */
  public synchronized void writeCache(CacheManager cache, Connection connection)
   {
    // Both result sets and statements below reuse rs and ps; each phase closes them in its own
    // finally before the next phase reassigns them.
    String updateTableSQL;
    OracleResultSet rs = null ;
    PreparedStatement ps = null;
    ArrayList<String> rowList = new ArrayList<String>();
    try
     {

      // update Meta Data
      {
      // The metadata write lock is taken lazily on the first log row. An empty log table therefore
      // takes no lock, and the finally releases the lock only when this flag shows it was taken.
      boolean processFeatureTables = false ;
      String ns  = null;
      String ft = null;
      try
        {
          updateTableSQL = "select featureTypeNSUrl, featureTypeName, updateTS, rowId from mdsys.WFS_featureTableMDUpdated$ ";
          ps = connection.prepareStatement(updateTableSQL);
          rs = (OracleResultSet)ps.executeQuery();
  
          while (rs.next())
  			        {
  				         if (processFeatureTables == false)
  					         {
  					          cache.writerMDLock();
  					          processFeatureTables = true;
                    }
                
                   ns = rs.getString(1);
                   ft = rs.getString(2);
                   // The log row's rowid is recorded before the feature is processed, so a row
                   // whose reload throws is still in rowList for the delete that follows the
                   // catch.
                   rowList.add(rs.getROWID(4).stringValue());
                   
                   // A feature type still present in the database is reloaded; one that has
                   // disappeared is flushed from the cache if the cache knows its table.
                   boolean ftLiveInDB = ftLive(connection, ns, ft );
                   logger.log(Level.FINEST, "ftExistsinDB: {0}", ftLiveInDB);
                   if (ftLiveInDB)
                    {
                      logger.log(Level.FINEST, "load feature {0} {1}", new Object[]{ns, ft});
                      cache.loadWFSMetaData(connection, ns, ft, false);
                    }
                   else
                    {
                     // unpublished feature
                     // flush the cache for unpublished feature
                      String ownerTablename = cache.getFeatureTableName(ns+CacheConstants.NS_SEP+ft);
                      // ownerTablename is looked up by the key namespace + NS_SEP + type name;
                      // null means the cache holds no table for it, so nothing is unloaded.
                      logger.log(Level.FINEST, "Unload feature (if ownerTablename is not null ie, if ft is not unpublished on WFS Admin Console):{0}",ownerTablename);
                      if (ownerTablename != null)
                       {
                        // flush cache if feature is not unpublished using the admin console
                        String owner = null;
                        String tableName = null;
                        // Splits "OWNER.TABLE" on dots, so "SCOTT.ROADS" gives owner SCOTT and
                        // table ROADS. With more parts the last pair wins: "A.B.C.D" gives C and
                        // D.
                        StringTokenizer stok = new StringTokenizer(ownerTablename,".");
                        while (stok.hasMoreTokens())
                         {
                          owner = stok.nextToken();
                          tableName = stok.nextToken();
                         }
                       logger.log(Level.FINEST, "Flushing the cache for the unpublished featureType outside WFS Admin Console: {0} {1} {2} {3}", new Object[] {owner,tableName,ft,ns});
                       cache.unloadFeature(owner,tableName,ft,ns,false);
                       logger.finest("Unloading finished with flushing from the cache");
                       }
                    }
  			        }  // end while Loop
             } // end try

             catch (Exception e)
               {
                // SQLException or a failure while reloading a feature type
                Thread.currentThread().interrupt();
                // Any failure here interrupts the thread, so run stops after this pass. The rest
                // of this call still runs, including the delete of rows already collected.
                logger.info("Database is down");
               }
              finally
               {
                if (processFeatureTables == true )
                  {
                    logger.finest("Unlocking the MD");
                    cache.writerMDUnLock();
                    logger.finest("Unlocked MD");                    
                  }
		            Util.close(rs,ps);	
               }
             
          // Removes the metadata log rows collected above, whether or not the loop finished.
          deleteRows(rowList, "mdsys.WFS_featureTableMDUpdated$");
          rowList.clear();
      } // end update Meta Data


      // update Data

      {
       Datum[] rowIdArray = null; 
      try
       {
        updateTableSQL = " select featureTypeNsUrl, featureTypeName, updateTS, rowList, rowId  from mdsys.WFS_featureTableUpdated$ ";

        ps = connection.prepareStatement(updateTableSQL);
        rs = (OracleResultSet)ps.executeQuery();

        String  featureTypeNsUrl;
        String featureTypeName;

        rowList.clear();
        // rowidList is never reset inside the loop, so the MAX_ROWS test below compares against
        // the running total of changed ids over all log rows read so far in this pass, not only
        // the current row's.
        ArrayList<String> rowidList = new ArrayList<String>();

        while (rs.next())
         {
          featureTypeNsUrl = rs.getString(1);
          featureTypeName = rs.getString(2);
          Object rowlistObject = rs.getObject(4);
          rowIdArray = null;
          // rowlistObject holds the changed row ids; convert it to an array of Datums
          if (rowlistObject != null)
           {
            try
             {
              // If conversion fails, the error is logged and rowIdArray stays null. The
              // where-clause build further down then returns null for this row.
              rowIdArray = JDBCAdapter.getOracleArray(rowlistObject);
     			      for (int i = 0; i < rowIdArray.length; i++)
     			       {
     			          // rowidList contains the disjoint rowids that have changed
                    rowidList.add(((CHAR)rowIdArray[i]).getString());
                 }
             }
            catch (Exception e)
              {
               String message = "SQL Casting Exception: " + e.getMessage();
               logger.log(Level.SEVERE, message, e);
              }
           } // end if

          // General pattern is to ensure that we hold a lock & immediately release in a try-finally block.

          cache.writerDataLock(featureTypeNsUrl+ CacheConstants.NS_SEP + featureTypeName);
          // The lock key (namespace + NS_SEP + type name) matches the key in the finally, so the
          // lock is released even when loadTable throws.
          try {
        	       // Once the running total exceeds MAX_ROWS, the row-list object is bound
        	       // unchanged as a single ARRAY parameter instead of one OR term per id. In both
        	       // branches a null row list reloads the whole table.
        	       if (rowidList.size() > CacheConstants.MAX_ROWS)
        			      {
        				     // special case for performance
        				     // pass the rowlist directly to cachemanager
        				     if (rowlistObject != null)
        				      {
                        CacheItem item = new CacheItem();
                        item.setType(java.sql.Types.ARRAY);
                        item.setContent(rowlistObject);

                        ArrayList bindItems = new ArrayList();
        					      bindItems.add(item);
        					      cache.loadTable(featureTypeNsUrl, featureTypeName, connection," sdo_wfs_process.isRowIdIn(t.rowId, ?) = 1 ", bindItems);
        				      }

        				      else cache.loadTable(featureTypeNsUrl, featureTypeName, connection);
        			      }

        		     else
                 {
        				   // Reads column 4 again instead of using rowlistObject; the value is the
        				   // same.
        				   if (rs.getObject(4) != null)
        				    {
        				     ArrayList bindItems = new ArrayList();
        				     String whereClause = getWhereClause(rowIdArray, bindItems);
        				     cache.loadTable(featureTypeNsUrl, featureTypeName, connection, whereClause, bindItems);
        				    }
        				   else cache.loadTable(featureTypeNsUrl, featureTypeName, connection);
        				 }
        			   }
              finally
                {
                  cache.writerDataUnLock(featureTypeNsUrl+ CacheConstants.NS_SEP +  featureTypeName);
                }
          // A log row's rowid is recorded only after its reload succeeds. A reload exception
          // leaves the loop, skips the delete below and the capabilities phase, and reaches the
          // outer catch, so those log rows are read again on the next pass.
          rowList.add(rs.getROWID(5).stringValue());
         } // end while loop
       }
      finally
        {
          Util.close(rs,ps);
        }

       deleteRows(rowList, "mdsys.WFS_featureTableUpdated$");
       rowList.clear();
      }// end update Data



      // check getCapabilities Version

      {
      Timestamp capTS_db;
      String capabilitiesVer_db;
      Timestamp cacheCapTS;
      try
        {
        // select * is read by position: column 1 is the timestamp, column 2 the capabilities XML
        // and column 3 the version string.
        updateTableSQL = "select * from MDSYS.WFS_CapabilitiesInfo$";
        ps = connection.prepareStatement(updateTableSQL);
        rs = (OracleResultSet)ps.executeQuery();
        while (rs.next())
          {
          capTS_db = rs.getTimestamp(1);
          capabilitiesVer_db = rs.getString(3);
          cacheCapTS = cache.getCapabilitiesUpdateTS(capabilitiesVer_db);
          // A version is refreshed only when the database timestamp is non-null and either the
          // cache has no timestamp for that version or the database one is later. The timestamp is
          // stored even when the XML column is null.
          if(capTS_db != null && (cacheCapTS == null || capTS_db.after(cacheCapTS)))
            {
            logger.log(Level.INFO, "change in getCapabilites version:{0} detected",capabilitiesVer_db);
            cache.setCapabilitiesUpdateTS(capTS_db,capabilitiesVer_db);
              if (rs.getObject(2) != null)
              {
                cache.setCapabilitiesInfo((XMLDocument)JDBCAdapter.getXMLType(rs.getObject(2)).getDocument(),capabilitiesVer_db);
               }
            }
          } // end while loop
        } // end try
      finally
        {
          Util.close(rs,ps);
        }
      } // end checking getCapabilites version
     } // end try

   catch(Exception e)
        {
          // Unlike the metadata phase, failures that reach this point are only logged, so the
          // thread keeps polling.
          logger.log (Level.SEVERE,e.getMessage(), e);
        }
	}
}
