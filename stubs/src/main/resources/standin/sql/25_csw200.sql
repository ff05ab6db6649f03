-- CSW 2.0.0 side of the stand-in database: the MDSYS catalogue tables that oracle.spatial.csw's
-- cache (CSWCacheManager) loads and its sync thread (CSWCacheSyncThread) polls, the package
-- SDO_CSW_PROCESS, and one published record type, csw:Record, over the demo table CSW200_RECORDS.

-- Published record types: the table holding the records (OWNER.TABLE), its identifier and
-- geometry columns, and the record schema that DescribeRecord answers.
CREATE TABLE MDSYS.CSW_RECORDTYPES$ (
  RECORDTYPEID NUMBER(10) PRIMARY KEY,
  TYPENAMESPACE VARCHAR2(1000) NOT NULL,
  TYPENAME VARCHAR2(128) NOT NULL,
  DATAPOINTER VARCHAR2(261) NOT NULL,
  IDCOLUMN VARCHAR2(128) NOT NULL,
  SPATIALCOLUMN VARCHAR2(128),
  RECORDTYPEXSD XMLTYPE);
-- Record maps: the element of a record that each column gives, in record order, and the smallest
-- element set (brief, summary, full) it belongs to.
CREATE TABLE MDSYS.CSW_RECORDVIEWMAP$ (
  RECORDTYPEID NUMBER(10) NOT NULL,
  TAGORDER NUMBER(10) NOT NULL,
  TAGNAME VARCHAR2(128) NOT NULL,
  TAGNSURL VARCHAR2(1000) NOT NULL,
  COLUMNNAME VARCHAR2(128) NOT NULL,
  ELEMENTSET VARCHAR2(10) NOT NULL);
-- Domains: the values GetDomain lists for a property of a record type.
CREATE TABLE MDSYS.CSW_DOMAININFO$ (
  RECORDTYPEID NUMBER(10) NOT NULL,
  PROPERTYNAME VARCHAR2(128) NOT NULL,
  VALUEORDER NUMBER(10) NOT NULL,
  DOMAINVALUE VARCHAR2(4000) NOT NULL);
CREATE TABLE MDSYS.CSW_CAPABILITIESINFO$ (
  LASTCAPABILITYINFOUPDTS TIMESTAMP,
  CAPABILITIESINFOTMPL XMLTYPE);
-- Change logs polled by the sync thread; ROWLIST: the rowIds of the changed rows, NULL for all.
CREATE TABLE MDSYS.CSW_RECORDTABLEMDUPDATED$ (
  RECORDTYPENSURL VARCHAR2(1000),
  RECORDTYPENAME VARCHAR2(128),
  UPDATETS TIMESTAMP);
CREATE TABLE MDSYS.CSW_RECORDTABLEUPDATED$ (
  RECORDTYPENSURL VARCHAR2(1000),
  RECORDTYPENAME VARCHAR2(128),
  UPDATETS TIMESTAMP,
  ROWLIST ROWPOINTERLIST);
CREATE TABLE MDSYS.CSW_RECORDDOMAINUPDATED$ (
  RECORDTYPEID NUMBER(10),
  UPDATETS TIMESTAMP);

CREATE SCHEMA IF NOT EXISTS SDO_CSW_PROCESS;
CREATE ALIAS SDO_CSW_PROCESS.ISROWIDIN FOR 'standin.db.wfs.SdoWfsProcess.isRowIdIn';

INSERT INTO MDSYS.CSW_CAPABILITIESINFO$ VALUES (TIMESTAMP '2024-01-01 00:00:00', '<csw:Capabilities xmlns:csw="http://www.opengis.net/cat/csw" xmlns:ows="http://www.opengis.net/ows" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink" version="2.0.0">
  <ows:ServiceIdentification>
    <ows:ServiceType>CSW</ows:ServiceType>
    <ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion>
    <ows:Title>Spatial Catalogue Service</ows:Title>
    <ows:Abstract>Records of the published catalogue tables</ows:Abstract>
    <ows:Fees>NONE</ows:Fees>
    <ows:AccessConstraints>NONE</ows:AccessConstraints>
  </ows:ServiceIdentification>
  <ows:ServiceProvider>
    <ows:ProviderName>Spatial web services</ows:ProviderName>
    <ows:ServiceContact>
      <ows:ContactInfo><ows:OnlineResource xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:ContactInfo>
    </ows:ServiceContact>
  </ows:ServiceProvider>
  <ows:OperationsMetadata>
    <ows:Operation name="GetCapabilities">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
    </ows:Operation>
    <ows:Operation name="DescribeRecord">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
      <ows:Parameter name="TypeName"><ows:Value>csw:Record</ows:Value></ows:Parameter>
      <ows:Parameter name="schemaLanguage"><ows:Value>XMLSCHEMA</ows:Value></ows:Parameter>
    </ows:Operation>
    <ows:Operation name="GetDomain">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
    </ows:Operation>
    <ows:Operation name="GetRecords">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
      <ows:Parameter name="TypeName"><ows:Value>csw:Record</ows:Value></ows:Parameter>
      <ows:Parameter name="outputSchema"><ows:Value>http://www.opengis.net/cat/csw</ows:Value></ows:Parameter>
      <ows:Parameter name="resultType"><ows:Value>hits</ows:Value><ows:Value>results</ows:Value><ows:Value>validate</ows:Value></ows:Parameter>
      <ows:Parameter name="ElementSetName"><ows:Value>brief</ows:Value><ows:Value>summary</ows:Value><ows:Value>full</ows:Value></ows:Parameter>
      <ows:Parameter name="CONSTRAINTLANGUAGE"><ows:Value>Filter</ows:Value></ows:Parameter>
    </ows:Operation>
    <ows:Operation name="GetRecordById">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
      <ows:Parameter name="ElementSetName"><ows:Value>brief</ows:Value><ows:Value>summary</ows:Value><ows:Value>full</ows:Value></ows:Parameter>
    </ows:Operation>
  </ows:OperationsMetadata>
  <ogc:Filter_Capabilities>
    <ogc:Spatial_Capabilities><ogc:Spatial_Operators><ogc:BBOX/></ogc:Spatial_Operators></ogc:Spatial_Capabilities>
    <ogc:Scalar_Capabilities>
      <ogc:Logical_Operators/>
      <ogc:Comparison_Operators><ogc:Simple_Comparisons/><ogc:Like/><ogc:Between/><ogc:NullCheck/></ogc:Comparison_Operators>
    </ogc:Scalar_Capabilities>
  </ogc:Filter_Capabilities>
</csw:Capabilities>');

-- demo record table of the user SPATIAL_WS: Dublin Core records with a bounding box (SRID 4326)
CREATE TABLE CSW200_RECORDS (
  IDENTIFIER VARCHAR2(200) PRIMARY KEY,
  TITLE VARCHAR2(400),
  TYPE VARCHAR2(50),
  SUBJECT VARCHAR2(200),
  FORMAT VARCHAR2(100),
  CREATOR VARCHAR2(200),
  MODIFIED DATE,
  ABSTRACT VARCHAR2(2000),
  BBOX SDO_GEOMETRY);
INSERT INTO CSW200_RECORDS VALUES
  ('urn:demo:rec:1', 'Rivers of Europe', 'dataset', 'hydrography', 'application/x-shapefile', 'Water agency',
   DATE '2024-03-01', 'Main rivers as lines', 'SRID=4326;POLYGON((-10 35, 30 35, 30 60, -10 60, -10 35))'),
  ('urn:demo:rec:2', 'Lakes of Europe', 'dataset', 'hydrography', 'application/x-shapefile', 'Water agency',
   DATE '2024-05-12', 'Lakes larger than one square kilometre', 'SRID=4326;POLYGON((5 44, 20 44, 20 62, 5 62, 5 44))'),
  ('urn:demo:rec:3', 'Roads of Canada', 'dataset', 'transportation', 'image/tiff', 'Road office',
   DATE '2023-11-20', 'Road network', 'SRID=4326;POLYGON((-140 42, -52 42, -52 70, -140 70, -140 42))'),
  ('urn:demo:rec:4', 'Gazetteer service', 'service', 'location', 'text/xml', 'Mapping office',
   DATE '2024-01-15', 'Place names lookup', 'SRID=4326;POLYGON((-180 -90, 180 -90, 180 90, -180 90, -180 -90))');
-- every change of the table is logged for the sync thread
CREATE TRIGGER CSW200_RECORDS_LOG AFTER INSERT, UPDATE, DELETE ON CSW200_RECORDS CALL 'standin.db.csw200.RecordTableLog';

INSERT INTO MDSYS.CSW_RECORDTYPES$ VALUES (1, 'http://www.opengis.net/cat/csw', 'Record', 'SPATIAL_WS.CSW200_RECORDS',
  'IDENTIFIER', 'BBOX', '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows" targetNamespace="http://www.opengis.net/cat/csw" elementFormDefault="qualified">
  <xsd:import namespace="http://purl.org/dc/elements/1.1/" schemaLocation="http://schemas.opengis.net/csw/2.0.0/rec-dcmes.xsd"/>
  <xsd:import namespace="http://purl.org/dc/terms/" schemaLocation="http://schemas.opengis.net/csw/2.0.0/rec-dcterms.xsd"/>
  <xsd:import namespace="http://www.opengis.net/ows" schemaLocation="http://schemas.opengis.net/ows/1.0.0/owsCommon.xsd"/>
  <xsd:element name="Record" type="csw:RecordType"/>
  <xsd:complexType name="RecordType">
    <xsd:sequence>
      <xsd:element ref="dc:identifier"/>
      <xsd:element ref="dc:title" minOccurs="0"/>
      <xsd:element ref="dc:type" minOccurs="0"/>
      <xsd:element ref="dc:subject" minOccurs="0"/>
      <xsd:element ref="dc:format" minOccurs="0"/>
      <xsd:element ref="dc:creator" minOccurs="0"/>
      <xsd:element ref="dct:modified" minOccurs="0"/>
      <xsd:element ref="dct:abstract" minOccurs="0"/>
      <xsd:element ref="ows:BoundingBox" minOccurs="0"/>
    </xsd:sequence>
  </xsd:complexType>
</xsd:schema>');
INSERT INTO MDSYS.CSW_RECORDVIEWMAP$ VALUES
  (1, 1, 'dc:identifier', 'http://purl.org/dc/elements/1.1/', 'IDENTIFIER', 'brief'),
  (1, 2, 'dc:title', 'http://purl.org/dc/elements/1.1/', 'TITLE', 'brief'),
  (1, 3, 'dc:type', 'http://purl.org/dc/elements/1.1/', 'TYPE', 'brief'),
  (1, 4, 'dc:subject', 'http://purl.org/dc/elements/1.1/', 'SUBJECT', 'summary'),
  (1, 5, 'dc:format', 'http://purl.org/dc/elements/1.1/', 'FORMAT', 'summary'),
  (1, 6, 'dc:creator', 'http://purl.org/dc/elements/1.1/', 'CREATOR', 'full'),
  (1, 7, 'dct:modified', 'http://purl.org/dc/terms/', 'MODIFIED', 'summary'),
  (1, 8, 'dct:abstract', 'http://purl.org/dc/terms/', 'ABSTRACT', 'summary'),
  (1, 9, 'ows:BoundingBox', 'http://www.opengis.net/ows', 'BBOX', 'brief');
INSERT INTO MDSYS.CSW_DOMAININFO$ VALUES
  (1, 'dc:type', 1, 'dataset'), (1, 'dc:type', 2, 'service'),
  (1, 'dc:subject', 1, 'hydrography'), (1, 'dc:subject', 2, 'location'), (1, 'dc:subject', 3, 'transportation');
