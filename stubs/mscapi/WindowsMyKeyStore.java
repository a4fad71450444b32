/*
 * Stand-in for the Windows personal certificate store (WINDOWS-MY). load(null, null) opens the
 * PKCS12 file named by the system property mscapi.store with the password in mscapi.password,
 * and every call is handed on to that JDK PKCS12 store. Like the Windows store, it asks for no
 * password when a key is read.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsMyKeyStore extends KeyStoreSpi {

	private final KeyStore store;
	private char[] storePassword;

	public WindowsMyKeyStore() throws KeyStoreException {
		store = KeyStore.getInstance("PKCS12");
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		storePassword = System.getProperty("mscapi.password", "").toCharArray();
		// The stream and password arguments are ignored; if mscapi.store is not set, getProperty
		// gives null and opening the file throws, whereas the Windows store needs no such setting.
		try (InputStream in = new FileInputStream(System.getProperty("mscapi.store"))) {
			store.load(in, storePassword);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, storePassword);
		}
		catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return call(() -> store.getCertificateChain(alias));
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return call(() -> store.getCertificate(alias));
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return call(() -> store.getCreationDate(alias));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, storePassword, chain);
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		store.setKeyEntry(alias, key, chain);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		store.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		store.deleteEntry(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return call(store::aliases);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return call(() -> store.containsAlias(alias));
	}

	@Override
	public int engineSize() {
		return call(store::size);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return call(() -> store.isKeyEntry(alias));
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return call(() -> store.isCertificateEntry(alias));
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return call(() -> store.getCertificateAlias(cert));
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			// The entries are written to the given stream as a PKCS12 file under the
			// mscapi.password password, unlike the Windows store, whose entries stay in the system
			// store and which writes nothing to a stream.
			store.store(stream, storePassword);
		}
		catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	private interface StoreCall<T> {
		T run() throws KeyStoreException;
	}

	// The store is loaded before any of these calls, so KeyStoreException does not happen here.
	private static <T> T call(StoreCall<T> storeCall) {
		try {
			return storeCall.run();
		}
		catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
