package t3.common.lic.example;

import org.eclipse.swt.widgets.Display;

import t3.common.lic.LicenseManager;

/**
 * Example: plays the part of the desktop tool that owns the licence.
 * Run it with "mvn -B test-compile exec:java" (under "xvfb-run -a" without a
 * screen).
 */
public class OwningToolExample {

	public static void main(String[] args) {
		Display display = new Display();
		LicenseManager licenseManager = LicenseManager.getInstance();
		// Run from the test classes rather than a signed jar, so the check is expected to be
		// refused. That is printed rather than thrown.
		licenseManager.initialize(OwningToolExample.class, true);
		try {
			licenseManager.verifyLicense(display);
		} catch (SecurityException ex) {
			System.out.println("License check refused: " + ex.getMessage());
		}
		System.out.println("License status: " + licenseManager.getLicenseStatus().getDescription());

		// opens the licence management window, then the "Get new license... / Exit" message
		licenseManager.handleExpiredLicense(display, false);
		// Only reached after both dialogs have closed.
		display.dispose();
	}
}
