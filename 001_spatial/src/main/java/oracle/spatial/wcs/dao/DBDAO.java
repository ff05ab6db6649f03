/*
 * Runs the service's database work, one query or stored procedure per operation of the access
 * interface. Each method takes an admin connection from DBUtil, binds its inputs, and reads the
 * results into coverage beans or the capabilities metadata. getCoverage is the only method that
 * keeps its connection open on success, passing it to the coverage built from the returned BLOB;
 * the other methods close theirs in finally blocks whatever happens. Errors become OWSException
 * through ExceptionHandler, except in deleteTemporaryRaster, which only logs them.
 */
package oracle.spatial.wcs.dao;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.CapabilitiesCoverage;
import oracle.spatial.wcs.beans.coverage.CoverageBuilder;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.SessionBasedLogging;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * 
 *         DBMS dependent class to execute the queries for the various APIs
 */
public class DBDAO implements DAOInterface {

	private static final Logger logger = Logger.getLogger(DBDAO.class.getName());

	// Different prepared statements
	// SQL statement for describe coverage
	private static final String DESCRIBE_COVERAGES = "SELECT * FROM TABLE(MDSYS.SDO_WCS.describeCoverage(?))";
	// SQL statement for get coverage
	private static final String GET_COVERAGE = "{CALL MDSYS.SDO_WCS.getCoverage(?,?,?,?,?,?,?)}";
	// SQL statement for getting all the coverages for capabilities
	private static final String COVERAGES_FOR_CAPABILITIES = "SELECT * FROM TABLE(MDSYS.SDO_WCS.getCapabilities)";
	// SQL statement for deleting the temp raster
	private static final String DELETE_TEMP_GEORASTER = "{CALL MDSYS.SDO_WCS.deleteTempGeoraster(?)}";
	// SQL statement for getting the supported CRS
	private static final String SUPPORTED_CRS = "SELECT SRID FROM SDO_COORD_REF_SYS WHERE COORD_REF_SYS_KIND = 'PROJECTED' OR COORD_REF_SYS_KIND = 'GEOGRAPHIC2D' ORDER BY SRID";

	// VARRAY defined in database
	private static final String STRING_ARRAY = "SDO_STRING2_ARRAY";

	/**
	 * Runs the capabilities table function again on every call, so the list reflects the database
	 * at request time.
	 */
	@Override
	public AbstractCoverage[] getCoveragesForCapabilities() throws OWSException {
		List<AbstractCoverage> coverages = new ArrayList<AbstractCoverage>();

		// Connection creation
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = DBUtil.getInstance().getAdminConnection();
			statement = connection.createStatement();
			// Execute SQL statement
			resultSet = statement.executeQuery(COVERAGES_FOR_CAPABILITIES);

			while (resultSet.next()) {
				// Each row gives one CapabilitiesCoverage built from its first two columns, in the
				// order the rows are returned.
				coverages.add(new CapabilitiesCoverage(resultSet.getString(1), resultSet.getString(2)));
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error discovering coverages ", e);
			// GetCapabilities then answers an exception report, not a partial coverage list.
			throw ExceptionHandler.generateException(e);
		} finally {
			// Closed in reverse order of opening; the finally block runs on success and on
			// failure, so the connection is given back either way.
			DBUtil.close(resultSet);
			DBUtil.close(statement);
			DBUtil.close(connection);
		}
		// The array is empty when there are no rows.
		return coverages.toArray(new AbstractCoverage[coverages.size()]);
	}

	@Override
	public AbstractCoverage getCoverage(String coverageId, String format, String subset, String scaleFactor, String rangefield)
			throws OWSException {
		// Logs the five inputs joined by single spaces; an absent input shows as the text null.
		SessionBasedLogging.log(coverageId + ' ' + format + ' ' + subset + ' ' + scaleFactor + ' ' + rangefield);
		// Connection creation
		Connection connection = null;
		CallableStatement callableStatement = null;
		String mimeType = null;
		Blob coverageBLOB = null;
		try {
			connection = DBUtil.getInstance().getAdminConnection();
			callableStatement = connection.prepareCall(GET_COVERAGE);
			// Define input parameters
			callableStatement.setString(1, format);
			callableStatement.setString(2, coverageId);
			callableStatement.setString(3, subset);
			callableStatement.setString(4, scaleFactor);
			callableStatement.setString(5, rangefield);
			// Define output parameters
			callableStatement.registerOutParameter(6, Types.VARCHAR);
			callableStatement.registerOutParameter(7, Types.BLOB);
			// execute
			callableStatement.execute();
			// Get the output values
			mimeType = callableStatement.getString(6);
			coverageBLOB = callableStatement.getBlob(7);
			SessionBasedLogging.log(mimeType);
			// The connection stays open for the coverage built from the BLOB
			return CoverageBuilder.getCoverage(coverageId, mimeType, coverageBLOB, connection);
		} catch (SQLException e) {
			// The connection is closed only on this failure path, because on success it is handed
			// to the returned coverage.
			DBUtil.close(connection);
			throw ExceptionHandler.generateException(e);
		} finally {
			// The statement is closed on both paths, while the connection may stay open.
			DBUtil.close(callableStatement);
		}
	}

	@Override
	public AbstractCoverage[] describeCoverages(String[] coverageIds) throws OWSException {
		// Rejects a null or empty id list before any connection is taken, so such a request never
		// reaches the database.
		if (coverageIds == null || coverageIds.length == 0) {
			throw new OWSException();
		}

		List<AbstractCoverage> coverages = new ArrayList<AbstractCoverage>();

		// Connection creation
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet resultSet = null;

		try {
			connection = DBUtil.getInstance().getAdminConnection();

			// Get ARRAY Descriptor
			ArrayDescriptor arrayDescriptor = ArrayDescriptor.createDescriptor(STRING_ARRAY, connection);

			// Populate and Create ARRAY to be used as IN Parameter
			ARRAY array = new ARRAY(arrayDescriptor, connection, coverageIds);

			// The SDO_STRING2_ARRAY value built from the ids is the single bind of the table
			// function, so every id goes in one query.
			prepareStatement = connection.prepareStatement(DESCRIBE_COVERAGES);

			// Set the IN parameter
			prepareStatement.setArray(1, array);

			resultSet = prepareStatement.executeQuery();

			while (resultSet.next()) {
				// One coverage per returned row; the result has as many entries as there are rows,
				// which need not match the number of ids asked for.
				coverages.add(CoverageBuilder.getDescribeCoverage(resultSet));
			}
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "Error Describing Coverage", e);
			throw ExceptionHandler.generateException(e);
		} finally {
			DBUtil.close(resultSet);
			DBUtil.close(prepareStatement);
			DBUtil.close(connection);
		}
		// Empty when the query returns no rows.
		return coverages.toArray(new AbstractCoverage[coverages.size()]);
	}

	@Override
	public void deleteTemporaryRaster(String rasterId) {
		Connection connection = null;
		CallableStatement callableStatement = null;
		// Any error, including a rasterId that Integer.parseInt rejects, is only logged, so the
		// caller never sees a failure from this step.
		try {
			connection = DBUtil.getInstance().getAdminConnection();
			callableStatement = connection.prepareCall(DELETE_TEMP_GEORASTER);
			// set the in parameter
			callableStatement.setInt(1, Integer.parseInt(rasterId));
			// execute
			callableStatement.execute();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Deleting Temporary Georaster" + rasterId, e);
		} finally {
			DBUtil.close(callableStatement);
			DBUtil.close(connection);
		}
	}
	
	@Override
	public void addSupportedCRS(GetCapabilitiesResponseV200.ServiceMetadata serviceMetadata) throws OWSException {
		// Connection creation
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = DBUtil.getInstance().getAdminConnection();
			statement = connection.createStatement();
			// Execute SQL statement
			resultSet = statement.executeQuery(SUPPORTED_CRS);
			while (resultSet.next()) {
				// Each SRID is appended to the EPSG prefix, for example SRID 4326 gives an entry
				// ending in EPSG/0/4326; the ORDER BY keeps the entries in ascending SRID order.
				serviceMetadata.addCrsSupported("http://www.opengis.net/def/crs/EPSG/0/" + resultSet.getString(1));
			}
		} catch (Exception e) {
			logger.log(Level.FINEST, "Error discovering supported CRS", e);
			// Any error, SQL or not, becomes an OWSException, and the CRS entries added before the
			// failure stay in serviceMetadata.
			throw ExceptionHandler.generateException(e);
		} finally {
			DBUtil.close(resultSet);
			DBUtil.close(statement);
			DBUtil.close(connection);
		}
	}
}
