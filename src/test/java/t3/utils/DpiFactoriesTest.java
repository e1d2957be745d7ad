/*
 * Checks that DpiGridDataFactory and DpiGridLayoutFactory scale pixel values through SwtUtils.
 * Counts such as spans and columns, and SWT.DEFAULT, pass through unchanged.
 */
package t3.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.junit.jupiter.api.Test;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

class DpiFactoriesTest {

	@Test
	void pixelValuesAreScaledAndDefaultIsLeftAsItIs() {
		// Widths go through the X conversion and heights through the Y one; an SWT.DEFAULT height
		// hint stays as it is.
		GridData data = DpiGridDataFactory.swtDefaults().hint(400, SWT.DEFAULT).indent(10, 20).minSize(450, 250)
				.span(2, 1).create();
		assertEquals(SwtUtils.logical2PhysicalX(400), data.widthHint);
		assertEquals(SWT.DEFAULT, data.heightHint);
		assertEquals(SwtUtils.logical2PhysicalY(20), data.verticalIndent);
		assertEquals(SwtUtils.logical2PhysicalX(450), data.minimumWidth);
		assertEquals(2, data.horizontalSpan);

		// spacing and margins take the horizontal value first and the vertical one second; only
		// the vertical results are checked here, via the Y conversion.
		GridLayout layout = DpiGridLayoutFactory.swtDefaults().numColumns(3).spacing(15, 5).margins(0, 10).create();
		assertEquals(3, layout.numColumns);
		assertEquals(SwtUtils.logical2PhysicalY(5), layout.verticalSpacing);
		assertEquals(SwtUtils.logical2PhysicalY(10), layout.marginHeight);
		// The X conversion itself leaves SWT.DEFAULT unchanged.
		assertEquals(SWT.DEFAULT, SwtUtils.logical2PhysicalX(SWT.DEFAULT));
	}
}
