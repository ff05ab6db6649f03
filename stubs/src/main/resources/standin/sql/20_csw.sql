-- Stand-in database, CSW (runs after 00_core.sql; see standin.db.StandInDatabase).
-- The CSW 2.0.2 catalogue: USER_SDO_CSW_SERVICE_INFO names the record type (XSD_ID 1 = csw:Record,
-- Dublin Core) and the table of the records (an XMLTYPE record column and an SDO_GEOMETRY footprint).
-- The database functions the catalogue queries use are Java functions (standin.db.csw):
--   SDO_CSW.PARSE_SEARCH           full-text terms of a search pattern
--   CSW_XMLQUERY / CSW_XMLEXISTS   XMLQUERY and XMLEXISTS, to which CswRules rewrites the statements
CREATE SCHEMA SDO_CSW;
CREATE ALIAS SDO_CSW.PARSE_SEARCH FOR 'standin.db.csw.SdoCsw.parseSearch';
CREATE ALIAS MDSYS.CSW_XMLQUERY FOR 'standin.db.csw.XQueryFunctions.xmlQuery';
CREATE ALIAS MDSYS.CSW_XMLEXISTS FOR 'standin.db.csw.XQueryFunctions.xmlExists';
CALL MDSYS.STANDIN_LOAD('standin.db.csw.CswRules');

CREATE TABLE MDSYS.USER_SDO_CSW_SERVICE_INFO (
  XSD_ID NUMBER(10) NOT NULL,
  TABLE_NAME VARCHAR2(128) NOT NULL);
INSERT INTO MDSYS.USER_SDO_CSW_SERVICE_INFO VALUES (1, 'CSW_RECORDS');

CREATE TABLE SPATIAL_WS.CSW_RECORDS (
  RECORD_ID NUMBER(10) PRIMARY KEY,
  RECORD SPATIAL_WS.XMLTYPE,
  GEOM SPATIAL_WS.SDO_GEOMETRY);

-- Demo records (Dublin Core, bounding boxes as longitude latitude).
INSERT INTO SPATIAL_WS.CSW_RECORDS VALUES
  (1,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw/2.0.2" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>rec-1</dc:identifier><dc:title>Lake Water Quality Survey</dc:title><dc:type>dataset</dc:type><dc:subject>water</dc:subject><dc:format>application/xml</dc:format><dc:date>2008-05-01</dc:date><dct:modified>2008-05-01</dct:modified><dct:abstract>Water quality samples of the lakes of the northern region</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>10 50</ows:LowerCorner><ows:UpperCorner>12 52</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((10 50, 12 50, 12 52, 10 52, 10 50))'),
  (2,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw/2.0.2" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>rec-2</dc:identifier><dc:title>Forest Cover Map</dc:title><dc:type>dataset</dc:type><dc:subject>forest</dc:subject><dc:format>application/xml</dc:format><dc:date>2010-01-15</dc:date><dct:modified>2010-01-15</dct:modified><dct:abstract>Forest cover classified from satellite images</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>5 45</ows:LowerCorner><ows:UpperCorner>8 48</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((5 45, 8 45, 8 48, 5 48, 5 45))'),
  (3,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw/2.0.2" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>rec-3</dc:identifier><dc:title>Road Network</dc:title><dc:type>dataset</dc:type><dc:subject>transport</dc:subject><dc:format>application/xml</dc:format><dc:date>2012-09-30</dc:date><dct:modified>2012-09-30</dct:modified><dct:abstract>Roads and junctions of the western provinces</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-5 40</ows:LowerCorner><ows:UpperCorner>0 44</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((-5 40, 0 40, 0 44, -5 44, -5 40))'),
  (4,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw/2.0.2" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>rec-4</dc:identifier><dc:title>Land Use Map Service</dc:title><dc:type>service</dc:type><dc:subject>land use</dc:subject><dc:format>application/xml</dc:format><dc:date>2015-03-20</dc:date><dct:modified>2015-03-20</dct:modified><dct:abstract>Web map service of the land use classes</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>0 40</ows:LowerCorner><ows:UpperCorner>15 55</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((0 40, 15 40, 15 55, 0 55, 0 40))'),
  (5,
   '<csw:Record xmlns:csw="http://www.opengis.net/cat/csw/2.0.2" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:dct="http://purl.org/dc/terms/" xmlns:ows="http://www.opengis.net/ows"><dc:identifier>rec-5</dc:identifier><dc:title>Coastal Water Temperature</dc:title><dc:type>dataset</dc:type><dc:subject>water</dc:subject><dc:format>application/xml</dc:format><dc:date>2019-07-04</dc:date><dct:modified>2019-07-04</dct:modified><dct:abstract>Sea surface temperature along the southern coast</dct:abstract><ows:BoundingBox crs="EPSG:4326"><ows:LowerCorner>-10 35</ows:LowerCorner><ows:UpperCorner>-5 40</ows:UpperCorner></ows:BoundingBox></csw:Record>',
   'SRID=4326;POLYGON((-10 35, -5 35, -5 40, -10 40, -10 35))');

-- The spatial operators of the CSW filters that the WFS stand-in (10_wfs.sql) does not bring.
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_EQUAL FOR 'standin.db.csw.SdoOperators.sdoEqual';
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_OVERLAPBDYDISJOINT FOR 'standin.db.csw.SdoOperators.sdoOverlapBdyDisjoint';
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_OVERLAPS FOR 'standin.db.csw.SdoOperators.sdoOverlaps';
CREATE ALIAS IF NOT EXISTS MDSYS.SDO_TOUCH FOR 'standin.db.csw.SdoOperators.sdoTouch';
