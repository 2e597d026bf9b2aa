/*
 * Checks that a one-page report puts visible text on the page both when drawn straight into a
 * white image and when printed through a printer that hands back its pages as images. Each path is
 * judged by a count of dark pixels, so only the amount of ink is asserted, not its layout.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sellerio.reportdesigner.GuiDriver;

/** A report drawn into an image, and printed through the printer job onto a printer that draws into images. */
class QbReportDrawPrintTest {

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	static BufferedImage white(int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/**
	 * Tests only the low byte of the packed RGB value, the blue channel, against 128; on the white
	 * page from white() that is enough to tell black text from background.
	 */
	static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xff) < 128)
					n++;
		return n;
	}

	@Test
	void drawAndPrint() throws Exception {
		QbReport r = QbReportExportTest.report(QbReportDataFileTest.DATA);
		BufferedImage img = white(850, 1100);
		Graphics2D g = img.createGraphics();
		assertEquals(1, r.getTotalPages(g));
		r.draw(g, 1, 1);
		assertTrue(darkPixels(img) > 500, "the header and four rows of text");

		List<BufferedImage> pages = GuiDriver.installPrinter();
		r.print(1, 100, "Image printer");
		assertEquals(1, pages.size());
		assertTrue(darkPixels(pages.get(0)) > 500);
	}
}
