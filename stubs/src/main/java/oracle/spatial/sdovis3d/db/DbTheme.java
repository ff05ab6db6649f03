/*
 * Stand-in for the 3-D visualization library's theme (oracle.spatial.sdovis3d.db): a named theme and
 * its style.
 */
package oracle.spatial.sdovis3d.db;

public class DbTheme {
	private final String name;
	private final DbStyle style;

	public DbTheme(String name, DbStyle style) {
		this.name = name;
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public DbStyle getStyle() {
		return style;
	}
}
