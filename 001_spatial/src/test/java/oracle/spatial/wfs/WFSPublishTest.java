/*
 * Tests that publishing the POI feature type fills the database catalog and the WFS cache, and
 * that the cache follows later publishes, drops and row edits. Each test starts the fixture under
 * a fresh temporary root and opens its own connection; teardown always unpublishes POI, so a
 * failed test leaves no published type for the next one. The first test runs alongside the live
 * sync thread and reads the cache under its locks. The others load the cache without that thread
 * and call sync() after each database change, so each change is applied at a known point before
 * the asserts.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import standin.db.StandInDatabase;

/** Publishing through the console's FeatureHandler, the WFS cache and its sync thread. */
class WFSPublishTest {

    /**
     * Every CacheManager lookup for POI uses this key: the fixture namespace, the separator, then
     * the type name.
     */
    static final String KEY = WfsFixture.NS + CacheConstants.NS_SEP + "POI";

    @TempDir
    Path root;
    OracleConnection conn;

    @BeforeEach
    void start() throws Exception {
        WfsFixture.start(root);
        conn = StandInDatabase.getConnection();
    }

    @AfterEach
    void stop() throws SQLException {
        // Runs even when the test already unpublished POI; the result is ignored, so a second
        // UNPUBLISH_FAIL here does no harm.
        WfsFixture.unpublish("POI");
        WfsFixture.stop();
        conn.close();
    }

    /**
     * Joins tag rows to the type row of that name, so 0 means unpublished; POI publishes four
     * columns and so counts 4.
     */
    int published(String name) throws SQLException {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from MDSYS.WFS_FEATURETYPE$ f, MDSYS.WFS_FEATURETYPETAGS$ t"
                 + " where f.featureTypeId = t.featureTypeId and f.featureTypeName = '" + name + "'")) {
            // count(*) always yields exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** A sync thread that is not started: the test runs its cycles. */
    CacheManager loadWithoutThread() throws Exception {
        // Loads on a new connection of its own, separate from conn, which stays free for the
        // test's statements.
        CacheLoader.load(WSProperties.getProperty("WFS_CACHE_ID"), StandInDatabase.getConnection(), false);
        return CacheLoader.getCache(WSProperties.getProperty("WFS_CACHE_ID"));
    }

    void sync(CacheManager cm) {
        String id = WSProperties.getProperty("WFS_CACHE_ID");
        // One writeCache cycle on the test thread with the cache's connection; changes committed
        // before the call are applied when it returns.
        CacheLoader.getCacheRefreshThread(id).writeCache(cm, CacheLoader.getCacheConnection(id));
        // The cycle runs on the test thread, so a failure shows as that thread's interrupt flag;
        // interrupted() also clears it, so one failed cycle cannot affect later tests.
        assertFalse(Thread.interrupted(), "a failing cycle stops the sync thread");
    }

    @Test
    void publishLoadsTheCacheAndUnpublishDropsIt() throws Exception {
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.1.0"));
        assertEquals(4, published("POI"), "one tag row per published column");

        CacheManager cm = CacheLoader.getCacheManager();
        // the running sync thread may reload the type meanwhile: read under the locks, as requests do
        cm.readerMDLock();
        cm.readerDataLock(KEY);
        try {
            Hashtable props = (Hashtable) cm.getFeatureTypeTable().get(KEY);
            assertEquals("1.1.0", props.get(CacheConstants.WFS_VERSION));
            assertEquals("myns", props.get(CacheConstants.NAMESPACEPREFIX));
            assertEquals("FeatureType", ((XMLDocument) props.get(CacheConstants.FEATUREDESC)).getDocumentElement().getLocalName());
            assertEquals("SPATIAL_WS.POI", cm.getFeatureTableName(KEY));
            assertEquals("8307", cm.getFeatureTypeSRS().get(KEY));
            // POI starts with rows 1 to 5, and all five are held in the cache.
            assertEquals(5, cm.getCachedRows(KEY).size(), "POI is a cached feature type in WSConfig.xml");
        } finally {
            cm.readerDataUnLock(KEY);
            cm.readerMDUnLock();
        }

        assertEquals("SUCCESS", WfsFixture.unpublish("POI"));
        assertEquals(0, published("POI"));
        // Unpublishing through the console clears the cache entries at once, without waiting for a
        // sync cycle.
        assertNull(cm.getFeatureTypeTable().get(KEY));
        assertNull(cm.getCachedRows(KEY));
        // The first unpublish removed every catalog row, so the second finds nothing to drop.
        assertEquals("UNPUBLISH_FAIL", WfsFixture.unpublish("POI"), "nothing left to drop");
    }

    @Test
    void syncThreadFollowsPublishAndDrop() throws Exception {
        // POI is published only after the load, so its key is absent at first.
        CacheManager cm = loadWithoutThread();
        assertTrue(cm.IsCacheLoaded());
        assertNull(cm.getFeatureTypeTable().get(KEY));

        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.0.0"));
        sync(cm);
        assertNotNull(cm.getFeatureTypeTable().get(KEY), "the change row of the publish was applied");

        // dropped in the database, not through the console
        try (CallableStatement cs = conn.prepareCall("{CALL mdsys.SDO_WFS_PROCESS.DropFeatureType(?,?)}")) {
            cs.setString(1, WfsFixture.NS);
            cs.setString(2, "POI");
            cs.execute();
        }
        // The drop in the database leaves a change row too; this cycle removes both the properties
        // and the table name of the type.
        sync(cm);
        assertNull(cm.getFeatureTypeTable().get(KEY));
        assertNull(cm.getFeatureTableName(KEY));
    }

    @Test
    void syncThreadHandlesFeatureTypesWithoutNamespace() throws Exception {
        CacheManager cm = loadWithoutThread();
        // Cutting the url element publishes the type with no namespace; the cache then keys it by
        // the text "null", the separator and the name.
        String request = WfsFixture.publishRequest("PublishFeature", "POI", "POI_NONS", "1.0.0").replace(
            "<url>" + WfsFixture.NS + "</url>", "");
        assertEquals("SUCCESS", oracle.spatial.wfs.console.FeatureHandler.handleFeature(request));
        try {
            sync(cm);
            assertNotNull(cm.getFeatureTypeTable().get("null" + CacheConstants.NS_SEP + "POI_NONS"));
        } finally {
            // Dropped in finally with a SQL NULL namespace, so the type does not outlive a failed
            // assert.
            try (CallableStatement cs = conn.prepareCall("{CALL mdsys.SDO_WFS_PROCESS.DropFeatureType(?,?)}")) {
                cs.setString(1, null);
                cs.setString(2, "POI_NONS");
                cs.execute();
            }
        }
        sync(cm);
        assertNull(cm.getFeatureTypeTable().get("null" + CacheConstants.NS_SEP + "POI_NONS"));
    }

    @Test
    void syncThreadReloadsTheRowsChangedInARegisteredTable() throws Exception {
        // Published before the load, so the cache starts holding the five POI rows.
        assertEquals("SUCCESS", WfsFixture.publish("POI", "POI", "1.1.0"));
        CacheManager cm = loadWithoutThread();
        try (Statement st = conn.createStatement()) {
            try {
                // Three edits: row 1 is renamed, row 5 deleted and row 6 added; after one cycle
                // the sorted names show all three, still five in all.
                st.execute("update POI set NAME = 'Town Hall' where ID = 1");
                st.execute("delete from POI where ID = 5");
                st.execute("insert into POI values (6, 'Pier 39', 'market', 700, 'SRID=8307;POINT(-122.4098 37.8087)')");
                sync(cm);
                // r[1] is the NAME value of a cached row; sorting makes the check independent of
                // map order.
                assertEquals("[Coit Tower, Ferry Building, Golden Gate Park, Pier 39, Town Hall]", cm.getCachedRows(KEY).values()
                    .stream().map(r -> r[1].toString()).sorted().collect(Collectors.toList()).toString());

                // A change row entered by hand with an empty row array; the cycle must still
                // consume it and must leave all five cached rows in place.
                st.execute("insert into MDSYS.WFS_FEATURETABLEUPDATED$ values ('" + WfsFixture.NS + "', 'POI', LOCALTIMESTAMP, ARRAY[])");
                sync(cm);
                ResultSet rs = st.executeQuery("select count(*) from MDSYS.WFS_FEATURETABLEUPDATED$");
                rs.next();
                assertEquals(0, rs.getInt(1), "a change row with an empty row list is applied too");
                assertEquals(5, cm.getCachedRows(KEY).size());
            } finally {
                // POI is unpublished before the rows are put back, so these restoring edits log no
                // change rows, as the count below checks.
                WfsFixture.unpublish("POI");
                st.execute("update POI set NAME = 'City Hall' where ID = 1");
                st.execute("delete from POI where ID = 6");
                st.execute("insert into POI values (5, 'Public Library', 'civic', 3300, 'SRID=8307;POINT(-122.4158 37.7790)')");
            }
            ResultSet rs = st.executeQuery("select count(*) from MDSYS.WFS_FEATURETABLEUPDATED$");
            rs.next();
            assertEquals(0, rs.getInt(1), "an unregistered table logs no changes");
        }
    }
}
