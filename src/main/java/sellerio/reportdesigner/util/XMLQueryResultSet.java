package sellerio.reportdesigner.util;

import java.io.File;
import java.io.InputStream;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.XMLFieldInfo;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.ColDataResultSet;

/**
 * Result set of chosen fields of an XML file. A row is an element at the deepest path the fields
 * share; each field is the text of the first element below it on the field's path, or of the
 * attribute. The condition, if any, is an XPath expression evaluated as a boolean on each row
 * element (for example "qty > 2" or "@id = 'A1'"); rows where it is false are left out. The
 * condition info only describes the condition and is not used here. With verify the file is
 * validated against its DTD; a DTD name given replaces the file's own DTD reference.
 */
public class XMLQueryResultSet extends ColDataResultSet {

	/**
	 * The file name is a URL or a local file name.
	 */
	public XMLQueryResultSet(XMLFileQueryInfo info) throws Exception {
		super(read(info.getFileName().indexOf("://") > 0
				? builder(info.getDTDName(), info.isVerify()).parse(info.getFileName())
				: builder(info.getDTDName(), info.isVerify()).parse(new File(info.getFileName())),
				info.getFieldInfo(), info.getCondition()));
	}

	public XMLQueryResultSet(File file, XMLFieldInfo[] fieldInfo, Object condition, Object conditionInfo,
			String dtd, boolean verify) throws Exception {
		super(read(builder(dtd, verify).parse(file), fieldInfo, condition));
	}

	public XMLQueryResultSet(InputStream in, XMLFieldInfo[] fieldInfo, Object condition, Object conditionInfo,
			String dtd, boolean verify) throws Exception {
		super(read(builder(dtd, verify).parse(in), fieldInfo, condition));
	}

	private static DocumentBuilder builder(final String dtd, boolean verify) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(verify);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler() {
			public void error(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		if (dtd != null)
			builder.setEntityResolver(new DefaultHandler() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(dtd.indexOf("://") > 0 ? dtd : new File(dtd).toURI().toString());
				}
			});
		return builder;
	}

	private static ColData[] read(Document doc, XMLFieldInfo[] fields, Object condition) throws Exception {
		// the row path: the longest start that all field paths share
		String[] first = fields[0].getPath();
		int depth = first.length;
		for (int i = 0; i < fields.length; i++) {
			String[] p = fields[i].getPath();
			int d = 0;
			while (d < depth && d < p.length && p[d].equals(first[d]))
				d++;
			depth = d;
		}
		XPath xpath = XPathFactory.newInstance().newXPath();
		StringBuffer rowPath = new StringBuffer();
		for (int d = 0; d < depth; d++)
			rowPath.append('/').append(first[d]);

		ColData[] cols = new ColData[fields.length + 1];
		XPathExpression[] value = new XPathExpression[fields.length];
		for (int i = 0; i < fields.length; i++) {
			XMLFieldInfo f = fields[i];
			cols[i] = new ColData(f.getAlias(), DataType.findType(f.getXMLType() == 2 ? f.getAttributeDataType() : f.getElementDataType()));
			StringBuffer p = new StringBuffer(".");
			for (int d = depth; d < f.getPath().length; d++)
				p.append('/').append(f.getPath()[d]);
			if (f.getXMLType() == 2)
				p.append("/@").append(f.getAttributeName());
			value[i] = xpath.compile(p.toString());
		}
		cols[fields.length] = new ColData("Count", Types.INTEGER);

		XPathExpression test = condition == null || condition.toString().trim().length() == 0 ? null
				: xpath.compile(condition.toString());
		NodeList rows = (NodeList) xpath.evaluate(rowPath.toString(), doc, XPathConstants.NODESET);
		int count = 0;
		for (int r = 0; r < rows.getLength(); r++) {
			if (test != null && !((Boolean) test.evaluate(rows.item(r), XPathConstants.BOOLEAN)).booleanValue())
				continue;
			for (int i = 0; i < fields.length; i++) {
				String s = value[i].evaluate(rows.item(r)).trim();
				cols[i].add(s.length() == 0 ? null
						: DataType.createObject(s, cols[i].getDataType(), fields[i].getDateFormat()));
			}
			cols[fields.length].add(new Integer(count++));
		}
		return cols;
	}
}
