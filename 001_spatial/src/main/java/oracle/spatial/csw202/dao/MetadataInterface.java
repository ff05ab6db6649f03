/*
 * Declares two record-type lookups, a yes or no existence test and a string description, both
 * failing with OWSException.
 */
package oracle.spatial.csw202.dao;

import oracle.spatial.ows.exception.OWSException;

/**
 * Access to the record types that the catalogue publishes.
 */
public interface MetadataInterface
{
  public boolean typeNameExists(String specifiedTypeName, String validTypeNames) throws OWSException;

  public String describeRecordTypes(String qualifiedTypeName) throws OWSException;
}
