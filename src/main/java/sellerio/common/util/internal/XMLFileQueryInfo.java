package sellerio.common.util.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A query over an XML data file: the file, the fields taken as columns, a row condition with its
 * details, and the DTD the file is checked against when verify is set. The condition and its
 * details are kept as text in the binary and XML forms.
 */
public class XMLFileQueryInfo {
	public static final String XMLTAG = "XMLFILEQUERYINFO";
	private static final String[] TAGS = {"FILE", "CONDITION", "CONDITIONINFO", "DTD"};

	String fileName;
	XMLFieldInfo[] fieldInfo;
	Object condition, conditionInfo;
	String dtdName;
	boolean verify;

	public XMLFileQueryInfo(String fileName, XMLFieldInfo[] fieldInfo, Object condition, Object conditionInfo) {
		this(fileName, fieldInfo, condition, conditionInfo, null, false);
	}

	public XMLFileQueryInfo(String fileName, XMLFieldInfo[] fieldInfo, Object condition, Object conditionInfo,
			String dtdName, boolean verify) {
		this.fileName = fileName;
		this.fieldInfo = fieldInfo;
		this.condition = condition;
		this.conditionInfo = conditionInfo;
		this.dtdName = dtdName;
		this.verify = verify;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public XMLFieldInfo[] getFieldInfo() {
		return fieldInfo;
	}

	public Object getCondition() {
		return condition;
	}

	public Object getConditionInfo() {
		return conditionInfo;
	}

	public String getDTDName() {
		return dtdName;
	}

	public boolean isVerify() {
		return verify;
	}

	private String[] texts() {
		return new String[] {fileName, condition == null ? null : condition.toString(),
				conditionInfo == null ? null : conditionInfo.toString(), dtdName};
	}

	/**
	 * File name, condition, condition details and DTD name as null-safe strings, the verify flag,
	 * then the count and the fields.
	 */
	public void write(DataOutput out) throws IOException {
		String[] t = texts();
		for (int i = 0; i < t.length; i++)
			IOUtil.writeStr(out, t[i]);
		out.writeBoolean(verify);
		out.writeInt(fieldInfo.length);
		for (int i = 0; i < fieldInfo.length; i++)
			fieldInfo[i].write(out);
	}

	public static XMLFileQueryInfo read(DataInput in) throws IOException {
		String[] t = new String[TAGS.length];
		for (int i = 0; i < t.length; i++)
			t[i] = IOUtil.readStr(in);
		boolean verify = in.readBoolean();
		XMLFieldInfo[] fields = new XMLFieldInfo[in.readInt()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = XMLFieldInfo.read(in);
		return new XMLFileQueryInfo(t[0], fields, t[1], t[2], t[3], verify);
	}

	/**
	 * An XMLFILEQUERYINFO element with a Verify attribute, one CDATA child per text that is not
	 * null, and the XMLFIELDINFO elements in order.
	 */
	public void writeXML(DataOutput out) throws IOException {
		String[] t = texts();
		out.writeBytes("<" + XMLTAG + " Verify=\"" + verify + "\">\n");
		for (int i = 0; i < t.length; i++)
			if (t[i] != null)
				out.writeBytes("<" + TAGS[i] + ">" + XMLUtil.encodeCDATA(t[i]) + "</" + TAGS[i] + ">\n");
		for (int i = 0; i < fieldInfo.length; i++)
			fieldInfo[i].writeXML(out);
		out.writeBytes("</" + XMLTAG + ">\n");
	}

	/**
	 * Reads the element written by writeXML; returns null for any other element.
	 */
	public static XMLFileQueryInfo readXML(Node node, int version) throws Exception {
		if (!node.getNodeName().equalsIgnoreCase(XMLTAG))
			return null;
		String[] t = new String[TAGS.length];
		Vector fields = new Vector();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase(XMLFieldInfo.XMLTAG))
				fields.addElement(XMLFieldInfo.readXML(n, version));
			for (int j = 0; j < TAGS.length; j++)
				if (n.getNodeName().equalsIgnoreCase(TAGS[j]))
					t[j] = XMLUtil.readCDATA(n);
		}
		XMLFieldInfo[] f = new XMLFieldInfo[fields.size()];
		fields.copyInto(f);
		Node v = node.getAttributes().getNamedItem("Verify");
		return new XMLFileQueryInfo(t[0], f, t[1], t[2], t[3], v != null && "true".equals(v.getNodeValue()));
	}
}
