package sellerio.common.util.internal;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for writing and reading the XML forms of reports. Null text is written as empty text.
 */
public final class XMLUtil {

	/**
	 * Escapes the five XML special characters, for element text and attribute values.
	 */
	public static String encodeXML(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Wraps the text in a CDATA section; a "]]>" inside it is split across two sections.
	 */
	public static String encodeCDATA(String s) {
		if (s == null)
			s = "";
		int i = s.indexOf("]]>");
		if (i >= 0)
			return "<![CDATA[" + s.substring(0, i + 2) + "]]>" + encodeCDATA(s.substring(i + 2));
		return "<![CDATA[" + s + "]]>";
	}

	/**
	 * The joined text and CDATA children of the node.
	 */
	public static String readText(Node nd) {
		return read(nd, false);
	}

	/**
	 * The joined CDATA children of the node, "" when there are none.
	 */
	public static String readCDATA(Node nd) {
		return read(nd, true);
	}

	private static String read(Node nd, boolean cdataOnly) {
		StringBuffer sb = new StringBuffer();
		NodeList list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			short type = list.item(i).getNodeType();
			if (type == Node.CDATA_SECTION_NODE || (!cdataOnly && type == Node.TEXT_NODE))
				sb.append(list.item(i).getNodeValue());
		}
		return sb.toString();
	}

	/**
	 * t, true, y and yes, in any case and after trimming, are true; anything else is false.
	 */
	public static boolean parseBoolean(String value) {
		value = value.trim();
		return value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes");
	}
}
