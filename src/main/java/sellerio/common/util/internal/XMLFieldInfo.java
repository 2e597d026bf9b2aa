package sellerio.common.util.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One XML leaf taken as a column: an element, given by its path of element names from the root,
 * or an attribute of the element at that path.
 */
public class XMLFieldInfo {
	public static final String XMLTAG = "XMLFIELDINFO";

	String[] path;
	String attributeName;
	/** 1 an element, 2 an attribute. */
	int xmlType;
	String elementDataType, attributeDataType, dateFormat;
	boolean recursive;

	public XMLFieldInfo(String[] path) {
		this.path = path;
	}

	public XMLFieldInfo(String[] path, String attributeName) {
		this.path = path;
		this.attributeName = attributeName;
	}

	/** Element names from the root down to the field's element. */
	public String[] getPath() {
		return path;
	}

	/** Null for an element field. */
	public String getAttributeName() {
		return attributeName;
	}

	public int getXMLType() {
		return xmlType;
	}

	public void setXMLType(int xmlType) {
		this.xmlType = xmlType;
	}

	public String getElementDataType() {
		return elementDataType;
	}

	public void setElementDataType(String type) {
		this.elementDataType = type;
	}

	public String getAttributeDataType() {
		return attributeDataType;
	}

	public void setAttributeDataType(String type) {
		this.attributeDataType = type;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/** Marks an element that contains itself and so is not expanded. */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * The column name: the path joined by "/", with "@" before an attribute, e.g. "order/item/@id".
	 */
	public String getAlias() {
		if (attributeName != null)
			return getDisplayName(path, "@" + attributeName);
		String[] prefix = new String[path.length - 1];
		System.arraycopy(path, 0, prefix, 0, prefix.length);
		return getDisplayName(prefix, path[path.length - 1]);
	}

	public static String getDisplayName(String[] prefix, String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; prefix != null && i < prefix.length; i++)
			sb.append(prefix[i]).append('/');
		return sb.append(name).toString();
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(path.length);
		for (int i = 0; i < path.length; i++)
			IOUtil.writeStr(out, path[i]);
		IOUtil.writeStr(out, attributeName);
		out.writeInt(xmlType);
		IOUtil.writeStr(out, elementDataType);
		IOUtil.writeStr(out, attributeDataType);
		IOUtil.writeStr(out, dateFormat);
		out.writeBoolean(recursive);
	}

	public static XMLFieldInfo read(DataInput in) throws IOException {
		String[] path = new String[in.readInt()];
		for (int i = 0; i < path.length; i++)
			path[i] = IOUtil.readStr(in);
		XMLFieldInfo f = new XMLFieldInfo(path, IOUtil.readStr(in));
		f.xmlType = in.readInt();
		f.elementDataType = IOUtil.readStr(in);
		f.attributeDataType = IOUtil.readStr(in);
		f.dateFormat = IOUtil.readStr(in);
		f.recursive = in.readBoolean();
		return f;
	}

	/**
	 * An XMLFIELDINFO element: the settings as attributes (null ones left out) and one PATH child
	 * per path segment.
	 */
	public void writeXML(DataOutput out) throws IOException {
		out.writeBytes("<" + XMLTAG + " Type=\"" + xmlType + "\" Recursive=\"" + recursive + "\""
				+ attr("Attribute", attributeName) + attr("ElementDataType", elementDataType)
				+ attr("AttributeDataType", attributeDataType) + attr("DateFormat", dateFormat) + ">\n");
		for (int i = 0; i < path.length; i++)
			out.writeBytes("<PATH>" + XMLUtil.encodeXML(path[i]) + "</PATH>\n");
		out.writeBytes("</" + XMLTAG + ">\n");
	}

	private static String attr(String name, String value) {
		return value == null ? "" : " " + name + "=\"" + XMLUtil.encodeXML(value) + "\"";
	}

	private static String attr(NamedNodeMap attrs, String name) {
		Node n = attrs.getNamedItem(name);
		return n == null ? null : n.getNodeValue();
	}

	/**
	 * Reads the element written by writeXML; returns null for any other element.
	 */
	public static XMLFieldInfo readXML(Node node, int version) throws Exception {
		if (!node.getNodeName().equalsIgnoreCase(XMLTAG))
			return null;
		Vector v = new Vector();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			if (list.item(i).getNodeName().equalsIgnoreCase("PATH"))
				v.addElement(XMLUtil.readText(list.item(i)));
		String[] path = new String[v.size()];
		v.copyInto(path);
		NamedNodeMap attrs = node.getAttributes();
		XMLFieldInfo f = new XMLFieldInfo(path, attr(attrs, "Attribute"));
		f.xmlType = Integer.parseInt(attr(attrs, "Type"));
		f.recursive = "true".equals(attr(attrs, "Recursive"));
		f.elementDataType = attr(attrs, "ElementDataType");
		f.attributeDataType = attr(attrs, "AttributeDataType");
		f.dateFormat = attr(attrs, "DateFormat");
		return f;
	}
}
