package t3.common.lic;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A signed string as it stands in a license key: the Base64 encoded content
 * and the Base64 encoded signature of its bytes, joined by a backslash.
 * <p>
 * The signature algorithm is SHA256with&lt;key algorithm&gt;, i.e.
 * SHA256withRSA, SHA256withDSA or SHA256withECDSA for the key's type.
 */
class SignedStringContainer
{
    private final String content;
    private final boolean verified;

    private SignedStringContainer(String content, boolean verified)
    {
        this.content = content;
        this.verified = verified;
    }

    /**
     * Splits a signed string into content and signature and verifies the
     * signature with the given key.
     *
     * @param signedString "content\signature", both Base64 encoded.
     * @param publicKey key to verify the signature with.
     * @return the container; see {@link #isVerified()}.
     * @throws IllegalArgumentException the string is not a signed string or
     *         the key can't be used.
     */
    static SignedStringContainer fromSignedString(String signedString,
        PublicKey publicKey) throws IllegalArgumentException
    {
        String[] parts = signedString.split("\\\\", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty())
        {
            throw new IllegalArgumentException(
                "Not a signed string: content\\signature expected");
        }

        //throws IllegalArgumentException on malformed Base64
        byte[] contentBytes = BaseEncoding.base64().decode(parts[0]);
        byte[] signatureBytes = BaseEncoding.base64().decode(parts[1]);

        String algorithm = publicKey.getAlgorithm();
        if ("EC".equals(algorithm))
        {
            algorithm = "ECDSA";
        }

        boolean verified;
        try
        {
            Signature signature = Signature.getInstance("SHA256with" + algorithm);
            signature.initVerify(publicKey);
            signature.update(contentBytes);
            verified = signature.verify(signatureBytes);
        }
        catch (SignatureException ex)
        {   //signature bytes not even of the right form
            verified = false;
        }
        catch (GeneralSecurityException ex)
        {
            throw new IllegalArgumentException(
                "Unsupported key " + publicKey.getAlgorithm(), ex);
        }

        return new SignedStringContainer(
            new String(contentBytes, StandardCharsets.UTF_8), verified);
    }

    /**
     * @return true if the signature matched the content.
     */
    boolean isVerified()
    {
        return this.verified;
    }

    /**
     * @return the signed text.
     */
    String getContent()
    {
        return this.content;
    }
}
