/*
 * Stand-in database (H2): the PL/SQL blocks of the WCS admin console, carried out in Java on the
 * raster tables from their text and binds (loaded by 30_wcs.sql). A raster object is the text
 * "rdt,rasterId" (see SdoWcs).
 */
package standin.db.wcs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import oracle.spatial.util.Util;
import standin.db.Rewriter;

public final class ConsoleBlocks {
    private ConsoleBlocks() {
    }

    static List<String> strings(Connection conn, String sql, String... binds) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++)
                ps.setString(i + 1, binds[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    values.add(rs.getString(1));
            }
        }
        return values;
    }

    static {
        // unpublish every coverage of a raster column
        Rewriter.addBlock("BEGIN FOR i IN (SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND TABLE_NAME = ? "
                + "AND COLUMN_NAME = ?) LOOP MDSYS.SDO_WCS.unpublishCoverage(i.COVERAGE_ID); END LOOP;END;", (conn, m, call) -> {
                    for (String id : strings(conn, "SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_OWNER = ? AND "
                            + "TABLE_NAME = ? AND COLUMN_NAME = ?", call.string(1), call.string(2), call.string(3)))
                        SdoWcs.unpublishCoverage(conn, id);
                });

        // publish one raster of a table (binds: column, rdt, raster id, owner, table; OUT 6: coverage id)
        Rewriter.addBlock("DECLARE GEOR SDO_GEORASTER; COL VARCHAR2(130); RDT VARCHAR2(130); RID NUMBER; RIDCHAR VARCHAR2(10); "
                + "BEGIN COL := DBMS_ASSERT.ENQUOTE_NAME(?); RDT := ?; RIDCHAR := ?; RID := TO_NUMBER(RIDCHAR); "
                + "EXECUTE IMMEDIATE 'SELECT ' || COL ||' FROM '|| DBMS_ASSERT.ENQUOTE_NAME(?)||'.'||DBMS_ASSERT.ENQUOTE_NAME(?)||' R "
                + "WHERE R.'||COL||'.RASTERDATATABLE = :1 AND R.'|| COL || '.RASTERID = :2' INTO GEOR USING RDT, RID; "
                + "MDSYS.SDO_WCS.publishCoverage(GEOR,'FALSE'); "
                + "SELECT COVERAGE_ID INTO ? FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = RDT AND DATA_ID = RID; END;", (conn, m, call) -> {
                    String rdt = call.string(2);
                    int rid;
                    try {
                        rid = Integer.parseInt(call.string(3).trim());
                    } catch (RuntimeException e) {
                        throw new SQLException("ORA-01722: invalid number", "22018");
                    }
                    String geor = null;
                    for (String value : strings(conn, "SELECT " + Util.enquoteColumnName(conn, call.string(1)) + " FROM "
                            + Util.enquoteColumnName(conn, call.string(4)) + "." + Util.enquoteColumnName(conn, call.string(5)))) {
                        SdoWcs.Raster r = value == null ? null : SdoWcs.load(conn, value);
                        if (r != null && r.rdt.equals(rdt) && r.id == rid) {
                            if (geor != null)
                                throw new SQLException("ORA-01422: exact fetch returns more than requested number of rows");
                            geor = value;
                        }
                    }
                    if (geor == null)
                        throw new SQLException("ORA-01403: no data found", "02000");
                    SdoWcs.publishCoverage(conn, geor, "FALSE");
                    call.out(6, SdoWcs.query1(conn, "SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = ? AND DATA_ID = ?", rdt, rid));
                });

        // publish or unpublish the rasters a query selects (bind 1: 'publish' or not, then the WHERE
        // clause's binds; OUT after them: count); the console puts the column, the FROM and the WHERE
        // text in place of :1, :2 and :3
        String q = Pattern.quote("DECLARE publishedCount NUMBER; coverageID VARCHAR2(4000); publishAction VARCHAR2(20); BEGIN "
                + "publishedCount := 0; publishAction := ?; FOR i IN (SELECT ") + "(.+?)" + Pattern.quote(" FROM ") + "(.+?)"
                + Pattern.quote(" WHERE ") + "(.*)" + Pattern.quote(") LOOP BEGIN IF publishAction = 'publish' THEN "
                + "MDSYS.SDO_WCS.publishCoverage(i.") + "\\1" + Pattern.quote("); ELSE SELECT COVERAGE_ID INTO coverageID FROM "
                + "SDO_WCS_COVERAGE WHERE DATA_ID=i.") + "\\1" + Pattern.quote(".RASTERID AND DATA_TABLE=i.") + "\\1"
                + Pattern.quote(".RASTERDATATABLE; MDSYS.SDO_WCS.unpublishCoverage(coverageID); END IF; publishedCount := "
                + "publishedCount + 1; EXCEPTION WHEN OTHERS THEN NULL; END; END LOOP; ? := publishedCount; END;");
        Rewriter.addBlock(Pattern.compile(q, Pattern.CASE_INSENSITIVE), (conn, m, call) -> {
            boolean publish = "publish".equals(call.string(1));
            String[] binds = new String[m.group(3).replaceAll("[^?]", "").length()];
            for (int i = 0; i < binds.length; i++)
                binds[i] = call.string(2 + i);
            int count = 0;
            for (String geor : strings(conn, "SELECT " + m.group(1) + " FROM " + m.group(2) + " WHERE " + m.group(3), binds)) {
                try {
                    if (publish)
                        SdoWcs.publishCoverage(conn, geor);
                    else {
                        SdoWcs.Raster r = SdoWcs.load(conn, geor);
                        String id = SdoWcs.query1(conn, "SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE DATA_ID = ? AND DATA_TABLE = ?", r.id, r.rdt);
                        if (id == null)
                            throw new SQLException("ORA-01403: no data found", "02000");
                        SdoWcs.unpublishCoverage(conn, id);
                    }
                    count++;
                } catch (SQLException e) {
                    // EXCEPTION WHEN OTHERS THEN NULL: the row is skipped and not counted
                }
            }
            call.out(2 + binds.length, count);
        });
    }
}
