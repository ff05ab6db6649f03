/*
 * Stand-in for the routing engine's result path (oracle.spatial.network.lod.LogicalSubPath); the stand-in's results
 * cover their whole reference path.
 */
package oracle.spatial.network.lod;

public class LogicalSubPath {

    private final LogicalPath referencePath;

    LogicalSubPath(LogicalPath referencePath) {
        this.referencePath = referencePath;
    }

    public LogicalPath getReferencePath() {
        return referencePath;
    }
}
