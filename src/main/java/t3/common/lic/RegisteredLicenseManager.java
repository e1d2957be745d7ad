/*
 * Stores a license key in the owner's preferences node under "license" and verifies keys against a
 * bundled certificate. decodeLicenseKey loads an X.509 certificate from the classpath and compares
 * the SHA-1 digest of its encoding with a fixed byte array. Only on a match does it hand the
 * certificate's public key to LicenseKeyReader, which reads and verifies the key and supplies the
 * parsed license. verifyLicense runs the stored key through decodeLicenseKey and turns a
 * SecurityException into a logged null. Saving and deleting both write the change and flush it at
 * once.
 */
package t3.common.lic;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.pmw.tinylog.Logger;

import t3.common.lic.io.PreferencesStore;
import t3.utils.jar.Metadata;

public class RegisteredLicenseManager {
    private Class owner;

    private Metadata ownerMetadata;

    /**
     * The 20-byte SHA-1 value that the bundled certificate's encoding must hash to before its
     * public key is used.
     */
    private final byte[] t3LicensingDigest = new byte[]{0x77, (byte) 0xb7, (byte) 0xec, (byte) 0xc1, 0x6e, (byte) 0x8f, (byte) 0xfb, (byte) 0xad, 0x66, 0x7f, (byte) 0xdf, 0x1e, 0x7a, (byte) 0xb2, (byte) 0xb3, (byte) 0xbd, 0x02, (byte) 0xb0, (byte) 0x83, (byte) 0x98};


    public RegisteredLicenseManager(Class owner, Metadata metadata) {
        this.owner = owner;
        this.ownerMetadata = metadata;
    }

    /*
        decodes the stored license key and returns its parsed representation,
        or null if no key is stored or it can't be decoded.
     */
    public RegisteredLicense verifyLicense() {
        Preferences preferences = PreferencesStore.getPreferencesNode(owner);
        // An absent entry returns null without logging or decoding.
        String registeredLicenseKey = preferences.get("license", null);
        if (null == registeredLicenseKey) {
            return null;
        }

        RegisteredLicense registeredLicense = null;
        try {
            // Only SecurityException is caught; any other runtime failure from decoding reaches
            // the caller.
            registeredLicense = decodeLicenseKey(registeredLicenseKey);
        }
        catch (SecurityException se) {
            Logger.error(se, "Previously stored license key can't be decoded");
        }

        return registeredLicense;
    }

    public RegisteredLicense decodeLicenseKey(String licenseKey) throws SecurityException {
        /*
            load the public certificate
         */
        PublicKey publicKey = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream iStream = this.getClass().getResourceAsStream("/t3/common/lic/licensing_public.cer");

            // A missing resource skips this block, leaving publicKey null so the check after it
            // throws.
            if (null != iStream) {
                X509Certificate certificate = null;
                try {
                    certificate = (X509Certificate) certificateFactory.generateCertificate(iStream);
                }
                finally {
                    // The stream is closed even when certificate parsing throws; a failure to
                    // close is only logged.
                    try {
                        iStream.close();
                    } catch (IOException e) {
                        Logger.error(e,"Failed to find or load 3t certificate.");
                    }
                }

                /*
                    verify that we're using the genuine certificate
                 */
                byte[] digest = null;
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(certificate.getEncoded());
                    digest = md.digest();
                } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
                    Logger.error(e,"Failed to hash the certificate.");
                }

                // Arrays.equals returns false for a null digest, so a failed hash also ends in the
                // SecurityException.
                if (null == digest | !Arrays.equals(digest, t3LicensingDigest)) {
                    Logger.error("Failed to verify the integrity of the certificate.");
                    throw new SecurityException("License verification has failed.");
                }
                publicKey = certificate.getPublicKey();
            }
        } catch (CertificateException e) {
            Logger.error(e,"Failed to access the 3t certificate.");
            throw new SecurityException("License verification has failed.");
        }

        if (null == publicKey) {
            throw new SecurityException("Failed to load the 3T certificate.");
        }

        /*
            Verify the license key
         */
        LicenseKeyReader reader = new LicenseKeyReader();

        // The key must be read before verify is called, and the result is trusted only after
        // isVerified confirms it.
        reader.read(licenseKey);
        reader.verify(publicKey);

        if (!reader.isVerified()) {
            throw new SecurityException("License verification failed.");
        }

        return reader.getLicenseDetails();
    }

    public void saveLicenseKey(String licenseKey) {
        Preferences preferences = PreferencesStore.getPreferencesNode(owner);
        // Flushing pushes the new key to the backing store at once; a flush failure is only
        // logged, so the key may not survive a restart.
        preferences.put("license", licenseKey);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            Logger.error(e,"Failed to save the registered license");
        }
    }

    public void deleteLicense() {
        Preferences preferences = PreferencesStore.getPreferencesNode(owner);
        // Removing and flushing mirror saveLicenseKey, with the same logged-only flush failure.
        preferences.remove("license");
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            Logger.error(e,"failed to delete the registered license");
        }

        try {
            // With the entry removed, verifyLicense finds no key and returns null without
            // decoding; its result is discarded.
            verifyLicense();
        }
        catch (SecurityException se) {
            Logger.error(se,"Unexpected but not critical failure after deleting a license");
        }
    }
}
