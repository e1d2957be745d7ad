package t3.common.lic.io.windows;

import java.nio.file.Path;
import java.nio.file.Paths;

import t3.common.lic.io.HomeDirectoryFileStore;

/**
 * Stores settings in the folder 3T under the public folder %PUBLIC%, one folder a key, named after it.
 */
public class PublicDirectoryFileStore extends HomeDirectoryFileStore {

	public PublicDirectoryFileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected Path getBaseDirectory() {
		final String baseDir = System.getenv("PUBLIC");
		return null == baseDir ? null : Paths.get(baseDir, "3T");
	}
}
