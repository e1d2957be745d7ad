package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of dialogs that open at the size their contents need, kept within the
 * screen: JFace computes the initial size from the contents and
 * {@link org.eclipse.jface.window.Window#getConstrainedShellBounds} keeps the
 * bounds within the monitor.
 */
public abstract class SmartSizeDialogBase extends Dialog {

	protected SmartSizeDialogBase(Shell parentShell) {
		super(parentShell);
	}
}
