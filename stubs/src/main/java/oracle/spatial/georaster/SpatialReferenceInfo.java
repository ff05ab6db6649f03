/*
 * Stand-in for the raster library's spatial reference info of a raster (oracle.spatial.georaster):
 * the three georeferencing flags.
 */
package oracle.spatial.georaster;

public class SpatialReferenceInfo {
    private final boolean referenced, rectified, orthoRectified;

    public SpatialReferenceInfo(boolean referenced, boolean rectified, boolean orthoRectified) {
        this.referenced = referenced;
        this.rectified = rectified;
        this.orthoRectified = orthoRectified;
    }

    public boolean isReferenced() {
        return referenced;
    }

    public boolean isRectified() {
        return rectified;
    }

    public boolean isOrthoRectified() {
        return orthoRectified;
    }
}
