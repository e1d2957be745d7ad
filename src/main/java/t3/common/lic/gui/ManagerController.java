/*
 * Connects LicenseManagerWindow to the license managers: setGui registers this object as the
 * window's callbacks, and both manager setters must be called before the user acts. Import and
 * delete each change the stored key, re-verify through the main manager, then push the resulting
 * status back to the window.
 */
package t3.common.lic.gui;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.lic.LicenseManager;
import t3.common.lic.RegisteredLicense;
import t3.common.lic.RegisteredLicenseDocumentFormatter;
import t3.common.lic.RegisteredLicenseManager;

public class ManagerController implements ControllerCallbacks {
	private LicenseManagerWindow gui;
	
	private RegisteredLicenseManager registeredLicenseManager;
	private LicenseManager mainLicenseManager;

	public void setGui(LicenseManagerWindow gui)
	{
		this.gui = gui;
		
		gui.registerCallbacks(this);
	}
	
	@Override
	public void importNewLicenseDocument(String licenseDocument) 
	{
		String licenseKey = null;
		RegisteredLicense details = null; 
		
		try {
			licenseKey = RegisteredLicenseDocumentFormatter.extractLicenseKey(licenseDocument);
			details = registeredLicenseManager.decodeLicenseKey(licenseKey);
			if(null == details) {
				// A key that decodes to null takes the same error path as a decoding failure, so
				// it is never saved.
				throw new SecurityException();
			}
			
			registeredLicenseManager.saveLicenseKey(licenseKey);
			mainLicenseManager.verifyLicense(Display.getDefault());
		}
		catch(SecurityException e) {
			Logger.error(e, "import of the registered license failed");
			gui.showError("License import has failed (Code 9).");

		}
		
		// Runs after success and after failure, so the window always shows the current status.
		gui.updateLicenseStatus(mainLicenseManager.getLicenseStatus());
	}

	@Override
	public void deleteLicenseKey() 
	{
		registeredLicenseManager.deleteLicense();
		mainLicenseManager.verifyLicense(Display.getDefault());
		gui.updateLicenseStatus(mainLicenseManager.getLicenseStatus());
	}

	public void setLicenseManager(LicenseManager mainLicenseManager)
	{
		this.mainLicenseManager = mainLicenseManager;
	}
	
	public void setRegisteredLicenseManager(RegisteredLicenseManager registeredLicenseManager)
	{
		this.registeredLicenseManager = registeredLicenseManager;
	}

}
