/*
 * Contract for a web service plug-in. The dispatcher servlet passes it an XML request element and
 * receives a response element, together with a connection from the data source that
 * getConnectionJndiName names and an optional ConnectionAuthenticator it only passes on.
 */
package oracle.spatial.ws.handler;

import java.rmi.RemoteException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;

import org.w3c.dom.Element;

/**
 * A web service plug-in that the dispatcher servlet hands XML requests to.
 */
public interface SpatialWSHandler {

    /**
     * Answers the request; extraInfo holds the publish URLs of WSProperties.getProperties(request, ...).
     */
    Element makeSpatialRequest(Element request, ConnectionAuthenticator connAuth,
                               OracleConnection conn, Hashtable extraInfo) throws RemoteException;

    boolean canHandle(Element request);

    String getName();

    String getVersion();

    /**
     * JNDI name of the data source whose connection is given to makeSpatialRequest.
     */
    String getConnectionJndiName();
}
