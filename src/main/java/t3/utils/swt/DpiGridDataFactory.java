/*
 * Wraps one JFace GridDataFactory and forwards each call to it, scaling size arguments from 96-dpi
 * logical pixels to screen pixels with SwtUtils. Alignment, grab and span pass unchanged. Every
 * setter changes the wrapped factory and returns this so calls chain, and create builds GridData
 * from the settings made so far.
 */
package t3.utils.swt;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.layout.GridData;

/**
 * {@link GridDataFactory} whose pixel values are given in logical pixels and
 * scaled to the screen with {@link SwtUtils}.
 */
public class DpiGridDataFactory {

	private final GridDataFactory factory;

	private DpiGridDataFactory(GridDataFactory factory) {
		this.factory = factory;
	}

	public static DpiGridDataFactory swtDefaults() {
		return new DpiGridDataFactory(GridDataFactory.swtDefaults());
	}

	public DpiGridDataFactory align(int hAlign, int vAlign) {
		factory.align(hAlign, vAlign);
		return this;
	}

	public DpiGridDataFactory grab(boolean horizontal, boolean vertical) {
		factory.grab(horizontal, vertical);
		return this;
	}

	public DpiGridDataFactory span(int hSpan, int vSpan) {
		factory.span(hSpan, vSpan);
		return this;
	}

	public DpiGridDataFactory hint(int xHint, int yHint) {
		// Example: a hint of 100 at 144 dpi becomes 150; SWT.DEFAULT passes unscaled, so it still
		// means no preferred size.
		factory.hint(SwtUtils.logical2PhysicalX(xHint), SwtUtils.logical2PhysicalY(yHint));
		return this;
	}

	public DpiGridDataFactory indent(int hIndent, int vIndent) {
		factory.indent(SwtUtils.logical2PhysicalX(hIndent), SwtUtils.logical2PhysicalY(vIndent));
		return this;
	}

	public DpiGridDataFactory minSize(int minX, int minY) {
		factory.minSize(SwtUtils.logical2PhysicalX(minX), SwtUtils.logical2PhysicalY(minY));
		return this;
	}

	public GridData create() {
		return factory.create();
	}
}
