package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;

/** The library calls of common.util.internal: DTDUtil, FlashGraphics, EJBUtil and FontTable. */
class InternalLibraryCallsTest {

	@TempDir
	File dir;

	static String fields(XMLFieldInfo[] info) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < info.length; i++)
			b.append(String.join("/", info[i].getPath())).append(info[i].getAttributeName() == null ? "" : "@" + info[i].getAttributeName()).append(';');
		return b.toString();
	}

	@Test
	void libraryCalls() throws Exception {
		ServerMessage.useServer = false;
		// a DTD parsed, its fields listed, saved in the internal form and listed again from it
		File dtd = new File(dir, "orders.dtd");
		Files.write(dtd.toPath(), ("<!ELEMENT orders (order*)>\n<!ELEMENT order (id, item)>\n<!ATTLIST order date CDATA #IMPLIED>\n"
			+ "<!ELEMENT id (#PCDATA)>\n<!ELEMENT item (#PCDATA)>\n").getBytes());
		String expected = "orders/order/id;orders/order/item;orders/order@date;";
		sellerio.common.util.dtd.elements.DTD model = DTDUtil.getDTDFromParser(dtd.getPath());
		assertEquals(expected, fields(DTDUtil.getXMLAllFields(model)));
		File tree = new File(dir, "orders.tree");
		DTDUtil.writeDTDTreeFile(model, tree.getPath(), 2); // the version of the written form
		assertEquals(expected, fields(DTDUtil.getXMLAllFields(tree.getPath())));

		// drawing into a Flash movie: 17 movie units a pixel, one shape placed per drawing call
		FlashGraphics g = new FlashGraphics(100, 50);
		g.setColor(Color.red);
		g.fillRect(10, 10, 20, 20);
		g.drawOval(40, 10, 20, 20);
		g.setFont(new Font("Serif", Font.BOLD, 12));
		g.drawString("text", 5, 45);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		g.export(out);
		byte[] swf = out.toByteArray();
		assertEquals("FWS", new String(swf, 0, 3));
		assertEquals(swf.length, (swf[4] & 255) | (swf[5] & 255) << 8 | (swf[6] & 255) << 16);
		int nbits = (swf[8] & 255) >> 3, pos = 8 + (5 + 4 * nbits + 7) / 8 + 4, placed = 0;
		assertEquals(100 * 17, readBits(swf, 8 * 8 + 5 + nbits, nbits));
		for (int tag; (tag = (swf[pos] & 255) | (swf[pos + 1] & 255) << 8) != 0; ) {
			int len = tag & 63;
			pos += 2;
			if (len == 63) {
				len = (swf[pos] & 255) | (swf[pos + 1] & 255) << 8;
				pos += 4;
			}
			placed += tag >> 6 == 26 ? 1 : 0;
			pos += len;
		}
		assertEquals(2, placed);

		// EJB method arguments from their declared types
		assertEquals(Types.DOUBLE, EJBUtil.mapFieldType("double"));
		assertEquals(new Integer(42), EJBUtil.getInputValue("int", "42"));
		assertEquals(new Long(7), EJBUtil.getRuntimeInputValue("java.lang.Long", "7"));
		assertSame(Long.TYPE, EJBUtil.mapTypeToClass("long"));
		assertSame(String.class, EJBUtil.mapTypeToClass("java.lang.String"));

		// fonts are shared by family, style and size
		assertSame(FontTable.newFont("Serif", Font.BOLD, 12), FontTable.newFont("Serif", Font.BOLD, 12));
	}

	static int readBits(byte[] b, int bit, int n) {
		int v = 0;
		for (int i = 0; i < n; i++, bit++)
			v = v << 1 | (b[bit / 8] >> (7 - bit % 8) & 1);
		return v;
	}
}
