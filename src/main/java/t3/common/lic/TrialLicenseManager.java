package t3.common.lic;

import org.joda.time.DateTime;

import t3.utils.jar.Metadata;

class TrialLicenseManager extends StoredLicenseManager<TrialLicense> {

    public TrialLicenseManager(Class owner, Metadata ownerMetadata) {
        super(owner, ownerMetadata, "TRIAL", TrialLicense::fromString);
    }

    /**
     * Starts a trial now and saves it. The issue date is taken in whole
     * seconds, as its stored form keeps it.
     */
    public void installNewLicense() {
        install(new TrialLicense(DateTime.now().withMillisOfSecond(0).toDate()));
    }
}
