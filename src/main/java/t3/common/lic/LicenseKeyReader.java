package t3.common.lic;

import java.security.PublicKey;

import org.pmw.tinylog.Logger;

/**
 * Reads/Parses and verifies a license key string.
 */
class LicenseKeyReader
{
	private String licenseKey = null;	//contents of the license key.
	private SignedStringContainer licenseContainer; //processed license encoding.

	/**
	 * Creates a new, empty license key reader.
	 */
	public LicenseKeyReader() 
	{
	}


	/**
	 * Extracts the license key from the given license document.
	 * @param licenseDocument document containing the license key.
	 */
	public void read(String licenseDocument)
	{
		// Only stores the key text. Nothing is parsed or checked until verify() runs.
		this.licenseKey = RegisteredLicenseDocumentFormatter.extractLicenseKey(licenseDocument);
	}


	/**
	 * Verifies the read license key string.
	 * @param publicKey Public Key to verify the signing.
	 * @return true on valid key infrastructure.
	 */
	public boolean verify(PublicKey publicKey)
	{
		// Without a read key or a public key there is nothing to check, so this fails without
		// touching the stored container.
		if (null != this.licenseKey && null != publicKey)
		{
			try
			{
			
				// A parse failure surfaces as IllegalArgumentException and is reported as a failed
				// verification, not rethrown.
				this.licenseContainer = SignedStringContainer.fromSignedString(
						this.licenseKey, publicKey);
			}
			catch (IllegalArgumentException ex)
			{
				Logger.error(ex, "License key verification failed");
				return false;
			}
			return this.licenseContainer.isVerified();
		}
		
		return false;
	}


	/**
	 * @return true if a license key has been read and verified.
	 */
	public boolean isVerified()
	{
		if (null == this.licenseContainer)
		{
			return false;
		}
		
		return this.licenseContainer.isVerified();
	}


	/**
	 * Retrieves the actual license payload
	 * @return the registered license contained in the key.
	 */
	public RegisteredLicense getLicenseDetails()
	{
		if (null != this.licenseContainer)
		{
			if (this.licenseContainer.isVerified())
			{
				RegisteredLicense license = RegisteredLicense.fromString(
					this.licenseContainer.getContent());
				
				if (null == license)
				{	//was not in the correct format.
					return null;
				}
				
				// Attaches the exact key string this license was decoded from.
				license.setLicenseKey(this.licenseKey);
				return license;
			}
		}
		
		return null;
	}

}
