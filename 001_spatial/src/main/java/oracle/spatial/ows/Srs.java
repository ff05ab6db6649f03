/*
 * Checks the srsName attribute of a geometry element against the coordinate systems registered in
 * the database. validateSrs reads the attribute and checks its prefix. It takes the numeric code
 * from either a "PREFIX:code" form or a URN form ending in an EPSG code, then hands it to
 * validateSRID for the catalog lookup. Every rejected name is reported through
 * WFSProcessor.throwWFSException with code WFS-1034.
 */
package oracle.spatial.ows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.ws.Util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Srs {

	static Logger logger  = Logger.getLogger(Srs.class.getPackage().getName() +
			".Srs");

	/** 
	 * This method is used to validate a String value
	 * to see if this is a valid SRS id
	 */
	/*
	Input: geomNode: The geometry property element carrying the srsName attribute
	        conn: Database JDBC Connection
	Output:
	       validity: validity[0] is set to "TRUE" or "FALSE"
	       	     exception: If not a valid srs id, WFSException is thrown
	 */
	public static void validateSrs(Node geomNode, Connection conn, 
			String[] validity)
	throws WFSException, Exception
	{
		
		// Starting at "TRUE" means a geometry with no srsName, or an empty one, returns at once
		// and counts as valid without any database lookup.
		validity[0] = "TRUE";

		NamedNodeMap attrs = geomNode.getAttributes();
		String srsName= "";
		
		Node attr;
		for (int j = 0; j < attrs.getLength(); j++) {
			attr = attrs.item(j);
			if (attr.getNodeName().equals(
					"srsName") ) {
				srsName = attr.getNodeValue();
			}
		}
		logger.finest("srsName in checkSrsName: " + srsName);
		if (srsName.equals("") || srsName == null) {
			return;
		}

		int srid = 0;
		String sridValidity = null;

		try {

			// normalize drops everything up to the first colon, so "EPSG:4326" becomes "4326" and
			// can be parsed directly below.
			String srsNameSt = normalize(srsName);
			String srsPrefix = null;   

			try {
				// A name with no colon makes substring(0, -1) throw, and that is reported as
				// WFS-1034.
				srsPrefix = srsName.substring(0, srsName.indexOf(":"));
			} catch (Exception ex) {
				WFSProcessor.throwWFSException("", "WFS-1034", null);
			}

			logger.finest("Srs.validateSrs srsNameSt: " + srsPrefix);
			// Only the SDO, EPSG and URN prefixes are accepted, compared ignoring case.
			if ( !((srsPrefix.equalsIgnoreCase("SDO")) || (srsPrefix.equalsIgnoreCase("EPSG")) || (srsPrefix.equalsIgnoreCase("URN")))){
				WFSProcessor.throwWFSException("", "WFS-1034", null);
			}else{
				try{
					srid = Integer.parseInt(srsNameSt);
					// Set to "FALSE" so the array reads FALSE if the validateSRID lookup below
					// throws; a successful lookup overwrites it.
					validity[0] = "FALSE";
				} catch (Exception ex) {
					try{
						// For URN forms the code after the last colon following "EPSG" is used.
						// For example, "urn:ogc:def:crs:EPSG::4326" normalizes to
						// "ogc:def:crs:EPSG::4326", tmpSt becomes "EPSG::4326", and the loop
						// strips one colon at a time until "4326" parses. A name with no "EPSG"
						// makes substring(-1) throw; "EPSG" with no colon after it leaves srid at
						// 0.
						String tmpSt = srsNameSt.substring(srsNameSt.indexOf("EPSG"));

						while (tmpSt.indexOf(":") != -1) {
							tmpSt = tmpSt.substring(tmpSt.indexOf(":") + 1);
							if ((tmpSt.indexOf(":")) == -1) {
								srid = Integer.valueOf(tmpSt).intValue();
							}
						}
					}catch (Exception ex1) {				
						WFSProcessor.throwWFSException("", "WFS-1034", null);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure inside the block, including the WFS-1034 raised by the inner handlers,
			// ends up here as WFS-1034.
			WFSProcessor.throwWFSException("", "WFS-1034", null);
		}

		sridValidity = validateSRID(srid, conn);
		validity[0] = sridValidity;
		logger.finest("Srs.validateSrs sridValidity: " + sridValidity);
	}

	/**
	 * Returns "TRUE" only when MDSYS.SDO_COORD_REF_SYS has a row for srid whose IS_VALID equals
	 * WFSConstants.TRUE, ignoring case. A missing row, any other value or an SQLException is
	 * reported as WFS-1034.
	 */
	public static String validateSRID(int srid, Connection conn)
	throws WFSException, Exception {

		String valid = null;

		logger.finest("srid in checkSrsName: " + srid);

		// make db call to check whether the EPSG code requested
		// is available in the Well Known Store
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = 
				"select IS_VALID from MDSYS.SDO_COORD_REF_SYS where SRID = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1,srid);
			logger.finest("DB Command in checksrsName: " + sql);
			logger.finest("Parameter 1 : " + srid);
			rs = stmt.executeQuery();

			if (rs.next())
				valid = rs.getString(1);

		} catch (SQLException se) { 
			WFSProcessor.throwWFSException("", "WFS-1034", null);
		} finally {
			// Closes the result set and statement whether the query succeeded or failed.
			Util.close(rs, stmt);
		}


		if (valid == null)
			WFSProcessor.throwWFSException("", "WFS-1034", null);
		if (valid.equalsIgnoreCase(WFSConstants.TRUE) == false)
			WFSProcessor.throwWFSException("", "WFS-1034", null);

		return "TRUE";
	}

	protected static String normalize (String srsName) {
		if (srsName == null)
			return null;
		// A name without a colon comes back unchanged, so "4326" stays "4326".
		if (srsName.indexOf(":") < 0)
			return srsName;
		return srsName.substring(srsName.indexOf(":")+1);
	}

}
