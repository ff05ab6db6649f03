/*
 * Answers a CSW GetRecords request by validating its parameters, turning its query into one SQL
 * statement, running that statement and streaming an XML response. The select part comes from
 * GetRecordsQueryParser, the constraint and its bind values come from FilterParser, and the
 * ordering comes from SortByParser. The two strings are joined and, for a negated text search,
 * passed through QueryRewriteSpecialCases. ProcessDB then fills a list of DOM documents, and
 * CreateResponse turns that list into the response unless resultType asks only for validation. The
 * shared instance holds no per-request fields, so each call works only on its own locals.
 */
package oracle.spatial.csw202.process.getRecords;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.CSWResponse;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseAck;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;

/**
 *  GetRecordsProcessorV202 Class handles processing of the GetRecords csw:parameters as defined in the
 * CSW 2.0.2 Specification.
 * The following code will retrieve metadata records, according to some filter criteria (i.e. a query) from a catalogue.
 *
 *  Example :
 *        The xml for a GetRecords Operation can be seen below:
 *        
 *        <p><code>
 *			&lt;?xml version="1.0" ?&gt;<br>
 *			&lt;GetRecords xmlns="http://www.opengis.net/cat/csw/2.0.2" xmlns:ogc="http://www.opengis.net/ogc" xmlns:ows="http://www.opengis.net/ows" xmlns:gml="http://www.opengis.net/gml" xmlns:dct="http://purl.org/dc/terms/" xmlns:dc="http://purl.org/dc/elements/1.1/" service="CSW" version="2.0.2" resultType="results" outputSchema="http://www.opengis.net/cat/csw/2.0.2" outputFormat="application/xml" startPosition="1" maxRecords="10"&gt;<br>
 		&lt;Query typeNames="csw:Record"&gt;<br>
 		&nbsp;&nbsp;&lt;ElementSetName&gt;full&lt;/ElementSetName&gt;<br>
 		&nbsp;&nbsp;&lt;Constraint version=\"1.1.0\"&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&lt;ogc:Filter&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;ogc:PropertyIsEqualTo&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;ogc:PropertyName&gt;dc:identifier&lt;/ogc:PropertyName&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;ogc:Literal&gt;document_42&lt;/ogc:Literal&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&lt;/ogc:PropertyIsEqualTo&gt;<br>
 		&nbsp;&nbsp;&nbsp;&nbsp;&lt;/ogc:Filter&gt;<br>
 		&nbsp;&nbsp;&lt;/Constraint&gt;<br>
 		&lt;/Query&gt;<br>
 			&lt;/GetRecords&gt;<br>
 *		</code></p>
*/
public class GetRecordsProcessorV202 implements Processor {

	/**
	 * Logs the constraint text, the select part and the final SQL text at info level for each
	 * request.
	 */
	private static final Logger logger = Logger.getLogger(GetRecordsProcessorV202.class.getName());
	
	/**
	 * Default XML Response Type
	 */
    private static final String XML_CONTENT_TYPE = "application/xml";
    
    /**
	 * Specifies that the response to this request be returned as XML.
	 */
    private static final String OUTPUT_FORMAT_VALUE = "application/xml";
    
    /**
	 * Error Message returned due to an invalid Output Format
	 */
    private static final String INVALID_OUTPUT_FORMAT_VALUE = "The outputFormat value is invalid";
    
    /**
	 * Dublin Core Metadata Profile Type Name.
	 */
    private static final String QUALIFIED_TYPENAME_DCMI = "csw:Record";
    
    /**
	 * ISO 19139 Metadata Profile Type Name.
	 */    
    private static final String QUALIFIED_TYPENAME_ISO19139 = "gmd:MD_Metadata";
    
    /**
	 * INSPIRE Metadata Profile Type Name.
	 */    
    private static final String QUALIFIED_TYPENAME_INSPIRE = "gmi:MI_Metadata"; 
    
    /**
	 * ElementSetName Error Message
	 */    
    private static final String ELEMENTSETNAME_ERROR = "ElementSetName Parameter Error"; 
    
    /**
	 * ResultType Error Message
	 */    
    private static final String RESULTTYPE_ERROR = "ResultType Parameter Error"; 
    
    /**
	 * Constraint Language Error Message 2
	 */    
    private static final String CONSTRAINTLANGUAGE_ERROR2 = "Unsupported ConstraintLanguage Parameter"; 
    
    /**
	 * Constraint Language Error Message 3
	 */    
    private static final String CONSTRAINTLANGUAGE_ERROR3 = "Invalid ConstraintLanguage Parameter"; 
    
    /**
	 * OutputSchema Error Message
	 */    
    private static final String OUTPUTSCHEMA_ERROR = "OutputSchema Parameter Error"; 
    
    /**
	 * StartPosition Error Message
	 */        
    private static final String INVALID_STARTPOSITION_VALUE = "startPosition Parameter should be positive integer";

  //singleton
    private static final GetRecordsProcessorV202 instance = generateInstance();
    
    /**
     * Runs once while the class is initialised, so the instance exists before getInstance is first
     * called.
     */
    private static GetRecordsProcessorV202 generateInstance()
    {
        return  new GetRecordsProcessorV202();
    }
    
  //singleton
    public static GetRecordsProcessorV202 getInstance()
    {
        // Always returns the same instance; the class has no mutable fields, so callers on several
        // threads can share it.
        return instance;
    }
    

	
    /**
     * See {@link oracle.spatial.csw202.process.Processor#process(CSWRequest, CSWResponseInterface)}
     */
     @Override
     public void process(CSWRequest request, CSWResponseInterface cswResponse) throws OWSException  {
		// The caller must pass a GetRecordsRequestV202; any other CSWRequest fails here with a
		// ClassCastException before any output is written.
		GetRecordsRequestV202 getRecordsRequest = (GetRecordsRequestV202)request;
		// The content type is set before validation, so it is already in place whichever later
		// step throws.
		cswResponse.setContentType(XML_CONTENT_TYPE);
		
		// getQuery() must not return null here. An empty name becomes "summary", and a name that
		// does not match an ElementSetName constant exactly throws InvalidParameterValue.
		String elementSetName = validateElementSetName(getRecordsRequest.getQuery().getElementSetName());			
		// An empty value becomes "hits"; any other accepted value keeps the caller's spelling,
		// which matters for the exact comparison with "validate" further down.
		String resultType = validateResultType(getRecordsRequest.getResultType());
        // Turns the one-based request value into a zero-based index before it goes to
        // CreateResponse, for example 1 to 0 and 11 to 10.
        int startPosition = validateStartPosition(getRecordsRequest.getStartPosition());
        // Passed on unchanged to CreateResponse; this method does no range check on it.
        int maxRecords = getRecordsRequest.getMaxRecords();
        getRecordsRequest.getHopCount();
        
        // The return values of this check and the next two are not used; the calls are made only
        // so that an unsupported value throws before any SQL is built.
        validateConstraintLanguage(getRecordsRequest.getConstraintLangauage());
        
        validateOutputSchema(getRecordsRequest.getOutputSchema());
        
        validateOutputFormat(getRecordsRequest.getOutputFormat());
        
        //Get The Query Value.
        GetRecordsRequestV202.Query query = getRecordsRequest.getQuery();
        
        // check profiles
        String ns = null;
        // The namespace follows the type name configured for the catalogue table, not the
        // typeNames in the request, and the comparison ignores case; if no profile matches, ns
        // stays null and is passed to runQuery as it is.
        if (QUALIFIED_TYPENAME_DCMI.equalsIgnoreCase(CSWMetadata.getTypeNameDB()))
        	ns = "http://www.opengis.net/cat/csw/2.0.2";
        else if (QUALIFIED_TYPENAME_ISO19139.equalsIgnoreCase(CSWMetadata.getTypeNameDB()))
        	ns = "http://www.isotc211.org/2005/gmd";
        else if (QUALIFIED_TYPENAME_INSPIRE.equalsIgnoreCase(CSWMetadata.getTypeNameDB()))
        	ns = "http://www.isotc211.org/2005/gmi";
        
        String fullQuery = null;
        // The filter parser fills this list in the order its placeholders appear, the rewrite
        // below may change it, and ProcessDB binds it in that same order; the list and the SQL
        // text must stay in step.
        List<Object> bindParams = new LinkedList<Object>();
        
        // Get XML Query for filter
        FilterParser filterParser = new FilterParser();

        //BEGIN: Process for CSW:Constraint
        String cswConstraintQuery = filterParser.getWhereClauseFromFilter(query, bindParams, elementSetName);
        // cswConstraintQuery is appended directly after the select part below, so its text must
        // continue that statement.
        logger.info("csw:Constraint: " + cswConstraintQuery);
        //END: Process for CSW:Constraint
        
        //BEGIN: Process for CSW:SortBy
        String sortByQuery = null;
        // GetRecordsQueryParser splices this ordering text into the XQuery loop, right after the
        // record path.
        SortByParser sortByParser = new SortByParser();
        sortByQuery = sortByParser.getOrderByFromSortBy(query);
        //END: Process for CSW:SortBy

        
    	String[] elementName = query.getElementName();
    	// Explicit element names take precedence over the element set. After validation
    	// elementSetName always holds at least "summary", so without clearing it
    	// getSelectStatement would see both modes and throw. The null is also what reaches
    	// CreateResponse.
    	if (elementName != null && elementName.length > 0 &&
    			!Util.isEmptyArray(elementName))
    		elementSetName = null;
    	// The type name is read from the same FilterParser instance that built the constraint,
    	// after getWhereClauseFromFilter has run.
    	String selectStatement = null;
    	
       	//Get Select Statement Portion of Query
    	selectStatement = GetRecordsQueryParser.getSelectStatement(filterParser.getTypeNameQuery(), elementSetName, elementName,
    				sortByQuery);
    	
 		logger.info("selectStatement: " + selectStatement);
 		
 		//Construct full query to return the first nPageSize of Metadata Elements.
 		fullQuery = selectStatement + cswConstraintQuery;
 		logger.info("fullQuery: " + fullQuery);
 		
        // An ogc:Not around a text search is rewritten into an equivalent query;
        // only a single XMLEXISTS predicate is supported in that case.
        if(fullQuery.contains("Not (  XMLEXISTS") && fullQuery.contains("contains text")){
           
           // Both searches find an occurrence, because the test above proved that one exists; the
           // two positions are equal only when the text holds exactly one XMLEXISTS.
           int firstPosition = fullQuery.indexOf("XMLEXISTS");
           int lastPosition = fullQuery.lastIndexOf("XMLEXISTS") ;
           
           // With two or more XMLEXISTS predicates the rewrite is refused, and the request fails
           // with OperationNotSupported carrying the query text.
           if(!(firstPosition == lastPosition) ){
                   throw ExceptionHandler.getOWSException("ogc:Not logic can only have csw:Constraint/ogc:Filter/ogc:Not/ogc:PropertyIsLike", ExceptionHandler.Exception.OperationNotSupported, fullQuery);
           }
           // The rewrite also receives the bind list, so it can change the SQL text and its values
           // together.
           fullQuery = QueryRewriteSpecialCases.rewrittenSQLQuery(fullQuery, bindParams);
           logger.info("Rewritten fullQuery: " + fullQuery );
        }    
        //run the query and collect the matching records as DOM documents
        List<Document> matchedList = new ArrayList<Document>();
        // The query runs for every resultType, including "validate", and each matching row is
        // added to matchedList as one DOM document.
        ProcessDB.runQuery(ns, fullQuery, bindParams, matchedList);
        
        //Construct the Response
        CSWResponse response = null;
		// This comparison is exact and case-sensitive, so a resultType of "VALIDATE" passes
		// validation but then goes to CreateResponse like hits and results.
		if ("validate".equals(resultType))
		{
			response = new GetRecordsResponseAck();
			GetRecordsResponseAck responseAck = (GetRecordsResponseAck)response;
			responseAck.setRequest(getRecordsRequest);
			// Formats the current instant in UTC with a literal Z suffix. The time zone must be
			// set on the formatter, otherwise the server's local time would be printed with the Z.
			// A new formatter per call avoids sharing SimpleDateFormat's mutable state.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			responseAck.setTimeStamp(f.format(new Date()));
		}
		else
			response = CreateResponse.createResponse(elementSetName, elementName, resultType, matchedList, maxRecords, startPosition);

		
        // The writer is closed in the finally block even when writing fails. An XMLStreamException
        // from closing is dropped, so it cannot replace an exception already thrown by
        // writeResponse.
        try {
			Util.writeResponse(response, cswResponse.getXMLStreamWriter());
		}
        finally {
				try {
					cswResponse.closeWriter();
				} catch (XMLStreamException e) {
					//ignored
				}
			}
        }
        
    /**
     * Validate element set name value. This test will validate if the given value is a acceptable string. 
     * @param elementSetName name of default output record set for the csw request
     * @return validated string or default "summary" string
     * @exception OWSException
     *  */    
    public static String validateElementSetName(String elementSetName) throws OWSException {
		// check on incoming element set name, if not set simply set to default, if wrong cause engineered exception
    	if( Util.isEmpty(elementSetName) )
    	{ 	return GetRecordsRequestV202.ElementSetName.summary.toString();}
    	else{
    		// The loop compares against the constant names with equals, so matching is
    		// case-sensitive; on a match the caller's string is returned, not the constant.
    		GetRecordsRequestV202.ElementSetName esn = null;
    		for (GetRecordsRequestV202.ElementSetName value : GetRecordsRequestV202.ElementSetName.values())
    			if (value.name().equals(elementSetName))
    				esn = value;
    		// check the element set against the enumeration
    		if( esn == null )
    			throw ExceptionHandler.getOWSException(ELEMENTSETNAME_ERROR, ExceptionHandler.Exception.InvalidParameterValue, elementSetName);
    		else 
    			return elementSetName;
    	}	
    }
    
    /**
     * Validate ConstraintLanguage
     * @param constraintLanguage
     * @return String of validated constraint language
     * @throws OWSException 
     */
	public static String validateConstraintLanguage(String constraintLanguage) throws OWSException{
		// if null, return the default of FILTER
		if(Util.isEmpty(constraintLanguage)){
			// An empty value defaults to "FILTER", and any casing of "FILTER" is returned as
			// "FILTER". "CQL_TEXT" in any casing gives OptionNotSupported, and every other value
			// gives InvalidParameterValue.
			return "FILTER";
		}
		else if(constraintLanguage.equalsIgnoreCase("CQL_TEXT"))
			throw ExceptionHandler.getOWSException(CONSTRAINTLANGUAGE_ERROR2, 
				ExceptionHandler.Exception.OptionNotSupported, constraintLanguage);
		
		else if(constraintLanguage.equalsIgnoreCase("FILTER"))
			return "FILTER";
		else
			throw ExceptionHandler.getOWSException(CONSTRAINTLANGUAGE_ERROR3,
					ExceptionHandler.Exception.InvalidParameterValue, constraintLanguage);
	}
	
	/**
	 * Validate OutputSchema
	 * @return String of validated output schema
	 * @throws OWSException 
	 */
	public static String validateOutputSchema(String outputSchema) throws OWSException{
		// Only the two URIs below are accepted, compared exactly and case-sensitively; an empty
		// value defaults to the CSW one.
		if(Util.isEmpty(outputSchema))
			return "http://www.opengis.net/cat/csw/2.0.2";
		else if (outputSchema.equals("http://www.opengis.net/cat/csw/2.0.2"))
			return "http://www.opengis.net/cat/csw/2.0.2";
		else if (outputSchema.equals("http://www.isotc211.org/2005/gmd"))
			return "http://www.isotc211.org/2005/gmd";
		else
			throw ExceptionHandler.getOWSException(OUTPUTSCHEMA_ERROR,
					ExceptionHandler.Exception.InvalidParameterValue, outputSchema);
	}
	
    /**
     * Validate result type value
     * @param resultType type result set for the csw request
     * @return validated string or default "hits" string
     * @exception OWSException
     *  */ 
	public static String validateResultType(String resultType) throws OWSException{
		// Accepts hits, results and validate in any casing but returns the input as given, so
		// "Results" stays "Results".
		if(Util.isEmpty(resultType))
	    	{return "hits";}
		else if(resultType.equalsIgnoreCase("hits")
				|| resultType.equalsIgnoreCase("results")
				|| resultType.equalsIgnoreCase("validate"))
			return resultType;
	    	else
	    		throw ExceptionHandler.getOWSException(RESULTTYPE_ERROR, ExceptionHandler.Exception.InvalidParameterValue, resultType);
	}
	
    /**
     * Validate output format value. This test will validate if the given value is a acceptable string.
     *    
     * @param outputFormat name of output response type
     * @return the given output format, which may be null
     * @exception OWSException
     *  */
    public static String validateOutputFormat(String outputFormat) throws OWSException {
	// Validate the output format parameter
	// Must be application/xml else throw an exception
	if (outputFormat != null && !XML_CONTENT_TYPE.equalsIgnoreCase(outputFormat))
	    throw ExceptionHandler.getOWSException("If present this parameter shall contain a MIME type identifier of fixed value \"application/xml\"",
		    ExceptionHandler.Exception.InvalidParameterValue, INVALID_OUTPUT_FORMAT_VALUE);
	// A null value passes through unchanged; any casing of application/xml is accepted and
	// returned as written.
	return outputFormat;
	}
    

    /**
     * Validate initial position value
     *    
     * @param startPosition start position of the result set location that should be returned 
     * @return zero-based start position
     * @exception OWSException
     *  */    
    public static int validateStartPosition(int startPosition) throws OWSException{
    	// 0 stays 0, a positive value is turned into a zero-based index,
        // a negative value throws an exception
    	int returnValue;
        // A value of 0 and a value of 1 both give index 0, so both start at the first record; a
        // negative value throws InvalidParameterValue.
        if(startPosition == 0)
            returnValue = 0;
        else if(startPosition > 0 )
            returnValue = startPosition - 1;
        else
            throw ExceptionHandler.getOWSException("If present this parameter should be greater than 0", ExceptionHandler.Exception.InvalidParameterValue, INVALID_STARTPOSITION_VALUE);
        return returnValue;
	}
    
}
