/*
 * Translates the ogc:Filter inside a CSW GetRecords constraint into an SQL where clause. Document
 * fields are tested with XMLEXISTS XQuery predicates over the row's XML column, and geometry with
 * spatial operator calls on the spatial column. getWhereClauseFromFilter checks the constraint and
 * walks the DOM; parse hands each element to the logical, comparison or spatial handler, which
 * recurse through child nodes and append to one shared StringBuilder. Request values go into the
 * caller's bindVars list as CacheItems rather than into the text, and property names are
 * pattern-checked before being inlined. The fields typeNameQuery, matchcase, bindVarCounter and
 * bindVarTotal carry state between these calls, so calls on one instance must not overlap.
 */
package oracle.spatial.csw202.process.getRecords;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FilterParser {
	
	private final static Logger logger = Logger.getLogger(FilterParser.class.getName());
	/**
	 * Passed as the isGML3 flag to Util.generateGeometry; nothing in this class assigns it, so it
	 * stays true.
	 */
	private static boolean  isGML3 = true;
	private boolean matchcase = false;
	/**
	 * Set on each getWhereClauseFromFilter call, with csw:SummaryRecord and csw:BriefRecord folded
	 * into csw:Record. It picks the namespace prologue and root element of each XMLEXISTS, and the
	 * property name a spatial filter must use.
	 */
	private String typeNameQuery = null;
	/**
	 * Next number for a bindvarN name, advanced once per literal turned into a bind variable.
	 * getWhereClauseFromFilter never resets it, so numbering continues across calls on the same
	 * instance.
	 */
	private int bindVarCounter = 0;
	

	/**
	 * Type name as remapped by the last getWhereClauseFromFilter call, or null before any call.
	 */
	public String getTypeNameQuery() {
		return this.typeNameQuery;
	}
	
	
	//----------------------------------------------
	// Parse the OGC Filter (Query Constraint)
	//----------------------------------------------
	
	public String getWhereClauseFromFilter(GetRecordsRequestV202.Query query, List<Object> bindVarList, String resultType) throws OWSException {
		// Stored first because the per-node handlers read it. The result is " where ..." or an
		// empty string when there is no constraint or no predicate text. Only constraint language
		// version 1.1.0 is accepted; any other value, null included, is logged and rethrown as
		// InvalidParameterValue.
		this.typeNameQuery = query.getTypeNames();
		// summary and brief records are queried as csw:Record
		if (resultType != null) {
			// The remap happens only when result type and type name agree (summary with
			// csw:SummaryRecord, brief with csw:BriefRecord); every other combination keeps the
			// requested name.
			if ("summary".equalsIgnoreCase(resultType)) {
				if ("csw:SummaryRecord".equalsIgnoreCase(typeNameQuery)) {
					typeNameQuery = "csw:Record";
				}
			} else if ("brief".equalsIgnoreCase(resultType)) {
				if ("csw:BriefRecord".equalsIgnoreCase(typeNameQuery)) {
					typeNameQuery = "csw:Record";
				}
			}
		}
		
		List queryList = null;
		// A NullPointerException thrown while reading the constraint is handled like an absent
		// constraint: it is logged and an empty clause is returned.
		try {
			if (query.getConstraint() == null) {
				return "";
			}
			queryList = query.getConstraint().getElementList();
			String constraintLanguageVersion = 	query.getConstraint().getVersion();
			
			if (! "1.1.0".equals(constraintLanguageVersion)) {
				throw ExceptionHandler.getOWSException(CONSTRAINTLANGUAGEVERSION_ERROR, ExceptionHandler.Exception.InvalidParameterValue, constraintLanguageVersion);
			}
		} catch (NullPointerException e) {
			logger.info("The GetRecords Request does not have any csw:Constraint Node: " + e.getMessage());
			return "";
		} catch (OWSException e) {
			logger.severe(CONSTRAINTLANGUAGEVERSION_ERROR);
			throw (e);
		}
		
		
		StringBuilder wherebuffer = new StringBuilder();
		// Empty text and comment nodes are skipped; every other node is handled as an ogc:Filter,
		// and the outputs of successive nodes are appended one after another into the same buffer.
		for (Object ogcFilterObject : queryList) {
			if (ogcFilterObject instanceof Node) {
				Node node = (Node)ogcFilterObject;
				if (isWhiteSpaceNode(node)) {	// empty Text
					continue;
				}
				
				getOgcFilter(node,wherebuffer, bindVarList);
			} else {
				// A list entry that is not a DOM Node aborts with IllegalStateException rather
				// than an OWS exception.
				throw new IllegalStateException();
			}
		}
		String whereClause =  wherebuffer.toString();
		logger.info("ogc:Filter: " + whereClause);
		
		
		
		String fullWhereClause = "";
		if (! Util.isEmpty(whereClause) ) {
			fullWhereClause = " where " + whereClause;
		}
	
		logger.finest("The Where Clause (ogc:Filter) :" + fullWhereClause);
		
		return fullWhereClause;
		
		
	}
	
	
	
	
	/**
	 * Expects node to be the ogc:Filter element and takes its first significant child as the
	 * single top-level expression. A second expression is rejected with IllegalStateException. A
	 * wrong namespace or local name yields InvalidParameterValue carrying the namespace URI.
	 */
	private void getOgcFilter(Node node, StringBuilder wherebuffer, List<Object> bindVars) throws OWSException {
		
		Node filterNode = getNextNode(node);
		
		if (! checkFilterNode(filterNode)) {
			throw ExceptionHandler.getOWSException(OGC_FILTER_ERROR + filterNode.getNamespaceURI(), ExceptionHandler.Exception.InvalidParameterValue, filterNode.getNamespaceURI());
		}
		
		
		Node exprNode = getNextNode(filterNode.getFirstChild());
		parse(exprNode,wherebuffer, bindVars);
		exceptionIfExtraNode(exprNode);
		
		
	}
	
	//parse Expression
	private void parse(Node node,  StringBuilder wherebuffer, List<Object> bindVars) throws OWSException {
		// Handlers are tried in a fixed order. Each returns false without writing when the node is
		// not its kind, so an element none of them claims, null included, ends here as
		// InvalidParameterValue.
		if (processLogicOps(node,wherebuffer, bindVars)) {
			return;
		} 
		if (processComparisonOps(node,wherebuffer, bindVars)) {
			return;
		} 
		if (processSpatialOps(node,wherebuffer, bindVars)) {
			return;
		} 
		
		throw ExceptionHandler.getOWSException(FILTERELEMENT_ERROR, ExceptionHandler.Exception.InvalidParameterValue, "");
	}
	
	// check logicop and parse expression child nodes
	private boolean processLogicOps(Node node,StringBuilder wherebuffer, List<Object> bindVars) throws OWSException {
		Node opNode = getNextNode(node);
		
		if (opNode != null && checkLogicOpNode(opNode)) {
			
			if (!  "http://www.opengis.net/ogc".equals(opNode.getNamespaceURI())) {
				return false;
			}
			String op = opNode.getLocalName();
			// Not wraps only its first significant child in "Not ( ... )"; later siblings are not
			// looked at.
			if ("Not".equals(op)) {
				Node childNode = getNextNode(opNode.getFirstChild());
				wherebuffer.append(" ").append("Not").append(" ( ");
				parse(childNode,wherebuffer, bindVars);
				wherebuffer.append(" ) ");
			} else if ("And".equals(op)) {
				// The second operand is parsed by the do-while without a null check, so And or Or
				// with one operand passes null to parse and raises InvalidParameterValue. Example:
				// And(A, B, C) yields " ( A AND B AND C ) ".
				Node childNode = getNextNode(opNode.getFirstChild());
				
				wherebuffer.append(" ( ");
				parse(childNode,wherebuffer, bindVars);
				childNode = getNextNode(childNode.getNextSibling());
				do {
					wherebuffer.append(" AND ");
					parse(childNode,wherebuffer, bindVars);
					childNode = getNextNode(childNode.getNextSibling());
				} while (childNode != null);
				wherebuffer.append(" ) ");
			} else if ("Or".equals(op)) {
				Node childNode = getNextNode(opNode.getFirstChild());
				wherebuffer.append(" ( ");
				parse(childNode,wherebuffer, bindVars);
				childNode = getNextNode(childNode.getNextSibling());
				do {
					wherebuffer.append(" OR ");
					parse(childNode,wherebuffer, bindVars);
					childNode = getNextNode(childNode.getNextSibling());
				} while (childNode != null);
				wherebuffer.append(" ) ");
			} else {
				return false;
			}
			return true;
		} 
		return false;
	}
	
	
	//skip white space and get next non white space node
	private Node getNextNode(Node node) {
		// Returns node when it is significant, otherwise the first following sibling that is
		// neither empty text nor a comment. Returns null when the siblings run out, which ends the
		// callers' loops.
		if (node == null) {
			return null;
		} else {
			while (isWhiteSpaceNode(node)) {
				if ((node = node.getNextSibling()) == null) {
					break;
				}
			}
			return node;
		}
	}
	
	private void exceptionIfExtraNode(Node node) {
		// Throws IllegalStateException when any significant sibling follows node; this is how
		// operators reject extra operands.
		if (getNextNode(node.getNextSibling()) != null) {
			throw new IllegalStateException("unexpected element") ;	
		}
	}
	
	
	private void getXMLDBQueryStart(StringBuilder wherebuffer) throws OWSException {
		if ("csw:Record".equals(typeNameQuery)) {
			wherebuffer.append(" XMLEXISTS( 'declare namespace csw=\"http://www.opengis.net/cat/csw/2.0.2\"; declare namespace dc=\"http://purl.org/dc/elements/1.1/\"; declare namespace dct=\"http://purl.org/dc/terms/\"; declare namespace ows=\"http://www.opengis.net/ows\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append("csw:Record");
		} else if ("gmd:MD_Metadata".equals(typeNameQuery)) {
			wherebuffer.append(" XMLEXISTS( 'declare namespace gmd=\"http://www.isotc211.org/2005/gmd\"; declare namespace gco=\"http://www.isotc211.org/2005/gco\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append("gmd:MD_Metadata");
		} else if ("gmi:MI_Metadata".equals(typeNameQuery)) {
			wherebuffer.append(" XMLEXISTS( 'declare namespace gmi=\"http://www.isotc211.org/2005/gmi\"; declare namespace gco=\"http://www.isotc211.org/2005/gco\"; (#ora:use_xmltext_idx#){(#ora:no_schema#){/").append("gmi:MI_Metadata");
		} else {
			throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only", ExceptionHandler.Exception.InvalidParameterValue, "");
		}
		
	}
	
	
	
	/**
	 * Number of bind variables the current XMLEXISTS introduced. Between and literal-literal
	 * comparisons set it to 2, wildcard PropertyIsLike sets it to the term count, and
	 * getXMLDBQueryEnd restores 1 after use.
	 */
	private int bindVarTotal = 1;
	private void getXMLDBQueryEnd(StringBuilder wherebuffer, String op) {
		// Closes the XQuery and writes the passing clause. It passes the row's XML column as
		// context plus one positional "?" per bind variable, under the same bindvarN name the
		// XQuery used. Example: one literal left the counter at 3, so it steps back to 2, writes ?
		// as "bindvar2" and returns to 3.
		if (bindVarTotal == 1) {
			// PropertyIsNull binds no value, so only the column is passed.
			if (! "PropertyIsNull".equals(op)) {
				bindVarCounter--;
				wherebuffer.append("}}' passing x.").append(CSWMetadata.getXmlTypeColumnName()).append(", ? as \"bindvar").append(Integer.toString(bindVarCounter++)).append("\") ");
			} else {
				wherebuffer.append("}}' passing x.").append(CSWMetadata.getXmlTypeColumnName()).append(") ");
			}
		} else {
			// Example for Between starting at 5: the bounds used bindvar5 and bindvar6, leaving 7.
			// The counter rewinds to 5, the loop writes bindvar5 and bindvar6, and it ends at 7
			// again.
			bindVarCounter = bindVarCounter - bindVarTotal; // rewind to the first bind variable of this predicate
			wherebuffer.append("}}' passing x.").append(CSWMetadata.getXmlTypeColumnName());
			for (int i = 1; i <= bindVarTotal; i++) {
				wherebuffer.append(", ? as \"bindvar").append(Integer.toString(bindVarCounter++)).append("\"");
			}
			wherebuffer.append(") ");
			// reset for the next predicate
			bindVarTotal =  1;
		}
		
	}
	

	private boolean processComparisonOps(Node node,StringBuilder wherebuffer, List<Object> bindVars) throws OWSException {
		
		// Writes one XMLEXISTS per comparison operator, shaped like XMLEXISTS( prologue
		// /csw:Record[ ( dc:title = $bindvar0 ) ]}}' passing x.col, ? as "bindvar0").
		// checkComparisonOpNode guarantees one of the branches below matches.
		Node opNode = getNextNode(node);
		
		
		if (opNode != null && checkComparisonOpNode(opNode)) {
			String op = opNode.getLocalName();
			
			
			// matchCase="true" switches on case-sensitive matching; the attribute is removed from the node
			NamedNodeMap attrsMap = opNode.getAttributes();
			this.matchcase = false;
			
			// Removing matchCase from the node keeps PropertyIsLike's leftover-attribute check
			// from seeing it. Any value other than "true" leaves matchcase false.
			if (attrsMap.getNamedItem("matchCase") != null) {
				String namedItemValueTobeRemoved = attrsMap.removeNamedItem("matchCase").getNodeValue();
				if (namedItemValueTobeRemoved.equalsIgnoreCase("true")) {
					this.matchcase = true;	
				} 	
			}
				
			
			// PropertyIsNull becomes NOT XMLEXISTS of the path with no bracket, so a record
			// matches when the element is absent.
			if ("PropertyIsNull".equals(op)) {
				wherebuffer.append(" NOT ");
				getXMLDBQueryStart(wherebuffer);
			} else {	
				getXMLDBQueryStart(wherebuffer); 
				wherebuffer.append("[");
			}
			if ("PropertyIsBetween".equals(op)) {
				// Expects PropertyName, LowerBoundary and UpperBoundary in that order; each
				// boundary's first significant child is converted. The type is always ET_STRING,
				// and propExpr is built once and written twice, which for a plain PropertyName
				// adds no bind variable.
				Node propExprNode = getNextNode(opNode.getFirstChild());
				Node lowerBoundaryNode = getNextNode(propExprNode.getNextSibling());
		
				Node upperBoundaryNode = getNextNode(lowerBoundaryNode.getNextSibling());
				int dataType = findComparisonDataType(op, propExprNode, lowerBoundaryNode);
				String propExpr = generateDocExprNode(propExprNode, dataType, bindVars);
				wherebuffer.append(" ( ").append(propExpr).append(" >= ").append(generateDocExprNode(getNextNode(lowerBoundaryNode.getFirstChild()), dataType, bindVars))
					.append(" and ").append(propExpr).append(" <= ").append(generateDocExprNode(getNextNode(upperBoundaryNode.getFirstChild()), dataType, bindVars)).append(" ) ");
				// Both bounds were bound, so the passing clause must list two variables.
				bindVarTotal = 2;
				
				exceptionIfExtraNode(upperBoundaryNode);
				
			} else if ("PropertyIsEqualTo".equals(op)) {	
				processComparisonExpr(" = ", opNode, wherebuffer,bindVars);
			} else if ("PropertyIsGreaterThan".equals(op)) {
				processComparisonExpr(" > ", opNode, wherebuffer,bindVars);
			} else if ("PropertyIsGreaterThanOrEqualTo".equals(op)) {
				processComparisonExpr(" >= ", opNode, wherebuffer,bindVars);
			} else if ("PropertyIsLessThan".equals(op)) {
				processComparisonExpr(" < ", opNode, wherebuffer,bindVars);
			} else if ("PropertyIsLessThanOrEqualTo".equals(op)) {
				processComparisonExpr(" <= ", opNode, wherebuffer,bindVars);
			} else if ("PropertyIsLike".equals(op)) {
				

				// DOM removeNamedItem throws when the attribute is absent, so all three are
				// required. After removing them and matchCase, any attribute still present is
				// rejected.
				String wildCard = attrsMap.removeNamedItem("wildCard").getNodeValue();
				String singleChar = attrsMap.removeNamedItem("singleChar").getNodeValue();
				String escapeChar = attrsMap.removeNamedItem("escapeChar").getNodeValue();
				if (attrsMap.getLength() > 0) {
					throw new IllegalStateException("invalid attribute");
				}
			
				final int DEFAULT_WILDCARD = '%';
				final int DEFAULT_SINGLECHAR = '_';
				final int DEFAULT_ESCAPECHAR = '\\';
				// Each must be exactly one character; an empty or longer value is
				// InvalidParameterValue.
				if (wildCard == null || wildCard.length() != 1 || singleChar == null || singleChar.length() != 1 || escapeChar == null || escapeChar.length() != 1) {
					throw ExceptionHandler.getOWSException("Wrong PropertyIsLike Char(s): please make sure each is 1 char and not null and not empty", ExceptionHandler.Exception.InvalidParameterValue, "");
				}
				char wildCardChar = wildCard.charAt(0);
                char singleChar0 = singleChar.charAt(0);
                char escapeChar0 = escapeChar.charAt(0);
                
				Node propExprNode = getNextNode(opNode.getFirstChild());
				Node literalNode = getNextNode(propExprNode.getNextSibling());
				
				// The pattern is the Literal's first child text, used without trimming.
				String patternNodeStrValue = literalNode.getFirstChild().getNodeValue();
				
				
				//Convert the pattern to be XDB pattern
				
				String pattern = GetRecordsQueryParser.getXDBPattern(patternNodeStrValue, wildCardChar, singleChar0, escapeChar0);
				
				// A "%" in the converted pattern selects multi-term search. The
				// ProcessDB.parseSearch output is split on " ftand ", each part becomes its own
				// bind variable, and bindVarTotal is set to the part count so the passing clause
				// lists them all.
				if (pattern.indexOf("%") > -1)  {   //it is wildCard case : contains text
					String[] sArr = ProcessDB.parseSearch(pattern).split(" ftand ");
					//update the bindTotal
					bindVarTotal = sArr.length;
					propertyIsLikeWildCardContainsText(wherebuffer, sArr, propExprNode, bindVars);
					
				} else {   //no wildcard: a single search term
					// Without "%" the whole pattern is one VARCHAR term. It is added before its
					// number is taken, keeping bindVars and the counter aligned.
					CacheItem item = new CacheItem();
					item.setContent(pattern);
					item.setType(Types.VARCHAR);
					bindVars.add(item);
					
					
					// csw:AnyText in any case becomes "*", so the contains-text test covers every
					// child element of the record root.
					String exprNodeStrValue = generateExprWhereClause(propExprNode, bindVars); 
					//for the anytext
					if ( exprNodeStrValue.equalsIgnoreCase("csw:AnyText")) {
						exprNodeStrValue = "*";
					}
					if (isAttributeAliasedPath(exprNodeStrValue)) {
						wherebuffer.append(exprNodeStrValue).append(" contains text  ").append("{$bindvar").append(Integer.toString(bindVarCounter++)).append("} ");
					} else {	
						wherebuffer.append(exprNodeStrValue).append(" contains text  ").append("{$bindvar").append(Integer.toString(bindVarCounter++)).append("} ");
					}
				}
                
    
			} else if ("PropertyIsNotEqualTo".equals(op)) {
				processComparisonExpr(" != ", opNode, wherebuffer,bindVars);
			} else if  ("PropertyIsNull".equals(op)) {
				// Takes exactly one PropertyName and writes it after the root, such as
				// /csw:Record/dc:title; the name still has to pass checkPropertyName.
				Node propNameNode = getNextNode(opNode.getFirstChild());
				
				exceptionIfExtraNode(propNameNode);
				
				String propertyName = propNameNode.getFirstChild().getNodeValue().trim();
				wherebuffer.append("/" + checkPropertyName(propertyName));
			} else {
				return false;
			}
			
			// Every branch but PropertyIsNull opened "[" above, so only those close it before the
			// passing clause.
			if ("PropertyIsNull".equals(op)) {
				getXMLDBQueryEnd(wherebuffer, op);			
			} else {
				wherebuffer.append("]");
				getXMLDBQueryEnd(wherebuffer, op);
			}
			
		
			// process matchCase attribute: repeat the predicate without the text index hint and bind its values again
			if (matchcase) {
				if (! "PropertyIsNotEqualTo".equals(op)) {
	                String whereSoFar = wherebuffer.toString();
	                String lastPredicate = whereSoFar.substring(whereSoFar.lastIndexOf("XMLEXISTS"));
	                lastPredicate = lastPredicate.replace("(#ora:use_xmltext_idx#){", "");
	                int lastIndexCloseBrace = lastPredicate.lastIndexOf('}');
	                lastPredicate = lastPredicate.substring(0, lastIndexCloseBrace) + lastPredicate.substring(lastIndexCloseBrace + 1);
	                wherebuffer.append(" AND ").append(lastPredicate);
	                int markers = countMatchedPattern(lastPredicate, "\\? as ");
	                bindVars.addAll(new ArrayList<Object>(bindVars.subList(bindVars.size() - markers, bindVars.size())));
				}
			}
			return true;
		} 
		return false;
	}

	
	/**
	 * Needs exactly two significant operands. Their kinds and the property type from
	 * findComparisonDataType choose between two bound literals, a typed XQuery comparison, or
	 * InvalidParameterValue.
	 */
	private void processComparisonExpr(String binaryOp, Node opNode, StringBuilder wherebuffer, List<Object> bindVars) throws OWSException  {
		
		String op = opNode.getLocalName();
		Node propExprNode = getNextNode(opNode.getFirstChild());
		Node literalNode = getNextNode(propExprNode.getNextSibling());
		
		
		
		exceptionIfExtraNode(literalNode);
		
		int dataType = findComparisonDataType(op, propExprNode, literalNode);
		
		// Both literals become NUMERIC when both parse as oracle.sql.NUMBER, otherwise both
		// VARCHAR. Example with the counter at 3: " ( $bindvar3 = $bindvar4 ) ", counter 5,
		// bindVarTotal 2.
		if (dataType == CacheConstants.ET_ALLLITERAL) { // for literal , literal
			 final int bindVarCapacity = 1;
			 String rightLiteral = literalNode.getFirstChild().getNodeValue().trim();
			 String leftLiteral = propExprNode.getFirstChild().getNodeValue().trim();
			 NUMBER[] rightNumber = new NUMBER[bindVarCapacity];  // rightLiteral
			 rightNumber[0] = null;
			 NUMBER[] leftNumber = new NUMBER[bindVarCapacity]; // leftLiteral
			 leftNumber[0] = null;
			 
			 if (isNUMBER(leftLiteral, leftNumber) && isNUMBER(rightLiteral, rightNumber)) {
				 CacheItem item1 = new CacheItem();
				 item1.setContent(leftNumber[0]);
				 item1.setType(Types.NUMERIC);
				 bindVars.add(item1);
				 
				 CacheItem item2 = new CacheItem();
				 item2.setContent(rightNumber[0]);
				 item2.setType(Types.NUMERIC);
				 bindVars.add(item2);
				 
			 } else {
				 CacheItem item1 = new CacheItem();
				 item1.setContent(leftLiteral);
				 item1.setType(Types.VARCHAR);
				 bindVars.add(item1);
				 
				 CacheItem item2 = new CacheItem();
				 item2.setContent(rightLiteral);
	  			 item2.setType(Types.VARCHAR);
	  			 bindVars.add(item2);
				 
			 }
			 
			 wherebuffer.append(" ( $bindvar").append(bindVarCounter++).append(binaryOp).append("$bindvar").append(bindVarCounter++).append(" ) ");
			 bindVarTotal = 2;
			 return;
			 
		} else if (dataType == CacheConstants.ET_NUMBER || dataType == CacheConstants.ET_DATE || dataType == CacheConstants.ET_TS || dataType == CacheConstants.ET_TS_TZ || 
				dataType == CacheConstants.ET_GDAY || dataType == CacheConstants.ET_GMONTH || dataType == CacheConstants.ET_GYEAR|| 
				dataType == CacheConstants.ET_GYEARMONTH || dataType == CacheConstants.ET_GMONTHDAY || dataType == CacheConstants.ET_STRING ||
				dataType == CacheConstants.ET_TIME || dataType == CacheConstants.ET_UNKNOWN) {
			// Only a string != with matchCase off wraps both sides in fn:lower-case; every other
			// case compares the operands as generated.
			if (dataType == CacheConstants.ET_STRING && (! matchcase) && (binaryOp.equalsIgnoreCase(" != "))) {
				// case-insensitive inequality compares lower-cased values
				wherebuffer.append(" ( fn:lower-case(").append(generateDocExprNode(propExprNode, dataType, bindVars)).append(")").append(binaryOp).append("fn:lower-case(").append(generateDocExprNode(literalNode, dataType,bindVars)).append(")").append(" ) ");
			} else {
				wherebuffer.append(" ( ").append(generateDocExprNode(propExprNode, dataType, bindVars)).append(binaryOp).append(generateDocExprNode(literalNode, dataType,bindVars)).append(" ) ");
			}
		} else {
			throw ExceptionHandler.getOWSException("Incorrect Comparison Expression in ogc:Filter", ExceptionHandler.Exception.InvalidParameterValue, "");
		}
		
	}
	
	private String generateDocExprNode(Node exprNode, int dataType, List<Object> bindVars) throws OWSException {
		// Recurses through Add, Sub, Mul and Div. Only a Literal adds a bind item and advances
		// bindVarCounter, one each; PropertyName and Function inline a checked name, and any other
		// element raises InvalidParameterValue.
		String namespaceUri = exprNode.getNamespaceURI();
		String localName = exprNode.getLocalName();
		if (isArithmeticNode(exprNode)) {
			Node operand1 = getNextNode(exprNode.getFirstChild());
			Node operand2 = getNextNode(operand1.getNextSibling());
			if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Add".equals(localName)) {
				return " ( " + generateDocExprNode(operand1, dataType,bindVars) + " + " + generateDocExprNode(operand2, dataType,bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Sub".equals(localName)) {
				return " ( " + generateDocExprNode(operand1, dataType,bindVars) + " - " + generateDocExprNode(operand2, dataType,bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Div".equals(localName)) {
				return " ( " + generateDocExprNode(operand1, dataType,bindVars) + " / " + generateDocExprNode(operand2, dataType,bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Mul".equals(localName)) {
				return " ( " + generateDocExprNode(operand1, dataType,bindVars) + " * " + generateDocExprNode(operand2, dataType,bindVars) + " ) ";
			} else {
				return "";
			}
		} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Function".equals(localName)) {
			
			NamedNodeMap attrsMap = exprNode.getAttributes();
			// The name attribute is removed from the node and matched case-insensitively against
			// the list. It is written lower-cased with an "fn:" prefix; its argument is the first
			// significant child's text, checked as a property name and wrapped in xs:date under
			// ET_DATE.
			String functionName = attrsMap.removeNamedItem("name").getNodeValue();
			
			ArrayList<String> list = new ArrayList<String>();
			
			list.add("upper-case");
			list.add("lower-case");
			list.add("abs");
			list.add("ceiling");
			list.add("floor");
			list.add("round");
			list.add("round-half-to-even");
			list.add("max");
			list.add("min");
			
			if (!isInArray(list, functionName)) {
				throw ExceptionHandler.getOWSException("Incorrect Function Name in ogc:Filter", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
			
			Node queryableNode = getNextNode(exprNode.getFirstChild());
			String propName = checkPropertyName(queryableNode.getFirstChild().getNodeValue().trim());
			
			
				if (dataType == CacheConstants.ET_DATE) {
				return "fn:"+functionName.toLowerCase()+"(xs:date("+ propName +"))";
				}
				return "fn:"+functionName.toLowerCase()+"(" + propName + ")";
			
		} else if (isPropertyNode(exprNode)) {
			return checkPropertyName(getNextNode(exprNode.getFirstChild()).getNodeValue());
		}
		else if (isLiteralNode(exprNode)) {
			// literal is string
			
			String literalDocStr = getNextNode(exprNode.getFirstChild()).getNodeValue().trim();
			
			// Always bound as VARCHAR and cast in the XQuery instead. Example with ET_NUMBER and
			// the counter at 2: "3.5" gives " xs:double($bindvar2) " and "7" gives "
			// xs:integer($bindvar2) ". ET_DATE uses xs:date; other types get the bare variable.
			CacheItem item = new CacheItem();
			item.setContent(literalDocStr);
			item.setType(Types.VARCHAR);	
			bindVars.add(item);
			
				if (dataType == CacheConstants.ET_NUMBER) {
					if (literalDocStr.indexOf(".") > -1) {
						return " xs:double($bindvar"+ Integer.toString(bindVarCounter++)+") ";
					} else {
						return " xs:integer($bindvar"+ Integer.toString(bindVarCounter++)+") ";
					}
				} else if (dataType == CacheConstants.ET_DATE) {
					return " xs:date($bindvar"+ Integer.toString(bindVarCounter++)+") "; 
				}
				return " $bindvar"+ Integer.toString(bindVarCounter++)+" "; 
				
		} else {
			throw ExceptionHandler.getOWSException("Incorrect Expression in ogc:Filter", ExceptionHandler.Exception.InvalidParameterValue, "");
		}
	}
	
	
	
	
	/**
	 * Case-insensitive membership test; a null name gives false because equalsIgnoreCase(null) is
	 * false.
	 */
	private boolean isInArray(ArrayList<String> list, String name) {
		for (String listElement : list) {
			if (listElement.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * retNum is a one-element out parameter: it holds the parsed NUMBER on success, and null when
	 * the constructor throws SQLException.
	 */
	private boolean isNUMBER(String literal, NUMBER[] retNum) {
		try {
			retNum[0] = new NUMBER(literal);
			return true;
		} catch (SQLException e) {
			retNum[0] = null;
			return false;
		}
		
	}
	
	/**
	 * Between is always ET_STRING. For the six binary comparisons, arithmetic on either side
	 * forces ET_NUMBER. Otherwise a PropertyName type above ET_STRING is used, left operand first,
	 * then right. Two Literals give ET_ALLLITERAL, and all other input falls back to ET_STRING.
	 */
	private int findComparisonDataType(String op, Node expr1, Node expr2) throws OWSException {
		int dataType = CacheConstants.ET_STRING;
		if ("PropertyIsBetween".equals(op)) {
			dataType = CacheConstants.ET_STRING; // since lower string and upper string
		} else if (("PropertyIsEqualTo".equals(op)) || ("PropertyIsNotEqualTo".equals(op)) ||
				("PropertyIsGreaterThan".equals(op)) || ("PropertyIsGreaterThanOrEqualTo".equals(op)) ||
				("PropertyIsLessThan".equals(op)) || ("PropertyIsLessThanOrEqualTo".equals(op))) {
			if (isArithmeticNode(expr1) || isArithmeticNode(expr2)) {
				return CacheConstants.ET_NUMBER; // for arithmetic make it number
			}
			
			if (isPropertyNode(expr1)) {
				dataType = getPropertyNodeExprType( expr1);
			}
			
			// Relies on the ordering of the CacheConstants values: anything above ET_STRING counts
			// as a more specific type, anything at or below is dropped.
			if (dataType > CacheConstants.ET_STRING) {
				return dataType;
			}
			
			dataType = CacheConstants.ET_STRING;
			// expr 1 not queryable then check expr 2
			if (isPropertyNode(expr2)) {
				dataType = getPropertyNodeExprType( expr2);
			}
			if (dataType > CacheConstants.ET_STRING) {
				return dataType;
			}		

			// if both are literals then it is for making the type all literal type, it will return to literal 
			dataType = CacheConstants.ET_STRING;
			if (isLiteralNode(expr1) && isLiteralNode(expr2)) {
				return CacheConstants.ET_ALLLITERAL;
			}
			
			// otherwise the string type is default.
			return dataType;
			
		}
		return dataType;
	}
	
	/**
	 * Null gives false, so getNextNode results can be passed directly; isPropertyNode and
	 * isLiteralNode behave the same way.
	 */
	private boolean isArithmeticNode(Node exprNode) {
		if (exprNode == null) {
			return false;
		}
		String localName = exprNode.getLocalName();
		if ("http://www.opengis.net/ogc".equals(exprNode.getNamespaceURI()) &&
				("Add".equals(localName) ||
				 "Sub".equals(localName) ||
				 "Mul".equals(localName) ||
				 "Div".equals(localName))) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isPropertyNode(Node exprNode) {
		if ((exprNode != null) && "http://www.opengis.net/ogc".equals(exprNode.getNamespaceURI()) &&
			Constants.PROPERTYNAME_TAG.equals(exprNode.getLocalName())) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isLiteralNode(Node exprNode) {
		if ((exprNode != null) && "http://www.opengis.net/ogc".equals(exprNode.getNamespaceURI()) &&
			("Literal".equals(exprNode.getLocalName()))) {
			return true;
		} else {
			return false;
		}
	}
	
	private int getPropertyNodeExprType(Node propExprNode) throws OWSException {
		
		// Drops one leading "/" before the lookup in Constants, so "/dc:date" and "dc:date" map
		// alike. A first child without a node value, such as an element, raises
		// MissingParameterValue.
		String xPathStr = getNextNode(propExprNode.getFirstChild()).getNodeValue();
				
		String pathStr = null;
		//Note it must have String return value here, otherwise NPE
		if (xPathStr != null) {
			pathStr = xPathStr;
		} else {
			throw ExceptionHandler.getOWSException("There should be queryable here in PropertyName (as expr)", ExceptionHandler.Exception.MissingParameterValue, "");
		}
		
		// if begin with / take out ;
		if (pathStr.indexOf("/") == 0) {
			pathStr = pathStr.substring(1);
		}
		
		
		return Constants.getPropertyNodeExprTypeInComparisonOp(pathStr);
	}
	
	private boolean processSpatialOps(Node node, StringBuilder wherebuffer, List<Object> bindVars) throws OWSException {
		
		// Works on the geometry column, not the XML. Each of the nine handled operators takes one
		// PropertyName and exactly one GML geometry. The name must be the profile's bounding box
		// element, and the geometry is bound as a SPATIAL_TYPE item for a positional "?".
		Node opNode = getNextNode(node);
		if (opNode != null && checkSpatialOpNode(opNode)) {
			String op = opNode.getLocalName();
			if ("BBOX".equals(op) || "Equals".equals(op) || "Contains".equals(op) ||
					"Crosses".equals(op) || "Disjoint".equals(op) || "Intersects".equals(op) ||
					"Overlaps".equals(op) || "Touches".equals(op) || "Within".equals(op)) {
				Node propNameNode = getNextNode(opNode.getFirstChild());
				Node gmlNode = getNextNode(propNameNode.getNextSibling());
				exceptionIfExtraNode(gmlNode);
								
				checkPropertyNamePathForSpatialOps(propNameNode.getFirstChild().getNodeValue().trim());
				
				JGeometry geom = Util.generateGeometry(gmlNode, isGML3);
				logger.info("Geometry:"+geom.toStringFull());
				
				CacheItem item = new CacheItem();
				item.setContent(geom);
				item.setType(CacheConstants.SPATIAL_TYPE);
				bindVars.add(item);
				
				
				// Disjoint is the negation of the operator's 'TRUE' result, with no mask.
				if ("Disjoint".equals(op)) {
					wherebuffer.append("  NOT ( "+ ProcessDB.getSpatialDBOp(op) + "( x."+CSWMetadata.getSpatialColumnName()+ ", ?) = 'TRUE' ) ");
				} else {
				
					String sdo_mask = null;
					// Contains and Within add a mask as a second bind item after the geometry,
					// matching the order of the two "?" markers. Contains also accepts covers and
					// equal; Within also accepts coveredby and equal.
					if ("Contains".equals(op)) {
						sdo_mask = "mask=contains+covers+equal";
					} else if ("Within".equals(op)) {
						sdo_mask = "mask=inside+coveredby+equal";
					} 
					if (sdo_mask != null) {
						CacheItem sdo_mask_Item = new CacheItem();
						sdo_mask_Item.setContent(sdo_mask);
						sdo_mask_Item.setType(Types.VARCHAR);
						bindVars.add(sdo_mask_Item);
					}
					
					if (sdo_mask == null) {
						wherebuffer.append(" " + ProcessDB.getSpatialDBOp(op) + "( x."+CSWMetadata.getSpatialColumnName()+ ", ?) = 'TRUE' ");		
					} else {
						wherebuffer.append(" " + ProcessDB.getSpatialDBOp(op) + "( x."+CSWMetadata.getSpatialColumnName()+ ", ?, ?) = 'TRUE' ");
					}
					
					
				}
				
				
				
			} else if (!"Beyond".equals(op) && !"DWithin".equals(op)) {
					return false;
			}
			// Beyond and DWithin are accepted without adding a condition
			return true;
		} 
		return false;
	}
	
	private boolean checkFilterNode(Node node) {
		return ("http://www.opengis.net/ogc").equals(node.getNamespaceURI()) && Constants.FILTER_TAG.equals(node.getLocalName());
	}
	private boolean checkLogicOpNode(Node node) {
		String op = node.getLocalName();
		return ("http://www.opengis.net/ogc").equals(node.getNamespaceURI()) && 
			(("And".equals(op)) || ("Or".equals(op)) || ("Not".equals(op)));
	}
	
	
	private boolean checkComparisonOpNode(Node node) {
		String op = node.getLocalName();
		return ("http://www.opengis.net/ogc").equals(node.getNamespaceURI()) && 
				(("PropertyIsBetween".equals(op)) || ("PropertyIsEqualTo".equals(op)) ||
				("PropertyIsGreaterThan".equals(op)) || ("PropertyIsGreaterThanOrEqualTo".equals(op)) ||
				("PropertyIsLessThan".equals(op)) || ("PropertyIsLessThanOrEqualTo".equals(op)) ||
				("PropertyIsLike".equals(op)) || ("PropertyIsNotEqualTo".equals(op)) ||
				("PropertyIsNull".equals(op)));
	}
	private boolean checkSpatialOpNode(Node node) {
		String op = node.getLocalName();
		return ("http://www.opengis.net/ogc").equals(node.getNamespaceURI()) && 
				((("BBOX").equals(op)) || ("Beyond").equals(op) || ("Contains").equals(op) ||
				("Crosses").equals(op) || ("DWithin").equals(op) || ("Disjoint").equals(op) ||
				("Equals").equals(op) || ("Intersects").equals(op) || ("Overlaps").equals(op) ||
				("Touches").equals(op) || ("Within").equals(op));
	}
	/**
	 * Operator precedence makes this (empty text) or (any comment). Text is judged by Util.isEmpty
	 * on its value, and elements are never whitespace.
	 */
	private boolean isWhiteSpaceNode(Node node) {
		short type;
		if ((type = node.getNodeType()) == Node.TEXT_NODE && Util.isEmpty(node.getNodeValue()) || type == Node.COMMENT_NODE) {
			return true;
		} else {
			return false;
		}
	}


	private boolean isAttributeAliasedPath(String pathStr) {
		int atIndex = pathStr.lastIndexOf('/');
		// Example: "@id" gives true; "/@id" and "a/@id" give false because the "@" is not then at
		// index 0.
		if (pathStr.indexOf('@', atIndex) == 0) { // true only for a path without '/' that starts with '@'
			return true;
		} else {
			return false;
		}
	}
	
	// a property name is written into the query, so it must be a path of qualified names, optionally an attribute
	private static final Pattern PROPERTY_NAME = Pattern.compile("\\s*/?@?[\\w.-]+(:[\\w.-]+)?(/@?[\\w.-]+(:[\\w.-]+)?)*\\s*");
	private static String checkPropertyName(String name) throws OWSException {
		if (name == null || !PROPERTY_NAME.matcher(name).matches()) {
			throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName in ogc:Filter", ExceptionHandler.Exception.InvalidParameterValue, String.valueOf(name));
		}
		return name;
	}
	
	private String generateExprWhereClause(Node node, List<Object> bindVars) throws OWSException {
		// Used for PropertyIsLike property expressions. PropertyName and Function give checked
		// names as in generateDocExprNode, though the Function wraps in xs:date only for dc:date
		// or gco:date. A Literal is bound with a Java number type from getNumber, or VARCHAR, and
		// yields fixed text without advancing bindVarCounter. Unrecognized nodes give an empty
		// string.
		String namespaceUri = node.getNamespaceURI();
		String localName = node.getLocalName();
		
		if (isArithmeticNode(node)) {
			Node operand1 = getNextNode(node.getFirstChild());
			Node operand2 = getNextNode(operand1.getNextSibling());
			if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Add".equals(localName)) {
				return " ( " + generateExprWhereClause(operand1, bindVars) + " + " + generateExprWhereClause(operand2,bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Sub".equals(localName)) {
				return " ( " + generateExprWhereClause(operand1, bindVars) + " - " + generateExprWhereClause(operand2, bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Div".equals(localName)) {
				return " ( " + generateExprWhereClause(operand1, bindVars) + " / " + generateExprWhereClause(operand2, bindVars) + " ) ";
			} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Mul".equals(localName)) {
				return " ( " + generateExprWhereClause(operand1,  bindVars) + " * " + generateExprWhereClause(operand2,  bindVars) + " ) ";
			} 
			
			
		} else if ("http://www.opengis.net/ogc".equals(namespaceUri) && "Function".equals(localName)) { //generate function 
				
			NamedNodeMap attrsMap = node.getAttributes();
			String functionName = attrsMap.removeNamedItem("name").getNodeValue();
			
			ArrayList<String> list = new ArrayList<String>();
			
			list.add("upper-case");
			list.add("lower-case");
			list.add("abs");
			list.add("ceiling");
			list.add("floor");
			list.add("round");
			list.add("round-half-to-even");
			list.add("max");
			list.add("min");
			
			if (!isInArray(list, functionName)) {
				throw ExceptionHandler.getOWSException("Incorrect Function Name in ogc:Filter", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
			
			Node queryableNode = getNextNode(node.getFirstChild());
			String propName = checkPropertyName(queryableNode.getFirstChild().getNodeValue().trim());
			
			
			if ("dc:date".equalsIgnoreCase(propName) || "gco:date".equalsIgnoreCase(propName)) {
				return "fn:"+functionName.toLowerCase()+"(xs:date("+ propName +"))";
			}
			return "fn:"+functionName.toLowerCase()+"(" + propName + ")";
			
		}
		else if (isPropertyNode(node)) {
			return checkPropertyName(getNextNode(node.getFirstChild()).getNodeValue());
		}
		 else if (isLiteralNode(node)) { // literal is string
			
				String literalStr = getNextNode(node.getFirstChild()).getNodeValue().trim();
				
				Number num = getNumber(literalStr);
				if (num != null)	{
					CacheItem item = new CacheItem();
					item.setContent(num);
					if (num instanceof Float) {
						item.setType(Types.FLOAT);
					} else if (num instanceof Double) {
						item.setType(Types.DOUBLE);
					} else if (num instanceof Long) {
						item.setType(Types.REAL);
					} else if (num instanceof Integer) {
						item.setType(Types.INTEGER);
					}
					bindVars.add(item);
					return " '||:1||' ";
				} else {
					CacheItem item = new CacheItem();
					item.setContent(literalStr);
					item.setType(Types.VARCHAR);
					bindVars.add(item);
					return " \"'||:1||'\" ";
				}
		  		
		}
		return "";
	}
	
	/**
	 * Tries the narrowest type first: "12" gives Integer, "5000000000" overflows Integer and gives
	 * Long, "3.5" gives Float, and text no parser accepts gives null.
	 */
	private Number getNumber(String num) throws OWSException {
		Number retNumber = null;
		try {
			retNumber = Integer.valueOf(num);
		} catch (NumberFormatException e) {
			try {
				retNumber = Long.valueOf(num);
			} catch (NumberFormatException e2) {
				try {
					retNumber = Float.valueOf(num);
				} catch (NumberFormatException e3) {
					try {
						retNumber = Double.valueOf(num);
					} catch (NumberFormatException e4) {
						//string
						retNumber = null;
					}
				}
				
			}
		}
		
		
		return retNumber;
	}

	
	private void checkPropertyNamePathForSpatialOps(String opPropertyNameStr) throws OWSException {
		
		// One leading "/" is dropped. The name must then equal, ignoring case, ows:BoundingBox for
		// csw:Record, gmd:EX_GeographicBoundingBox for gmd:MD_Metadata, or
		// gmi:EX_GeographicBoundingBox for gmi:MI_Metadata.
		if (opPropertyNameStr.substring(0,1).equalsIgnoreCase("/")) {
			opPropertyNameStr = opPropertyNameStr.substring(1);
		}
			
		if ("csw:Record".equals(this.typeNameQuery)) {
			if (! "ows:BoundingBox".equalsIgnoreCase(opPropertyNameStr)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for DCMI Spatial filter", ExceptionHandler.Exception.InvalidParameterValue,  opPropertyNameStr);
			}
				
		} else if ("gmd:MD_Metadata".equals(this.typeNameQuery)) {
			if (! "gmd:EX_GeographicBoundingBox".equalsIgnoreCase(opPropertyNameStr)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for ISO19139 Spatial filter", ExceptionHandler.Exception.InvalidParameterValue,  opPropertyNameStr);
			}
		} else if ("gmi:MI_Metadata".equals(this.typeNameQuery)) {
			if (! "gmi:EX_GeographicBoundingBox".equalsIgnoreCase(opPropertyNameStr)) {
				throw ExceptionHandler.getOWSException("Invalid ogc:PropertyName for INSPIRE Spatial filter", ExceptionHandler.Exception.InvalidParameterValue,  opPropertyNameStr);
			}
		} 
            
    }
	
	
	private static int countMatchedPattern(String searchStr, String matchStr) {
	   // Each new search starts one character after the previous match start, so overlapping
	   // matches count too. Example: "\\? as " over a passing clause with two markers gives 2.
	   int count = 0;
	   Pattern p =  Pattern.compile(matchStr);
	   Matcher m = p.matcher(searchStr);
	   // for each match in the string
	    int lastMatch = 0;
	    for (boolean result = m.find(lastMatch); result; ) {
	    	count++;
	        // start the next search from the location of the last match
	        lastMatch = m.start() + 1;
	        result = m.find(lastMatch);
	    }
	    return count;
	}
	
	private static final String CONSTRAINTLANGUAGEVERSION_ERROR = "ConstraintLanguageVersion Parameter Error";
	private static final String FILTERELEMENT_ERROR = "Invalid ogc:Filter Element";
	private static final String OGC_FILTER_ERROR = "ogc:Filter Element must have http://www.opengis.net/ogc namespace but it has incorrect namespace: ";
	
	
	
	//----------------------------------------------
	// Parse the Text Query
	//----------------------------------------------
	
	private void propertyIsLikeWildCardContainsText(StringBuilder wherebuffer, String[] sArr, Node propExprNode, List<Object> bindVars) throws OWSException {
		
		// Writes "expr contains text" followed by one braced bindvar per term, joined by " ftand
		// ", with one VARCHAR item per term in order. Example with terms a and b and the counter
		// at 4: "{$bindvar4}  ftand {$bindvar5} ", counter 6. bindVarTotal is 2, so
		// getXMLDBQueryEnd rewinds to 4 to pass both.
		String exprNodeStrValue = generateExprWhereClause(propExprNode, bindVars); 
		//for the anytext
		if ( exprNodeStrValue.equalsIgnoreCase("csw:AnyText")) {
			exprNodeStrValue = "*";
		}
		wherebuffer.append(exprNodeStrValue).append(" contains text  ");
								
		for (int i=0; i< sArr.length; i++) {
		    logger.info("sArr:" + sArr[i]);
		    CacheItem item = new CacheItem();
		    item.setContent(sArr[i]);
		    item.setType(Types.VARCHAR);
	        bindVars.add(item);
		    wherebuffer.append("{$bindvar"+Integer.toString(bindVarCounter++)+"} ");
		    if (i < sArr.length -1) {
		    	wherebuffer.append(" ftand ");
		    }
		}
		        
				
	}



}
