/*
 * Puts a chart of the report's own data into the report header and exports the report twice. The
 * HTML export must reference the chart as a PNG image of 300 pixels; the PDF export must contain
 * an image stream of the same width.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;

import sellerio.reportdesigner.ReportElements.ReportChartObject;

/** A chart of the report's own data in its header, exported to HTML (image and map) and PDF. */
class ChartInReportTest {

	@TempDir
	File dir;

	@Test
	void chartOfReportDataIsExported() throws Exception {
		QbReport.setEspressManagerUsed(false);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, QbReportDataFileTest.columns(4), null);
		ReportChartObject chart = new ReportChartObject();
		// The chart takes its data from the report r itself.
		chart.setChart(new ChartObject(r, 0, 0, false, null, null, null));
		// A 3-inch-wide chart is expected to come out 300 pixels wide.
		chart.setWidth(3);
		chart.setHeight(2);
		chart.setImageType(10);
		chart.setExportMapFile(true);
		r.getReportHeader().addData(chart);
		// The header is taller than the 2-inch chart so the chart fits in it.
		r.getReportHeader().setHeight(2.2);

		File html = new File(dir, "r.html");
		r.export(QbReport.HTML, html.getPath());
		String page = new String(Files.readAllBytes(html.toPath()));
		assertTrue(page.contains("<IMG SRC=\"r_0.png\""), page);
		assertEquals(300, ImageIO.read(new File(dir, "r_0.png")).getWidth());

		File pdf = new File(dir, "r.pdf");
		r.export(QbReport.PDF, pdf.getPath());
		PdfReader reader = new PdfReader(pdf.getPath());
		boolean image = false;
		// Objects start at 1 because PDF cross-reference entry 0 is never a real object.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject o = reader.getPdfObject(i);
			// Matches only an image stream whose /Width is 300.
			image |= o instanceof PdfStream && PdfName.IMAGE.equals(((PdfStream) o).get(PdfName.SUBTYPE))
				&& ((PdfStream) o).get(PdfName.WIDTH).toString().equals("300");
		}
		assertTrue(image, "chart image in the PDF");
	}
}
