/*
 * Shows the utility's modal option-pane dialogs for messages, warnings and passwords.
 */
package util;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * The dialogs shared by the windows of the utility.
 */
public class DialogBox {

	// Returns the typed password, or null when the user cancels. When masked is false the
	// password is shown as it is typed.
	public static char[] askPassword(Component parent, String message, boolean masked) {
		JPasswordField passwordField = new JPasswordField(20);
		if (!masked) {
			// An echo character of 0 makes the field show what is typed.
			passwordField.setEchoChar((char) 0);
		}
		Object[] content = { message, passwordField };
		// Closing the dialog counts as Cancel and gives null, while OK on an empty field gives an
		// empty array instead.
		if (JOptionPane.showConfirmDialog(parent, content, "Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return null;
		}
		return passwordField.getPassword();
	}

	public static void showWarningBox(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public static void showMessageBox(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}
}
