/*
 * Maps a setting to a file under the .cache folder in the user's home directory, with both the
 * owner class and the key hashed into the path. If the home property is missing or MD5 is not
 * available, it returns null, which FileStoreBase turns into a failed write or an empty read.
 */
package t3.common.lic.io;

import com.google.common.io.BaseEncoding;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HomeDirectory2FileStore extends FileStoreBase {

	public HomeDirectory2FileStore(Class owner) {
		super(owner);
	}

	@Override
	protected File getTargetFileName(Class target, String fileName) {
		final File baseDir = getBaseDirectory();
		if (null == baseDir) {
			return null;
		}

		String buildSubDir = null;
		String hashedFileName = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The 16-byte MD5 digest becomes 24 Base64 characters ending in "=="; in the folder
			// name every '+', '/' and '=' becomes '-', so the name ends in "--".
			byte[] digest = md.digest(target.getName().getBytes());
			buildSubDir = BaseEncoding.base64().encode(digest);
			buildSubDir = buildSubDir.replaceAll("[^a-zA-Z0-9.-]", "-");

			// digest() resets the MessageDigest, so the same instance can hash the key without
			// carrying over state; here the non-alphanumeric characters are dropped instead of
			// replaced.
			digest = md.digest(fileName.getBytes());
			hashedFileName = BaseEncoding.base64().encode(digest);
			hashedFileName = hashedFileName.replaceAll("[^a-zA-Z0-9.-]", "");
		} catch (final NoSuchAlgorithmException e) {
			return null;
		}

		return new File(new File(baseDir, buildSubDir), hashedFileName);
	}

	/**
	 * @return the folder the settings are kept in, <tt>null</tt> if unknown
	 */
	protected File getBaseDirectory() {
		final String baseDir = System.getProperty("user.home");
		if (null == baseDir) {
			return null;
		}

		final String settingsDir = ".cache";
		return new File(baseDir, settingsDir);
	}

}
