/*
 * Checks that a summary report over the shared sales data file, with a drill-down report and a
 * footer sub-report both fed by a parameterised H2 query, comes through saving to RPT, reloading
 * and exporting to CSV and HTML. An in-memory H2 table holds the query's rows. Column 0 of the
 * main report supplies the region value to both child reports. The reloaded report is then used to
 * open its saved drill-down report for West.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IDatabaseInfo;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
 * A summary report with a drill-down report on its regions and a sub-report linked to its first
 * region, both over a parameterised query. They are saved where the report keeps them, in the
 * working directory's DrillDown and SubReport folders.
 */
class QbReportSubReportTest implements IAggregateConstants {

	@Test
	void subReportAndDrillDownExportedSavedAndLoaded(@TempDir File dir) throws Exception {
		// Set before any report is built, as the other report tests here do.
		QbReport.setEspressManagerUsed(false);
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the connection below
		// closes, so later connections opened for the report see the table.
		String url = "jdbc:h2:mem:drilldown;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			// East sums to 10 + 4 = 14 and West to 7 + 3 = 10, which gives the totals 14, 10 and
			// 24 in the expected CSV.
			c.createStatement().execute("create table sales(region varchar(9), product varchar(9), qty int);"
				+ "insert into sales values ('East','Apple',10), ('East','Pear',4), ('West','Apple',7), ('West','Plum',3)");
		}
		String query = "select product, qty from sales where region = :region order by product";
		QueryInParam region = new QueryInParam(QueryInParamSet.makeParamMap(query)[0], "region", "Region", false, null, null, Types.VARCHAR, "West", null);
		IDatabaseInfo info = ReportUtil.cast(new QueryFileInfo("test", 148, new DBInfoBasic(url, "org.h2.Driver", "sa", "", query),
			new QueryInParamSet(new QueryInParam[] {region})));
		// The folders are relative to the working directory, not the temp directory, because the
		// drill-down and sub-report files are saved there.
		File[] folders = {new File("DrillDown"), new File("SubReport")};
		// made records whether each mkdir created its folder, so the cleanup removes only folders
		// this test created and leaves existing ones in place.
		boolean[] made = {folders[0].mkdir(), folders[1].mkdir()};
		try {
			ColInfo[] ci = QbReportDataFileTest.columns(2);
			ci[0].setRowBreak(true);
			// Column 1 reads data column 2, the quantity, and sums it within each region break of
			// column 0.
			ci[1].setMapping(2);
			ci[1].setAggregation(true, SUM);
			QbReport r = new QbReport(null, QbReport.SUMMARY, QbReport.DATAFILE, QbReportDataFileTest.DATA, ci, null);
			String rpt = new File(dir, "regions.rpt").getPath();
			// After this first save the report has a file name, and the drill-down file in the
			// HTML link below is named after it (regions_lvl11.rpt).
			r.export(QbReport.RPT, rpt);
			// The array {0} passes main column 0, the region, as the drill-down query's one
			// parameter.
			r.createDrillDownReport("Products", QbReport.COLUMNAR, info, QbReportDataFileTest.columns(2), null, new int[] {0});
			SubReportObject sub = SubReport.createSubReport(r, QbReport.COLUMNAR, info, QbReportDataFileTest.columns(2), null);
			// In the report footer, column 0 holds the first region, East, so the sub-report lists
			// Apple 10 and Pear 4.
			sub.setParameterMap(new String[] {r.getTable().getColumn(0).getID()});
			sub.setWidth(3);
			sub.setHeight(1);
			r.getReportFooter().addData(sub);
			// Saved again so the file now also holds the drill-down and sub-report that the reload
			// below counts.
			r.export(QbReport.RPT, rpt);

			// The rows are the region header, the two region totals, the grand total 24, and then
			// the East sub-report with its own header.
			String csv = "\"Region\",\"Qty\"\n\"East\",\"14\"\n\"West\",\"10\"\n\"24\"\n\"PRODUCT\",\"QTY\"\n\"Apple\",\"10\"\n\"Pear\",\"4\"";
			assertEquals(csv, QbReportDataFileTest.export(r, QbReport.CSV));
			String html = QbReportDataFileTest.export(r, QbReport.HTML);
			// %2F and %3A are the URL encodings of '/' and ':', so the link carries the drill-down
			// file and the typed value varchar:West.
			assertTrue(html.contains("DrillDownReportServlet?FILENAME=DrillDown%2Fregions_lvl11.rpt&FORMAT=0&PARAM0=varchar%3AWest"), html);
			// (?s) lets '.' match line breaks. Pear appears only in the East sub-report.
			assertTrue(html.matches("(?s).*>Pear<.*"), html);

			QbReport back = new QbReport(null, rpt);
			assertEquals(1, back.getDrillDownReportCount());
			assertEquals(1, back.getSubReportCount());
			assertEquals(csv, QbReportDataFileTest.export(back, QbReport.CSV));
			// What the drill-down link opens: the saved drill-down report with the clicked value.
			QbReport west = new QbReport(null, back.getDrillDownReportAt(0).getReportObj().currentNode.getFileName(), new Object[] {"West"});
			// Only West's rows appear: Apple 7 and Plum 3.
			assertEquals("\"PRODUCT\",\"QTY\"\n\"Apple\",\"7\"\n\"Plum\",\"3\"", QbReportDataFileTest.export(west, QbReport.CSV));
			// the main report still exports once its drill-down report has been opened
			assertEquals(csv, QbReportDataFileTest.export(back, QbReport.CSV));
		} finally {
			for (int i = 0; i < folders.length; i++) {
				// Only files starting with regions_ are removed, so other reports' drill-down
				// files stay.
				for (File f : folders[i].listFiles())
					if (f.getName().startsWith("regions_"))
						f.delete();
				if (made[i])
					folders[i].delete();
			}
		}
	}
}
