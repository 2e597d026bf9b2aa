/*
 * Builds reports of every layout from the example sales file and checks their text and CSV exports
 * with worked values. Most tests then save the report as RPT and XML, load both files back and
 * require the same CSV. columns and export are shared with the other report tests in the package;
 * export removes carriage returns and writes both spellings of an empty cross-tab cell as NULL.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/** Reports built from the example data file, exported, saved and loaded back through QbReport. */
public class QbReportDataFileTest implements IAggregateConstants {

	/**
	 * A path relative to the working directory; its columns are Region, Product, Qty and Price
	 * over four rows.
	 */
	static final String DATA = "examples/sales.dat";

	@TempDir
	File dir;

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	/**
	 * Maps data column i to report column i, in order.
	 */
	public static ColInfo[] columns(int n) {
		ColInfo[] ci = new ColInfo[n];
		for (int i = 0; i < n; i++)
			ci[i] = new ColInfo(i);
		return ci;
	}

	/** The text of an export; the cross-tab exporters write an empty cell as NULL or Null. */
	static String export(QbReport r, int type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.export(type, out);
		return out.toString().replace("\r", "").replace("Null", "NULL").trim();
	}

	/** Saves the report as a binary and as an XML report, loads both back and checks the CSV is unchanged. */
	void assertRoundTrip(QbReport r, String csv) throws Exception {
		String rpt = new File(dir, "r.rpt").getPath(), xml = new File(dir, "r.xml").getPath();
		// Both files are overwritten on each call, so one directory serves all tests.
		r.export(QbReport.RPT, rpt);
		r.export(QbReport.XML_TEMPLATE, xml);
		assertEquals(csv, export(new QbReport(null, rpt), QbReport.CSV));
		assertEquals(csv, export(new QbReport(null, xml), QbReport.CSV));
	}

	@Test
	void columnar() throws Exception {
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, DATA, columns(4), null);
		assertEquals("Region\tProduct\tQty\tPrice\nEast\tApple\t10\t1.5\nEast\tPear\t4\t2.25\n"
			+ "West\tApple\t7\t1.5\nWest\tPlum\t3\t3", export(r, QbReport.TXT));
		assertRoundTrip(r, export(r, QbReport.CSV));
	}

	@Test
	void summaryBreak() throws Exception {
		ColInfo[] ci = columns(4);
		// Distinct products: East and West 2 each, 3 overall. Qty sums 14, 10 and 24. Price
		// averages East (1.5+2.25)/2=1.875, West (1.5+3)/2=2.25, overall 8.25/4=2.0625, shown as
		// 2.062.
		ci[0].setRowBreak(true);
		ci[1].setAggregation(true, COUNTDISTINCT);
		ci[2].setAggregation(true, SUM);
		ci[3].setAggregation(true, AVG);
		QbReport r = new QbReport(null, QbReport.SUMMARY, QbReport.DATAFILE, DATA, ci, null);
		String csv = export(r, QbReport.CSV);
		assertEquals("\"Region\",\"Product\",\"Qty\",\"Price\"\n\"East\",\"2\",\"14\",\"1.875\"\n"
			+ "\"West\",\"2\",\"10\",\"2.25\"\n\"3\",\"24\",\"2.062\"", csv);
		assertRoundTrip(r, csv);
	}

	@Test
	void crossTab() throws Exception {
		ColInfo[] ci = columns(3);
		ci[0].setRowBreak(true);
		ci[1].setColumnBreak(true);
		// Qty is summed under each product: Apple East 10 and West 7 for 17, while a region
		// without a product gets NULL.
		ci[2].setColumnBreakValue(true);
		ci[2].setAggregation(true, SUM);
		QbReport r = new QbReport(null, QbReport.CROSSTAB, QbReport.DATAFILE, DATA, ci, null);
		String csv = export(r, QbReport.CSV);
		assertEquals("\"Region\",\"Apple\",\"Pear\",\"Plum\",\"Qty\"\n\"East\",\"10\",\"4\",\"NULL\",\"14\"\n"
			+ "\"West\",\"7\",\"NULL\",\"3\",\"10\"\n\"17\",\"4\",\"3\",\"24\"", csv);
		assertRoundTrip(r, csv);
	}

	/** Three column breaks and two value columns: each inner break level adds a total per value column. */
	@Test
	void crossTabThreeColumnBreaksTwoValues() throws Exception {
		File data = new File(dir, "years.dat");
		// Two regions, two years, two quarters and two products, with two value columns.
		Files.writeString(data.toPath(), "varchar,varchar,varchar,varchar,integer,integer\nRegion,Year,Quarter,Product,Qty,Price\n"
			+ "\"East\",\"Y1\",\"Q1\",\"Apple\",10,1\n\"East\",\"Y2\",\"Q2\",\"Pear\",4,2\n"
			+ "\"West\",\"Y1\",\"Q2\",\"Pear\",7,3\n\"West\",\"Y2\",\"Q1\",\"Apple\",3,4\n");
		ColInfo[] ci = columns(6);
		ci[0].setRowBreak(true);
		for (int i = 1; i < 4; i++)
			ci[i].setColumnBreak(true);
		for (int i = 4; i < 6; i++) {
			ci[i].setColumnBreakValue(true);
			ci[i].setAggregation(true, SUM);
		}
		QbReport r = new QbReport(null, QbReport.CROSSTAB, QbReport.DATAFILE, data.getPath(), ci, null);
		String[] lines = export(r, QbReport.CSV).split("\n");
		// The East row: each quarter has two products of two values plus a quarter total (6
		// cells), each year two quarters plus a year total (14), then the grand total, 30 cells
		// after the region. An empty cell is NULL, but an empty subtotal is 0.
		assertEquals("\"East\",\"10\",\"1\",\"NULL\",\"NULL\",\"10\",\"1\",\"NULL\",\"NULL\",\"NULL\",\"NULL\",\"0\",\"0\",\"10\",\"1\","
			+ "\"NULL\",\"NULL\",\"NULL\",\"NULL\",\"0\",\"0\",\"NULL\",\"NULL\",\"4\",\"2\",\"4\",\"2\",\"4\",\"2\",\"14\",\"3\"", lines[4]);
		// The totals row: the Y1 total is Qty 10+7=17 and Price 1+3=4, and the grand total is Qty
		// 24 and Price 10.
		assertEquals("\"10\",\"1\",\"0\",\"0\",\"10\",\"1\",\"0\",\"0\",\"7\",\"3\",\"7\",\"3\",\"17\",\"4\","
			+ "\"3\",\"4\",\"0\",\"0\",\"3\",\"4\",\"0\",\"0\",\"4\",\"2\",\"4\",\"2\",\"7\",\"6\",\"24\",\"10\"", lines[6]);
	}

	@Test
	void masterDetails() throws Exception {
		ColInfo[] ci = columns(4);
		ci[0].setRowBreak(true);
		// Region is both the break and the master column, so each region heads its own block of
		// details.
		ci[0].setMaster(true);
		QbReport r = new QbReport(null, QbReport.MASTERDETAILS, QbReport.DATAFILE, DATA, ci, null);
		assertEquals("Region :\tEast\nProduct\tQty\tPrice\nApple\t10\t1.5\nPear\t4\t2.25\n"
			+ "Region :\tWest\nProduct\tQty\tPrice\nApple\t7\t1.5\nPlum\t3\t3", export(r, QbReport.TXT));
		assertRoundTrip(r, export(r, QbReport.CSV));
	}

	@Test
	void mailingLabels() throws Exception {
		QbReport r = new QbReport(null, QbReport.MAILINGLABELS, QbReport.DATAFILE, DATA, columns(4), null);
		String txt = export(r, QbReport.TXT);
		// One label line per data row.
		assertEquals(4, txt.split("\n").length);
		assertEquals("Region : \tProduct : \tQty : \tPrice : \tWest\tPlum\t3\t3", txt.split("\n")[3]);
		assertRoundTrip(r, export(r, QbReport.CSV));

		// a quote in a column name stays in its label
		File quoted = new File(dir, "quoted.dat");
		// Renames Product to a quoted name with a backslash-escaped quote inside it; the label
		// must show the bare quote.
		java.nio.file.Files.writeString(quoted.toPath(), java.nio.file.Files.readString(new File(DATA).toPath()).replace("Region,Product", "Region,\"Pro\\\"d\""));
		r = new QbReport(null, QbReport.MAILINGLABELS, QbReport.DATAFILE, quoted.getPath(), columns(4), null);
		assertEquals("Region : \tPro\"d : \tQty : \tPrice : \tWest\tPlum\t3\t3", export(r, QbReport.TXT).split("\n")[3]);
	}
}
