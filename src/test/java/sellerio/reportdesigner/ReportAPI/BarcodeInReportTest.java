/*
 * Builds reports whose first column uses a BarcodeFormat, exports them and decodes the written
 * images with ZXing to check the encoded text. report writes a one-value data file into the
 * temporary directory and read decodes an image file from there. The check-digit test draws an
 * invalid EAN-13 once with the barcode format and once as plain text and compares the two images
 * pixel by pixel.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.util.BarcodeFormat;

/** A column shown as barcodes; the HTML export writes one image a cell through ExportBarcode. */
class BarcodeInReportTest {

	@TempDir
	File dir;

	/** What a barcode reader reads from the image file name in dir. */
	String read(String name) throws Exception {
		BufferedImage img = ImageIO.read(new File(dir, name));
		// Packed ARGB pixels, row by row, with the image width as the scan length.
		int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		// ZXing binarizes the pixels and decodes whatever barcode format it finds; decode throws
		// when none is found.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb)))).getText();
	}

	/** A columnar report of one column holding code in barcode style. */
	QbReport report(int style, String code) throws Exception {
		File data = new File(dir, "c.dat");
		// The type line, the name line and one quoted value.
		Files.write(data.toPath(), ("varchar\nCode\n\"" + code + "\"\n").getBytes());
		QbReport.setEspressManagerUsed(false);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data.getPath(), QbReportDataFileTest.columns(1), null);
		r.getTable().getColumn(0).setDataFormat(new BarcodeFormat(style));
		return r;
	}

	@Test
	void barcodeCellsAreExportedAsReadableImages() throws Exception {
		QbReport.setEspressManagerUsed(false);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, QbReportDataFileTest.columns(4), null);
		r.getTable().getColumn(0).setDataFormat(new BarcodeFormat(BarcodeFormat.CODE128));
		File html = new File(dir, "r.html");
		r.export(QbReport.HTML, html.getPath());
		// Four data rows give images 0 to 3, named after the HTML file.
		assertTrue(new String(Files.readAllBytes(html.toPath())).contains("<IMG SRC=\"r_BARCODE_3.gif\""));
		// Column 0 is Region, so each barcode should read back as the region of its row.
		String[] regions = {"East", "East", "West", "West"};
		for (int i = 0; i < regions.length; i++)
			assertEquals(regions[i], read("r_BARCODE_" + i + ".gif"));
	}

	@Test
	void ean13KeepsItsQuietZone() throws Exception {
		QbReport r = report(BarcodeFormat.EAN13, "4006381333931");
		// A column wide enough for the reader to find the blank margin around the EAN-13 symbol.
		r.getTable().getColumn(0).setWidth(QbUtil.toInch(195));
		r.export(QbReport.HTML, new File(dir, "r.html").getPath());
		assertEquals("4006381333931", read("r_BARCODE_0.gif"));
	}

	@Test
	void wrongCheckDigitIsDrawnAsText() throws Exception {
		// The check digit of 400638133393 is 1: odd positions sum to 20, even ones to 23,
		// 20+3×23=89, and 10−9=1; a final 2 is therefore wrong.
		QbReport r = report(BarcodeFormat.EAN13, "4006381333932");
		BufferedImage text = QbReportDrawPrintTest.white(400, 200), barcode = QbReportDrawPrintTest.white(400, 200);
		r.draw(barcode.getGraphics(), 1, 1);
		r.export(QbReport.VIEW, new File(dir, "r.view").getPath());
		// The VIEW export writes no error log for the invalid code.
		assertFalse(new File(dir, "r_ERROR.log").exists());
		// With no data format the value is drawn as text, which must match the earlier barcode
		// drawing.
		r.getTable().getColumn(0).setDataFormat(null);
		r.draw(text.getGraphics(), 1, 1);
		assertArrayEquals(text.getRGB(0, 0, 400, 200, null, 0, 400), barcode.getRGB(0, 0, 400, 200, null, 0, 400));
	}
}
