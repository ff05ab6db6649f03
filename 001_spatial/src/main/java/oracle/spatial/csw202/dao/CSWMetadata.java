/*
 * Supplies catalogue metadata settings for a CSW 2.0.2 service backed by an Oracle database, and
 * answers type-name questions through MetadataInterface. When the class loads, a static block
 * first reads the service info table to fix the metadata table name and its qualified record type
 * name. It then looks up that table's SDO_GEOMETRY column and its user-generated XMLTYPE column in
 * the data dictionary. The four results sit in static fields that every caller shares and reads
 * through static getters; the two lookups must run in this order because the column queries bind
 * the table name the first lookup stored. describeRecordTypes maps a qualified type name to one of
 * three embedded XML Schema documents.
 */
package oracle.spatial.csw202.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.csw202.ExceptionHandler;
import oracle.spatial.csw202.util.DBUtil;
import oracle.spatial.ows.exception.OWSException;

public class CSWMetadata implements MetadataInterface{
	
	/**
	 * Class-wide logger; the static initializer and every lookup method report database failures
	 * through it at SEVERE level before rethrowing or swallowing them.
	 */
	private static final Logger

	logger = Logger.getLogger(CSWMetadata.class.getName());

	/**
	 * Each row gives an XSD_ID code (1, 2 or 3 are recognised by getTypeNames) and the name of the
	 * table holding the catalogue records.
	 */
	private static final String XSD_NAME_FOR_CAPABILITIES = "SELECT XSD_ID, TABLE_NAME FROM USER_SDO_CSW_SERVICE_INFO";

	/**
	 * Reads the SRSNAMESPACE column from MDSYS.SrsNameSpace_Table; it is public, unlike the other
	 * queries.
	 */
	public static final String SRSNAME_FOR_GETRECORDS = "SELECT SRSNAMESPACE FROM MDSYS.SrsNameSpace_Table";

	/**
	 * Both placeholders are bound by getUserTableColumnInfo: the first to the admin connection's
	 * current schema, the second to tableName. Only columns whose data type is exactly
	 * SDO_GEOMETRY match.
	 */
	private static final String FETCH_SPATIAL_COLUMNINFO_FOR_GETRECORDS = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='SDO_GEOMETRY'";
	
	/**
	 * Same binding as the spatial query, but restricted to XMLTYPE columns with USER_GENERATED =
	 * 'YES', so columns the database creates internally for its own use are left out.
	 */
	private static final String FETCH_XMLTYPE_COLUMNINFO_FOR_GETRECORDS = " SELECT COLUMN_NAME FROM ALL_TAB_COLS  WHERE OWNER = ? AND  TABLE_NAME  = ? AND  DATA_TYPE ='XMLTYPE' AND USER_GENERATED ='YES'";

	/**
	 * The three qualified type names are both the values stored in typeNameDB and the keys
	 * describeRecordTypes accepts, so a name chosen by getTypeNames always has a schema to return.
	 */
	private static final String QUALIFIED_TYPENAME_DCMI = "csw:Record";
	private static final String QUALIFIED_TYPENAME_ISO19139 = "gmd:MD_Metadata";
	private static final String QUALIFIED_TYPENAME_INSPIRE = "gmi:MI_Metadata";

	/**
	 * Returned verbatim by describeRecordTypes for csw:Record; it defines the abstract record plus
	 * the Brief, Summary and full Record types, and pulls in further schemas by relative and
	 * absolute schemaLocation.
	 */
	private static final String XSDDOCDCMI =
			"    <xsd:schema id=\"csw-record\"\n" +
					"       targetNamespace=\"http://www.opengis.net/cat/csw/2.0.2\"\n" +
					"       xmlns:csw=\"http://www.opengis.net/cat/csw/2.0.2\"\n" +
					"       xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
					"       xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n" +
					"       xmlns:dct=\"http://purl.org/dc/terms/\" xmlns:ows=\"http://www.opengis.net/ows\"\n" +
					"       elementFormDefault=\"qualified\" version=\"2.0.2.2\">\n" +
					"       <xsd:annotation>\n" +
					"          <xsd:appinfo>\n" +
					"             <dc:identifier xmlns:dc=\"http://purl.org/dc/elements/1.1/\">http://schemas.opengis.net/csw/2.0.2/record.xsd</dc:identifier>\n" +
					"          </xsd:appinfo>\n" +
					"          <xsd:documentation xml:lang=\"en\">\n" +
					"             This schema defines the basic record types that must be supported\n" +
					"             by all CSW implementations. These correspond to full, summary, and\n" +
					"             brief views based on DCMI metadata terms.\n" +
					"             \n" +
					"             CSW is an OGC Standard.\n" +
					"             Copyright (c) 2004,2010 Open Geospatial Consortium.\n" +
					"             To obtain additional rights of use, visit http://www.opengeospatial.org/legal/ .\n" +
					"          </xsd:documentation>\n" +
					"       </xsd:annotation>\n" +
					"\n" +
					"       <xsd:include schemaLocation=\"csw.xsd\"/>\n" +
					"       <xsd:import namespace=\"http://purl.org/dc/terms/\" schemaLocation=\"http://schemas.opengis.net/csw/2.0.2/rec-dcterms.xsd\"/>\n" +
					"       <xsd:import namespace=\"http://purl.org/dc/elements/1.1/\" schemaLocation=\"http://schemas.opengis.net/csw/2.0.2/rec-dcmes.xsd\"/>\n" +
					"       <xsd:import namespace=\"http://www.opengis.net/ows\" schemaLocation=\"http://schemas.opengis.net/ows/1.0.0/owsAll.xsd\"/>\n" +
					"\n" +
					"       <xsd:element name=\"AbstractRecord\" id=\"AbstractRecord\"\n" +
					"                    type=\"csw:AbstractRecordType\" abstract=\"true\" />\n" +
					"       <xsd:complexType name=\"AbstractRecordType\" id=\"AbstractRecordType\"\n" +
					"                        abstract=\"true\"/>\n" +
					"\n" +
					"       <xsd:element name=\"DCMIRecord\" type=\"csw:DCMIRecordType\"\n" +
					"                    substitutionGroup=\"csw:AbstractRecord\"/>\n" +
					"       <xsd:complexType name=\"DCMIRecordType\">\n" +
					"          <xsd:annotation>\n" +
					"             <xsd:documentation xml:lang=\"en\">\n" +
					"                This type encapsulates all of the standard DCMI metadata terms,\n" +
					"                including the Dublin Core refinements; these terms may be mapped\n" +
					"                to the profile-specific information model.\n" +
					"             </xsd:documentation>\n" +
					"          </xsd:annotation>\n" +
					"          <xsd:complexContent>\n" +
					"             <xsd:extension base=\"csw:AbstractRecordType\">\n" +
					"                <xsd:sequence>\n" +
					"                   <xsd:group ref=\"dct:DCMI-terms\"/>\n" +
					"                </xsd:sequence>\n" +
					"             </xsd:extension>\n" +
					"          </xsd:complexContent>\n" +
					"       </xsd:complexType>\n" +
					"\n" +
					"       <xsd:element name=\"BriefRecord\" type=\"csw:BriefRecordType\"\n" +
					"                    substitutionGroup=\"csw:AbstractRecord\"/>\n" +
					"       <xsd:complexType name=\"BriefRecordType\" final=\"#all\">\n" +
					"          <xsd:annotation>\n" +
					"             <xsd:documentation xml:lang=\"en\">\n" +
					"                This type defines a brief representation of the common record\n" +
					"                format.  It extends AbstractRecordType to include only the\n" +
					"                 dc:identifier and dc:type properties.\n" +
					"             </xsd:documentation>\n" +
					"          </xsd:annotation>\n" +
					"          <xsd:complexContent>\n" +
					"             <xsd:extension base=\"csw:AbstractRecordType\">\n" +
					"                <xsd:sequence>\n" +
					"                   <xsd:element ref=\"dc:identifier\"\n" +
					"                                minOccurs=\"1\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:title\"\n" +
					"                                minOccurs=\"1\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:type\"\n" +
					"                                minOccurs=\"0\"/>\n" +
					"                   <xsd:element ref=\"ows:BoundingBox\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                </xsd:sequence>\n" +
					"             </xsd:extension>\n" +
					"          </xsd:complexContent>\n" +
					"       </xsd:complexType>\n" +
					"\n" +
					"       <xsd:element name=\"SummaryRecord\" type=\"csw:SummaryRecordType\"\n" +
					"                    substitutionGroup=\"csw:AbstractRecord\"/>\n" +
					"       <xsd:complexType name=\"SummaryRecordType\" final=\"#all\">\n" +
					"          <xsd:annotation>\n" +
					"             <xsd:documentation xml:lang=\"en\">\n" +
					"                This type defines a summary representation of the common record\n" +
					"                format.  It extends AbstractRecordType to include the core\n" +
					"                properties.\n" +
					"             </xsd:documentation>\n" +
					"          </xsd:annotation>\n" +
					"          <xsd:complexContent>\n" +
					"             <xsd:extension base=\"csw:AbstractRecordType\">\n" +
					"                <xsd:sequence>\n" +
					"                   <xsd:element ref=\"dc:identifier\"\n" +
					"                                minOccurs=\"1\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:title\"\n" +
					"                                minOccurs=\"1\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:type\"\n" +
					"                                minOccurs=\"0\"/>\n" +
					"                   <xsd:element ref=\"dc:subject\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:format\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dc:relation\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dct:modified\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dct:abstract\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"dct:spatial\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"ows:BoundingBox\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                </xsd:sequence>\n" +
					"             </xsd:extension>\n" +
					"          </xsd:complexContent>\n" +
					"       </xsd:complexType>\n" +
					"\n" +
					"       <xsd:element name=\"Record\" type=\"csw:RecordType\"\n" +
					"                    substitutionGroup=\"csw:AbstractRecord\"/>\n" +
					"       <xsd:complexType name=\"RecordType\" final=\"#all\">\n" +
					"          <xsd:annotation>\n" +
					"             <xsd:documentation xml:lang=\"en\">\n" +
					"                This type extends DCMIRecordType to add ows:BoundingBox;\n" +
					"                it may be used to specify a spatial envelope for the\n" +
					"                catalogued resource.\n" +
					"             </xsd:documentation>\n" +
					"          </xsd:annotation>\n" +
					"          <xsd:complexContent>\n" +
					"             <xsd:extension base=\"csw:DCMIRecordType\">\n" +
					"                <xsd:sequence>\n" +
					"                   <xsd:element name=\"AnyText\" type=\"csw:EmptyType\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                   <xsd:element ref=\"ows:BoundingBox\"\n" +
					"                                minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"                </xsd:sequence>\n" +
					"             </xsd:extension>\n" +
					"          </xsd:complexContent>\n" +
					"       </xsd:complexType>\n" +
					"       <xsd:complexType name=\"EmptyType\" />\n" +
					"    </xsd:schema>\n";

	/**
	 * Returned verbatim by describeRecordTypes for gmd:MD_Metadata; it declares MD_Metadata_Type
	 * and the MD_Metadata element and includes the rest of the gmd schema set by absolute
	 * location.
	 */
	private static final String XSDDOCISO19139 =
			"    <xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:gco=\"http://www.isotc211.org/2005/gco\" xmlns:gmd=\"http://www.isotc211.org/2005/gmd\" targetNamespace=\"http://www.isotc211.org/2005/gmd\" elementFormDefault=\"qualified\" version=\"2012-07-13\">\n" +
					"      <!-- ================================= Annotation ================================ -->\n" +
					"      <xs:annotation>\n" +
					"        <xs:documentation>Geographic MetaData (GMD) extensible markup language is a component of the XML Schema Implementation of Geographic Information Metadata documented in ISO/TS 19139:2007. GMD includes all the definitions of http://www.isotc211.org/2005/gmd namespace. The root document of this namespace is the file gmd.xsd. This metadataEntity.xsd schema implements the UML conceptual schema defined in A.2.1 of ISO 19115:2003. It contains the implementation of the class MD_Metadata.</xs:documentation>\n" +
					"      </xs:annotation>\n" +
					"      <!-- ================================== Imports ================================== -->\n" +
					"      <xs:import namespace=\"http://www.isotc211.org/2005/gco\" schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gco/gco.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/gmd.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/spatialrepresentation.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/metadataextension.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/content.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/metadataapplication.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/applicationschema.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/portrayalcatalogue.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/dataquality.xsd\"/>\n" +
					"      <xs:include schemaLocation=\"http://schemas.opengis.net/iso/19139/20070417/gmd/freetext.xsd\"/>\n" +
					"      <!-- ########################################################################### -->\n" +
					"      <!-- ########################################################################### -->\n" +
					"      <!-- ================================== Classes ================================= -->\n" +
					"      <xs:complexType name=\"MD_Metadata_Type\">\n" +
					"        <xs:annotation>\n" +
					"          <xs:documentation>Information about the metadata</xs:documentation>\n" +
					"        </xs:annotation>\n" +
					"        <xs:complexContent>\n" +
					"          <xs:extension base=\"gco:AbstractObject_Type\">\n" +
					"            <xs:sequence>\n" +
					"              <xs:element name=\"fileIdentifier\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"language\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"characterSet\" type=\"gmd:MD_CharacterSetCode_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"parentIdentifier\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"hierarchyLevel\" type=\"gmd:MD_ScopeCode_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"hierarchyLevelName\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"contact\" type=\"gmd:CI_ResponsibleParty_PropertyType\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"dateStamp\" type=\"gco:Date_PropertyType\"/>\n" +
					"              <xs:element name=\"metadataStandardName\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"metadataStandardVersion\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"dataSetURI\" type=\"gco:CharacterString_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"locale\" type=\"gmd:PT_Locale_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"spatialRepresentationInfo\" type=\"gmd:MD_SpatialRepresentation_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"referenceSystemInfo\" type=\"gmd:MD_ReferenceSystem_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"metadataExtensionInfo\" type=\"gmd:MD_MetadataExtensionInformation_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"identificationInfo\" type=\"gmd:MD_Identification_PropertyType\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"contentInfo\" type=\"gmd:MD_ContentInformation_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"distributionInfo\" type=\"gmd:MD_Distribution_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"dataQualityInfo\" type=\"gmd:DQ_DataQuality_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"portrayalCatalogueInfo\" type=\"gmd:MD_PortrayalCatalogueReference_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"metadataConstraints\" type=\"gmd:MD_Constraints_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"applicationSchemaInfo\" type=\"gmd:MD_ApplicationSchemaInformation_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"metadataMaintenance\" type=\"gmd:MD_MaintenanceInformation_PropertyType\" minOccurs=\"0\"/>\n" +
					"              <xs:element name=\"series\" type=\"gmd:DS_Aggregate_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"describes\" type=\"gmd:DS_DataSet_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"propertyType\" type=\"gco:ObjectReference_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"featureType\" type=\"gco:ObjectReference_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"              <xs:element name=\"featureAttribute\" type=\"gco:ObjectReference_PropertyType\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n" +
					"            </xs:sequence>\n" +
					"          </xs:extension>\n" +
					"        </xs:complexContent>\n" +
					"      </xs:complexType>\n" +
					"      <!-- ........................................................................ -->\n" +
					"      <xs:element name=\"MD_Metadata\" type=\"gmd:MD_Metadata_Type\"/>\n" +
					"      <!-- ........................................................................ -->\n" +
					"      <xs:complexType name=\"MD_Metadata_PropertyType\">\n" +
					"        <xs:sequence minOccurs=\"0\">\n" +
					"          <xs:element ref=\"gmd:MD_Metadata\"/>\n" +
					"        </xs:sequence>\n" +
					"        <xs:attributeGroup ref=\"gco:ObjectReference\"/>\n" +
					"        <xs:attribute ref=\"gco:nilReason\"/>\n" +
					"      </xs:complexType>\n" +
					"      <!-- =========================================================================== -->\n" +
					"    </xs:schema>";

	/**
	 * Returned verbatim by describeRecordTypes for gmi:MI_Metadata; it declares no types itself
	 * and only includes the gmi component schemas.
	 */
	private static final String XSDDOCINSPIRE =
			"<xs:schema xmlns:gco=\"http://www.isotc211.org/2005/gco\" xmlns:gmi=\"http://www.isotc211.org/2005/gmi\" xmlns:gmd=\"http://www.isotc211.org/2005/gmd\" xmlns:gmx=\"http://www.isotc211.org/2005/gmx\" xmlns:gss=\"http://www.isotc211.org/2005/gss\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://www.isotc211.org/2005/gmi\" elementFormDefault=\"qualified\" version=\"0.1\">\n" +
					"  <!-- ================================= Annotation ================================ -->\n" +
					"  <xs:annotation>\n" +
					"    <xs:documentation>This file was generated from ISO TC/211 UML class diagrams ======== </xs:documentation>\n" +
					"  </xs:annotation>\n" +
					"  <!-- ================================== Imports ================================== -->\n" +
					"  <xs:include schemaLocation=\"http://www.isotc211.org/2005/gmi/metadataEntitySet.xsd\"/>\n" +
					"  <xs:include schemaLocation=\"http://www.isotc211.org/2005/gmi/acquisitionInformation.xsd\"/>\n" +
					"  <xs:include schemaLocation=\"http://www.isotc211.org/2005/gmi/dataQualityInformation.xsd\"/>\n" +
					"  <xs:include schemaLocation=\"http://www.isotc211.org/2005/gmi/spatialRepresentationInformation.xsd\"/>\n" +
					"  <xs:include schemaLocation=\"http://www.isotc211.org/2005/gmi/contentInformation.xsd\"/>\n" +
					"  <!-- ########################################################################### -->\n" +
					"  <!-- ########################################################################### -->\n" +
					"  <!-- ================================== Classes ================================= -->\n" +
					"</xs:schema>\n";

	/**
	 * Name of the table holding catalogue records, taken from the last row of the service info
	 * table. It stays null if that table has no rows or the static initialization failed.
	 */
	private static String tableName;

	/**
	 * Qualified record type name chosen from XSD_ID. It stays null if no row carried a recognised
	 * code (1, 2 or 3).
	 */
	private static String typeNameDB;

	/**
	 * Name of an SDO_GEOMETRY column of tableName; when several exist, the last one the dictionary
	 * query returns wins.
	 */
	private static String spatialColumnName;

	/**
	 * Name of a user-generated XMLTYPE column of tableName; as with the spatial column, the last
	 * returned row wins, and it stays null when none is found.
	 */
	private static String xmlTypeColumnName;

	static{
		// Runs once at class load. Any failure, including the OWSException both helpers throw, is
		// only logged, so the class still loads and the getters simply return whatever was set
		// before the failure, possibly null.
		try{
			//Initialize the table name and the qualified type name
			getTypeNames();
			//Initialize the variables representing the columns of the metadata table 
			getUserTableColumnInfo();

		}catch(Exception e){
			// The log message is empty; the cause is carried only by the attached exception and
			// its stack trace.
			logger.log(Level.SEVERE, "", e);
		}
	}

	/**
	 * @return the tableName
	 */
	public static String getTableName() {
		return tableName;
	}


	/**
	 * @return the typeNameDB
	 */
	public static String getTypeNameDB() {
		// May be null; see the rules on the typeNameDB field.
		return typeNameDB;
	}

	/**
	 * @return the spatialColumnName
	 */
	public static String getSpatialColumnName() {
		return spatialColumnName;
	}

	/**
	 * @return the xmlTypeColumnName
	 */
	public static String getXmlTypeColumnName() {
		return xmlTypeColumnName;
	}

	/**
	 * Reads the service info table and sets tableName and typeNameDB
	 * from its TABLE_NAME and XSD_ID columns.
	 * @throws OWSException
	 */
	public static void getTypeNames() throws OWSException{
		// XSD_ID code of the current row; getInt yields 0 for an SQL NULL, which falls into the
		// unrecognised branch below.
		int index = 0;
		Connection dbConnection = null;
		Statement smt  = null;
		ResultSet  rs = null;

		try{
			// Connection, statement and result set are declared outside the try block so the
			// finally clause can close whichever of them was opened.
			dbConnection = DBUtil.getInstance().getAdminConnection();
			smt = dbConnection.createStatement();
			rs = smt.executeQuery(XSD_NAME_FOR_CAPABILITIES);

			// Every row is processed, so with several rows the last one determines tableName.
			// typeNameDB only moves when the code is recognised. Example: rows (2, T1) then (7,
			// T2) leave tableName = T2 but typeNameDB = gmd:MD_Metadata from the first row.
			while(rs.next()){
				index = rs.getInt(1);
				// tableName is assigned before the code is checked, so even a row with an unknown
				// XSD_ID replaces the table name.
				tableName = rs.getString(2);
				if(index == 1){
					typeNameDB = QUALIFIED_TYPENAME_DCMI;
				}else if(index == 2){
					typeNameDB = QUALIFIED_TYPENAME_ISO19139;
				}else if(index == 3){
					typeNameDB = QUALIFIED_TYPENAME_INSPIRE;
				}else{
					// An unrecognised code is only logged; the loop continues and no exception is
					// raised.
					logger.severe("Expected values for XSD_ID column of USER_SDO_CSW_SERVICE_INFO are 1 (DCMI), 2 (ISO19139) and 3 (INSPIRE)");
				}
			}
		}catch(SQLException se){
			logger.severe("Error due to XSD_ID column value of USER_SDO_CSW_SERVICE_INFO " + se.getMessage());
			// The SQLException is converted into the service's OWSException form; the finally
			// block still releases the database resources first.
			throw ExceptionHandler.generateException(se);
		}finally{
			// Closed in reverse order of opening: result set, statement, then connection.
			DBUtil.close(rs);
			DBUtil.close(smt);
			DBUtil.close(dbConnection);
		}

	}

	/**
	 * Compares the whole second argument with the requested name, ignoring case, without splitting
	 * it on commas. Example: "CSW:RECORD" against "csw:Record" gives true, but "csw:Record"
	 * against "csw:Record,gmd:MD_Metadata" gives false. A null requested name gives false; a null
	 * second argument throws NullPointerException.
	 */
	@Override
	public boolean typeNameExists(String p_specifiedTypeName, String p_validTypeNamesCommaSeparatedValues) throws OWSException {

		boolean  valid = false;

		// String.equalsIgnoreCase returns false for a null argument, so only the receiver must be
		// non-null.
		if(p_validTypeNamesCommaSeparatedValues.equalsIgnoreCase(p_specifiedTypeName)){
			valid = true;
		}

		return valid;
	}

	/**
	 * Maps a qualified type name to its embedded schema text. Unlike typeNameExists, this
	 * comparison is case-sensitive, so "CSW:Record" is rejected here even though typeNameExists
	 * accepts it.
	 */
	@Override
	public String describeRecordTypes(String p_qualifiedTypeName) throws OWSException {
		String xsd = null;

		// Calling equals on the constant lets a null argument fall through to the exception branch
		// instead of causing a NullPointerException.
		if(QUALIFIED_TYPENAME_DCMI.equals(p_qualifiedTypeName)){
			xsd = XSDDOCDCMI;
		}else if(QUALIFIED_TYPENAME_ISO19139.equals(p_qualifiedTypeName)){
			xsd = XSDDOCISO19139;
		}else if(QUALIFIED_TYPENAME_INSPIRE.equals(p_qualifiedTypeName)){
			xsd = XSDDOCINSPIRE;
		}else{
			// Any other name, including null, produces an InvalidParameterValue exception whose
			// locator is TYPENAME.
			throw  ExceptionHandler.getOWSException(ExceptionHandler.Exception.InvalidParameterValue, "TYPENAME");
		}

		return xsd;
	}


	/**
	 * Fills spatialColumnName and xmlTypeColumnName for the table chosen by getTypeNames, so it
	 * must run after that method. If tableName is still null, the bound NULL never matches in SQL,
	 * both queries return no rows, and both fields keep their previous values.
	 */
	public static void getUserTableColumnInfo() throws OWSException{
		Connection dbConnection = null;
		PreparedStatement psmt  = null;
		PreparedStatement psmt1  = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try{
			dbConnection = DBUtil.getInstance().getAdminConnection();
			// The connection's current schema is used as the OWNER filter, so only the table owned
			// by the admin user's schema is considered. Dictionary names are matched exactly as
			// stored.
			String userName = dbConnection.getSchema();
			//Get spatial column info 
			try{
				psmt = dbConnection.prepareStatement(FETCH_SPATIAL_COLUMNINFO_FOR_GETRECORDS);
				psmt.setString(1, userName);
				// Depends on tableName, which getTypeNames must already have set.
				psmt.setString(2, tableName);
				rs = psmt.executeQuery();

				// Without braces only the assignment is in the loop body; if the table has several
				// SDO_GEOMETRY columns, the last one returned is kept.
				while(rs.next())
					spatialColumnName = rs.getString(1);			        
			}
			catch(SQLException se)
			{
				// Each query has its own try/finally so its statement and result set are closed
				// before the next query opens new ones. An OWSException thrown here is not caught
				// by the outer SQLException handler, but the outer finally still closes the
				// connection.
				logger.severe("Can not fetch the spatial column name");	        
		        throw  ExceptionHandler.getOWSException("Can not fetch the spatial column name", ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
			}
			finally
			{
				DBUtil.close(rs);
				DBUtil.close(psmt);
			}

			//Get xmlType column info 
			try{
				// Uses a separate statement and result set, so nothing from the spatial query,
				// already closed, is reused.
				psmt1 = dbConnection.prepareStatement(FETCH_XMLTYPE_COLUMNINFO_FOR_GETRECORDS);
				psmt1.setString(1, userName);
				psmt1.setString(2, tableName);
				rs1 = psmt1.executeQuery();

				// As with the spatial column, the last matching XMLTYPE column returned wins.
				while(rs1.next())
					xmlTypeColumnName = rs1.getString(1);			        
			}
			catch(SQLException se)
			{
				logger.severe("Can not fetch the xmltype column name");	        
		        // Raised as InvalidParameterValue with the driver message as detail, matching the
		        // spatial-column failure path.
		        throw  ExceptionHandler.getOWSException("Can not fetch the xmltype column name", ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
			}
			finally
			{
				DBUtil.close(rs1);
				DBUtil.close(psmt1);
			}
		}
		catch(SQLException se)
		{
			// Reached only for SQLExceptions raised outside the two inner blocks, such as from
			// reading the connection's schema.
			logger.severe("Can not fetch the spatial and/or xmltype column name");	        
	        throw  ExceptionHandler.getOWSException("Can not fetch the spatial and/or xmltype column name", ExceptionHandler.Exception.InvalidParameterValue, se.getMessage());
		}
		finally
		{
			// The connection is closed whether the lookups succeed or throw, after the inner
			// blocks have already released their statements and result sets.
			DBUtil.close(dbConnection);   

		}
	}

}
