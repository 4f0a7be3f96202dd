/*
 * Tests the signCades command line end to end. makeStore builds a PKCS#12 file of two RSA keys
 * with self-signed certificates and points the windows.my system properties at it. Each test then
 * runs App.main on files it writes, and assertSignedBy checks the .sig beside each input as CMS
 * signed data holding that file's bytes and verifiable with the expected certificate. All tests
 * share the class-wide folder and CERTS, so makeStore must run before any of them.
 */
package com.rentavan.signcades;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs App through the Windows store stand-in in stubs/, over two keys. */
public class AppTest {

	/**
	 * One folder serves the whole class, so tests keep their file names distinct within it.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	// The second serial is 1a2b in hex, 6699 in decimal.
	static final BigInteger[] SERIALS = { BigInteger.valueOf(1000), BigInteger.valueOf(0x1a2b) };
	/**
	 * Filled by makeStore in SERIALS order, so CERTS[i] carries serial SERIALS[i].
	 */
	static final X509Certificate[] CERTS = new X509Certificate[2];

	@BeforeClass
	public static void makeStore() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Key i gets alias "keyi", subject CN=Key i and serial SERIALS[i], and is self-signed and
		// valid for one hour (3600000 ms) from now.
		for (int i = 0; i < 2; i++) {
			KeyPair pair = generator.generateKeyPair();
			X500Name name = new X500Name("CN=Key " + i);
			CERTS[i] = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, SERIALS[i],
					new Date(), new Date(System.currentTimeMillis() + 3600000), name, pair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
			store.setKeyEntry("key" + i, pair.getPrivate(), "secret".toCharArray(), new Certificate[] { CERTS[i] });
		}
		File file = dir.newFile("store.p12");
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, "secret".toCharArray());
		}
		// Store and key share the password "secret", as the store read through these properties
		// uses one password for both.
		System.setProperty("windows.my.file", file.getPath());
		System.setProperty("windows.my.password", "secret");
	}

	static Path input(File folder, String name) throws Exception {
		// Each file's content includes its name, so no two inputs are signed over the same bytes.
		return Files.write(folder.toPath().resolve(name), ("content of " + name).getBytes());
	}

	static void assertSignedBy(Path file, X509Certificate cert) throws Exception {
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(Path.of(file + ".sig")));
		// Requires the signature to embed the content; detached data would give a null signed
		// content and fail here.
		assertArrayEquals(Files.readAllBytes(file), (byte[]) signed.getSignedContent().getContent());
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	@Test
	public void signsEachRegularFileWithTheKeyOfAHexId() throws Exception {
		File folder = dir.newFolder("job"), sub = dir.newFolder("job", "sub");
		Path a = input(folder, "a.txt"), b = input(folder, "b.pdf");
		// The subfolder and the nonexistent path must be skipped without stopping the run: exactly
		// two .sig files may appear, and both are signed by CERTS[1], whose serial is 0x1a2b.
		App.main(new String[] { "-c", "1a2b", "-i", a.toString(), b.toString(), sub.getPath(), folder + "/missing" });
		assertSignedBy(a, CERTS[1]);
		assertSignedBy(b, CERTS[1]);
		assertEquals(2, folder.listFiles((d, n) -> n.endsWith(".sig")).length);
	}

	@Test
	public void decimalIdSelectsItsKeyUnknownOrNoIdTheFirstKey() throws Exception {
		Path decimal = input(dir.getRoot(), "decimal.txt"), unknown = input(dir.getRoot(), "unknown.txt");
		// 6699 is 0x1a2b in decimal, so it selects the same key as the hex id.
		App.main(new String[] { "-c", "6699", "-i", decimal.toString() });
		assertSignedBy(decimal, CERTS[1]);
		// 12345 matches neither serial 1000 nor 6699, so the first key signs.
		App.main(new String[] { "-c", "12345", "-i", unknown.toString() });
		assertSignedBy(unknown, CERTS[0]);
		// Re-signs decimal.txt with no id, and its .sig must now verify under CERTS[0].
		App.main(new String[] { "-i", decimal.toString() });
		assertSignedBy(decimal, CERTS[0]);
		// With no input files, main must still return normally, since an exit would end the test
		// JVM.
		App.main(new String[] { "-c", "1a2b" });
	}

	@Test
	public void badCommandLinePrintsUsageAndExits1() throws Exception {
		// Runs in its own JVM because a bad command line ends the process with status 1; stderr is
		// merged so both streams are searched.
		Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), App.class.getName(), "-c").redirectErrorStream(true).start();
		// The output is read before waitFor so the child cannot block on a full pipe.
		String out = new String(app.getInputStream().readAllBytes());
		assertEquals(1, app.waitFor());
		assertTrue(out, out.contains("Missing argument for option: c") && out.contains("usage: signCades"));
	}
}
