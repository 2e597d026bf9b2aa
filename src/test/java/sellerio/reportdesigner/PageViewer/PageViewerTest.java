/*
 * Writes a 600-row data file of eight columns, each 1.5 inches wide, with a link and hint on the
 * first column. It exports this as a VIEW once, so page files appear beside it. Each test runs the
 * viewer's main on that file, finds its ReportCanvas and drives it through the popup menu,
 * toolbar, dialogs and mouse handlers on the event thread, repainting after every action. shown
 * reads the text entries of the selected page and section, so the assertions can tell where the
 * canvas is. The parameter-dialog test builds an EnterParamDialog on its own, without the viewer.
 */
package sellerio.reportdesigner.PageViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.reportdesigner.GuiDriver;
import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.report.ImageMapNode;
import sellerio.reportdesigner.util.ColInfo;

/** The page viewer program on the page files of a VIEW export: 600 rows, more than ten pages, two sections a page. */
class PageViewerTest {

	@TempDir
	static File dir;
	static String view;

	@BeforeAll
	static void export() throws Exception {
		QbReport.setEspressManagerUsed(false);
		// The first line holds the column types and the second their names.
		StringBuilder sb = new StringBuilder("varchar,integer,varchar,varchar,varchar,varchar,varchar,varchar\nName,Num,A,B,C,D,E,F\n");
		for (int i = 0; i < 600; i++)
			sb.append("\"N" + i + "\"," + i + ",\"aaaaaaaaaa\",\"bbbbbbbbbb\",\"cccccccccc\",\"dddddddddd\",\"eeeeeeeeee\",\"ffffffffff\"\n");
		File data = new File(dir, "rows.dat");
		Files.writeString(data.toPath(), sb);
		ColInfo[] ci = new ColInfo[8];
		for (int i = 0; i < 8; i++)
			ci[i] = new ColInfo(i);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data.getPath(), ci, null);
		ReportTable t = r.getTable();
		// Eight columns of 1.5 inches are 12 inches wide; the tests expect them split into two
		// sections, with column F alone in the second.
		for (int i = 0; i < 8; i++)
			t.getColumn(i).setWidth(1.5);
		// The link gives each Name cell an image-map entry, which the mouse checks hover over and
		// click.
		t.getColumn(0).setLink("http://127.0.0.1/row.html");
		t.getColumn(0).setHint("row");
		view = new File(dir, "rows.view").getPath();
		r.export(QbReport.VIEW, view);
		GuiDriver.await(new File(dir, "rows_LAST.page")); // the pages are written in the background
	}

	@AfterEach
	void close() {
		GuiDriver.closeFrames();
	}

	static ReportCanvas open() throws Exception {
		Viewer.main(new String[] { view });
		// The viewer's frame is read back through ServerMessage.
		ReportCanvas c = GuiDriver.find(ServerMessage.getFrame(), ReportCanvas.class);
		paint(c);
		return c;
	}

	static void paint(ReportCanvas c) throws Exception {
		// Calling update with the canvas's own Graphics paints it at once instead of waiting for a
		// repaint.
		GuiDriver.onEdt(() -> c.update(c.getGraphics()));
	}

	static void menu(ReportCanvas c, String command) throws Exception {
		// A fresh popup menu for the canvas each time; the item is clicked by its label.
		GuiDriver.onEdt(() -> GuiDriver.click(new PopupMenuForReport(c), command));
		paint(c);
	}

	static void button(ReportCanvas c, String label) throws Exception {
		GuiDriver.onEdt(() -> GuiDriver.press(c.getReportToolBar(), label));
		paint(c);
	}

	/** The text drawn on the page and section shown; read on the event thread, which loads the page files. */
	static String shown(ReportCanvas c) throws Exception {
		Vector[] page = new Vector[1];
		GuiDriver.onEdt(() -> page[0] = c.reportInfo.getSelectedPage(c.getPage(), c.getSection()));
		Vector v = page[0];
		StringBuilder sb = new StringBuilder();
		// Collects every String that directly follows an Integer 9 entry in the page vector.
		for (int i = 0; i + 1 < v.size(); i++)
			if (Integer.valueOf(9).equals(v.get(i)) && v.get(i + 1) instanceof String)
				sb.append(v.get(i + 1)).append(' ');
		return sb.toString();
	}

	@Test
	void viewerShowsTheExportedPages() throws Exception {
		ReportCanvas c = open();
		int pages = c.getTotalPages();
		assertTrue(pages > 10, "pages " + pages);
		assertEquals(2, c.getTotalSections());
		// Column E ends the first section; F lies on the second.
		assertTrue(shown(c).startsWith("Name Num A B C D E N0 0 aaaaaaaaaa "), shown(c));

		assertFalse(c.isReportToolBarVisible());
		menu(c, "Show Report Toolbar");
		assertTrue(c.isReportToolBarVisible());
		// From page 1, section 1, Next moves to section 2 of the same page, the F column.
		button(c, "Next >");
		assertTrue(shown(c).startsWith("F ffffffffff "), shown(c));
		// Last ends on the last page and its second section.
		button(c, "Last >>");
		assertEquals(pages + "/2", c.getPage() + "/" + c.getSection());
		menu(c, "First Section");
		// The last page's first section holds the last row, N599.
		assertTrue(shown(c).contains("N599 599 "), shown(c));
		// The answer is registered before the menu opens the dialog, which would otherwise wait
		// for input.
		GuiDriver.answer(GoToDialog.class, d -> {
			d.pageField.setText("11");
			d.actionPerformed(new ActionEvent(d.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
		});
		menu(c, "Go To ...");
		assertEquals("11/1", c.getPage() + "/" + c.getSection());
		String page11 = shown(c);
		menu(c, "Previous Page");
		assertFalse(shown(c).equals(page11));
		// The previous page is shown in its first section, so it starts with a Name value.
		assertTrue(shown(c).matches("N\\d+ .*"), shown(c));

		Rectangle[] link = new Rectangle[1];
		// The rectangle of the first image-map entry in section 1 of the current page.
		GuiDriver.onEdt(() -> link[0] = (Rectangle) ((ImageMapNode) c.reportInfo.getSelectedDataMap(c.getPage(), 1).elementAt(0)).getObject());
		Rectangle r = link[0];
		// A move inside the link starts the mouse thread's timer.
		GuiDriver.onEdt(() -> c.mouseThread.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false)));
		// The box is shown by the mouse thread's timer after its delay.
		for (int i = 0; i < 400 && c.mouseThread.timer.isRunning(); i++)
			Thread.sleep(25);
		// An empty task on the event thread lets events queued by the timer run first.
		GuiDriver.onEdt(() -> {});
		assertTrue(c.isDataPointSelected);
		// Moving to (1,1), outside the link, clears the selection.
		GuiDriver.onEdt(() -> c.mouseThread.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 1, 1, 0, false)));
		assertFalse(c.isDataPointSelected);
		// A button-1 press inside the link selects it without the timer.
		GuiDriver.onEdt(() -> c.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, r.x + 2, r.y + 2, 1, false)));
		assertTrue(c.isDataPointSelected);
	}

	/** The parameter dialog keeps typed dates whole and maps a list selection past a null entry to its value. */
	@Test
	void parameterDialogReadsTypedDatesAndListChoices() throws Exception {
		EnterParamDialog[] d = new EnterParamDialog[1];
		// Two parameters: a date with no choices, and a name whose list holds Ann, a null entry
		// and Bob.
		GuiDriver.onEdt(() -> d[0] = new EnterParamDialog(new java.awt.Frame(), new String[] { "day", "name" },
				new Object[][] { null, { "Ann", null, "Bob" } }, new boolean[] { true, true }, new boolean[] { false, true },
				new int[] { java.sql.Types.DATE, java.sql.Types.VARCHAR }, new Object[] { null, null }, new boolean[2], new String[2]));
		GuiDriver.onEdt(() -> {
			d[0].tf[0].setText("2024-01-05, 2024-02-10");
			// Index 1 of the list is expected to map to Bob, the value after the null entry.
			d[0].list[1].select(1);
		});
		assertTrue(d[0].areAllValid());
		// The comma-separated text becomes two whole dates.
		assertEquals(List.of(java.sql.Date.valueOf("2024-01-05"), java.sql.Date.valueOf("2024-02-10")), d[0].getValues()[0]);
		assertEquals(List.of("Bob"), d[0].getValues()[1]);
		GuiDriver.onEdt(() -> d[0].dispose());
	}

	/** Print sends every page and section through the print dialogs to the printer. */
	@Test
	void printRendersEveryPageAndSection() throws Exception {
		ReportCanvas c = open();
		// GuiDriver.print collects the images sent to the printer while the Print menu runs.
		List<BufferedImage> printed = GuiDriver.print(() -> menu(c, "Print"));
		// One image for every page and section pair.
		assertEquals(c.getTotalPages() * c.getTotalSections(), printed.size());
		// Each image must have more than 1000 inked by GuiDriver.inked, so no page prints blank.
		for (BufferedImage page : printed)
			assertTrue(GuiDriver.inked(page) > 1000);
	}
}
