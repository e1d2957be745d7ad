package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs with custom buttons.
 */
public class MessageDialogs {

	/**
	 * Opens a blocking message dialog with two buttons.
	 *
	 * @param parent parent shell, may be <tt>null</tt>
	 * @param title dialog title
	 * @param message dialog message
	 * @param kind one of the {@link MessageDialog} kinds, e.g. {@link MessageDialog#INFORMATION}
	 * @param firstButton label of the first button
	 * @param secondButton label of the second button
	 * @param firstIsDefault <tt>true</tt> makes the first button the default one, else the second
	 * @return index of the button pressed (0 for the first), -1 if the dialog was closed otherwise
	 */
	public static int openDialog(Shell parent, String title, String message, int kind,
			String firstButton, String secondButton, boolean firstIsDefault) {
		MessageDialog dialog = new MessageDialog(parent, title, null, message, kind,
				new String[] { firstButton, secondButton }, firstIsDefault ? 0 : 1);
		return dialog.open();
	}
}
