/*
 * Builds three jars in a temporary folder, each from one entry: an unsigned jar, that jar signed
 * with a fresh RSA key, and the signed jar with that entry's bytes replaced. It then checks that
 * JarVerifier.verify accepts only the signed jar, and only with its own certificate. The keys are
 * made by the JDK's keytool, run as a separate process, and read back from PKCS12 key stores.
 */
package t3.common.lic;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest {

	private static final char[] PASSWORD = "changeit".toCharArray();

	@TempDir
	Path dir;

	@Test
	void acceptsOnlyAnIntactJarSignedWithTheCertificate() throws Exception {
		KeyStore.PrivateKeyEntry signer = newSigner("signer");
		X509Certificate certificate = (X509Certificate) signer.getCertificate();
		// A second, independent key pair gives a certificate that did not sign the jar.
		X509Certificate otherCertificate = (X509Certificate) newSigner("other").getCertificate();

		Path unsigned = dir.resolve("unsigned.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(unsigned), new Manifest())) {
			out.putNextEntry(new JarEntry("t3/tool.txt"));
			out.write("genuine".getBytes(StandardCharsets.UTF_8));
		}
		Path signed = dir.resolve("signed.jar");
		// JarSigner copies every entry of the unsigned jar into the new one and adds the signature
		// files under META-INF.
		try (ZipFile in = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(signed)) {
			JarSigner.Builder builder = new JarSigner.Builder(signer.getPrivateKey(),
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(signer.getCertificateChain())));
			builder.build().sign(in, out);
		}
		Path tampered = dir.resolve("tampered.jar");
		// Copies every entry by name only, signature files included, but writes different bytes
		// for t3/tool.txt, so its recorded digest no longer matches and reading it with
		// verification on throws.
		try (ZipFile in = new ZipFile(signed.toFile());
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tampered))) {
			Enumeration<? extends ZipEntry> entries = in.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream data = in.getInputStream(entry)) {
					out.write(entry.getName().equals("t3/tool.txt")
							? "patched".getBytes(StandardCharsets.UTF_8) : data.readAllBytes());
				}
			}
		}

		JarVerifier.verify(url(signed), certificate);
		assertThrows(IOException.class, () -> JarVerifier.verify(url(signed), otherCertificate));
		// The unsigned jar's entry has no code signers, so verify reports it with an IOException
		// rather than a SecurityException.
		assertThrows(IOException.class, () -> JarVerifier.verify(url(unsigned), certificate));
		assertThrows(SecurityException.class, () -> JarVerifier.verify(url(tampered), certificate));
	}

	private KeyStore.PrivateKeyEntry newSigner(String name) throws Exception {
		Path keyStore = dir.resolve(name + ".p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
				"-storepass", new String(PASSWORD)).inheritIO().start();
		// keytool reports failure only through its exit status, so the key store is read only
		// after a zero status.
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, PASSWORD);
		}
		// The alias is the name passed to keytool, and the entry holds the private key with its
		// self-signed certificate chain.
		return (KeyStore.PrivateKeyEntry) store.getEntry(name, new KeyStore.PasswordProtection(PASSWORD));
	}

	private static URL url(Path jar) throws IOException {
		return jar.toUri().toURL();
	}
}
