package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Shared images loaded from the class path. The images are kept for reuse and
 * must not be disposed by their users.
 */
public class ImageSource {

	private static final Map<String, Image> IMAGES = new HashMap<>();

	/**
	 * Returns the image of a class path resource, loading it on first use.
	 *
	 * @param path absolute resource path, e.g. "/t3/common/lic/gui/license_16x16.png"
	 * @return the image
	 * @throws IllegalArgumentException if the resource does not exist
	 */
	public static synchronized Image getImage(String path) {
		Image image = IMAGES.get(path);
		if (null == image || image.isDisposed()) {
			try (InputStream in = ImageSource.class.getResourceAsStream(path)) {
				if (null == in) {
					throw new IllegalArgumentException("Image not found: " + path);
				}
				image = new Image(Display.getDefault(), in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			IMAGES.put(path, image);
		}
		return image;
	}
}
