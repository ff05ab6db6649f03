-- WFS side of the stand-in database: the packages SDO_WFS_PROCESS and SDO_WFS_LOCK as Java
-- functions (standin.db.wfs), the capabilities templates of WFS 1.0.0 and 1.1.0 (the same text as
-- WEB-INF/conf/capabilitiesTemplate*.xml), and one spatial demo table, POI, to publish.

-- The WFS metadata tables are made in 00_core.sql. Publishing also keeps the SRID of a feature
-- type and, per published column, its element name and type:
ALTER TABLE MDSYS.WFS_FEATURETYPE$ ADD COLUMN SRID NUMBER(10);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN TAGORDER NUMBER(10);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN TAGNAME VARCHAR2(128);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN TAGNSURL VARCHAR2(1000);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN TAGTYPE VARCHAR2(128);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN TAGTYPENSURL VARCHAR2(1000);
ALTER TABLE MDSYS.WFS_FEATURETYPETAGS$ ADD COLUMN COLUMNTYPE VARCHAR2(128);

-- tables registered with SDO_WFS_LOCK
CREATE TABLE MDSYS.WFS_FEATURETABLES$ (DATAPOINTER VARCHAR2(261) PRIMARY KEY);

CREATE SCHEMA IF NOT EXISTS SDO_WFS_PROCESS;
CREATE ALIAS SDO_WFS_PROCESS.PUBLISHFEATURETYPE FOR 'standin.db.wfs.SdoWfsProcess.publishFeatureType';
CREATE ALIAS SDO_WFS_PROCESS.CREATEDEFAULTFTXSD FOR 'standin.db.wfs.SdoWfsProcess.createDefaultFTXSD';
CREATE ALIAS SDO_WFS_PROCESS.DROPFEATURETYPE FOR 'standin.db.wfs.SdoWfsProcess.dropFeatureType';
CREATE ALIAS SDO_WFS_PROCESS.INSERTFTMDUPDATED FOR 'standin.db.wfs.SdoWfsProcess.insertFtMDUpdated';
CREATE ALIAS SDO_WFS_PROCESS.INSERTCAPABILITIESINFO FOR 'standin.db.wfs.SdoWfsProcess.insertCapabilitiesInfo';
CREATE ALIAS SDO_WFS_PROCESS.ISROWIDIN FOR 'standin.db.wfs.SdoWfsProcess.isRowIdIn';
CREATE SCHEMA IF NOT EXISTS SDO_WFS_LOCK;
CREATE ALIAS SDO_WFS_LOCK.REGISTERFEATURETABLE FOR 'standin.db.wfs.SdoWfsLock.registerFeatureTable';
CREATE ALIAS SDO_WFS_LOCK.UNREGISTERFEATURETABLE FOR 'standin.db.wfs.SdoWfsLock.unregisterFeatureTable';

INSERT INTO MDSYS.WFS_CAPABILITIESINFO$ VALUES (TIMESTAMP '2024-01-01 00:00:00', '<WFS_Capabilities xmlns="http://www.opengis.net/wfs" xmlns:wfs="http://www.opengis.net/wfs" xmlns:ogc="http://www.opengis.net/ogc" version="1.0.0">
  <Service>
    <Name>Spatial WFS</Name>
    <Title>Spatial Web Feature Service</Title>
    <Abstract>Features of the published database tables</Abstract>
    <OnlineResource>http://localhost:8080/spatial/wfsservlet</OnlineResource>
    <Fees>NONE</Fees>
    <AccessConstraints>NONE</AccessConstraints>
  </Service>
  <Capability>
    <Request>
      <GetCapabilities>
        <DCPType><HTTP><Get onlineResource="http://localhost:8080/spatial/wfsservlet"/></HTTP></DCPType>
        <DCPType><HTTP><Post onlineResource="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></HTTP></DCPType>
      </GetCapabilities>
      <DescribeFeatureType>
        <SchemaDescriptionLanguage><XMLSCHEMA/></SchemaDescriptionLanguage>
        <DCPType><HTTP><Post onlineResource="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></HTTP></DCPType>
      </DescribeFeatureType>
      <GetFeature>
        <ResultFormat><GML2/></ResultFormat>
        <DCPType><HTTP><Post onlineResource="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></HTTP></DCPType>
      </GetFeature>
      <Transaction>
        <DCPType><HTTP><Post onlineResource="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></HTTP></DCPType>
      </Transaction>
    </Request>
  </Capability>
  <FeatureTypeList>
    <Operations><Query/><Update/></Operations>
  </FeatureTypeList>
  <ogc:Filter_Capabilities>
    <ogc:Spatial_Capabilities>
      <ogc:Spatial_Operators><ogc:BBOX/><ogc:Intersect/><ogc:Within/><ogc:Contains/></ogc:Spatial_Operators>
    </ogc:Spatial_Capabilities>
    <ogc:Scalar_Capabilities>
      <ogc:Logical_Operators/>
      <ogc:Comparison_Operators><ogc:Simple_Comparisons/><ogc:Like/><ogc:Between/><ogc:NullCheck/></ogc:Comparison_Operators>
    </ogc:Scalar_Capabilities>
  </ogc:Filter_Capabilities>
</WFS_Capabilities>', '1.0.0');
INSERT INTO MDSYS.WFS_CAPABILITIESINFO$ VALUES (TIMESTAMP '2024-01-01 00:00:00', '<wfs:WFS_Capabilities xmlns:wfs="http://www.opengis.net/wfs" xmlns:ows="http://www.opengis.net/ows" xmlns:ogc="http://www.opengis.net/ogc" xmlns:gml="http://www.opengis.net/gml" xmlns:xlink="http://www.w3.org/1999/xlink" version="1.1.0" updateSequence="0">
  <ows:ServiceIdentification>
    <ows:Title>Spatial Web Feature Service</ows:Title>
    <ows:Abstract>Features of the published database tables</ows:Abstract>
    <ows:ServiceType>WFS</ows:ServiceType>
    <ows:ServiceTypeVersion>1.1.0</ows:ServiceTypeVersion>
    <ows:Fees>NONE</ows:Fees>
    <ows:AccessConstraints>NONE</ows:AccessConstraints>
  </ows:ServiceIdentification>
  <ows:ServiceProvider>
    <ows:ProviderName>Spatial web services</ows:ProviderName>
    <ows:ServiceContact>
      <ows:ContactInfo><ows:OnlineResource xlink:href="http://localhost:8080/spatial/wfsservlet"/></ows:ContactInfo>
    </ows:ServiceContact>
  </ows:ServiceProvider>
  <ows:OperationsMetadata>
    <ows:Operation name="GetCapabilities">
      <ows:DCP><ows:HTTP><ows:Get xlink:href="http://localhost:8080/spatial/wfsservlet"/><ows:Post xlink:href="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
      <ows:Parameter name="AcceptVersions"><ows:Value>1.0.0</ows:Value><ows:Value>1.1.0</ows:Value></ows:Parameter>
    </ows:Operation>
    <ows:Operation name="DescribeFeatureType">
      <ows:DCP><ows:HTTP><ows:Get xlink:href="http://localhost:8080/spatial/wfsservlet"/><ows:Post xlink:href="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
      <ows:Parameter name="outputFormat"><ows:Value>XMLSCHEMA</ows:Value></ows:Parameter>
    </ows:Operation>
    <ows:Operation name="GetFeature">
      <ows:DCP><ows:HTTP><ows:Get xlink:href="http://localhost:8080/spatial/wfsservlet"/><ows:Post xlink:href="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
    </ows:Operation>
    <ows:Operation name="Transaction">
      <ows:DCP><ows:HTTP><ows:Post xlink:href="http://localhost:8080/spatial/SpatialWSSoapHttpPort"/></ows:HTTP></ows:DCP>
    </ows:Operation>
  </ows:OperationsMetadata>
  <wfs:FeatureTypeList>
    <wfs:Operations><wfs:Operation>Query</wfs:Operation><wfs:Operation>Update</wfs:Operation></wfs:Operations>
  </wfs:FeatureTypeList>
  <ogc:Filter_Capabilities>
    <ogc:Spatial_Capabilities>
      <ogc:GeometryOperands><ogc:GeometryOperand>gml:Envelope</ogc:GeometryOperand><ogc:GeometryOperand>gml:Polygon</ogc:GeometryOperand></ogc:GeometryOperands>
      <ogc:SpatialOperators><ogc:SpatialOperator name="BBOX"/><ogc:SpatialOperator name="Intersects"/><ogc:SpatialOperator name="Within"/></ogc:SpatialOperators>
    </ogc:Spatial_Capabilities>
    <ogc:Scalar_Capabilities>
      <ogc:LogicalOperators/>
      <ogc:ComparisonOperators><ogc:ComparisonOperator>EqualTo</ogc:ComparisonOperator><ogc:ComparisonOperator>Like</ogc:ComparisonOperator></ogc:ComparisonOperators>
    </ogc:Scalar_Capabilities>
    <ogc:Id_Capabilities><ogc:FID/></ogc:Id_Capabilities>
  </ogc:Filter_Capabilities>
</wfs:WFS_Capabilities>', '1.1.0');

-- demo feature table of the user SPATIAL_WS: points of interest (longitude/latitude, SRID 8307)
CREATE TABLE POI (
  ID NUMBER(10) PRIMARY KEY,
  NAME VARCHAR2(100) NOT NULL,
  CATEGORY VARCHAR2(40),
  VISITORS NUMBER(10),
  GEOM SDO_GEOMETRY
);
INSERT INTO POI VALUES
  (1, 'City Hall', 'civic', 1200, 'SRID=8307;POINT(-122.4194 37.7793)'),
  (2, 'Ferry Building', 'market', 5400, 'SRID=8307;POINT(-122.3937 37.7955)'),
  (3, 'Coit Tower', 'landmark', 2100, 'SRID=8307;POINT(-122.4058 37.8024)'),
  (4, 'Golden Gate Park', 'park', 9800, 'SRID=8307;POINT(-122.4862 37.7694)'),
  (5, 'Public Library', 'civic', 3300, 'SRID=8307;POINT(-122.4158 37.7790)');
INSERT INTO MDSYS.USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, SRID) VALUES ('POI', 'GEOM', 8307);

-- ===== GetFeature and Transaction (Update) ====================================================
-- The spatial operators and SDO_GEOM functions of the WFS filters (standin.db.wfs.SpatialOps), the
-- XML functions of the document-based feature types (standin.db.wfs.XmlFunctions) and
-- SDO_WFS_PROCESS.preProcessUpdate (standin.db.wfs.UpdateSupport).
CREATE ALIAS MDSYS.SDO_RELATE FOR 'standin.db.wfs.SpatialOps.sdoRelate';
CREATE ALIAS MDSYS.SDO_ANYINTERACT FOR 'standin.db.wfs.SpatialOps.sdoAnyInteract';
CREATE ALIAS MDSYS.SDO_FILTER FOR 'standin.db.wfs.SpatialOps.sdoFilter';
CREATE ALIAS MDSYS.SDO_WITHIN_DISTANCE FOR 'standin.db.wfs.SpatialOps.sdoWithinDistance';
CREATE SCHEMA IF NOT EXISTS SDO_GEOM;
CREATE ALIAS SDO_GEOM.RELATE FOR 'standin.db.wfs.SpatialOps.geomRelate';
CREATE ALIAS SDO_GEOM.WITHIN_DISTANCE FOR 'standin.db.wfs.SpatialOps.geomWithinDistance';
CREATE ALIAS MDSYS.UPDATEXML FOR 'standin.db.wfs.XmlFunctions.updateXml';
CREATE ALIAS MDSYS.EXTRACTVALUE FOR 'standin.db.wfs.XmlFunctions.extractValue';
CREATE ALIAS SDO_WFS_PROCESS.PREPROCESSUPDATE FOR 'standin.db.wfs.UpdateSupport.preProcessUpdate';

-- demo feature table that the WFS cache does not hold: roads (SRID 8307, carried by the values)
CREATE TABLE ROADS (
  ID NUMBER(10) PRIMARY KEY,
  NAME VARCHAR2(100) NOT NULL,
  LANES NUMBER(2),
  OPENED DATE,
  GEOM SDO_GEOMETRY
);
INSERT INTO ROADS VALUES
  (1, 'Market Street', 4, DATE '1850-01-01', 'SRID=8307;LINESTRING(-122.4194 37.7793, -122.3937 37.7955)'),
  (2, 'Van Ness Avenue', 6, DATE '1915-02-20', 'SRID=8307;LINESTRING(-122.4212 37.7700, -122.4236 37.8050)'),
  (3, 'Lincoln Way', 2, NULL, 'SRID=8307;LINESTRING(-122.5090 37.7640, -122.4540 37.7660)');

-- demo document-based feature table: each feature is the XML document in DATACOL, its key PKCOL
CREATE TABLE POI_DOC (
  PKCOL VARCHAR2(64) PRIMARY KEY,
  DATACOL XMLTYPE
);
CREATE TRIGGER POI_DOC_CHANGED AFTER UPDATE ON POI_DOC FOR EACH ROW CALL 'standin.db.wfs.ChangedRowsTrigger';
INSERT INTO POI_DOC VALUES
  ('d1', '<myns:POI_DOC xmlns:myns="http://www.example.com/myns" xmlns:gml="http://www.opengis.net/gml"><myns:NAME>Pier 39</myns:NAME><myns:RATING>4</myns:RATING>'
    || '<myns:GEOM><gml:Point srsName="EPSG:8307"><gml:pos>-122.4098 37.8087</gml:pos></gml:Point></myns:GEOM></myns:POI_DOC>'),
  ('d2', '<myns:POI_DOC xmlns:myns="http://www.example.com/myns" xmlns:gml="http://www.opengis.net/gml"><myns:NAME>Lombard Street</myns:NAME><myns:RATING>5</myns:RATING>'
    || '<myns:GEOM><gml:Point srsName="EPSG:8307"><gml:pos>-122.4187 37.8021</gml:pos></gml:Point></myns:GEOM></myns:POI_DOC>');

-- Object types: an object value is an H2 ROW (the types are domains); the dictionary view
-- ALL_TYPE_ATTRS names their attributes in order. The WFS updates object-typed columns with a PL/SQL
-- cursor block, carried out in Java (standin.db.wfs.CursorUpdateBlock).
CREATE TABLE MDSYS.ALL_TYPE_ATTRS (
  OWNER VARCHAR2(128),
  TYPE_NAME VARCHAR2(128),
  ATTR_NAME VARCHAR2(128),
  ATTR_TYPE_NAME VARCHAR2(128),
  ATTR_NO NUMBER(5)
);
CREATE DOMAIN SPATIAL_WS.ADDRESS_T AS ROW(STREET VARCHAR2(100), CITY VARCHAR2(60));
CREATE DOMAIN SPATIAL_WS.PERSON_T AS ROW(NAME VARCHAR2(100), ADDRESS ROW(STREET VARCHAR2(100), CITY VARCHAR2(60)));
INSERT INTO MDSYS.ALL_TYPE_ATTRS VALUES
  ('SPATIAL_WS', 'ADDRESS_T', 'STREET', 'VARCHAR2', 1),
  ('SPATIAL_WS', 'ADDRESS_T', 'CITY', 'VARCHAR2', 2),
  ('SPATIAL_WS', 'PERSON_T', 'NAME', 'VARCHAR2', 1),
  ('SPATIAL_WS', 'PERSON_T', 'ADDRESS', 'ADDRESS_T', 2);
CALL STANDIN_LOAD('standin.db.wfs.CursorUpdateBlock');

-- demo feature table with an object-typed column: land parcels and their owners
CREATE TABLE PARCELS (
  ID NUMBER(10) PRIMARY KEY,
  NAME VARCHAR2(100),
  OWNER PERSON_T,
  GEOM SDO_GEOMETRY
);
INSERT INTO PARCELS VALUES
  (1, 'Lot 1', ROW('Ann Lee', ROW('1 Grant Ave', 'San Francisco')),
   'SRID=8307;POLYGON((-122.406 37.79, -122.405 37.79, -122.405 37.791, -122.406 37.791, -122.406 37.79))'),
  (2, 'Lot 2', ROW('Bo Chan', ROW('2 Stockton St', 'San Francisco')),
   'SRID=8307;POLYGON((-122.407 37.79, -122.406 37.79, -122.406 37.791, -122.407 37.791, -122.407 37.79))');
