package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.reportdesigner.report.LoadXMLReportHelper;

/**
 * Represents a cell of Column Header 
 *
 */
public class ColumnHeader extends ReportCell {

    /**
	 * if the Column header is formula
	 */
	public boolean isFormula = true;

    /**
     * XML tag of ColumnHeader
     */
	static String XMLTAG = "COLUMNHEADER";
	
    /**
     * Copy the settings of the passed-in Column Header to this Column Header
     * @param cell The Column Header to be copied
     */
	public void copy(ColumnHeader cell) {
		super.copy(cell);
		isFormula = cell.isFormula;

	}
    /**
     * Copy the settings including Cell Format elements of the passed-in Column Header to this Column Header
     * @param cell The Column Header to be copied
     */
	public void deepCopy(ColumnHeader cell) {
		super.deepCopy(cell);
		isFormula = cell.isFormula;
	}

    public void write(DataOutput out) throws IOException {
        // The flag is written before the base cell fields. read must take it first, in the same
        // order.
        out.writeBoolean(isFormula);
        super.write(out);
    }

    /**
     * Writes this Column Header as XML
     * @param out The writer
     * @param hasTag whether the enclosing element tags are written
     */
    public void writeXML(DataOutput out, boolean hasTag) throws IOException {
		if (hasTag) {
               out.writeBytes(new StringBuffer()
                              .append("<")
                              .append(XMLTAG)
                              .append(">\n").toString());
		}
        // The flag element comes before the ReportCell elements. The base class is written with
        // hasTag false so only one enclosing tag appears.
        out.writeBytes(new StringBuffer()
                       .append("<COLUMNHEADER_ISFORMULA>")
                       .append(isFormula)
                       .append("</COLUMNHEADER_ISFORMULA>\n").toString());
       
		super.writeXML(out,false);
		if (hasTag) {
               out.writeBytes(new StringBuffer()
                              .append("</")
                              .append(XMLTAG)
                              .append(">\n").toString());
		}
	}

    public void read(DataInput in, int version) throws Exception {
        // This mirrors write: the boolean first, then the base fields.
        isFormula = in.readBoolean();
        super.read(in,version);
    }

    // read XML 
	public void readXML(Node data, int version) throws Exception {
		NodeList childNodes = data.getChildNodes();
		// If the element is missing, the default of true is kept. If it is repeated, the last one
		// wins. Tag names match case-insensitively.
		for (int i=0 ; i <childNodes.getLength(); i++) {
			Node col = childNodes.item(i);
            if (col.getNodeName().equalsIgnoreCase("COLUMNHEADER_ISFORMULA"))
                isFormula = LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(col));
        }
		super.readXML(data,version);
	}
	public static ColumnHeader createColumnHeader(Node data, int version) throws Exception {
		if (!data.getNodeName().equalsIgnoreCase(XMLTAG)){
			throw new Exception("'" + XMLTAG +"' element expected, but found '"
					+data.getNodeName() + "' element.");
		} 
		ColumnHeader header = new ColumnHeader();
		header.readXML(data,version);
		return header;
	}
	/**
	 * There is no tag check in the binary form, so the stream must already be positioned at a
	 * column header.
	 */
	public static ColumnHeader createColumnHeader(DataInput in,int version) throws Exception {
		ColumnHeader header = new ColumnHeader();
		header.read(in,version);
		return header;
   }
}
