/*
 * Starts the report server from ReportServerTest on a temporary root directory and opens reports
 * through ReportInfo. An anonymous subclass of ReportInfo replaces the parameter prompt, records
 * what it was asked and answers 2. The first test checks the prompt, the columns, the page order
 * before and after sorting, the CSV and HTML exports written under root, and the applet page. The
 * second checks that a relative data file name is found in root and that a report the server
 * cannot load leaves the shown report in place. Each test stops its server in a finally block.
 */
package sellerio.reportdesigner.PageViewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.report.Operand;
import sellerio.reportdesigner.report.PageReport;
import sellerio.reportdesigner.report.Parameter;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.server.ReportServerTest;

/** A report the server runs for the page viewer: parameter prompt, first page, sort and export. */
class ServerPagesTest
{
	@Test
	void pagesFromServer(@TempDir File root) throws Exception {
		File data = new File(root, "in.dat");
		Files.write(data.toPath(), ReportServerTest.DATA.getBytes());
		QbReport.setEspressManagerUsed(false);
		ColInfo[] ci = { new ColInfo(0), new ColInfo(1) };
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data.getPath(), ci, null);
		// Factor defaults to 1.5, the value the prompt is expected to show.
		r.getFormulaParameters().addElement(new Parameter("Factor", Double.valueOf(1.5), Operand.NUMBER));
		r.export(QbReport.RPT, new File(root, "r.rpt").getPath());
		ServerSocket ss = ReportServerTest.start(root);
		try {
			String[] prompted = new String[1];
			// The prompt runs during construction, so prompted is set before the next assertion.
			ReportInfo info = new ReportInfo("r.rpt", -1, null) {
				Object[] promptParamDialog(String[] name, Object[][] choices, boolean[] multi, boolean[] combo,
						int[] type, Object[] value, boolean[] hidden, String[] format) {
					prompted[0] = name[0] + "=" + value[0];
					return new Object[] {Double.valueOf(2)};
				}
			};
			assertEquals("Factor=1.5", prompted[0]);
			assertArrayEquals(new String[] {"Name", "Qty"}, info.columnList);
			Vector page = info.getSelectedPage(1, 1);
			// In file order Apple comes before Pear.
			assertTrue(page.indexOf("Apple") > 0 && page.indexOf("Apple") < page.indexOf("Pear"));

			// Sorting by Qty with true puts Pear (4) before Apple (10); refresh loads the pages
			// again in that order.
			info.setOrder("Qty", true);
			info.refresh();
			page = info.getSelectedPage(1, 1);
			assertTrue(page.indexOf("Pear") > 0 && page.indexOf("Pear") < page.indexOf("Apple"));
			// The relative name lands in the server's root directory, where the file is read back.
			info.export(3, "out.csv", false, false);
			assertEquals("\"Name\",\"Qty\"\n\"Pear\",\"4\"\n\"Apple\",\"10\"",
				new String(Files.readAllBytes(new File(root, "out.csv").toPath())).replace("\r", "").trim());
			info.export(0, "out.html", true, false);
			assertTrue(new String(Files.readAllBytes(new File(root, "out.html").toPath())).contains("Page 1 of 1"));
			// The generated HTML runs the page viewer applet on r.view.
			PageReport.createAppletPage("r.html", false);
			assertTrue(new String(Files.readAllBytes(new File(root, "r.html").toPath()))
				.matches("(?s).*CODE=\"sellerio.reportdesigner.PageViewer.Viewer\".*NAME=\"FileName\" VALUE=\"r.view\".*"));
		} finally {
			ReportServerTest.stop(ss);
		}
	}

	/** The data file that a report names is found in the server's root directory. */
	@Test
	void dataFromRootDirectory(@TempDir File root) throws Exception {
		// The extra Plum row appears only in this file, so finding it proves the root copy was
		// read.
		Files.write(new File(root, "in.dat").toPath(), (ReportServerTest.DATA + "\"Plum\",7\n").getBytes());
		ServerSocket ss = ReportServerTest.start(root);
		try {
			ColInfo[] ci = { new ColInfo(0), new ColInfo(1) };
			new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, "in.dat", ci, null).export(QbReport.RPT, "r.rpt");
			ReportCanvas c = new ReportCanvas(new ReportInfo("r.rpt", -1, null));
			assertTrue(c.reportInfo.getSelectedPage(1, 1).contains("Plum"));
			// a link to a report the server cannot load keeps the report shown
			ReportInfo shown = c.reportInfo;
			// null comes back for a report that cannot be loaded, and the canvas keeps its current
			// ReportInfo.
			assertNull(c.do_openReport("none.rpt", null));
			assertSame(shown, c.reportInfo);
		} finally {
			ReportServerTest.stop(ss);
		}
	}
}
