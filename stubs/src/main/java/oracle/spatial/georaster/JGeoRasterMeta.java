/*
 * Stand-in for the raster library's raster metadata (oracle.spatial.georaster): only the spatial
 * reference info, null for a raster without georeferencing.
 */
package oracle.spatial.georaster;

public class JGeoRasterMeta {
    private final SpatialReferenceInfo spatialReferenceInfo;

    public JGeoRasterMeta(SpatialReferenceInfo spatialReferenceInfo) {
        this.spatialReferenceInfo = spatialReferenceInfo;
    }

    public SpatialReferenceInfo getSpatialReferenceInfo() {
        return spatialReferenceInfo;
    }
}
