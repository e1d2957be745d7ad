package t3.common.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.joda.time.DateTime;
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

	private static Metadata version(int major, int minor) {
		Metadata metadata = new Metadata();
		metadata.setSoftwareId(3);
		metadata.setMajorVersion(major);
		metadata.setMinorVersion(minor);
		return metadata;
	}

	@Test
	void nonCommercialLicenseIsKeptInEveryStoreForItsVersionOnly() throws Exception {
		new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 2)).installNewLicense();
		Preferences preferences = PreferencesStore.getPreferencesNode(NonCommercialOwner.class);
		preferences.clear();

		NonCommercialLicense license = new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 2)).getLicense();
		assertNotNull(license);
		assertEquals(0, license.getDaysUsed());
		assertEquals(1, preferences.keys().length);
		assertNull(new NonCommercialLicenseManager(NonCommercialOwner.class, version(4, 3)).getLicense());
	}

	@Test
	void trialIsReadBackAndAnExpiredOneIsNeverRenewed() {
		TrialLicenseManager first = new TrialLicenseManager(TrialOwner.class, version(1, 0));
		first.installNewLicense();
		TrialLicense trial = new TrialLicenseManager(TrialOwner.class, version(1, 0)).getLicense();
		assertEquals(first.getLicense().getExpirationDate(), trial.getExpirationDate());
		assertFalse(trial.isExpired());
		assertEquals(13, trial.getDaysRemaining());

		new TrialLicenseManager(ExpiredTrialOwner.class, version(1, 0))
				.install(new TrialLicense(new DateTime().minusDays(20).withMillisOfSecond(0).toDate()));
		TrialLicense expired = new TrialLicenseManager(ExpiredTrialOwner.class, version(1, 0)).getLicense();
		assertTrue(expired.isExpired());
		assertEquals(new DateTime().minusDays(6).withMillisOfSecond(0).toDate().getTime(),
				expired.getExpirationDate().getTime(), 2000);
	}

	@Test
	void trialEndsAfterFourteenDaysAndCountsWholeDays() {
		TrialLicense lastDay = new TrialLicense(new DateTime().minusDays(14).plusHours(1).toDate());
		assertFalse(lastDay.isExpired());
		assertEquals(0, lastDay.getDaysRemaining());
		assertTrue(new TrialLicense(new DateTime().minusDays(14).toDate()).isExpired());

		assertEquals("trial|01.02.2026 10:30:00",
				TrialLicense.fromString("trial|01.02.2026 10:30:00").toString());
		assertNull(TrialLicense.fromString("nc|01.02.2026 10:30:00"));
		assertNull(TrialLicense.fromString("trial|tomorrow"));
	}
}
