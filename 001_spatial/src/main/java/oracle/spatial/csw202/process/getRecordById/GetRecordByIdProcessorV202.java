/*
 * Serves a CSW 2.0.2 GetRecordById request. It sets an XML content type, reads the database
 * profile type, maps it to a namespace and validates the element set name, output schema and
 * output format. It then builds an SQL query: a select list from
 * GetRecordsQueryParser.processESMode plus a where clause with one XMLEXISTS test per requested
 * id, joined by OR, each id bound as a VARCHAR. ProcessDBRecordId runs the query into DOM
 * documents, CreateRecordIdResponse converts them into a response bean, and Util.writeResponse
 * writes that bean before the writer is closed.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdResponseV202;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecords.GetRecordsProcessorV202;
import oracle.spatial.csw202.process.getRecords.GetRecordsQueryParser;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheItem;

import org.w3c.dom.Document;

public class GetRecordByIdProcessorV202 implements Processor {

	private static final Logger logger = Logger.getLogger(GetRecordByIdProcessorV202.class.getName());

	private static final String XML_CONTENT_TYPE = "application/xml";

	private static final String QUALIFIED_TYPENAME_DCMI = "csw:Record";

	private static final String QUALIFIED_TYPENAME_ISO19139 = "gmd:MD_Metadata";

	private static final String QUALIFIED_TYPENAME_INSPIRE = "gmi:MI_Metadata";

	/**
	 * One shared instance is created when the class loads; the class keeps only static constants,
	 * so calls share no mutable state.
	 */
	private static final GetRecordByIdProcessorV202 instance = generateInstance();

	private static GetRecordByIdProcessorV202 generateInstance() {
		return new GetRecordByIdProcessorV202();
	}

	public static GetRecordByIdProcessorV202 getInstance() {
		return instance;
	}

	@Override
	public void process(CSWRequest request, CSWResponseInterface response) throws OWSException {
		GetRecordByIdRequestV202 theRequest = (GetRecordByIdRequestV202) request;

		response.setContentType(XML_CONTENT_TYPE);

		// Get Profile Type name
		String profileType = CSWMetadata.getTypeNameDB();
		String ns = null;
		// The case-insensitive match leaves ns null when the profile type is none of the three.
		if (QUALIFIED_TYPENAME_DCMI.equalsIgnoreCase(profileType))
			ns = "http://www.opengis.net/cat/csw/2.0.2";
		else if (QUALIFIED_TYPENAME_ISO19139.equalsIgnoreCase(profileType))
			ns = "http://www.isotc211.org/2005/gmd";
		else if (QUALIFIED_TYPENAME_INSPIRE.equalsIgnoreCase(profileType))
			ns = "http://www.isotc211.org/2005/gmi";

		// Get XML type column name
		String xmlTypeColumnName = CSWMetadata.getXmlTypeColumnName();

		// Process ElementSetName, OutputSchema, OutputFormat
		String elementSetNameStr = GetRecordsProcessorV202.validateElementSetName(theRequest.getElementSetName());

		// The return values are ignored; these calls are made only for their checks.
		GetRecordsProcessorV202.validateOutputSchema(theRequest.getOutputSchema());

		GetRecordsProcessorV202.validateOutputFormat(theRequest.getOutputFormat());

		String[] ids = theRequest.getId();
		List<CacheItem> bindVariables = new LinkedList<CacheItem>();
		String whereClause = null;
		String fullQuery = null;
		StringBuilder sb = null;

		sb = new StringBuilder();

		sb.append("select ");
		
		// Appends the select list for the profile and element set to sb, which already holds
		// "select ".
		GetRecordsQueryParser.processESMode(profileType, sb, elementSetNameStr, "");
		String selPart = sb.toString();
		whereClause = null;
		StringBuilder whereBuilder = new StringBuilder();
		whereBuilder.append(" where ");

		// For ids {"a","b"} this yields " where  XMLEXISTS(.../csw:Record[ ( dc:identifier =
		// $bindvar0   ) ]}}' passing x.COL, ? as "bindvar0")  OR  XMLEXISTS(... $bindvar1 ...)".
		// An empty ids array leaves only " where " with no condition.
		for (int i = 0; i < ids.length; i++) {
			getXMLDBQueryStart(whereBuilder, profileType);
			whereBuilder.append("[ ( ");
			// The XQuery variable $bindvarN is bound by the matching 'as "bindvarN"' text in the
			// passing clause, so both must use the same i.
			whereBuilder.append("dc:identifier = $bindvar").append(Integer.toString(i)).append("   ) ]");

			CacheItem ci = new CacheItem();
			ci.setContent(ids[i]);
			// Items are added in loop order, so the i-th item fills the i-th "?" placeholder.
			ci.setType(Types.VARCHAR);
			bindVariables.add(ci);
			// "PropertyIsEqualTo" selects the branch of getXMLDBQueryEnd that adds the "?"
			// placeholder for this id.
			getXMLDBQueryEnd(whereBuilder, "PropertyIsEqualTo", xmlTypeColumnName, i);

			// OR is used so that a record matching any one of the ids is returned.
			if (i < ids.length - 1) {
				whereBuilder.append(" OR ");
			}

		}

		whereClause = whereBuilder.toString();
		fullQuery = selPart + whereClause;
		logger.info("fullQuery: " + fullQuery);

		// Create the response
		GetRecordByIdResponseV202 theResponse = new GetRecordByIdResponseV202();

		List<Document> records = new ArrayList<Document>();
		// Fills records with the documents returned by the query, using ns and the bound ids.
		ProcessDBRecordId.runQueryRecordId(ns, fullQuery, bindVariables, records);

		CreateRecordIdResponse.createRecordIdResponse(theResponse, elementSetNameStr, records);

		try {
			Util.writeResponse(theResponse, response.getXMLStreamWriter());
		} finally {
			try {
				response.closeWriter();
			} catch (final XMLStreamException e) {
			}
		}

	}

	private static void getXMLDBQueryStart(StringBuilder sb, String type) throws OWSException {

		if (QUALIFIED_TYPENAME_DCMI.equals(type))
			sb.append(" XMLEXISTS( 'declare namespace csw=").append("\"http://www.opengis.net/cat/csw/2.0.2\"; ")
					.append("declare namespace dc=").append("\"http://purl.org/dc/elements/1.1/\"; ").append("declare namespace dct=")
					.append("\"http://purl.org/dc/terms/\"; ").append("declare namespace ows=").append("\"http://www.opengis.net/ows\"; (#ora:use_xmltext_idx#){")
					.append("(#ora:no_schema#){").append("/").append(QUALIFIED_TYPENAME_DCMI);
		else if (QUALIFIED_TYPENAME_ISO19139.equals(type))
			sb.append(" XMLEXISTS( 'declare namespace gmd=").append("\"http://www.isotc211.org/2005/gmd\"; ").append("declare namespace gco=")
					.append("\"http://www.isotc211.org/2005/gco\"; ").append("(#ora:use_xmltext_idx#){").append("(#ora:no_schema#){").append("/")
					.append(QUALIFIED_TYPENAME_ISO19139);
		else if (QUALIFIED_TYPENAME_INSPIRE.equals(type))
			sb.append(" XMLEXISTS( 'declare namespace gmi=").append("\"http://www.isotc211.org/2005/gmi\"; ").append("declare namespace gco=")
					.append("\"http://www.isotc211.org/2005/gco\"; ").append("(#ora:use_xmltext_idx#){").append("(#ora:no_schema#){").append("/")
					.append(QUALIFIED_TYPENAME_INSPIRE);
		else
			throw ExceptionHandler.getOWSException("Wrong Profile: DCMI, ISO19139, INSPIRE Only", ExceptionHandler.Exception.InvalidParameterValue, "");
	}

	private static void getXMLDBQueryEnd(StringBuilder sb, String operation, String xmlTypeColumnName, int i) {
		if (!"PropertyIsNull".equals(operation))
			sb.append("}}' passing x.").append(xmlTypeColumnName).append(", ? as \"").append("bindvar").append(Integer.toString(i)).append("\") ");
		else
			sb.append("}}' passing x.").append(xmlTypeColumnName).append(") ");

	}

}
