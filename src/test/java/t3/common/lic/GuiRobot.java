package t3.common.lic;

import java.security.Permission;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the real dialogs from the event loop they block in.
 */
public final class GuiRobot {

	/** Thrown instead of ending the test JVM by {@link #exitStatusOf(Runnable)}. */
	private static class ExitException extends SecurityException {
		/**
		 * The status System.exit was called with, handed back by exitStatusOf.
		 */
		final int status;

		ExitException(int status) {
			this.status = status;
		}
	}

	/**
	 * Runs the action on the first visible shell whose title contains the text,
	 * once it is open; closes all shells after 20 s so that no test hangs.
	 */
	public static void whenShellOpens(String title, Consumer<Shell> action) {
		Display display = Display.getDefault();
		// The deadline is fixed once, so all retries share one 20 s budget rather than each
		// getting its own.
		long deadline = System.currentTimeMillis() + 20000;
		// timerExec runs on the UI thread, so the action runs inside whatever event loop the
		// opening dialog blocks in. The shell is polled every 50 ms until it shows.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getText().contains(title)) {
						action.accept(shell);
						// Returning stops the polling, so the action runs at most once.
						return;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					display.timerExec(50, this);
				} else {
					// Closing every shell ends the blocking open() calls, so a missing dialog
					// fails the test instead of hanging it.
					for (Shell shell : display.getShells()) {
						shell.close();
					}
				}
			}
		});
	}

	/** Presses the button, or toggles the check box, labelled with the text. */
	public static void press(Composite parent, String label) {
		Button button = button(parent, label);
		// notifyListeners alone does not flip a check box, so the selection is toggled first and
		// listeners see the new state.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The button labelled with the text (mnemonic left out), or null. */
	public static Button button(Composite parent, String label) {
		for (Control control : parent.getChildren()) {
			// Dropping '&' lets "OK" match a label written with a mnemonic. The search is depth
			// first, and the first match wins.
			if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(label)) {
				return (Button) control;
			}
			if (control instanceof Composite) {
				Button button = button((Composite) control, label);
				if (null != button) {
					return button;
				}
			}
		}
		return null;
	}

	/** The texts of all labels, links, text boxes and buttons under the composite. */
	public static String texts(Composite parent) {
		StringBuilder texts = new StringBuilder();
		for (Control control : parent.getChildren()) {
			if (control instanceof Label) {
				texts.append(((Label) control).getText()).append('\n');
			} else if (control instanceof Link) {
				texts.append(((Link) control).getText()).append('\n');
			} else if (control instanceof Text) {
				texts.append(((Text) control).getText()).append('\n');
			} else if (control instanceof Button) {
				texts.append(((Button) control).getText()).append('\n');
			}
			// Not an else branch: nested composites are searched too, and their texts follow in
			// tree order. Each text ends with '\n', which the tests rely on.
			if (control instanceof Composite) {
				texts.append(texts((Composite) control));
			}
		}
		return texts.toString();
	}

	/** Runs the event loop until the condition holds or 10 s have passed. */
	public static void runUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long deadline = System.currentTimeMillis() + 10000;
		// On timeout this returns without failing, so the caller must assert afterwards.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep() within 20 ms, so the condition and the deadline
				// are rechecked even when no events arrive.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/**
	 * Runs the call with System.exit turned into an exception.
	 *
	 * @return the status System.exit was called with, null if it was not
	 */
	@SuppressWarnings("removal")
	public static Integer exitStatusOf(Runnable call) {
		SecurityManager previous = System.getSecurityManager();
		// Where the JVM disallows installing a security manager, this call throws
		// UnsupportedOperationException.
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission also lets the finally block put the previous manager back.
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException(status);
			}
		});
		try {
			call.run();
			return null;
		} catch (ExitException e) {
			return e.status;
		} finally {
			// Restored on every path, including exceptions other than the exit.
			System.setSecurityManager(previous);
		}
	}
}
