/*
 * Stand-in for the 3-D visualization library's scene manager (oracle.spatial.sdovis3d.db): it holds
 * the themes of a scene by name. The host streaming service (not rebuilt) registers them.
 */
package oracle.spatial.sdovis3d.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DbSceneManager {
	private final Map<String, DbTheme> themes = new LinkedHashMap<>();

	public void addTheme(DbTheme theme) {
		themes.put(theme.getName(), theme);
	}

	/** The theme of that name, or null. */
	public DbTheme lookupTheme(String name) {
		return themes.get(name);
	}
}
