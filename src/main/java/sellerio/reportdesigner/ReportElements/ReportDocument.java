/*
 * Holds a report cell whose text comes either from an inline string or from a file at a relative
 * path. setText prefers the inline string and otherwise reads the file, joining its lines with
 * newlines and falling back to empty text on any error. Both fields are saved after the parent
 * cell's own data in binary and XML form, and reading consumes them in the same order. readXML
 * requires both child elements to be present.
 */
package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.IReportDocument;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.ReadDataFile;

public class ReportDocument extends ReportCell implements IReportDocument, Serializable{
	/**
	 * Inline text; when non-null it takes precedence over relativePath in setText.
	 */
	private String textString = null;
	private String relativePath = null;
	

	/**
	 * Child elements are named with this tag plus "_TEXTSTRING" or "_RELATIVEPATH".
	 */
	public final static String XMLTAG = "REPORTDOCUMENT";

/*-------------------reportdocument methods--------------------------*/
	public ReportDocument(ReportColumn column, int value) {
		super(column, value); 
	}

	public ReportDocument(String text) {
		super(text); 
	}

	public ReportDocument(){}

	public void setTextString(String textString) {
		this.textString = textString;
	}
	
	public String getTextString() {
		return textString;
	}
	
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	
	public String getRelativePath() {
		return relativePath;
	}
	
	/**
	 * Copies the chosen content into the parent cell's text, so it must be called again after
	 * textString or relativePath change.
	 */
	public void setText() {
		if(textString != null) {
			super.setText(textString);
		}
		else {
			try {
				DataInputStream  in = new ReadDataFile().getInputStream(relativePath);
				String strline = in.readLine();
				String result = "";
			// Read File Line By Line
				while  (strline  !=  null)   { 
					result += strline;
					strline = in.readLine();
					// A newline is added only once another line is known to follow, so lines "a"
					// and "b" give "a\nb" with no trailing newline, and an empty file gives "".
					if (strline != null) result += "\n";
				}
				// Close the input stream
				in.close();
				super.setText(result);
				return;
			}
			catch(Exception e) {
				super.setText("");
				return;
			}
		}
	}

/*--------------------------------------SAVE TO XML----------------------------------------*/	
	public void writeXML(java.io.DataOutput out, boolean topLevel) throws java.io.IOException{
		// Subclasses pass false when embedding this data, so only the outermost call writes the
		// wrapping element.
		if (topLevel) out.writeBytes("<" + XMLTAG + ">\n");
		super.writeXML(out, false);
		out.writeBytes("<" + XMLTAG + "_" + "TEXTSTRING" + ">" + XMLUtil.encodeXML(textString) + "</" + XMLTAG + "_" + "TEXTSTRING" + ">\n");
		out.writeBytes("<" + XMLTAG + "_" + "RELATIVEPATH" + ">" + XMLUtil.encodeXML(relativePath) + "</" + XMLTAG + "_" + "RELATIVEPATH" + ">\n");
		if (topLevel) out.writeBytes("</" + XMLTAG + ">\n");
	}
/*--------------------------------------------LOAD/SAVE REPORT BINARY----------------------------------*/
	public static ReportDocument createDocument(DataInput in, int version) throws Exception {
		ReportDocument reportDocument = new ReportDocument();
		reportDocument.read(in,version);
		return reportDocument;
	}

	public void read(DataInput in, int version) throws Exception {
		super.read(in, version);
		// Must mirror write: parent data first, then textString, then relativePath.
		textString = IOUtil.readStr(in);
		relativePath = IOUtil.readStr(in);
	}

	public void write(DataOutput out) throws IOException {
		super.write(out);
		IOUtil.writeStr(out, textString);
		IOUtil.writeStr(out, relativePath);
	}
/*----------------------------------LOAD FROM XML---------------------------------------*/
	public static ReportDocument createDocument(Node n, int version) throws Exception {
		if (n.getNodeName().equalsIgnoreCase(XMLTAG) == false) throw new Exception("'" + XMLTAG + "' element expected, but found '" + n.getNodeName() + "' element.");
		ReportDocument reportDocument = new ReportDocument();
		reportDocument.readXML(n,version);
		return reportDocument;
	}

	public void readXML(Node n, int version) throws Exception {
		super.readXML(n, version);
		//Mandatory elements
		boolean found_reportDocumentPath = false;
		boolean found_reportTextString = false;
		//Go through the child nodes
		NodeList nodelist = n.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++) {
			Node child = nodelist.item(i);
			if (child.getNodeName().equalsIgnoreCase(XMLTAG+"_" + "TEXTSTRING")) {
				textString = LoadXMLReportHelper.readText(child);
				// An empty element is stored as null, so setText will read from relativePath
				// instead of showing blank text.
				if (textString != null && textString.length() == 0) textString = null;
				found_reportTextString = true;
			} else if (child.getNodeName().equalsIgnoreCase(XMLTAG+"_" + "RELATIVEPATH")) {
				relativePath = LoadXMLReportHelper.readText(child);
				found_reportDocumentPath = true;
			}
		}
		// Both elements must appear, even if empty, or loading fails.
		if (found_reportDocumentPath && found_reportTextString) {
			//OK
		} else {
			throw new Exception("Missing REPORTDOCUMENT attributes.");
		}
	}
}
