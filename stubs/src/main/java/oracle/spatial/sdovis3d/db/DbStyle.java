/*
 * Stand-in for the 3-D visualization library's theme style (oracle.spatial.sdovis3d.db), reduced to
 * its texture style.
 */
package oracle.spatial.sdovis3d.db;

public class DbStyle {
	private final DbTextureStyle textureStyle;

	public DbStyle(DbTextureStyle textureStyle) {
		this.textureStyle = textureStyle;
	}

	public DbTextureStyle getTextureStyle() {
		return textureStyle;
	}
}
