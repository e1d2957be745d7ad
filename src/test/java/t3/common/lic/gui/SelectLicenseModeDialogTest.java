/*
 * Drives SelectLicenseModeDialog through GuiRobot. Handlers queued with whenShellOpens run when
 * the shell with that title opens; they press buttons and record what they see in a list that is
 * checked after open returns. OK must stay inert until one mode is ticked. Ticking the
 * non-commercial mode opens a confirmation dialog, and cancelling it reverts the tick. OK is also
 * refused when both modes are ticked.
 */
package t3.common.lic.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static t3.common.lic.GuiRobot.button;
import static t3.common.lic.GuiRobot.press;
import static t3.common.lic.GuiRobot.whenShellOpens;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.Test;

class SelectLicenseModeDialogTest {

	private static final String NON_COMMERCIAL = "Free personal, non-commercial license.";
	private static final String TRIAL = "Free 14-day trial license for commercial purposes / I have a license key.";
	/**
	 * The confirmation dialog's checkbox; that dialog's OK is enabled only once it is ticked.
	 */
	private static final String CONFIRMATION = "I confirm that I will use 3T MongoChef solely for non-commercial purposes.";

	@Test
	void okNeedsExactlyOneModeAndNonCommercialUseNeedsItsConfirmation() {
		SelectLicenseModeDialog dialog = new SelectLicenseModeDialog(null);
		List<String> seen = new ArrayList<>();
		whenShellOpens("Example Vendor", shell -> {
			Button ok = button(shell, "OK");
			seen.add("none ticked: OK enabled " + ok.isEnabled());
			// Pressing the disabled OK must leave the dialog open.
			press(shell, "OK");
			seen.add("open " + !shell.isDisposed());

			// The handler is queued before the press that opens the confirmation, so it is ready
			// when that dialog appears.
			whenShellOpens("Non-Commercial License", confirm -> press(confirm, "Cancel"));
			press(shell, NON_COMMERCIAL);
			seen.add("cancelled: non-commercial " + button(shell, NON_COMMERCIAL).getSelection());

			whenShellOpens("Non-Commercial License", confirm -> {
				seen.add("unconfirmed: OK enabled " + button(confirm, "OK").isEnabled());
				press(confirm, CONFIRMATION);
				seen.add("confirmed: OK enabled " + button(confirm, "OK").isEnabled());
				press(confirm, "OK");
			});
			// Trial is ticked first, then non-commercial is confirmed. The recorded result shows
			// the trial tick cleared and OK enabled.
			press(shell, TRIAL);
			press(shell, NON_COMMERCIAL);
			seen.add("trial " + button(shell, TRIAL).getSelection() + ", OK enabled " + ok.isEnabled());

			// setSelection ticks trial directly, bypassing the exclusion. With both modes ticked,
			// OK must keep the dialog open.
			button(shell, TRIAL).setSelection(true);
			press(shell, "OK");
			seen.add("both ticked: open " + !shell.isDisposed());
			// Clearing trial leaves only non-commercial, so OK closes the dialog with that mode.
			button(shell, TRIAL).setSelection(false);
			press(shell, "OK");
		});

		assertEquals(Window.OK, dialog.open());
		assertEquals(SelectLicenseModeDialog.LicenseModes.NONCOMMERCIAL, dialog.getLicenseMode());
		assertEquals(List.of("none ticked: OK enabled false", "open true", "cancelled: non-commercial false",
				"unconfirmed: OK enabled false", "confirmed: OK enabled true", "trial false, OK enabled true",
				"both ticked: open true"), seen);
	}
}
