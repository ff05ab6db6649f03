/*
 * Each request kind has one shared implementation, chosen through the request's
 * getRequestProcessor, that writes its answer to the response.
 */
package oracle.spatial.wcs.process;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.servlet.WCSResponseInterface;

/**
 * Answers one kind of WCS request.
 */
public interface Processor {
	void process(WCSRequest request, WCSResponseInterface response) throws OWSException;
}
