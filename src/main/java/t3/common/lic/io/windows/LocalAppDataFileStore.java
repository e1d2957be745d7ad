package t3.common.lic.io.windows;

import java.nio.file.Path;
import java.nio.file.Paths;

import t3.common.lic.io.HomeDirectoryFileStore;

/**
 * Stores settings in the folder 3T under %LOCALAPPDATA%, one folder a key, named after it.
 */
public class LocalAppDataFileStore extends HomeDirectoryFileStore {

	public LocalAppDataFileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected Path getBaseDirectory() {
		final String baseDir = System.getenv("LOCALAPPDATA");
		return null == baseDir ? null : Paths.get(baseDir, "3T");
	}
}
