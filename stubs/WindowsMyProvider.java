// Stand-in for the Windows personal certificate store ("Windows-MY"), which only Windows' JDK serves:
// a read-only KeyStore over a PKCS#12 file named by the system properties windows.my.file and
// windows.my.password. Like the Windows store, it ignores the passwords its callers give.
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

public final class WindowsMyProvider extends Provider {

	public WindowsMyProvider() {
		super("WindowsMyStub", "1.0", "Windows-MY KeyStore over a PKCS#12 file");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	public static final class Store extends KeyStoreSpi {
		private KeyStore file;
		private char[] password;

		@Override
		public void engineLoad(InputStream ignored, char[] ignoredPassword) throws IOException, NoSuchAlgorithmException, CertificateException {
			password = System.getProperty("windows.my.password", "").toCharArray();
			file = read(() -> KeyStore.getInstance("PKCS12"));
			try (InputStream in = new FileInputStream(System.getProperty("windows.my.file"))) {
				file.load(in, password);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) {
			return read(() -> file.getKey(alias, password));
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return read(() -> file.getCertificateChain(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return read(file::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return read(() -> file.containsAlias(alias));
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return read(() -> file.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return read(() -> file.isCertificateEntry(alias));
		}

		private static <T> T read(Callable<T> read) {
			try {
				return read.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// Not called by the signing token.
		public Certificate engineGetCertificate(String a) { throw new UnsupportedOperationException(); }
		public Date engineGetCreationDate(String a) { throw new UnsupportedOperationException(); }
		/**
		 * In this stub size() and the write methods such as setKeyEntry and deleteEntry throw
		 * UnsupportedOperationException, whereas the Windows store counts its entries and applies
		 * writes to the user's certificate store.
		 */
		public int engineSize() { throw new UnsupportedOperationException(); }
		public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
		public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
		public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
		public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
		public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
		public void engineStore(OutputStream o, char[] p) { throw new UnsupportedOperationException(); }
	}
}
