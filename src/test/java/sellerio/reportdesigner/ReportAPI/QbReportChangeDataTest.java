/*
 * Changes the data of reports built from a copy of the example file: re-reads after an append,
 * sorts, edits rows through IInputData, cuts to a top-N report and reopens a saved report from its
 * stored rows before going back to the file. txt flattens a tab-separated export into one line,
 * with tabs as spaces and newlines as |, so each state fits one assertion.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.reportdesigner.util.IInputData;

/** The data of a report changed: re-read, sorted, edited, cut to the top N, and back to its source. */
class QbReportChangeDataTest {

	@TempDir
	File dir;

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	static String txt(QbReport r) throws Exception {
		return QbReportDataFileTest.export(r, QbReport.TXT).replace('\t', ' ').replace('\n', '|');
	}

	@Test
	void changeData() throws Exception {
		File dat = new File(dir, "d.dat");
		// A copy, because the test appends to the file.
		Files.copy(Paths.get(QbReportDataFileTest.DATA), dat.toPath());
		QbReport r = QbReportExportTest.report(dat.getPath());
		String rpt = new File(dir, "r.rpt").getPath();
		r.export(QbReport.RPT, rpt);
		// refresh re-reads the file, so the appended North row shows.
		Files.write(dat.toPath(), "\"North\",\"Fig\",1,9\n".getBytes(), StandardOpenOption.APPEND);
		r.refresh();
		String head = "Region Product Qty Price|";
		assertEquals(head + "East Apple 10 1.5|East Pear 4 2.25|West Apple 7 1.5|West Plum 3 3|North Fig 1 9", txt(r));

		// Ascending by Qty: 1, 3, 4, 7, 10.
		r.sortByColumn(2, true);
		assertEquals(head + "North Fig 1 9|West Plum 3 3|East Pear 4 2.25|West Apple 7 1.5|East Apple 10 1.5", txt(r));
		// Descending by Product; the two Apple rows keep the order of the previous sort, West 7
		// before East 10.
		r.sortByColumn(1, false);
		assertEquals(head + "West Plum 3 3|East Pear 4 2.25|North Fig 1 9|East Apple 10 1.5|West Apple 7 1.5", txt(r));

		IInputData data = r.getInputData();
		// The row suppliers get 1-based column numbers, hence i − 1.
		data.addRow(i -> new Object[] { "South", "Kiwi", 5, 0.5 }[i - 1]);
		// Indexes refer to the rows in source order, not the sorted view. Deleting row 0 drops
		// East Apple, and row 1 is then West Apple, which the update turns into West Pear 2 2.5.
		data.deleteRow(0);
		data.updateRow(1, i -> new Object[] { "West", "Pear", 2, 2.5 }[i - 1]);
		assertEquals(head + "East Pear 4 2.25|West Pear 2 2.5|West Plum 3 3|North Fig 1 9|South Kiwi 5 0.5", txt(r));
		// North Fig is at index 3 of East Pear, West Pear, West Plum, North Fig, South Kiwi.
		assertEquals(3, data.matchRecord(i -> new Object[] { "North", "Fig", 1, 9.0 }[i - 1]));
		assertThrows(IllegalArgumentException.class, () -> data.addRow(i -> "text"), "a String in an integer column");
		// Only five rows remain, so index 5 is out of range.
		assertThrows(IllegalArgumentException.class, () -> data.deleteRow(5));

		QbReport top = QbReportExportTest.report(dat.getPath());
		// Expected to keep the two largest quantities, 10 and 7.
		top.createTopNReport(2, 2, false);
		top.refresh();
		assertEquals(head + "East Apple 10 1.5|West Apple 7 1.5", txt(top));

		// saved with two rows of backup data: opened on them, then back on the data file
		QbReport backup = new QbReport(null, rpt, false, false, false, true);
		assertEquals(head + "East Apple 10 1.5|East Pear 4 2.25", txt(backup));
		backup.refreshWithOriginalData();
		// Back on the data file, with its four rows plus the appended North row.
		assertEquals(5, backup.getInputData().getRowCount());
	}
}
