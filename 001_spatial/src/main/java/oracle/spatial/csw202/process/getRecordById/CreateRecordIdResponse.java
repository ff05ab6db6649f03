/*
 * Turns fetched record documents into the brief, summary or full record beans of a GetRecordById
 * response, choosing the form by the requested element set name. Conversion is delegated to
 * CreateResponse.iterateRecords, which fills a typed list that is then copied into the response
 * bean. An SQLException raised during conversion becomes an OWSException with code
 * InvalidParameterValue.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdResponseV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.GetRecordsResponseV202;
import oracle.spatial.csw202.process.getRecords.CreateResponse;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;

public class CreateRecordIdResponse {

	private static final Logger logger = Logger.getLogger(CreateRecordIdResponse.class.getName());

	/**
	 * Precondition: records must be non-null, because its size is read before any branch is
	 * chosen. If elementSetName is null or matches none of brief, summary or full, no branch runs
	 * and the response is left without records.
	 */
	@SuppressWarnings("unchecked")
	public static void createRecordIdResponse(GetRecordByIdResponseV202 response, String elementSetName, List<Document> records) throws OWSException {
		boolean elementSetFlag = true;

		// Read once and passed to whichever branch runs; an empty list gives 0.
		int recordCount = records.size();
		if (GetRecordsRequestV202.ElementSetName.brief.toString().equals(elementSetName)) {
			try {

				List<GetRecordsResponseV202.BriefRecord> briefRecords = new ArrayList<GetRecordsResponseV202.BriefRecord>();
				// The list is filled completely before anything is added to the response, so an
				// exception here leaves the response with no brief records.
				CreateResponse.iterateRecords(briefRecords, records, new String[] { "brief" }, elementSetFlag, elementSetName, recordCount, 0);
				for (GetRecordsResponseV202.BriefRecord record : briefRecords) {
					response.addBriefRecord(record);
				}
			} catch (SQLException e1) {
				// The SQL failure is reported to the client as an invalid parameter value, with an
				// empty locator.
				throw ExceptionHandler.getOWSException("SQL Exception occurred during Iteration of Records for Brief Record Mode", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
		} else if (GetRecordsRequestV202.ElementSetName.summary.toString().equals(elementSetName)) {

			try {

				List<GetRecordsResponseV202.SummaryRecord> summaryRecords = new ArrayList<GetRecordsResponseV202.SummaryRecord>();
				CreateResponse.iterateRecords(summaryRecords, records, new String[] { "summary" }, elementSetFlag, elementSetName, recordCount, 0);
				for (GetRecordsResponseV202.SummaryRecord record : summaryRecords) {
					response.addSummaryRecord(record);
				}

			} catch (SQLException e) {
				// Only the summary branch prints the stack trace before rethrowing; the other two
				// branches rethrow without it.
				e.printStackTrace();
				throw ExceptionHandler.getOWSException("SQL Exception occurred during Iteration of Records for Summary Record Mode", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
		} else if (GetRecordsRequestV202.ElementSetName.full.toString().equals(elementSetName)) {

			try {
				List<GetRecordsResponseV202.Record> fullRecords = new ArrayList<GetRecordsResponseV202.Record>();
				CreateResponse.iterateRecords(fullRecords, records, new String[] { "full" }, elementSetFlag, elementSetName, recordCount, 0);
				for (GetRecordsResponseV202.Record record : fullRecords) {
					response.addRecord(record);
				}
			} catch (SQLException e) {
				throw ExceptionHandler.getOWSException("SQL Exception occurred during Iteration of Records for Full Record mode", ExceptionHandler.Exception.InvalidParameterValue, "");
			}
		}

	}

}
