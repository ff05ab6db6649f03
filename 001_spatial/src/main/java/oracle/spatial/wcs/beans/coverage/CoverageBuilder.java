/*
 * Makes RectifiedGridCoverage objects from rows of MDSYS.SDO_WCS.describeCoverage.
 * getDescribeCoverage maps one row of an already positioned result set. getCoverage reads the rdt
 * and rasterId parameters of the returned mime type and describes that temporary raster on the
 * same connection. For GML it then keeps the BLOB and the connection; for other formats it frees
 * them and leaves GDAL to read the raster. Every coverage from getCoverage is marked for deletion.
 */
package oracle.spatial.wcs.beans.coverage;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage.SUBTYPE;
import oracle.spatial.wcs.util.DBUtil;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Builds coverages from what MDSYS.SDO_WCS returns.
 * <p>
 * A describeCoverage row has 20 columns, in the order of the RectifiedGridCoverage constructor:
 * coverage id, subtype, CRS URI, axis labels, axis uoms, X model min/max, X cell min/max, X offset
 * vector, Y (the same five), description, bands ("ids|names"), cell depth, raster data table and
 * raster id.
 * <p>
 * getCoverage leaves its result in a temporary raster and returns the mime type with the raster as
 * parameters ("application/gml+xml;rdt=T;rasterId=N") and, for GML, the raster's cells in the BLOB
 * (band-interleaved by pixel, big-endian). describeCoverage describes such a raster when given
 * "rdt,rasterId" as its id.
 */
public class CoverageBuilder {
	private static final String DESCRIBE = "SELECT * FROM TABLE(MDSYS.SDO_WCS.describeCoverage(?))";

	public static AbstractCoverage getDescribeCoverage(ResultSet rs) throws SQLException, OWSException {
		// All 20 columns are read as strings; the caller must already have moved rs to a row.
		String[] a = new String[20];
		for (int i = 0; i < a.length; i++)
			a[i] = rs.getString(i + 1);
		// The subtype column goes through SUBTYPE.valueOf, so an unknown name throws
		// IllegalArgumentException.
		return new RectifiedGridCoverage(SUBTYPE.valueOf(a[1]), a[0], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9],
				a[10], a[11], a[12], a[13], a[14], a[15], a[16], a[17], a[18], a[19]);
	}

	/**
	 * The coverage owns conn: release() frees the BLOB, drops the temporary raster and closes it.
	 * GML coverages stream the BLOB; other formats are read by GDAL from the temporary raster.
	 */
	public static AbstractCoverage getCoverage(String coverageId, String mimeType, Blob blob, Connection conn)
			throws SQLException, OWSException {
		String rdt = null, rasterId = null;
		// E.g. "application/gml+xml;rdt=T;rasterId=7" leaves the type in parts[0], with rdt T and
		// rasterId 7; other keys are ignored.
		String[] parts = mimeType.split(";");
		for (int i = 1; i < parts.length; i++) {
			// The limit of 2 keeps any '=' inside a value.
			String[] kv = parts[i].trim().split("=", 2);
			if (kv[0].equalsIgnoreCase("rdt"))
				rdt = kv[1];
			else if (kv[0].equalsIgnoreCase("rasterId"))
				rasterId = kv[1];
		}
		String[] a = new String[20];
		PreparedStatement ps = conn.prepareStatement(DESCRIBE);
		ResultSet rs = null;
		try {
			// The id goes in as a one-element SDO_STRING2_ARRAY, in the "rdt,rasterId" form
			// describeCoverage accepts.
			ps.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("SDO_STRING2_ARRAY", conn), conn,
					new String[] { rdt + "," + rasterId }));
			rs = ps.executeQuery();
			// No row means the temporary raster was not found, and this is reported as a
			// SQLException to the caller.
			if (!rs.next())
				throw new SQLException("temporary raster " + rdt + "," + rasterId + " not found");
			for (int i = 0; i < a.length; i++)
				a[i] = rs.getString(i + 1);
		} finally {
			// The result set and statement are closed even on failure, but conn is not, since the
			// coverage may still need it.
			DBUtil.close(rs);
			DBUtil.close(ps);
		}
		RectifiedGridCoverage coverage;
		// The type before the first ';' decides, compared ignoring case.
		if (parts[0].trim().equalsIgnoreCase("application/gml+xml")) {
			// coverageId replaces column 0, and columns 18 and 19 are not passed; the GML coverage
			// instead gets the BLOB, the connection and the raster id.
			coverage = new RectifiedGridCoverage(SUBTYPE.valueOf(a[1]), coverageId, a[2], a[3], a[4], a[5], a[6], a[7],
					a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], a[16], a[17], blob, conn, rasterId);
		} else {
			// For other formats the BLOB is freed and the connection closed at once; GDAL reads
			// the raster by rdt and rasterId alone.
			if (blob != null)
				blob.free();
			DBUtil.close(conn);
			coverage = new RectifiedGridCoverage(SUBTYPE.valueOf(a[1]), coverageId, a[2], a[3], a[4], a[5], a[6], a[7],
					a[8], a[9], a[10], a[11], a[12], a[13], a[14], a[15], a[16], a[17], rdt, rasterId);
		}
		// Every coverage built here is over a temporary raster, so release must drop it.
		coverage.delete = true;
		return coverage;
	}
}
