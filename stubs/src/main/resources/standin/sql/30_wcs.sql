-- Raster side of the stand-in database (WCS): the rasters with their cells and georeferencing,
-- their registry view ALL_SDO_GEOR_SYSDATA, the published coverages (SDO_WCS_COVERAGE), one demo
-- raster table, and the package MDSYS.SDO_WCS as Java functions (standin.db.wcs).

-- Every raster the stand-in holds, keyed by raster data table and raster id. A raster of a user
-- table names its OWNER, TABLE_NAME and COLUMN_NAME; a temporary raster made by getCoverage has
-- none. CELLS: band-interleaved by pixel, big-endian, sub-byte depths packed from the high bit.
-- Georeferencing: cell (row r, column c) covers X from ULX + c*RES_X, Y down from ULY - r*RES_Y.
CREATE TABLE SDO_GEOR_RASTERS (
  RDT_TABLE_NAME VARCHAR(128) NOT NULL,
  RASTER_ID INT NOT NULL,
  OWNER VARCHAR(128),
  TABLE_NAME VARCHAR(128),
  COLUMN_NAME VARCHAR(128),
  SRID INT NOT NULL,
  AXIS_LABELS VARCHAR(64) NOT NULL,
  AXIS_UOMS VARCHAR(64) NOT NULL,
  ROW_COUNT INT NOT NULL,
  COLUMN_COUNT INT NOT NULL,
  BAND_NAMES VARCHAR(1000) NOT NULL,
  CELL_DEPTH VARCHAR(16) NOT NULL,
  ULX DOUBLE PRECISION NOT NULL,
  ULY DOUBLE PRECISION NOT NULL,
  RES_X DOUBLE PRECISION NOT NULL,
  RES_Y DOUBLE PRECISION NOT NULL,
  DESCRIPTION VARCHAR(1000),
  CELLS BLOB NOT NULL,
  PRIMARY KEY (RDT_TABLE_NAME, RASTER_ID)
);

CREATE SEQUENCE SDO_WCS_TEMP_SEQ;

CREATE VIEW ALL_SDO_GEOR_SYSDATA AS
  SELECT OWNER, TABLE_NAME, COLUMN_NAME, RASTER_ID, RDT_TABLE_NAME FROM SDO_GEOR_RASTERS WHERE OWNER IS NOT NULL;

CREATE TABLE SDO_WCS_COVERAGE (
  COVERAGE_ID VARCHAR(400) PRIMARY KEY,
  COVERAGE_OWNER VARCHAR(128) NOT NULL,
  TABLE_NAME VARCHAR(128) NOT NULL,
  COLUMN_NAME VARCHAR(128) NOT NULL,
  DATA_ID INT NOT NULL,
  DATA_TABLE VARCHAR(128) NOT NULL
);

-- Demo raster table: its GEOR column holds the stand-in's raster object, written 'rdt,rasterId'.
CREATE SCHEMA WCSDEMO;
CREATE TABLE WCSDEMO.DEM (ID INT PRIMARY KEY, NAME VARCHAR(64), GEOR VARCHAR(300));
INSERT INTO WCSDEMO.DEM VALUES (1, 'demo', 'RDT_DEM,1');

-- One raster, not yet published: 3 bands of 6 x 5 cells, 8-bit, UTM zone 33N, 100 m cells.
-- Band k (0-based), row r, column c holds 100*k + 10*r + c.
INSERT INTO SDO_GEOR_RASTERS VALUES ('RDT_DEM', 1, 'WCSDEMO', 'DEM', 'GEOR', 32633, 'E N', 'm m', 5, 6,
  'red,green,blue', '8BIT_U', 500000, 4650000, 100, 100, 'Demo raster',
  X'0064C80165C90266CA0367CB0468CC0569CD0A6ED20B6FD30C70D40D71D50E72D60F73D71478DC1579DD167ADE177BDF187CE0197DE11E82E61F83E72084E82185E92286EA2387EB288CF0298DF12A8EF22B8FF32C90F42D91F5');

CREATE SCHEMA SDO_WCS;
CREATE ALIAS SDO_WCS.GETCAPABILITIES FOR 'standin.db.wcs.SdoWcs.getCapabilities';
CREATE ALIAS SDO_WCS.DESCRIBECOVERAGE FOR 'standin.db.wcs.SdoWcs.describeCoverage';
CREATE ALIAS SDO_WCS.PUBLISHCOVERAGE FOR 'standin.db.wcs.SdoWcs.publishCoverage';
CREATE ALIAS SDO_WCS.UNPUBLISHCOVERAGE FOR 'standin.db.wcs.SdoWcs.unpublishCoverage';
CREATE ALIAS SDO_WCS.GETCOVERAGE FOR 'standin.db.wcs.SdoWcs.getCoverage';
CREATE ALIAS SDO_WCS.DELETETEMPGEORASTER FOR 'standin.db.wcs.SdoWcs.deleteTempGeoraster';
-- the WCS admin console's PL/SQL blocks, carried out in Java
CALL MDSYS.STANDIN_LOAD('standin.db.wcs.ConsoleBlocks');
