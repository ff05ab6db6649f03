/*
 * Polls three change-log tables and the capabilities table on the cache's connection, applies what
 * changed to a CSW cache manager, then sleeps for a configurable interval until interrupted. Each
 * cycle in writeCSWCache reloads record type metadata, record table rows and domain info whose
 * logged timestamp is newer than the one the manager holds, taking the manager's metadata or
 * per-type data write lock around each reload. After each reload step it deletes the log rows it
 * read and commits. Any exception ends the current cycle only, and rows not yet deleted are read
 * again on the next one. The cache loader creates and starts the thread and stops it in cleanCache
 * through interrupt.
 */
package oracle.spatial.csw;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xml.parser.v2.XMLDocument;

public class CSWCacheSyncThread extends Thread
{
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWCacheSyncThread");
  /**
   * The alive message is logged once every 30 cycles; with the default interval plus the work of
   * each cycle that is roughly every five minutes.
   */
  private final int CYCLE_COUNT_LIMIT =30;
  /**
   * Milliseconds per second, so the default below is 10000 ms.
   */
  private int SECONDS=1000;
  int DEFAULT_CACHE_SYNC_INTERVAL=SECONDS*10; // default set to 10 seconds
  CSWCacheManager cacheManager = null;
  /**
   * The cache's own connection, the same one the loader keeps in its registry; every statement in
   * writeCSWCache runs and commits on it.
   */
  protected Connection    connection = null; 
  
  public CSWCacheSyncThread( CSWCacheManager cacheManager, Connection connection )
  {
    this.cacheManager = cacheManager;
    this.connection = connection;
    
  }
  public void run()
  {
    // The property is read once when the thread starts and passed straight to Thread.sleep, so its
    // value is in milliseconds: a setting of 5000 gives a five-second pause. A value that does not
    // parse leaves the default in place.
    int CACHE_SYNC_INTERVAL = DEFAULT_CACHE_SYNC_INTERVAL;
    String interval = WSProperties.getProperty("CSW_CACHE_SYNC_INTERVAL");
    if(interval != null)
    {
      try
      {
        CACHE_SYNC_INTERVAL = Integer.parseInt(interval);
      }
      catch(Exception e)
      {
        logger.error("Error parsing property CSW_CACHE_SYNC_INTERVAL:" + interval + " using default Interval:" + DEFAULT_CACHE_SYNC_INTERVAL);
      }
    }
    // Logs thread alive message 
    int cycleCount = 0;
    // Logs the raw property text, which is null when the property is unset, not the interval
    // actually in use.
    logger.finest("Starting CSW cacheSyncThread with interval:" + interval);
    
    while(!Thread.currentThread().isInterrupted())
    {
      if(cycleCount >= CYCLE_COUNT_LIMIT)
      {
        cycleCount = 0;
        logger.finest("CSW CacheSyncThread is alive");
      }
      cycleCount++;
    
      writeCSWCache( cacheManager, this.connection);
      // An interrupt that arrived during the cycle skips the sleep, so the loop ends at once.
      if(!Thread.currentThread().isInterrupted())
      {
        try{
          Thread.sleep(CACHE_SYNC_INTERVAL);
        }
        catch(InterruptedException ie)
        {
          // Catching the exception clears the interrupt flag; setting it again makes the loop test
          // above stop the thread.
          Thread.currentThread().interrupt();
          logger.info("CSW Thread Interrupted ");
        }
      }
    }
    logger.info("CSW Thread stopped");  
  }
  
  /**
   * Steps run in a fixed order: metadata log, record instance log, domain log, then capabilities.
   * For each log the reloads come before the delete of the rows read, so a failure between them
   * leaves those rows to be handled again rather than lost. Only rows returned by each select are
   * deleted, so rows logged after the select wait for the next cycle.
   */
  protected synchronized void writeCSWCache( CSWCacheManager cacheManager, Connection connection)
  {  
    String recordTypeNSUrl="";
    String recordTypeName = "";
    java.sql.Timestamp updateTS = null;
    ArrayList rowIdList = new ArrayList(); 
    
    try
    {
      // True while the metadata write lock is not held; it is taken on the first log row only, so
      // an empty log takes no lock, and the finally block releases it only if it was taken.
      boolean mdUnlock = true;    
      PreparedStatement pstmt = null;        
      OracleResultSet resultSet = null; 

      try {
        pstmt = connection.prepareStatement("select recordTypeNSUrl, recordTypeName, updateTS, rowId from mdsys.CSW_recordTableMDUpdated$ ");
        resultSet= (OracleResultSet)pstmt.executeQuery(); 
        rowIdList = new ArrayList();
        while( resultSet.next()) 
        {
          if( mdUnlock)
          {
            cacheManager.writerMDLock();
            mdUnlock = false;
          }
            
          recordTypeNSUrl  = resultSet.getString(1);
          recordTypeName = resultSet.getString(2);
          updateTS = resultSet.getTimestamp(3);
          // Every log row's rowid is collected whether or not it triggers a reload, so stale
          // entries are deleted as well.
          rowIdList.add(resultSet.getROWID(4).stringValue());

          Timestamp capInfoTS =cacheManager.getLastRecTypeUpdateTS().get(recordTypeNSUrl+CacheConstants.NS_SEP+recordTypeName);
          // Reloads the type's metadata only if the manager has no timestamp for it or the logged
          // one is strictly later; an equal timestamp causes no reload.
          if( capInfoTS == null || updateTS.after(capInfoTS) )
            cacheManager.loadCSWTypeInfo( connection, recordTypeNSUrl, recordTypeName, false);  
        }            
      }
      finally 
      {
        if(!mdUnlock)
          cacheManager.writerMDUnLock();
        Util.close(resultSet, pstmt);
      }        

      // The ROWID array is built in every case but bound only in the large-delete branch below.
      ArrayDescriptor rowIdDescriptor = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);         
      Datum [] rowIdStringArray= new Datum[rowIdList.size()];
      String selectFromRecTables=""; 
      ArrayList intParams = new ArrayList(); 
      // Builds one " t.rowId = ? " term per rowid joined by OR, with a VARCHAR bind for each;
      // three rowids give three OR'd terms and three binds, in the same order.
      for( int i=0; i<rowIdList.size(); i++ )
      {
        rowIdStringArray[i]=new CHAR((String)rowIdList.get(i),CHAR.DEFAULT_CHARSET);
        if(i!=0)
          selectFromRecTables +=" OR ";
        selectFromRecTables +=" t.rowId = ? ";
        
        CacheItem cItem = new CacheItem();
        cItem.setType(Types.VARCHAR);
        cItem.setContent(((CHAR)rowIdStringArray[i]).getString());
        intParams.add(cItem);
      }
      ARRAY rowIdstmpValue = new ARRAY( rowIdDescriptor, connection, rowIdStringArray); 

      // Above CacheConstants.MAX_ROWS the rowids go in as a single array bind tested by
      // sdo_csw_process.isRowIdIn instead of one bind per rowid, so the statement does not grow
      // with the count. An empty list skips both the delete and the commit.
      if( rowIdList.size() > CacheConstants.MAX_ROWS )
      {         
        try
        {
          String  deleteFromRecTableMDUpdated = " delete from mdsys.CSW_recordTableMDUpdated$ t"
                                            +" where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
                                            
          pstmt = connection.prepareStatement(deleteFromRecTableMDUpdated);
          pstmt.setObject(1,rowIdstmpValue);
          
          logger.finest("DB Command: " + deleteFromRecTableMDUpdated);        
          logger.finest("Parameter 1(length):  " + rowIdstmpValue.length());
          logger.finest("Parameter 1 Content (BEGIN)");
          Datum[] datumValue = rowIdstmpValue.getOracleArray();
          for(int pass=0; pass<rowIdstmpValue.length(); pass++)
          {
            logger.finest(datumValue[pass].stringValue());
          }
          logger.finest("Parameter 1 Content (END)");
          
          pstmt.executeUpdate();
        }
        finally
        {
          Util.close(pstmt);
        }
        // Commits the delete so the handled metadata log rows are gone before the instance log is
        // read.
        connection.commit();
      }
      else if( rowIdList.size() > 0 )
      { 
        OraclePreparedStatement oPstmt = null;
        try
        {
              
          String deleteFromRecTableMDUpdated = " delete from mdsys.CSW_recordTableMDUpdated$ t where "
                                           +selectFromRecTables ;
                                           
          oPstmt  = (OraclePreparedStatement)connection.prepareStatement(deleteFromRecTableMDUpdated);                                  
          cacheManager.bindInputParams(connection, oPstmt, intParams);

          logger.finest("DB Command: " + deleteFromRecTableMDUpdated);   
          WSProperties.logBindParams(logger, intParams);

          oPstmt.executeUpdate();
          
        }
        finally
        {
          Util.close(oPstmt);
        }
        connection.commit();
      }
      
      ArrayList rowIdList1 = new ArrayList();
      updateTS = null;

      try 
      {
        // Each row of the record instance log names a record type and, in rowList, an optional
        // array of rowids of the record table rows that changed.
        pstmt = connection.prepareStatement(" select recordTypeNsUrl, recordTypeName, updateTS, rowList, rowId from mdsys.CSW_recordTableUpdated$ ");
        resultSet= (OracleResultSet)pstmt.executeQuery();

        rowIdList1 = new ArrayList();
          
        while( resultSet.next()) 
        {
          // The rowids, where clause and binds belong to this log row only.
          ArrayList rowListIdList = new ArrayList();
          String whereClause1 =""; 
          ArrayList intParams1 = new ArrayList();
          recordTypeNSUrl  = resultSet.getString(1);
          recordTypeName = resultSet.getString(2);
          updateTS = resultSet.getTimestamp(3);
          
          Object rowListObject = null; 

          if( (rowListObject = resultSet.getObject(4)) != null)
          {
            // Each element is read as a CHAR; its string form is used both as the bind value and
            // in the list whose size picks the reload strategy below.
            Datum [] rowListIds= JDBCAdapter.getOracleArray(rowListObject);
            
            for( int i=0; i<rowListIds.length; i++ )
            {
              rowListIdList.add(((CHAR)rowListIds[i]).getString());
              if(i!=0)
                whereClause1 +=" OR ";
              whereClause1 +=" t.rowId = ? ";

              CacheItem cItem = new CacheItem();
              cItem.setType(Types.VARCHAR);
              cItem.setContent(((CHAR)rowListIds[i]).getString());
              intParams1.add(cItem);

            }
          }

          // The log row's own rowid, collected for the delete below whatever happens to the
          // reload.
          rowIdList1.add(resultSet.getROWID(5).stringValue());
          
          java.sql.Timestamp capInfoTS =cacheManager.getLastRecInstUpdateTS().get(recordTypeNSUrl+CacheConstants.NS_SEP+recordTypeName);

          if( capInfoTS == null || updateTS.after(capInfoTS) )
          {
            // The type's data write lock covers only this reload and is released in finally even
            // if the load throws.
            cacheManager.writerDataLock( recordTypeNSUrl+ CacheConstants.NS_SEP+recordTypeName);
            try
            {
              // A changed-row list longer than MAX_ROWS is reloaded by binding the fetched array
              // object itself to isRowIdIn; a shorter list uses the OR'd per-rowid clause built
              // above; a null rowList reloads the whole table for the type.
              if( rowListIdList.size() > CacheConstants.MAX_ROWS )
              {
                if( resultSet.getObject(4) != null)
                {
                  ArrayList list1 = new ArrayList(); 
                  CacheItem cItem1 = new CacheItem();
                  cItem1.setType(Types.ARRAY);
                  cItem1.setContent(rowListObject);
                  list1.add(cItem1);
                  cacheManager.loadTable(recordTypeNSUrl, recordTypeName, connection,  " sdo_csw_process.isRowIdIn(t.rowId, ?) = 1 ", list1);
                }  
                else  
                  cacheManager.loadTable(recordTypeNSUrl, recordTypeName, connection);
              }
              else if( resultSet.getObject(4) != null) 
                cacheManager.loadTable(recordTypeNSUrl, recordTypeName, connection, whereClause1, intParams1);
              else
                cacheManager.loadTable(recordTypeNSUrl, recordTypeName, connection);
            }
            finally
            {
              cacheManager.writerDataUnLock(recordTypeNSUrl + CacheConstants.NS_SEP+recordTypeName);
            }
          } 
        }
      }
      finally
      {
        Util.close(resultSet, pstmt);
      }  
 
      ArrayDescriptor rowIdDescriptor1 = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);         
      Datum [] rowIdStringArray1= new Datum[rowIdList1.size()];     
      ArrayList intParams2 = new ArrayList();
      String selectFromRowIdList= "";
      
      for( int i=0; i<rowIdList1.size(); i++ )
      {
        rowIdStringArray1[i]=new CHAR((String)rowIdList1.get(i),CHAR.DEFAULT_CHARSET);
        if(i!=0)
          selectFromRowIdList +=" OR ";
        selectFromRowIdList +=" t.rowId = ? ";
        
        CacheItem cItem = new CacheItem();
        cItem.setType(Types.VARCHAR);
        cItem.setContent(((CHAR)rowIdStringArray1[i]).getString());
        intParams2.add(cItem);
        
      }

      ARRAY rowIdstmpValue1 = new ARRAY( rowIdDescriptor1, connection, rowIdStringArray1); 

      // Deletes the instance log rows read above under the same size rule as the metadata log: one
      // array bind above MAX_ROWS, OR'd binds otherwise, nothing when empty.
      if( rowIdList1.size() > CacheConstants.MAX_ROWS )
      {         
        try
        {
          String deleteFromRecTableUpdated="";
          deleteFromRecTableUpdated = " delete from mdsys.CSW_recordTableUpdated$ t"
                                    +" where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
          pstmt = connection.prepareStatement(deleteFromRecTableUpdated);
          
          pstmt.setObject(1,rowIdstmpValue1);
          
          
          logger.finest("DB Command: " + deleteFromRecTableUpdated);        
          logger.finest("Parameter 1(length):  " + rowIdstmpValue1.length());
          logger.finest("Parameter 1 Content (BEGIN)");
          Datum[] datumValue = rowIdstmpValue1.getOracleArray();
          for(int pass=0; pass<rowIdstmpValue1.length(); pass++)
          {
            logger.finest(datumValue[pass].stringValue());
          }
          logger.finest("Parameter 1 Content (END)");
          
          pstmt.executeUpdate();
        }
        finally
        {
          Util.close(pstmt);
        }
        connection.commit();
      }
      else if( rowIdList1.size() > 0 )
      { 
        OraclePreparedStatement oPstmt = null;
        try
        {
              
          String deleteFromRecTableUpdated = " delete from mdsys.CSW_recordTableUpdated$ t where "  
                                      +selectFromRowIdList;                                  
          oPstmt  = (OraclePreparedStatement)connection.prepareStatement(deleteFromRecTableUpdated);
          cacheManager.bindInputParams(connection, oPstmt, intParams2);
          
          logger.finest("DB Command: " + deleteFromRecTableUpdated);    
          WSProperties.logBindParams(logger, intParams2);
          
          oPstmt.executeUpdate();
          
        }
        finally
        {
          Util.close(oPstmt);
        }
        connection.commit();
        
      }
      
      resultSet=null;
      // Same lazy-lock pattern as the metadata log: the metadata write lock is taken on the first
      // domain log row and released in finally only if it was taken.
      boolean dUnlock = true;    
      ArrayList rowIdList2 = new ArrayList();
      try 
      {
        pstmt = connection.prepareStatement("select recordTypeId, updateTS, rowId  from MDSYS.CSW_recordDomainUpdated$");
        resultSet= (OracleResultSet)pstmt.executeQuery();
                
        java.sql.Timestamp updateDomainTimeStamp = null;
        Integer recTypeId = null;
        while( resultSet.next())
        {
          // Domain changes are keyed by the numeric record type id, which is also the key of the
          // manager's domain timestamp map.
          recTypeId = new Integer(resultSet.getInt(1));
          updateDomainTimeStamp = resultSet.getTimestamp(2);
          rowIdList2.add(resultSet.getROWID(3).stringValue());
          if( dUnlock )
          {
            cacheManager.writerMDLock();
            dUnlock = false;
          }
            
          java.sql.Timestamp capInfoTS =cacheManager.getLastDomainUpdateTS().get(recTypeId);

          if( capInfoTS == null || updateDomainTimeStamp.after(capInfoTS) )
            cacheManager.loadCSWDomainInfo( connection, recTypeId.intValue());
        }      
      }
      finally 
      {
        if( ! dUnlock )
          cacheManager.writerMDUnLock();
        Util.close(resultSet, pstmt);
      }        
        
      ArrayDescriptor rowIdDomainDescriptor = ArrayDescriptor.createDescriptor("MDSYS.ROWPOINTERLIST", connection);         
      Datum [] rowIdStringDomainArray= new Datum[rowIdList2.size()];
      String selectFromDomainTables = "";
      ArrayList intParams3 = new ArrayList();     
      for( int i=0; i<rowIdList2.size(); i++ )
      {
        rowIdStringDomainArray[i]=new CHAR((String)rowIdList2.get(i),CHAR.DEFAULT_CHARSET);

        if(i!=0)
          selectFromDomainTables +=" OR ";
        selectFromDomainTables +=" t.rowId = ? ";
        
        CacheItem cItem = new CacheItem();
        cItem.setType(Types.VARCHAR);
        cItem.setContent(((CHAR)rowIdStringDomainArray[i]).getString());
        intParams3.add(cItem);
        
      }
      ARRAY rowIdstmpDomainValue = new ARRAY( rowIdDomainDescriptor, connection, rowIdStringDomainArray); 

      // Same delete rule as the two logs above.
      if( rowIdList2.size() > CacheConstants.MAX_ROWS )
      {
        try
        {
          String deleteFromRecDomainUpdated = " delete from mdsys.CSW_recordDomainUpdated$ t "
                       +"where sdo_csw_process.isRowIdIn(t.rowId,?) = 1";
          pstmt = connection.prepareStatement(deleteFromRecDomainUpdated);
          pstmt.setObject(1,rowIdstmpDomainValue);
          logger.finest("DB Command : "+ deleteFromRecDomainUpdated);
          logger.finest("Parameter 1(length):  " + rowIdstmpDomainValue.length());
          logger.finest("Parameter 1 Content (BEGIN)");
          Datum[] datumValue = rowIdstmpDomainValue.getOracleArray();
          for(int pass=0; pass<rowIdstmpDomainValue.length(); pass++)
          {
            logger.finest(datumValue[pass].stringValue());
          }
          logger.finest("Parameter 1 Content (END)");
    
          pstmt.executeUpdate();
        }
        finally
        {
          Util.close(pstmt);
        }  
        connection.commit();
      }
      else if( rowIdList2.size() > 0 )
      {
        OraclePreparedStatement oPstmt = null;
        try
        {
          
          String deleteFromRecDomainUpdated = " delete from mdsys.CSW_recordDomainUpdated$ t where "
              +selectFromDomainTables; 
             
          oPstmt   = (OraclePreparedStatement)connection.prepareStatement(deleteFromRecDomainUpdated);
          cacheManager.bindInputParams(connection, oPstmt, intParams3);

          logger.finest("DB Command : " + deleteFromRecDomainUpdated);
          WSProperties.logBindParams(logger, intParams3);

      
          oPstmt.executeUpdate();
        }
        finally
        {
          Util.close(oPstmt);
        }
        connection.commit();
      }
            
      
      try
      {
         // Only the first row of the capabilities table is read; any further rows are ignored.
         pstmt = connection.prepareStatement(" select LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL from MDSYS.CSW_CapabilitiesInfo$");
         resultSet= (OracleResultSet)pstmt.executeQuery();
    
         java.sql.Timestamp updateTimeStamp = null;
        
         if( resultSet.next())
         {
           updateTimeStamp =  resultSet.getTimestamp(1);
          
           java.sql.Timestamp capUpdateTS = cacheManager.getCapabilitiesUpdateTS();
           
          // The stored document replaces the cached one only when its timestamp is later than the
          // cached one, or none is cached, and the template column is not null.
          if( capUpdateTS == null || updateTimeStamp.after(capUpdateTS))
          {
            //    Get capabilities document from the XMLType and initialize capabilities info
            if( resultSet.getObject(2) != null)
            {
              cacheManager.setCapabilitiesInfo( (XMLDocument) JDBCAdapter.getXMLType(resultSet.getObject(2)).getDocument());
            }
          }
         }
      }
      finally
      {
        Util.close(resultSet, pstmt);
      }

    }
    catch( Exception err )
    {
      // Errors are printed and swallowed so the thread keeps running; the run loop sleeps and
      // tries again next cycle, and the finally blocks above have already released any lock that
      // was taken.
      err.printStackTrace(System.err);
    }
  }
  
}
