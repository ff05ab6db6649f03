/*
 * These tests check DoGetBase2.doGetBase, which streams a texture's bytes for a theme whose style
 * points at a texture table through a foreign key. scene builds a manager with theme BUILDINGS,
 * whose texture style reads column bitmap of textures_3d by texture_id. One test compares the
 * streamed bytes with the same column selected directly. The other checks that an unknown key or a
 * missing table throws IOException and writes nothing.
 */
package oracle.spatial.ws.stream3d;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleConnection;
import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.sdovis3d.db.DbStyle;
import oracle.spatial.sdovis3d.db.DbTextureStyle;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.ForeignKey;

import org.junit.jupiter.api.Test;

import standin.db.StandInDatabase;

class DoGetBase2Test {
	/**
	 * Each call builds a new manager, so the tests share no scene state.
	 */
	static DbSceneManager scene() {
		DbSceneManager scene = new DbSceneManager();
		scene.addTheme(new DbTheme("BUILDINGS",
				new DbStyle(new DbTextureStyle(new ForeignKey("textures_3d", "texture_id"), "bitmap"))));
		return scene;
	}

	@Test
	void streamsTheExactBytesOfTheAskedTexture() throws Exception {
		try (OracleConnection conn = StandInDatabase.getConnection()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Theme names and texture keys go in as parallel arrays, here one of each.
			DoGetBase2.doGetBase(conn, scene(), new String[] {"BUILDINGS"}, new String[] {"grass"}, out);
			byte[] expected;
			try (PreparedStatement ps = conn.prepareStatement("select BITMAP from TEXTURES_3D where TEXTURE_ID = ?")) {
				ps.setString(1, "grass");
				ResultSet rs = ps.executeQuery();
				assertTrue(rs.next());
				expected = rs.getBytes(1);
			}
			// Checking a fixed nonzero length keeps an empty or missing bitmap from passing
			// against empty output.
			assertEquals(102, expected.length);
			assertArrayEquals(expected, out.toByteArray());
		}
	}

	@Test
	void unknownKeyOrMissingTableWritesNothingAndThrows() throws Exception {
		DbSceneManager noTable = new DbSceneManager();
		noTable.addTheme(new DbTheme("BUILDINGS",
				new DbStyle(new DbTextureStyle(new ForeignKey("NO_SUCH_TABLE", "texture_id"), "bitmap"))));
		try (OracleConnection conn = StandInDatabase.getConnection()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// marble is a key with no row in the texture table.
			assertThrows(IOException.class, () ->
					DoGetBase2.doGetBase(conn, scene(), new String[] {"BUILDINGS"}, new String[] {"marble"}, out));
			assertThrows(IOException.class, () ->
					DoGetBase2.doGetBase(conn, noTable, new String[] {"BUILDINGS"}, new String[] {"grass"}, out));
			// Both failed calls shared this stream, and it is still empty, so nothing was written
			// before either lookup failed.
			assertEquals(0, out.size());
		}
	}
}
