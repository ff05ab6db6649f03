-- Stand-in database, CSW 2.0.0 (runs after 20_csw.sql; see standin.db.StandInDatabase).
-- The tables the CSW 2.0.0 cache (oracle.spatial.csw.CSWCacheManager) loads and its sync thread polls:
--   CSW_RecordTypes$         the published record types: namespace, name, record table with its XMLTYPE record
--                            column and SDO_GEOMETRY footprint, the XPath of the identifier, the schema
--   CSW_RecordMap$           queryable property name -> XPath in the record
--   CSW_RecordDomains$       the values GetDomain lists per parameter or property name
--   CSW_CapabilitiesInfo$    the capabilities template (one row)
--   CSW_recordTableMDUpdated$, CSW_recordTableUpdated$ (rowList = row ids of the changed records, null = all),
--   CSW_recordDomainUpdated$ the change logs
-- and SDO_CSW_PROCESS.ISROWIDIN (standin.db.csw.SdoCswProcess). Demo: record type csw:Record (CSW 2.0.0
-- namespace) over the table CSW200_RECORDS.
CREATE SCHEMA SDO_CSW_PROCESS;
CREATE ALIAS SDO_CSW_PROCESS.ISROWIDIN FOR 'standin.db.csw.SdoCswProcess.isRowIdIn';

CREATE TABLE MDSYS.CSW_RECORDTYPES$ (
  RECORDTYPEID NUMBER(10) PRIMARY KEY,
  TYPENAMESPACE VARCHAR2(1000) NOT NULL,
  TYPENAME VARCHAR2(128) NOT NULL,
  TABLENAME VARCHAR2(261) NOT NULL,
  RECORDCOLUMN VARCHAR2(128) NOT NULL,
  GEOMCOLUMN VARCHAR2(128),
  IDXPATH VARCHAR2(1000) NOT NULL,
  SCHEMADOC MDSYS.XMLTYPE,
  UPDATETS TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MDSYS.CSW_RECORDMAP$ (
  RECORDTYPEID NUMBER(10) NOT NULL,
  PROPERTYNAME VARCHAR2(128) NOT NULL,
  XPATH VARCHAR2(1000) NOT NULL);
CREATE TABLE MDSYS.CSW_RECORDDOMAINS$ (
  RECORDTYPEID NUMBER(10) NOT NULL,
  PARAMETERNAME VARCHAR2(256) NOT NULL,
  DOMAINVALUE VARCHAR2(1000) NOT NULL);
CREATE TABLE MDSYS.CSW_CAPABILITIESINFO$ (
  LASTCAPABILITYINFOUPDTS TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  CAPABILITIESINFOTMPL MDSYS.XMLTYPE);
CREATE TABLE MDSYS.CSW_RECORDTABLEMDUPDATED$ (
  RECORDTYPENSURL VARCHAR2(1000),
  RECORDTYPENAME VARCHAR2(128),
  UPDATETS TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE MDSYS.CSW_RECORDTABLEUPDATED$ (
  RECORDTYPENSURL VARCHAR2(1000),
  RECORDTYPENAME VARCHAR2(128),
  UPDATETS TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  ROWLIST MDSYS.ROWPOINTERLIST);
CREATE TABLE MDSYS.CSW_RECORDDOMAINUPDATED$ (
  RECORDTYPEID NUMBER(10),
  UPDATETS TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

CREATE TABLE SPATIAL_WS.CSW200_RECORDS (
  RECORD_ID NUMBER(10) PRIMARY KEY,
  RECORD SPATIAL_WS.XMLTYPE,
  GEOM SPATIAL_WS.SDO_GEOMETRY);
INSERT INTO SPATIAL_WS.CSW200_RECORDS VALUES
  (1,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>urn:csw200:1</dc:identifier><dc:title>Rivers of the Northern Plain</dc:title><dc:type>dataset</dc:type><dc:subject>hydrography</dc:subject><dc:format>text/xml</dc:format><dct:modified>2004-06-01</dct:modified><dct:abstract>Rivers of the Northern Plain (hydrography)</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>10 50</ows:LowerCorner><ows:UpperCorner>12 52</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((10 50, 12 50, 12 52, 10 52, 10 50))'),
  (2,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>urn:csw200:2</dc:identifier><dc:title>Mountain Elevation Model</dc:title><dc:type>dataset</dc:type><dc:subject>elevation</dc:subject><dc:format>text/xml</dc:format><dct:modified>2006-11-20</dct:modified><dct:abstract>Mountain Elevation Model (elevation)</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>5 45</ows:LowerCorner><ows:UpperCorner>8 48</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((5 45, 8 45, 8 48, 5 48, 5 45))'),
  (3,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>urn:csw200:3</dc:identifier><dc:title>City Boundaries</dc:title><dc:type>dataset</dc:type><dc:subject>boundaries</dc:subject><dc:format>text/xml</dc:format><dct:modified>2007-02-14</dct:modified><dct:abstract>City Boundaries (boundaries)</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-5 40</ows:LowerCorner><ows:UpperCorner>0 44</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((-5 40, 0 40, 0 44, -5 44, -5 40))');

INSERT INTO MDSYS.CSW_RECORDTYPES$ (RECORDTYPEID, TYPENAMESPACE, TYPENAME, TABLENAME, RECORDCOLUMN, GEOMCOLUMN, IDXPATH, SCHEMADOC)
VALUES (1, 'http://www.opengis.net/cat/csw', 'Record', 'SPATIAL_WS.CSW200_RECORDS', 'RECORD', 'GEOM', 'dc:identifier',
'<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:csw="http://www.opengis.net/cat/csw" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows" targetNamespace="http://www.opengis.net/cat/csw" elementFormDefault="qualified">
  <xsd:import namespace="http://purl.org/dc/elements/1.1/" schemaLocation="http://schemas.opengis.net/csw/2.0.0/rec-dcmes.xsd"/>
  <xsd:import namespace="http://purl.org/dc/terms/" schemaLocation="http://schemas.opengis.net/csw/2.0.0/rec-dcterms.xsd"/>
  <xsd:import namespace="http://www.opengis.net/ows" schemaLocation="http://schemas.opengis.net/ows/1.0.0/owsAll.xsd"/>
  <xsd:element name="Record" type="csw:RecordType"/>
  <xsd:complexType name="RecordType">
    <xsd:sequence>
      <xsd:element ref="dc:identifier"/><xsd:element ref="dc:title"/><xsd:element ref="dc:type" minOccurs="0"/>
      <xsd:element ref="dc:subject" minOccurs="0" maxOccurs="unbounded"/><xsd:element ref="dc:format" minOccurs="0"/>
      <xsd:element ref="dct:modified" minOccurs="0"/><xsd:element ref="dct:abstract" minOccurs="0"/>
      <xsd:element ref="ows:BoundingBox" minOccurs="0"/>
    </xsd:sequence>
  </xsd:complexType>
</xsd:schema>');
INSERT INTO MDSYS.CSW_RECORDMAP$ VALUES
  (1, 'Identifier', 'dc:identifier'), (1, 'Title', 'dc:title'), (1, 'Type', 'dc:type'), (1, 'Subject', 'dc:subject'),
  (1, 'Format', 'dc:format'), (1, 'Modified', 'dct:modified'), (1, 'Abstract', 'dct:abstract'),
  (1, 'AnyText', '*'), (1, 'BoundingBox', 'ows:BoundingBox');
INSERT INTO MDSYS.CSW_RECORDDOMAINS$ VALUES
  (1, 'GetRecords.resultType', 'hits'), (1, 'GetRecords.resultType', 'results'),
  (1, 'GetRecords.ElementSetName', 'brief'), (1, 'GetRecords.ElementSetName', 'summary'),
  (1, 'GetRecords.ElementSetName', 'full'),
  (1, 'dc:type', 'dataset'), (1, 'dc:type', 'service');
INSERT INTO MDSYS.CSW_CAPABILITIESINFO$ (CAPABILITIESINFOTMPL) VALUES (
'<csw:Capabilities xmlns:csw="http://www.opengis.net/cat/csw" xmlns:ows="http://www.opengis.net/ows" xmlns:xlink="http://www.w3.org/1999/xlink" xmlns:ogc="http://www.opengis.net/ogc" version="2.0.0">
  <ows:ServiceIdentification><ows:ServiceType>CSW</ows:ServiceType><ows:ServiceTypeVersion>2.0.0</ows:ServiceTypeVersion><ows:Title>Spatial Catalogue Service (CSW 2.0.0)</ows:Title></ows:ServiceIdentification>
  <ows:ServiceProvider><ows:ProviderName>Example Spatial Data Provider</ows:ProviderName></ows:ServiceProvider>
  <ows:OperationsMetadata>
    <ows:Operation name="GetCapabilities"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation>
    <ows:Operation name="DescribeRecord"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation>
    <ows:Operation name="GetDomain"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation>
    <ows:Operation name="GetRecords"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation>
    <ows:Operation name="GetRecordById"><ows:DCP><ows:HTTP><ows:Post xlink:href=""/></ows:HTTP></ows:DCP></ows:Operation>
  </ows:OperationsMetadata>
  <ogc:Filter_Capabilities><ogc:Spatial_Capabilities><ogc:Spatial_Operators><ogc:BBOX/></ogc:Spatial_Operators></ogc:Spatial_Capabilities><ogc:Scalar_Capabilities><ogc:Logical_Operators/><ogc:Comparison_Operators><ogc:Simple_Comparisons/><ogc:Like/><ogc:NullCheck/></ogc:Comparison_Operators></ogc:Scalar_Capabilities></ogc:Filter_Capabilities>
</csw:Capabilities>');
