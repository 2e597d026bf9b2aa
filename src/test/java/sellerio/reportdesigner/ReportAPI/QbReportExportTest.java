/*
 * Builds one small four-column report from a data file and exports it in every format, then reads
 * each result back with a reader of that format: string search for the text formats, iText for
 * PDF, POI for Excel, Swing's RTF kit, a DOM parser for XML and raw stream reads for the page
 * view. words() flattens each result so one expected string, ROWS, matches across formats. Later
 * tests cover multi-page HTML, single pages, zero-height cells and export-only reports over H2,
 * restoring the static switches they change.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.lowagie.text.pdf.PdfReader;

import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;

/** Every export format of one report, read back with a reader of that format. */
class QbReportExportTest {

	/**
	 * The header and four data rows as words() leaves them: cells joined by single spaces, with
	 * quotes, commas and tags gone.
	 */
	static final String ROWS = "Region Product Qty Price East Apple 10 1.5 East Pear 4 2.25 West Apple 7 1.5 West Plum 3 3";

	@TempDir
	File dir;

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	/**
	 * Shared with other test classes; a columnar report read from the data file at the given path
	 * with four column settings.
	 */
	static QbReport report(String data) {
		return new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data, QbReportDataFileTest.columns(4), null);
	}

	static byte[] export(QbReport r, int type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.export(type, out);
		return out.toByteArray();
	}

	/**
	 * Tags become spaces, then each run of quotes, commas and whitespace becomes one space; for
	 * example "East","Apple" ends as East Apple and <TD>10</TD> as 10.
	 */
	static String words(String s) {
		return s.replaceAll("<[^>]*>", " ").replaceAll("[\",\\s]+", " ").trim();
	}

	static String pdfText(PdfReader pdf, int page) throws Exception {
		// Collects the operand of each (...)Tj text operator in the page content, decoded byte for
		// byte as ISO-8859-1; the non-greedy group stops at the first )Tj, and text shown by any
		// other operator is not collected.
		Matcher m = Pattern.compile("\\((.*?)\\)Tj").matcher(new String(pdf.getPageContent(page), "ISO-8859-1"));
		StringBuilder s = new StringBuilder();
		while (m.find())
			s.append(m.group(1)).append(' ');
		return s.toString();
	}

	static String excelText(byte[] xls) throws Exception {
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			HSSFRow row = sheet.getRow(i);
			for (short c = 0; row != null && c < row.getLastCellNum(); c++) {
				HSSFCell cell = row.getCell(c);
				// Numeric cells print through Double.toString with a trailing .0 removed, so 10.0
				// gives 10 and 1.5 stays 1.5, matching the text exports; absent rows and cells are
				// skipped.
				if (cell != null)
					s.append(cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
						? String.valueOf(cell.getNumericCellValue()).replaceAll("\\.0$", "")
						: cell.getRichStringCellValue().getString()).append(' ');
			}
		}
		return s.toString();
	}

	static Document xml(byte[] b) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b));
	}

	@Test
	void everyFormatHoldsTheData() throws Exception {
		QbReport r = report(QbReportDataFileTest.DATA);
		for (int type : new int[] { QbReport.HTML, QbReport.DHTML, QbReport.CSV, QbReport.TXT })
			assertTrue(words(new String(export(r, type))).contains(ROWS), "type " + type);
		assertTrue(words(pdfText(new PdfReader(export(r, QbReport.PDF)), 1)).contains(ROWS));
		assertTrue(words(excelText(export(r, QbReport.EXCEL))).contains(ROWS));
		DefaultStyledDocument rtf = new DefaultStyledDocument();
		new RTFEditorKit().read(new ByteArrayInputStream(export(r, QbReport.RTF)), rtf, 0);
		assertTrue(words(rtf.getText(0, rtf.getLength())).contains(ROWS));
		assertTrue(words(xml(export(r, QbReport.XML_DATA_AND_FORMAT)).getDocumentElement().getTextContent()).contains(ROWS));
		NodeList data = xml(export(r, QbReport.XML_PURE_DATA)).getElementsByTagName("data");
		List<String> values = new ArrayList<>();
		for (int i = 0; i < data.getLength(); i++)
			values.add(data.item(i).getAttributes().getNamedItem("value").getNodeValue());
		// The pure-data XML keeps each value as its Java string, so the last Price appears as 3.0
		// where the other formats show 3; only data elements are read, and the expected values
		// hold no header.
		assertEquals("East Apple 10 1.5 East Pear 4 2.25 West Apple 7 1.5 West Plum 3 3.0", String.join(" ", values));

		// PDF with passwords: only the user password opens it
		String pdf = new File(dir, "p.pdf").getPath();
		r.getReportObj().export(QbReport.PDF, pdf, null, "user", "owner", QbReport.AllowPrinting);
		assertThrows(Exception.class, () -> new PdfReader(pdf));
		PdfReader locked = new PdfReader(pdf, "user".getBytes());
		assertTrue(locked.isEncrypted());
		assertTrue(words(pdfText(locked, 1)).contains(ROWS));

		// the report files are opened again in QbReportSaveLoadTest
		assertEquals("REPORT", xml(export(r, QbReport.XML_TEMPLATE)).getDocumentElement().getTagName());

		// page view: a header to the file, the pages from a thread beside it
		r.export(QbReport.VIEW, new File(dir, "v").getPath());
		DataInputStream view = new DataInputStream(new FileInputStream(new File(dir, "v.view")));
		assertEquals(4, view.readInt());
		IOUtil.readString(view, true);
		view.readBoolean();
		view.readBoolean();
		// The header is read field by field in the order it was written; values not checked are
		// read or skipped only to move the stream on, so any change in that layout shifts the two
		// asserts after it.
		view.skipBytes(12);
		assertEquals(4, view.readInt());
		assertEquals("Region", IOUtil.readString(view, true));
		view.close();
		File page = new File(dir, "v_0.page");
		// Waits up to 100 times 100 ms for v_LAST.page, taken as the sign that the page files are
		// written; if it never appears the loop just ends and the read of v_0.page decides.
		for (int i = 0; i < 100 && !new File(dir, "v_LAST.page").exists(); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(page.toPath()), "ISO-8859-1").contains("Plum"));
	}

	/** The row numbers a page holds, in order. */
	static List<Integer> rows(String html) {
		List<Integer> rows = new ArrayList<>();
		// Each data row's first cell is R followed by its index, so >R17< gives 17; the header
		// Region has no digits after R and is not matched.
		Matcher m = Pattern.compile(">R(\\d+)<").matcher(html);
		while (m.find())
			rows.add(Integer.valueOf(m.group(1)));
		return rows;
	}

	/** The rows of the pages that a multi-page export wrote: name.html, name_2.html, ..., name_LAST.html. */
	List<List<Integer>> pages(String name) throws Exception {
		List<List<Integer>> pages = new ArrayList<>();
		// The loop has no bound of its own: it ends on reading name_LAST.html, a missing numbered
		// page is taken to mean the last page, and if that file is missing too the read throws.
		for (int i = 1; ; i++) {
			File f = new File(dir, i == 1 ? name + ".html" : name + "_" + i + ".html");
			if (!f.exists())
				f = new File(dir, name + "_LAST.html");
			pages.add(rows(new String(Files.readAllBytes(f.toPath()))));
			if (f.getName().endsWith("_LAST.html"))
				return pages;
		}
	}

	@Test
	void multiPageAndOnePage() throws Exception {
		// A type line, a header line and 120 rows R0 to R119 with Qty i and Price i.5, enough for
		// several pages; all lists the indexes that must come back in order.
		StringBuilder data = new StringBuilder("varchar,varchar,integer,double\nRegion,Product,Qty,Price\n");
		List<Integer> all = new ArrayList<>();
		for (int i = 0; i < 120; i++) {
			data.append("\"R" + i + "\",\"P" + i + "\"," + i + "," + i + ".5\n");
			all.add(i);
		}
		String dat = new File(dir, "big.dat").getPath();
		Files.write(new File(dat).toPath(), data.toString().getBytes());

		for (int type : new int[] { QbReport.HTML, QbReport.DHTML }) {
			QbReport r = report(dat);
			r.setMultiPageExp(true);
			// A multi-page export needs a file name to derive page names from, so the stream form
			// must throw; the path form writes name.html, name_2.html and so on up to
			// name_LAST.html.
			assertThrows(Exception.class, () -> r.export(type, new ByteArrayOutputStream()), "a stream has no names for the pages");
			r.export(type, new File(dir, "m" + type).getPath());
			List<List<Integer>> pages = pages("m" + type);
			assertTrue(pages.size() > 2);
			List<Integer> joined = new ArrayList<>();
			pages.forEach(joined::addAll);
			assertEquals(all, joined);

			ByteArrayOutputStream second = new ByteArrayOutputStream();
			report(dat).export(type, second, 2);
			assertEquals(pages.get(1), rows(second.toString()));
		}
		QbReport paginated = report(dat);
		paginated.setExportToSingleWPagination(true);
		String html = new String(export(paginated, QbReport.DHTML));
		assertEquals(all, rows(html));
		assertEquals(pages("m" + QbReport.DHTML).size(), html.split("evaluation copy").length - 1, "a watermark heads each page");
		assertEquals(4, new PdfReader(export(report(dat), QbReport.PDF)).getNumberOfPages());
	}

	@Test
	void wholeReportAfterOnePage() throws Exception {
		QbReport r = report(QbReportDataFileTest.DATA);
		// Exporting one page first must not leave the report held to that page: the full export
		// after it still carries all rows.
		r.export(QbReport.HTML, new ByteArrayOutputStream(), 1);
		assertTrue(words(new String(export(r, QbReport.HTML))).contains(ROWS));
	}

	/** A header cell of no height is a row of its own in the text exports. */
	@Test
	void cellOfNoHeight() throws Exception {
		QbReport r = report(QbReportDataFileTest.DATA);
		ReportCell note = new ReportCell("Note");
		// A zero-height header cell; the preemptive timeout runs each export on its own thread and
		// fails it after 30 seconds, so an export that never ends fails instead of blocking the
		// run.
		note.setHeight(0);
		r.getReportHeader().addData(note);
		for (int type : new int[] { QbReport.CSV, QbReport.TXT })
			assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new String(export(r, type))).contains("Note"), "type " + type);
	}

	@Test
	void csvDoublesQuotesInsideAField() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:quotes;DB_CLOSE_DELAY=-1", "sa", "");
		c.createStatement().execute("create table t(item varchar(20), qty int); insert into t values ('12\" pipe', 3)");
		QbReport r = new QbReport(null, QbReport.COLUMNAR, new DBInfo(c, "select item, qty from t"), QbReportDataFileTest.columns(2), null);
		// Every field is quoted and an inner quote doubled, so 12" pipe becomes "12"" pipe"; H2
		// stores unquoted column names in upper case, hence ITEM and QTY.
		assertEquals("\"ITEM\",\"QTY\"\n\"12\"\" pipe\",\"3\"", QbReportDataFileTest.export(r, QbReport.CSV));
		c.close();
	}

	/** An export-only cross tab puts a row whose column-break value is null under the null column. */
	@Test
	void exportOnlyCrossTabWithNullColumnBreak() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:crossnull;DB_CLOSE_DELAY=-1", "sa", "");
		c.createStatement().execute("create table t(region varchar(20), product varchar(20), qty int); insert into t values ('East', 'Apple', 10), ('East', null, 4), ('West', 'Apple', 7)");
		// The export-only switch is static and affects every report, so its old value is saved and
		// put back in finally for the tests that follow.
		boolean exportOnly = QbReport.isForExportOnly();
		QbReport.setForExportOnly(true);
		try {
			// Region makes the rows, Product the columns and Qty the summed cell value.
			sellerio.reportdesigner.util.ColInfo[] ci = QbReportDataFileTest.columns(3);
			ci[0].setRowBreak(true);
			ci[1].setColumnBreak(true);
			ci[2].setColumnBreakValue(true);
			ci[2].setAggregation(true, QbReportDataFileTest.SUM);
			QbReport r = new QbReport(null, QbReport.CROSSTAB, new DBInfo("org.h2.Driver", "jdbc:h2:mem:crossnull", "sa", "", "select region, product, qty from t"), ci, null);
			// East reads 4 under the column for a null Product, 10 under Apple and 14 in total;
			// NULL is mapped to Null first so either spelling matches the one expected string.
			for (int type : new int[] { QbReport.HTML, QbReport.DHTML, QbReport.CSV, QbReport.TXT })
				assertTrue(words(new String(export(r, type))).replace("NULL", "Null").contains("East 4 10 14 West Null 7 7"), "type " + type);
			assertTrue(words(pdfText(new PdfReader(export(r, QbReport.PDF)), 1)).replace("NULL", "Null").contains("East 4 10 14 West Null 7 7"));
		} finally {
			QbReport.setForExportOnly(exportOnly);
			c.close();
		}
	}

	/** An export-only CSV that reads its rows in several blocks has no empty line between blocks. */
	@Test
	void exportOnlyCsvHasNoBlankLineBetweenBlocks() throws Exception {
		java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:blocks;DB_CLOSE_DELAY=-1", "sa", "");
		c.createStatement().execute("create table t(item varchar(20), qty int); insert into t values ('a', 1), ('b', 2), ('c', 3)");
		int blockSize = QbReport.getInputDataBlockSize();
		boolean exportOnly = QbReport.isForExportOnly();
		QbReport.setForExportOnly(true);
		// A block size of two over three rows makes the export read two blocks, the second holding
		// one row; the expected text has exactly one newline between records and none at the end.
		QbReport.setInputDataBlockSize(2);
		try {
			QbReport r = new QbReport(null, QbReport.COLUMNAR, new DBInfo("org.h2.Driver", "jdbc:h2:mem:blocks", "sa", "", "select item, qty from t"), QbReportDataFileTest.columns(2), null);
			assertEquals("\"ITEM\",\"QTY\"\n\"a\",\"1\"\n\"b\",\"2\"\n\"c\",\"3\"", QbReportDataFileTest.export(r, QbReport.CSV));
		} finally {
			QbReport.setForExportOnly(exportOnly);
			QbReport.setInputDataBlockSize(blockSize);
			c.close();
		}
	}
}
