/*
 * A report cell tied to a row index and, optionally, a column index, with copy, equality and
 * binary or XML serialization that carry these fields alongside the ReportCell state. columnIndex
 * starts at -1, meaning unset, and is written to XML only when it is set. The binary form stores
 * only rowIndex, so a binary round trip leaves columnIndex at -1. Both readers accept older
 * versions: binary input before version 36 has no row index, and input before version 138 also
 * carries a visibility flag that was later moved into the cell format.
 */
package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.reportdesigner.report.LoadXMLReportHelper;

public class FormattedCell extends ReportCell implements Serializable {
	private int rowIndex;
  /**
   * -1 means no column; writeXML leaves out the element then, and readXML keeps -1 when the
   * element is absent.
   */
  private int columnIndex = -1;
  
    public static final String XMLTAG="FORMATTEDCELL";

    public FormattedCell() {
		super();
    }
    public FormattedCell(String text) {
		super(text);
    }

    /**
     * The argument's static type is ReportCell, so copy(ReportCell) runs and takes only ReportCell
     * state; the row index comes from the parameter, and columnIndex stays -1 even when a
     * FormattedCell is passed.
     */
    public FormattedCell(ReportCell cell, int rowIndex) {
        super();
        this.copy(cell);
        this.rowIndex = rowIndex;
    }

    public FormattedCell(ReportCell cell, int rowIndex, boolean visible) {
      super();
      this.copy(cell);
      this.rowIndex = rowIndex;
      // Sets the inherited field directly after the copy, so it overrides whatever visibility the
      // copied cell carried.
      this.visible = visible;
    }

  public void setColumnIndex(int ci)
    {
      columnIndex = ci;
    }
    public int getColumnIndex()
    {
        return columnIndex;
    }
    
	/**
	 * Unlike copy(ReportCell), this overload also carries the row index, visibility and column
	 * index.
	 */
	public void copy(FormattedCell cell){
		super.copy(cell);
		this.setRowIndex(cell.getRowIndex());
		this.setVisible(cell.getVisible());
        this.setColumnIndex(cell.getColumnIndex());
	}
	public void copy(ReportCell cell){
		super.copy(cell);
	}
	public void deepCopy(FormattedCell cell){
		super.deepCopy(cell);
		this.setRowIndex(cell.getRowIndex());
		this.setVisible(cell.getVisible());
        this.setColumnIndex(cell.getColumnIndex());
	}
	public void copyTemplate(FormattedCell template){
		super.copyTemplate(template);
	}
	public void applyTemplate(FormattedCell template){
		super.applyTemplate(template);
	}
	// compare two cells
	public boolean equals(FormattedCell other){
		// Overloads equals rather than overriding Object.equals, so it applies only when the
		// argument's static type is FormattedCell; columnIndex is not compared, so two cells that
		// differ only in column compare equal.
		if (other == this ) return true;
		if (!super.equals(other)) return false;
		if (this.rowIndex != other.getRowIndex()) return false;
		if (this.visible != other.getVisible()) return false;
		return true;
	}
	public int getRowIndex(){
		return rowIndex;
	}
	public void setRowIndex(int index){
		this.rowIndex = index;
	}

	// return the visiblility
	public boolean getVisible(){
		return isVisible();
	}

            
    public void writeXML(DataOutput out,boolean hasTag) throws IOException{
	
		if (hasTag) {
                out.writeBytes("<FORMATTEDCELL>\n");
		}

		// write cell
		super.writeXML(out,false);

		
		// write row index and, if set, column index
                out.writeBytes("<FORMATTEDCELL_ROWINDEX>" + rowIndex + "</FORMATTEDCELL_ROWINDEX>\n");
                // For example, columnIndex 3 writes a COLUMNINDEX element, while -1 writes
                // nothing.
                if(columnIndex > -1)
                    out.writeBytes("<FORMATTEDCELL_COLUMNINDEX>" + columnIndex + "</FORMATTEDCELL_COLUMNINDEX>\n");
		
		if (hasTag) {
               out.writeBytes("</FORMATTEDCELL>" + "\n");
		}

		return;
	}
	public static FormattedCell createFormattedCell(Node data,int version) throws Exception {
		if (!data.getNodeName().equalsIgnoreCase(XMLTAG)){
			throw new Exception("'" + XMLTAG +"' element expected, but found '"
					+data.getNodeName() + "' element.");
		} 
		FormattedCell cell = new FormattedCell();
		cell.readXML(data,version);
		return cell;
	}
	public void readXML(Node data, int version) throws Exception {
		// ReportCell content is read first; then the direct children are scanned for this class's
		// own elements.
		super.readXML(data,version);
		NodeList childNodes = data.getChildNodes();
		boolean hasRow = false;
		for (int i=0 ; i <childNodes.getLength(); i++) {
			Node col = childNodes.item(i);
			
			if (col.getNodeName().equalsIgnoreCase("FORMATTEDCELL_ROWINDEX")){
				rowIndex = Integer.parseInt(LoadXMLReportHelper.readText(col));
				hasRow = true;
			} else
			if ( col.getNodeName().equalsIgnoreCase("FORMATTEDCELL_VISIBLE")){
				// visible is moved into <Cell Format>
				if (version < 138){
					// From version 138 on, this element is ignored because visibility is read with
					// the cell format.
					visible = LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(col));
				}
			} else
            if ( col.getNodeName().equalsIgnoreCase("FORMATTEDCELL_COLUMNINDEX")){
                columnIndex = Integer.parseInt(LoadXMLReportHelper.readText(col));
            }
		}
		// A missing row index fails the whole read, even after the other fields have already been
		// filled in.
		if (!hasRow) throw new Exception("Missing 'FORMATTEDCELL' attributes.");
	}
	public static FormattedCell createFormattedCell(DataInput in,int version) throws Exception {
			FormattedCell cell = new FormattedCell();
			cell.read(in,version);
			return cell;
   }
	//
	// Serilization methods
	//


                   // Write the fields specific to FormattedCell.
    public void write(DataOutput out) throws IOException {
    	super.write(out);
    	// The column index is not written, and read does not expect it, so the two methods stay in
    	// step.
    	out.writeInt(rowIndex);
    	// visible is now stored with cellformat
    	return;
  }

	// Read the fields specific to FormattedCell
	public void read(DataInput in, int version) throws Exception {
		super.read(in,version);
		// Before version 36 nothing beyond the ReportCell data is read, and rowIndex stays 0.
		if (version >= 36)
		{
			rowIndex = in.readInt();
			// visible is now stored wiht <Cell Format>
			if (version < 138){
				// Versions 36 to 137 store a visibility boolean right after the row index, and it
				// must be consumed to keep the stream aligned.
				visible = in.readBoolean();
			}
		}
	}
    public String toString() {
        // Returns the cell text, which may be what lists or debugging output show for this cell.
        return getText();
    }
}
