/*
 * Drives CreatePDFTask over PDFSignerTest.DATA through createPDFs, which writes the data to a
 * temporary file, runs the task and checks the two file names. signer checks each PDF's signature.
 * The cases cover the unsigned text, signing with a loaded P12, signing with the selected store
 * row, and removeFiles.
 */
package in.gov.fenletec.pdfgenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

// PDF creation is tried behind the data file's signature check, as Proceed hands a checked file on.
public class CreatePDFTaskTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// Runs the task as Proceed does and gives the PDFs it made, after checking their names.
	List<String> createPDFs(PDFSigner pdfs, boolean withDigitalSignature) throws Exception {
		File data = temp.newFile();
		Files.write(data.toPath(), PDFSignerTest.DATA.getBytes());
		File out = temp.newFolder();
		CreatePDFTask task = new CreatePDFTask(data.getPath(), withDigitalSignature, out, pdfs.privateKey, pdfs.certificateChain, pdfs);
		task.execute();
		// get blocks until the task ends, and an exception in doInBackground fails the test from
		// here.
		List<String> files = task.get();
		// Each PDF is named by the PAN of its line, in line order.
		assertArrayEquals(new String[] { new File(out, "ABCDE1234F.pdf").getAbsolutePath(), new File(out, "FGHIJ5678K.pdf").getAbsolutePath() }, files.toArray());
		// The window is disposed only after the task has read its tables.
		pdfs.dispose();
		return files;
	}

	// The signer's name, or "unsigned", after checking the signature.
	static String signer(String pdf) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		if (fields.getSignatureNames().isEmpty()) {
			return "unsigned";
		}
		// Only the first signature is checked, and verify tests the signed digest against the
		// content.
		PdfPKCS7 pkcs7 = fields.verifySignature(fields.getSignatureNames().get(0));
		assertTrue(pkcs7.verify());
		// getName gives the form CN=PDF Signer,O=Test, with no space after the comma.
		return pkcs7.getSigningCertificate().getSubjectX500Principal().getName();
	}

	@Test
	public void eachCertificateLineGivesAnUnsignedPDFWithItsValues() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		pdfs.SelectPfxCert(PDFSignerTest.resource("signer.p12"), "secret");
		// A P12 is loaded, yet the PDFs stay unsigned because the flag is false.
		List<String> files = createPDFs(pdfs, false);
		String first = new PdfTextExtractor(new PdfReader(files.get(0))).getTextFromPage(1);
		String second = new PdfTextExtractor(new PdfReader(files.get(1))).getTextFromPage(1);
		for (String text : new String[] { "FORM NO. 16 PART B", "EMPLOYEE PAN", "EMPLOYEE NAME", "GROSS SALARY" }) {
			assertTrue(first.contains(text) && second.contains(text));
		}
		// Each PDF holds only its own line's values.
		assertTrue(first.contains("Asha Rao") && first.contains("850000") && !first.contains("Ravi Kumar"));
		assertTrue(second.contains("Ravi Kumar") && second.contains("920000"));
		assertEquals("unsigned", signer(files.get(0)));
	}

	@Test
	public void aLoadedP12SignsEveryPDF() throws Exception {
		PDFSigner pdfs = new PDFSigner();
		assertTrue(pdfs.SelectPfxCert(PDFSignerTest.resource("signer.p12"), "secret"));
		for (String pdf : createPDFs(pdfs, true)) {
			assertEquals("CN=PDF Signer,O=Test", signer(pdf));
		}
	}

	@Test
	public void theSelectedStoreRowSignsWhenNoP12IsLoaded() throws Exception {
		PDFSigner pdfs = PDFSignerTest.storeSigner();
		// The row is found by name because the store's row order is not fixed.
		int row = pdfs.getStoreTable().getValueAt(0, 0).equals("Other Signer") ? 0 : 1;
		pdfs.getStoreTable().setRowSelectionInterval(row, row);
		for (String pdf : createPDFs(pdfs, true)) {
			assertEquals("CN=Other Signer,O=Test", signer(pdf));
		}
	}

	@Test
	public void removeFilesEmptiesTheFolderAndKeepsIt() throws Exception {
		File folder = temp.newFolder("temp");
		new File(folder, "data.txt").createNewFile();
		new File(folder, "sub").mkdir();
		new File(folder, "sub/inner.txt").createNewFile();
		CreatePDFTask.removeFiles(folder);
		assertTrue(folder.isDirectory());
		assertEquals(0, folder.list().length);
	}
}
