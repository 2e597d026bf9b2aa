/*
 * Writes XML to the temp directory and passes it to ImportGlobalFormatHelper or
 * ImportFontMappingHelper, which return the imported settings as bytes. The test then reads those
 * bytes with a DataInputStream in the order they were written. The stream starts with the version
 * 148; after that, each element has a presence boolean, and present elements are followed by the
 * record that the element's own read(in, 148) consumes. Reading out of order would misalign every
 * later value, and available() == 0 at the end proves nothing is left over.
 */
package sellerio.reportdesigner.designer.globalformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.report.ImportFontMappingHelper;

/**
 * A global format XML and a PDF font-mapping XML imported into the byte records that the elements'
 * own readers read back.
 */
class ImportFormatFilesTest {

	@TempDir
	File dir;

	DataInputStream write(String name, String xml) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		// A file name starting with "font" selects the font-mapping helper, and any other name
		// selects the global format helper.
		byte[] b = name.startsWith("font") ? new ImportFontMappingHelper().getInputStream(f.getPath())
			: new ImportGlobalFormatHelper().getInputStream(f.getPath());
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	void importsGlobalFormatAndFontMapping() throws Exception {
		// Set before importing so the helpers work without a server.
		ServerMessage.useServer = false;
		// 16711680 is 0xFF0000 (red), 65280 is 0x00FF00 (green) and 255 is blue. FontStyle 1 is
		// bold, as in java.awt.Font.
		DataInputStream in = write("global.xml", "<GlobalFormat><AdjustViewerFont>true</AdjustViewerFont>"
			+ "<Label FontColor=\"16711680\" FontSize=\"14\" FontStyle=\"1\" Width=\"2\" Alignment=\"2\"/>"
			+ "<Column AlternateRow=\"2\" BackgroundColor2=\"65280\" FontColor2=\"255\"><Numeric Format=\"1:36:F:0:1:1:0:46:44:T:F\"/></Column>"
			+ "<Line Length=\"3\" LineStyle=\"dash\"/></GlobalFormat>");
		// The same 148 is passed to each read below as the record version.
		assertEquals(148, in.readInt());
		assertTrue(in.readBoolean()); // viewer font adjusted
		// Present flag for the label record.
		assertTrue(in.readBoolean());
		ReportCell label = new ReportCell();
		label.read(in, 148);
		assertEquals(Color.red, label.getFontColor());
		assertEquals(14, label.getFont().getSize());
		assertTrue(label.getFont().isBold());
		assertEquals(2.0, label.getWidth());
		assertEquals(2, label.getAlign());
		// column header, image, chart, formula and its three typed formats are absent
		for (int i = 0; i < 7; i++)
			assertFalse(in.readBoolean());
		// Present flag for the column record.
		assertTrue(in.readBoolean());
		ReportColumn column = new ReportColumn();
		column.read(in, 148);
		assertEquals(2, column.getAlternateRow());
		assertEquals(Color.green, column.getBgColor2());
		assertEquals(Color.blue, column.getFontColor2());
		assertFalse(in.readBoolean()); // logical
		assertTrue(in.readBoolean()); // numeric
		ReportCell numeric = new ReportCell();
		numeric.read(in, 148);
		// The imported numeric format renders 1234.5 as $1,234.5.
		assertEquals("$1,234.5", numeric.getDataFormat().format(new Double(1234.5)));
		assertFalse(in.readBoolean()); // date and time
		assertTrue(in.readBoolean());
		ReportLine line = new ReportLine();
		line.read(in, 148);
		assertEquals(3.0, line.getWidth());
		// LineStyle "dash" is read back as 3.
		assertEquals(3, line.getLineStyle());
		assertFalse(in.readBoolean()); // grid
		assertEquals(0, in.available());

		in = write("fonts.xml", "<PDFFONTMAPPINGTABLE><PDFFONTMAPPING Key=\"Dialog:1\" Value=\"Helvetica-Bold\"/></PDFFONTMAPPINGTABLE>");
		assertEquals(148, in.readInt());
		// One mapping follows, written as a key string and a value string.
		assertEquals(1, in.readInt());
		// Each string is read with IOUtil and then passed through Coder.decode to give the plain
		// key.
		assertEquals("Dialog:1", Coder.decode(IOUtil.readString(in, true)));
		assertEquals("Helvetica-Bold", Coder.decode(IOUtil.readString(in, true)));
	}
}
