/*
 * A Swing background task. The constructor settles where the signing key comes from.
 * doInBackground then reads the data file and builds each certificate's PDF in memory with
 * createPDF. Each PDF is written to the output folder either as built or through a PdfStamper
 * signature. The key is either handed in ready or read from a key store by alias once the task
 * runs, and when neither is set every PDF stays unsigned.
 */
package in.gov.fenletec.pdfgenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import util.KeyStoreTable;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Makes one Form 16 Part B PDF for each certificate line of a checked data file, and signs it
 * when a key is at hand. The data file holds the labels on line 1, the version line on line 2,
 * one certificate per further line with its values separated by '^', and the signature as the
 * last 256 characters.
 */
public class CreatePDFTask extends SwingWorker<List<String>, Void> {

	private String dataFilePath;
	private File outputTargetDirectory;
	/**
	 * Either privateKey and certificateChain are set here, or keyStore and alias are, and
	 * doInBackground fills the first pair from the second.
	 */
	private PrivateKey privateKey = null;
	private Certificate[] certificateChain = null;
	private KeyStore keyStore = null;
	private String alias = null;

	// The key is chosen here, on the caller's thread, because Proceed waits on get() on the event
	// thread and the background work must not touch the window.
	public CreatePDFTask(String dataFilePath, boolean withDigitalSignature, File outputTargetDirectory, PrivateKey privateKey, Certificate[] certificateChain, PDFSigner pdfSigner) {
		this.dataFilePath = dataFilePath;
		this.outputTargetDirectory = outputTargetDirectory;
		// With no signature asked, or with neither a loaded P12 nor a selected row, all four
		// fields stay null and the PDFs are written unsigned.
		if (withDigitalSignature) {
			KeyStoreTable storeTable = pdfSigner.getStoreTable();
			// A loaded P12 gives the key and chain passed in. Otherwise the selected entry of the
			// Windows store signs, and that store takes no password.
			if (pdfSigner.getSoftTokenstoreTable() != null) {
				this.privateKey = privateKey;
				this.certificateChain = certificateChain;
			}
			else if (storeTable != null && storeTable.getSelectedEntry() != null) {
				this.keyStore = storeTable.getKeyStore();
				this.alias = storeTable.getSelectedEntry().getAlias();
			}
		}
	}

	@Override
	protected List<String> doInBackground() throws Exception {
		List<String> filesCreated = new ArrayList<String>();
		if (keyStore != null) {
			privateKey = (PrivateKey) keyStore.getKey(alias, null);
			certificateChain = keyStore.getCertificateChain(alias);
		}
		// Decoded with the platform default charset, so the 256 cut below counts characters, not
		// bytes, and a shorter file makes substring throw and fails the task.
		String data = new String(Files.readAllBytes(new File(dataFilePath).toPath()));
		// The signature tail is left out of the PDFs.
		String[] lines = data.substring(0, data.length() - 256).split("\r?\n");
		// The limit of -1 keeps trailing empty fields, so a line ending in '^' still has a value
		// for its last label.
		String[] labels = lines[0].split("\\^", -1);
		// Index 0 holds the labels and 1 the version line, so certificates start at 2.
		for (int lineIndex = 2; lineIndex < lines.length; lineIndex++) {
			if (lines[lineIndex].trim().isEmpty()) {
				continue;
			}
			String[] values = lines[lineIndex].split("\\^", -1);
			// The first value names the file, so two lines with the same first value write one
			// file and list its path twice.
			File pdfFile = new File(outputTargetDirectory, values[0].trim() + ".pdf");
			// The file is opened before the PDF is built, so an exception in building or signing
			// leaves it empty or partial and ends the task with later lines not done.
			try (OutputStream out = new FileOutputStream(pdfFile)) {
				byte[] pdf = createPDF(labels, values);
				if (privateKey == null) {
					out.write(pdf);
				}
				else {
					PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0');
					stamper.getSignatureAppearance().setCrypto(privateKey, certificateChain, null, PdfSignatureAppearance.WINCER_SIGNED);
					stamper.close();
				}
			}
			filesCreated.add(pdfFile.getAbsolutePath());
		}
		return filesCreated;
	}

	// The title, then one row for each label with the value in the same place of the line.
	private static byte[] createPDF(String[] labels, String[] values) throws DocumentException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, pdf);
		document.open();
		Paragraph title = new Paragraph("FORM NO. 16 PART B", new Font(Font.HELVETICA, 14, Font.BOLD));
		title.setAlignment(Element.ALIGN_CENTER);
		title.setSpacingAfter(15);
		document.add(title);
		PdfPTable table = new PdfPTable(2);
		for (int i = 0; i < labels.length; i++) {
			table.addCell(labels[i]);
			// Missing values give empty cells and values beyond the labels are dropped, so labels
			// A^B^C with line X^Y give the rows A X, B Y and C with an empty cell.
			table.addCell(i < values.length ? values[i] : "");
		}
		document.add(table);
		document.close();
		return pdf.toByteArray();
	}

	// Empties a folder, sub-folders included, and leaves the folder itself.
	public static void removeFiles(File folder) {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				// The sub-folder is emptied first because a folder that still holds files cannot
				// be deleted.
				removeFiles(file);
			}
			file.delete();
		}
	}
}
