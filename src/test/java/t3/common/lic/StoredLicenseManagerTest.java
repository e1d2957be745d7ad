/*
 * Tests the non-commercial and trial license managers. Each is bound to an owner class and a
 * software version, and stores a license that fresh manager instances must read back. The empty
 * owner classes keep each test's stored licenses apart. TrialLicense is also checked on its own:
 * its fourteen-day term, whole-day counting and string form.
 */
package t3.common.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import t3.common.lic.io.PreferencesStore;
import t3.utils.jar.Metadata;

class StoredLicenseManagerTest {

	/** Owners of their own stored licences. */
	static class NonCommercialOwner {
	}

	static class TrialOwner {
	}

	static class ExpiredTrialOwner {
	}

	/**
	 * Metadata for software ID 3 at the given version; the non-commercial test relies on it to
	 * tell 4.2 from 4.3.
	 */
	private static Metadata version(int major, int minor) {
		Metadata metadata = new Metadata();
		metadata.setSoftwareId(3);
		metadata.setMajorVersion(major);
		metadata.setMinorVersion(minor);
		return metadata;
	}

	/** The time the given days and hours ago, in whole seconds. */
	private static Date ago(int days, int hours) {
		long millis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hours);
		// Milliseconds are dropped, so 12:00:00.750 becomes 12:00:00.000, matching the
		// seconds-only dates of the trial string form.
		return new Date(millis / 1000 * 1000);
	}

	@Test
	void nonCommercialLicenseIsKeptInEveryStoreForItsVersionOnly() throws Exception {
		new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 2)).installNewLicense();
		Preferences preferences = PreferencesStore.getPreferencesNode(NonCommercialOwner.class);
		// After install the preferences node is cleared, so the manager below must find the
		// license elsewhere. After that read, the node holds exactly one key again.
		preferences.clear();

		NonCommercialLicense license = new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 2)).getLicense();
		assertNotNull(license);
		assertEquals(0, license.getDaysUsed());
		assertEquals(1, preferences.keys().length);
		// The same owner at version 4.3 finds nothing, because the license was installed for 4.2.
		assertNull(new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 3)).getLicense());
	}

	@Test
	void trialIsReadBackAndAnExpiredOneIsNeverRenewed() {
		TrialLicenseManager first = new TrialLicenseManager(TrialOwner.class, version(1, 0));
		first.installNewLicense();
		TrialLicense trial = new TrialLicenseManager(TrialOwner.class, version(1, 0)).getLicense();
		assertEquals(first.getLicense().getExpirationDate(), trial.getExpirationDate());
		assertFalse(trial.isExpired());
		// A just-installed trial has slightly under fourteen days left, and only whole days count,
		// giving 13.
		assertEquals(13, trial.getDaysRemaining());

		new TrialLicenseManager(ExpiredTrialOwner.class, version(1, 0))
				.install(new TrialLicense(ago(20, 0)));
		TrialLicense expired = new TrialLicenseManager(ExpiredTrialOwner.class, version(1, 0)).getLicense();
		assertTrue(expired.isExpired());
		// The expiration is the start plus fourteen days, 20 - 14 = 6 days ago within two seconds.
		// Reading the trial back does not renew it.
		assertEquals(ago(6, 0).getTime(), expired.getExpirationDate().getTime(), 2000);
	}

	@Test
	void trialEndsAfterFourteenDaysAndCountsWholeDays() {
		// At 13 days 23 hours the trial is still valid with 0 whole days left; at exactly 14 days
		// it has expired.
		TrialLicense lastDay = new TrialLicense(ago(13, 23));
		assertFalse(lastDay.isExpired());
		assertEquals(0, lastDay.getDaysRemaining());
		assertTrue(new TrialLicense(ago(14, 0)).isExpired());

		// The string form is "trial" and a dd.MM.yyyy HH:mm:ss date. Another prefix or an
		// unparsable date gives null.
		assertEquals("trial|01.02.2026 10:30:00",
				TrialLicense.fromString("trial|01.02.2026 10:30:00").toString());
		assertNull(TrialLicense.fromString("nc|01.02.2026 10:30:00"));
		assertNull(TrialLicense.fromString("trial|tomorrow"));
	}
}
