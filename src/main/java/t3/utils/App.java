package t3.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Locations of the tool's per-user files.
 */
public class App {

	/**
	 * Returns the per-user hidden settings folder of the tool.
	 *
	 * @return the folder or <tt>null</tt> if there is no home folder
	 */
	public static Path getPathToolSettings() {
		final String home = System.getProperty("user.home");
		if (null == home) {
			return null;
		}

		return Paths.get(home, ".3T");
	}
}
