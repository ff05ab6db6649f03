/*
 * Dispatch runs through getRequestProcessor, whose Processor then receives this same request in
 * process.
 */
package oracle.spatial.csw202.beans;

import oracle.spatial.csw202.process.Processor;

/**
 * A parsed CSW 2.0.2 request; it names the processor that carries it out.
 */
public interface CSWRequest
{
  public Processor getRequestProcessor();
}
