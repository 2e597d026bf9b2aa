/*
 * Drives the Viewer program through GuiDriver on reports saved to a shared temp directory.
 * Viewer.main opens each file, and the test then acts through the canvas's toolbar, a rebuilt
 * popup menu and its mouse and key handlers. Each action runs on the event thread and is followed
 * by a repaint, so page, section and image map reflect it before checks read them. Dialogs are
 * answered with GuiDriver.answer before the menu item that opens them. The frames are closed after
 * every test.
 */
package sellerio.reportdesigner.ReportViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sellerio.reportdesigner.ReportAPI.QbReportDataFileTest.columns;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.GuiDriver;
import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.report.ImageMapNode;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.internal.ReportUtil;

/** The report viewer program on reports made here: a wide report of 100 rows, two sections a page. */
class ReportViewerTest {

	@TempDir
	static File dir;
	/**
	 * rpt is the wide report, and other is the two-column report that the wide report's Name cells
	 * link to.
	 */
	static String rpt, other;

	/** Rows N0..N{n-1}; Num is a permutation of 0..n-1 (N27 has 99, N54 has 98 for n = 100). */
	static File dataFile(String name, int n) throws Exception {
		// The first line gives the column types and the second the column names, followed by one
		// row per name.
		StringBuilder sb = new StringBuilder("varchar,integer,varchar,varchar,varchar,varchar,varchar,varchar\nName,Num,A,B,C,D,E,F\n");
		for (int i = 0; i < n; i++)
			sb.append("\"N" + i + "\"," + (i * 37 % n) + ",\"aaaaaaaaaa\",\"bbbbbbbbbb\",\"cccccccccc\",\"dddddddddd\",\"eeeeeeeeee\",\"ffffffffff\"\n");
		File f = new File(dir, name);
		Files.writeString(f.toPath(), sb);
		return f;
	}

	/** A report too wide for one page; the Name cells link to the other report. */
	static QbReport wide(File data) throws Exception {
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data.getPath(), columns(8), null);
		ReportTable t = r.getTable();
		// Eight columns of 1.5 each make the table 12 wide.
		for (int i = 0; i < 8; i++)
			t.getColumn(i).setWidth(1.5);
		// other must already be set. reports() assigns it before it calls wide.
		t.getColumn(0).setLink(other);
		t.getColumn(0).setHint("open");
		return r;
	}

	@BeforeAll
	static void reports() throws Exception {
		QbReport.setEspressManagerUsed(false);
		other = new File(dir, "other.rpt").getPath();
		new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, new File("examples/sales.dat").getAbsolutePath(), columns(2), null)
				.export(QbReport.RPT, other);
		rpt = new File(dir, "wide.rpt").getPath();
		wide(dataFile("wide.dat", 100)).export(QbReport.RPT, rpt);
	}

	@AfterEach
	void close() {
		GuiDriver.closeFrames();
	}

	/** Starts the program as its command line does and returns its canvas, painted once. */
	static ReportCanvas open(String file) throws Exception {
		// The frame that Viewer.main shows is found through ServerMessage.getFrame.
		Viewer.main(new String[] { file });
		ReportCanvas c = GuiDriver.find(ServerMessage.getFrame(), ReportCanvas.class);
		paint(c);
		return c;
	}

	static void paint(ReportCanvas c) throws Exception {
		GuiDriver.onEdt(() -> c.paint(c.getGraphics()));
	}

	/** Picks an item of the popup menu, as a right click on the canvas shows it. */
	static void menu(ReportCanvas c, String command) throws Exception {
		// A fresh popup menu is built for the canvas and the item is clicked by its command,
		// without a real right click.
		GuiDriver.onEdt(() -> GuiDriver.click(new PopupMenuForReport(c, null, c.getReport()), command));
		paint(c);
	}

	static void button(ReportCanvas c, String label) throws Exception {
		GuiDriver.onEdt(() -> GuiDriver.press(c.getReportToolBar(), label));
		paint(c);
	}

	/** Answers the next file name dialog with this file. */
	static void saveAs(File f) {
		// Registered before the dialog opens. It fills the file field and fires OK as the button
		// would.
		GuiDriver.answer(OpenSaveDialog.class, d -> {
			d.tf.setText(f.getPath());
			d.actionPerformed(new ActionEvent(d.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
		});
	}

	static void assertAt(ReportCanvas c, int page, int section) {
		// Page and section are compared as one string, so a failure shows both.
		assertEquals(page + "/" + section, c.getPage() + "/" + c.getSection());
	}

	/** The report as CSV; read on the event thread, which paints it. */
	static String csv(Report r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GuiDriver.onEdt(() -> r.export(QbReport.CSV, out, null));
		return out.toString().replace("\r", "");
	}

	static String firstCell(ReportCanvas c) throws Exception {
		// Row 0 is the header, so this is the first data cell.
		return csv(c.getReport()).split("\n")[1].split(",")[0];
	}

	static void pressAt(ReportCanvas c, ImageMapNode n, int modifiers, int clicks) throws Exception {
		Rectangle r = (Rectangle) n.getObject();
		// Presses 2 pixels inside the node's rectangle so the hit falls within the link area.
		GuiDriver.onEdt(() -> c.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, r.x + 2, r.y + 2, clicks, false)));
		paint(c);
	}

	@Test
	void viewerPagesThroughAReportAndExportsItSorted() throws Exception {
		ReportCanvas c = open(rpt);
		int pages = c.getTotalPages();
		assertTrue(pages > 1);
		assertEquals(2, c.getTotalSections());
		// Two sections a page: Next moves from 1/1 to 1/2 and then on to 2/1.
		button(c, "Next >");
		assertAt(c, 1, 2);
		button(c, "Next >");
		assertAt(c, 2, 1);
		button(c, "Last >>");
		assertAt(c, pages, 2);
		menu(c, "First Page");
		// Already on page 1, section 1, so Previous Section stays there.
		menu(c, "Previous Section");
		assertAt(c, 1, 1);
		GuiDriver.answer(GoToDialog.class, d -> {
			d.pageField.setText("2");
			// Section 9 is past the report's two sections, and the viewer lands on 2/2.
			d.sectionField.setText("9");
			d.actionPerformed(new ActionEvent(d.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
		});
		menu(c, "Go To ...");
		assertAt(c, 2, 2);
		menu(c, "Hide Report Toolbar");
		assertFalse(c.isReportToolBarVisible());
		menu(c, "Show Report Toolbar");
		assertTrue(c.isReportToolBarVisible());

		// Sorting descending on Num returns to page 1, section 1.
		menu(c, "des Num Column");
		assertAt(c, 1, 1);
		File out = new File(dir, "sorted.csv");
		saveAs(out);
		menu(c, "Generate CSV");
		String[] lines = Files.readString(out.toPath()).replace("\r", "").split("\n");
		assertEquals("\"Name\",\"Num\",\"A\",\"B\",\"C\",\"D\",\"E\",\"F\"", lines[0]);
		assertTrue(lines[1].startsWith("\"N27\",\"99\","), lines[1]);
		assertTrue(lines[2].startsWith("\"N54\",\"98\","), lines[2]);
		// The header plus 100 rows. N27 (99) and N54 (98) lead after the descending sort.
		assertEquals(101, lines.length);
	}

	/** Report files, XML reports and packs read their data file again on opening, on Ctrl+R and on Refresh. */
	@Test
	void dataIsReadAgainOnOpenAndRefresh() throws Exception {
		File data = dataFile("changing.dat", 3);
		String rptFile = new File(dir, "changing.rpt").getPath(), xml = new File(dir, "changing.xml").getPath();
		QbReport r = wide(data);
		r.export(QbReport.RPT, rptFile);
		r.export(QbReport.XML_TEMPLATE, xml);
		String pak = QbReport.pack(rptFile);
		// The data changes only after the files are saved, so X0 shows only if each opened report
		// reads the file again.
		Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("N0", "X0"));

		assertEquals("\"X0\"", firstCell(open(xml)));
		assertEquals("\"X0\"", firstCell(open(pak)));
		ReportCanvas c = open(rptFile);
		assertEquals("\"X0\"", firstCell(c));
		Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("X0", "Y0"));
		// Ctrl+R, sent straight to the canvas's key handler.
		GuiDriver.onEdt(() -> c.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_R, 'r')));
		assertEquals("\"Y0\"", firstCell(c));
		Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("Y0", "Z0"));
		menu(c, "Refresh");
		assertEquals("\"Z0\"", firstCell(c));
	}

	/** Hover shows a hint; a click follows a link or drills down; Back and a right double click return. */
	@Test
	void linksDrillDownsAndBack() throws Exception {
		ReportCanvas c = open(rpt);
		// The first image map node is the Name link of row N0. It opens the other report, whose
		// first cell is East.
		ImageMapNode link = (ImageMapNode) c.imageMap.elementAt(0);
		Rectangle r = (Rectangle) link.getObject();
		GuiDriver.onEdt(() -> c.mouseThread.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false)));
		// The box is shown by the mouse thread's timer after its delay.
		for (int i = 0; i < 400 && c.mouseThread.timer.isRunning(); i++)
			Thread.sleep(25);
		// An empty task on the event thread runs only after events queued before it, so the hover
		// has been handled.
		GuiDriver.onEdt(() -> {});
		assertTrue(c.isDataPointSelected);
		assertEquals(Cursor.HAND_CURSOR, c.getCursor().getType());
		pressAt(c, link, InputEvent.BUTTON1_MASK, 1);
		assertEquals("\"East\"", firstCell(c));
		menu(c, "Back");
		assertEquals("\"N0\"", firstCell(c));
		// Back removes the link from the history, leaving it empty.
		assertEquals(0, c.countLinkHistory());

		// Drill-down reports on a query with a parameter; they are saved under DrillDown/ in the working directory.
		File drillDir = new File("DrillDown");
		boolean made = drillDir.mkdir();
		String url = "jdbc:h2:mem:viewerdrill;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("create table sales(region varchar(9), product varchar(9), qty int);"
					+ "insert into sales values ('East','Apple',10),('East','Pear',4),('West','Apple',7),('West','Plum',3)");
		}
		String[] queries = { "select product, qty from sales where region = :r order by product",
				"select product, qty from sales where region in (:r) order by product" };
		String[] names = { "viewerdrill.rpt", "viewermulti.rpt" };
		try {
			for (int k = 0; k < 2; k++) {
				int[] map = QueryInParamSet.makeParamMap(queries[k])[0];
				QueryInParam p = k == 0 ? new QueryInParam(map, "r", "Region", false, null, null, Types.VARCHAR, "East", null)
						: new QueryMultiValueInParam(map, "r", "Region", false, null, null, Types.VARCHAR, "East", null, null);
				QueryFileInfo q = new QueryFileInfo("test", 148, new DBInfoBasic(url, "org.h2.Driver", "sa", "", queries[k]),
						new QueryInParamSet(new QueryInParam[] { p }));
				QbReport main = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, new File("examples/sales.dat").getAbsolutePath(), columns(3), null);
				// The cast to IQueryFileInfo picks the ReportUtil.cast overload, and {0} passes
				// column 0 as the parameter.
				main.createDrillDownReport("Detail", QbReport.COLUMNAR, ReportUtil.cast((IQueryFileInfo) q), columns(2), null, new int[] { 0 });
				main.export(QbReport.RPT, new File(dir, names[k]).getPath());
			}
			ReportCanvas d = open(new File(dir, names[0]).getPath());
			// The third image map node, expected to be the drill-down link on West.
			ImageMapNode west = (ImageMapNode) d.imageMap.elementAt(2);
			assertTrue(west.isDrillDownLink());
			pressAt(d, west, InputEvent.BUTTON1_MASK, 1);
			assertEquals("\"PRODUCT\",\"QTY\"\n\"Apple\",\"7\"\n\"Plum\",\"3\"", csv(d.getReport()).trim());
			// A right double click returns from the drill-down to the main report.
			pressAt(d, west, InputEvent.BUTTON3_MASK, 2);
			assertEquals("\"East\"", firstCell(d));

			ReportCanvas m = open(new File(dir, names[1]).getPath());
			GuiDriver.answer(DrillDownValueSelectionDialog.class, dlg -> {
				((JList) dlg.list.elementAt(0)).setSelectedIndices(new int[] { 0, 1 });
				dlg.actionPerformed(new ActionEvent(dlg.okBtn, ActionEvent.ACTION_PERFORMED, "OK"));
			});
			menu(m, "Select Multiple Drill-Down Values...");
			// Both regions' rows, ordered by product, as IN (:r) with the two values gives them.
			assertEquals("\"PRODUCT\",\"QTY\"\n\"Apple\",\"10\"\n\"Apple\",\"7\"\n\"Pear\",\"4\"\n\"Plum\",\"3\"", csv(m.getReport()).trim());
			// The drill-down leaves one history entry.
			assertEquals(1, m.countLinkHistory());
		} finally {
			for (File f : drillDir.listFiles())
				if (f.getName().startsWith("viewerdrill_") || f.getName().startsWith("viewermulti_"))
					f.delete();
			if (made)
				drillDir.delete();
		}
	}

	/** Each item of the Output menu asks for a file name and writes the report there. */
	@Test
	void everyOutputFormatThroughTheSaveDialog() throws Exception {
		ReportCanvas c = open(rpt);
		// menu item, file extension, and the start of a binary file
		String[][] items = { { "Generate HTML (Single Page)", "html" }, { "Generate HTML (Multiple Pages)", "html" },
				{ "Generate DHTML (Single Page)", "html" }, { "Generate DHTML (Paginated Single Page)", "html" },
				{ "Generate DHTML (Multiple Pages)", "html" }, { "Generate PDF", "pdf", "%PDF" }, { "Generate CSV", "csv" },
				{ "Generate Excel", "xls", "\u00d0\u00cf\u0011\u00e0" }, { "Generate TXT", "txt" }, { "Generate RTF", "rtf", "{\\rtf" },
				{ "Generate XML (Data + Format)", "xml" }, { "Generate XML (Pure Data)", "xml" } };
		for (int i = 0; i < items.length; i++) {
			File f = new File(dir, "out" + i + "." + items[i][1]);
			saveAs(f);
			menu(c, items[i][0]);
			String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
			if (items[i].length > 2)
				assertTrue(text.startsWith(items[i][2]), items[i][0]);
			else
				assertTrue(text.contains("N0") && text.contains("aaaaaaaaaa"), items[i][0]);
			// Only multiple-page outputs also write an extra file ending in _LAST.html.
			File last = new File(dir, "out" + i + "_LAST.html");
			if (items[i][0].contains("Multiple"))
				GuiDriver.await(last); // the later pages are written in the background
			assertEquals(items[i][0].contains("Multiple"), last.exists(), items[i][0]);
		}
	}

	/** Print sends every page and section through the print dialogs to the printer. */
	@Test
	void printRendersEveryPageAndSection() throws Exception {
		ReportCanvas c = open(rpt);
		List<BufferedImage> printed = GuiDriver.print(() -> menu(c, "Print"));
		// One printed image for each section of each page.
		assertEquals(c.getTotalPages() * c.getTotalSections(), printed.size());
		for (BufferedImage page : printed)
			assertTrue(GuiDriver.inked(page) > 1000);
	}

	/** A right click opens the popup menu; its items are picked from the keyboard. */
	@Test
	void rightClickOpensThePopupMenu() throws Exception {
		ReportCanvas c = open(rpt);
		GuiDriver.onEdt(() -> {
			// The last argument marks the press as a popup trigger, which makes the canvas show
			// its popup menu.
			c.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 60, 60, 1, true));
			c.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_MASK, 60, 60, 1, true));
		});
		Robot robot = new Robot();
		// Waits 100 ms after each key event so the menu can react.
		robot.setAutoDelay(100);
		// Section, its first enabled item (Next Section), pick it
		for (int key : new int[] { KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER }) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		// Lets the event queue empty before the position is checked.
		robot.waitForIdle();
		assertAt(c, 1, 2);
	}
}
