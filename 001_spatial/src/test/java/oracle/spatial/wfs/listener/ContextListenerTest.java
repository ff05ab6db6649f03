/*
 * These tests start the WFS, CSW and WCS context listeners on a copied web application and check
 * that each writes its log, with the WFS log reporting readiness and no failure. Starting them
 * changes global CSW configuration and JDBCAdapter state. The finally block therefore points CSW
 * back at its own fixture copy and initialises the adapter again, whatever the outcome. The second
 * test reaches the listener's private nested Weblogic JDBC extension through reflection and checks
 * that it handles a plain Oracle ARRAY.
 */
package oracle.spatial.wfs.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.servlet.ServletContextEvent;

import oracle.spatial.csw202.servlet.CswFixture;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.JDBCExtensionInterface;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.db.StandInDatabase;
import testsupport.Http;
import testsupport.Webapp;

/** The three context listeners of web.xml starting on a copy of the web application's settings. */
class ContextListenerTest {

    @TempDir
    Path root;

    @Test
    void theListenersLoadTheSettingsAndLogTheStart() throws Exception {
        Webapp.copy(root);
        // The same event, and so the same servlet context and folder, goes to all three listeners.
        ServletContextEvent start = new ServletContextEvent(Http.config(root.toString()).getServletContext());
        try {
            new ContextListener().contextInitialized(start);
            new oracle.spatial.csw202.contextListener.ContextListener().contextInitialized(start);
            new oracle.spatial.wcs.contextListener.ContextListener().contextInitialized(start);

            String wfsLog = new String(Files.readAllBytes(root.resolve("WEB-INF/log/wfs_0.log")), StandardCharsets.UTF_8);
            assertTrue(wfsLog.contains("are ready") && !wfsLog.contains("FAILED"), wfsLog);
            assertTrue(Files.exists(root.resolve("WEB-INF/log/csw_0.log")));
            assertTrue(Files.exists(root.resolve("WEB-INF/log/wcs_0.log")));
        } finally {
            // the CSW tests read their settings from their own copy
            oracle.spatial.csw202.Config.setPath(CswFixture.webRoot().toString());
            oracle.spatial.csw202.Config.loadConfiguration();
            // Initialising the adapter again keeps state set while the listeners started from
            // reaching later tests.
            JDBCAdapter.initialize(null);
        }
    }

    @Test
    void theWeblogicExtensionTakesAPlainArray() throws Exception {
        // The nested class and its INSTANCE field are not accessible from here, so reflection and
        // setAccessible are used to read the singleton.
        Field instance = Class.forName(ContextListener.class.getName() + "$WeblogicJDBCExtension")
            .getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        JDBCExtensionInterface weblogic = (JDBCExtensionInterface) instance.get(null);
        Connection conn = StandInDatabase.getConnection();
        ArrayDescriptor ad = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", conn);
        // A two-element MDSYS.STRINGLIST array; the extension must return both elements and the
        // very descriptor it was built with.
        ARRAY array = new ARRAY(ad, conn, new String[] {"ID", "NAME"});
        assertEquals(2, weblogic.getOracleArray(array).length);
        assertSame(ad, weblogic.getArrayDescriptor(array));
    }
}
