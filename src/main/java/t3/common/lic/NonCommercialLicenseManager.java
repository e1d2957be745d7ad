/*
 * Manages non-commercial licenses through the StoredLicenseManager base, passing it the "NC"
 * identifier and NonCommercialLicense.fromString as the parser, and can install a fresh license
 * whose issue date is the current time.
 */
package t3.common.lic;

import java.util.Date;

import t3.utils.jar.Metadata;

class NonCommercialLicenseManager extends StoredLicenseManager<NonCommercialLicense> {

    public NonCommercialLicenseManager(Class owner, Metadata ownerMetadata) {
        super(owner, ownerMetadata, "NC", NonCommercialLicense::fromString);
    }

    public void installNewLicense() {
        NonCommercialLicense nonCommercialLicense = new NonCommercialLicense();
        // The issue date is taken when this method runs, so each installed license records the
        // moment of installation.
        nonCommercialLicense.setIssueDate(new Date());
        install(nonCommercialLicense);
    }
}
