/*
 * Saves one styled report as .rpt, as XML template, as a byte array and as a string of byte
 * numbers, loads each back and compares its CSV with the CSV taken before styling. It then applies
 * the saved look to fresh reports from paths and from bytes, and checks that a cell's
 * security-level text survives a save and load.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.reportdesigner.ReportElements.ReportCell;

/** A report saved in each form, loaded back from files and bytes, and its look applied to another. */
class QbReportSaveLoadTest {

	@TempDir
	File dir;

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	@Test
	void saveAndLoad() throws Exception {
		QbReport r = QbReportExportTest.report(QbReportDataFileTest.DATA);
		// Taken before the font and background changes, since those must not change the CSV of any
		// copy.
		String csv = QbReportDataFileTest.export(r, QbReport.CSV);
		r.getTable().getColumn(2).setFontColor(Color.red);
		r.setBackgroundColor(Color.yellow);
		String rpt = new File(dir, "r.rpt").getPath(), xml = new File(dir, "x.xml").getPath();
		r.export(QbReport.RPT, rpt);
		r.export(QbReport.XML_TEMPLATE, xml);
		assertEquals(csv, QbReportDataFileTest.export(new QbReport(null, QbReport.pack(rpt)), QbReport.CSV));

		byte[] bytes = r.exportReportToByteArray();
		assertEquals(csv, QbReportDataFileTest.export(new QbReport(null, bytes), QbReport.CSV));
		// The string holds the bytes as signed decimal numbers separated by spaces; each is parsed
		// back in order.
		String[] numbers = r.exportReportToString().trim().split(" ");
		byte[] fromString = new byte[numbers.length];
		for (int i = 0; i < numbers.length; i++)
			fromString[i] = Byte.parseByte(numbers[i]);
		assertEquals(csv, QbReportDataFileTest.export(new QbReport(null, fromString), QbReport.CSV));

		// the look of the saved report on a plain one: the four Qty cells turn red
		for (int k = 0; k < 4; k++) {
			QbReport plain = QbReportExportTest.report(QbReportDataFileTest.DATA);
			// k 0 and 1 apply the template from the rpt and XML paths, k 2 and 3 from their bytes,
			// with the flag true only for the rpt bytes.
			if (k == 0)
				plain.applyTemplate(rpt);
			else if (k == 1)
				plain.applyTemplate(xml);
			else
				plain.applyTemplate(Files.readAllBytes(Paths.get(k == 2 ? rpt : xml)), k == 2);
			assertEquals(Color.yellow, plain.getBackgroundColor());
			// Four red Qty cells give four occurrences of #ff0000, five pieces after split.
			assertEquals(4, QbReportDataFileTest.export(plain, QbReport.HTML).split("#ff0000").length - 1, "template " + k);
			assertEquals(csv, QbReportDataFileTest.export(plain, QbReport.CSV));
		}
	}

	/** A cell with a security level is saved and loaded with that level. */
	@Test
	void securityLevelSavedAndLoaded() throws Exception {
		QbReport r = QbReportExportTest.report(QbReportDataFileTest.DATA);
		ReportCell cell = new ReportCell("Secret");
		cell.addSecurityLevel("Manager").setText("Open");
		r.getReportHeader().addData(cell);
		String rpt = new File(dir, "s.rpt").getPath();
		r.export(QbReport.RPT, rpt);
		QbReport back = new QbReport(null, rpt);
		ReportCell loaded = null;
		// The loaded cell is found by its base text; the level's text Open is then checked on it.
		for (ReportCell c : back.getReportHeader().getData())
			if ("Secret".equals(c.getText()))
				loaded = c;
		assertNotNull(loaded);
		assertEquals("Open", loaded.getSecurityLevel("Manager").getText());
	}
}
