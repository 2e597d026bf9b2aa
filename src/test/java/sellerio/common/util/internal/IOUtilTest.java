/*
 * Checks XMLUtil's CDATA and text escaping by building XML with them and parsing it with the JDK
 * DOM parser.
 */
package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class IOUtilTest {

	/** CDATA and escaped text written as XML come back through a real parser. */
	@Test
	void xmlRoundTrip() throws Exception {
		// The sample holds ]]>, which would end a CDATA section, and all five XML special
		// characters.
		String s = "a]]>b<&\"'";
		String xml = "<R><C>" + XMLUtil.encodeCDATA(s) + "</C><T a=\"" + XMLUtil.encodeXML(s) + "\">" + XMLUtil.encodeXML(s) + "</T></R>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1"))).getDocumentElement();
		assertEquals(s, XMLUtil.readCDATA(root.getFirstChild()));
		Element t = (Element) root.getLastChild();
		// readCDATA on an element holding only plain text gives an empty string.
		assertEquals("", XMLUtil.readCDATA(t));
		assertEquals(s, XMLUtil.readText(t));
		assertEquals(s, t.getAttribute("a"));
	}
}
