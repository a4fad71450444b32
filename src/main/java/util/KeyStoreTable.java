/*
 * Builds a read-only table from the signing entries of a key store and keeps a parallel list of
 * aliases, so a selected row leads back to its store entry. Rows and entries are added in the same
 * loop, and only one row can be selected at a time.
 */
package util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the entries of a key store that can sign, that is those with a private key. Column 0 is
 * the certificate's name and column 1 its ID, which the argument mode matches against.
 */
public class KeyStoreTable extends JTable {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Name", "ID", "Issued By", "Expiry Date" };
	private final KeyStore keyStore;
	/**
	 * Index n here is model row n, which holds only while rows are neither sorted nor removed.
	 */
	private final List<Entry> entries = new ArrayList<Entry>();

	// One row of the table, known by its alias in the store.
	public static class Entry {
		private final String alias;

		Entry(String alias) {
			this.alias = alias;
		}

		public String getAlias() {
			return alias;
		}
	}

	public KeyStoreTable(KeyStore keyStore) throws KeyStoreException, CertificateException {
		this.keyStore = keyStore;
		DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// A secret-key entry also counts as a key entry but has no certificate, so the
			// instanceof check drops it.
			if (!keyStore.isKeyEntry(alias) || !(keyStore.getCertificate(alias) instanceof X509Certificate)) {
				continue;
			}
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			// The serial number is shown in upper-case hex, for example 5F3A01.
			model.addRow(new Object[] { commonName(cert.getSubjectX500Principal()), cert.getSerialNumber().toString(16).toUpperCase(),
					commonName(cert.getIssuerX500Principal()), dateFormat.format(cert.getNotAfter()) });
			entries.add(new Entry(alias));
		}
		if (entries.isEmpty()) {
			throw new CertificateException("No certificate with a private key in the store");
		}
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	// The CN of a name such as "CN=Test Signer, O=Dept". A name without a CN is shown whole.
	private static String commonName(X500Principal principal) {
		try {
			// getRdns lists the name from its right end, so for CN=A,CN=B the value B is returned.
			for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					return rdn.getValue().toString();
				}
			}
		}
		catch (InvalidNameException e) {
		}
		// Also reached when LdapName cannot parse the name.
		return principal.getName();
	}

	public Entry getSelectedEntry() {
		// getSelectedRow gives -1 when nothing is selected, which becomes null.
		return getSelectedRow() < 0 ? null : entries.get(getSelectedRow());
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}
}
