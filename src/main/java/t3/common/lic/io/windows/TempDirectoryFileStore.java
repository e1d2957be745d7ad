package t3.common.lic.io.windows;

import java.nio.file.Path;
import java.nio.file.Paths;

import t3.common.lic.io.HomeDirectoryFileStore;

/**
 * Stores settings in the folder 3T under the temp folder, one folder a key, named after it.
 */
public class TempDirectoryFileStore extends HomeDirectoryFileStore {

	public TempDirectoryFileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected Path getBaseDirectory() {
		final String baseDir = System.getProperty("java.io.tmpdir");
		return null == baseDir ? null : Paths.get(baseDir, "3T");
	}
}
