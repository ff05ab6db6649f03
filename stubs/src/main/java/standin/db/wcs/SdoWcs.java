/*
 * Stand-in for the database's coverage package MDSYS.SDO_WCS, as Java functions of the stand-in
 * database working on its raster tables (30_wcs.sql): publish / unpublish rasters as coverages,
 * list and describe coverages, and cut a coverage (trim / slice subsets in CRS units, nearest-
 * neighbour scaling, band subset) into a temporary raster.
 * A raster object (SDO_GEORASTER) is written as the text "rdt,rasterId" in this stand-in.
 */
package standin.db.wcs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class SdoWcs {
    private static final Pattern SUBSET = Pattern.compile("(\\S+?)\\(([^,)]*)(?:,([^)]*))?\\)");
    static final String[] DESCRIBE_COLUMNS = {"COVERAGE_ID", "SUBTYPE", "SRS", "AXIS_NAMES", "AXES", "X_MODEL_MIN",
        "X_MODEL_MAX", "X_CELL_MIN", "X_CELL_MAX", "X_OFFSET", "Y_MODEL_MIN", "Y_MODEL_MAX", "Y_CELL_MIN",
        "Y_CELL_MAX", "Y_OFFSET", "DESCRIPTION", "LAYERS", "CELL_DEPTH", "RDT", "RASTER_ID"};

    /** One raster row of SDO_GEOR_RASTERS. */
    static final class Raster {
        String rdt, owner, table, column, axisLabels, axisUoms, bandNames, cellDepth, description;
        int id, srid, rows, cols;
        double ulx, uly, resX, resY;
        byte[] cells;

        int bands() {
            return bandNames.split(",").length;
        }

        int bits() {
            return Integer.parseInt(cellDepth.replaceAll("BIT.*", ""));
        }
    }

    static boolean columnList(Connection conn) throws SQLException {
        return conn.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    static Raster load(Connection conn, String rdt, int id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT OWNER, TABLE_NAME, COLUMN_NAME, SRID, AXIS_LABELS, AXIS_UOMS, ROW_COUNT, COLUMN_COUNT, BAND_NAMES, "
                + "CELL_DEPTH, ULX, ULY, RES_X, RES_Y, DESCRIPTION, CELLS FROM SDO_GEOR_RASTERS WHERE RDT_TABLE_NAME = ? AND RASTER_ID = ?")) {
            ps.setString(1, rdt);
            ps.setInt(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("raster " + rdt + "," + id + " not found", "02000");
                Raster r = new Raster();
                r.rdt = rdt;
                r.id = id;
                r.owner = rs.getString(1);
                r.table = rs.getString(2);
                r.column = rs.getString(3);
                r.srid = rs.getInt(4);
                r.axisLabels = rs.getString(5);
                r.axisUoms = rs.getString(6);
                r.rows = rs.getInt(7);
                r.cols = rs.getInt(8);
                r.bandNames = rs.getString(9);
                r.cellDepth = rs.getString(10);
                r.ulx = rs.getDouble(11);
                r.uly = rs.getDouble(12);
                r.resX = rs.getDouble(13);
                r.resY = rs.getDouble(14);
                r.description = rs.getString(15);
                r.cells = rs.getBytes(16);
                return r;
            }
        }
    }

    /** The raster a "rdt,rasterId" object text names. */
    static Raster load(Connection conn, String geor) throws SQLException {
        String[] p = geor == null ? new String[0] : geor.split(",");
        if (p.length != 2)
            throw new SQLException("not a raster object: " + geor, "22000");
        return load(conn, p[0].trim(), Integer.parseInt(p[1].trim()));
    }

    static String query1(Connection conn, String sql, Object... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++)
                ps.setObject(i + 1, binds[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static int update(Connection conn, String sql, Object... binds) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++)
                ps.setObject(i + 1, binds[i]);
            return ps.executeUpdate();
        }
    }

    // ---- getCapabilities / describeCoverage

    /** (coverage id, subtype) of each published coverage. */
    public static ResultSet getCapabilities(Connection conn) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("COVERAGE_ID", Types.VARCHAR, 400, 0);
        rs.addColumn("SUBTYPE", Types.VARCHAR, 64, 0);
        if (columnList(conn))
            return rs;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE ORDER BY COVERAGE_ID");
             ResultSet r = ps.executeQuery()) {
            while (r.next())
                rs.addRow(r.getString(1), "RectifiedGridCoverage");
        }
        return rs;
    }

    private static String num(double d) {
        return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
    }

    static Object[] describe(String coverageId, Raster r) {
        String[] names = r.bandNames.split(",");
        StringBuilder ids = new StringBuilder();
        for (int i = 1; i <= names.length; i++)
            ids.append(i > 1 ? "," : "").append(i);
        return new Object[] {coverageId, "RectifiedGridCoverage", "http://www.opengis.net/def/crs/EPSG/0/" + r.srid,
            r.axisLabels, r.axisUoms, num(r.ulx), num(r.ulx + r.cols * r.resX), "0", String.valueOf(r.cols - 1),
            num(r.resX) + " 0", num(r.uly - r.rows * r.resY), num(r.uly), "0", String.valueOf(r.rows - 1),
            "0 " + num(-r.resY), r.description, ids + "|" + r.bandNames, r.cellDepth, r.rdt, String.valueOf(r.id)};
    }

    /**
     * One row per id that names a published coverage, or a temporary raster of getCoverage
     * written "SDO_WCS_TEMP,rasterId"; ids that name neither give no row.
     */
    public static ResultSet describeCoverage(Connection conn, String[] ids) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        for (String c : DESCRIBE_COLUMNS)
            rs.addColumn(c, Types.VARCHAR, 4000, 0);
        if (columnList(conn) || ids == null)
            return rs;
        for (String id : ids) {
            String[] data = coverageData(conn, id);
            if (data != null)
                rs.addRow(describe(id, load(conn, data[0], Integer.parseInt(data[1]))));
            else if (id.matches("SDO_WCS_TEMP,\\d+") && query1(conn, "SELECT 1 FROM SDO_GEOR_RASTERS WHERE RDT_TABLE_NAME = ? AND RASTER_ID = ?",
                    "SDO_WCS_TEMP", Integer.parseInt(id.split(",")[1])) != null)
                rs.addRow(describe(id, load(conn, id)));
        }
        return rs;
    }

    /** {data table, data id} of a published coverage, or null. */
    static String[] coverageData(Connection conn, String coverageId) throws SQLException {
        String table = query1(conn, "SELECT DATA_TABLE FROM SDO_WCS_COVERAGE WHERE COVERAGE_ID = ?", coverageId);
        return table == null ? null : new String[] {table,
            query1(conn, "SELECT DATA_ID FROM SDO_WCS_COVERAGE WHERE COVERAGE_ID = ?", coverageId)};
    }

    // ---- publish / unpublish

    /** Publishes every raster of the column that is not yet published. */
    public static void publishCoverage(Connection conn, String owner, String table, String column) throws SQLException {
        List<Object[]> rasters = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT RDT_TABLE_NAME, RASTER_ID FROM ALL_SDO_GEOR_SYSDATA "
                + "WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, owner);
            ps.setString(2, table);
            ps.setString(3, column);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    rasters.add(new Object[] {rs.getString(1), rs.getInt(2)});
            }
        }
        for (Object[] r : rasters)
            publish(conn, load(conn, (String) r[0], (Integer) r[1]));
    }

    /** Publishes one raster object ("rdt,rasterId"). */
    public static void publishCoverage(Connection conn, String geor) throws SQLException {
        publish(conn, load(conn, geor));
    }

    /** Publishes one raster object; the flag changes nothing in this stand-in. */
    public static void publishCoverage(Connection conn, String geor, String flag) throws SQLException {
        publishCoverage(conn, geor);
    }

    /** Adds the coverage of a user table's raster, named TABLE_COLUMN_RASTERID, unless published. */
    static String publish(Connection conn, Raster r) throws SQLException {
        if (r.owner == null)
            throw new SQLException("raster " + r.rdt + "," + r.id + " is not in a raster table", "22000");
        String id = query1(conn, "SELECT COVERAGE_ID FROM SDO_WCS_COVERAGE WHERE DATA_TABLE = ? AND DATA_ID = ?", r.rdt, r.id);
        if (id != null)
            return id;
        id = r.table + "_" + r.column + "_" + r.id;
        update(conn, "INSERT INTO SDO_WCS_COVERAGE VALUES (?, ?, ?, ?, ?, ?)", id, r.owner, r.table, r.column, r.id, r.rdt);
        return id;
    }

    public static void unpublishCoverage(Connection conn, String coverageId) throws SQLException {
        if (update(conn, "DELETE FROM SDO_WCS_COVERAGE WHERE COVERAGE_ID = ?", coverageId) == 0)
            throw new SQLException("coverage " + coverageId + " is not published", "02000");
    }

    // ---- getCoverage / deleteTempGeoraster

    public static void deleteTempGeoraster(Connection conn, int rasterId) throws SQLException {
        update(conn, "DELETE FROM SDO_GEOR_RASTERS WHERE RDT_TABLE_NAME = 'SDO_WCS_TEMP' AND RASTER_ID = ?", rasterId);
    }

    private static long getBits(byte[] data, long bitOffset, int bits) {
        long v = 0;
        for (int i = 0; i < bits; i++) {
            long bit = bitOffset + i;
            v = (v << 1) | ((data[(int) (bit >>> 3)] >> (7 - (bit & 7))) & 1);
        }
        return v;
    }

    private static void setBits(byte[] data, long bitOffset, int bits, long v) {
        for (int i = 0; i < bits; i++) {
            long bit = bitOffset + i;
            if (((v >>> (bits - 1 - i)) & 1) != 0)
                data[(int) (bit >>> 3)] |= (byte) (0x80 >>> (bit & 7));
        }
    }

    /** Cell index range [lo, hi] on one axis covering the model range [from, to]. */
    private static int[] cellRange(double from, double to, double start, double res, int count, boolean down) {
        double a = down ? (start - to) / res : (from - start) / res;
        double b = down ? (start - from) / res : (to - start) / res;
        int lo = (int) Math.max(0, Math.floor(a)), hi = (int) Math.min(count - 1, Math.ceil(b) - 1);
        return new int[] {lo, Math.max(lo, hi)};
    }

    /**
     * Cuts the coverage into a temporary raster. Its OUT parameters are the one row returned:
     * the mime type with the raster as "rdt" and "rasterId" parameters, and the cells (for GML)
     * or no bytes. subset: "label(lo,hi)" trims and
     * "label(v)" slices separated by blanks, in CRS units, "*" for open ends; scaleFactor scales
     * the grid (nearest neighbour); rangeSubset: band names separated by commas.
     */
    public static ResultSet getCoverage(Connection conn, String format, String coverageId, String subset,
            String scaleFactor, String rangeSubset) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("MIME_TYPE", Types.VARCHAR, 400, 0);
        rs.addColumn("COVERAGE", Types.VARBINARY, Integer.MAX_VALUE, 0);
        if (columnList(conn) || coverageId == null)
            return rs;
        String[] data = coverageData(conn, coverageId);
        if (data == null)
            throw new SQLException("coverage " + coverageId + " is not published", "02000");
        Raster r = load(conn, data[0], Integer.parseInt(data[1]));
        String[] labels = r.axisLabels.split(" ");
        int[] cols = {0, r.cols - 1}, rows = {0, r.rows - 1};
        if (subset != null) {
            Matcher m = SUBSET.matcher(subset);
            while (m.find()) {
                int axis = Arrays.asList(labels).indexOf(m.group(1));
                if (axis < 0)
                    throw new SQLException("unknown axis " + m.group(1), "22000");
                boolean slice = m.group(3) == null;
                double min = axis == 0 ? r.ulx : r.uly - r.rows * r.resY;
                double max = axis == 0 ? r.ulx + r.cols * r.resX : r.uly;
                double lo = m.group(2).trim().equals("*") ? min : Double.parseDouble(m.group(2));
                double hi = slice ? lo : m.group(3).trim().equals("*") ? max : Double.parseDouble(m.group(3));
                if (lo > hi || hi < min || lo > max || (axis == 0 ? lo == max : hi == min)) // no cell: X runs up, Y down
                    throw new SQLException("subset outside the coverage on " + m.group(1), "22000");
                if (axis == 0)
                    cols = slice ? cellRange(lo, lo + r.resX / 2, r.ulx, r.resX, r.cols, false)
                            : cellRange(lo, hi, r.ulx, r.resX, r.cols, false);
                else
                    rows = slice ? cellRange(lo - r.resY / 2, lo, r.uly, r.resY, r.rows, true)
                            : cellRange(lo, hi, r.uly, r.resY, r.rows, true);
            }
        }
        List<String> names = Arrays.asList(r.bandNames.split(","));
        List<Integer> bands = new ArrayList<>();
        if (rangeSubset == null)
            for (int i = 0; i < names.size(); i++)
                bands.add(i);
        else
            for (String name : rangeSubset.split(",")) {
                if (!names.contains(name.trim()))
                    throw new SQLException("no band " + name, "22000");
                bands.add(names.indexOf(name.trim()));
            }
        double scale = scaleFactor == null ? 1 : Double.parseDouble(scaleFactor);
        if (!(scale > 0))
            throw new SQLException("invalid scale factor " + scaleFactor, "22000");
        int inCols = cols[1] - cols[0] + 1, inRows = rows[1] - rows[0] + 1;
        int outCols = Math.max(1, (int) Math.round(inCols * scale)), outRows = Math.max(1, (int) Math.round(inRows * scale));
        int bits = r.bits(), inBands = names.size();
        byte[] out = new byte[(int) (((long) outCols * outRows * bands.size() * bits + 7) / 8)];
        long o = 0;
        for (int y = 0; y < outRows; y++)
            for (int x = 0; x < outCols; x++) {
                int sr = rows[0] + (int) ((long) y * inRows / outRows), sc = cols[0] + (int) ((long) x * inCols / outCols);
                for (int b : bands) {
                    setBits(out, o, bits, getBits(r.cells, ((long) (sr * r.cols + sc) * inBands + b) * bits, bits));
                    o += bits;
                }
            }
        List<String> outNames = new ArrayList<>();
        for (int b : bands)
            outNames.add(names.get(b));
        int tempId = Integer.parseInt(query1(conn, "SELECT NEXT VALUE FOR SDO_WCS_TEMP_SEQ"));
        double resX = r.resX * inCols / outCols, resY = r.resY * inRows / outRows;
        update(conn, "INSERT INTO SDO_GEOR_RASTERS VALUES ('SDO_WCS_TEMP', ?, NULL, NULL, NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                tempId, r.srid, r.axisLabels, r.axisUoms, outRows, outCols, String.join(",", outNames), r.cellDepth,
                r.ulx + cols[0] * r.resX, r.uly - rows[0] * r.resY, resX, resY, r.description, out);
        boolean gml = format == null || format.equalsIgnoreCase("application/gml+xml");
        rs.addRow((gml ? "application/gml+xml" : format) + ";rdt=SDO_WCS_TEMP;rasterId=" + tempId, gml ? out : new byte[0]);
        return rs;
    }
}
