/*
 * Holds shared string constants for the WCS service (versions, names, configuration path and XML
 * namespace URIs) and a raster classification derived from GeoRaster metadata.
 */
package oracle.spatial.wcs.util;

import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SpatialReferenceInfo;

/**
 * A collection of constants.
 */
public class Constants {
	/**
	 * Shared zero-length array, also passed to toArray to fix the result type.
	 */
	public final static String[] EMPTY_STRING_ARRAY = new String[0];

	public final static String VERSION_1_0_0 = "1.0.0";
	public final static String VERSION_2_0_0 = "2.0.0";
	public final static String VERSION_2_0_1 = "2.0.1";

	public static final String WCSSERVLETNAME = "wcs";
	public static final String WSNAME = "WCSWS";
	public static final String ADMIN_DS_NAME = "jdbc/wcs_admin_ds";
	public static final String WCSConfigPath = "/WEB-INF/conf/WCSConfig.xml";

	public static final String GML_3_2 = "http://www.opengis.net/gml/3.2";

	public static final String WCS_2_0 = "http://www.opengis.net/wcs/2.0";
	public static final String GMLCOV_1_0 = "http://www.opengis.net/gmlcov/1.0";
	public static final String SWE_2_0 = "http://www.opengis.net/swe/2.0";

	public static final String W3C_XML_SCHEMA_NS_URI = "http://www.w3.org/2001/XMLSchema";

	public enum RasterType {
		  Unrectified
		, Rectified
		, Referenced
		;
		
		/**
		 * Checks run in order, so metadata that reports both referenced and rectified is classed
		 * Referenced; without spatial reference info, or with none of the flags set, the result is
		 * Unrectified.
		 */
		public static RasterType getRasterType(JGeoRasterMeta metadata) {
			SpatialReferenceInfo spatialReferenceInfo = metadata.getSpatialReferenceInfo();

			// Unrectified: no georeferencing
			if (spatialReferenceInfo == null) {
				return Unrectified;
			}			

			// Referenced: original pixel mapping function f(,)
			if (spatialReferenceInfo.isReferenced()) {
				return Referenced;
			}
			
			// Rectified: affine transformation
			if (spatialReferenceInfo.isRectified() || spatialReferenceInfo.isOrthoRectified()) {
				return Rectified;
			}
			// default, undefined
			return Unrectified;
		}
	}

}
