/*
 * Drives the shared LicenseManager through its real SWT windows. GuiRobot queues handlers that
 * find each dialog by title, record its texts and press its buttons, and exitStatusOf catches
 * System.exit so the exit status can be asserted. The tests share one manager instance and one
 * Display, so each sets or resets the license status it needs before acting. Other tests cover the
 * metadata read from a jar's manifest, the early access check, and the warnings a NotificationBar
 * shows near the end of a trial or a time-limited license.
 */
package t3.common.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.common.lic.GuiRobot.exitStatusOf;
import static t3.common.lic.GuiRobot.press;
import static t3.common.lic.GuiRobot.texts;
import static t3.common.lic.GuiRobot.whenShellOpens;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.common.lic.io.PreferencesStore;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.jar.Metadata;

class LicenseManagerTest {

	/** Loaded from a jar that a test writes. */
	public static class ManifestOwner {
	}

	/**
	 * One instance is shared by every test, so each test sets up the status and owner it depends
	 * on.
	 */
	private final LicenseManager manager = LicenseManager.getInstance();
	private final Display display = Display.getDefault();

	@Test
	void startupCheckIsRefusedWithoutTheGenuineCertificate() {
		// Loaded from the test classes, the owner still gets metadata with software id 0 and a
		// build time, but both license checks are refused with the same message and the status
		// stays inactive.
		manager.initialize(LicenseManagerTest.class, true);
		assertEquals(0, manager.getOwnerMetadata().getSoftwareId());
		assertNotNull(manager.getOwnerMetadata().getBuildTime());

		SecurityException refusal = assertThrows(SecurityException.class, () -> manager.verifyLicense(display));
		assertEquals("Integrity verification has failed.", refusal.getMessage());
		assertEquals("Not active", manager.getLicenseStatus().getDescription());
		assertFalse(manager.getLicenseStatus().isActive());
		assertEquals("Integrity verification has failed.",
				assertThrows(SecurityException.class, manager::verifyIntegrity).getMessage());
	}

	@Test
	void initializeReadsTheOwnersJarManifest(@TempDir Path dir) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Build-Time", "2026-11-30T12:00:00Z");
		attributes.putValue("Software-Id", "7");
		attributes.putValue("Version-Major", "4");
		attributes.putValue("Version-Minor", "2");
		manager.initialize(ownerInJar(dir.resolve("tool.jar"), manifest));
		Metadata metadata = manager.getOwnerMetadata();
		assertEquals(new DateTime("2026-11-30T12:00:00Z").toDate(), metadata.getBuildTime());
		assertEquals(7, metadata.getSoftwareId());
		assertEquals(4, metadata.getMajorVersion());
		assertEquals(2, metadata.getMinorVersion());

		// Without Software-Id, JarReader.getAttribute throws an IOException, and initialize then
		// leaves the owner metadata null instead of keeping the earlier values.
		attributes.remove(new Attributes.Name("Software-Id"));
		manager.initialize(ownerInJar(dir.resolve("incomplete.jar"), manifest));
		assertNull(manager.getOwnerMetadata());
	}

	/**
	 * Copies the compiled ManifestOwner into a new jar with the given manifest and loads it
	 * through a class loader with no parent, so the class is defined from that jar and its code
	 * source points at it.
	 */
	private static Class<?> ownerInJar(Path jar, Manifest manifest) throws Exception {
		String name = ManifestOwner.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
				InputStream in = ManifestOwner.class.getResourceAsStream("/" + name)) {
			out.putNextEntry(new JarEntry(name));
			in.transferTo(out);
		}
		return new URLClassLoader(new URL[] { jar.toUri().toURL() }, null).loadClass(ManifestOwner.class.getName());
	}

	@Test
	void managerWindowRefusesImportAndDeletesTheKeyAfterAsking() {
		manager.initialize(LicenseManagerTest.class);
		RegisteredLicenseManager registered = new RegisteredLicenseManager(LicenseManagerTest.class, null);
		// Stores a key so that deleting has something to remove; the last assertion checks that
		// the preference is gone afterwards.
		registered.saveLicenseKey("c3RvcmVk\\a2V5");
		LicenseStatus status = manager.getLicenseStatus();
		status.setLicenseType(LicenseStatus.LicenseTypes.REGISTERED);
		status.setRegisteredLicense(RegisteredLicense.fromString("v1|1|5|false|id|01.01.2026|01.01.2027||Jane|Acme|_"));
		status.setDescription("Active");

		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(new Object[] { "#bmV3\\a2V5#" }, new Transfer[] { TextTransfer.getInstance() });
		List<String> seen = new ArrayList<>();
		// Each handler is queued before pressing the button that opens the next modal dialog,
		// because press blocks in that dialog's event loop until it closes. The list seen
		// therefore fills in this order: the window, the import dialog after Paste, the error, and
		// the refusal message.
		whenShellOpens("License Management", window -> {
			seen.add(texts(window));
			whenShellOpens("Import new license", dialog -> {
				whenShellOpens("Error", error -> {
					seen.add(texts(error));
					press(error, "OK");
				});
				press(dialog, "Paste");
				seen.add(texts(dialog));
				press(dialog, "OK");
			});
			press(window, "Import new license");
			whenShellOpens("Delete current license", confirm -> press(confirm, "OK"));
			// after deleting, the licence is checked again: refused here
			seen.add(assertThrows(SecurityException.class, () -> press(window, "Delete current license")).getMessage());
			press(window, "OK");
		});
		// Opening the window blocks until the queued handlers press OK, and only then is the
		// clipboard released.
		manager.openManagerDialog(null);
		clipboard.dispose();

		assertEquals(4, seen.size(), seen.toString());
		assertTrue(seen.get(0).contains("Customer name:\nJane\n"), seen.get(0));
		assertTrue(seen.get(1).contains("#bmV3\\a2V5#"), seen.get(1));
		assertTrue(seen.get(2).contains("License import has failed (Code 9)."), seen.get(2));
		assertEquals("Integrity verification has failed.", seen.get(3));
		assertNull(PreferencesStore.getPreferencesNode(LicenseManagerTest.class).get("license", null));
	}

	@Test
	void inactiveLicenseOpensTheWindowThenTheMessageAndExitsOnlyWhenAsked() {
		manager.initialize(LicenseManagerTest.class);
		manager.getLicenseStatus().reset();
		// Both runs show the manager window and then the message. Pressing Exit calls
		// System.exit(1) only when exitOnExpiredLicense is true, so the status is 1 in the second
		// run and null in the first.
		for (boolean exitOnExpiredLicense : new boolean[] { false, true }) {
			List<String> seen = new ArrayList<>();
			whenShellOpens("License Management", window -> {
				seen.add(texts(window));
				press(window, "OK");
				whenShellOpens("License Management", message -> {
					seen.add(texts(message));
					press(message, "Exit");
				});
			});
			Integer exitStatus = exitStatusOf(() -> manager.handleExpiredLicense(display, exitOnExpiredLicense));

			assertEquals(2, seen.size(), seen.toString());
			assertTrue(seen.get(0).contains("Import new license"), seen.get(0));
			assertTrue(seen.get(1).contains("Get new license..."), seen.get(1));
			assertEquals(exitOnExpiredLicense ? Integer.valueOf(1) : null, exitStatus);
			// later windows of the tool get no disposed default image
			for (Image image : Window.getDefaultImages()) {
				assertFalse(image.isDisposed());
			}
		}
	}

	@Test
	void previewRunsUntilItsDateOnceAcceptedAndExitsAfterIt() {
		List<String> seen = new ArrayList<>();
		whenShellOpens("Early Access Program", notice -> {
			seen.add(texts(notice));
			press(notice, "Accept");
		});
		// A date three days ahead lets the tool run without an exit once the notice is accepted;
		// Date(0) is long past, so pressing Exit on the expiry notice ends with status 1.
		assertNull(exitStatusOf(() -> manager.allowPreviewUntil(display, new DateTime().plusDays(3).toDate())));

		whenShellOpens("has expired", notice -> {
			seen.add(texts(notice));
			press(notice, "Exit");
		});
		assertEquals(Integer.valueOf(1), exitStatusOf(() -> manager.allowPreviewUntil(display, new Date(0))));

		assertEquals(2, seen.size(), seen.toString());
		assertTrue(seen.get(0).contains("This EAP release will expire on:"), seen.get(0));
		assertTrue(seen.get(1).contains("This preview release has expired"), seen.get(1));
	}

	@Test
	void notificationBarWarnsOfATrialOrLicenseAboutToEnd() {
		Shell shell = new Shell(display);
		NotificationBar bar = new NotificationBar(shell, SWT.NONE);
		Link link = (Link) bar.getChildren()[0];
		LicenseStatus status = manager.getLicenseStatus();

		status.reset();
		status.setLicenseType(LicenseStatus.LicenseTypes.TRIAL);
		// A 14-day trial issued 239 hours ago has 336 - 239 = 97 hours left, which
		// TrialLicense.getDaysRemaining truncates to 4 whole days, the number the message must
		// show.
		status.setTrialLicense(new TrialLicense(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(239))));
		manager.setNotificationArea(bar);
		// The bar's text is awaited by running the event loop, for at most 10 s.
		GuiRobot.runUntil(() -> !link.getText().isEmpty());
		assertTrue(link.getText().startsWith("Your trial license will expire in 4 days. Please visit <a href="), link.getText());
		assertEquals(display.getSystemColor(SWT.COLOR_RED), link.getForeground());

		RegisteredLicense registeredLicense = new RegisteredLicense();
		// A time-bomb license valid for ten more days gets the same kind of warning; waiting for
		// text starting with "Your license" skips the trial message still shown.
		registeredLicense.setTimeBombMode(true);
		registeredLicense.setValidUntil(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10)));
		status.reset();
		status.setLicenseType(LicenseStatus.LicenseTypes.REGISTERED);
		status.setRegisteredLicense(registeredLicense);
		status.setActive(true);
		manager.setNotificationArea(bar);
		GuiRobot.runUntil(() -> link.getText().startsWith("Your license"));
		assertTrue(link.getText().startsWith("Your license will expire in 10 days. Please visit"), link.getText());

		// The bar is detached from the shared manager before its shell is disposed.
		manager.setNotificationArea(null);
		shell.dispose();
	}
}
