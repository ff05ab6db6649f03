/*
 * Defines what a service supplies to log an OWSException for a user and service instance and to
 * render it as the service's own ExceptionReport element.
 */
package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLElement;

/**
 * Turns an OWSException into the ExceptionReport of a service.
 */
public interface OWSExceptionHandler {

    void logException(String user, String serviceInstanceId, OWSException exception);

    XMLElement createExceptionReport(OWSException exception);
}
