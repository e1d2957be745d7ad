/*
 * Tests the registered-license path. A pipe-separated license string is parsed into a
 * RegisteredLicense and signed with SHA256withRSA into a key: base64 content, a backslash, then a
 * base64 signature. The key is wrapped into a printable document and read back by
 * LicenseKeyReader, which must verify it against the matching public key before it gives any
 * details. Further tests check parsing of each string version, and that RegisteredLicenseManager
 * keeps the key under "license" in the class's preferences node and removes it on delete.
 */
package t3.common.lic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import t3.common.lic.io.PreferencesStore;
import t3.utils.jar.Metadata;

class RegisteredLicenseTest {

	/**
	 * A version-1 license with software ID 7, quantity 5 and time-bomb mode true; the last two
	 * names become the holder "Acme [Jane Doe]".
	 */
	private static final String LICENSE_V1 = "v1|7|5|true|id-1|01.02.2026|01.02.2027|notes|Jane Doe|Acme|_";

	@Test
	void documentPrintsTheKeyInMarkedLinesAndGivesItBack() {
		// The key is 120 base64 characters, a backslash and 80 more, 201 in all, so it spans
		// several 70-character lines.
		String key = "QUJD".repeat(30) + "\\" + "a2V5/+==".repeat(10);
		String document = RegisteredLicenseDocumentFormatter.prettyPrint(RegisteredLicense.fromString(LICENSE_V1), key);

		assertTrue(document.contains(" Customer Name: Jane Doe"), document);
		// The key sits between the first and last '#'. Joining its lines must give the key framed
		// by those marks, with nothing else inserted.
		String marked = document.substring(document.indexOf('#'), document.lastIndexOf('#') + 1);
		assertEquals("#" + key + "#", marked.replace(System.lineSeparator(), ""));
		for (String line : marked.split(System.lineSeparator())) {
			assertTrue(line.length() <= 70, line);
		}
		// With 203 marked characters, the first line must be filled to exactly 70, so breaks fall
		// at the limit and not earlier.
		assertTrue(marked.split(System.lineSeparator())[0].length() == 70);

		assertEquals(key, RegisteredLicenseDocumentFormatter.extractLicenseKey(document));
		// Extraction also works on loose text. Leading spaces, a CRLF and tab inside the key, and
		// trailing "~!?" must all be dropped.
		assertEquals(key, RegisteredLicenseDocumentFormatter.extractLicenseKey(
				" " + key.substring(0, 50) + "\r\n\t" + key.substring(50) + " ~!?"));
	}

	@Test
	void signedKeyGivesItsLicenseWhileATamperedMalformedOrForeignOneDoesNot() throws Exception {
		// A fresh RSA pair is made each run. The key is signed with its private half, so only this
		// public key should verify it.
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String key = sign(LICENSE_V1, keyPair.getPrivate());

		LicenseKeyReader reader = new LicenseKeyReader();
		// A null license still yields a document, and the reader is given the whole document
		// rather than the bare key.
		reader.read(RegisteredLicenseDocumentFormatter.prettyPrint(null, key));
		assertTrue(reader.verify(keyPair.getPublic()));
		RegisteredLicense license = reader.getLicenseDetails();
		assertEquals(7, license.getSoftwareID());
		assertEquals(5, license.getQuantity());
		assertTrue(license.isTimeBombMode());
		assertEquals("Acme [Jane Doe]", license.getLicenseHolder());
		assertEquals(key, license.getLicenseKey());

		// The signature part starts at the backslash and includes it. Putting it behind re-encoded
		// content with quantity 500 keeps the format but not the signed bytes.
		String signature = key.substring(key.indexOf('\\'));
		String tampered = BaseEncoding.base64().encode(LICENSE_V1.replace("|5|", "|500|").getBytes(StandardCharsets.UTF_8))
				+ signature;
		// Three keys must be refused: changed content under the old signature, base64 with no
		// separator or signature, and the real key with its separator doubled. Each must fail and
		// clear the details, even though the reader held a verified license just before.
		for (String refused : new String[] { tampered, "bm8gc2lnbmF0dXJl", key.replace("\\", "\\\\") }) {
			reader.read(refused);
			assertFalse(reader.verify(keyPair.getPublic()), refused);
			assertNull(reader.getLicenseDetails());
		}

		reader.read(key);
		// A foreign public key fails, yet the right key still passes afterwards, so a failed
		// verify leaves the reader usable.
		assertFalse(reader.verify(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic()));
		assertTrue(reader.verify(keyPair.getPublic()));
	}

	/**
	 * Builds a key the tests accept: SHA256withRSA over the UTF-8 bytes, then base64 content, a
	 * backslash and a base64 signature.
	 */
	private static String sign(String content, PrivateKey privateKey) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		signature.update(bytes);
		return BaseEncoding.base64().encode(bytes) + "\\" + BaseEncoding.base64().encode(signature.sign());
	}

	@Test
	void licenseStringsOfEachVersionAreReadAndMalformedOnesRefused() {
		// An unversioned string is read with the quantity third and the time-bomb flag fourth. The
		// holder is the sixth field with the fifth in brackets, and validity ends at the eighth.
		RegisteredLicense v0 = RegisteredLicense.fromString("7|0|3|true|Jane|Acme|01.01.2026|31.12.2026|01.01.2000 00:00:00");
		assertEquals(3, v0.getQuantity());
		assertTrue(v0.isTimeBombMode());
		assertEquals("Acme [Jane]", v0.getLicenseHolder());
		assertEquals("31.12.2026", v0.getDateFormatter().format(v0.getValidUntil()));

		RegisteredLicense v1 = RegisteredLicense.fromString(LICENSE_V1);
		assertEquals(LICENSE_V1, v1.toString());
		// "sl" in the quantity place marks a volume license.
		assertTrue(RegisteredLicense.fromString("v1|7|sl|false|id|01.01.2026|31.12.2026||a|b|_").isVolumeLicensed());

		// Version 2 uses "vl" and "tb" as flags, carries a support date after the two validity
		// dates, and uses its single holder field as it stands.
		String licenseV2 = "v2|7|vl|tb|id|01.01.2026|31.12.2026|30.06.2027|n|Holder Ltd|_";
		RegisteredLicense v2 = RegisteredLicense.fromString(licenseV2);
		assertEquals(licenseV2, v2.toString());
		assertTrue(v2.isVolumeLicensed());
		assertTrue(v2.isTimeBombMode());
		assertEquals("Holder Ltd", v2.getLicenseHolder());
		assertEquals("30.06.2027", v2.getDateFormatter().format(v2.getSupportUntil()));

		// Each string here must give null rather than an exception: a non-numeric quantity, an
		// ISO-style date, too few fields, the unknown "v3", and a version-0 string cut after its
		// start date.
		for (String malformed : new String[] { "v1|7|many|true|id|01.01.2026|31.12.2026||a|b|_",
				"v1|7|5|true|id|2026-01-01|31.12.2026||a|b|_", "v1|7|5|true|_", "v3|7|5|true|id|01.01.2026|31.12.2026||a|b|_",
				"7|0|3|true|Jane|Acme|01.01.2026" }) {
			assertNull(RegisteredLicense.fromString(malformed), malformed);
		}
	}

	@Test
	void storedKeyIsKeptInThePreferencesAndRefusedWithoutTheGenuineCertificate() throws Exception {
		RegisteredLicenseManager manager = new RegisteredLicenseManager(RegisteredLicenseTest.class, new Metadata());
		// The throwaway pair makes a well-formed key that is not signed for the certificate the
		// manager checks against.
		String key = sign(LICENSE_V1, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		Preferences preferences = PreferencesStore.getPreferencesNode(RegisteredLicenseTest.class);

		manager.saveLicenseKey(key);
		assertEquals(key, preferences.get("license", null));
		// For such a stored key, verifyLicense gives null while decodeLicenseKey throws
		// SecurityException.
		assertNull(manager.verifyLicense());
		assertThrows(SecurityException.class, () -> manager.decodeLicenseKey(key));

		manager.deleteLicense();
		assertNull(preferences.get("license", null));
	}
}
