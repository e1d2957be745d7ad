package t3.utils.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * SWT helpers.
 */
public class SwtUtils {

	/** The resolution logical pixels are given in. */
	private static final int LOGICAL_DPI = 96;

	/**
	 * Converts a horizontal size in logical pixels (96 dpi) to the screen's
	 * pixels. {@link SWT#DEFAULT} is returned as is.
	 */
	public static int logical2PhysicalX(int x) {
		return scale(x, getDpi().x);
	}

	/**
	 * Converts a vertical size in logical pixels (96 dpi) to the screen's
	 * pixels. {@link SWT#DEFAULT} is returned as is.
	 */
	public static int logical2PhysicalY(int y) {
		return scale(y, getDpi().y);
	}

	private static int scale(int value, int dpi) {
		if (SWT.DEFAULT == value) {
			return value;
		}
		return Math.round((float) value * dpi / LOGICAL_DPI);
	}

	private static Point getDpi() {
		return Display.getDefault().getDPI();
	}
}
