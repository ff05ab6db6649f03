/*
 * Handles the database side of GetRecords. It maps filter spatial operator tags to spatial
 * function names, runs a prepared select whose first column holds XML and parses each row into a
 * DOM document, and calls the database's CSW search parser. Every call takes its own admin
 * connection from DBUtil and closes what it opened in a finally block, so nothing is kept between
 * calls. SQL errors are logged and rethrown as OWSException with InvalidParameterValue.
 */
package oracle.spatial.csw202.process.getRecords;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;

import java.io.IOException;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.logging.Logger;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.util.DBUtil;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xdb.XMLType;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  Class ProcessDB is responsible for communicating with the database to process Select queries via  JDBC. 
 */
public class ProcessDB {
    private static final Logger logger = Logger.getLogger(ProcessDB.class.getName());
	
    /**
     * Return the equivalent database spatial predicate. Throws exception if unsupported geospatial enquiry is made.
     * @param spatialOperator spatial operator passed from the query 
     * @return Database qualified spatialOperator
     * 
     * @throws OWSException
     */
    public static String getSpatialDBOp(String spatialOperator) throws OWSException {
	// Tags are compared with equals, so the exact text matters, and several tags share one
	// function name: BBOX_TAG and INTERSECTS_TAG both give SDO_ANYINTERACT, and CONTAINS_TAG and
	// WITHIN_TAG both give SDO_RELATE. Unknown tags throw OperationNotSupported.
	if (spatialOperator.equals(CacheConstants.BBOX_TAG)) {
	    return "SDO_ANYINTERACT";
	} else if (spatialOperator.equals(CacheConstants.EQUALS_TAG)) {
	    return "SDO_EQUAL";
	} else if (spatialOperator.equals(CacheConstants.CONTAINS_TAG)) {
	    return "SDO_RELATE";
	} else if (spatialOperator.equals(CacheConstants.CROSSES_TAG)) {
	    return "SDO_OVERLAPBDYDISJOINT";
	} else if (spatialOperator.equals(CacheConstants.DISJOINT_TAG)) {
	    return "SDO_ANYINTERACT";
	} else if (spatialOperator.equals(CacheConstants.INTERSECTS_TAG)) {
	    return "SDO_ANYINTERACT";
	} else if (spatialOperator.equals(CacheConstants.OVERLAPS_TAG)) {
	    return "SDO_OVERLAPS";
	} else if (spatialOperator.equals(CacheConstants.TOUCHES_TAG)) {
	    return "SDO_TOUCH";
	} else if (spatialOperator.equals(CacheConstants.WITHIN_TAG)) {
	    return "SDO_RELATE";
	} else
	    throw ExceptionHandler.getOWSException("This spatial operation is not supported.", ExceptionHandler.Exception.OperationNotSupported, "");
    }
    
    /**
     * Executes Select statement on the database
     *@param ns Namespace
     *@param selectQuery Select query to run on database
     *@param bindParams List of bind parameters
     *@param matchedList List of DOM documents of the records that match the query
     *@throws OWSException
     */
    public static void runQuery(String ns, String selectQuery, List<Object> bindParams, List<Document> matchedList) throws OWSException
	{
	    Connection conn = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
            conn = DBUtil.getInstance().getAdminConnection();
            // The SQL text is prepared as given, and the values in bindParams are bound to its
            // placeholders by position, in list order.
            stmt = conn.prepareStatement(selectQuery);
			DBUtil.bindInputParameters(conn, stmt, bindParams);
		    rs = stmt.executeQuery();
            while (rs.next()) 
            {
                // Only the first column is read, which is the XMLQUERY result built by
                // GetRecordsQueryParser; any other column would be ignored.
                Object value = rs.getObject(1);
                logger.finest("Object class is " + value.getClass().getName());
                // Converts the driver's column object into an XMLType through JDBCAdapter.
                XMLType xml = JDBCAdapter.getXMLType(value);
				logger.finest("desc class is " + xml.getClass().getName());
                // A new parser is created per row, so each Document is independent of the others.
                DOMParser parser = new DOMParser();
                Document doc = null;
                try {
                    // The XMLQUERY result is a sequence of sibling elements with no single root,
                    // such as a title followed by an identifier, which is not a well-formed
                    // document on its own. Wrapping it in <root> makes it parseable and gives each
                    // record one document element.
                    parser.parse( new InputSource( new StringReader( "<root>" + xml.getString() + "</root>" ) ) );
                    doc = parser.getDocument();
                } catch (SAXException e) {
                    logger.severe("SAXException Error during Query Element Processing"+ e.getMessage());
                    // A parse failure aborts the whole query, but records already added stay in
                    // the caller's matchedList.
                    throw ExceptionHandler.getOWSException("SAXException Error during Query Element Processing", 
                            ExceptionHandler.Exception.InvalidParameterValue, "");                    
                }catch(IOException ioe) {
                    logger.severe("IOException Error during Query Element Processing"+ ioe.getMessage());
                    throw ExceptionHandler.getOWSException("IOException Error during Query Element Processing", 
                            ExceptionHandler.Exception.InvalidParameterValue, "");
                 }
                    
                    
            
                // collect record of the xml    
                matchedList.add(doc);
            }
			
		} catch(SQLException e) {
            // The SQL message goes only to the log; the OWSException carries a generic text.
            logger.severe("SQLException Error during Query Element Processing"+ e.getMessage());
            throw ExceptionHandler.getOWSException("SQLException Error during Query Element Processing", 
                    ExceptionHandler.Exception.InvalidParameterValue, "");
		} finally {
	        // Resources are closed in reverse order of opening on every path, including when the
	        // parse step throws an OWSException.
	        DBUtil.close(rs);
	        DBUtil.close(stmt);
	        DBUtil.close(conn);
		}
	}
    
    //parses a CSW search string with mdsys.SDO_CSW.PARSE_SEARCH
    public static String parseSearch(String cswSearchString) throws OWSException
    {
        Connection conn = null;
        CallableStatement cStmt = null;
    	String sdoCqlString = null;
    	
        try {
            conn = DBUtil.getInstance().getAdminConnection();
	        // An anonymous block: the first placeholder receives the function result, registered
	        // below as VARCHAR, and the second carries the search string.
	        String cqlQueryStatement = "begin ? := mdsys.SDO_CSW.PARSE_SEARCH(?); end;";
	        cStmt = conn.prepareCall(cqlQueryStatement);
	        cStmt.registerOutParameter(1, Types.VARCHAR);
	        cStmt.setString(2, cswSearchString);
	        cStmt.execute();
	        // The string is returned as the function produced it; the finally block closes the
	        // statement and the connection before the return.
	        sdoCqlString = cStmt.getString(1);
		} catch(SQLException e) {
			logger.severe("Can not parse string with mdsys.SDO_CSW.PARSE_SEARCH due to SQLException");
			throw ExceptionHandler.getOWSException("Can not parse string with mdsys.SDO_CSW.PARSE_SEARCH due to SQLException",
					ExceptionHandler.Exception.InvalidParameterValue, e.getMessage());
		} finally {
	        DBUtil.close(cStmt);
	        DBUtil.close(conn);
		}
		return sdoCqlString;
    }

          
}
