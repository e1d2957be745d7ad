package t3.common.lic.io.mac;

import java.nio.file.Path;
import java.nio.file.Paths;

import t3.common.lic.io.HomeDirectoryFileStore;

/**
 * Stores settings in the folder 3T under the macOS per-user temp folder $TMPDIR, one folder a key, named after it.
 */
public class TempDirectoryFileStore extends HomeDirectoryFileStore {

	public TempDirectoryFileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected Path getBaseDirectory() {
		final String baseDir = System.getenv("TMPDIR");
		return null == baseDir ? null : Paths.get(baseDir, "3T");
	}
}
