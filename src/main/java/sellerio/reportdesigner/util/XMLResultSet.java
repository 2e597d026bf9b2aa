package sellerio.reportdesigner.util;

import java.io.File;
import java.io.InputStream;
import java.sql.Types;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.ColDataResultSet;

/**
 * Result set over an XML data file as the data exports write it: under the root, one DataType
 * element per column (a type name), one FieldName element per column, then Row elements holding
 * one Data element per column. A value is the Data element's text, or its value attribute; empty
 * text and "" are null. Tag names are matched ignoring case. Loaded by name (ReadDataFile).
 */
public class XMLResultSet extends ColDataResultSet {

	/**
	 * @param uri a URL, or a file name
	 */
	public XMLResultSet(String uri) throws Exception {
		super(read(builder().parse(uri)));
	}

	public XMLResultSet(File file) throws Exception {
		super(read(builder().parse(file)));
	}

	public XMLResultSet(InputStream in) throws Exception {
		super(read(builder().parse(in)));
	}

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	private static ColData[] read(Document doc) {
		Vector types = new Vector(), names = new Vector(), rows = new Vector();
		NodeList list = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("DataType"))
				types.addElement(XMLUtil.readText(n).trim());
			else if (n.getNodeName().equalsIgnoreCase("FieldName"))
				names.addElement(XMLUtil.readText(n));
			else if (n.getNodeName().equalsIgnoreCase("Row"))
				rows.addElement(n);
		}
		int ncol = types.size();
		ColData[] cols = new ColData[ncol + 1];
		for (int i = 0; i < ncol; i++)
			cols[i] = new ColData((String) names.elementAt(i), DataType.findType((String) types.elementAt(i)));
		cols[ncol] = new ColData("Count", Types.INTEGER);
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = new Object[ncol];
			NodeList data = ((Node) rows.elementAt(r)).getChildNodes();
			for (int i = 0, k = 0; i < data.getLength() && k < ncol; i++) {
				Node n = data.item(i);
				if (!n.getNodeName().equalsIgnoreCase("Data"))
					continue;
				Node attr = n.getAttributes().getNamedItem("value");
				String s = attr != null ? attr.getNodeValue() : XMLUtil.readText(n);
				row[k++] = s.length() == 0 || s.equals("\"\"") ? null : s;
			}
			// ColData.add turns the text into the column's type
			for (int k = 0; k < ncol; k++)
				cols[k].add(row[k]);
			cols[ncol].add(new Integer(r));
		}
		return cols;
	}
}
