/*
 * Stores each setting as settings.dat in its own folder, named after the key, under the path
 * returned by App.getPathToolSettings; it returns null if that path is unknown.
 */
package t3.common.lic.io;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import t3.utils.App;

public class HomeDirectoryFileStore extends FileStoreBase {

	public HomeDirectoryFileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected File getTargetFileName(final Class target, final String fileName) {
		final Path hiddenDir = getBaseDirectory();
		if (hiddenDir == null) {
			return null;
		}

		// For example, the key "a/b c" becomes the folder "a_b_c", because every character other
		// than letters, digits, '.' and '-' is replaced by '_'.
		final String buildSubDir = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
		final String settingsFileName = "settings.dat";
		return Paths.get(hiddenDir.toString(), buildSubDir, settingsFileName).toFile();
	}

	/**
	 * @return the folder the settings are kept in, <tt>null</tt> if unknown
	 */
	protected Path getBaseDirectory() {
		return App.getPathToolSettings();
	}
}
