/*
 * Turns password-protected ZIP downloads into PDF files through a Swing form, optionally signing
 * them with a key from a PKCS#12 file or, on Windows, the user's certificate store. Proceed runs
 * the main path: it extracts each chosen ZIP into a temp folder under the output folder and checks
 * the one extracted data file's version line and embedded RSA signature. It then runs a
 * CreatePDFTask for that file, waits for its result and empties the temp folder before the next
 * input. The key and certificate chain fields filled when a P12 file is loaded are handed to every
 * task. With 4, 6 or 7 arguments main keeps the window hidden, fills the fields from the arguments
 * and clicks Proceed in code, and results go as "+OK"/"+ERR" lines to a log file instead of
 * dialogs.
 */
package in.gov.fenletec.pdfgenerator;

import emascertviewer.CertViewer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import util.DialogBox;
import util.GUIUtils;
import util.KeyStoreTable;
import util.KeyStoreUtils;

/**
 * One frame serves both the interactive form and the argument-driven mode; all run state lives in
 * instance fields that Proceed resets at its start and end.
 */
@SuppressWarnings("unused")

public class PDFSigner extends JFrame {

    private static final long serialVersionUID = 1L;
    /**
     * Hex text of an X.509-encoded RSA public key; checkSignature turns it into bytes with
     * hexToBytes and verifies each extracted data file against it.
     */
    private static final String PUBLIC_KEY_STRING = "30819f300d06092a864886f70d010101050003818d00308189028181008cd22a770cc6e36a0da72d49911e83e141231e8fcf8716201809bab555a0aba841aefeb1836437383b669902a65212ce09c666f6aa1de12adef113754c30df70e46818a18931a91197d6bf6d0585f9d170205f79b043c61afbb69a323eb0330c2ca5727d739ca9f8729495aa631adb5e85872d199bad255423393e7a0916dee70203010001";
    /**
     * Certificate details for the three labels. The constructor copies subjectName, validity and
     * issuerName into the labels while they are still null, so the setters below are what actually
     * fill them.
     */
    private String certificateName = null;
    private String validity = null;
    private String issuerName = null;
    private String selectedCertificate = null;
    private String subjectName = null;
    /**
     * Path of an optional picture for jPanelDisplayImage. It is null while the constructor runs,
     * so the constructor's image branch is skipped and setImagePath does that work.
     */
    private String imagePath = null;
    /**
     * Comma-joined absolute paths of the last input selection; both choosers pass it to
     * setCurrentDirectory as their starting point.
     */
    private String inputFileDir = null;
    /**
     * Output folder, set by the folder chooser, by typing in the output field, or by SetArgValues.
     * The temp folder for extraction and the resources folder that deleteTempFiles clears are both
     * built under it, so it must be non-null before Proceed reaches the loop.
     */
    private File outputTargetDirectory = null;
    JLabel labelImage;
    /**
     * Set to "EVAL" by main and only exposed through the getter and setter below.
     */
    String signerType = null;
    private JButton jButtonCancel;
    private JButton jButtonProceed;
    private JLabel jLabelCertName;
    private JLabel jLabelDefaultOutputFolder;
    private JLabel jLabelIssuerName;
    private JLabel jLabelValidity;
    private JPanel jPanelDisplayImage;
    private JPanel jPanelImage;
    private JTextField jTextFieldInputFile;
    private JTextField jTextFieldOutputFolder;
    private JLabel jLabelProgressBar;
    ImageIcon cancelIcon;
    ImageIcon saveIcon;
	private JPasswordField jinputFilePasswordField;
	private JTextField targetField;
	private JPanel wizardPanel;
	/**
	 * Starts as an empty panel so the layout always has a component; on Windows initComponents
	 * replaces it with the panel returned by displayCertificateStore before it is laid out.
	 */
	private JComponent storeCertificatePanel = new JPanel();
	private JPanel certStoreContainer = null;
	/**
	 * Shared by the Windows store loader and the P12 loaders; whichever ran last holds it. The
	 * tables keep their own reference, read back through getKeyStore.
	 */
	private KeyStore keyStore = null;	
	/**
	 * Rows of the Windows certificate store; stays null on other systems. A selected row counts as
	 * a signing source in Proceed and is what SelectStoreCert selects.
	 */
	private KeyStoreTable storeTable;
	/**
	 * Rows of the loaded P12 file. Whether it is null decides, together with the store selection,
	 * whether Proceed signs; Proceed discards it after each run.
	 */
	private KeyStoreTable softTokenstoreTable;
	private JPanel softTokenCertificatePanel;
	private CertViewer certViewer = null;
	private String certSelected = null;
	
	/**
	 * Certificate Chain
	 */
	PrivateKey privateKey = null;
	Certificate[] certificateChain = null;
	private JLabel jLabelProgressBarStatus;
	/**
	 * Path of the single file extracted from the current ZIP; cleared at the start of Proceed and
	 * set to null after a failed version or signature check.
	 */
	String destinationFilePath = "";
	/**
	 * True unless Proceed finds no signing source; every task of one run receives the same value.
	 */
	boolean withDigitalSignature = true;
	/**
	 * List returned by the last task's get(); its size is added to the run's PDF count.
	 */
	List<String> filesCreated;
	/**
	 * Becomes true once SetArgValues runs. Validation messages and the final result then go to
	 * LogFlName through SaveToFile instead of dialogs, and the start confirmation is skipped.
	 */
	private boolean FlagCallWithArg = false;
	/**
	 * Path of the log file taken from the first command-line argument; SaveToFile and
	 * SaveCertsToFile append to it.
	 */
	private String LogFlName = "";
	/**
	 * Set in 6- and 7-argument mode. A missing signing source is then logged as an error and stops
	 * the run, where otherwise argument mode quietly continues without a signature.
	 */
	private boolean FlagCallForDSC =false;
	
	
    
	/**
	 * Builds the components first, then centres the window using the size that pack() gave it,
	 * fills the logo strip and sets the button icons.
	 */
	public PDFSigner() {
		
		super("TRACES FORM-16 PART-B PDF Generation Utility V1.6L");		
		try {
			
			// Runs before initComponents so every component created afterwards picks up the system
			// look; a failure keeps the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) {
			//If the Look and Feel is not set properly (don't care)
		}
		initComponents();
		
		// set the main form icon for taskbar
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(GUIUtils.class.getClassLoader().getResource("images/cpctds-logo.jpg")));

		// Get the size of the screen
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    	// Determine the new location of the window
    	int w = this.getWidth();
    	// Centres horizontally and places the window as if it were 75 pixels taller and the screen
    	// 50 pixels taller. Example: screen 1366x768 and frame 660x560 give w 660, x (1366-660)/2
    	// = 353, h 635, y (768+50-635)/2 = 91.
    	int h = this.getHeight() + 75;
    	int x = (screenSize.width-w)/2;
    	int y = (screenSize.height+50-h)/2;

    	// Move the window
    	this.setLocation(x, y);
		
		// Replaces the GroupLayout that initComponents gave jPanelImage. GridLayout ignores the
		// BorderLayout constraints passed to add, so the two labels fill the cells in add order:
		// the logo on the left and the blank image on the right.
		GridLayout gl = new GridLayout(1, 2);
      jPanelImage.setLayout(gl);
      jPanelImage.setBackground(Color.WHITE);

      // Both strip images are given the same 100x75 preferred size so the two grid cells match.
      Dimension dm = new Dimension(100, 75);
      ImageIcon tdsImage = GUIUtils.getImageIcon("images/tds-logo.png", "logo");
      JLabel tdsLabel = new JLabel();
      tdsLabel.setIcon(tdsImage);
      tdsLabel.setPreferredSize(dm);
      
      ImageIcon backgroundImage = GUIUtils.getImageIcon("images/blank.gif", "logo");
      JLabel blankLabel = new JLabel();
      blankLabel.setIcon(backgroundImage);
      blankLabel.setPreferredSize(dm);

      jPanelImage.add(tdsLabel, BorderLayout.CENTER);
      jPanelImage.add(blankLabel, BorderLayout.WEST);
		// imagePath is still null during construction, so this block is skipped and setImagePath
		// is the only place the picture is added.
		if (imagePath != null && new File(imagePath).exists()) {
			ImageIcon imageIcon = new ImageIcon(imagePath);
			labelImage = new JLabel();
			Dimension size = new Dimension(223, 100);
			labelImage.setIcon(imageIcon);
			labelImage.setPreferredSize(size);
			jPanelDisplayImage.setLayout(new GridLayout(1, 0));
			jPanelDisplayImage.setBackground(Color.WHITE);
			jPanelDisplayImage.add(labelImage, BorderLayout.CENTER);
			}
		
		saveIcon = GUIUtils.getImageIcon("images/greentrans2.jpg", "Proceed");
		cancelIcon = GUIUtils.getImageIcon("images/critical.png", "Cancel");
		
      jButtonCancel.setIcon(cancelIcon);
      jButtonProceed.setIcon(saveIcon);

      // These fields are still null here, so the labels start empty until the setters run.
      jLabelCertName.setText(subjectName);
      jLabelValidity.setText(validity);
      jLabelIssuerName.setText(issuerName);
      setResizable(false);
      // Clears only the local references; the labels stay reachable through jPanelImage.
      tdsImage = null;
      blankLabel = null;
      tdsLabel = null;

	}

	
	  
	/**
	 * Lets the user pick one or more ZIP files and stores their absolute paths joined by commas,
	 * the form Proceed later splits on. Example: a.zip and b.zip in C:\in give
	 * "C:\in\a.zip,C:\in\b.zip". If the dialog is cancelled the chooser returns null, indexing it
	 * throws, and the empty catch leaves the field as it was.
	 */
	private void jButtonInputFileActionPerformed(ActionEvent evt) {
		try {
			File[] newFlist = InputFileChooser();
			File nfile = newFlist[0];
			// Only the first selected file is checked; if it is missing a message is shown and
			// neither the field nor inputFileDir changes.
			if(nfile==null ||  new File(nfile.getAbsolutePath()).exists())
			{
				String concatStr = "";
			for (int i = 0; i < newFlist.length; i++) {
						if (concatStr.equals(""))
							concatStr = newFlist[i].getAbsolutePath();
						else
							concatStr += "," + newFlist[i].getAbsolutePath();
				}
			// Kept so the next chooser opens from this selection.
			inputFileDir = concatStr;
			jTextFieldInputFile.setText(concatStr);
			
			}
			else
            { JOptionPane.showMessageDialog(this, "The input file does not exists");}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Single-file chooser limited by P12Filter to .p12 and .pfx names, parented on wizardPanel. It
	 * returns null on cancel or on any exception, and the caller treats both as no selection.
	 */
	public File P12Chooser() {
		try {
			final JFileChooser fc = new JFileChooser();
			fc.setDialogTitle("Select a File ");
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			P12Filter filter = new P12Filter();
			fc.setFileFilter(filter);
			fc.setMultiSelectionEnabled(false);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			Component parent = this.wizardPanel;
			int returnVal = fc.showDialog(parent, "OK");
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fc.getSelectedFile();
				return selectedFile;
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Loads a PKCS#12 file chosen by the user. It asks for the password and repeats the prompt
	 * until KeyStoreUtils returns a store or the user cancels. It then takes the key and chain of
	 * the last alias listed and shows the store's entries in a table under the P12 row.
	 */
	private void softTokenBrowseButtonActionPerformed(ActionEvent evt) {
		// Cleared first so the check below passes and a failed or cancelled load leaves no earlier
		// store in the field.
		keyStore = null;
		char[] password = null;
		File p12File = P12Chooser();
		if (p12File != null && keyStore == null) {
			try {
				password = DialogBox.askPassword(this, "Enter the token Password.", true);
				// A null password means the first prompt was cancelled; nothing is loaded and
				// nothing is shown.
				if (password != null) {
					int passwordAttempts = 0;
					keyStore = KeyStoreUtils.getPKCS12Store(p12File, password);
					// A null store is read as a wrong password. The loop has no attempt limit and
					// ends only when a store loads or the prompt is cancelled; passwordAttempts is
					// counted but not checked.
					while (keyStore == null) {
						password = DialogBox.askPassword(this, "Enter the correct token password.", true);
						if (password == null) {
							
							           JOptionPane.showMessageDialog(this, "The operation is cancelled");
							
							return;
						}
						else {
							keyStore = KeyStoreUtils.getPKCS12Store(p12File, password);
							if (keyStore == null) {
								passwordAttempts++;
							}
							
						}
					}
					
					
				

				
					// The loop keeps only the last alias, so if the file holds several entries the
					// last one listed is used for signing. An empty store leaves alias null.
					String alias = null;
					try {
						Enumeration<String> aliasholder = keyStore.aliases();
						while (aliasholder.hasMoreElements()) {
							alias = aliasholder.nextElement();

						}
						
						 // The entry key is read with the same password that opened the file; a
						 // failure in any of the three catches below leaves the key and chain
						 // fields as they were.
						 privateKey = (PrivateKey) keyStore.getKey(alias, password);
						 certificateChain = keyStore.getCertificateChain(alias);
					}
					catch (KeyStoreException kse) {
						
					}
					catch (UnrecoverableKeyException uke) {
						
					}
					catch (NoSuchAlgorithmException nse) {
						
					}
					
					// A CertificateException from the table stops here with a warning, before the
					// path field and the table panel are updated.
					try {
						softTokenstoreTable = new KeyStoreTable(keyStore);
					}
					catch (java.security.cert.CertificateException e) {
						DialogBox.showWarningBox(this, "This is not a valid certificate. There is no private key associated with this certificate.");
						return;
					}
					// viewActionPerformed later reads this path, both to decide whether a P12
					// certificate is chosen and to build the value passed to
					// setSelectedcertificate.
					targetField.setText(p12File.getAbsolutePath());
					// Emptying the panel before adding the new scroll pane makes a second load
					// replace the first table. revalidate and repaint are needed because the
					// children change after the frame is shown.
					softTokenCertificatePanel.removeAll();
					JScrollPane sp = new JScrollPane(softTokenstoreTable);
		            sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		            sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		            // A 500x20 viewport keeps the table to about one row in the fixed-height
		            // soft-token section.
		            sp.getViewport().setPreferredSize(new Dimension(500, 20));
		            sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		            softTokenCertificatePanel.add(sp);
					softTokenCertificatePanel.revalidate();
					softTokenCertificatePanel.repaint();
					
				}
			}
			catch (KeyStoreException kse) {
				
			}
			finally {
				// Drops the password reference on every exit, including the early returns above.
				password = null;
			}
		}		
	}
	
	/**
	 * Cancelling clears the field and shows the default-folder label. A chosen folder that exists
	 * and is a directory fills the field and hides the label; otherwise only a message appears.
	 * outputTargetDirectory takes the chooser's result in every case.
	 */
	private void jButtonOutputFolderActionPerformed(ActionEvent evt) {
		outputTargetDirectory = targetDirectoryChooser();

		if (outputTargetDirectory == null) {
			jLabelDefaultOutputFolder.setVisible(true);
			jTextFieldOutputFolder.setText("");
		}
		else {
			File dest = new File(outputTargetDirectory.getAbsolutePath());
			if(dest.exists() && dest.isDirectory())
			{
				jTextFieldOutputFolder.setText(outputTargetDirectory.getAbsolutePath());
				if (!jTextFieldOutputFolder.getText().equals("")) {
					jLabelDefaultOutputFolder.setVisible(false);
				}
			}
			else
			{
					JOptionPane.showMessageDialog(this, "The destination folder you are selecting does not exists or the destination selected is not a folder");
					                   
			}
			
		}
	}
	
	private void jButtonCancelActionPerformed(ActionEvent evt) {
		// Exiting ends the process immediately.
		if (JOptionPane.showConfirmDialog(this, "Do you want to exit from TRACES-PDF Generation Utility?", "Cancel",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			System.exit(0);
		}
	}
	
	/**
	 * Checks the inputs in order (input paths, password, output folder, signing source) and
	 * reports the first gap by dialog, or as a +ERR line in argument mode. It then handles each
	 * comma-separated input path in turn. Any failure on a file adds a message to errorList,
	 * empties the temp folder and moves on. At the end the messages and the number of created PDFs
	 * are reported and the form is reset for the next run.
	 */
	private void jButtonProceedActionPerformed(ActionEvent evt) {
		   // Reset first because these fields still hold values from the previous run.
		   destinationFilePath = "";
	       withDigitalSignature = true;
	       ArrayList<String> errorList = new ArrayList<String>();
				if ((jTextFieldInputFile.getText().equals(""))) {
   		       if(!FlagCallWithArg)
   		       {
 					JOptionPane.showMessageDialog(this, "Please select the input file");
					jTextFieldInputFile.requestFocusInWindow();
   		       }
   		       else
   		       {
   		    	   SaveToFile("+ERR ", "Missing Input File");
   		       }
				return;
			}
			
			// A password is required even for a ZIP that is not encrypted; the loop applies it
			// only when isEncrypted() reports true.
			if (jinputFilePasswordField.getPassword()==null || jinputFilePasswordField.getPassword().length<=0)
			{
   		       if(!FlagCallWithArg)
   		       {
				JOptionPane.showMessageDialog(this, "Please provide the password for the input file");
				jinputFilePasswordField.setText("");
				jinputFilePasswordField.requestFocusInWindow();
   		       }
   		       else
   		       {
   		    	   SaveToFile("+ERR ", "Missing Input File Password");
   		       }
			
				return;
			}
			if(jTextFieldOutputFolder.getText().equals(""))
			{
   		       if(!FlagCallWithArg)
   		       {
				JOptionPane.showMessageDialog(this, "Please select the output folder");
				jTextFieldOutputFolder.requestFocusInWindow();
   		       }
   		       else
   		       {
   		    	   SaveToFile("+ERR ", "Missing Output Folder");
   		       }
			
				return;
			}
			// Signing is dropped only when the P12 table is null (or reports fewer than zero rows)
			// and, at the same time, no store row with an entry is selected. A loaded P12 table
			// therefore counts as a signing source whatever is selected in the store.
			if ((softTokenstoreTable == null || softTokenstoreTable.getRowCount() < 0) && (storeTable == null || storeTable.getSelectedRow() <0 || storeTable.getSelectedEntry() == null))
			{
   		       // Interactive mode asks the user: No stops the run, Yes continues unsigned.
   		       // Argument mode without FlagCallForDSC also continues unsigned.
   		       if(!FlagCallWithArg)
   		       {
				 if (JOptionPane.showConfirmDialog(this, "Do you want to continue without Digital Signature?","",JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
						return;
					}
   		       }
   		       else if(FlagCallForDSC)
   		       {
		    	   SaveToFile("+ERR ", "Missing Digital Signature");
		    	   return;
   		       }
			
				// This flag is passed to every CreatePDFTask in the loop.
				withDigitalSignature = false;
			}
			
			
      /*
      * Extract the Form 16 Part B files and get the inner filename.dat file
      * Calls checkFileVersion() method for file version
      * Calls checkSignature() method for Digital Signature verification 
      */
     
		String inputFilePaths[] = jTextFieldInputFile.getText().split(",");
		// Every input file is opened with the same password.
		int inpCount = inputFilePaths.length;
		int fileCount = 0;
		String pwd = new String(jinputFilePasswordField.getPassword());
		// One temp folder under the output folder is created before the loop and reused: it is
		// emptied after each file so that the next extraction starts empty.
		String destinationFolderPath = (outputTargetDirectory.getAbsolutePath() + File.separator + "temp");
		File destinationFolder = new File(destinationFolderPath);
		if (!destinationFolder.exists())
			destinationFolder.mkdirs();
	    for (int fileIndex = 0;  fileIndex < inpCount; fileIndex++) {
	    		File inputfile = new File(inputFilePaths[fileIndex]); 
	          	String fileName = inputfile.getName();
	    			// A missing path adds an error and goes on to the next input instead of ending
	    			// the run.
	    			if (!inputfile.exists()) {
	    				if (destinationFolder.exists() && destinationFolder.isDirectory()) {
	    					CreatePDFTask.removeFiles(destinationFolder);
	    				}
	    				errorList.add("The input file "+ fileName +" does not exists");
	    				continue;
	    			}
	    		/*
	    		* Extracting the data file from the selected ZIP file
	    		*/	 
	    		ZipFile zipFile = null;
	    		try {
	    				// The ZIP4J ZipFile is opened from the absolute path; its constructor does
	    				// not extract anything.
	    				zipFile = new ZipFile(inputfile.getAbsolutePath());
				
	    			// A file that zip4j does not accept as a ZIP is skipped with a message.
	    			if (!zipFile.isValidZipFile()) {
	    				if (destinationFolder.exists() && destinationFolder.isDirectory()) {
	    					CreatePDFTask.removeFiles(destinationFolder);
	    				}
	    				errorList.add("Please select the ZIP file downloaded from TRACES");
	    				zipFile = null;
	    				continue;
	    			}
	    			// Any ZipException from this block, whatever its cause, is reported in the
	    			// catch below as an incorrect password.
	    			if (zipFile.isEncrypted()) {
	    				zipFile.setPassword(pwd);
	    			}
	    			// Every entry name is checked before anything is extracted. If one name
	    			// resolves outside the temp folder (for example "../x.dat"), nothing from this
	    			// ZIP is extracted and it is listed as an uncompress error.
	    			List<?> fileHeaders = zipFile.getFileHeaders();
	    			boolean entriesInside = true;
	    			if (fileHeaders != null) {
	    				for (Object fileHeader : fileHeaders) {
	    					if (!isInsideFolder(destinationFolder, ((FileHeader) fileHeader).getFileName())) {
	    						entriesInside = false;
	    						break;
	    					}
	    				}
	    			}
	    			if (!entriesInside) {
	    				if (destinationFolder.exists() && destinationFolder.isDirectory()) {
	    					CreatePDFTask.removeFiles(destinationFolder);
	    				}
	    				errorList.add("Error while uncompressing the ZIP file" + fileName );
	    				zipFile = null;
	    				continue;
	    			}
	    				// Extracts into the temp folder; a wrong password normally shows up here
	    				// as a ZipException.
	    				zipFile.extractAll(destinationFolderPath);
	    				zipFile = null;
	    		}
	    		catch (ZipException zipException) {
					if (destinationFolder.exists() && destinationFolder.isDirectory()) {
						CreatePDFTask.removeFiles(destinationFolder);
					}
						errorList.add("Incorrect Password of the file "+ fileName);
					if (destinationFolder.exists() && destinationFolder.isDirectory()) {
						CreatePDFTask.removeFiles(destinationFolder);
					}
					continue;
				}
				
				// Checks again that the output folder exists. Unlike the other per-file checks
				// this one returns from the whole handler instead of going on to the next file.
				if (!jTextFieldOutputFolder.getText().equals("")) {
					if (!new File(jTextFieldOutputFolder.getText()).exists()){
						if (destinationFolder.exists() && destinationFolder.isDirectory()) {
							CreatePDFTask.removeFiles(destinationFolder);
						}
						errorList.add("The destination folder you are selecting does not exists");
						jTextFieldOutputFolder.setText("");
						jTextFieldOutputFolder.requestFocusInWindow();
						jLabelDefaultOutputFolder.setVisible(true);
						return;
					}
				}
				
				// Exactly one extracted item is expected. A ZIP holding two files gives
				// list().length 2, which is reported as an uncompress error; that is also why the
				// folder is emptied after every file.
				if (destinationFolder.exists() && destinationFolder.isDirectory()) {
					if (destinationFolder.list().length == 1) {
						destinationFilePath = destinationFolderPath + File.separator + destinationFolder.list()[0];
					}
					else {
	    				if (destinationFolder.exists() && destinationFolder.isDirectory()) {
	    					CreatePDFTask.removeFiles(destinationFolder);
	    				}
	    				errorList.add("Error while uncompressing the ZIP file" + fileName );
	    				continue;
	    			}
				}
				
				// The version must match before the signature is checked; a mismatch asks the user
				// to download the file again.
				if (checkFileVersion(destinationFilePath) == false) {
					if (destinationFolder.exists() && destinationFolder.isDirectory()) {
						CreatePDFTask.removeFiles(destinationFolder);
					}
					errorList.add("Please place a download request again for the file "+ fileName + " as this version is not compatible with the PDF Converter Utility");
					zipFile = null;
					destinationFilePath = null;
	
					continue;
	
				}				
				// A failed verification, including any read or key error inside checkSignature, is
				// reported as a tampered file.
				if (checkSignature(destinationFilePath) == false) {
					if (destinationFolder.exists() && destinationFolder.isDirectory()) {
						CreatePDFTask.removeFiles(destinationFolder);
					}
					errorList.add("The input file "+ fileName + " is tampered");
					zipFile = null;
					destinationFilePath = null;
					continue;
				}
				
				// The confirmation depends on index 0, so it appears only when the first input
				// gets this far. Later files, or every file if the first one failed earlier, go
				// straight to the else branch.
				if(fileIndex==0)
				{
					jButtonProceed.setEnabled(false);
					jButtonCancel.setEnabled(false);
					jLabelProgressBar.setText("PDF creation in progress");
					// Only interactive mode asks. Cancel restores the buttons and the label,
					// deletes the temp folder's direct children and the folder, and ends the run
					// without a summary.
					if ((!FlagCallWithArg) && (JOptionPane.showConfirmDialog(this, "Starting PDF Generation","",JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION))
					{
						jLabelProgressBar.setText("");
						jButtonProceed.setEnabled(true);
						jButtonCancel.setEnabled(true);
						File tmpfolder = new File(outputTargetDirectory.getAbsolutePath() + File.separator + "temp");
						if(tmpfolder.exists() && tmpfolder.isDirectory())
						{
							for(File f:tmpfolder.listFiles())
							{
								f.delete();
							}
							tmpfolder.delete();
						}
						return; 
					}
					else
					{
						
							// Each task gets the extracted data file, the signing flag, the output
							// folder, the shared key and chain, and this frame.
							final CreatePDFTask fileGen = new CreatePDFTask(destinationFilePath, withDigitalSignature, outputTargetDirectory, privateKey, certificateChain, this);
							fileGen.execute();
							boolean ifDone = fileGen.isDone();
							filesCreated = null;
							try {
								// get() blocks the calling thread until the task finishes. A
								// failure is listed for this file, which adds no count, and the
								// temp folder is still emptied for the next input.
								filesCreated = fileGen.get();
							} catch (InterruptedException e)
							{
							} catch (ExecutionException e) {
								errorList.add("Error while generating the PDF of the file " + fileName);
							}catch (Exception e)
							{
							}
							while (ifDone == false) {
								ifDone = fileGen.isDone();
							}
							// A null result, from a failed or interrupted task, adds nothing to
							// the count.
							if(filesCreated != null){
								fileCount += filesCreated.size();
							}
							zipFile = null;
							// Empties the temp folder for the next input; deleteTempFiles then
							// removes the folder itself and any .jrprint files in resources.
							if (destinationFolder.exists() && destinationFolder.isDirectory() ) {
								CreatePDFTask.removeFiles(destinationFolder);
							}
							deleteTempFiles();
					}
				}
				else
				{
					// Same work as the first-file branch, without the confirmation and without
					// touching the buttons.
					final CreatePDFTask fileGen = new CreatePDFTask(destinationFilePath, withDigitalSignature, outputTargetDirectory, privateKey, certificateChain, this);
					fileGen.execute();
					boolean ifDone = fileGen.isDone();
					filesCreated = null;
					try {
						filesCreated = fileGen.get();
					} catch (InterruptedException e)
					{
					} catch (ExecutionException e) {
						errorList.add("Error while generating the PDF of the file " + fileName);
					}catch (Exception e)
					{
					} 
					while (ifDone == false) {
						ifDone = fileGen.isDone();
					}
					if(filesCreated != null){
						fileCount += filesCreated.size();
					}
					zipFile = null;
					if (destinationFolder.exists() && destinationFolder.isDirectory() ) {
						CreatePDFTask.removeFiles(destinationFolder);
	    			}
					deleteTempFiles();

				}

		}

	        
			// Errors come one per line, followed by a count sentence that is singular only for
			// exactly one PDF. Example: three inputs where b.zip is tampered and the other two
			// each produce one PDF give "The input file b.zip is tampered" and then "2 PDFs are
			// generated sucessfully.". Argument mode writes only "+OK 2" and no error text.
			StringBuilder msgList = new StringBuilder();
			for(int i=0;i<errorList.size();i++)
			{
				msgList.append(errorList.get(i));
				msgList.append("\n");
			}
			
		   if(!FlagCallWithArg)
		   {
			if(fileCount==1)
			{
				msgList.append(fileCount + " " +"PDF is generated sucessfully.");
				JOptionPane.showMessageDialog(this, msgList.toString());
			}
			else
			{
				msgList.append(fileCount + " " +"PDFs are generated sucessfully.");
				JOptionPane.showMessageDialog(this, msgList.toString());
			}
		   }
			else
		    {
			    SaveToFile("+OK ",String.valueOf(fileCount));
		    }
			
			// Resets the form: the buttons come back, the input and password fields are cleared,
			// the P12 table is dropped so the next run needs a new load, and the store selection
			// is cleared.
			deleteTempFiles();
	        jButtonProceed.setEnabled(true);
			jButtonCancel.setEnabled(true);
			jLabelProgressBar.setText("");
			jTextFieldInputFile.setText("");
			inputFilePaths = null;
			jinputFilePasswordField.setText("");
			withDigitalSignature = false;
			if(softTokenstoreTable != null && softTokenstoreTable.getRowCount() > 0)
			{
				softTokenstoreTable.removeAll();
				softTokenstoreTable.clearSelection();
				softTokenstoreTable = null;
			}
			softTokenCertificatePanel.removeAll();
			targetField.setText("");	
			pwd = null;
			if(storeTable !=null && storeTable.getSelectedRow()>=0)
			{
				storeTable.clearSelection();
			}
			
			this.validate();
			this.repaint();
	  }

	    /**
	     * Removes the temp folder under the output folder: each file in it, the direct children of
	     * each subfolder and then the subfolder, and finally the folder. Only two levels are
	     * emptied, and File.delete does not remove a folder that still has contents. It then
	     * deletes the .jrprint files in resources and tries to delete resources, which succeeds
	     * only if nothing else is left there.
	     */
	    private void deleteTempFiles()
	    {
			File resourcesFolder = new File(outputTargetDirectory.getAbsolutePath() + File.separator + "temp");
			if(resourcesFolder.exists() && resourcesFolder.isDirectory())
			{
				for(File f : resourcesFolder.listFiles())
	    		{
	    			if(f.isDirectory())
	    			{
	    				for(File nf : f.listFiles())
	    				{
	    					nf.delete();
	    				}
	    			}
		    		f.delete();
	    		}
	    		resourcesFolder.delete();
			}	    		

			resourcesFolder = new File(outputTargetDirectory.getAbsolutePath() + File.separator + "resources");
			if(resourcesFolder.exists() && resourcesFolder.isDirectory())
			{

				for(File tf : resourcesFolder.listFiles())
	    		{
	    			if(tf.isFile())
	    			{
	    				if(tf.getAbsolutePath().endsWith(".jrprint"))
	    				{
	    					tf.delete();
	    				}
	    			}
	    		}
				
				resourcesFolder.delete();
			}	
	    }
	    /**
		 * For Checking the digital sign from the extracted data file
		 * Public key is used to check the digital signature
		 * @return true if the signature is valid
		 */
		private boolean checkSignature(String destFileName)
		{
			// Reads the whole file as text and splits off the last 256 bytes as a hex signature.
			// It hashes the trimmed rest with SHA-1 and verifies that hash under SHA1withRSA with
			// the embedded key. Example: a 1,256-byte file gives 1,000 content bytes and 256 hex
			// characters, which hexToBytes turns into 128 signature bytes.
			BufferedReader bufferReader = null;
			StringBuffer tmpStrBuff = new StringBuffer(1000);
			File inpFile = new File(destFileName);
			PublicKey pubKey = null;
			Signature sig = null;
			boolean verifySign = false;
			byte[] content = null;
			byte[] signature = null;
			byte[] digestbytes = null;
			byte[] pubKeyBinary = null;
			String type = "";
			try {
				bufferReader = new BufferedReader(new FileReader(inpFile));
				int readBuffer = 0;
				char[] tempBuff = new char[1024];
				while ((readBuffer = bufferReader.read(tempBuff)) != -1) {
					tmpStrBuff.append(String.valueOf(tempBuff, 0, readBuffer));
					tempBuff = new char[1024];
				}
				bufferReader.close();
				bufferReader = null;
				// getBytes uses the platform default charset, so the 256-byte split is counted on
				// the re-encoded bytes, not on the characters read.
				byte[] fullFile = tmpStrBuff.toString().getBytes();
				// A file shorter than 256 bytes gives a negative index, and copyOfRange throws
				// IllegalArgumentException, which none of the catches below handle.
				content = Arrays.copyOfRange(fullFile, 0, (fullFile.length - 256));
				signature = Arrays.copyOfRange(fullFile, (fullFile.length - 256), fullFile.length);
				// Trimming drops leading and trailing whitespace, such as a line break before the
				// signature, from the hashed text.
				String eset = new String(content).trim();
				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				digestbytes = digest.digest(eset.toString().getBytes());

				pubKeyBinary = hexToBytes(PUBLIC_KEY_STRING);
				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyBinary);
				pubKey = keyFactory.generatePublic(pubKeySpec);
				sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(pubKey);
				// The already computed SHA-1 digest is what gets fed in, and SHA1withRSA hashes it
				// again; the signer must have signed the digest bytes the same way for verify to
				// return true.
				sig.update(digestbytes);
				verifySign = sig.verify(hexToBytes(new String(signature)));
				return verifySign;
			} catch (FileNotFoundException e) {
				return verifySign;

			} catch (IOException ioException) {
				return verifySign;

			} catch (NoSuchAlgorithmException algo) {
				return verifySign;

			} catch (InvalidKeySpecException key) {
				return verifySign;

			} catch (InvalidKeyException key) {
				return verifySign;

			} catch (SignatureException signature1) {
				return verifySign;
			}
			finally
			{
				inpFile = null;
				bufferReader = null;
				tmpStrBuff = null;
				tmpStrBuff = null;
				pubKey = null;
				sig = null;
				content = null;
				signature = null;
				digestbytes = null;
				pubKeyBinary = null;
			}
		}

		/**
		 * Converts the text to a char array and decodes it two characters per byte.
		 */
		private static byte[] hexToBytes(String str) {
			return hexToBytes(str.toCharArray());
		}

		/**
		 * Resolves the entry name against the folder and compares canonical paths, so ".."
		 * segments are resolved first. Example: with folder /out/temp, "a.dat" gives
		 * /out/temp/a.dat (inside) and "../a.dat" gives /out/a.dat (outside). The separator is
		 * added to the base so /out/temp2 is not taken for a child of /out/temp. An IOException
		 * counts as outside.
		 */
		private static boolean isInsideFolder(File folder, String entryName) {
			try {
				String base = folder.getCanonicalPath();
				String target = new File(folder, entryName).getCanonicalPath();
				return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Decodes two hex digits per byte and drops an odd trailing digit. Example: "ff" gives
		 * high 15, low 15, value 255, which becomes -1 and is stored as byte 0xFF. A non-hex
		 * character makes Character.digit return -1, which produces a wrong byte rather than an
		 * error.
		 */
		private static byte[] hexToBytes(char[] hex) {
			int length = hex.length / 2;
			byte[] raw = new byte[length];
			for (int i = 0; i < length; i++) {
				int high = Character.digit(hex[i * 2], 16);
				int low = Character.digit(hex[i * 2 + 1], 16);
				int value = (high << 4) | low;
				if (value > 127)
					value -= 256;
				raw[i] = (byte) value;
			}
			return raw;
		}
	
	/**
	 * Keeps outputTargetDirectory in step with typed text on every key release; an empty field
	 * clears it and shows the default-folder label.
	 */
	private void jTextFieldOutputFolderKeyReleased(KeyEvent evt) {
        if (jTextFieldOutputFolder.getText().isEmpty()) {
            jLabelDefaultOutputFolder.setVisible(true);
            outputTargetDirectory = null;
        }
        else {
            jLabelDefaultOutputFolder.setVisible(false);
            outputTargetDirectory = new File(jTextFieldOutputFolder.getText());
        }
    }
	
	

			/**
			 * Multi-select chooser filtered by ZipFilter that starts from the last selection when
			 * there is one. It returns the selected files, or null when the dialog is not
			 * approved.
			 */
			public File[] InputFileChooser() {
					final JFileChooser fc = new JFileChooser();
					fc.setDialogTitle("Select a File");
					fc.setDialogType(JFileChooser.OPEN_DIALOG);
					fc.setMultiSelectionEnabled(true);
					ZipFilter filter = new ZipFilter();
					fc.setFileFilter(filter);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					
					if (inputFileDir != null) {
						File f = new File(inputFileDir);
						fc.setCurrentDirectory(f);
						f = null;
					}
					Component parent = this;
					int returnVal = fc.showDialog(parent, "OK");
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File[] selectedFile = fc.getSelectedFiles();
						return selectedFile;
					}
					else
						return null;
				}
	
	/**
	 * Folder-only chooser that also starts from inputFileDir; it returns null when the dialog is
	 * not approved.
	 */
	public File targetDirectoryChooser() {
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Select a Folder");
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		if (inputFileDir != null) {
			File f = new File(inputFileDir);
			fc.setCurrentDirectory(f);
			f = null;
		}
		Component parent = this;
		int returnVal = fc.showDialog(parent, "OK");
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fc.getSelectedFile();
			return selectedFile;
		}
		else
			return null;
	}
	
	/**
	 * Stores the trimmed name but shows labelText on the label; a null certificateName throws on
	 * trim.
	 */
	public void setCertificateName(String labelText, String certificateName) {
		this.certificateName = certificateName.trim();
		this.jLabelCertName.setText(labelText);
	}
	
	public void setValidity(String validity) {
		this.validity = validity;
		this.jLabelValidity.setText(validity);
	}
	
	public void setIssuerName(String issuerName) {
		this.issuerName = issuerName;
		this.jLabelIssuerName.setText(issuerName);
	}
	
	public void setSelectedcertificate(String selectedCertificate) {
		this.selectedCertificate = selectedCertificate;
	}
	
	/**
	 * An empty path hides the picture panel. Any other path replaces the previous picture label
	 * with a new 233x100 one. A null path throws on equals before anything changes.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
		if (imagePath.equals("")) {
			this.jPanelDisplayImage.setVisible(false);
		}
		else {
			this.jPanelDisplayImage.setVisible(true);
			if (labelImage != null) {
				jPanelDisplayImage.remove(labelImage);
			}
			this.jPanelDisplayImage.revalidate();
			this.jPanelDisplayImage.repaint();
			ImageIcon imageIcon =new ImageIcon(imagePath);
			labelImage = new JLabel();
			Dimension size = new Dimension(233, 100);
			labelImage.setIcon(imageIcon);
			labelImage.setPreferredSize(size);
			jPanelDisplayImage.setLayout(new GridLayout(1, 0));
			jPanelDisplayImage.setBackground(Color.WHITE);
			jPanelDisplayImage.add(labelImage, BorderLayout.CENTER);
			jPanelDisplayImage.revalidate();
			jPanelDisplayImage.repaint();
		}
	}
	
	public String getImagePath() {
		return imagePath;
	}
	
	public String getSignerType() {
		return signerType;
	}
	
	public void setSignerType(String signerType) {
		this.signerType = signerType;
	}

	/**
	 * Argument modes: 4 arguments are log, input ZIP list, password and output folder, and produce
	 * unsigned output. 6 arguments add a PFX path and its password. 7 arguments pick a store
	 * certificate by name args[5] and id args[6]; args[4] is not read. Any other count opens the
	 * form.
	 */
	public static void main(String[] args) {

			final PDFSigner pdfs = new PDFSigner();
			pdfs.setSignerType("EVAL");
			if(!(args.length==4 || args.length==6  || args.length==7))
			{
			pdfs.setVisible(true);
			}
			else
			{
	        	 pdfs.LogFlName = args[0];
	        	 if(args.length==4)
	        	 {
		        	 pdfs.SetArgValues(args[1],args[2],args[3]);
	        	 }
	        	 else if(args.length==6)
	        	 {
		        	 pdfs.SetArgValues(args[1],args[2],args[3]);
		        	 pdfs.FlagCallForDSC = true;
		        	 // A PFX that cannot be loaded ends the process after logging; the reason
		        	 // itself was already logged by SelectPfxCert.
		        	 if(!pdfs.SelectPfxCert(args[4],args[5]))
		        	 {
		        	    pdfs.SaveToFile("+ERR ","SELECTPFXCERT:FAIL");
		        	    System.exit(0);
		        	 }
	        	 }
		         else
		         {
		        	 pdfs.SetArgValues(args[1],args[2],args[3]);
		        	 pdfs.FlagCallForDSC = true;
		        	 if(!pdfs.SelectStoreCert(args[5],args[6]))
		        	 {
		        	    pdfs.SaveToFile("+ERR ","SELECTSTORECERT:FAIL");
		        	    // On a failed store match the store's names and ids are written to the log
		        	    // path with "certs" appended, so the caller can see what is available.
		        	    pdfs.SaveCertsToFile();
		        	    System.exit(0);
		        	 }
		         }
			  // doClick fires Proceed's listener on this thread before returning, so "+OK
			  // FINISHED" is written only after every file has been handled.
			  pdfs.setVisible(false);
			  pdfs.CallProceedClick();
			  pdfs.SaveToFile("+OK ", "FINISHED");
			  System.exit(0);
			}
	}
	
	/**
	 * Appends the status, the text and CR LF to the log file. Example: ("+ERR ", "Missing Input
	 * File") adds "+ERR Missing Input File\r\n". A write failure is shown in a dialog.
	 */
	private void SaveToFile(String status,String text){
		try {
			FileOutputStream fos = new FileOutputStream(new File(LogFlName),true);
			fos.write(status.getBytes());
			fos.write(text.getBytes());
			fos.write(13);
			fos.write(10);
			fos.close();
		  }
		 catch(IOException ioe)
		 {
			 JOptionPane.showMessageDialog(null, ioe.getMessage());
		 }
	}
	
	/**
	 * Fills the fields as the user would and switches on argument mode; outputTargetDirectory is
	 * set directly because no chooser or key event runs.
	 */
	public void SetArgValues(String inpfl,String pwd,String outfl)
	{
	   FlagCallWithArg = true;
	   jTextFieldInputFile.setText(inpfl);
	   jinputFilePasswordField.setText(pwd);
	   jTextFieldOutputFolder.setText(outfl);
	   outputTargetDirectory = new File(outfl); 
	}
	
	/**
	 * Runs the same handler as a user click, including the check on the button.
	 */
	public void CallProceedClick()
	{
	  jButtonProceed.doClick();	
	}

	/**
	 * Loads the PFX file the same way the browse button does, without prompts: an empty password
	 * string is passed as null, and the key and chain of the last listed alias are used. A null
	 * store or any exception logs a +ERR line and returns false; the table is built but not added
	 * to the panel.
	 */
	public boolean SelectPfxCert(String PfxFilePath,String PasswordStr)
	{
	  try
	  {
		keyStore = null;
		File p12File = new File(PfxFilePath);
		if(p12File != null)
		{
			char[] password = null;
			if(!PasswordStr.equals(""))
			{
				password = PasswordStr.toCharArray();
			}
			keyStore = KeyStoreUtils.getPKCS12Store(p12File, password);
			if(keyStore != null)
			{
				String alias = null;
				Enumeration<String> aliasholder = keyStore.aliases();
				while (aliasholder.hasMoreElements()) {
					alias = aliasholder.nextElement();
				}
				privateKey = (PrivateKey) keyStore.getKey(alias, password);
			    certificateChain = keyStore.getCertificateChain(alias);
				softTokenstoreTable = new KeyStoreTable(keyStore);
				targetField.setText(p12File.getAbsolutePath());
				return true;
			}
			else
			{
			  SaveToFile("+ERR ", "Reading PFX KeyStore");
			}
		}
		else
		{
		    SaveToFile("+ERR ", "Reading PFX File");
		}
      }	  
	  catch(Exception ex)
	  {
		 SaveToFile("+ERR ", ex.getMessage());
	  }
	  return false;
	  
	}
	
	/**
	 * Selects the first store row whose cleaned name and upper-cased id both match, so Proceed
	 * sees a selected row. Example: "'My Cert'" matches a row named "my cert". A missing store
	 * table throws, which is logged, and the method returns false.
	 */
	public boolean SelectStoreCert(String CertName,String CertID)
	{
	  try
	  {
		  // Quotes and spaces are removed from the requested name and from each table name, and
		  // names and IDs are compared in upper case.
		  CertName = CertName.toUpperCase().replace("'", "").replace("\"", "").replace(" ", "");
		  for (int i = 0; i < storeTable.getRowCount(); i++) {
			  String rowName = storeTable.getValueAt(i, 0).toString().toUpperCase().replace("'", "").replace("\"", "").replace(" ", "");
				if(rowName.equals(CertName) && storeTable.getValueAt(i, 1).toString().toUpperCase().equals(CertID.toUpperCase()))
				{
				  storeTable.setRowSelectionInterval(i,i);
  				  return true;
				}
		  }		
      }	  
	  catch(Exception ex)
	  {
		 SaveToFile("+ERR ", ex.getMessage());
	  }
	  return false;
	  
	}

	// Writes column 0 and column 1 of every store row, one per line, to the log path with "certs"
	// appended. Without a store table the file is left empty.
	private void SaveCertsToFile()
	{
		try {
			FileOutputStream fos = new FileOutputStream(new File(LogFlName + "certs"),true);
			for(int i = 0;storeTable != null && i < storeTable.getRowCount(); i++)
			{
				fos.write(storeTable.getValueAt(i, 0).toString().getBytes());
				fos.write(13);
				fos.write(10);
				fos.write(storeTable.getValueAt(i, 1).toString().getBytes());
				fos.write(13);
				fos.write(10);
			}
			fos.close();
		  }
		 catch(IOException ioe)
		 {
			 JOptionPane.showMessageDialog(null, ioe.getMessage());
		 }
	}

	
	public KeyStoreTable getStoreTable() {
		return storeTable;
	}
	
	public KeyStoreTable getSoftTokenstoreTable() {
		return softTokenstoreTable;
	}
	
	/**
	 * Builds the panel tree top to bottom: logo strip, input, password and output rows, the P12
	 * section, the certificate store with its View button, and the button row. It wires each
	 * control to its handler and packs the frame. Everything runs inside one try whose empty catch
	 * lets the frame be created even if a step fails.
	 */
	private void initComponents() {

        JPanel jPanelForm = new JPanel();
        jPanelImage = new JPanel();
        JPanel jPanelInputOutputFolder = new JPanel();
        JLabel jLabelSelectionHeader = new JLabel();
        JLabel jLabelInputFile = new JLabel();
        JLabel jLabelOutputFileOrFolder = new JLabel();
        jTextFieldInputFile = new JTextField(20);
        JButton jButtonInputFile = new JButton();
        jTextFieldOutputFolder = new JTextField();
        JButton jButtonOutputFolder = new JButton();
        jLabelDefaultOutputFolder = new JLabel();
        JSeparator jSeparator2 = new JSeparator();
        jLabelCertName = new JLabel();
        jLabelIssuerName = new JLabel();
        jLabelValidity = new JLabel();
        jPanelDisplayImage = new JPanel();
        JSeparator jSeparator3 = new JSeparator();
        JPanel jPanelButtons = new JPanel();
        jButtonProceed = new JButton();
        jButtonCancel = new JButton();
        jLabelProgressBar = new JLabel();
        JLabel jLabelInputFilePassword = new JLabel();
        jinputFilePasswordField = new JPasswordField(5);
        JPanel jpanelSoftToken = new JPanel();
        JPanel jPanelCertStore = new JPanel();
        JLabel softTokenLabel = new JLabel();
        JLabel certificateStoreLabel = new JLabel();
        targetField = new JTextField(20);
        JButton jButtonBrowse = new JButton();
        JLabel selectLabel = new JLabel();
        // wizardPanel serves as the parent component for the P12 chooser dialog.
        CardLayout cl = new CardLayout();
        wizardPanel = new JPanel(cl);
        JPanel p12CertificatePanel = new JPanel();
        softTokenCertificatePanel = new JPanel();
        JLabel orSelectLabel = new JLabel();
        JButton viewButton = new JButton("View Certificate");
        jLabelProgressBarStatus = new JLabel();
        
		// Closing the window ends the process, just like confirming Cancel.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        // Placeholder 608x65 layout; the constructor later replaces it with a two-cell grid.
        GroupLayout jPanelImageLayout = new GroupLayout(jPanelImage);
        jPanelImage.setLayout(jPanelImageLayout);
        jPanelImageLayout.setHorizontalGroup(
        		jPanelImageLayout.createParallelGroup(Alignment.LEADING)
        				.addGap(0, 608, Short.MAX_VALUE)
            );
        jPanelImageLayout.setVerticalGroup(
        		jPanelImageLayout.createParallelGroup(Alignment.LEADING)
        		        .addGap(0, 65, Short.MAX_VALUE)
        		    );
        

            jLabelSelectionHeader.setFont(new Font("Tahoma", Font.BOLD, 11));
            jLabelSelectionHeader.setText("File / Folder Selection");

            jLabelInputFile.setText("Select Form 16 PART B ZIP file");

            // Overrides the 20 columns given at construction, so both path fields are 40 columns
            // wide.
            jTextFieldInputFile.setColumns(40);

            jLabelOutputFileOrFolder.setText("Save to folder");

            jTextFieldOutputFolder.setColumns(40);
		
            jLabelInputFilePassword.setText("Password for input file");
			
			jinputFilePasswordField.setColumns(10);

            jButtonInputFile.setText("Browse");
            
            // Layout errors are ignored so the frame is still created
            try {                        
	            jButtonInputFile.addActionListener(new ActionListener() {
	                @Override
					public void actionPerformed(ActionEvent evt)
	                {
	                    jButtonInputFileActionPerformed(evt);
	                }
	            });
            
             // Typing in the output field updates outputTargetDirectory without the chooser; see
             // jTextFieldOutputFolderKeyReleased.
             jTextFieldOutputFolder.addKeyListener(new KeyAdapter() {
                @Override
				public void keyReleased(KeyEvent evt) {
                    jTextFieldOutputFolderKeyReleased(evt);
                }
            });
            jButtonOutputFolder.setText("Browse");
            
            jButtonOutputFolder.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent evt) {
                    jButtonOutputFolderActionPerformed(evt);
                }
            });

            
            GroupLayout jPanelInputOutputFolderLayout = new GroupLayout(jPanelInputOutputFolder);
            jPanelInputOutputFolder.setLayout(jPanelInputOutputFolderLayout);
            jPanelInputOutputFolderLayout.setHorizontalGroup(
            		jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING)
            				.addGroup(jPanelInputOutputFolderLayout.createSequentialGroup()
            						.addContainerGap()
                        .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanelInputOutputFolderLayout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING)
                                	.addComponent(jLabelInputFile)
                                	.addComponent(jLabelInputFilePassword)
                                    .addComponent(jLabelOutputFileOrFolder))
                                .addGap(10, 10, 10)
                                .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING, true)
                                    .addComponent(jTextFieldInputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jinputFilePasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jTextFieldOutputFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jButtonInputFile)
                                    .addComponent(jButtonOutputFolder)))
                            .addComponent(jLabelSelectionHeader))
                        .addContainerGap(46, Short.MAX_VALUE))
                );
            jPanelInputOutputFolderLayout.setVerticalGroup(
                jPanelInputOutputFolderLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelInputOutputFolderLayout.createSequentialGroup()
                        .addComponent(jLabelSelectionHeader)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabelInputFile)
                            .addComponent(jTextFieldInputFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonInputFile))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.BASELINE)
                        	.addComponent(jLabelInputFilePassword)
                        	.addComponent(jinputFilePasswordField))
                         .addPreferredGap(ComponentPlacement.RELATED)
                         .addGroup(jPanelInputOutputFolderLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabelOutputFileOrFolder)
                            .addComponent(jTextFieldOutputFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jButtonOutputFolder))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
            
           
            softTokenLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
            softTokenLabel.setText("Soft Token (Digital Signature Details)");

            selectLabel.setText("Select P12 file");

            jButtonBrowse.setText("Browse");

            jButtonBrowse.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent evt)
                {
                    softTokenBrowseButtonActionPerformed(evt);
                }
            });
            // The panel keeps JPanel's default FlowLayout, so label, field, button and the "OR"
            // label sit in one wrapping row.
            p12CertificatePanel.add(selectLabel);
            p12CertificatePanel.add(targetField);
            p12CertificatePanel.add(jButtonBrowse);
            p12CertificatePanel.add(orSelectLabel);
            orSelectLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
            orSelectLabel.setText("OR Select from Certificate Store below");

            GroupLayout jpanelSoftTokenLayout = new GroupLayout(jpanelSoftToken);
            jpanelSoftToken.setLayout(jpanelSoftTokenLayout);
            jpanelSoftTokenLayout.setHorizontalGroup(
            		jpanelSoftTokenLayout.createParallelGroup(Alignment.LEADING)
            				.addGroup(jpanelSoftTokenLayout.createSequentialGroup()
            				.addContainerGap()
            				.addGroup(jpanelSoftTokenLayout.createParallelGroup(Alignment.LEADING)
            				.addGroup(jpanelSoftTokenLayout.createSequentialGroup()
                        .addGap(17, 17, 17)
                        .addGroup(jpanelSoftTokenLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(p12CertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(softTokenCertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                     .addComponent(softTokenLabel))
                 .addContainerGap(6, Short.MAX_VALUE)));
            jpanelSoftTokenLayout.setVerticalGroup(
                    jpanelSoftTokenLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jpanelSoftTokenLayout.createSequentialGroup()
                            .addComponent(softTokenLabel)
                    		.addPreferredGap(ComponentPlacement.RELATED)
                    		.addComponent(p12CertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    		.addComponent(softTokenCertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addGroup(jpanelSoftTokenLayout.createParallelGroup(Alignment.BASELINE))
                            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                   );
            
            // SunMSCAPI exists only on Windows. On other systems storeCertificatePanel stays an
            // empty panel and there is no store table.
            if (System.getProperty("os.name").contains("Windows")) {
                storeCertificatePanel = displayCertificateStore();
            }
            certificateStoreLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
            certificateStoreLabel.setText("Certificate Store");
            
			// View shows the loaded P12 certificate when there is one, otherwise the selected
			// store certificate.
			viewButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					viewActionPerformed(evt);
				}
			});
            GroupLayout jPanelCertStoreLayout = new GroupLayout(jPanelCertStore);
            		jPanelCertStore.setLayout(jPanelCertStoreLayout);
            jPanelCertStoreLayout.setHorizontalGroup(
            		jPanelCertStoreLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelCertStoreLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanelCertStoreLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanelCertStoreLayout.createSequentialGroup()
                            		.addGap(5,5,5)
                                    .addGroup(jPanelCertStoreLayout.createParallelGroup(Alignment.LEADING, false)
                                            .addComponent(storeCertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addGap(5,5,5)
                                            .addComponent(viewButton))
                                            .addPreferredGap(ComponentPlacement.RELATED))
                            .addComponent(certificateStoreLabel))
                        .addContainerGap(46, Short.MAX_VALUE))
                );
            jPanelCertStoreLayout.setVerticalGroup(
            		jPanelCertStoreLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelCertStoreLayout.createSequentialGroup()
                        .addComponent(certificateStoreLabel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanelCertStoreLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(storeCertificatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanelCertStoreLayout.createParallelGroup(Alignment.BASELINE)
                        		.addComponent(viewButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                         .addPreferredGap(ComponentPlacement.RELATED)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
            
             // Matches the 233x100 size that setImagePath gives the picture label.
             jPanelDisplayImage.setMaximumSize(new Dimension(233, 100));
            GroupLayout jPanelDisplayImageLayout = new GroupLayout(jPanelDisplayImage);
            jPanelDisplayImage.setLayout(jPanelDisplayImageLayout);
            jPanelDisplayImageLayout.setHorizontalGroup(
            		jPanelDisplayImageLayout.createParallelGroup(Alignment.LEADING)
                    .addGap(0, 233, Short.MAX_VALUE)
                );
            jPanelDisplayImageLayout.setVerticalGroup(
            		jPanelDisplayImageLayout.createParallelGroup(Alignment.LEADING)
                    .addGap(0, 100, Short.MAX_VALUE)
                );
            jButtonProceed.setText("Proceed");
            jButtonProceed.setHorizontalAlignment(SwingConstants.RIGHT);
            jButtonProceed.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent evt) {
                    jButtonProceedActionPerformed(evt);
                }
            });
            jButtonCancel.setText("Cancel");
            jButtonCancel.setHorizontalAlignment(SwingConstants.RIGHT);
            jButtonCancel.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent evt) {
                    jButtonCancelActionPerformed(evt);
                }
            });
            jLabelProgressBar.setFont(new Font("Tahoma", Font.BOLD, 11));
            jLabelProgressBarStatus.setFont(new Font("Tahoma", Font.BOLD, 11));

            GroupLayout jPanelButtonsLayout = new GroupLayout(jPanelButtons);
            jPanelButtons.setLayout(jPanelButtonsLayout);
            // Fixed gaps and widths place the status labels and buttons: 188 pixels, a 150-pixel
            // label, 5, a 20-pixel label, 5, then the two buttons.
            jPanelButtonsLayout.setHorizontalGroup(
            		jPanelButtonsLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelButtonsLayout.createSequentialGroup()
                        .addGap(188, 188, 188)
                        .addComponent(jLabelProgressBar, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(jLabelProgressBarStatus, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                        .addGap(5, 5, 5)
                        .addComponent(jButtonProceed)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)
                        .addContainerGap(10, Short.MAX_VALUE))
                );
            jPanelButtonsLayout.setVerticalGroup(
            		jPanelButtonsLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelButtonsLayout.createSequentialGroup()
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelButtonsLayout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanelButtonsLayout.createParallelGroup(Alignment.BASELINE)
                                .addComponent(jButtonProceed)
                                .addComponent(jButtonCancel))
                            .addComponent(jLabelProgressBar, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                        	.addComponent(jLabelProgressBarStatus, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE))
                    )
                );
            
            GroupLayout jPanelFormLayout = new GroupLayout(jPanelForm);
            jPanelForm.setLayout(jPanelFormLayout);
            jPanelFormLayout.setHorizontalGroup(
            		jPanelFormLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelFormLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 640, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(10, Short.MAX_VALUE))
                    .addComponent(jPanelImage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelFormLayout.createSequentialGroup()
	                        .addGroup(jPanelFormLayout.createParallelGroup(Alignment.TRAILING)
	                            .addComponent(jPanelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                            .addGroup(Alignment.LEADING, jPanelFormLayout.createParallelGroup(Alignment.LEADING, false)
	                            		.addComponent(jpanelSoftToken)
	                            		.addGroup(jPanelFormLayout.createSequentialGroup()
	                            			.addContainerGap()
	                            			.addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 640, GroupLayout.PREFERRED_SIZE))
	                            		.addComponent(jPanelCertStore)
	                            		.addGroup(jPanelFormLayout.createSequentialGroup()
	                            				.addContainerGap())
		                                .addComponent(jPanelInputOutputFolder, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		                                .addGroup(jPanelFormLayout.createSequentialGroup()
				                        .addContainerGap())))
	                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
            jPanelFormLayout.setVerticalGroup(
            		jPanelFormLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(jPanelFormLayout.createSequentialGroup()
                        .addComponent(jPanelImage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(jPanelInputOutputFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jpanelSoftToken, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jPanelCertStore, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jPanelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                );

            
            // The form is fixed at 560 pixels high and the frame is not resizable, so the
            // soft-token (120) and store (180) sections keep their set heights.
            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
            		layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jPanelForm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                );
            layout.setVerticalGroup(
            		layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jPanelForm, GroupLayout.PREFERRED_SIZE, 560, GroupLayout.PREFERRED_SIZE)
                );
            
            // pack() sets the frame size here, which the constructor then reads through getWidth
            // and getHeight to centre the window.
            this.pack();
            
            //Remove all the objects to free the memory
            
            jSeparator2 = null;
            // Only the local references are cleared; the components stay in the hierarchy through
            // their parent panels.
            jSeparator3 = null;
            jPanelButtons = null;
			softTokenLabel = null;
            orSelectLabel = null;
            jLabelInputFilePassword = null;
            jLabelSelectionHeader = null;
            jLabelInputFile = null;
            jLabelOutputFileOrFolder = null;
            jPanelInputOutputFolder = null;
			p12CertificatePanel = null;
            jpanelSoftToken = null;
			jPanelCertStore = null;
            jPanelForm = null;
            jPanelFormLayout=null;
            layout=null;
            jPanelCertStoreLayout=null;
            jPanelInputOutputFolderLayout=null;
            jPanelButtonsLayout=null;
            jPanelDisplayImageLayout=null;
            jPanelImageLayout=null;
            jpanelSoftTokenLayout = null;
            }
            catch (Exception e) {
            }
            
    }
	
	/**
	 * This is used for displaying the certificate on the panel
	 * @return the panel holding the certificate store table
	 */
	private JComponent displayCertificateStore() {
		// Opens the Windows "WINDOWS-MY" store through the SunMSCAPI provider and shows it in a
		// scrolling table. Load failures are swallowed, so the table is built from whatever
		// keyStore then holds. A CertificateException from the table returns an empty panel with a
		// warning.
		storeCertificatePanel = new JPanel();
		certStoreContainer = new JPanel();
		try {
			keyStore = KeyStore.getInstance("WINDOWS-MY", "SunMSCAPI");
			// This store has no file or password, so both arguments to load are null.
			keyStore.load(null,null);
		} catch (KeyStoreException e) {

		} catch (NoSuchAlgorithmException e) {

		} catch (CertificateException e) {

		} catch (IOException ioe) {

		} catch (NoSuchProviderException e) {

		}
		try {
			storeTable = new KeyStoreTable(keyStore);
		} catch (KeyStoreException e) {

		} catch (CertificateException e) {
			// A certificate without a private key cannot sign, so the store panel stays empty.
			DialogBox.showWarningBox(this, "This is not a valid certificate. There is no private key associated with this certificate.");
			return storeCertificatePanel;
		}
		JScrollPane sp = new JScrollPane(storeTable);
		// A fixed 520x75 viewport with an always-visible vertical bar gives room for a few rows
		// inside the 180-pixel store section.
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sp.getViewport().setPreferredSize(new Dimension(520, 75));
		sp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		certStoreContainer.removeAll();
		certStoreContainer.add(sp);
		return certStoreContainer;
	}
	
	/**
	 * Shows the certificate of the last alias in the loaded P12 table or, if there is none, the
	 * selected store certificate. It then records the selection through setSelectedcertificate:
	 * the P12 path with each backslash doubled, or "Windows Store" when no P12 path is set.
	 */
	private void viewActionPerformed(ActionEvent evt) {
        if (softTokenstoreTable != null && softTokenstoreTable.getRowCount() != 0) {
            if (targetField.getText().equals("") || targetField.getText() == null) {
		   DialogBox.showMessageBox(this, "Please select the certificate");
                return;
            }
           
            String alias = null;
            try {
                Enumeration<String> aliasholder = softTokenstoreTable.getKeyStore().aliases();
                while (aliasholder.hasMoreElements()) {
                    alias = aliasholder.nextElement();

                }
            } catch (KeyStoreException e) {
                
            }
            X509Certificate cert = null;
            try {
                cert = (X509Certificate)softTokenstoreTable.getKeyStore().getCertificate(alias);
                certViewer = new CertViewer(this, cert);
                certViewer.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        certViewer.setVisible(false);
                        certViewer = null;
                    }
                    
                });
                certViewer.setVisible(true);
            } catch (KeyStoreException e) {

            } finally {
                cert = null;
            }
        }
        else if (storeTable != null && storeTable.getRowCount() != 0) {
            
            if (storeTable.getSelectedEntry() == null) {
                DialogBox.showMessageBox(this, "Please select the certificate");
                return;
            }
            
            certSelected = storeTable.getSelectedEntry().getAlias();
            X509Certificate cert = null;
            try {
                cert = (X509Certificate)storeTable.getKeyStore().getCertificate(certSelected);
                certViewer = new CertViewer(this, cert);
                certViewer.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent we) {
                        certViewer.setVisible(false);
                        certViewer = null;
                    }
                });
                certViewer.setVisible(true);
            } catch (KeyStoreException e) {
            	
            } finally {
                cert = null;
            }
        }
	    String targetPath = "";
	    if (!targetField.getText().equals("")) {
	        // Splitting on backslashes and joining with two backslashes doubles each separator;
	        // empty tokens are skipped, so repeated or leading separators collapse. Example:
	        // "C:\certs\a.p12" gives tokens "C:", "certs" and "a.p12", and the result
	        // "C:\\certs\\a.p12" once the trailing pair is cut off.
	        StringTokenizer st = new StringTokenizer(targetField.getText(), "\\");
            StringBuilder modifiedPath = new StringBuilder();
            String tempToken;
            while (st.hasMoreElements()) {
                tempToken = (String)st.nextElement();
                modifiedPath.append(tempToken).append("\\\\");
            }
	        targetPath = modifiedPath.toString().substring(0, modifiedPath.toString().length() - 2);
	    }
		if (targetPath != "" && targetPath.length() > 0) {
            setSelectedcertificate(targetPath);
		}
		else {
            setSelectedcertificate("Windows Store");
		}
	}
	
	/**
	 * Returns the temp folder under the output folder, or null when no output folder is set or it
	 * does not exist; the temp folder itself may not exist yet.
	 */
	public File GetTempDirectory()
	{
		File tempFolder = null;
	   if (outputTargetDirectory != null && outputTargetDirectory.exists())
	   {
			String destFolderName = outputTargetDirectory.getAbsolutePath() + File.separator + "temp";
			tempFolder = new File(destFolderName);
	   }
	   return tempFolder;
	}

	/**
	 * Checks whether the given file version is compatible with the PDF
	 * Converter Utility jar
	 * 
	 * @return true if the file version is V1.6
	 */
	public boolean checkFileVersion(String destFileName) {
		// Reads the first line and discards it, then takes the second '^'-separated field of the
		// second line as the version. Example: a second line "R^V1.6^..." gives "V1.6" and true,
		// compared case-insensitively. A missing file, fewer than two lines or a line with one
		// field leaves versionId empty and returns false.
		String header = null;
		String content = null;
		String[] contentarray = null;
		String versionId = "";
		BufferedReader bufferReader = null;

		try {
			bufferReader = new BufferedReader(new FileReader(destFileName));
			header = bufferReader.readLine().trim();
			content = bufferReader.readLine().trim();
			// split takes a regular expression, so the caret is escaped to split on a literal "^".
			contentarray = content.split("\\^");
			bufferReader.close();
			bufferReader = null;
			versionId = contentarray[1];
		} catch (FileNotFoundException erfnf) {
		} catch (IOException eio) {
		} catch (Exception e) {
		} finally {
			header = null;
			content = null;
			contentarray = null;
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException eio) {
				}
			}
		}
		if (versionId.equalsIgnoreCase("V1.6")) {
			return true;
		} else
			return false;
	}

   private static class ZipFilter extends FileFilter {
       @Override
	public boolean accept(File file) {
           // Folders are listed so that they can be opened. Files match on the suffix only,
           // case-sensitive.
           return file.isDirectory() || file.getName().endsWith(".zip");
       }
       /**
        * Text shown in the chooser's file-type list.
        */
       @Override
	public String getDescription() {
           return "ZIP File";
       }
   }   
   
   private static class P12Filter extends FileFilter {
       @Override
	public boolean accept(File file) {
           // Folders are listed so that they can be opened. Both the .p12 and .pfx suffixes are
           // accepted, case-sensitive.
           return file.isDirectory() || file.getName().endsWith(".p12") || file.getName().endsWith(".pfx");
       }
       @Override
	public String getDescription() {
           return "P12 File";
       }
   }


}
