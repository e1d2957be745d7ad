package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;

/**
 * A message shown in a {@link NotificationBar}. The message may hold
 * <tt>&lt;a&gt;</tt> links.
 */
public class NotificationEntry {

	/**
	 * Colours of notification entries, each with its SWT system colour.
	 */
	public enum NotificationEntryColors {
		RED(SWT.COLOR_RED);

		final int systemColor;

		NotificationEntryColors(int systemColor) {
			this.systemColor = systemColor;
		}
	}

	public NotificationEntryColors color;

	public String message;
}
