/*
 * Stand-in for the outside certificate viewer library, which cannot be had here. It is a plain
 * dialog that lists the main fields of one certificate.
 */
package emascertviewer;

import java.awt.Frame;
import java.awt.GridLayout;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CertViewer extends JDialog {

	private static final long serialVersionUID = 1L;

	// The title is the certificate's subject, and the body lists its fields.
	public CertViewer(Frame owner, X509Certificate cert) {
		super(owner, cert.getSubjectX500Principal().getName(), false);
		String[][] fields = {
				{ "Subject", cert.getSubjectX500Principal().getName() },
				{ "Issuer", cert.getIssuerX500Principal().getName() },
				{ "Serial Number", cert.getSerialNumber().toString(16).toUpperCase() },
				{ "Valid From", String.valueOf(cert.getNotBefore()) },
				{ "Valid To", String.valueOf(cert.getNotAfter()) },
				{ "Signature Algorithm", cert.getSigAlgName() } };
		JPanel panel = new JPanel(new GridLayout(fields.length, 2, 10, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (String[] field : fields) {
			panel.add(new JLabel(field[0]));
			panel.add(new JLabel(field[1]));
		}
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(owner);
	}
}
