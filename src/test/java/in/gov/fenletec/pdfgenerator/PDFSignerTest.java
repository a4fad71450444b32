package in.gov.fenletec.pdfgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import emascertviewer.CertViewer;
import mscapi.SunMSCAPI;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.KeyStoreTable;
import util.KeyStoreUtils;

public class PDFSignerTest {

	// Labels, the version line, two certificate lines and a 256-character signature tail.
	static final String DATA = "EMPLOYEE PAN^EMPLOYEE NAME^GROSS SALARY\r\nX^V1.6^2024-25\r\n"
			+ "ABCDE1234F^Asha Rao^850000\r\nFGHIJ5678K^Ravi Kumar^920000\r\n" + "ab".repeat(128);
	/**
	 * runMain splits this on commas into JVM options, so the store path must hold no comma.
	 */
	static final String STORE_OPTIONS = "-Djava.security.properties=stubs/mscapi.security,-Dos.name=Linux Windows,-Dmscapi.password=secret,-Dmscapi.store=" + resource("store.p12");

	// The P12 panel comes first in the window, so its Browse is the first of the three.
	static final int P12_BROWSE = 0;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static String resource(String name) {
		return new File("src/test/resources", name).getAbsolutePath();
	}

	// A PDFSigner whose certificate store is the stand-in's store.p12, as on Windows.
	static PDFSigner storeSigner() {
		System.setProperty("mscapi.store", resource("store.p12"));
		System.setProperty("mscapi.password", "secret");
		// Tests share one JVM, so the provider is added only once.
		if (Security.getProvider("SunMSCAPI") == null) {
			Security.addProvider(new SunMSCAPI());
		}
		String osName = System.getProperty("os.name");
		// os.name is changed only around the constructor and put back in the finally, even when
		// construction throws.
		System.setProperty("os.name", "Linux Windows");
		try {
			return new PDFSigner();
		}
		finally {
			System.setProperty("os.name", osName);
		}
	}

	File zip(String password) throws Exception {
		File folder = temp.newFolder();
		File data = new File(folder, "form16.txt");
		Files.write(data.toPath(), DATA.getBytes());
		File zip = new File(folder, "form16.zip");
		ZipParameters parameters = new ZipParameters();
		// Standard ZIP encryption with the given password, and the one entry, form16.txt, holds
		// DATA.
		parameters.setEncryptFiles(true);
		parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		parameters.setPassword(password);
		new ZipFile(zip).addFile(data, parameters);
		return zip;
	}

	// Runs the argument mode as the user does, in its own java process, and gives its log.
	String runMain(String options, String... args) throws Exception {
		// The child uses this JVM's java and class path, so it finds the same classes as this
		// test.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		if (!options.isEmpty()) {
			command.addAll(Arrays.asList(options.split(",")));
		}
		command.add(PDFSigner.class.getName());
		command.addAll(Arrays.asList(args));
		// The child's output goes to the test's console, and only the log file named by args[0] is
		// checked.
		Process process = new ProcessBuilder(command).inheritIO().start();
		// After 60 seconds the child is killed and the test fails.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("The argument mode did not end");
		}
		return new String(Files.readAllBytes(new File(args[0]).toPath()));
	}

	// The components of this type, in the order the window holds them.
	static <T extends Component> List<T> find(Container container, Class<T> type) {
		// Searches depth first in getComponents order, and the children of a matching component
		// are not searched. P12_BROWSE and the field indexes rely on this order.
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			else if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	static void click(PDFSigner pdfs, String text, int index) {
		List<AbstractButton> buttons = new ArrayList<AbstractButton>();
		for (AbstractButton button : find(pdfs.getContentPane(), AbstractButton.class)) {
			if (text.equals(button.getText())) {
				buttons.add(button);
			}
		}
		// invokeLater, not invokeAndWait, because the click may open a modal dialog, and
		// invokeAndWait would then wait for an answer that only this thread can give.
		SwingUtilities.invokeLater(buttons.get(index)::doClick);
	}

	// Waits for a dialog of the given class to show, and gives it.
	static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		// Polls 100 times at 100 ms, so about 10 seconds pass before failing.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + type.getSimpleName() + " showed");
	}

	// Answers the option pane that shows: types the password into its field, if it has one, and
	// presses OK, or Cancel when password is null. Gives the pane's message.
	static String answer(String password) throws Exception {
		JDialog dialog = showing(JDialog.class);
		// The first component of the dialog's content pane is taken to be the option pane.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		Object message = pane.getMessage();
		// askPassword passes {message, field} as the message, so index 1 is the field and index 0
		// the text.
		if (message instanceof Object[]) {
			((JPasswordField) ((Object[]) message)[1]).setText(password);
			message = ((Object[]) message)[0];
		}
		// Setting the value closes the pane's dialog, and the waiting showConfirmDialog or
		// showMessageDialog returns.
		SwingUtilities.invokeAndWait(() -> pane.setValue(password == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION));
		return String.valueOf(message);
	}

	// Chooses the file in the file chooser that shows.
	static void choose(File file) throws Exception {
		JFileChooser chooser = (JFileChooser) showing(JDialog.class).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			// approveSelection closes the chooser as if its Open button were pressed.
			chooser.approveSelection();
		});
	}

	@Test
	public void windowLaysOutAndItsButtonsAnswer() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		assertTrue(pdfs.getWidth() > 0);
		click(pdfs, "Proceed", 0);
		// Proceed with no input file chosen.
		assertEquals("Please select the input file", answer(""));
		click(pdfs, "Cancel", 0);
		// Cancelling the exit question keeps the window for dispose.
		assertEquals("Do you want to exit from TRACES-PDF Generation Utility?", answer(null));
		pdfs.dispose();
	}

	@Test
	public void p12BrowseAsksAgainOnWrongPasswordThenListsAndViewsTheCertificate() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		click(pdfs, "Browse", P12_BROWSE);
		choose(new File(resource("signer.p12")));
		// Wrong, then Cancel: the first prompt, the repeated prompt and the cancel notice show in
		// turn, and no P12 is kept.
		assertEquals("Enter the token Password.", answer("wrong"));
		assertEquals("Enter the correct token password.", answer(null));
		assertEquals("The operation is cancelled", answer(""));
		assertNull(pdfs.getSoftTokenstoreTable());

		click(pdfs, "Browse", P12_BROWSE);
		choose(new File(resource("signer.p12")));
		answer("secret");
		click(pdfs, "View Certificate", 0);
		CertViewer viewer = showing(CertViewer.class);
		assertTrue(viewer.getTitle().contains("CN=PDF Signer"));
		assertEquals("PDF Signer", pdfs.getSoftTokenstoreTable().getValueAt(0, 0));
		viewer.dispose();

		// A later Browse that is cancelled keeps the loaded P12, and it can still be viewed.
		click(pdfs, "Browse", P12_BROWSE);
		// Disposing the chooser ends the Browse without a file.
		showing(JDialog.class).dispose();
		click(pdfs, "View Certificate", 0);
		assertTrue(showing(CertViewer.class).getTitle().contains("CN=PDF Signer"));
		pdfs.dispose();
	}

	@Test
	public void viewShowsTheSelectedStoreRowAfterACancelledP12Browse() throws Exception {
		PDFSigner pdfs = storeSigner();
		assertEquals(2, pdfs.getStoreTable().getRowCount());
		click(pdfs, "View Certificate", 0);
		// View with no row selected.
		assertEquals("Please select the certificate", answer(""));
		click(pdfs, "Browse", P12_BROWSE);
		showing(JDialog.class).dispose();
		// Row 1 rather than row 0, so the check shows the selection is followed.
		SwingUtilities.invokeAndWait(() -> pdfs.getStoreTable().setRowSelectionInterval(1, 1));
		click(pdfs, "View Certificate", 0);
		CertViewer viewer = showing(CertViewer.class);
		assertTrue(viewer.getTitle().contains("CN=" + pdfs.getStoreTable().getValueAt(1, 0)));
		viewer.dispose();
		pdfs.dispose();
	}

	@Test
	public void aTypedOutputFolderIsWhereProceedWorks() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		File typed = temp.newFolder("typed");
		// The P12 field comes first, then the input file, its password and the output folder.
		List<JTextField> fields = find(pdfs.getContentPane(), JTextField.class);
		fields.get(1).setText(zip("zippass").getPath());
		fields.get(2).setText("zippass");
		JTextField output = fields.get(3);
		SwingUtilities.invokeAndWait(() -> {
			output.setText(typed.getPath());
			// The field has no focus here, so the release of the last key typed goes to its listener.
			output.getKeyListeners()[0].keyReleased(new KeyEvent(output, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_D, 'd'));
		});
		click(pdfs, "Proceed", 0);
		// OK to going on without a signature.
		assertEquals("Do you want to continue without Digital Signature?", answer(""));
		// This only waits for the next dialog, and by then the temp folder exists inside the typed
		// folder, which shows the typed path was taken.
		showing(JDialog.class);
		assertTrue(new File(typed, "temp").isDirectory());
		// DATA's tail fails the check, so no PDF is made.
		assertEquals("The input file form16.zip is tampered\n0 PDFs are generated sucessfully.", answer(""));
		// The empty task runs after everything already queued on the event thread, so the clean-up
		// after the message has run before the folder is checked.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(0, typed.list().length);
		pdfs.dispose();
	}

	@Test
	public void argumentModeReportsTheTamperedFileAndRemovesItsTempFolder() throws Exception {
		File out = temp.newFolder("out");
		File log = new File(temp.getRoot(), "log.txt");
		// Each log line ends in CRLF, and afterwards the output folder is empty, temp folder
		// included.
		assertEquals("+OK 0\r\n+OK FINISHED\r\n", runMain("", log.getPath(), zip("zippass").getPath(), "zippass", out.getPath()));
		assertEquals(0, out.list().length);
	}

	@Test
	public void argumentModeLogsMissingFieldsAndAWrongP12Password() throws Exception {
		File out = temp.newFolder("out");
		String zip = zip("zippass").getPath();
		// An empty argument counts as missing, and each run writes its own log.
		assertEquals("+ERR Missing Input File\r\n+OK FINISHED\r\n", runMain("", temp.getRoot() + "/1.log", "", "zippass", out.getPath()));
		assertEquals("+ERR Missing Input File Password\r\n+OK FINISHED\r\n", runMain("", temp.getRoot() + "/2.log", zip, "", out.getPath()));
		assertEquals("+ERR Missing Output Folder\r\n+OK FINISHED\r\n", runMain("", temp.getRoot() + "/3.log", zip, "zippass", ""));
		// Only the last line is checked.
		assertTrue(runMain("", temp.getRoot() + "/4.log", zip, "zippass", out.getPath(), resource("signer.p12"), "wrong").endsWith("+ERR SELECTPFXCERT:FAIL\r\n"));
	}

	@Test
	public void zipEntryThatClimbsOutOfTheTempFolderIsNotExtracted() throws Exception {
		File out = temp.newFolder("out");
		File zip = new File(temp.getRoot(), "climb.zip");
		try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entry name leads out of the folder it is extracted to, and the file is plain,
			// not encrypted, though a password is passed.
			zipOut.putNextEntry(new ZipEntry("../climbed.txt"));
			zipOut.write(DATA.getBytes());
		}
		assertEquals("+OK 0\r\n+OK FINISHED\r\n", runMain("", temp.getRoot() + "/log.txt", zip.getPath(), "zippass", out.getPath()));
		assertFalse(new File(temp.getRoot(), "climbed.txt").exists());
	}

	@Test
	public void storeArgumentModeSelectsARowByNameAndIdOrListsTheRows() throws Exception {
		File out = temp.newFolder("out");
		KeyStoreTable table = storeSigner().getStoreTable();
		String log = temp.getRoot() + "/store.log";
		String zip = zip("zippass").getPath();
		assertEquals("+OK 0\r\n+OK FINISHED\r\n", runMain(STORE_OPTIONS, log, zip, "zippass", out.getPath(), "", "Test Signer",
				table.getValueAt(table.getValueAt(0, 0).equals("Test Signer") ? 0 : 1, 1).toString().toLowerCase()));
		assertTrue(runMain(STORE_OPTIONS, temp.getRoot() + "/fail.log", zip, "zippass", out.getPath(), "", "Nobody", "1").endsWith("+ERR SELECTSTORECERT:FAIL\r\n"));
		// On failure the rows are written to the log path with certs appended, each name and ID on
		// its own CRLF line.
		String certs = new String(Files.readAllBytes(new File(temp.getRoot(), "fail.logcerts").toPath()));
		for (int row = 0; row < 2; row++) {
			assertTrue(certs.contains(table.getValueAt(row, 0) + "\r\n" + table.getValueAt(row, 1) + "\r\n"));
		}
	}

	@Test
	public void checkFileVersionReadsTheSecondFieldOfTheSecondLine() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		File good = temp.newFile("good.txt");
		Files.write(good.toPath(), DATA.getBytes());
		File bad = temp.newFile("bad.txt");
		// Only the version field differs from DATA.
		Files.write(bad.toPath(), DATA.replace("V1.6", "V1.5").getBytes());
		File oneLine = temp.newFile("oneline.txt");
		Files.write(oneLine.toPath(), "X^V1.6".getBytes());
		assertTrue(pdfs.checkFileVersion(good.getPath()));
		assertFalse(pdfs.checkFileVersion(bad.getPath()));
		// A file with no second line is refused.
		assertFalse(pdfs.checkFileVersion(oneLine.getPath()));
		pdfs.dispose();
	}

	@Test
	public void wrongP12PasswordAndAStoreWithoutAKeyAreRefused() throws Exception {
		assertNull(KeyStoreUtils.getPKCS12Store(new File(resource("signer.p12")), "wrong".toCharArray()));
		KeyStore p12 = KeyStoreUtils.getPKCS12Store(new File(resource("signer.p12")), "secret".toCharArray());
		KeyStore certificatesOnly = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty store, which then gets one certificate entry and no key.
		certificatesOnly.load(null, null);
		certificatesOnly.setCertificateEntry("only", p12.getCertificate("signer"));
		try {
			new KeyStoreTable(certificatesOnly);
			fail("A store with no private key must be refused");
		}
		catch (CertificateException e) {
		}
	}
}
