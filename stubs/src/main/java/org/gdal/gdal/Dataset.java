/*
 * Stand-in for a GDAL dataset of the Java bindings (org.gdal.gdal.Dataset): a file that the GDAL
 * tools read, with the CRS to assign when copying it; delete() closes it and removes a temporary
 * file.
 */
package org.gdal.gdal;

import java.io.File;

public class Dataset {
    private final String path;
    private final String srs;
    private final boolean temporary;

    Dataset(String path, String srs, boolean temporary) {
        this.path = path;
        this.srs = srs;
        this.temporary = temporary;
    }

    String getPath() {
        return path;
    }

    String getSrs() {
        return srs;
    }

    /**
     * GDAL's delete() only releases the dataset; this also erases temporary files.
     */
    public void delete() {
        if (temporary) {
            String base = path.substring(0, path.lastIndexOf('.'));
            new File(path).delete();
            new File(base + ".hdr").delete();
        }
    }
}
