package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.util.Vector;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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

		r.print(1, 100, ImagePrinters.NAME);
		assertEquals(1, ImagePrinters.pages.size());
		assertTrue(darkPixels(ImagePrinters.pages.get(0)) > 500);
	}

	/** A printer (found through META-INF/services) that draws each page it is sent into an image. */
	public static class ImagePrinters extends PrintServiceLookup {
		static final String NAME = "image";
		static final Vector<BufferedImage> pages = new Vector<>();
		static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

		static final PrintService PRINTER = new StreamPrintService(null) {
			public String getOutputFormat() { return "image/png"; }
			public String getName() { return NAME; }
			public DocPrintJob createPrintJob() {
				final PrintService service = this;
				return new DocPrintJob() {
					public PrintService getPrintService() { return service; }
					public PrintJobAttributeSet getAttributes() { return new HashPrintJobAttributeSet(); }
					public void addPrintJobListener(PrintJobListener l) {}
					public void removePrintJobListener(PrintJobListener l) {}
					public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {}
					public void removePrintJobAttributeListener(PrintJobAttributeListener l) {}
					public void print(Doc doc, PrintRequestAttributeSet a) throws PrintException {
						try {
							Pageable book = (Pageable) doc.getPrintData();
							for (int i = 0; i < book.getNumberOfPages(); i++) {
								PageFormat pf = book.getPageFormat(i);
								BufferedImage page = white((int) pf.getWidth(), (int) pf.getHeight());
								Graphics2D g = page.createGraphics();
								if (book.getPrintable(i).print(g, pf, i) == 0)
									pages.add(page);
								g.dispose();
							}
						} catch (Exception e) {
							throw new PrintException(e);
						}
					}
				};
			}
			public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {}
			public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {}
			public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(); }
			public <T extends PrintServiceAttribute> T getAttribute(Class<T> c) { return null; }
			public DocFlavor[] getSupportedDocFlavors() { return FLAVORS; }
			public boolean isDocFlavorSupported(DocFlavor f) { return f.equals(FLAVORS[0]) || f.equals(FLAVORS[1]); }
			public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[0]; }
			public boolean isAttributeCategorySupported(Class<? extends Attribute> c) { return false; }
			public Object getDefaultAttributeValue(Class<? extends Attribute> c) { return null; }
			public Object getSupportedAttributeValues(Class<? extends Attribute> c, DocFlavor f, AttributeSet a) { return null; }
			public boolean isAttributeValueSupported(Attribute v, DocFlavor f, AttributeSet a) { return false; }
			public AttributeSet getUnsupportedAttributes(DocFlavor f, AttributeSet a) { return null; }
			public ServiceUIFactory getServiceUIFactory() { return null; }
		};

		public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) {
			return f == null || PRINTER.isDocFlavorSupported(f) ? getPrintServices() : new PrintService[0];
		}
		public PrintService[] getPrintServices() { return new PrintService[] { PRINTER }; }
		public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
		public PrintService getDefaultPrintService() { return null; }
	}
}
