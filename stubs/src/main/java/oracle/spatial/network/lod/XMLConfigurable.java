/*
 * Stand-in for the routing engine's configurable plug-in (oracle.spatial.network.lod.XMLConfigurable): the
 * router hands it its element of the router configuration.
 */
package oracle.spatial.network.lod;

import org.w3c.dom.Element;

public interface XMLConfigurable {

    String getXMLSchema();

    void init(Element config);
}
