/*
 * Stand-in for the 3-D visualization library's foreign key metadata (oracle.spatial.sdovis3d.db): the
 * table and columns a theme's rows refer to.
 */
package oracle.spatial.sdovis3d.db;

public class ForeignKey {
	private final String targetTable;
	private final String[] targetColumns;

	public ForeignKey(String targetTable, String... targetColumns) {
		this.targetTable = targetTable;
		this.targetColumns = targetColumns;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public String[] getTargetColumns() {
		return targetColumns;
	}
}
