package oracle.spatial.csw202.beans;

/**
 * Marks the JAXB root beans that Util.writeResponse writes as a CSW 2.0.2 response.
 */
public interface CSWResponse
{
}
