/*
 * Lets the handler run any parsed request through the Processor it names, without knowing its
 * type.
 */
package oracle.spatial.wcs.beans;

import oracle.spatial.wcs.process.Processor;

/**
 * A parsed WCS request: it names the processor that answers it.
 */
public interface WCSRequest {
	Processor getRequestProcessor();
}
