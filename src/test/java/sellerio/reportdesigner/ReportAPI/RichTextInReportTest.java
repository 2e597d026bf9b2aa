package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;

import sellerio.reportdesigner.ReportElements.ReportRTFObject;

/** A rich-text object whose placeholder is a formula over the data, exported with its text. */
class RichTextInReportTest {

	static String export(QbReport r, int type) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.export(type, out);
		return out.toString("ISO-8859-1");
	}

	@Test
	void richTextIsFilledAndExported() throws Exception {
		QbReport.setEspressManagerUsed(false);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, QbReportDataFileTest.columns(4), null);
		ReportRTFObject rtf = new ReportRTFObject("{\\rtf1\\ansi\\pard Sold <%sum(\\{Qty\\})%> in all {\\b today}\\par}".getBytes());
		rtf.setWidth(4);
		rtf.setHeight(0.5);
		r.getReportHeader().addData(rtf);
		String text = "Sold 24.0 in all today";

		assertEquals(text, export(r, QbReport.TXT).split("\r?\n")[0]);
		assertTrue(export(r, QbReport.HTML).replaceAll("<[^>]*>", "").contains(text));
		assertTrue(export(r, QbReport.RTF).replaceAll("\\\\[a-z]+-?[0-9]* ?", "").contains(text));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		r.export(QbReport.PDF, pdf);
		StringBuffer shown = new StringBuffer();
		Matcher m = Pattern.compile("\\((.*?)\\)Tj").matcher(new String(new PdfReader(pdf.toByteArray()).getPageContent(1), "ISO-8859-1"));
		while (m.find())
			shown.append(m.group(1));
		assertTrue(shown.toString().contains(text), shown.toString());
	}
}
