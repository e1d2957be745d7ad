package t3.common.lic.io.windows;

import java.io.File;

import t3.common.lic.io.HomeDirectory2FileStore;

/**
 * Stores settings under the temp folder, under MD5-derived names.
 */
public class TempDirectory2FileStore extends HomeDirectory2FileStore {

	public TempDirectory2FileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected File getBaseDirectory() {
		final String baseDir = System.getProperty("java.io.tmpdir");
		return null == baseDir ? null : new File(baseDir);
	}
}
