/*
 * Turns an image on the class path into a Swing icon.
 */
package util;

import javax.swing.ImageIcon;

/**
 * Small helpers for the windows of the utility.
 */
public class GUIUtils {

	// Loads an image that ships on the class path, for example "images/tds-logo.png".
	public static ImageIcon getImageIcon(String path, String description) {
		return new ImageIcon(GUIUtils.class.getClassLoader().getResource(path), description);
	}
}
