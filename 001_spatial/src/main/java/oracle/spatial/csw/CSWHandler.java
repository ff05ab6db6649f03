/*
 * Routes CSW catalog requests to the processor, making sure the shared CSW cache exists first.
 * makeSpatialRequest loads the cache on the first request through the loader's registry, using a
 * connection from the admin data source named in the service properties. It then passes the
 * request connection, the cache's own connection, its managers and the URI settings from the
 * context map to CSWProcessor. canHandle accepts a request by its element name and namespace, and
 * the remaining methods return fixed values.
 */
package oracle.spatial.csw;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.handler.ConnectionAuthenticator;
import oracle.spatial.ws.handler.SpatialWSHandler;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

public class CSWHandler implements SpatialWSHandler
{
  public  Element makeSpatialRequest(Element request, ConnectionAuthenticator auth, OracleConnection connection, Hashtable cache)
  throws RemoteException
  {
    try {
      String cacheId = WSProperties.getProperty("CSW_CACHE_ID");
      String adminConnection = WSProperties.getProperty("CSW_ADMIN_CONN_NAME");
      OracleConnection cacheConnection = null;
      String host = (String)cache.get("SERVICE_URI_PREFIX");
      CSWCacheManager cacheManager = CSWCacheLoader.getCache( cacheId );
      String cswGetUriPattern = (String)cache.get("CSW_GET_URI_PATTERN");
      String serviceUriPatttern = (String)cache.get("SERVICE_URI_PATTERN");
      // Loading goes through the loader, which builds a manager only when none is registered, so
      // concurrent first requests end up sharing one cache.
      if( cacheManager == null )
      {
        DataSource[] ds = JDBCAdapter.getDataSource( new String[]{ adminConnection } );
        cacheConnection = JDBCAdapter.getOracleConnection(CacheLoader.getConnection( ds[0] ));
        try
        {
          CSWCacheLoader.load(cacheId, cacheConnection);
        }
        finally
        {
          // load keeps the connection only when it loads the cache; one it did not keep is closed
          if( CSWCacheLoader.getCacheConnection( cacheId ) != cacheConnection )
            JDBCAdapter.closeOracleConnection(cacheConnection);
        }
        // The manager and connection are read back from the registry rather than taken from above,
        // since another request's load may have won and its connection is the one kept.
        cacheManager = CSWCacheLoader.getCache( cacheId );
        cacheConnection = (OracleConnection)CSWCacheLoader.getCacheConnection( cacheId );
      }
      else
      {
        cacheConnection = (OracleConnection)CSWCacheLoader.getCacheConnection( cacheId );
      }
      CSWResultSetCache resultSetCacheManager = CSWCacheLoader.getResultSetCache( cacheId );
      return CSWProcessor.processCSWRequest( (XMLElement)request, connection, cacheConnection,
        cacheManager, resultSetCacheManager, host, cswGetUriPattern, serviceUriPatttern);      
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return null;
  }
  
  public  boolean canHandle(Element request)
  {
    // Accepts only these seven operation names, and then only in the exact CSW namespace string
    // below; both tests are case-sensitive.
    if (! (request.getLocalName().equals("GetRecords")
      || request.getLocalName().equals("GetRecordById")
      || request.getLocalName().equals("DescribeRecord")
      || request.getLocalName().equals("GetDomain")
      || request.getLocalName().equals("GetCapabilities")
      || request.getLocalName().equals("Transaction")
      || request.getLocalName().equals("Harvest")
    ))
    {
      return false;
    }
    else if(!request.getNamespaceURI().equals("http://www.opengis.net/cat/csw"))
    {
      return false;
    }
  
    return true;
  }
  
  public  String getName()
  {
    return "CSW";
  }
  
  public  String getVersion()
  {
    return "2.0.0";
  }
  
  public  String getConnectionJndiName()
  {
    return "jdbc/CatalogProxyConnectionCoreDS";
  }
}
