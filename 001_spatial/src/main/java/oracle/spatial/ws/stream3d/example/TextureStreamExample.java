/*
 * Command-line example that builds an in-memory scene with one theme, BUILDINGS, whose texture
 * style refers to TEXTURES_3D by TEXTURE_ID under the name BITMAP. It then has
 * DoGetBase2.doGetBase write the texture stored under one key into a file, and prints the file's
 * size and path.
 */
package oracle.spatial.ws.stream3d.example;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.jdbc.OracleConnection;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.sdovis3d.db.DbStyle;
import oracle.spatial.sdovis3d.db.DbTextureStyle;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.ForeignKey;
import oracle.spatial.ws.stream3d.DoGetBase2;
import standin.db.StandInDatabase;

/**
 * Does the 3-D scene streaming service's part: registers a theme whose texture style names the
 * stand-in database's texture table TEXTURES_3D, and streams one of its textures to a file.
 * Arguments: [texture key (default brick) [output file (default key.bmp)]].
 */
public class TextureStreamExample {
	public static void main(String[] args) throws Exception {
		String key = args.length > 0 ? args[0] : "brick";
		// The output defaults to the key plus .bmp, relative to the working directory; with no
		// arguments it is brick.bmp.
		Path file = Path.of(args.length > 1 ? args[1] : key + ".bmp");
		DbSceneManager scene = new DbSceneManager();
		scene.addTheme(new DbTheme("BUILDINGS",
				new DbStyle(new DbTextureStyle(new ForeignKey("TEXTURES_3D", "TEXTURE_ID"), "BITMAP"))));
		// Both resources close when the block ends, so the stream is flushed and closed before
		// Files.size reads the file below.
		try (OracleConnection conn = StandInDatabase.getConnection();
				OutputStream out = new FileOutputStream(file.toFile())) {
			DoGetBase2.doGetBase(conn, scene, new String[] {"BUILDINGS"}, new String[] {key}, out);
		}
		System.out.println("Texture '" + key + "' of theme BUILDINGS: " + Files.size(file) + " bytes written to "
				+ file.toAbsolutePath());
	}
}
