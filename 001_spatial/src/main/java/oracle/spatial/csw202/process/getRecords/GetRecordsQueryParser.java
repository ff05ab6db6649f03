/*
 * Builds the select part of the GetRecords SQL and translates filter LIKE patterns into the
 * database's LIKE syntax. getSelectStatement checks that exactly one of element set name and
 * element names is given. processESMode then expands a set name into a fixed list of Dublin Core
 * element paths, or processENMode uses the given names, and both end in xmlQueryBuilder. That
 * method takes the XQuery prolog and loop head from getXMLDBQueryStart, appends one $i/ path per
 * element and closes the XMLQUERY call over the XML column of the catalogue table. All methods are
 * static and keep no state; the table and column names come from CSWMetadata.
 */
package oracle.spatial.csw202.process.getRecords;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

/**
 * All xml query for this server is XMLDB only. The query string is generated according the mode
 * used by user. This class is used to take care of these different xml query strings.
 */
public class GetRecordsQueryParser {

	
	/*
	 *  XDB SQL wildCards
	 */
	private static final char XDB_WILDCARD = '%';
	
	//match exactly one character (any character)
	private static final char XDB_SINGLECHAR = '_';
	
	//escape character in XDBSQL
	private static final char XDB_ESCAPECHAR = '\\';	

    /**
     * Converter the pattern find matching to XDB pattern.
     * <p>
     * 
     * Parse the pattern and return a XDB equivalent pattern, taking into account the wildCard, escape and 
     * singleChar characters used in the pattern. This is being achieved by escaping every '%', '_' or XDB_ESCAPECHAR
     * character found in the pattern whether or not it represents a special character in the user's pattern and
     * by replacing each escaped wildCard, escapeChar or singleChar by the character about escaped.
     * </p>
     * 
     * @param pattern    
     *            the pattern to be parsed.
     * @param wildCard    
     *            the character to be used instead of %.
     * @param singleChar    
     *            the character to be used instead of _.
     * @param escapeChar    
     *            the character to be used instead of \.
     * @return XDB pattern.
     * @throws IllegalStateException          when an escape character occurs as the last character in the pattern,
     *                                         or when an escape character is followed by a character other than wildCard, escapeChar or
     *                                         singleChar.
     */
    public static String getXDBPattern(String pattern, char wildCard, char singleChar, char escapeChar)
    {
        // A null pattern and an empty pattern both give "".
        if(pattern == null || pattern.length() == 0)
			return "";
     
		// When the caller's three characters are already the database's own, the pattern is
		// returned unchanged without scanning it.
		if(wildCard == XDB_WILDCARD && singleChar == XDB_SINGLECHAR && escapeChar == XDB_ESCAPECHAR)
			return pattern;

        // Each escape or special character take up 2 characters 
        // we always allocate enough space for the worst case
		char []matchingPattern = new char[pattern.length() * 2];
        // index counts the characters written so far. Each input character emits at most two, so
        // the doubled buffer cannot overflow.
        int index = 0;
        
        // Example with wildCard '*', singleChar '?' and escapeChar '!': "a*b?c%!*" becomes
        // "a%b_c\%*". The user's wildcards map to % and _, the literal % is escaped, and the
        // escaped '*' is copied as a plain character.
        for(int i = 0; i < pattern.length(); i++)
        {
            char currentChar = pattern.charAt(i);
            
            if(currentChar == escapeChar)
            {
            	// A trailing escape character throws IllegalStateException, an unchecked exception
            	// rather than an OWSException.
            	if(i + 1 == pattern.length())
                    throw new IllegalStateException("Single escape character can not be the last character in pattern");
            	
            	char nextChar = pattern.charAt(i+1);
                
            	// If the escaped character is itself %, _ or \, only the database escape is
            	// written here and i is not advanced, so the next iteration writes that character.
            	// Otherwise the character is copied as a literal and i++ skips it. With wildCard
            	// '%' and escapeChar '!', "!%" gives "\%".
            	if(nextChar == wildCard)
                {
                    if(XDB_WILDCARD == wildCard || XDB_SINGLECHAR == wildCard || XDB_ESCAPECHAR == wildCard)
                        matchingPattern[index++] = XDB_ESCAPECHAR;
                    else 
                    {
                        matchingPattern[index++] = nextChar;
                        i++;
                    }
                } else if(nextChar == singleChar)
                {
                    // Same handling as for an escaped wildcard.
                    if(XDB_WILDCARD == singleChar || XDB_SINGLECHAR == singleChar || XDB_ESCAPECHAR == singleChar)
                        matchingPattern[index++] = XDB_ESCAPECHAR;
                    else
                    {
                        matchingPattern[index++] = nextChar;
                        i++;
                    }
                } else if(nextChar == escapeChar)
                {
                    // Same handling as for an escaped wildcard.
                    if(XDB_WILDCARD == escapeChar || XDB_SINGLECHAR == escapeChar || XDB_ESCAPECHAR == escapeChar)
                        matchingPattern[index++] = XDB_ESCAPECHAR;
                    else
                    {
                        matchingPattern[index++] = nextChar;
                        i++;
                    }
                }
                else
                    throw new IllegalStateException("Escape character must be followed by a wildCard, singleChar or escapeChar");
            } else 
            if(currentChar == wildCard)
                matchingPattern[index++] = XDB_WILDCARD;
            else
            if(currentChar == singleChar)
                matchingPattern[index++] = XDB_SINGLECHAR;
            else
            if(currentChar == XDB_WILDCARD)
            {
                // The caller's wildcard and single-character checks come before this one. A %
                // reaches this branch only when it is not the caller's wildcard, so it is escaped
                // to stay a literal in the database pattern.
                matchingPattern[index++] = XDB_ESCAPECHAR;
                matchingPattern[index++] = XDB_WILDCARD;
            } else
            if(currentChar == XDB_SINGLECHAR)
            {
                // A literal underscore is escaped the same way, so the database does not read it
                // as a single-character match.
                matchingPattern[index++] = XDB_ESCAPECHAR;
                matchingPattern[index++] = XDB_SINGLECHAR;
            } else
            if(currentChar == XDB_ESCAPECHAR)
            {
                // A literal backslash is doubled so the database does not read it as an escape.
                matchingPattern[index++] = XDB_ESCAPECHAR;
                matchingPattern[index++] = XDB_ESCAPECHAR;
            } else
            {
                // Any other character is copied unchanged.
                matchingPattern[index++] = currentChar;
            }
        }

        // Only the filled prefix of the buffer becomes the result.
        return new String(matchingPattern, 0, index);	
	}
    
	/**
	 * True if it is ElementSetName mode, false if it is ElementName mode.
	 * @param elementSetName ElementSetName string.
	 * @param elementName ElementName string[].
	 * @return    true for ElementSetName mode,
	 *            otherwise false (means ElementName mode).
	 * @exception OWSException indicate the problem.
	 */
	public static boolean isElementSetNameMode(String elementSetName, String[] elementName) throws OWSException
	{
		boolean esn = false;
		boolean en = false;

		// An empty name, and a null, zero-length or Util.isEmptyArray array, count as absent.
		// Throws when neither mode is given.
		if( Util.isEmpty(elementSetName) && 
				(elementName == null || elementName.length == 0 || Util.isEmptyArray(elementName)))
			throw ExceptionHandler.getOWSException("Can not find a mode-ElementSetName or ElementName.", 
				ExceptionHandler.Exception.InvalidParameterValue, "");
			
		if( !Util.isEmpty(elementSetName))
			esn = true;
		
		if(elementName != null && elementName.length > 0 && 
				!Util.isEmptyArray(elementName))
			en = true;
				
		// Throws when both modes are given; otherwise true means set-name mode and false means
		// element-name mode.
		if( esn && en)
			throw ExceptionHandler.getOWSException("Only one mode is needed: either ElementSetName or ElementName.",
				ExceptionHandler.Exception.InvalidParameterValue, "");
		else
			return esn;
	}
    
    /**
     * Select statement come from ElementSetName or ElementName.
     * 
     * @return    Select statement.
     * @exception OWSException thrown if the parameters could not be processed.
	 * @param typeName name of the type for metadata  (csw:Record, gmd:MD_Metadata, gmi:MI_Metadata)
	 * @param elementSetName name of default output record set for the csw request
	 * @param elementName name of the element for the request
	 * @param orderBy the orderBy parameter for the select statement
  */
    public static String getSelectStatement(String typeName, String elementSetName, String[] elementName,
            String orderBy)
            throws OWSException
    {
		// The "select " prefix is written first, and the mode methods append after it.
		StringBuilder selectStatement = new StringBuilder();
        selectStatement.append("select ");
        
        boolean esn = false;
		boolean en = false;

		// Applies the same mode rule as isElementSetNameMode, throwing when neither or both are
		// present; this is why the processor clears the default set name when element names are
		// given.
		if( Util.isEmpty(elementSetName) && 
				(elementName == null || elementName.length == 0 ||
						Util.isEmptyArray(elementName)))
			throw ExceptionHandler.getOWSException("Can not find a mode-ElementSetName or ElementName.",
				ExceptionHandler.Exception.InvalidParameterValue, "");
			
		if( !Util.isEmpty(elementSetName))
			esn = true;
		
		if(elementName != null && elementName.length > 0 && !Util.isEmptyArray(elementName))
			en = true;
				
		if( esn && en)
			throw ExceptionHandler.getOWSException("Only one mode is needed: either ElementSetName or ElementName.",
				ExceptionHandler.Exception.InvalidParameterValue, "");
				        
    	if(esn)// ElementSetName mode
    	{
    		processESMode(typeName, selectStatement, elementSetName, orderBy);
    	}
    	else if(en)// ElementName mode
    	{
    		processENMode(typeName, selectStatement, elementName, orderBy);
    	}
		
    	return selectStatement.toString();	
    }
    
    
    /**
     * ElementSetName Mode.
     */
    public static void processESMode(String typeName, StringBuilder selectStatement,
            String elementSetName, String orderBy)
			throws OWSException {
    	
    	String[] elementName = null;
    	
    	//Get Appropriate Elements, based on ElementSet.
    	if(elementSetName.equalsIgnoreCase("summary")) //SUMMARY DATA
    	{
    	    // The array order becomes the order of the elements in each returned record: summary
    	    // gives 9 paths, brief 4 and full 19.
    	    elementName = new String[] {"dc:identifier", "dc:type",
			        "dc:title", "dc:subject", "dc:format", "dc:relation",
			        "dct:modified", "dct:abstract", "ows:BoundingBox"};
    	}
    	else if(elementSetName.equalsIgnoreCase("brief")) //BRIEF DATA
    	{
    	    elementName = new String[] {"dc:identifier",
				            "dc:title", "dc:type", "ows:BoundingBox"};
    	}
    	else if(elementSetName.equalsIgnoreCase("full")) //FULL DATA
        {
			elementName = new String[] {"dc:creator", "dc:coverage", "dc:rights",
			        "dc:language", "dc:identifier", "dc:type", "dc:title",
			        "dc:subject", "dc:format", "dc:relation", "dc:source", "dc:description",
			        "dc:publisher", "dc:contributor",  "dct:modified", "dct:abstract",
			        "dct:spatial", "dc:date", "ows:BoundingBox"};
        }
		else
			throw ExceptionHandler.getOWSException("Only one of brief/summary/full must be specified for elementSetName mode.",
					ExceptionHandler.Exception.InvalidParameterValue, "");

		
    	xmlQueryBuilder(typeName, elementName, orderBy, selectStatement);
    }

    /**
     * ElementName Mode.
     */
    private static void processENMode(String typeName, StringBuilder selectStatement, String[] elementNames,
			String orderBy)
			throws OWSException {
    	// The query is built in a separate builder and then appended, which gives the same text as
    	// writing into selectStatement directly.
    	StringBuilder queryString = new StringBuilder();
    	xmlQueryBuilder(typeName, elementNames, orderBy, queryString);
		selectStatement.append(queryString.toString());
	}
    
    
    /**
	 * XML query builder.
	 * @param typeName name of type for metadata (csw:Record, gmd:MD_Metadata, gmi:MI_Metadata)
	 * @param elementName name of the element for the request
	 * @param orderBy the orderBy parameter for the select statement
	 * @param querys builds return string of the xml query
	 * @throws OWSException throws exception if needed.
	 */
    private static void xmlQueryBuilder(String typeName, String[] elementName,
            String orderBy, StringBuilder querys)
            throws OWSException
    {
    	String tableName = CSWMetadata.getTableName();

            // Example for "csw:Record" with no ordering and names {"dc:title", "dc:identifier"}:
            // the text reads "select  XMLQUERY( 'declare namespace ...; for $i in /csw:Record
            // return ($i/dc:title, $i/dc:identifier )' PASSING x.C RETURNING CONTENT) FROM T x",
            // where C and T are the configured column and table.
            getXMLDBQueryStart(typeName, orderBy, querys);
	
            // element names sit inside a SQL string literal, so single quotes are doubled
            for (String element : elementName) {
			// The XQuery text sits inside a single-quoted SQL literal opened by "XMLQUERY( '", so
			// each quote in a name is doubled; for example, a'b becomes a''b. String.valueOf turns
			// a null entry into "null".
			querys.append("$i/").append(String.valueOf(element).replace("'", "''")).append(", ");
            }
            // Every element adds ", ", so after a non-empty loop the character two from the end is
            // the last comma, and removing it leaves "$i/dc:title )". With no elements that
            // position holds the space before "(", so nothing is deleted.
            if (querys.charAt(querys.length()-2) == ',')
                querys.deleteCharAt(querys.length()-2);
            // Closes the return list and the SQL literal, and passes each row's XML column as the
            // context item, so the loop path "/csw:Record" is evaluated against that row's
            // document.
            querys.append(")' PASSING x.").append(CSWMetadata.getXmlTypeColumnName()).append(" RETURNING CONTENT)");
            // The alias x must match the "x." used in the PASSING clause above.
            querys.append(" FROM ").append(tableName).append(" x");
    }
    
    /**
	 * Build XML Query start for the type name and orderBy parameters
	 *@param typeName name of the type for metadata  (csw:Record, gmd:MD_Metadata, gmi:MI_Metadata)
	 *@param orderBy the orderBy parameter for the XML query
	 *@param queryString passed in return string of the xml query
	 *@throws OWSException throws exception if needed.
	 */
    private static void getXMLDBQueryStart(String typeName, String orderBy, StringBuilder queryString)
	    throws OWSException {
		String orderField = null;
        // Construct XML Query fragment according to the order by field
		if (Util.isEmpty(orderBy))
		    orderField = "";
		else
		    orderField = orderBy;

    	// Type names are compared exactly and case-sensitively, and anything other than the three
    	// profiles throws InvalidParameterValue. The Dublin Core head declares the csw, dc, dct
    	// and ows prefixes, and each ISO head declares its own prefix plus gco, so element names
    	// must use prefixes declared here.
    	if("csw:Record".equals(typeName))
        {
    		queryString.append(" XMLQUERY( 'declare namespace csw=\"http://www.opengis.net/cat/csw/2.0.2\"; " + 
    				"declare namespace dc=\"http://purl.org/dc/elements/1.1/\"; " + 
    				"declare namespace dct=\"http://purl.org/dc/terms/\"; " + 
    				"declare namespace ows=\"http://www.opengis.net/ows\"; " + 
    				"for $i in /").append("csw:Record").append(orderField).append(" return (");
        }
    	else if("gmd:MD_Metadata".equals(typeName))
        {
    		queryString.append(" XMLQUERY( 'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\"; " + 
    				"declare namespace gco=\"http://www.isotc211.org/2005/gco\"; " + 
    				"for $i in /").append("gmd:MD_Metadata").append(orderField).append(" return (");
        }
    	else if("gmi:MI_Metadata".equals(typeName))
        {
    		queryString.append(" XMLQUERY( 'declare namespace gmi=\"http://www.isotc211.org/2005/gmi\"; " + 
    				"declare namespace gco=\"http://www.isotc211.org/2005/gco\"; " + 
    				"for $i in /").append("gmi:MI_Metadata").append(orderField).append(" return (");
        }
		else
			throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only",
					ExceptionHandler.Exception.InvalidParameterValue, "");
    		
    }
}
