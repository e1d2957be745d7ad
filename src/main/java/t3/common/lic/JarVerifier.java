package t3.common.lic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies that every entry of a jar file is signed with a given certificate.
 */
class JarVerifier
{
    /**
     * Reads the whole jar with verification on, so that a tampered entry
     * fails with a SecurityException, and checks that every entry outside
     * META-INF is signed by a certificate chain holding the certificate.
     *
     * @param jarUrl location of the jar file.
     * @param certificate the certificate the jar must be signed with.
     * @throws IOException the jar can't be read, or an entry is unsigned or
     *         signed by another certificate.
     * @throws SecurityException an entry has been tampered with.
     */
    static void verify(URL jarUrl, X509Certificate certificate)
        throws IOException
    {
        File file;
        try
        {
            file = new File(jarUrl.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException ex)
        {
            throw new IOException("Not a jar file: " + jarUrl, ex);
        }

        try (JarFile jarFile = new JarFile(file, true))
        {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();

                //the signatures are checked while an entry is read through.
                try (InputStream in = jarFile.getInputStream(entry))
                {
                    while (in.read(buffer) != -1)
                    {
                    }
                }

                if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
                {
                    continue;
                }

                if (false == isSignedWith(entry.getCodeSigners(), certificate))
                {
                    throw new IOException("Entry not signed with the expected " +
                        "certificate: " + entry.getName());
                }
            }
        }
    }

    private static boolean isSignedWith(CodeSigner[] signers,
        X509Certificate certificate)
    {
        if (null != signers)
        {
            for (CodeSigner signer : signers)
            {
                if (signer.getSignerCertPath().getCertificates().contains(certificate))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
