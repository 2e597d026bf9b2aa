package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class IOUtilTest {

	/** Every binary pair written into one stream and read back in the same order. */
	@Test
	void binaryRoundTrip() throws Exception {
		String text = "Umlaut \u00e4, Han \u4e2d, long " + "x".repeat(70000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		IOUtil.writeString(out, text);
		IOUtil.writeString(out, null);
		IOUtil.writeStr(out, null);
		IOUtil.writeStr(out, "");
		IOUtil.writeColor(out, new Color(10, 20, 30, 40));
		IOUtil.writeColor(out, null);
		IOUtil.writeFont(out, new Font("Serif", Font.BOLD, 14));
		IOUtil.writeBooleans(out, new boolean[] {true, false, true});
		IOUtil.writeInts(out, new int[] {7, -8, 9}, 2);
		out.writeInt(99);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals(text, IOUtil.readString(in, true));
		assertNull(IOUtil.readString(in));
		assertNull(IOUtil.readStr(in));
		assertEquals("", IOUtil.readStr(in));
		assertEquals(new Color(10, 20, 30, 40), IOUtil.readColor(in));
		assertNull(IOUtil.readColor(in));
		Font f = IOUtil.readFont(in);
		assertEquals("Serif", f.getName());
		assertEquals(Font.BOLD, f.getStyle());
		assertEquals(14, f.getSize());
		assertArrayEquals(new boolean[] {true, false, true}, IOUtil.readBooleans(in));
		assertArrayEquals(new int[] {7, -8}, IOUtil.readInts(in, 2));
		assertEquals(99, in.readInt());
	}

	@Test
	void blocksAndText() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 7);
		byte[] packed = IOUtil.encode(data);
		assertNotEquals(data.length, packed.length);
		assertArrayEquals(data, IOUtil.decode(packed));

		String text = IOUtil.bytesToText(packed);
		assertEquals(-1, text.indexOf("]]>"));
		assertArrayEquals(packed, IOUtil.textToBytes(text));
	}

	/** CDATA and escaped text written as XML come back through a real parser. */
	@Test
	void xmlRoundTrip() throws Exception {
		String s = "a]]>b<&\"'";
		String xml = "<R><C>" + XMLUtil.encodeCDATA(s) + "</C><T a=\"" + XMLUtil.encodeXML(s) + "\">" + XMLUtil.encodeXML(s) + "</T></R>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1"))).getDocumentElement();
		assertEquals(s, XMLUtil.readCDATA(root.getFirstChild()));
		Element t = (Element) root.getLastChild();
		assertEquals("", XMLUtil.readCDATA(t));
		assertEquals(s, XMLUtil.readText(t));
		assertEquals(s, t.getAttribute("a"));
	}

	@Test
	void coder() {
		String s = "C:\\data\\orders.dat \u00e9\u4e2d";
		String enc = Coder.encode(s);
		assertNotEquals(s, enc);
		assertEquals(s, Coder.decode(enc));
		assertEquals(s, Coder.decode(enc, 148));
		assertNull(Coder.decode(Coder.encode(null)));
	}
}
