/*
 * A test helper that prepares a WFS environment in a copied web application folder and publishes
 * or unpublishes feature types through the console's FeatureHandler, with no HTTP involved. start
 * must run before any publish call, because it loads the properties and WFS constants that the
 * handler relies on. stop empties the cache and unloads the properties so the next test starts
 * clean. Every publish helper builds the same XML publish request and returns
 * FeatureHandler.handleFeature's reply string unchanged.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.nio.file.Path;

import oracle.spatial.wfs.console.FeatureHandler;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;

import testsupport.Webapp;

/**
 * The web application's configuration copied to a temporary folder and read from there, the
 * stand-in database behind JNDI, and the console's publish requests.
 */
final class WfsFixture {

    /**
     * The namespace written into every request's url element, so tests can compare a published
     * feature type's namespace against it.
     */
    static final String NS = "http://www.example.com/myns";

    private WfsFixture() {
    }

    /** Copies src/main/webapp's WEB-INF to root and (re)initialises the properties from it. */
    static void start(Path root) throws IOException {
        Webapp.copy(root);
        // The cache is emptied and the old properties are unloaded before the copy is read, so
        // nothing from a previous folder remains; loadConstants runs last because it reads the
        // freshly loaded properties.
        CacheLoader.cleanCache();
        WSProperties.unload();
        WSProperties.initProperties(root.toString());
        WFSProcessor.loadConstants();
    }

    static void stop() {
        CacheLoader.cleanCache();
        WSProperties.unload();
    }

    /** The console's publish request for the demo table POI as feature type myns:name. */
    static String publishRequest(String action, String table, String name, String version) {
        // Values are concatenated into the XML as they are, so arguments must hold no XML special
        // characters; action selects publish or unpublish.
        return "<publish><feature action=\"" + action + "\"><owner>SPATIAL_WS</owner><table>" + table + "</table>"
            + "<name>" + name + "</name><url>" + NS + "</url><alias>myns</alias><srid>8307</srid><column>GEOM</column>"
            + "<objectType>TABLE</objectType><version>" + version + "</version><columnNames>ID,NAME,CATEGORY,GEOM</columnNames>"
            + "<featureConstructor>TRUE</featureConstructor></feature></publish>";
    }

    static String publish(String table, String name, String version) {
        return FeatureHandler.handleFeature(publishRequest("PublishFeature", table, name, version));
    }

    /** Publishes demo table as the 1.1.0 feature type myns:table with the given columns. */
    static String publish(String table, String columns) {
        // The columns replace the default list by plain text substitution, so "ID,GEOM" yields a
        // columnNames element with ID,GEOM; the table name doubles as the feature type name.
        return FeatureHandler.handleFeature(publishRequest("PublishFeature", table, table, "1.1.0")
            .replace("ID,NAME,CATEGORY,GEOM", columns));
    }

    static String unpublish(String name) {
        // Only name identifies the feature type to remove; table and version are always POI and
        // 1.0.0.
        return FeatureHandler.handleFeature(publishRequest("UnpublishFeature", "POI", name, "1.0.0"));
    }
}
