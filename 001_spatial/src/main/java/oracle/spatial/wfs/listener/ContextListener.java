/*
 * Starts and stops the spatial web services inside a servlet container. It also gives JDBCAdapter
 * a container-specific way to unwrap connections, structs, arrays, XML values and data sources. On
 * startup it matches the server info string to one of three nested implementations and hands that
 * to JDBCAdapter; then, in that order, it loads properties and configuration from the web
 * application's real root path. On shutdown it clears both caches and unloads the properties. The
 * WebLogic XML flag and the Tomcat connection map are the only state the nested implementations
 * keep.
 */
package oracle.spatial.wfs.listener;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.csw.CSWCacheLoader;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.JDBCExtensionInterface;
import oracle.spatial.wfs.Config;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

import weblogic.jdbc.extensions.WLConnection;
import weblogic.jdbc.vendor.oracle.OracleArray;
import weblogic.jdbc.vendor.oracle.OracleStruct;
import weblogic.jdbc.wrapper.WrapperSQLXML;

public class ContextListener implements ServletContextListener {
	
	public final static Logger logger = Logger.getLogger(ContextListener.class.getName());
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			ServletContext sc = sce.getServletContext();
			discoverContainer(sc.getServerInfo());
			String contextPath = sc.getRealPath("/");
			WSProperties.initProperties(contextPath);
			Config.setContextPath(contextPath);
			Config.loadConfiguration();
			logger.info("*** Oracle Spatial Web Services are ready. ***");
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"!!! Oracle Spatial Web Services FAILED to start. !!!", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		CacheLoader.cleanCache();
		CSWCacheLoader.cleanCache();
		WSProperties.unload();
	}

	/**
	 * Matching is by substring, and WebLogic is checked first. A server info that names none of
	 * the three leaves jdbcei null, and it is still passed to JDBCAdapter.initialize. A null
	 * server info returns before initialize is called at all.
	 */
	private void discoverContainer(String container) {
		if (container == null) {
			logger.log(Level.WARNING, "Couldn't determine continer implementation");
			return;
		}
		JDBCExtensionInterface jdbcei = null;
		logger.finest("Container is: "+container);
		if (container.contains("WebLogic")) { // Weblogic
			jdbcei = WeblogicJDBCExtension.INSTANCE;
		} else if (container.contains("GlassFish")) { // Glassfish
			jdbcei = GlassfishJDBCExtension.INSTANCE;
		} else if (container.contains("Tomcat")) { // Tomcat
			jdbcei = TomcatJDBCExtension.INSTANCE;
		}
		
		JDBCAdapter.initialize(jdbcei);
	}
	
	/**
	 * Handles WebLogic's wrapped connections and vendor objects, casting to WebLogic interfaces
	 * where the plain oracle.sql classes do not apply.
	 */
	private static class WeblogicJDBCExtension implements JDBCExtensionInterface {
		
		
		private static WeblogicJDBCExtension INSTANCE = new WeblogicJDBCExtension();
		
		/**
		 * Set once getXMLType has received a WrapperSQLXML instead of an OPAQUE. It is volatile so
		 * other threads see the change, and it is never reset.
		 */
		private volatile boolean jdbcReturnXMLType = false;
		
		@Override
		public OracleConnection getOracleConnection(Connection connection) {
			if (connection == null) throw new IllegalArgumentException();
			// Returns the same object, so the WebLogic connection must already implement
			// OracleConnection or the cast throws ClassCastException.
			return (OracleConnection) connection;
		}

		/**
		 * Delegates to the WebLogic connection's own statement cache; the other two containers do
		 * nothing here.
		 */
		@Override
		public void clearStatementCache(Connection connection) throws SQLException {
			((WLConnection)connection).clearStatementCache();
		}

		@Override
		public JGeometry getJGeometry(Object struct) throws SQLException {
			// Accepts any java.sql.Struct and loads it through loadJS, not the STRUCT-based load
			// used by the other containers.
			if (!(struct instanceof Struct)) {
				throw new IllegalArgumentException(struct.getClass().getName());
			}
			return JGeometry.loadJS((Struct)struct);
		}

		@Override
		public Datum[] getOracleAttributes(Object struct) throws SQLException {
			if (struct == null) throw new IllegalArgumentException();
			return ((OracleStruct)struct).getOracleAttributes();
		}

		@Override
		public StructDescriptor getStructDescriptor(Object struct) throws SQLException {
			if (struct == null) throw new IllegalArgumentException();
			return ((OracleStruct)struct).getDescriptor();
		}

		@Override
		public Datum[] getOracleArray(Object array) throws SQLException {
			if (array == null) throw new IllegalArgumentException();
			if (array instanceof ARRAY) return ((ARRAY)array).getOracleArray();
			// Anything other than an oracle.sql.ARRAY must be WebLogic's OracleArray wrapper.
			return ((OracleArray)array).getOracleArray();
		}
		
		@Override
		public ArrayDescriptor getArrayDescriptor(Object array) throws SQLException {
			if (array == null) throw new IllegalArgumentException();
			// As in getOracleArray, an oracle.sql.ARRAY is read directly.
			if (array instanceof ARRAY) return ((ARRAY)array).getDescriptor();
			return ((OracleArray)array).getDescriptor();
		}

		@Override
		public void closeOracleConnection(OracleConnection conn) throws SQLException {
			if (conn == null) return;
			conn.close();			
		}

		@Override
		public DataSource[] getDataSource(String... dataSourceLookupName) {
			Context context = null;
			DataSource res[] = new DataSource[dataSourceLookupName.length];
			// Declared outside the loop so the catch can name the lookup that failed. With names
			// {"a","b"} and b missing, the message is "DataSource b not found".
			int i = 0;
		    try {
		    	context = new InitialContext();
				for (i = 0; i < dataSourceLookupName.length; i++)
					res[i] = (DataSource) context.lookup(dataSourceLookupName[i]);
		    } catch (NamingException ex) {
		      throw new IllegalStateException("DataSource " + dataSourceLookupName[i] + " not found");
		    } finally {
				// The context is closed even when a lookup fails, and errors while closing it are
				// ignored.
				try {
					if (context != null)
						context.close();
				} catch (NamingException ex) {
					// don't care
				}
			}
		    return res;
		}
		
		@Override
		public XMLType getXMLType(Object opaque) throws SQLException {
			// First tries the OPAQUE conversion. A ClassCastException means the driver returned
			// something else; if that is a WrapperSQLXML, the flag is set so later calls skip
			// straight to unwrapping.
			if (!jdbcReturnXMLType) { // assume we didn't get explicitly XMLType
				try {
					return XMLType.createXML((OPAQUE)opaque);				
				} catch (ClassCastException cce) {
					// ok, we've got XMLType
					if (opaque instanceof WrapperSQLXML) {
						jdbcReturnXMLType = true;
					} // else ??? decide later
				}
			}
			// Unwraps the vendor XMLType. An object that is neither OPAQUE nor WrapperSQLXML fails
			// this cast with ClassCastException.
			return (XMLType)((WrapperSQLXML)opaque).getVendorObj();
		}

	}

	/**
	 * Unwraps connections through the JDBC Wrapper interface, and otherwise casts directly to the
	 * oracle.sql classes.
	 */
	private static class GlassfishJDBCExtension implements JDBCExtensionInterface {
		
		private static GlassfishJDBCExtension INSTANCE = new GlassfishJDBCExtension();

		@Override
		public OracleConnection getOracleConnection(Connection connection)
				throws SQLException {
			if (connection == null) throw new IllegalArgumentException();
			return connection.unwrap(OracleConnection.class);
		}

		@Override
		public void clearStatementCache(Connection connection) throws SQLException {
			// do nothing
		}

		@Override
		public JGeometry getJGeometry(Object struct) throws SQLException {
			return JGeometry.load((STRUCT)struct);
		}

		@Override
		public Datum[] getOracleAttributes(Object struct) throws SQLException {
			return ((STRUCT)struct).getOracleAttributes();
		}

		@Override
		public StructDescriptor getStructDescriptor(Object struct) throws SQLException {
			return ((STRUCT)struct).getDescriptor();
		}

		@Override
		public Datum[] getOracleArray(Object array) throws SQLException {
			return ((ARRAY)array).getOracleArray();
		}
		
		@Override
		public ArrayDescriptor getArrayDescriptor(Object array)
				throws SQLException {
			return ((ARRAY)array).getDescriptor();		
		}

		@Override
		public void closeOracleConnection(OracleConnection conn) throws SQLException {
			if (conn == null) return;
			conn.close();		
		}

		@Override
		public DataSource[] getDataSource(String... dataSourceLookupName) {
			Context context = null;
			DataSource res[] = new DataSource[dataSourceLookupName.length];
		    try {
		    	context = new InitialContext();
				for (int i = 0; i < dataSourceLookupName.length; i++)
					res[i] = (DataSource) context.lookup(dataSourceLookupName[i]);
		    } catch (NamingException ex) {
		      // The loop index is out of scope here, so the message lists every requested name.
		      throw new IllegalStateException("DataSource " + Arrays.toString(dataSourceLookupName) + " not found");
		    } finally {
				try {
					if (context != null)
						context.close();
				} catch (NamingException ex) {
					// don't care
				}
			}
		    return res;
		}

		@Override
		public XMLType getXMLType(Object opaque) throws SQLException {
			return XMLType.createXML((OPAQUE)opaque);
		}
		
	}

	/**
	 * Works like the GlassFish version, but maps each unwrapped OracleConnection to the pooled
	 * connection it came from. Closing then goes through the data source's connection rather than
	 * the underlying Oracle one.
	 */
	private static class TomcatJDBCExtension implements JDBCExtensionInterface {
		
		private static TomcatJDBCExtension INSTANCE = new TomcatJDBCExtension();
		
		/**
		 * Shared by all threads. The constructor arguments give an initial capacity of 16, a load
		 * factor of 0.9 and a concurrency level of 1.
		 */
		private static Map<OracleConnection, Connection> connMap = new ConcurrentHashMap<OracleConnection, Connection>(16, 0.9f, 1);
		
		@Override
		public OracleConnection getOracleConnection(Connection connection)
				throws SQLException {
			if (connection == null) throw new IllegalArgumentException();
			OracleConnection ocon = connection.unwrap(OracleConnection.class);
			// NOTE: we hope only one connection with the same value is in the connMap
			// (at one time) so we can map it back when needed
			connMap.put(ocon, connection);
			return ocon;
		}

		@Override
		public void closeOracleConnection(OracleConnection conn) throws SQLException {
			if (conn == null) return;
			// If the connection was never registered through getOracleConnection, or was already
			// removed by an earlier close, the miss is logged and the raw OracleConnection is
			// closed instead.
			Connection pooledConn = connMap.remove(conn);
			if (pooledConn == null) {
				logger.log(Level.SEVERE, "Connection not found in map {0}", conn);
				pooledConn = conn;
			}
			pooledConn.close();
		}

		@Override
		public DataSource[] getDataSource(String... dataSourceLookupName) {
		    Context context = null;
		    Context envContext = null;
		    DataSource ds = null;
			DataSource[] res = new DataSource[dataSourceLookupName.length];
		    try {
		      context = new InitialContext();
		      // Names are looked up relative to java:comp/env, so callers pass a name such as
		      // jdbc/ds. Only the initial context is closed in the finally block.
		      envContext  = (Context)context.lookup("java:comp/env");
		      for (int i = 0; i < dataSourceLookupName.length; i++)
		    	  res[i] = (DataSource) envContext.lookup(dataSourceLookupName[i]);
		    } catch (NamingException ex) {
		      // The message carries the NamingException's text rather than the name that failed.
		      throw new IllegalStateException("DataSource not found: " + ex.getMessage());
		    } finally {
				try {
					if (context != null)
						context.close();
				} catch (NamingException ex) {
					logger.log(Level.INFO, "error closing Context ", ex);
				}
			}
		    return res;
		}

		@Override
		public void clearStatementCache(Connection connection) throws SQLException {
			// do nothing
		}

		@Override
		public JGeometry getJGeometry(Object struct) throws SQLException {
			return JGeometry.load((STRUCT)struct);
		}

		@Override
		public Datum[] getOracleAttributes(Object struct) throws SQLException {
			return ((STRUCT)struct).getOracleAttributes();
		}

		@Override
		public StructDescriptor getStructDescriptor(Object struct) throws SQLException {
			return ((STRUCT)struct).getDescriptor();
		}

		@Override
		public Datum[] getOracleArray(Object array) throws SQLException {
			return ((ARRAY)array).getOracleArray();
		}
		
		@Override
		public ArrayDescriptor getArrayDescriptor(Object array)
				throws SQLException {
			return ((ARRAY)array).getDescriptor();		
		}

		@Override
		public XMLType getXMLType(Object opaque) throws SQLException {
			return XMLType.createXML((OPAQUE)opaque);
		}
		
	}
	
}
