/*
 * Opens PKCS12 files for signing with a soft token.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class KeyStoreUtils {

	// Opens a P12/PFX file. A null result means the file could not be opened with this password,
	// which the callers read as a wrong password.
	public static KeyStore getPKCS12Store(File p12File, char[] password) {
		// A missing or unreadable file also ends in the catch and gives null, as a wrong password
		// does.
		try (FileInputStream in = new FileInputStream(p12File)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			return keyStore;
		}
		catch (IOException | GeneralSecurityException e) {
			return null;
		}
	}
}
