/*
 * Lazily creates one CSWMetadata on the first call and returns that same object afterwards.
 */
package oracle.spatial.csw202.dao;

/**
 * Hands out the shared metadata access object.
 */
public class MetadataFactory
{
  private static MetadataInterface instance;

  public static synchronized MetadataInterface getMetadataAccessInstance()
  {
    if (instance == null)
      instance = new CSWMetadata();
    return instance;
  }
}
