/*
 * Wraps one JFace GridLayoutFactory the same way: margins and spacing are scaled from 96-dpi
 * logical pixels to screen pixels with SwtUtils, while the column count and equal width pass
 * unchanged. Setters return this for chaining.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridLayout;

/**
 * {@link GridLayoutFactory} whose pixel values are given in logical pixels and
 * scaled to the screen with {@link SwtUtils}.
 */
public class DpiGridLayoutFactory {

	private final GridLayoutFactory factory;

	private DpiGridLayoutFactory(GridLayoutFactory factory) {
		this.factory = factory;
	}

	public static DpiGridLayoutFactory swtDefaults() {
		// Margins and spacing left at the SWT defaults are not scaled; only values set through
		// this class are.
		return new DpiGridLayoutFactory(GridLayoutFactory.swtDefaults());
	}

	public DpiGridLayoutFactory numColumns(int numColumns) {
		factory.numColumns(numColumns);
		return this;
	}

	public DpiGridLayoutFactory equalWidth(boolean equalWidth) {
		factory.equalWidth(equalWidth);
		return this;
	}

	public DpiGridLayoutFactory spacing(int hSpacing, int vSpacing) {
		// Example: a spacing of 5 at 120 dpi gives round(5 * 120 / 96) = round(6.25) = 6.
		factory.spacing(SwtUtils.logical2PhysicalX(hSpacing), SwtUtils.logical2PhysicalY(vSpacing));
		return this;
	}

	public DpiGridLayoutFactory margins(int width, int height) {
		factory.margins(SwtUtils.logical2PhysicalX(width), SwtUtils.logical2PhysicalY(height));
		return this;
	}

	public GridLayout create() {
		return factory.create();
	}
}
