/*
 * Attaches column descriptions to every available spatial table, starting from the combined
 * available-and-published list from FeatureHandler on a single connection. For each table it reads
 * result-set metadata for owner.table and stores one row per column holding the name, a NOT NULL
 * marker, and the type with its precision. A table whose metadata can't be read is logged, keeps
 * no metadata and stays in the list.
 */
package oracle.spatial.wfs.console;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.spatial.wfs.beans.Feature;
import oracle.spatial.wfs.db.DBUtil;
import oracle.spatial.wfs.xml.XMLUtil;

public class MetaDataHandler {

	private static final Logger logger = Logger.getLogger(MetaDataHandler.class
			.getName());

	private MetaDataHandler() {
		super();
	}

	public static List<Feature> getDatabaseTablesMetaDataList() {
		List<Feature> availableMetaDataTables;

		OracleConnection con = null;
		try {
			con = DBUtil.getDBUserConnection();
			// The connection opened here is shared by the feature queries and every per-table
			// metadata lookup, then closed once.
			availableMetaDataTables = getDatabaseTablesMetaDataList(con);
		} finally {
			DBUtil.close(con);
		}

		return availableMetaDataTables;
	}

	public static String getDatabaseTablesMetaData() {
		List<Feature> results = getDatabaseTablesMetaDataList();
		return XMLUtil.getXMLStringFromMetaData(results);
	}

	public static List<Feature> getDatabaseTablesMetaDataList(
			OracleConnection con) {

		List<Feature> availableTables = FeatureHandler
				.getAvailableAndPublishedTablesAsList(con);

		// retrieve the metadata info for each available table.
		for (Feature feature : availableTables) {

			ResultSetMetaData rsmd = null;

			// get current feature metadata information.
			try {
				rsmd = DBUtil
						.getMetaData(
								con,
								feature.getTableOwner() + "."
										+ feature.getTableName());
			} catch (SQLException e) {
				logger.log(Level.SEVERE,
						"Error while retrieving metadata information: ", e);
			}

			if (rsmd != null) {

				String[][] metaData;

				try {
					// JDBC column indexes start at 1 while the array starts at 0, hence the write
					// to metaData[i - 1].
					metaData = new String[rsmd.getColumnCount()][];

					for (int i = 1; i <= rsmd.getColumnCount(); i++) {

						int precision = rsmd.getPrecision(i);
						// A NUMBER column with precision 10 gives "NUMBER(10)"; precision 0 adds
						// nothing after the type name.
						String precisionStr = (precision > 0) ? "(" + precision
								+ ")" : "";

						String[] tableColumnTypes = new String[] {
								rsmd.getColumnName(i),
								(rsmd.isNullable(i) == ResultSetMetaData.columnNoNulls) ? "NOT NULL" : "",
								rsmd.getColumnTypeName(i) + precisionStr };

						metaData[i - 1] = tableColumnTypes;
					}

					feature.setMetaData(metaData);

				} catch (SQLException e) {
					logger.log(Level.SEVERE, "Error setting metadata information!", e);
				}
			}

		}

		return availableTables;
	}

}
