package oracle.spatial.wcs.beans;

/**
 * A response bean that Util.writeResponse marshals with JAXB.
 */
public interface WCSResponse {
}
