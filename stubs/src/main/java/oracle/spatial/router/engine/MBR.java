/*
 * Stand-in for the router's bounding box (oracle.spatial.router.engine.MBR).
 */
package oracle.spatial.router.engine;

public class MBR {

    private float minX, maxX, minY, maxY;

    public MBR(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** Scales the box about its centre. */
    public void zoom(float factor) {
        float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        float hw = (maxX - minX) / 2 * factor, hh = (maxY - minY) / 2 * factor;
        minX = cx - hw;
        maxX = cx + hw;
        minY = cy - hh;
        maxY = cy + hh;
    }

    /** Grows the box to hold the point. */
    public void extend(float x, float y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public boolean containsPoint(float x, float y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public String toString() {
        return "MBR(" + minX + ", " + minY + ", " + maxX + ", " + maxY + ")";
    }
}
