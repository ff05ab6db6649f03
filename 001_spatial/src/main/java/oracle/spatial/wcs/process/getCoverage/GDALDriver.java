/*
 * Keeps a process-wide static registry of GDAL output encodings for coverages, along with the
 * connection settings and temp directory GDAL uses. The nested GDALManager probes the native
 * library once, on first use, and treats GDAL as absent when no driver or no GeoRaster driver is
 * present. loadGDALProperties reads the settings from Config. Only when connection string, user
 * and password are all set does it register two formats with conformance profiles, then one format
 * for each other driver that can create copies. The lookup methods call isEnabled first, which
 * runs that load on first use and afterwards reuses its cached result.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.util.Util;

import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;

public class GDALDriver {
    private final static Logger logger = Logger.getLogger(GDALDriver.class.getName());

    private static String gdalConnectionString;
    private static String gdalUser;
    private static String gdalPassword;

    private static File tempDirectory;

    /**
     * Null means not loaded yet; isEnabled loads once, then returns the stored result until
     * loadGDALProperties runs again.
     */
    private static Boolean credentialsFound = null;

    public static boolean isEnabled() {
        if (credentialsFound == null) {
            loadGDALProperties();
        }
        return credentialsFound;
    }

    public static boolean driverFound() {
        return GDALManager.gdalDriverFound;
    }

    public static String getVersion() {
        return GDALManager.getVersion();
    }

    public static void cleanEncodeFormat() {
        encodeFormat = new ArrayList<GDALEncodeFormat>();
    }

    /**
     * Registration is skipped with a log entry when GDAL lacks the driver or the mime type is
     * empty; a missing extension becomes the empty string. New entries are appended, so
     * registration order is also lookup and listing order.
     */
    public static void addEncodeFormat(String gdalDriver, String mime_type, String extension, String xlinkRole, List<String> profile) {
        if (!driverFound(gdalDriver)) {
            logger.log(Level.SEVERE, "GdalDriver not found {0}", gdalDriver);
            return;
        }
        if (Util.isEmpty(mime_type)) {
            logger.log(Level.SEVERE, "gdal encode format need a mime_type and extension");
            return;
        }
        if (Util.isEmpty(extension))
            extension = "";
        encodeFormat.add(new GDALEncodeFormat(gdalDriver, mime_type, extension, xlinkRole, profile));
    }

    /**
     * Returns the profiles of every registered format in registration order; a format without
     * profiles adds nothing, and a disabled driver yields an empty list.
     */
    public static List<String> getEncodeFormatProfiles() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        List<String> profileList = new ArrayList<String>();
        for (GDALEncodeFormat format : encodeFormat) {
            List<String> profile = format.getProfile();
            if (profile != null)
                profileList.addAll(profile);
        }
        return profileList;
    }

    public static List<String> getSupportedFormats() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        // Each entry contributes its format, which is the mime type cut at the first semicolon, so
        // two drivers that share a mime type appear twice.
        List<String> formats = new ArrayList<String>((int) (encodeFormat.size() * 1.5));
        for (GDALEncodeFormat gdalEncodeFormat : encodeFormat) {
            formats.add(gdalEncodeFormat.getFormat());
        }
        return formats;
    }

    /**
     * Matching is case-insensitive against the cut format, so IMAGE/TIFF finds the GTiff entry,
     * which was registered with parameters; the first match in registration order wins.
     */
    public static GDALEncodeFormat getEncodeFormat(String format) {
        if (!isEnabled())
            throw new IllegalStateException("format not supported");
        if (Util.isEmpty(format))
            throw new IllegalStateException("format is empty");
        for (GDALEncodeFormat gdalEncodeFormat : encodeFormat) {
            if (format.equalsIgnoreCase(gdalEncodeFormat.getFormat())) {
                return gdalEncodeFormat;
            }
        }
        throw new IllegalStateException("format not supported");
    }

    public static boolean driverFound(String driverName) {
        if (Util.isEmpty(driverName))
            return false;
        return GDALManager.driverFound(driverName);
    }

    public static void setGdalConnectionString(String gdalConnectionString) {
        GDALDriver.gdalConnectionString = gdalConnectionString;
    }

    /**
     * Returns false at once when GDAL is unusable and leaves the settings untouched; otherwise
     * each call re-reads the settings and the temp directory.
     */
    public static boolean loadGDALProperties() {
        if (!GDALManager.gdalDriverFound) {
            credentialsFound = false;
            return false;
        }
        gdalConnectionString = Config.getGdalConnectionString();
        gdalUser = Config.getGdalUser();
        gdalPassword = Config.getGdalPassword();
        String sTempDirectory = Config.getGdalTempDirectory();

        // The temp directory is kept only if it exists and is writable; otherwise, or if the File
        // checks throw, it is set to null.
        if (Config.getGdalTempDirectory() != null)
            try {
                tempDirectory = new File(sTempDirectory);
                if (!tempDirectory.exists() || !tempDirectory.canWrite()) {
                    logger.log(Level.WARNING, "GDAL Temporary directory {0} does not exist or can be written", sTempDirectory);
                    tempDirectory = null;
                }
            } catch (Exception ignore) {
                tempDirectory = null;
            }
        // With any credential missing, the method returns before touching the format list, so
        // formats from an earlier successful load stay registered.
        if (gdalConnectionString == null || gdalUser == null || gdalPassword == null) {
            credentialsFound = false;
            return credentialsFound;
        }
        credentialsFound = true;
        // A reload drops the formats the last load registered before it registers them again.
        encodeFormat.removeAll(gdalFormats);
        // Marks where this load's entries begin: the removeAll above leaves only formats
        // registered by other callers ahead of this point, and every add appends.
        int first = encodeFormat.size();
        // These two drivers are registered by hand with their role and profiles, which is why the
        // loop below skips their short names.
        addEncodeFormat("GTiff", "image/tiff; subtype=geotiff", ".tif", "http://www.opengis.net/spec/WCS_coverage-encoding_geotiff/1.0/", Arrays.asList("http://www.opengis.net/spec/WCS_geotiff-coverages/1.0/conf/geotiff-coverage", "http://www.opengis.net/spec/GMLCOV_geotiff-coverages/1.0/conf/geotiff-coverage"));
        addEncodeFormat("JP2OpenJPEG", "image/jp2", ".jp2", "http://www.opengis.net/spec/gmlcov_jpeg2000-coverages/1.0/jpeg2000-coverage", Arrays.asList("http://www.opengis.net/spec/WCS_coverage-encoding_jpeg2000/1.0/"));


        int driverCount = gdal.GetDriverCount();
        for (int i = 0; i < driverCount; i++) {
            Driver driver = gdal.GetDriver(i);
            String shortName = driver.getShortName();
            if (ignoreDrivers.contains(shortName)) {
                continue;
            }
            // Only drivers that report they can create a copy of an existing dataset are offered
            // as output encodings.
            String createCopy = driver.GetMetadataItem("DCAP_CREATECOPY");
            if (!"YES".equals(createCopy))
                continue;
            String mimeType = mimeTypes.get(shortName);
            // A driver with no entry in mimeTypes gets a type built from its short name,
            // lower-cased with spaces turned into underscores: the short name Foo Bar gives
            // application/x-ogc-foo_bar.
            if (Util.isEmpty(mimeType)) {
                mimeType = "application/x-ogc-" + shortName.toLowerCase().replace(' ', '_');
            }
            String ext = driver.GetMetadataItem("DMD_EXTENSION");
            String extension;
            if (Util.isEmpty(ext)) {
                if ("KMLSUPEROVERLAY".equals(shortName)) {
                    extension = ".kml";
                } else {
                    extension = "";
                }
            } else {
                // When a driver lists several extensions separated by slashes, only the first is
                // used, so a/b yields .a.
                extension = "." + ext.split("/")[0];//some drivers set more than one extension
            }

            addEncodeFormat(shortName, mimeType, extension, null, null);

        }
        // Copies only the entries actually added, which can be fewer than the drivers seen because
        // addEncodeFormat may reject some, so the next load removes exactly these.
        gdalFormats = new ArrayList<GDALEncodeFormat>(encodeFormat.subList(first, encodeFormat.size()));
        return credentialsFound;
    }

    public static void reloadConfiguration() {
        loadGDALProperties();
    }

    public static File getTempDirectory() {
        return tempDirectory;
    }

    public static void setTempDirectory(File tempDirectory) {
        GDALDriver.tempDirectory = tempDirectory;
    }

    public static String getGdalConnectionString() {
        return gdalConnectionString;
    }

    public static String getGdalUser() {
        return gdalUser;
    }

    public static void setGdalUser(String gdalUser) {
        GDALDriver.gdalUser = gdalUser;
    }

    public static String getGdalPassword() {
        return gdalPassword;
    }

    public static void setGdalPassword(String gdalPassword) {
        GDALDriver.gdalPassword = gdalPassword;
    }

    private static List<GDALEncodeFormat> encodeFormat = new ArrayList<GDALEncodeFormat>();

    /** The formats that loadGDALProperties registered last; the configured ones are not among them. */
    private static List<GDALEncodeFormat> gdalFormats = new ArrayList<GDALEncodeFormat>();

    private static class GDALManager {
        private static boolean gdalDriverFound;

        static {
            try {
                if (gdal.GetDriverCount() == 0) {
                    gdal.AllRegister();
                    if (gdal.GetDriverCount() == 0) {
                        logger.info("No Gdal Driver found");
                        gdalDriverFound = false;
                    } else
                        gdalDriverFound = true;
                } else
                    gdalDriverFound = true;
                // Without a GeoRaster driver, GDAL is treated as absent, so isEnabled and
                // driverFound return false.
                if (gdalDriverFound && !driverFound("GeoRaster"))
                    gdalDriverFound = false;
            } catch (Throwable ex) {
                gdalDriverFound = false;
                logger.log(Level.INFO, "GDAL was not found", ex);

            }
        }


        public static String getVersion() {
            try {
                return gdal.VersionInfo();
            } catch (java.lang.UnsatisfiedLinkError e) {
                logger.log(Level.SEVERE, "Server instance need to be restarted to gdal work properly");
                return "";
            }
        }

        public static boolean driverFound(String driverName) {
            if (!gdalDriverFound)
                return false;
            return gdal.GetDriverByName(driverName) != null;
        }
    }

    public static class GDALEncodeFormat {
        private String format;
        private String gdalDriver;
        private String mimeType;
        private String extension;
        private String xlinkRole;
        private List<String> profile;

        public GDALEncodeFormat(String gdalDriver, String mimeType, String extension, String xlinkRole, List<String> profile) {
            // The mime type image/tiff; subtype=geotiff gives the format image/tiff, while
            // mimeType keeps the full string.
            int semi = mimeType.indexOf(';');
            this.format = semi != -1 ? mimeType.substring(0, semi) : mimeType;
            this.gdalDriver = gdalDriver;
            this.mimeType = mimeType;
            this.extension = extension;
            this.xlinkRole = xlinkRole;
            this.profile = profile;
        }

        public String getFormat() {
            return format;
        }

        public String getGdalDriver() {
            return gdalDriver;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getExtension() {
            return extension;
        }

        public String getXlinkRole() {
            return xlinkRole;
        }

        public List<String> getProfile() {
            return profile;
        }
    }

    /**
     * Fixed mime types by driver short name, used instead of the type built from the name; the map
     * cannot be changed after class initialization.
     */
    private static final Map<String, String> mimeTypes;

    static {
        Map<String, String> mimeTypes1 = new HashMap<String, String>();
        mimeTypes1.put("PNG", "image/png");
        mimeTypes1.put("JPEG", "image/jpeg");
        mimeTypes1.put("GIF", "image/gif");
        mimeTypes1.put("XPM", "image/x-xpixmap");
        mimeTypes1.put("BMP", "image/bmp");
        mimeTypes1.put("SGI", "image/x-sgi");
        mimeTypes1.put("R", "text/x-r");
        mimeTypes1.put("GTX", "image/x-gtx");
        mimeTypes = Collections.unmodifiableMap(mimeTypes1);
    }

    /**
     * Short names the driver loop never registers: the two hand-registered formats, plus GeoRaster
     * and VRT.
     */
    private static final Set<String> ignoreDrivers;

    static {
        ignoreDrivers = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("GeoRaster","GTiff","JP2OpenJPEG","VRT")));
    }
}
