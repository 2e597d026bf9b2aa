package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.dtd.elements.DTD;

class DataSourceInfoTest {

	/** Parses what writeXML wrote and hands the element to readXML, as the report loader does. */
	private static Element parse(ByteArrayOutputStream bos) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(bos.toByteArray())).getDocumentElement();
	}

	@Test
	void databaseInfoRoundTrips() throws Exception {
		DBInfoBasic db = new DBInfoBasic("jdbc:h2:mem:x", "org.h2.Driver", "sa", null,
				"select * from t where a < 3 and b = 'x'");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		db.write(new DataOutputStream(bos));
		DBInfoBasic bin = DBInfoBasic.read(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())), 148);
		bos = new ByteArrayOutputStream();
		db.writeXML(new DataOutputStream(bos));
		DBInfoBasic xml = DBInfoBasic.readXML(parse(bos), 148);
		DBInfoBasic[] back = {bin, xml};
		for (int i = 0; i < back.length; i++) {
			assertEquals(db.getURLString(), back[i].getURLString());
			assertEquals(db.getDriverName(), back[i].getDriverName());
			assertEquals(db.getUserID(), back[i].getUserID());
			assertNull(back[i].getPassword());
			assertEquals(db.getQuery(), back[i].getQuery());
		}
	}

	@Test
	void xmlFileQueryRoundTrips() throws Exception {
		XMLFieldInfo element = new XMLFieldInfo(new String[] {"order", "item"});
		element.setXMLType(1);
		element.setElementDataType("date");
		element.setDateFormat("MM-DD-YYYY");
		XMLFieldInfo attribute = new XMLFieldInfo(new String[] {"order", "item"}, "id");
		attribute.setXMLType(2);
		attribute.setAttributeDataType("int");
		XMLFileQueryInfo q = new XMLFileQueryInfo("orders.xml", new XMLFieldInfo[] {element, attribute},
				"id > 2 & id < 9", null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		q.write(new DataOutputStream(bos));
		XMLFileQueryInfo bin = XMLFileQueryInfo.read(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
		bos = new ByteArrayOutputStream();
		q.writeXML(new DataOutputStream(bos));
		XMLFileQueryInfo xml = XMLFileQueryInfo.readXML(parse(bos), 148);
		XMLFileQueryInfo[] back = {bin, xml};
		for (int i = 0; i < back.length; i++) {
			assertEquals("orders.xml", back[i].getFileName());
			assertEquals("id > 2 & id < 9", back[i].getCondition());
			assertNull(back[i].getConditionInfo());
			XMLFieldInfo[] f = back[i].getFieldInfo();
			assertEquals("order/item", f[0].getAlias());
			assertEquals("date", f[0].getElementDataType());
			assertEquals("MM-DD-YYYY", f[0].getDateFormat());
			assertEquals("order/item/@id", f[1].getAlias());
			assertEquals(2, f[1].getXMLType());
			assertEquals("int", f[1].getAttributeDataType());
		}
	}

	/** A DTD parsed from text, stored in the binary DTD file and read back, gives the same fields. */
	@Test
	void dtdFields(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		File text = new File(dir, "order.dtd");
		Files.writeString(text.toPath(), "<!ELEMENT order (customer, item*)>\n"
				+ "<!ATTLIST order id CDATA #REQUIRED>\n"
				+ "<!ELEMENT customer (#PCDATA)>\n"
				+ "<!ELEMENT item (#PCDATA | note)*>\n"
				+ "<!ATTLIST item kind (a | b) \"a\">\n"
				+ "<!ELEMENT note EMPTY>\n");
		DTD dtd = DTDUtil.getDTDFromParser(text.getPath());
		assertEquals("order", dtd.getRootElement().getName());
		String[] expected = {"order/customer", "order/item", "order/@id", "order/item/note", "order/item/@kind"};
		assertArrayEquals(expected, aliases(DTDUtil.getXMLAllFields(dtd)));

		File bin = new File(dir, "order.bin");
		DTDUtil.writeDTDTreeFile(dtd, bin.getPath(), 2);
		assertTrue(bin.length() > 0);
		assertArrayEquals(expected, aliases(DTDUtil.getXMLAllFields(bin.getPath())));
	}

	private static String[] aliases(XMLFieldInfo[] f) {
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++)
			s[i] = f[i].getAlias();
		return s;
	}
}
