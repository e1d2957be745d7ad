package t3.common.lic;

/**
 * Container for license related information in the context of a LicenseManager.
 *
 */

public class LicenseStatus
{
    /**
     * Kind of license currently in use; NONE means no license.
     */
    public enum LicenseTypes {NONE, TRIAL, REGISTERED, NON_COMMERCIAL};


    /**
     * False after construction and after every reset().
     */
    private boolean active;

    private String description;

    private RegisteredLicense registeredLicense;
    private TrialLicense trialLicense;
    private NonCommercialLicense nonCommercialLicense;

    /**
     * reset() restores NONE, so callers such as setNotificationArea() can compare the type without
     * a null check.
     */
    private LicenseTypes licenseType = LicenseTypes.NONE;

    LicenseStatus()
    {
        reset();
    }

    /**
     * Clears all three license references so a new verification never sees a license left from the
     * previous one.
     */
    void reset()
    {
        this.setActive(false);
        this.setDescription("Not active");
        licenseType = LicenseTypes.NONE;
        registeredLicense = null;
        trialLicense = null;
        nonCommercialLicense = null;
    }


    /**
     * @return the registeredLicense
     */
    public RegisteredLicense getRegisteredLicense() {
        return registeredLicense;
    }

    /**
     * @param registeredLicense the registeredLicense to set
     */
    void setRegisteredLicense(RegisteredLicense registeredLicense) {
        this.registeredLicense = registeredLicense;
    }


    /**
     * @return the trialLicense
     */
    public TrialLicense getTrialLicense() {
        return trialLicense;
    }

    /**
     * @param trialLicense the trialLicense to set
     */
    void setTrialLicense(TrialLicense trialLicense) {
        this.trialLicense = trialLicense;
    }

    /**
     * Returns the non commercial license (if there is one).
     * @return the non commercial license or null.
     */
    public NonCommercialLicense getNonCommercialLicense()
    {
        return this.nonCommercialLicense;
    }

    public void setNonCommercialLicense(NonCommercialLicense license)
    {
        this.nonCommercialLicense = license;
    }


    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @param description the description to set
     */
    void setDescription(String description) {
        this.description = description;
    }


    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }


    /**
     * @return Type of the license.
     */
    public LicenseTypes getLicenseType() {
        return this.licenseType;
    }

    /**
     * @param type Type of the license.
     */
    void setLicenseType(LicenseTypes type) {
        this.licenseType = type;
    }
}
