/*
 * Operations the license window hands to its controller when the user acts.
 */
package t3.common.lic.gui;

interface ControllerCallbacks {
	void importNewLicenseDocument(String licenseDocument);
	void deleteLicenseKey();
}
