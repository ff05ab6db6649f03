/*
 * Each CSWRequest names its Processor, which receives the request and a response sink and reports
 * failure as OWSException.
 */
package oracle.spatial.csw202.process;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.ows.exception.OWSException;

/**
 * Carries out one CSW 2.0.2 operation and writes its response.
 */
public interface Processor
{
  public void process(CSWRequest request, CSWResponseInterface response) throws OWSException;
}
