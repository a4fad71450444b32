/*
 * Stand-in for the SunMSCAPI provider, which exists only on Windows. It serves the key store
 * type WINDOWS-MY from a PKCS12 file, so that the certificate store parts of the utility can run
 * on any system. stubs/mscapi.security registers it.
 */
package mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
		// Only WINDOWS-MY here, while the real SunMSCAPI also serves WINDOWS-ROOT and signatures.
		put("KeyStore.WINDOWS-MY", WindowsMyKeyStore.class.getName());
	}
}
