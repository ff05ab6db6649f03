/*
 * Lists the spatial tables of the connected user schema and the features already published to the
 * WFS service, and publishes or unpublishes features. Each public list method has a no-argument
 * form that takes a user connection from DBUtil, delegates to the overload taking a connection,
 * and closes the connection in a finally block. Callers that already hold a connection can reuse
 * it across several queries. Both queries go through one reader that picks the Feature constructor
 * by the number of result columns. The combined list marks available tables that also appear in
 * the published list and merges in their published details; XMLUtil turns the lists into XML
 * strings.
 */
package oracle.spatial.wfs.console;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.spatial.wfs.beans.Feature;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.io.FileHandler;
import oracle.spatial.wfs.xml.XMLUtil;
import oracle.spatial.ws.CacheLoader;

/**
 * Handler class that contains the business logic to list available tables, list
 * published Features and publish Features to the WFS service.
 * 
 * 
 */
public class FeatureHandler {

	private static final Logger logger = Logger.getLogger(FeatureHandler.class
			.getName());

	private FeatureHandler() {
		super();
	}

	public static ArrayList<Feature> getAvailableTablesAsList() {
		ArrayList<Feature> availableTables;
		OracleConnection con = null;

		try {
			con = DBUtil.getDBUserConnection();
			availableTables = getAvailableTablesAsList(con);
		} finally {
			DBUtil.close(con);
		}

		return availableTables;
	}

	public static ArrayList<Feature> getAvailableTablesAsList(OracleConnection con) {
		// SQL command to retrieve all available tables at user schema.
		String sql_getAvailableTables = "select user, "
				+ "g.table_name, "
				+ "g.srid, "
				+ "g.column_name, "
				+ "o.table_type "
				+ "from user_sdo_geom_metadata g, "
				+ "user_catalog o "
				+ "where g.table_name = o.table_name "
				+ "and instr(g.column_name, '.') = 0 "
				+ "and instr(g.column_name, '(') = 0 "
				+ "order by g.table_name";

		return queryFeaturesListFromDatabase(con, sql_getAvailableTables);
	}

	public static String getAvailableTables() {
		List<Feature> availableTables = getAvailableAndPublishedTablesAsList();
		return XMLUtil.getXMLStringFromFeatures(availableTables, "available_features");
	}

	public static List<Feature> getAvailableAndPublishedTablesAsList() {

		List<Feature> availableTables;
		OracleConnection con = null;

		try {

			con = DBUtil.getDBUserConnection();
			availableTables = getAvailableAndPublishedTablesAsList(con);

		} finally {
			DBUtil.close(con);
		}

		return availableTables;
	}

	public static List<Feature> getAvailableAndPublishedTablesAsList(
			OracleConnection con) {

		ArrayList<Feature> availableTables = getAvailableTablesAsList(con);

		ArrayList<Feature> publishedFeatures = getPublishedFeaturesAsList(con);

		// Sets the published features tables as published and get information
		// from published features as namespace alias and url.

		for (Feature feature : availableTables) {
			// contains and indexOf both rely on Feature.equals, so matching follows whatever that
			// equality compares; only the first equal published entry is merged.
			if (publishedFeatures.contains(feature)) {
				feature.setPublished(true);
				feature.merge(publishedFeatures.get(publishedFeatures
						.indexOf(feature)));
			}

		}

		return availableTables;
	}

	public static ArrayList<Feature> getPublishedFeaturesAsList() {
		ArrayList<Feature> publishedFeatures;

		OracleConnection con = null;
		try {
			con = DBUtil.getDBUserConnection();
			publishedFeatures = getPublishedFeaturesAsList(con);
		} finally {
			DBUtil.close(con);
		}

		return publishedFeatures;
	}

	public static ArrayList<Feature> getPublishedFeaturesAsList(OracleConnection con) {

		// These seven columns, in this order, select the published branch of
		// queryFeaturesListFromDatabase; adding or removing a column would make it return an empty
		// list.
		String sql_getTableNamespace = "select featureTypeId, featureTypeName, dataPointer,  "
				+ "namespacePrefix, "

				+ "PRIMARYSPATIALCOL, WFS_VERSION, namespaceURL from mdsys.WFS_FeatureType$ "
				+ "order  by featureTypeId";

		return queryFeaturesListFromDatabase(con, sql_getTableNamespace);

	}

	public static String getPublishedFeatures() {
		List<Feature> publishedFeatures = getPublishedFeaturesAsList();
		return XMLUtil.getXMLStringFromFeatures(publishedFeatures,
				"published_features");
	}

	/**
	 * Dispatches on the column count: five builds schema features, seven builds published
	 * features, and any other count returns an empty list. SQL errors are logged and rethrown as
	 * RuntimeException.
	 */
	private static ArrayList<Feature> queryFeaturesListFromDatabase(
			OracleConnection con, String sqlText) {

		ResultSet rs = null;
		ArrayList<Feature> features = new ArrayList<Feature>();

		try {

			rs = DBUtil.executeQuery(con, sqlText, null);

			// Getting metadata from result set.
			ResultSetMetaData rsmd = rs.getMetaData();
			int nbrOfColumns = rsmd.getColumnCount();

			if (nbrOfColumns == 5) {

				while (rs.next()) {

					String owner = rs.getString(1);
					String tableName = rs.getString(2);
					String srid = rs.getString(3);
					String geomColumn = rs.getString(4);
					String tableType = rs.getString(5);

					Feature feature = new Feature(owner, tableName, srid,
							geomColumn, tableType);

					// Rows equal under Feature.equals to one already read are dropped; the
					// seven-column branch keeps every row.
					if (!features.contains(feature)) {
						features.add(feature);
					}
				}
			} else if (nbrOfColumns == 7) {

				while (rs.next()) {

					String featureTypeId = rs.getString(1);
					String featureTypeName = rs.getString(2);
					String dataPointer = rs.getString(3);
					String namespacePrefix = rs.getString(4);
					String geomColumn = rs.getString(5);
					String wfsVersion = rs.getString(6);
					String namespaceURL = rs.getString(7);

					features.add(new Feature(featureTypeId, featureTypeName,
							dataPointer, namespacePrefix, geomColumn,
							wfsVersion, namespaceURL));

				}

			}

		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error querying database.", e);
			throw new RuntimeException("Error querying database.", e);
		} finally {
			// The statement is reached through the result set and closed, which under JDBC also
			// closes the result set; a failure here is only logged.
			try {
				// Getting Statement and Closing at current con pool
				// implementation
				rs.getStatement().close();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while closing result set.");
			}
		}

		return features;
	}

	/**
	 * PublishInfo parses the posted request. An action other than the two known ones does nothing
	 * and still returns SUCCESS.
	 */
	public static String handleFeature(String xmlRequest) {

		String outcome = "SUCCESS";
		PublishInfo publishInfo = new PublishInfo(xmlRequest);

		if ("PublishFeature".equals(publishInfo.getAction())) {
			outcome = publishFeature(publishInfo);
		} else if ("UnpublishFeature".equals(publishInfo.getAction())) {
			outcome = unpublishFeature(publishInfo);
		}

		return outcome;
	}

	private static String publishFeature(PublishInfo publishInfo) {

		String outcome = "SUCCESS";

		try {
			DBUtil.publishFeature(publishInfo);
		} catch (SQLException e) {
			// PUBLISH_FAIL is passed back unchanged and WFSConsole sends it to the client as the
			// outcome header.
			outcome = "PUBLISH_FAIL";
			logger.log(Level.INFO, "Error while publishing feature: ", e);
		}

		return outcome;
	}

	private static String unpublishFeature(PublishInfo publishInfo) {

		String outcome = "SUCCESS";

		try {

			DBUtil.unpublishFeature(publishInfo);

			// flush the cache for the unpublished Feature
			CacheLoader.getCacheManager().unloadFeature(publishInfo.getOwner(),
					publishInfo.getTableName(), publishInfo.getFeatureName(),
					publishInfo.getNamespaceURL(), true);

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Unload feature on WFS Admin Console:");
				logger.finest("Flushing the cache for the unpublished "
						+ "featureType on WFS Admin Console:"
						+ publishInfo.getOwner() + " "
						+ publishInfo.getTableName() + " "
						+ publishInfo.getFeatureName() + " "
						+ publishInfo.getNamespaceURL());
			}

		} catch (SQLException e) {
			outcome = "UNPUBLISH_FAIL";
			logger.log(Level.INFO, "Error while unpublishing feature: ", e);
		} catch (Exception e) {
			outcome = "UNPUBLISH_FAIL";
			logger.log(Level.INFO, "Error while unloading feature: ", e);
		}

		return outcome;
	}

	/**
	 * Builds the default description text from the namespace alias and URL, feature name, table
	 * name and SRID held in publishInfo.
	 */
	public static String getDefaultTableDescriptionFile(PublishInfo publishInfo) {

		return FileHandler.getDefaultDescriptionFile(
				publishInfo.getNamespaceAlias(), publishInfo.getNamespaceURL(),
				publishInfo.getFeatureName(), publishInfo.getTableName(),
				publishInfo.getSrid());
	}

}
