/*
 * Stand-in for the GDAL Java bindings (org.gdal.gdal.gdal) over Debian's command-line tools:
 * the driver list comes from `gdalinfo --formats`, the version from `gdalinfo --version`.
 * It also offers the "GeoRaster" driver, which reads the rasters of the stand-in database
 * (see GeoRasterSource).
 */
package org.gdal.gdal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class gdal {
    private static final Pattern FORMAT = Pattern.compile("\\s+(\\S+) -([^-]*)- \\(([^)]*)\\):.*");
    private static List<Driver> drivers = new ArrayList<>();

    /** Runs a GDAL tool and returns its standard output, or null when it cannot be run or fails. */
    static String run(List<String> command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return p.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Registers the raster drivers the installed GDAL reports, plus GeoRaster. */
    public static synchronized void AllRegister() {
        if (!drivers.isEmpty())
            return;
        String out = run(List.of("gdalinfo", "--formats"));
        if (out == null)
            return;
        List<Driver> list = new ArrayList<>();
        for (String line : out.split("\n")) {
            Matcher m = FORMAT.matcher(line);
            // Vector formats are skipped, whereas GDAL's AllRegister registers vector drivers too.
            if (m.matches() && m.group(2).contains("raster"))
                list.add(new Driver(m.group(1), m.group(3).contains("w")));
        }
        list.add(new Driver(GeoRasterSource.DRIVER, false));
        drivers = list;
    }

    public static synchronized int GetDriverCount() {
        return drivers.size();
    }

    public static synchronized Driver GetDriver(int i) {
        return drivers.get(i);
    }

    public static synchronized Driver GetDriverByName(String name) {
        for (Driver d : drivers)
            if (d.getShortName().equalsIgnoreCase(name))
                return d;
        return null;
    }

    public static String VersionInfo() {
        // GDAL's VersionInfo() gives the numeric form, such as 3060200 for 3.6.2; this returns the
        // release text, such as 3.6.2.
        String out = run(List.of("gdalinfo", "--version"));
        Matcher m = Pattern.compile("GDAL (\\S+?),").matcher(out == null ? "" : out);
        return m.find() ? m.group(1) : "";
    }

    public static synchronized void GDALDestroyDriverManager() {
        drivers = new ArrayList<>();
    }

    /**
     * Opens a file, or a "georaster:user/password@connection,rdt,rasterId" raster of the stand-in
     * database. Returns null when neither can be opened.
     */
    public static Dataset Open(String name) {
        if (name.regionMatches(true, 0, "georaster:", 0, 10))
            return GeoRasterSource.open(name.substring(10));
        return new File(name).isFile() ? new Dataset(name, null, false) : null;
    }
}
