/*
 * Checks a rich-text object placed in the header of a columnar report. A formula placeholder
 * inside the RTF is filled from the data, and the filled text must appear in TXT, HTML, RTF and
 * PDF output. RTF hex escapes for accented letters must survive RTF export. PNG pictures embedded
 * as hex and as \bin data must become HTML image files.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;

import sellerio.reportdesigner.ReportElements.ReportRTFObject;

/** A rich-text object whose placeholder is a formula over the data, exported with its text. */
class RichTextInReportTest {

	/**
	 * Decoding as ISO-8859-1 maps each byte to one char, so binary output can still be searched as
	 * text.
	 */
	static String export(QbReport r, int type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.export(type, out);
		return out.toString("ISO-8859-1");
	}

	/** A columnar report of the sales data with the rich text in its header. */
	static QbReport reportWith(byte[] rtf) throws Exception {
		QbReport.setEspressManagerUsed(false);
		// Four columns of the shared sales data, the same source whose Qty column the formula
		// sums.
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, QbReportDataFileTest.columns(4), null);
		ReportRTFObject o = new ReportRTFObject(rtf);
		o.setWidth(4);
		o.setHeight(0.5);
		r.getReportHeader().addData(o);
		return r;
	}

	@Test
	void richTextIsFilledAndExported() throws Exception {
		// Inside RTF the braces of {Qty} must be escaped as \{ and \}. The sum is printed as 24.0,
		// and the bold group {\b today} adds only its text.
		QbReport r = reportWith("{\\rtf1\\ansi\\pard Sold <%sum(\\{Qty\\})%> in all {\\b today}\\par}".getBytes());
		String text = "Sold 24.0 in all today";

		// The rich text is the header, so it is the first line of the TXT output.
		assertEquals(text, export(r, QbReport.TXT).split("\r?\n")[0]);
		assertTrue(export(r, QbReport.HTML).replaceAll("<[^>]*>", "").contains(text));
		// Strips RTF control words such as \par or \b0, with an optional signed number and
		// trailing space, leaving the plain text.
		assertTrue(export(r, QbReport.RTF).replaceAll("\\\\[a-z]+-?[0-9]* ?", "").contains(text));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		r.export(QbReport.PDF, pdf);
		StringBuffer shown = new StringBuffer();
		// Collects the string operands of Tj text operators from the content of page 1.
		Matcher m = Pattern.compile("\\((.*?)\\)Tj").matcher(new String(new PdfReader(pdf.toByteArray()).getPageContent(1), "ISO-8859-1"));
		while (m.find())
			shown.append(m.group(1));
		assertTrue(shown.toString().contains(text), shown.toString());
	}

	@Test
	void accentedTextIsExported() throws Exception {
		// \'e9 and \'e8 are RTF hex escapes for é and è.
		QbReport r = reportWith("{\\rtf1\\ansi\\pard Caf\\'e9 cr\\'e8me\\par}".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.export(QbReport.RTF, out);
		DefaultStyledDocument doc = new DefaultStyledDocument();
		// Reads the exported RTF back with Swing's RTF kit, so the check is on decoded characters
		// rather than on escape sequences.
		new RTFEditorKit().read(new ByteArrayInputStream(out.toByteArray()), doc, 0);
		assertTrue(doc.getText(0, doc.getLength()).startsWith("Caf\u00e9 cr\u00e8me"), doc.getText(0, doc.getLength()));
	}

	@Test
	void picturesAreExported(@TempDir File dir) throws Exception {
		BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		// The red pixel at (5,5) is what each exported image is checked for below.
		img.setRGB(5, 5, Color.red.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		StringBuffer hex = new StringBuffer();
		for (byte b : png.toByteArray())
			hex.append(String.format("%02x", b));
		// the same picture as hex data and as \bin data
		ByteArrayOutputStream rtf = new ByteArrayOutputStream();
		// \binN is followed by exactly N raw bytes, so the PNG is written unencoded right after
		// the space, and only the first picture gives \picw and \pich.
		rtf.write(("{\\rtf1\\ansi\\pard A{\\pict\\pngblip\\picw30\\pich20 " + hex + "}B{\\pict\\pngblip\\bin" + png.size() + " ").getBytes());
		rtf.write(png.toByteArray());
		rtf.write("}C\\par}".getBytes());
		QbReport r = reportWith(rtf.toByteArray());
		File html = new File(dir, "r.html");
		r.export(QbReport.HTML, html.getPath());
		// Each SRC names an image file relative to the HTML file, in dir.
		Matcher m = Pattern.compile("<IMG SRC=\"([^\"]*)\" BORDER=\"0\" WIDTH=\"30\" HEIGHT=\"20\">").matcher(new String(Files.readAllBytes(html.toPath())));
		// Two images are expected, one per picture, and both must hold the red pixel.
		for (int i = 0; i < 2; i++) {
			assertTrue(m.find());
			assertEquals(Color.red.getRGB(), ImageIO.read(new File(dir, m.group(1))).getRGB(5, 5));
		}
	}
}
