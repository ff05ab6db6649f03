/*
 * Keeps a process-wide registry, keyed by cache id, of CSW cache managers together with the
 * database connection each was loaded from and the background thread that keeps it in step with
 * the database. load registers a new manager, loads its metadata and every configured record type
 * table under write locks, and starts the refresh thread once loading succeeds. loadCache and the
 * request handler reach it through the cache id and admin connection named in the service
 * properties. The getters read the three maps without locking, and cleanCache stops all refresh
 * threads before closing the kept connections and emptying the registry.
 */
package oracle.spatial.csw;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;

public class CSWCacheLoader 
{
  
  /**
   * The three maps share the same keys: load puts an id into all three together and removes it
   * from all three together on failure, and cleanCache clears all three.
   */
  static Hashtable<String, CSWCacheManager> cacheIdToCacheMap = new Hashtable<String, CSWCacheManager>();
  static Hashtable<String, Connection> cacheIdToDBConnectionMap = new Hashtable<String, Connection>();
  static Hashtable<String, CSWCacheSyncThread> cacheIdToCacheRefreshThreadMap = new Hashtable<String, CSWCacheSyncThread>();
  
  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWCacheLoader");

  /**
   * Entry point used by loadCache and the request handler; it always asks for the refresh thread
   * to be started.
   */
  public static void load(String cacheId, Connection connection)
  throws SQLException, oracle.xml.parser.v2.XSLException, IOException, Exception
  {
    load(cacheId, connection, true);
  }
  
  /**
   * Does nothing when a manager is already registered for the id, so the passed connection is then
   * neither kept nor closed here and the caller must close it. When it registers a new manager,
   * the connection stays in the registry and belongs to the cache from then on; on failure the
   * entries are removed and the connection is the caller's again.
   */
  public static void load(String cacheId, Connection connection, boolean startRefreshThread)
  throws SQLException, oracle.xml.parser.v2.XSLException, IOException, Exception
  {
 
    // The whole check-and-load runs under the lock on the manager map, so two concurrent loads for
    // one id cannot both build a manager; the second waits and then finds the first one's entry,
    // or none if the first failed.
    synchronized(cacheIdToCacheMap)
    { 
      CSWCacheManager cacheManager = cacheIdToCacheMap.get(cacheId);
      
      if( cacheManager == null )
      {
        cacheManager = new CSWCacheManager();
        cacheManager.setResultSetCache(new CSWResultSetCache());

        CSWCacheSyncThread refreshThread = new CSWCacheSyncThread(  cacheManager, connection );   
        // Entries are published before loading, so getCache, which takes no lock, can return a
        // manager still loading; if loading throws, the entries are removed and a later load for
        // this id loads again.
        cacheIdToCacheMap.put(cacheId, cacheManager);
        cacheIdToDBConnectionMap.put(cacheId, connection);
        cacheIdToCacheRefreshThreadMap.put(cacheId, refreshThread);
        
        // The metadata write lock is held through every step below, including the table loads, and
        // the finally block releases it whether or not loading throws.
        cacheManager.writerMDLock();

        try
        {
          if( ! cacheManager.IsCacheLoaded())
          {   
            cacheManager.loadCSWTypeInfo(connection, false);
            cacheManager.loadCSWCapabilitiesInfo(connection);
            cacheManager.loadCSWDomainInfo(connection);
            cacheManager.loadCSWRecordMapInfo(connection);

            ArrayList rTypeList = WSProperties.getCachedRecordTypes();
            if (rTypeList != null)
            {
              for( int i=0; i<rTypeList.size(); i++)
              {
                // Each record type's lock key is its namespace, CacheConstants.NS_SEP and its
                // name; each configured entry is a String array with the namespace at index 0 and
                // the name at index 1, the order loadTable takes them in.
                cacheManager.initDataLocks( ((String[])rTypeList.get(i))[0]+ CacheConstants.NS_SEP  +((String[])rTypeList.get(i))[1]);
                cacheManager.writerDataLock( ((String[])rTypeList.get(i))[0]+ CacheConstants.NS_SEP +((String[])rTypeList.get(i))[1]);
                try
                {
                  cacheManager.loadTable( ((String[])rTypeList.get(i))[0], ((String[])rTypeList.get(i))[1], connection);
                }
                finally
                {
                  cacheManager.writerDataUnLock( ((String[])rTypeList.get(i))[0]+ CacheConstants.NS_SEP +((String[])rTypeList.get(i))[1]);
                }
              }
            }

            // The manager is marked loaded only after every step above has returned without
            // throwing.
            cacheManager.setCacheLoaded(true);
          }
        }
        catch(Exception e)
        {
          cacheIdToCacheMap.remove(cacheId);
          cacheIdToDBConnectionMap.remove(cacheId);
          cacheIdToCacheRefreshThreadMap.remove(cacheId);
          throw e;
        }
        finally
        {
          cacheManager.writerMDUnLock();
        }
        // The refresh thread starts after the metadata lock is released, so its first cycle does
        // not wait on this load; when startRefreshThread is false the thread is still registered
        // but never started.
        if( cacheManager.IsCacheLoaded() && startRefreshThread)
          refreshThread.start();
      }
    }
  }
  
  public static CSWCacheManager getCache( String cacheId)
  {
    return cacheIdToCacheMap.get(cacheId);
  }
  
  /**
   * Expects a manager to be registered for the id; the handler calls it only after getCache or
   * load has produced one.
   */
  public static CSWResultSetCache getResultSetCache( String cacheId )
  {
    return cacheIdToCacheMap.get(cacheId).getCSWResultSetCache();
  }
  
  public static Connection getCacheConnection( String cacheId )
  {
    return cacheIdToDBConnectionMap.get(cacheId);
  }
  
  public static CSWCacheSyncThread  getCacheRefreshThread( String cacheId)
  {
    return  cacheIdToCacheRefreshThreadMap.get(cacheId);
  }
  
  /**
   * Builds the cache named by the CSW_CACHE_ID property on a connection from the data source named
   * by CSW_ADMIN_CONN_NAME, unless it is already registered. SQL, naming, XSL and I/O failures are
   * logged and rethrown unchanged; any other exception passes through without logging.
   */
  public static void loadCache()
  throws SQLException, javax.naming.NamingException, oracle.xml.parser.v2.XSLException, IOException, Exception
  {
    try
    {
      String cacheId     = WSProperties.getProperty("CSW_CACHE_ID");
      String adminConnection = WSProperties.getProperty("CSW_ADMIN_CONN_NAME");

      if( getCache( cacheId ) == null )
      {
        DataSource[] ds = JDBCAdapter.getDataSource( new String[]{ adminConnection } );
        OracleConnection connection = JDBCAdapter.getOracleConnection(CacheLoader.getConnection( ds[0] ));
        try
        {
          load(cacheId, connection);
        }
        finally
        {
          // load keeps the connection only when it loads the cache; one it did not keep is closed
          if( getCacheConnection( cacheId ) != connection )
            JDBCAdapter.closeOracleConnection(connection);
        }
      }
    }
    catch(SQLException sqle)
    {
      logger.warn("Connection not initialized and/or Metadata has not been set for CSW Cache");
      throw sqle;
    }
    catch(javax.naming.NamingException ne)
    {
      logger.warn("Connection not initialized for CSW Cache");
      throw ne;
    }
    catch(oracle.xml.parser.v2.XSLException xe)
    {
      logger.fatal(xe);
      throw xe;
    }
    catch(IOException ie)
    {
      logger.fatal(ie);
      throw ie;
    }
  }
  
  /**
   * Interrupts every refresh thread first and joins them afterwards, so all threads wind down
   * together instead of one after another, and the connections are closed only after the threads
   * that use them have stopped.
   */
  public static void cleanCache()
  {
    Iterator iterator = cacheIdToCacheRefreshThreadMap.values().iterator();
    while(iterator.hasNext())
    {
      CSWCacheSyncThread cacheRefreshThread = (CSWCacheSyncThread)iterator.next();
      cacheRefreshThread.interrupt();
    }
    
    iterator = cacheIdToCacheRefreshThreadMap.values().iterator();
    while(iterator.hasNext())
    {
      CSWCacheSyncThread cacheRefreshThread = (CSWCacheSyncThread)iterator.next();
      try
      {
        cacheRefreshThread.join();
      }
      catch(InterruptedException ie)
      {
        logger.info("Thread interrupted inside join()");
        logger.error(ie);
      }
    }
      
    cacheIdToCacheRefreshThreadMap.clear();
    
    // A failure to close one connection is logged and the loop goes on to the next.
    iterator = cacheIdToDBConnectionMap.values().iterator();
    while(iterator.hasNext())
    {
      Connection connection = (Connection)iterator.next();
      try
      {
        JDBCAdapter.closeOracleConnection((OracleConnection)connection);
      }
      catch(SQLException sqle)
      {
        logger.error(sqle);
      }
    }
    cacheIdToDBConnectionMap.clear();
    cacheIdToCacheMap.clear();
  }
}
