-- Stand-in database, NDM routing plug-ins: the router's data version and the country border user data that
-- CountryBorderUserDataIO reads for the example network of 003_ndm (oracle.spatial.router.ndm.example.NdmExample).
CREATE TABLE SDO_ROUTER_DATA_VERSION (DATA_VERSION VARCHAR2(32));
INSERT INTO SDO_ROUTER_DATA_VERSION VALUES ('1.0');

-- One BLOB per partition, big-endian: [partition 0 only: int length, UTF-16 chars of the data version]
-- int partition id, int link count, then per link: int n, long link id, 2-char country, (n-1) x (long id, 2-char country)
CREATE TABLE ROUTER_BORDER_DATA (PARTITION_ID NUMBER(10) PRIMARY KEY, BORDER_DATA BLOB);
-- partition 0, version '1.0': link 124 (AA) -> 125 (BB); link 131 (AA) -> 132 (BB)
INSERT INTO ROUTER_BORDER_DATA VALUES (0, X'000000030031002E0030000000000000000200000002000000000000007C00410041000000000000007D0042004200000002000000000000008300410041000000000000008400420042');
-- partition 1: link -124 (BB) -> -123 (AA); link -131 (BB) -> -104 (AA), 114 (AA)
INSERT INTO ROUTER_BORDER_DATA VALUES (1, X'000000010000000200000002FFFFFFFFFFFFFF8400420042FFFFFFFFFFFFFF850041004100000003FFFFFFFFFFFFFF7D00420042FFFFFFFFFFFFFF9800410041000000000000007200410041');
