package t3.common.lic.io;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base for stores that keep each key's value as a UTF-8 text file; subclasses choose the path.
 */
public abstract class FileStoreBase implements Store {

	/**
	 * The class the stored files belong to.
	 */
	private final Class owner;

	/**
	 * Protected Class Constructor.
	 * 
	 * @param owner the owner
	 */
	protected FileStoreBase(final Class owner) {
		this.owner = owner;
	}

        @Override
	public String read(final String key) {
		// A null path, a missing file and a failed read all give null.
		final File targetFileName = getSanitisedTargetFileName(owner, key);
		if (null != targetFileName && targetFileName.exists()) {
			String value = null;
			try (InputStream in = new BufferedInputStream(new FileInputStream(targetFileName))) {
				// read
				final byte[] buffer = new byte[1024];
				int n;
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
				// character split across two 1024-byte chunks still decodes whole.
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}

				// all set...
				value = bytes.toString(StandardCharsets.UTF_8);
			} catch (final IOException e) {
				// do nothing on read error
			}

			return value;
		}

		return null;
	}

        @Override
	public void write(final String key, final String value) throws IOException {
		final File targetFileName = getSanitisedTargetFileName(owner, key);
		if (null == targetFileName) {
			// A path that cannot be resolved is reported as a failed write.
			throw new IOException();
		}

		// Missing parent directories are created first; Files.write replaces any earlier content.
		Files.createParentDirs(targetFileName);
		Files.write(value, targetFileName, Charsets.UTF_8);
	}

	/**
	 * Resolves the target {@link File} and maps a legacy ".t3" directory
	 * segment in its path to ".3T".
	 *
	 * @param target the owning class
	 * @param fileName the setting's key
	 *
	 * @return the target {@link File} or <tt>null</tt> if none can be determined
	 */
	protected File getSanitisedTargetFileName(final Class target, final String fileName) {
		File result = getTargetFileName(target, fileName);
		if (result != null) {
			String s = result.getAbsolutePath();

			// Only a whole ".t3" segment is mapped, e.g. /home/u/.t3/a becomes /home/u/.3T/a; a
			// segment like ".t3x" is left alone.
			final String t3Segment = File.separator + ".t3" + File.separator;
			if (s.contains(t3Segment)) {
				s = s.replace(t3Segment, File.separator + ".3T" + File.separator);
			} else if (s.endsWith(File.separator + ".t3")) {
				s = s.substring(0, s.length() - ".t3".length()) + ".3T";
			}

			result = new File(s);
		}

		return result;
	}

	/**
	 * Returns the {@link File} the setting will be stored to.
	 *
	 * @param target the owning class
	 * @param fileName the setting's key
	 *
	 * @return the target {@link File} or <tt>null</tt> if none can be determined
	 */
	protected abstract File getTargetFileName(Class target, String fileName);
}
