/*
 * Keeps process-wide WFS caches keyed by cache id, together with the database connection and
 * background sync thread created for each. On first use for an id, load builds a CacheManager,
 * fills in its metadata and the configured cached feature types under writer locks, and can start
 * the sync thread. loadCache and getCacheManager find the configured id, open a connection and
 * call load when no cache exists yet. The three maps are kept in step: load adds and removes
 * entries in all of them together, and cleanCache stops the threads, closes the connections and
 * clears all three. getConnection retries a data source a bounded number of times.
 */
package oracle.spatial.ws;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSCacheSyncThread;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XSLException;

public class CacheLoader {

    /**
     * The three maps share keys. load writes to all of them while holding this map's monitor, and
     * Hashtable's own methods lock that same object, so getCache callers wait until a running load
     * finishes.
     */
    private static Map<String, CacheManager> cacheIdToCacheMap = new Hashtable<String, CacheManager>();
    private static Map<String, OracleConnection> cacheIdToDBConnectionMap = new Hashtable<String, OracleConnection>();
    private static Map<String, WFSCacheSyncThread> cacheIdToCacheRefreshThreadMap = new Hashtable<String, WFSCacheSyncThread>();
    private static Logger logger = Logger.getLogger("oracle.spatial.ws.CacheLoader");
    /**
     * Serializes data source requests in getConnection, so only one thread asks the data source at
     * a time.
     */
    private static Lock connectionLock = new ReentrantLock();

    /**
     * Same as load with starthread set to true.
     */
    public static void load(String cache_id, oracle.jdbc.OracleConnection conn) throws java.sql.SQLException, oracle.xml.parser.v2.XSLException, java.io.IOException {
        load(cache_id, conn, true);
    }

    /**
     * Only the first call for an id creates and loads a cache. Later calls for that id do nothing,
     * even with a different connection, unless that load failed: a failed load is not kept, so the
     * next call creates and loads the cache again.
     */
    public static void load(String cache_id, oracle.jdbc.OracleConnection conn, boolean starthread) throws java.sql.SQLException, oracle.xml.parser.v2.XSLException, java.io.IOException {
        logger.finest("Enter load(...)");
        CacheManager cm = null;
        WFSCacheSyncThread cst = null;

        // Holding this monitor through the whole load makes concurrent callers for any id wait.
        // Only the first of them creates the manager, and the rest find it in the map.
        synchronized (cacheIdToCacheMap) {
            cm = cacheIdToCacheMap.get(cache_id);
            if (cm == null) {
                cm = new CacheManager();
                cst = new WFSCacheSyncThread(cm, conn);
                // Entries are stored before loading. The catch below removes them again if loading
                // throws.
                cacheIdToCacheMap.put(cache_id, cm);
                cacheIdToDBConnectionMap.put(cache_id, conn);
                cacheIdToCacheRefreshThreadMap.put(cache_id, cst);

                // The metadata writer lock covers the metadata and every table load, and the
                // finally releases it even when loading fails.
                cm.writerMDLock();
                try {
                    if (!cm.IsCacheLoaded()) {
                        cm.loadWFSMetaData(conn, false);

                        // Each entry is read as a String array. Its first two items are joined
                        // with CacheConstants.NS_SEP to form the data lock key, and the same pair
                        // is passed to loadTable.
                        ArrayList al = WSProperties.getCachedFeatureTypes();
                        if (al != null) {
                            for (int i = 0; i < al.size(); i++) {
                                cm.initDataLocks(((String[]) al.get(i))[0] + CacheConstants.NS_SEP + ((String[]) al.get(i))[1]);
                                // A table's data lock is taken for writing before its load and
                                // released in the finally, so a table that fails to load does not
                                // leave its lock held.
                                cm.writerDataLock(((String[]) al.get(i))[0] + CacheConstants.NS_SEP + ((String[]) al.get(i))[1]);
                                try {
                                    cm.loadTable(((String[]) al.get(i))[0], ((String[]) al.get(i))[1], conn);
                                } finally {
                                    cm.writerDataUnLock(((String[]) al.get(i))[0] + CacheConstants.NS_SEP + ((String[]) al.get(i))[1]);
                                }
                            }

                        }
                        // Set only after the metadata and all listed tables have loaded. The
                        // thread start below checks this flag.
                        cm.setCacheLoaded(true);
                    }
                } catch (SQLException | XSLException | IOException | RuntimeException e) {
                    // a failed load is not kept, so the next request loads again
                    cacheIdToCacheMap.remove(cache_id);
                    cacheIdToDBConnectionMap.remove(cache_id);
                    cacheIdToCacheRefreshThreadMap.remove(cache_id);
                    throw e;
                } finally {
                    cm.writerMDUnLock();
                }
                // With starthread false, the thread is registered but not started here. cleanCache
                // still interrupts and joins it, and join returns at once for a thread that was
                // never started.
                if (cm.IsCacheLoaded() && starthread) {
                    cst.start();
                }
            }
        }
        logger.finest("Exit load(...)");

    }

    /**
     * Null for an id that was never loaded or whose load failed.
     */
    public static CacheManager getCache(String cache_id) {
        return cacheIdToCacheMap.get(cache_id);
    }

    public static oracle.jdbc.OracleConnection getCacheConnection(String cache_id) {
        return cacheIdToDBConnectionMap.get(cache_id);
    }

    public static WFSCacheSyncThread getCacheRefreshThread(String cache_id) {
        return cacheIdToCacheRefreshThreadMap.get(cache_id);
    }

    /**
     * Reads the cache id from WFS_CACHE_ID. When no cache exists for that id, it opens a
     * connection through the data source named by WFS_ADMIN_CONN_NAME and loads the cache. SQL
     * errors are logged as warnings and XSL and IO errors as fatal, and each is rethrown
     * unchanged.
     */
    public static void loadCache() throws SQLException, XSLException, IOException {
        logger.finest("Enter loadCache(...)");
        try {
            String cache_id = WSProperties.getProperty("WFS_CACHE_ID");
            logger.finest("cache id = " + cache_id);
            if (getCache(cache_id) == null) {
                String wfs_admin_usr_conn_name = WSProperties.getProperty("WFS_ADMIN_CONN_NAME");
                logger.finest("wfs_admin_usr_conn_name =" + wfs_admin_usr_conn_name);
                oracle.jdbc.OracleConnection admin_user_connection = null;
                DataSource dt = JDBCAdapter.getDataSource(new String[]{wfs_admin_usr_conn_name})[0];
                logger.finest("get datasource");
                admin_user_connection = JDBCAdapter.getOracleConnection(getConnection(dt));
                logger.finest("get connection");
                try {
                    // If another thread loaded this id in the meantime, load stores nothing and
                    // the map keeps that thread's connection. The check below then closes this
                    // one.
                    load(cache_id, admin_user_connection);
                } finally {
                    // load keeps the connection only when it loads the cache; one it did not keep is closed
                    if (getCacheConnection(cache_id) != admin_user_connection) {
                        JDBCAdapter.closeOracleConnection(admin_user_connection);
                    }
                }
            }
        } catch (SQLException se) {

            logger.warn("Connection not initialized for WFS Cache because of " + se.getMessage());
            throw se;

        } catch (XSLException se) {
            logger.fatal(se);

            throw se;
        } catch (IOException ie) {
            logger.fatal(ie);

            throw ie;
        }
        logger.finest("Exit loadCache(...)");

    }

    /**
     * Returns the manager for the configured id and calls loadCache only when none exists yet.
     * Each exception is rethrown unchanged.
     */
    public static CacheManager getCacheManager() throws SQLException, XSLException, IOException {
        String cache_id = WSProperties.getProperty("WFS_CACHE_ID");
        CacheManager cm = getCache(cache_id);
        try {
            if (cm == null) {
                loadCache();
                cm = getCache(cache_id);
            }
            return cm;
        } catch (SQLException e) {
            throw e;
        } catch (XSLException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Interrupts every sync thread before joining any of them, so all are signalled before the
     * wait begins. Once the threads are joined, each stored connection is closed, a close failure
     * is logged without stopping the loop, and all three maps are emptied.
     */
    public static void cleanCache() {
        Iterator itr;
        WFSCacheSyncThread cst;
        Connection conn;

        itr = cacheIdToCacheRefreshThreadMap.values().iterator();
        while (itr.hasNext()) {
            cst = (WFSCacheSyncThread) itr.next();
            cst.interrupt();
        }

        itr = cacheIdToCacheRefreshThreadMap.values().iterator();
        while (itr.hasNext()) {
            cst = (WFSCacheSyncThread) itr.next();
            try {
                cst.join();
            } catch (InterruptedException ie) {
                logger.info("Thread interrupted inside join()");
                logger.error(ie);
            }
        }
        cacheIdToCacheRefreshThreadMap.clear();

        itr = cacheIdToDBConnectionMap.values().iterator();
        while (itr.hasNext()) {
            conn = (Connection) itr.next();
            try {
                JDBCAdapter.closeOracleConnection((oracle.jdbc.OracleConnection) conn);
            } catch (SQLException se) {
                logger.error(se);
            }
        }
        cacheIdToDBConnectionMap.clear();
        cacheIdToCacheMap.clear();
    }

    /**
     * Asks the data source for a connection under connectionLock and sleeps 100 ms after each
     * SQLException. The counter is incremented after every failure, and the exception is rethrown
     * once the counter exceeds 20. A data source that keeps failing is therefore tried 21 times,
     * with about 2.1 seconds of sleeps in total.
     */
    public static Connection getConnection(DataSource dt) throws SQLException {

        int tries = 0;

        Connection conn = null;
        while (conn == null) {
            try {
                connectionLock.lock();
                try {
                    conn = dt.getConnection();
                } finally {
                    connectionLock.unlock();
                }
            } catch (SQLException sle) {
                logger.error("Connection not available from datasource  ... with exception: " + sle.getMessage());
                logger.error(sle);

                //wait for sometime
                logger.warn("Waiting for available connection from datasource  ...");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException iex) {
                }

                if (++tries > 20) {
                    logger.error("Connection cannot be established from datasource : " + sle.getMessage());
                    logger.error(sle);
                    throw sle;
                }
                logger.warn("Trying again for connection from datasource ...");
            }
        }
        return conn;


    }
}
