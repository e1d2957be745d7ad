/*
 * Sets the base folder of the inherited store to the one named by the LOCALAPPDATA environment
 * variable, or to null when that variable is unset.
 */
package t3.common.lic.io.windows;

import java.io.File;

import t3.common.lic.io.HomeDirectory2FileStore;

/**
 * Stores settings under %LOCALAPPDATA%, under MD5-derived names.
 */
public class LocalAppData2FileStore extends HomeDirectory2FileStore {

	public LocalAppData2FileStore(final Class owner) {
		super(owner);
	}

	@Override
	protected File getBaseDirectory() {
		final String baseDir = System.getenv("LOCALAPPDATA");
		return null == baseDir ? null : new File(baseDir);
	}
}
