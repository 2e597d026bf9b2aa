package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import sellerio.reportdesigner.util.BarcodeFormat;

/** A column shown as Code 128 barcodes; the HTML export writes one image a cell through ExportBarcode. */
class BarcodeInReportTest {

	@TempDir
	File dir;

	@Test
	void barcodeCellsAreExportedAsReadableImages() throws Exception {
		QbReport.setEspressManagerUsed(false);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, QbReportDataFileTest.columns(4), null);
		r.getTable().getColumn(0).setDataFormat(new BarcodeFormat(BarcodeFormat.CODE128));
		File html = new File(dir, "r.html");
		r.export(QbReport.HTML, html.getPath());
		assertTrue(new String(Files.readAllBytes(html.toPath())).contains("<IMG SRC=\"r_BARCODE_3.gif\""));
		String[] regions = {"East", "East", "West", "West"};
		for (int i = 0; i < regions.length; i++) {
			BufferedImage img = ImageIO.read(new File(dir, "r_BARCODE_" + i + ".gif"));
			int[] rgb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
			BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), rgb)));
			assertEquals(regions[i], new Code128Reader().decode(bits).getText());
		}
	}
}
