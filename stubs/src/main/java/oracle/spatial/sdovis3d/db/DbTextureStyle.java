/*
 * Stand-in for the 3-D visualization library's texture style (oracle.spatial.sdovis3d.db): where a
 * theme's texture bitmaps are stored, as a key into a texture table and that table's bitmap column.
 */
package oracle.spatial.sdovis3d.db;

public class DbTextureStyle {
	private final ForeignKey textureBitmapFK;
	private final String textureBitmapColumnName;

	public DbTextureStyle(ForeignKey textureBitmapFK, String textureBitmapColumnName) {
		this.textureBitmapFK = textureBitmapFK;
		this.textureBitmapColumnName = textureBitmapColumnName;
	}

	public ForeignKey getTextureBitmapFK() {
		return textureBitmapFK;
	}

	public String getTextureBitmapColumnName() {
		return textureBitmapColumnName;
	}
}
