package t3.common.lic.io.mac;

import java.io.File;

import t3.common.lic.io.HomeDirectory2FileStore;

/**
 * Stores settings under the macOS per-user temp folder $TMPDIR, under MD5-derived names.
 */
public class TempDirectory2FileStore extends HomeDirectory2FileStore {

	public TempDirectory2FileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected File getBaseDirectory() {
		final String baseDir = System.getenv("TMPDIR");
		return null == baseDir ? null : new File(baseDir);
	}
}
