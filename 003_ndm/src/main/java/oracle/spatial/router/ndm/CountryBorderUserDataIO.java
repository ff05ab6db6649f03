package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.XMLConfigurable;
import oracle.spatial.network.lod.util.XMLUtility;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.router.util.RouterUtility;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

/**
 * CountryBorderUserDataIO defines I/O functionality for reading
 * network user data for country borders.
 */
public class CountryBorderUserDataIO extends LODUserDataIOSDO implements LODUserDataIO, XMLConfigurable {

  private static Logger logger = 
    Logger.getLogger(CountryBorderUserData.class.getName());

  /**
   * The maximum number of user data categories.
   */
  public static final int MAX_USER_DATA_CATEGORY = 1;

  /**
   * The name of the table that holds country border user data.
   */
  private String countryBorderBlobTableName = null;

  /**
   * Constructor.
   */
  public CountryBorderUserDataIO()
  {
  }

  /**
   * Constructor.
   * 
   * @param conn A JDBC connection.
   * @param categoryId The user data category ID. 
   */
  public CountryBorderUserDataIO(Connection conn,
                                 int categoryId)
  {
    // The base table name is null because this class reads from the table named by
    // countryBorderBlobTableName.
    super(conn,
          null, // tableName is not used for this class
          categoryId);

    super.setCategoryId(categoryId);

    // Look up the country border data table name
    countryBorderBlobTableName = getCountryBorderDataTableName(conn);
  }


  /**
   * Constructor.
   * 
   * @param dataSource A database data source.
   * @param categoryId The user data category ID. 
   */
  public CountryBorderUserDataIO(DbDataSource dataSource, 
                                 int categoryId)
  {
    super(dataSource, null, categoryId);
    DbConnection conn = null;

    try
    {
      conn = dataSource.getConnection();
      // If anything here fails, the table name stays null and userDataExists() then reports false.
      countryBorderBlobTableName = 
        getCountryBorderDataTableName(conn.getUnwrappedConnection());
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
    finally
    {
      // A cached connection is left open for reuse, and only an uncached one is closed.
      if (!dataSource.isConnectionCached())
        closeConnection(conn);
    }
  }

  public String getXMLSchema() 
  {
    return null;
  }

  public void init(Element topElement) 
  {
    // The configured value replaces any table name found by a constructor.
    countryBorderBlobTableName = 
      XMLUtility.getFirstChildElementValue(topElement, null, "countryBorderBlobTableName");
  }

  /**
   * Load the country border user data into the partition
   * 
   *  @param partition The network partition.
   */
  public void readUserData(LogicalPartition partition)
  {
    int categoryId = getCategoryId();

    // Each category is loaded at most once per partition. readCountryBorderData logs its own
    // errors rather than throwing, so the category is also marked loaded when no BLOB exists or
    // the read fails.
    if (partition.isUserDataCategoryLoaded(categoryId))
      return;

    DbDataSource dataSource = getDataSource();
    DbConnection conn = null;

    try
    {
      conn = dataSource.getConnection();
      readCountryBorderData(partition, conn.getUnwrappedConnection());
      partition.addUserDataCategory(categoryId);
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
    finally
    {
      if (!dataSource.isConnectionCached())
        closeConnection(conn);
    }
  }

  /**
   * Empty method. This class only reads the country border user data.
   * 
   *  @param partition The network partition.
   */
  public void writeUserData(LogicalPartition partition)
  {
  }

  /**
   * Test whether the country border user data table is known.
   */
  public boolean userDataExists()
  {
    boolean dataExists = (countryBorderBlobTableName != null);
    logger.debug("Country border user data table"  + (dataExists? ": " + countryBorderBlobTableName : " not found"));

    return dataExists;
  }

  /**
   * Get the country border data table name from the schema's table list.
   * 
   * @param conn The JDBC connection.
   * 
   * @return The user data table name, or null if it does not exist.
   */
  private String getCountryBorderDataTableName(Connection conn)
  {
    String dataTableName = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // This only checks whether a table named ROUTER_BORDER_DATA exists in the current schema.
      // The result is that name, or null when no row matches.
      stmt = conn.prepareStatement(
                   "SELECT tname FROM tab WHERE tname='ROUTER_BORDER_DATA'");

      rs = stmt.executeQuery();
      if (rs.next())
      {
        dataTableName = rs.getString(1);
      }
    }
    catch (Exception e)
    {
      logger.error(e);
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
    }

    return dataTableName;
  }

  /**
   * Read the country border user data.
   * 
   * This method reads the country border BLOB of the partition, checks
   * its data version (partition 0 only) and partition ID, and attaches
   * the border crossing data to the links of the partition.
   * 
   * @param partition The network partition.
   * @param conn The JDBC connection.
   */
  private void readCountryBorderData(LogicalPartition partition, Connection conn)
  {
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    DataInputStream in     = null;
    int categoryId         = getCategoryId();
    int partitionId        = partition.getPartitionId();

    Blob blob = readCountryBorderBlob(partitionId, conn);
    if (blob == null)
      return;

    try
    {
      long blobLength = blob.length();
      // The buffer is sized to the whole BLOB, which requires the BLOB length to fit in an int.
      in = 
        new DataInputStream(
              new BufferedInputStream(blob.getBinaryStream(), (int)blobLength));

      // Only the BLOB of partition 0 starts with a version header: an int character count followed
      // by that many chars.
      if (partitionId == 0)
      {
        int len = in.readInt();
        char[] c = new char[len];
        String routerVersion = "Not Found";

        // When the version table has no row, routerVersion stays "Not Found" and the
        // case-insensitive comparison below fails.
        stmt = conn.prepareStatement("SELECT data_version FROM sdo_router_data_version");
        rs = stmt.executeQuery();
        if (rs.next())
          routerVersion = rs.getString(1);

        for (int i=0; i<len; i++)
          c[i] = in.readChar();

        String countryBorderVersion = new String(c);
        if (!routerVersion.equalsIgnoreCase(countryBorderVersion))
        {
          throw new RouteServerException("[RSE-0401: Data version mismatch, " +
                                         "router data version(" + routerVersion + ")/" +
                                         "country border data version(" + countryBorderVersion + ")]");
        }
      }

      // Every BLOB then holds an int partition ID, an int link count, and one record per link.
      int bPartitionId = in.readInt();
      int numLinks     = in.readInt();

      if (partitionId != bPartitionId)
        throw new RouteServerException("[RSE-0402: Partition ID mismatch, " +
                                       "requested partition ID(" + partitionId + ")/" +
                                       "country border BLOB partition ID(" + bPartitionId + ")]");

      for (int i=0; i<numLinks; i++)
      {
        // Each link record is an int count, a long link ID with a two-char tag, then count-1
        // entries of a long ID with a two-char tag. For example, a stored count of 3 gives two new
        // IDs, logged as "[ab]: cd, ef".
        int numPoints = in.readInt() - 1;
        long linkId = in.readLong();

        String tags = "[" + in.readChar() + in.readChar() + "]: ";

        long[] newId = new long[numPoints];
        for (int j=0; j<numPoints; j++)
        {
          newId[j] = in.readLong();
          if (j>0)
            tags += ", ";

          for (int k=0; k<2; k++)
            tags += in.readChar();
        }

        // Every record is read in full even when it is skipped, so the stream stays aligned for
        // the next link. Links absent from this partition get no user data.
        if (newId.length > 0)
        {
          LogicalNetLink link = partition.getLink(linkId);

          if (link != null)
          {
            CategorizedUserData categories = link.getCategorizedUserData();
            CountryBorderUserData userData = new CountryBorderUserData(newId);

            if (categories == null)
            {
              // The category container is created with two slots.
              categories = new CategorizedUserDataImpl(2);
              link.setCategorizedUserData(categories);
            }
            categories.setUserData(categoryId, userData);
          }

          logger.debug("Country border crossing " + tags);
        }
      }
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
      if (in != null)
        try { in.close(); } catch (IOException e) { logger.error(e); }
    }
  }

  /**
   * Read the country border BLOB of a partition.
   * 
   * @param partitionId The partition ID.
   * @param conn The JDBC connection.
   * 
   * @return Blob The BLOB data, or null if none was found.
   */
  private Blob readCountryBorderBlob(int partitionId, Connection conn)
  {
    Blob blob              = null;
    PreparedStatement stmt = null;
    ResultSet rs           = null;

    try
    {
      // A table name cannot be a bind parameter, so it is concatenated; only the partition ID is
      // bound.
      stmt = conn.prepareStatement(
                   "SELECT border_data FROM " + countryBorderBlobTableName +
                   " WHERE PARTITION_ID = ?");

      stmt.setInt(1, partitionId);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        blob = rs.getBlob(1);
      }
    }
    catch (Exception e)
    {
      logger.error(e);
    }
    finally
    {
      RouterUtility.closeResultSet(rs);
      RouterUtility.closeStatement(stmt);
    }

    return blob;
  }

}
