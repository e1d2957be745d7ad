/*
 * Keeps one license per owner and version in every store that StoreFactory returns for the owner,
 * AES/CBC encrypted and Base64 encoded. The first getLicense call reads the first store that has
 * the key name, and each later call with a license writes it back to all stores, so a store that
 * lost it gets it again. install replaces the current license and writes it the same way. The key
 * name, the AES key and the IV all depend on the owner's metadata, so a changed version or
 * software id cannot read licenses saved under another.
 */
package t3.common.lic;

import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.common.lic.io.Store;
import t3.common.lic.io.StoreFactory;
import t3.utils.jar.Metadata;

/**
 * Keeps a license of the owner encrypted in every {@link Store} of the
 * {@link StoreFactory}, under a key name made of the license kind, the owner
 * and its version.
 *
 * @param <L> the license kind, stored as its toString() form.
 */
abstract class StoredLicenseManager<L> {

    private final Class owner;

    private final Metadata ownerMetadata;

    private final String keyPrefix;

    private final Function<String, L> parser;

    /**
     * Stays null until a load succeeds or a license is installed, so getLicense retries the stores
     * on each call while it is null.
     */
    private L currentLicense;

    /**
     * Both key arrays start equal and get the same change in the constructor, which keeps the save
     * and load keys identical.
     */
    private byte[] passEncryption = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

    private byte[] passDecryption = new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

    /**
     * @param keyPrefix license kind in the key name.
     * @param parser reads a license from its toString() form, null if malformed.
     */
    StoredLicenseManager(Class owner, Metadata ownerMetadata, String keyPrefix, Function<String, L> parser) {
        this.owner = owner;
        this.ownerMetadata = ownerMetadata;
        this.keyPrefix = keyPrefix;
        this.parser = parser;

        // The byte cast keeps only the low 8 bits of the software id.
        byte softwareId = (byte) ownerMetadata.getSoftwareId();
        // Example: version 2.3 gives index 23, and 23 % 16 = 7, so only byte 7 of each key gets
        // the software id added, wrapping within a byte.
        int index = 10 * ownerMetadata.getMajorVersion() + ownerMetadata.getMinorVersion();

        passDecryption[index % passDecryption.length] = (byte) ((passDecryption[index % passDecryption.length] + softwareId) % 256);
        passEncryption[index % passEncryption.length] = (byte) ((passEncryption[index % passEncryption.length] + softwareId) % 256);
    }

    private String generateUniqueKeyName() {
        // Example: prefix TRIAL, owner a.B and version 2.3 give "TRIAL/a.B/2/3", which is then MD5
        // hashed so the stored name does not show it.
        String keyName = String.format("%s/%s/%d/%d", keyPrefix, owner.getName(), ownerMetadata.getMajorVersion(), ownerMetadata.getMinorVersion());

        if (keyName == null) {
            keyName = keyPrefix;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            byte[] md5 = messageDigest.digest(keyName.getBytes());
            keyName = BaseEncoding.base64().encode(md5).toLowerCase();

            // Base64 may yield '+', '/' and '=' padding; each becomes '-', so the name has only
            // letters, digits, dots and hyphens.
            keyName = keyName.replaceAll("[^a-zA-Z0-9.-]", "-");
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the readable name from the format above is returned and used as the
            // key.
            Logger.error(e, "MD MD5 not found", new Object[0]);
        }

        return keyName;
    }

    public L getLicense() {
        if (null == currentLicense) {
            load();
        }
        if (null != currentLicense) {
            // The result of save is ignored; a failed write does not change what is returned.
            save(currentLicense);
        }
        return currentLicense;
    }

    /**
     * Makes the given license the current one and saves it.
     */
    protected void install(L newLicense) {
        currentLicense = newLicense;
        save(currentLicense);
    }

    /**
     * Returns true if at least one store wrote the license; a store that throws is logged and the
     * rest are still tried.
     */
    private boolean save(L license) {
        String encryptedLicense = encrypt(license);
        // encrypt returns null after logging a failure, and then nothing is written.
        if (null == encryptedLicense) {
            return false;
        }

        String uniqueKeyName = generateUniqueKeyName();
        List<Store> stores = StoreFactory.getInstances(owner);

        boolean success = false;
        for (Store store : stores) {
            try {
                store.write(uniqueKeyName, encryptedLicense);
                success = true;
            }
            catch (IOException e) {
                Logger.warn(e, "Warning: store.write failed on {0}", store.toString());
            }
        }
        return success;
    }

    private boolean load() {
        String uniqueKeyName = generateUniqueKeyName();
        List<Store> stores = StoreFactory.getInstances(owner);

        String encryptedLicense = null;
        // Stores are asked in factory order; the first non-null value wins even if it fails to
        // decrypt, and the other stores are not tried then.
        for (Store store : stores) {
            encryptedLicense = store.read(uniqueKeyName);
            if (null != encryptedLicense) {
                break;
            }
        }
        if (null == encryptedLicense) {
            return false;
        }

        // Null when decryption or parsing fails, which makes load return false.
        currentLicense = decrypt(encryptedLicense);
        return null != currentLicense;
    }

    private String encrypt(L license) {

        // Must match the IV in decrypt byte for byte, or saved licenses can no longer be read.
        byte[] iv = new byte[]{0x23, (byte) 0x91, 0x64, 0x02, 0x12, (byte) 0xea, 0x33, 0x42, (byte) 0xde, (byte) 0xd9, 0x00, (byte) 0xfa, 0x19, (byte) 0xf2, 0x00, (byte) 0xf8};

        String encryptedLicenseString = null;
        try {

            for (int i = 0; i < iv.length; i++) {
                // Each IV byte gets 10 * major + minor added, e.g. 23 for version 2.3, wrapping
                // within a byte.
                iv[i] = (byte) ((iv[i] + 10 * ownerMetadata.getMajorVersion() + ownerMetadata.getMinorVersion()) % 256);
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Key key = new SecretKeySpec(passEncryption, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // Uses the platform's default charset, as decrypt does, so both must run under the
            // same default.
            byte[] licenseBytes = license.toString().getBytes();
            byte[] encryptedLicenseBytes = cipher.doFinal(licenseBytes);
            encryptedLicenseString = BaseEncoding.base64().encode(encryptedLicenseBytes);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | IllegalBlockSizeException | InvalidKeyException | BadPaddingException e) {
            Logger.error(e, "Non Commercial encryption failure", new Object[0]);
        }
        return encryptedLicenseString;
    }

    private L decrypt(String encryptedLicenseString) {

        byte[] iv = new byte[]{0x23, (byte) 0x91, 0x64, 0x02, 0x12, (byte) 0xea, 0x33, 0x42, (byte) 0xde, (byte) 0xd9, 0x00, (byte) 0xfa, 0x19, (byte) 0xf2, 0x00, (byte) 0xf8};

        L license = null;
        try {

            for (int i = 0; i < iv.length; i++) {
                iv[i] = (byte) ((iv[i] + 10 * ownerMetadata.getMajorVersion() + ownerMetadata.getMinorVersion()) % 256);
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Key key = new SecretKeySpec(passDecryption, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            byte[] encryptedLicenseBytes = BaseEncoding.base64().decode(encryptedLicenseString);
            byte[] decryptedLicenseBytes = cipher.doFinal(encryptedLicenseBytes);

            String decryptedLicenseString = new String(decryptedLicenseBytes);

            // The parser may return null for malformed text, which is handled like a failed
            // decryption.
            license = parser.apply(decryptedLicenseString);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeyException | BadPaddingException | InvalidAlgorithmParameterException | IllegalArgumentException e) {
            Logger.error(e, "Non Commercial decryption failed", new Object[0]);
        }
        return license;
    }

}
