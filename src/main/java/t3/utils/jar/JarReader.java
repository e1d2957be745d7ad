package t3.utils.jar;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.joda.time.DateTime;

/**
 * Reads the jar files a class is loaded from.
 */
public class JarReader {

	/** Manifest attribute: build time, ISO-8601 (e.g. 2026-12-01T10:00:00Z). */
	public static final String BUILD_TIME = "Build-Time";
	/** Manifest attribute: numeric software id of the tool. */
	public static final String SOFTWARE_ID = "Software-Id";
	/** Manifest attribute: major version number. */
	public static final String MAJOR_VERSION = "Version-Major";
	/** Manifest attribute: minor version number. */
	public static final String MINOR_VERSION = "Version-Minor";

	/**
	 * @param url location of a class source
	 * @return <tt>true</tt> if the location is a .jar file
	 */
	public static boolean isJarFile(URL url) {
		if (null == url || !"file".equals(url.getProtocol()) || !url.getPath().toLowerCase().endsWith(".jar")) {
			return false;
		}
		try {
			return new File(url.toURI()).isFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Reads the main attributes of the manifest of the jar the class was
	 * loaded from.
	 *
	 * @param owner a class loaded from a jar file
	 * @return the metadata of the jar
	 * @throws IOException if the jar or its manifest can't be read
	 */
	public static Metadata getManifestMetadata(Class owner) throws IOException {
		final File jar;
		try {
			jar = new File(owner.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

		try (JarFile jarFile = new JarFile(jar)) {
			final Manifest manifest = jarFile.getManifest();
			if (null == manifest) {
				throw new IOException("No manifest in " + jar);
			}
			final Attributes attributes = manifest.getMainAttributes();
			final Metadata metadata = new Metadata();
			metadata.setBuildTime(new DateTime(getAttribute(attributes, BUILD_TIME)).toDate());
			metadata.setSoftwareId(Integer.parseInt(getAttribute(attributes, SOFTWARE_ID)));
			metadata.setMajorVersion(Integer.parseInt(getAttribute(attributes, MAJOR_VERSION)));
			metadata.setMinorVersion(Integer.parseInt(getAttribute(attributes, MINOR_VERSION)));
			return metadata;
		} catch (IllegalArgumentException e) {
			throw new IOException("Malformed manifest attribute in " + jar, e);
		}
	}

	private static String getAttribute(Attributes attributes, String name) throws IOException {
		final String value = attributes.getValue(name);
		if (null == value) {
			throw new IOException("Missing manifest attribute " + name);
		}
		return value.trim();
	}
}
