package sellerio.reportdesigner.report;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.XMLUtil;

/**
 * This class is used to export the report data as a standard
 * XML for processing
 */
public class XMLReportPureData {

	public final static String ESPRESSREPORTDATA = "EspressData";
	public final static String DATATYPE = "dataType";
	public final static String FIELDNAME = "fieldName";
	public final static String ROW = "row";
	public final static String DATA = "data";
	
	
	protected Writer out;
	protected Report report;
	
	//constructor
	public XMLReportPureData(Report report) {
		this.report = report;
	}

	/**
	 * output the report data as XML
	 * @param out the destination for the output
	 * @return always true
	 */
	public boolean exportXML(OutputStream out) throws Exception {
		return exportXML(out, null);
	}
	
	/**
	 * output the report data as XML
	 * @param out the destination for the output
	 * @param ignore not used
	 * @return always true
	 */
	public boolean exportXML(OutputStream out,String ignore) throws Exception {
		// The PrintWriter autoflushes. exportXML closes it, which also closes the caller's stream.
		this.out =  new PrintWriter(out, true);
		return exportXML();
	}
	
	/**
 	 * generate the XML content for the report
 	 */
	protected boolean exportXML() throws Exception {
		
		ColData[] colData = report.getColData();
		// With no column data the stream is closed with nothing written, not even the XML
		// declaration.
		if (colData == null) {
			out.flush();
			out.close();
			return true;
		}
		//-- special handle the binary type
		boolean[] xmlFlag = new boolean[colData.length];
		for (int i = 0; i < colData.length; i++) {
			// Binary and unsupported columns are left out of data types, field names and rows
			// alike, so the three stay aligned.
			if (DataType.getTypeName(colData[i].getOriginalDataType()).equalsIgnoreCase(
						"binary") ||
				DataType.getTypeName(colData[i].getOriginalDataType()).equalsIgnoreCase(
						"unsupport type") ) {
					xmlFlag[i] = false;
			}//end of if
			else {
				xmlFlag[i] = true;	
			}//end of else
		}//end of for
		//-- the last column is not exported
		if (colData.length > 0) {
			// The last column is always left out, whatever its type.
			xmlFlag[colData.length-1]= false;
		}

		//write header
		out.write("<?xml version=\"1.0\" encoding=\"" + ServerMessage.xmlEncoding +"\"?>\n");
		// Document order: all dataType elements, then all fieldName elements, then one row per
		// record.
		this.openElementTag(ESPRESSREPORTDATA);
		
		for (int i = 0; i < colData.length; i++) {
			if (xmlFlag[i] == false)
				continue;
			this.openElementTag(DATATYPE);
			this.writeCDATA(DataType.getTypeName(colData[i].getOriginalDataType()));
			this.closeElementTag(DATATYPE);		
		}
		
		for (int i = 0; i < colData.length; i++) {
			if (xmlFlag[i] == false)
				continue;		
			this.openElementTag(FIELDNAME);
			this.writeCDATA(colData[i].getName());
			this.closeElementTag(FIELDNAME);		
		}
		
		if (colData.length > 0) { 
			// The row count comes from the first column, so every exported column must hold at
			// least that many values.
			for (int i = 0; i < colData[0].getSize(); i++) {
			
				this.openElementTag(ROW);
			
				for (int j = 0; j < colData.length; j++) {
					if (xmlFlag[j] == false)
						continue;				
					String value = null;
					// A null cell still writes a data element, so each row has one element per
					// exported column.
					if (colData[j].getData(i) != null)
						value = colData[j].getData(i).toString();					
					writeDataElement(value);
				}//end of for
			
				this.closeElementTag(ROW);
			}
		}//end of if	
		this.closeElementTag(ESPRESSREPORTDATA);
		out.flush();
		out.close();		

		return true;
	}

//-- generate low level XML
	
	/**
	 * This method is used to write out the dataElement to
	 * the output
	 */
	private void writeDataElement(String data) throws Exception {
		out.write("<data value=\"" + XMLReport.encodeXML(data) + "\" />\n");
	}//end of writeDataElement
	
		
	
	//function : openElementTag
	//param : tagname-->the name of the tag
	//info : write a string into the output string writer, the string should be the openElement tag <...>
	private void openElementTag(String tagname) throws Exception{
		
		// A null or blank tag name writes nothing.
		if(tagname == null || tagname.trim().equals("")) {
			return;
		}
		//write the xml tag
		out.write("<"+tagname.trim()+">");
	}
	
	
	//function : closeElementTag
	//param : tagname-->the name of the tag
	//info : write a string into the output string writer, the string should be the closeElement tag </...>
	private void closeElementTag(String tagname) throws Exception{
		
		if(tagname == null || tagname.trim().equals("")) {
			return;
		}
		
		//write the xml tag
		out.write("</"+tagname.trim()+">\n");
	}
	
	
	//function : writeCDATA
	//param : data-->the value
	//info : write a string into the output string writer, the string should be CDATA
	private void writeCDATA(String data) throws Exception {
		out.write(XMLUtil.encodeCDATA(data));
	}


}
