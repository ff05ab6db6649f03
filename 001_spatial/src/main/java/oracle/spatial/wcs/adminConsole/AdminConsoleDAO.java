/*
 * Lists GeoRaster objects and publishes or unpublishes them as WCS coverages. Every public method
 * is static and follows the same pattern: take an admin connection from DBUtil, run one query or
 * PL/SQL block, then close the result set, statement and connection in a finally block. The
 * listing methods stream comma-separated rows to a servlet writer. The publish and unpublish
 * methods catch and log every exception and return a status text instead. No state is shared
 * beyond the logger and the SQL constants, so no call order is needed.
 */
package oracle.spatial.wcs.adminConsole;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;

/**
 * Contains all the functions used to access the database.
 */
public class AdminConsoleDAO {

	private final static Logger logger = Logger.getLogger(AdminConsoleDAO.class.getName()); 
	/**
	 * SDO_WCS Statements
	 */
	
	public final static String GET_ALL_GEORASTER_COLUMNS = "SELECT DISTINCT OWNER, TABLE_NAME, COLUMN_NAME FROM ALL_SDO_GEOR_SYSDATA";
	
	/**
	 * Used by publishGeoRasterTable as a precondition: a count of zero means the owner, table and
	 * column name no GeoRaster column.
	 */
	public final static String VALIDATE_PUBLISH_PARAMETERS = "SELECT count(*) FROM ALL_SDO_GEOR_SYSDATA WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?";	
	
	public final static String CALL_PUBLISH_COVERAGE = "{call MDSYS.SDO_WCS.publishCoverage(?,?,?)}";
	
	/**
	 * Unpublishes every coverage recorded for the column, one at a time; when none match, the loop
	 * runs zero times and no error is raised.
	 */
	public static final String CALL_UNPUBLISH_TABLER = "BEGIN FOR i IN (SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?) LOOP MDSYS.SDO_WCS.unpublishCoverage(i.COVERAGE_ID); END LOOP;END;";
	
	public final static String CALL_UNPUBLISH_COVERAGE = "{call MDSYS.SDO_WCS.unpublishCoverage(?)}";
	
	public final static String GET_PUBLISHED_COVERAGES = "SELECT COVERAGE_ID, COVERAGE_OWNER, TABLE_NAME, COLUMN_NAME, DATA_ID, DATA_TABLE FROM SDO_WCS_COVERAGE";
	
	/**
	 * The outer join keeps every GeoRaster, with COVERAGE_ID null when it has no coverage.
	 */
	public final static String LIST_GEORASTER = "SELECT C.COVERAGE_ID, A.OWNER, A.TABLE_NAME, A.COLUMN_NAME, A.RASTER_ID, A.RDT_TABLE_NAME FROM ALL_SDO_GEOR_SYSDATA A LEFT OUTER JOIN SDO_WCS_COVERAGE C ON A.OWNER = C.COVERAGE_OWNER AND A.TABLE_NAME = C.TABLE_NAME AND A.COLUMN_NAME=C.COLUMN_NAME AND A.RASTER_ID = C.DATA_ID AND A.RDT_TABLE_NAME=C.DATA_TABLE ";

	/**
	 * Same join, but only the rows whose COVERAGE_ID is null, that is the GeoRasters without a
	 * coverage.
	 */
	public final static String LIST_NOT_PUBLISHED_GEORASTER = "SELECT C.COVERAGE_ID, A.OWNER, A.TABLE_NAME, A.COLUMN_NAME, A.RASTER_ID, A.RDT_TABLE_NAME FROM ALL_SDO_GEOR_SYSDATA A LEFT OUTER JOIN SDO_WCS_COVERAGE C ON A.OWNER = C.COVERAGE_OWNER AND A.TABLE_NAME = C.TABLE_NAME AND A.COLUMN_NAME=C.COLUMN_NAME AND A.RASTER_ID = C.DATA_ID AND A.RDT_TABLE_NAME=C.DATA_TABLE  WHERE C.COVERAGE_ID IS NULL";

	/**
	 * Bind positions in text order: 1 column, 2 raster data table, 3 raster id as text, 4 owner, 5
	 * table, 6 out coverage ID. Names pass through DBMS_ASSERT.ENQUOTE_NAME before the dynamic
	 * SELECT, while RDT and RID go in as USING binds. A non-numeric id makes TO_NUMBER raise, and
	 * the final SELECT INTO raises unless exactly one coverage matches.
	 */
	private final static String PUBLISH_GEORASTER = 
					"DECLARE\n"
					+ "GEOR SDO_GEORASTER;\n"
					+ "COL VARCHAR2(130);\n"
					+ "RDT VARCHAR2(130);\n"
					+ "RID NUMBER;\n"
					+ "RIDCHAR VARCHAR2(10);\n" 					
					+ "BEGIN\n"	
					+ "COL := DBMS_ASSERT.ENQUOTE_NAME(?);\n"
					+ "RDT := ?;\n"
					+ "RIDCHAR := ?;\n"
					+ "RID := TO_NUMBER(RIDCHAR);\n"
					+ "EXECUTE IMMEDIATE 'SELECT ' || COL ||' FROM '|| DBMS_ASSERT.ENQUOTE_NAME(?)||'.'||DBMS_ASSERT.ENQUOTE_NAME(?)||' R WHERE R.'||COL||'.RASTERDATATABLE = :1 AND R.'|| COL || '.RASTERID = :2' INTO GEOR USING RDT, RID;\n"
					+ "MDSYS.SDO_WCS.publishCoverage(GEOR,'FALSE');\n"
					+ "SELECT COVERAGE_ID INTO ? FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = RDT AND DATA_ID = RID;\n"
					+ "END;";
	
	/**
	 * The tokens :1 (column), :2 (table) and :3 (WHERE clause) are replaced as text in Java and
	 * are not binds. The remaining ? marks are, in order: the action, any WHERE-clause texts, and
	 * the out count. Each row runs in its own block whose handler ignores any error, so a failing
	 * row is skipped and not counted.
	 */
	private final static String PUBLISH_UNPUBLISH_BY_QUERY = 
					"DECLARE\n"
					+ "publishedCount NUMBER;\n"
					+ "coverageID VARCHAR2(4000);\n"
					+ "publishAction VARCHAR2(20);\n"
					+ "BEGIN\n"
					+ "publishedCount := 0;\n"
					+ "publishAction := ?;\n"
					+ "FOR i IN (SELECT :1 FROM :2 WHERE :3)\n"
					+ "LOOP\n"
					+ "BEGIN\n"
					+ "  IF publishAction = 'publish' THEN\n"
					+ "    MDSYS.SDO_WCS.publishCoverage(i.:1);\n"
					+ "  ELSE\n"
					+ "    SELECT COVERAGE_ID INTO coverageID FROM SDO_WCS_COVERAGE WHERE DATA_ID=i.:1.RASTERID AND DATA_TABLE=i.:1.RASTERDATATABLE;\n"
					+ "    MDSYS.SDO_WCS.unpublishCoverage(coverageID);\n"
					+ "  END IF;\n"
					+ "  publishedCount := publishedCount + 1;\n"
					+ "EXCEPTION WHEN OTHERS THEN NULL;\n"
					+ "END;\n"
					+ "END LOOP;\n"
					+ "? := publishedCount;\n"
					+ "END;";
	
	/**
	 * Returns the list of GeoRaster columns
	 * @return owner, table and column name of each GeoRaster column
	 * @throws IllegalStateException when the columns cannot be read
	 */
	public static List<String[]> getGeoRasterTables() {
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			// Any failure, from connecting through reading, is rethrown as IllegalStateException;
			// a table with no GeoRaster columns gives an empty list.
			conn = DBUtil.getInstance().getAdminConnection();
			prep = conn.prepareStatement(GET_ALL_GEORASTER_COLUMNS);
			rs = prep.executeQuery();
			
			List<String[]> result = new LinkedList<String[]>();
			while (rs.next()) {
				String owner = rs.getString(1);
				String table = rs.getString(2);
				String column = rs.getString(3);
				
				result.add( new String[] { owner, table, column } );
			}
			
			return result;
		}
		catch (Exception e) {
			throw new IllegalStateException("Error discover GeoRaster", e);
		}
		finally {			
			DBUtil.close(rs);
			DBUtil.close(prep);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Publish all GeoRaster of the given column.
	 * @param scheme Schema name.
	 * @param table Table name.
	 * @param column Column name.
	 */
	public static String publishGeoRasterTable(String scheme, String table, String column) {
		
		Connection conn = null;
		ResultSet rs = null;
		// Stays the error text unless both validation and the publish call finish, so callers tell
		// the outcome apart only by the message.
		String msg = "Error when publish coverage";
		try {
			conn = DBUtil.getInstance().getAdminConnection();
			
			//Validate parameters
			PreparedStatement prep = null;
			try {
				prep = conn.prepareStatement(VALIDATE_PUBLISH_PARAMETERS);
				prep.setString(1, scheme);
				prep.setString(2, table);
				prep.setString(3, column);
				
				rs = prep.executeQuery();
				// count(*) always returns exactly one row, so next() needs no check.
				rs.next();
				
				int count = rs.getInt(1);
				
				// The exception jumps to the outer catch, which skips the publish call and leaves
				// msg as the error text.
				if(count == 0) {
					logger.log(Level.SEVERE, "validatePublishParameters error, expected > 0, found " + count);
					throw new IllegalStateException();
				}
			}
			finally {
				DBUtil.close(rs);
				DBUtil.close(prep);
			}
			
			CallableStatement call = null;
			try {
				call = conn.prepareCall(CALL_PUBLISH_COVERAGE);
				call.setString(1, scheme);
				call.setString(2, table);
				call.setString(3, column);
				
				// Publishes the whole column by owner, table and column through the three-argument
				// publishCoverage.
				call.executeUpdate();
			}
			finally {
				DBUtil.close(call);
			}
			
			msg = "Publish Coverage completed.";
		}
		catch (Exception e) {			
			logger.log(Level.SEVERE, "Error Publish Coverage", e);
		}
		finally {
			DBUtil.close(conn);
		}
		
		return msg;
	}
	
	
	/**
	 * Unlike publishing, there is no validation step: a column with no coverages still returns the
	 * completed message.
	 */
	public static String unpublishGeoRasterTable(String scheme, String table, String column) {
		Connection conn = null;
		String msg = "Error when unpublish coverage";
		try {	
			conn = DBUtil.getInstance().getAdminConnection();
			
			CallableStatement call = null;
			try {
				call = conn.prepareCall(CALL_UNPUBLISH_TABLER);
				call.setString(1, scheme);
				call.setString(2, table);
				call.setString(3, column);
				call.executeUpdate();
			}
			finally {
				DBUtil.close(call);
			}
			
			msg = "Unpublish Coverage completed.";
		}
		catch (Exception e) {			
			logger.log(Level.SEVERE, "Error on Unpublish Coverage", e);
		}
		finally {
			DBUtil.close(conn);
		}
		
		return msg;
	}
	
	// Only letters, digits and a small set of SQL operator characters are accepted
	private static boolean validSQLClause(String expression){
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if ((!Character.isLetterOrDigit(c))){
				switch (c){
					case '=':
					case '>':
					case '<':
					case '%':
					case '_':
					case ' ':
					case '(':
					case ')':
					case '-':
					case '+':
					case '*':
					case '/':
					case '.':
					case '\'':
					case '"':                    
						break;
					default:
						return false;
				}
			}
		}
		return true;
	}
	
	// Words a WHERE clause keeps as they are; any other name is a column
	private static final List<String> WHERE_KEYWORDS = Arrays.asList("AND", "OR", "NOT", "LIKE", "IS", "NULL", "BETWEEN", "IN");
	// One item of a WHERE clause: a text in quotes, a number, a name or an operator
	private static final Pattern WHERE_ITEM = Pattern.compile("\\G\\s*(?:'((?:[^']|'')*)'|([0-9]+(?:\\.[0-9]+)?)|([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")|(<>|<=|>=|[=<>()+*/-]))\\s*");
	
	/**
	 * The WHERE clause with its column names quoted and its texts as binds, added to values.
	 * A name followed by "(", a function call, is refused.
	 */
	private static String bindWhereClause(Connection conn, String whereClause, List<String> values) throws SQLException {
		// Trace: "NAME = 'O''Brien' AND ID > 5" becomes the quoted NAME, "= ?", "AND", the quoted
		// ID, then "> 5", and values gains "O'Brien". Keywords and operators are uppercased, and
		// numbers are copied as written.
		StringBuilder sql = new StringBuilder();
		Matcher m = WHERE_ITEM.matcher(whereClause);
		// True when the previous item was a non-keyword name, so "F(" is refused while "IN (" is
		// kept, since IN is a keyword.
		boolean column = false;
		int end = 0;
		// Stops once all text is consumed, or when the next characters match no item.
		while (end < whereClause.length() && m.find()) {
			end = m.end();
			// A keyword in any case counts as a keyword and not a column name, so "and" is written
			// as "AND".
			String name = m.group(3) == null || WHERE_KEYWORDS.contains(m.group(3).toUpperCase()) ? null : m.group(3);
			if (m.group(1) != null) {
				values.add(m.group(1).replace("''", "'"));
				sql.append("? ");
			} else if (name != null) {
				sql.append(oracle.spatial.util.Util.enquoteColumnName(conn, name)).append(' ');
			} else if (column && "(".equals(m.group(4))) {
				throw new IllegalArgumentException("function call in WHERE clause");
			} else {
				sql.append(m.group().trim().toUpperCase()).append(' ');
			}
			column = name != null;
		}
		// Example: "A % B" passes validSQLClause, but '%' outside quotes matches no item, so
		// matching stops early and the clause is refused here.
		if (end < whereClause.length())
			throw new IllegalArgumentException("invalid WHERE clause");
		return sql.toString().trim();
	}
	
	/**
	 * Publish or Unpublish the GeoRasters by the given WHERE clause.
	 * @param column GeoRaster column name.
	 * @param table Table name.
	 * @param whereClause WHERE clause
	 * @param publish  Publish flag
	 */
	public static String publishByQuery(String column, String table, String whereClause, boolean publish) {
		Connection conn = null;
		String msg = "Error during publish coverage";
		try {
			// The default "1=1" comes out of bindWhereClause as "1 = 1", which selects every row.
			if ( Util.isEmpty(whereClause) )
				whereClause = "1=1";
			// Checked before any connection is opened; the exception is caught below and msg stays
			// the error text.
			if ( Util.isEmpty(column) || Util.isEmpty(table) || !validSQLClause(table) || !validSQLClause(whereClause) )
				throw new IllegalArgumentException();
			
			conn = DBUtil.getInstance().getAdminConnection();		
			
			CallableStatement call = null;
			try {			
				// Filled from the last placeholder to the first, so that a column name holding ":2" or ":3" is not filled again
				List<String> values = new ArrayList<String>();
				String stmtStr = PUBLISH_UNPUBLISH_BY_QUERY;
				// values is filled in the order the texts appear, matching the order of the ?
				// marks that follow the action mark.
				stmtStr = stmtStr.replace(":3", bindWhereClause(conn, whereClause, values));
				stmtStr = stmtStr.replace(":2", oracle.spatial.util.Util.enquoteTableName(conn, table));
				stmtStr = stmtStr.replace(":1", oracle.spatial.util.Util.enquoteColumnName(conn, column));
				
				call = conn.prepareCall(stmtStr);
				call.setString(1, (publish ? "publish" : "unpublish") );
				// With two texts, they bind to indexes 2 and 3 and the out count registers at 4.
				for (int i = 0; i < values.size(); i++)
					call.setString(2 + i, values.get(i));
				call.registerOutParameter(2 + values.size(), Types.NUMERIC);
				
				call.executeUpdate();
				
				// Counts only the rows whose publish or unpublish did not raise.
				int count = call.getInt(2 + values.size());
				
				msg = count + " GeoRasters " + (publish ? "published" : "unpublished") + " successfully.";
			}
			finally {
				DBUtil.close(call);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error during publish coverage", e);
		}
		finally {
			DBUtil.close(conn);	
		}
		return msg;
	}
	
	/**
	 * Writes one comma-separated line per coverage, and a null column prints as "null". On error
	 * it logs at FINEST and stops, and any lines already written stay written.
	 */
	public static void getPublishedCoverages(AdminConsoleServlet.Writer writer){
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getInstance().getAdminConnection();			
			stm = conn.createStatement();
			rs = stm.executeQuery(GET_PUBLISHED_COVERAGES);
			
			while (rs.next()) {							
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "\n");
			}
		}
		catch (Exception e) {
			logger.log(Level.FINEST, "Error discover Coverages", e);
		}
		finally {
			DBUtil.close(rs);
			DBUtil.close(stm);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * Unpublishes a single coverage by its ID and reports the outcome as text, as the table-level
	 * methods do.
	 */
	public static String unpublishCoverage(String coverageID){
		Connection conn = null;
		CallableStatement call = null;
		String msg = "Error unpublishing coverage";
		try {
			conn = DBUtil.getInstance().getAdminConnection();
			
			call = conn.prepareCall(CALL_UNPUBLISH_COVERAGE);
			call.setString(1, coverageID);
			call.executeUpdate();
			
			msg = "Unpublish coverage completed";
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error Unpublish Coverage", e);
		}
		finally {			
			DBUtil.close(call);
			DBUtil.close(conn);
		}
		
		return msg;
	}

	/**
	 * The first field is the coverage ID, or "null" when the GeoRaster has no coverage.
	 */
	public static void getGeoRaster(AdminConsoleServlet.Writer writer){
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getInstance().getAdminConnection();			
			prep = conn.prepareStatement(LIST_GEORASTER);
			rs = prep.executeQuery();
			
			while (rs.next()) {
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "\n");
			}
		}
		catch (Exception e) {
			logger.log(Level.FINEST, "Error discover GeoRasters", e);
		}
		finally {
			DBUtil.close(rs);
			DBUtil.close(prep);
			DBUtil.close(conn);
		}
	}

	/**
	 * The query keeps only rows with a null COVERAGE_ID, so the first field of every line is
	 * "null".
	 */
	public static void getNotPublishedGeoRaster(AdminConsoleServlet.Writer writer){
		Connection conn = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		
		try {
			conn = DBUtil.getInstance().getAdminConnection();			
			prep = conn.prepareStatement(LIST_NOT_PUBLISHED_GEORASTER);
			rs = prep.executeQuery();
			
			while (rs.next()) {
				writer.write(rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + "," + rs.getString(5) + "," + rs.getString(6) + "\n");
			}
		}
		catch (Exception e) {
			logger.log(Level.FINEST, "Error discover GeoRasters", e);
		}
		finally {
			DBUtil.close(rs);
			DBUtil.close(prep);
			DBUtil.close(conn);
		}
	}
	
	/**
	 * The setString indexes follow the ? positions in PUBLISH_GEORASTER, not the order of the
	 * arguments. The method returns the new coverage ID. On any failure it prints the stack trace,
	 * logs at FINEST and returns null. The finally block still closes both resources after the
	 * return inside try.
	 */
	public static String publishGeoraster(String scheme, String table, String column, String rid, String rdt){
		
		Connection conn = null;
		CallableStatement call = null;
		try {
			conn = DBUtil.getInstance().getAdminConnection();
								
			call = conn.prepareCall(PUBLISH_GEORASTER);
			call.setString(4, scheme);
			call.setString(5, table);
			call.setString(1, column);
			call.setString(2, rdt);
			call.setString(3, rid);
			call.registerOutParameter(6, Types.VARCHAR);
			
			call.execute();			
			
			return call.getString(6);
			
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.FINEST, "Error Publish GeoRaster", e);
		}
		finally {
			DBUtil.close(call);
			DBUtil.close(conn);
		}
		return null;
	}



}
