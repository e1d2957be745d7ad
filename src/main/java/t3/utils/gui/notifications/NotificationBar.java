package t3.utils.gui.notifications;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * Status bar control that shows the latest {@link NotificationEntry}.
 */
public class NotificationBar extends Composite {

	private final Link link;

	public NotificationBar(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());

		link = new Link(this, SWT.NONE);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Program.launch(e.text);
			}
		});
	}

	/**
	 * Shows the entry's message in its colour; its links open in the
	 * system's browser or mail program.
	 *
	 * @param entry the entry to show
	 */
	public void notify(NotificationEntry entry) {
		checkWidget();
		link.setText(entry.message);
		link.setForeground(null == entry.color ? null : getDisplay().getSystemColor(entry.color.systemColor));
		layout(true);
	}
}
