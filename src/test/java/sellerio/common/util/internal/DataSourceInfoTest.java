/*
 * Parses a DTD text file, lists its XML fields as path aliases, then writes the DTD tree to a
 * binary file. It checks that reading the fields back from that file gives the same aliases in the
 * same order.
 */
package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.dtd.elements.DTD;

class DataSourceInfoTest {

	/** A DTD parsed from text, stored in the binary DTD file and read back, gives the same fields. */
	@Test
	void dtdFields(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		File text = new File(dir, "order.dtd");
		Files.writeString(text.toPath(), "<!ELEMENT order (customer, item*, extra?, part)>\n"
				+ "<!ATTLIST order id CDATA #REQUIRED>\n"
				+ "<!ELEMENT customer (#PCDATA)>\n"
				+ "<!ELEMENT item (#PCDATA | note)*>\n"
				+ "<!ATTLIST item kind (a | b) \"a\">\n"
				+ "<!ELEMENT note EMPTY>\n"
				+ "<!ATTLIST extra code CDATA #IMPLIED>\n"
				+ "<!ELEMENT part (name, group?)>\n"
				+ "<!ELEMENT name (#PCDATA)>\n"
				+ "<!ELEMENT group (part*)>\n");
		// The test expects order, the first element declared, as the root.
		DTD dtd = DTDUtil.getDTDFromParser(text.getPath());
		assertEquals("order", dtd.getRootElement().getName());
		// extra has attributes but no content; part and group hold each other.
		String[] expected = {"order/customer", "order/item", "order/@id", "order/item/note", "order/item/@kind",
				"order/extra/@code", "order/part/name", "order/part/group/part"};
		// assertArrayEquals compares order too, so the sequence of aliases from getXMLAllFields is
		// part of what this test fixes.
		assertArrayEquals(expected, aliases(DTDUtil.getXMLAllFields(dtd)));

		File bin = new File(dir, "order.bin");
		// The argument 2 is passed as given; the test checks only that the file is not empty and
		// that it reads back.
		DTDUtil.writeDTDTreeFile(dtd, bin.getPath(), 2);
		assertTrue(bin.length() > 0);
		assertArrayEquals(expected, aliases(DTDUtil.getXMLAllFields(bin.getPath())));
		// A missing binary file gives null rather than an exception.
		assertNull(DTDUtil.getXMLAllFields(new File(dir, "missing.bin").getPath()));
	}

	private static String[] aliases(XMLFieldInfo[] f) {
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++)
			s[i] = f[i].getAlias();
		return s;
	}
}
