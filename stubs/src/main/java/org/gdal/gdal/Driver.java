/*
 * Stand-in for a GDAL driver of the Java bindings (org.gdal.gdal.Driver): metadata from
 * `gdalinfo --format <name>`, CreateCopy through `gdal_translate -of <name>`.
 */
package org.gdal.gdal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Driver {
    private final String shortName;
    private final boolean writable;
    private Map<String, String> metadata;

    Driver(String shortName, boolean writable) {
        this.shortName = shortName;
        this.writable = writable;
    }

    public String getShortName() {
        return shortName;
    }

    /** DCAP_CREATECOPY ("YES" or null) and DMD_EXTENSION (first extension). */
    public synchronized String GetMetadataItem(String key) {
        // Any other key gives null here, whereas GDAL answers every item a driver declares, such
        // as DMD_LONGNAME.
        if (metadata == null) {
            metadata = new HashMap<>();
            String out = writable ? gdal.run(List.of("gdalinfo", "--format", shortName)) : null;
            if (out != null)
                for (String line : out.split("\n")) {
                    line = line.trim();
                    if (line.startsWith("Supports: CreateCopy()"))
                        metadata.put("DCAP_CREATECOPY", "YES");
                    else if (line.startsWith("Extension:") || line.startsWith("Extensions:"))
                        metadata.put("DMD_EXTENSION", line.substring(line.indexOf(':') + 1).trim().split(" ")[0]);
                }
        }
        return metadata.get(key);
    }

    /**
     * Writes src to name in this driver's format; options are gdal_translate arguments (such as
     * "-b", "2"). Returns the new dataset, or null when gdal_translate fails.
     */
    public Dataset CreateCopy(String name, Dataset src, String[] options) {
        List<String> cmd = new ArrayList<>(List.of("gdal_translate", "-q", "-of", shortName));
        if (src.getSrs() != null) {
            cmd.add("-a_srs");
            cmd.add(src.getSrs());
        }
        // GDAL takes KEY=VALUE creation options here; this passes each entry to gdal_translate
        // unchanged.
        if (options != null)
            cmd.addAll(List.of(options));
        cmd.add(src.getPath());
        cmd.add(name);
        return gdal.run(cmd) == null ? null : new Dataset(name, null, false);
    }
}
