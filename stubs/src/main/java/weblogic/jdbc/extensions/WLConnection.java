// Stand-in for the application server's weblogic.jdbc.extensions.WLConnection (a pooled connection).
// Used only by the wfs ContextListener's extension for that server, which never runs here.
package weblogic.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Declares only clearStatementCache, unlike WebLogic's WLConnection, which also has
 * getVendorConnection and other methods.
 */
public interface WLConnection extends Connection {
  void clearStatementCache() throws SQLException;
}
