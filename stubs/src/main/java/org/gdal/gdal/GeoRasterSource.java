/*
 * Stand-in for GDAL's GeoRaster driver: opens "user/password@connection,rdt,rasterId", reads that
 * raster's cells and georeferencing from the stand-in database (table SDO_GEOR_RASTERS; the stand-in
 * has one database and one user, so the user, password and connection are not used) and hands
 * GDAL's tools an ESRI .hdr labelled copy of it (EHdr, band-interleaved by pixel), with the
 * raster's EPSG code as the CRS to assign.
 */
package org.gdal.gdal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.db.StandInDatabase;

class GeoRasterSource {
    static final String DRIVER = "GeoRaster";

    static Dataset open(String name) {
        int at = name.indexOf('@'), c2 = name.lastIndexOf(','), c1 = name.lastIndexOf(',', c2 - 1);
        if (at < 0 || c1 <= at)
            return null;
        try (Connection conn = StandInDatabase.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT SRID, ROW_COUNT, COLUMN_COUNT, BAND_NAMES, CELL_DEPTH, "
                     + "ULX, ULY, RES_X, RES_Y, CELLS FROM SDO_GEOR_RASTERS WHERE RDT_TABLE_NAME = ? AND RASTER_ID = ?")) {
            ps.setString(1, name.substring(c1 + 1, c2).trim());
            ps.setInt(2, Integer.parseInt(name.substring(c2 + 1).trim()));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                String depth = rs.getString(5);
                int bits = Integer.parseInt(depth.replaceAll("BIT.*", ""));
                int rows = rs.getInt(2), cols = rs.getInt(3), bands = rs.getString(4).split(",").length;
                byte[] cells = rs.getBytes(10);
                if (bits < 8) { // one byte per cell
                    byte[] wide = new byte[rows * cols * bands];
                    for (int i = 0; i < wide.length; i++)
                        wide[i] = (byte) (((cells[i * bits / 8] & 0xFF) >> (8 - bits - (i * bits) % 8)) & ((1 << bits) - 1));
                    cells = wide;
                    bits = 8;
                }
                File data = File.createTempFile("georaster", ".bil");
                String base = data.getPath().substring(0, data.getPath().length() - 4);
                Files.write(data.toPath(), cells);
                double resX = rs.getDouble(8), resY = rs.getDouble(9);
                Files.writeString(new File(base + ".hdr").toPath(), "BYTEORDER M\nLAYOUT BIP\nNROWS " + rows + "\nNCOLS "
                        + cols + "\nNBANDS " + bands + "\nNBITS " + bits + "\nPIXELTYPE "
                        + (depth.endsWith("REAL") ? "FLOAT" : depth.endsWith("_S") ? "SIGNEDINT" : "UNSIGNEDINT")
                        + "\nULXMAP " + (rs.getDouble(6) + resX / 2) + "\nULYMAP " + (rs.getDouble(7) - resY / 2)
                        + "\nXDIM " + resX + "\nYDIM " + resY + "\n");
                return new Dataset(data.getPath(), "EPSG:" + rs.getInt(1), true);
            }
        } catch (SQLException | IOException | NumberFormatException e) {
            return null;
        }
    }
}
