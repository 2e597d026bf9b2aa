/*
 * Writes a report as delimited plain text. exportTXT formats the report, then prints the page and
 * report headers, each table's header, rows and footer, and finally the report and page footers,
 * all through the shared PrintWriter field out. Each cell's text is followed by the configured
 * delimiter, or by a CRLF line break when it is the last cell of a line. While a tree table is
 * written, treeStructure holds the path of sub-table indexes, and formatted-row and section-cell
 * lookups key on that path. The out field must be set before the no-argument exportTXT runs, and
 * the OutputStream overload does that.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IDelimiterConstants;

public class TXTReport 
{
	Report report;
	PrintWriter out;
	/**
	 * Replaced by getDelimiter at the start of every export; tab until then.
	 */
	String delimiter = "\t";

    /**
     * Path of sub-table positions for the tree table being written, one entry per nesting level;
     * null or empty outside tree tables.
     */
    protected Vector treeStructure = null;    
    /**
     * Extra elements of the current row taken from its formatted row, or null when the row has
     * none.
     */
    protected Vector rowElements = null;  
    /**
     * Formatted rows of the table being written, keyed by FormattedRowKey and read by
     * getRowElements.
     */
    protected Hashtable rows = null; 

	public TXTReport(Report report)
	{
		this.report=report;
	}

	void formatTable() throws Exception {
		report.formatTable();
	}
	
	public boolean exportTXT(OutputStream os) throws Exception{
		// Autoflush only flushes on println, so the closing println in exportTXT is what pushes
		// out the text left buffered by print.
		this.out = new PrintWriter(os, true);
		return exportTXT();
	}
	
	public boolean exportTXT() throws Exception{		
		delimiter = getDelimiter();
		ReportTable table = null;

		formatTable();
		Vector tables = report.getReportTables();
		// Headers are formatted against the first table, or get a null table when the report has
		// none, in which case writeSectionHelper prints cells unformatted.
		if(tables.size()>0)
			table = (ReportTable) tables.elementAt(0);
		
		writeSection(report.getPageHeader(), table);
		writeSection(report.getReportHeader(),table);
		
		for(int i=0; i<tables.size(); i++) {			
			table = (ReportTable) tables.elementAt(i);
			writeTable(table);
		}
		
		// After the loop, table still holds the last table written, so the footers are formatted
		// against it.
		writeSection(report.getReportFooter(),table);
		writeSection(report.getPageFooter(),table);
		
		out.println();
		return true;
	}
	
	protected void writeTable(ReportTable table) throws Exception{
		writeSection(table.getHeader(),table);
		writeCells(table);
		writeSection(table.getFooter(),table);
	}
	
	
	protected void writeSection(ReportSection section, ReportTable table) throws Exception{

		// These are filled and written back only when the section has a script object; otherwise
		// the section's properties are left untouched.
		Color bgColor = null;
    	boolean pageBreak = false;
    	boolean visible = false;
    	boolean resetPageNum = false;
    	
		if(section.getScriptObj()!=null) {
    		bgColor = section.getBgColor();
    		pageBreak = section.isPrintOnNewPage();
    		visible = section.isVisible();
    		resetPageNum = section.isResetPageNumber();
    		section.getScriptObj().applyScript(table,1,1,1,1,report,section);    		
    	}    	
		
		writeSectionHelper(section, table);

		for(int i=0; i<section.getSectionCount(); i++) 
		{
			writeSectionHelper(section.getSection(i), table);
		}
		
		// restore the properties the script may have changed
		if(section.getScriptObj()!=null) {
			section.setBgColor(bgColor);
			section.setPrintOnNewPage(pageBreak);
			section.setVisible(visible);
			section.setResetPageNumber(resetPageNum);
		}
	}
	/**
	 * Prints each row of the section's export cells followed by any section cells stored for the
	 * current tree path, all on one line. The separator size is cell.length plus sSize, so with 3
	 * cells and 2 section cells the CRLF comes after the section cell at position 4; with no
	 * section cells it follows the last ordinary cell.
	 */
	protected void writeSectionHelper(ReportSection section, ReportTable table) throws Exception {
	    // Null, hidden and data-less sections print nothing, including their line break.
	    if(section == null || !section.isVisible() || section.getData()==null) return;
	    
		Vector cellForExport = section.getCellForHTML();
		
		for(int i=0; i<cellForExport.size(); i++) 
		{ 
	    	ReportCell[] cell = (ReportCell[]) cellForExport.elementAt(i);
	
	    	//Set the correct value for each cell in a particular row
	    	Vector sectionCells = getSectionCells(section);
	    	int sSize = 0;
	    	if(sectionCells != null) {
	    		sSize = sectionCells.size();
			}
	    	
			for(int j=0; j<cell.length; j++){				
				// With a table, each cell goes through table.formatCell before its text is taken.
				out.print(getText(table != null ? table.formatCell(cell[j],report) : cell[j],table) +  
				getSeparator(j,cell.length+sSize));				
			}

			if(sectionCells != null) {
		    	for(int k=0;k<sectionCells.size(); k++){
		    		ReportCell rCell = (ReportCell) sectionCells.elementAt(k);
		    		out.print(getText(rCell, table) + 
				    			getSeparator(k+cell.length,cell.length+sSize));
		    	}
			}	
		}
	}	

	
	
	/**
	 * Tree tables are handed to writeTreeCells. Other tables print each row's visible columns,
	 * followed on the same line by any elements from that row's formatted row.
	 */
	protected void writeCells(ReportTable table) throws Exception {
		
		if(table instanceof ReportTreeTable) {			
			writeTreeCells((ReportTreeTable)table);
			return;
		}
		//no data to display. Return
		if(!table.isVisible()) return;
		
		int rows = table.getRowCount();		
		ReportColumn[] visColumns = table.getSortedVisibleColumns();
    	// This is the field read by getRowElements; the local rows above only holds the row count.
    	this.rows = table.getFormattedRows(); 		 	 
		for(int i=0; i<rows; i++){			
			int ii = i;
			// When indexArray is set, output row i shows data row indexArray[i].
			if(table.indexArray!=null)
				ii = table.indexArray[i];
			rowElements = getRowElements(ii);
			//If the rowElements is null there is nothing to be done
			//here because all the columns display the value from the
			//columns and not formatted rows.
			//If there are multiple rows to be displayed at this point
			//then the formatting information is available in the rowElements
			//which can be used to write into the text output
			int rSize = (rowElements==null) ? 0 : rowElements.size();
			int noCol = 0;
			for(int j=0; j<visColumns.length; j++,noCol++){
				// The separator size counts the row elements too, e.g. 4 columns and 2 elements
				// put the CRLF after the element at position 5.
				out.print(getText(table.formatCell(visColumns[j],ii,report),table) +  
					getSeparator(j,visColumns.length + rSize));
			}

			if(rowElements != null) {
		    	for(int k=0;k<rowElements.size(); k++){
		    		Object rowObject = rowElements.elementAt(k);
		    		// ReportCell elements are formatted by the table; other elements print their
		    		// own text.
		    		if((rowObject instanceof ReportCell)) {
		    			out.print(getText(table.formatCell((ReportCell)rowObject , report), table) + 
		    			getSeparator(k+visColumns.length,rowElements.size() + visColumns.length));
		    		}
		    		else {
		    			out.print(getText((ReportElement)rowObject, table) + 
						getSeparator(k+visColumns.length,rowElements.size() + visColumns.length));
		    		}
				}
			}	
			// Leaves the field null once the last row is written.
			rowElements = null;
		}				
	}
	
	/**
	 * Each sub-table's loop position becomes the last entry of treeStructure before it is written.
	 * Formatted-row and section-cell lookups inside it then key on that path.
	 */
	protected void writeTreeCells(ReportTreeTable table) throws Exception {
		if(treeStructure==null){ 
			treeStructure = new Vector();
		}
		
		for(int i=0; i<table.countSubTable(); i++){
			// The first sub-table adds a new level to the path and later ones overwrite it, so a
			// parent path [2] becomes [2,0], then [2,1], and so on.
			if(i==0)
				treeStructure.addElement(new Integer(i));
			else
				treeStructure.setElementAt(new Integer(i), treeStructure.size()-1);
			int ii = i;			
			if(table.indexArray!=null)
				ii = table.indexArray[i];
			ReportTable t = table.getSubTable(ii);			
			
			writeSection(t.getHeader(),t);
			// A sub-table that is itself a tree table comes back into writeTreeCells through
			// writeCells, adding a deeper level.
			writeCells(t);
			writeSection(t.getFooter(),t);
		}
		// Drops this level on the way out so the parent's path is current again.
		if(treeStructure.size()>1)
			treeStructure.removeElementAt(treeStructure.size()-1);
		else 
			treeStructure.removeAllElements();
	}	
	
	/**
	 * Hidden elements give an empty string but still receive their separator from the caller. RTF
	 * objects expand their full text against the report and table.
	 */
	protected String getText(ReportElement element, ReportTable table) {
		if(!element.isVisible()){
			return "";
		}				
		if(element instanceof ReportRTFObject){
			ReportRTFObject rep = (ReportRTFObject) element;
			return rep.getFullText(report,table);
		}
		return element.getText();
	}
	
	/**
	 * Only the position size-1 gets the line break, e.g. index 2 of size 3; every other position
	 * gets the delimiter.
	 */
	protected String getSeparator(int index, int size) {		
		if(index == size-1){
			return "\r\n";
		}
		return delimiter;			
	}
	protected String getDelimiter() {							
		int delimiter = report.getExportDelimiter();		
		// 0 = tab, 1 = space, 2 = double space, 3 = comma, 4 = semicolon
		if(delimiter==IDelimiterConstants.TAB)
			return "\t";		
		else if(delimiter==IDelimiterConstants.SPACE)
			return " ";		
		else if(delimiter==IDelimiterConstants.DOUBLESPACE)
			return "  ";		
		else if(delimiter==IDelimiterConstants.COMMA)
			return ",";
		else if(delimiter==IDelimiterConstants.SEMICOLON)
			return ";";
		//default : Tab is used as the delimiter
		return "\t";
	}
	
	/**
	 * Returns cells only inside a tree table, and only when the section holds cells for the
	 * current path.
	 */
	protected Vector getSectionCells(ReportSection section) {
		if(treeStructure!=null && section.hasSectionCells(treeStructure)){
			return section.getSectionCells(treeStructure);
		}				
		return null;
	}
	
	/**
	 * Writes the section and each of its subsections, like the two-argument form, but runs no
	 * section script and saves no properties.
	 */
	protected void writeSection(ReportSection section, ReportTable table, Vector aggCol,Vector resultCol) throws Exception{
		writeSectionHelper(section, table,aggCol,resultCol);
		
		for(int i=0; i<section.getSectionCount(); i++) 
		{
			writeSectionHelper(section.getSection(i), table, aggCol, resultCol);
		}
	}
	
	/**
	 * Hidden cells are skipped together with their separator, except the line break, unlike the
	 * two-argument helper.
	 */
	protected void writeSectionHelper(ReportSection section, ReportTable table, Vector aggCol, Vector resultCol) throws Exception {
	    if(section == null || !section.isVisible() || section.getData()==null) return;
	    
		Vector cellForExport = section.getCellForHTML();
		
		for(int i=0; i<cellForExport.size(); i++) 
		{ 
	    	ReportCell[] cell = (ReportCell[]) cellForExport.elementAt(i);
	    	
			for(int j=0; j<cell.length; j++){
					// This helper calls formatCell on table without a null check, so it needs a
					// non-null table.
					ReportCell rc = table.formatCell(cell[j],report);					
					if(!rc.isVisible()){						
						// A hidden last cell still ends the line, so the next row starts on a new
						// line.
						if(j==cell.length-1)
							out.print("\r\n");
						continue;	
					}
					else {
						out.print( getText(rc, table) + 
							getSeparator(j,cell.length));													
					}
			}
		}
	}	

	/**
	 * Copies the tree path into an int array for FormattedRowKey; null outside a tree table.
	 */
	protected int[] getTreeLevel(){		
		if(treeStructure!=null && treeStructure.size()>0){
			int[] level = new int[treeStructure.size()];			
			for(int i=0; i<treeStructure.size(); i++){
				level[i] = ((Integer) treeStructure.elementAt(i)).intValue();
			}
			return level;
		}		
		return null;
	}
	
	/**
	 * Returns the innermost sub-table position on the path, or 0 outside a tree table.
	 */
	protected int getCurrentSectionID() {
		if(treeStructure!=null && treeStructure.size()>0){
			int index = treeStructure.size();
			return ((Integer) treeStructure.elementAt(index-1)).intValue();
		}		
		return 0;
	}    
       
    /**
     * Looks up the formatted row for data row index, keyed with the tree path when one is active
     * and with null otherwise. A hit also stores the elements in the rowElements field.
     */
    protected Vector getRowElements(int index) {
    	if(rows == null) return null;
    	// if treeStructure is null that means
    	// the table is not nested like a tree structure

    	FormattedRowKey rowKey;
    	if(treeStructure==null || treeStructure.size()==0) {
    		rowKey = new FormattedRowKey(index,null);
    	}    	
    	else {
    		rowKey = new FormattedRowKey(index, getTreeLevel());		
    	}  
    	if(rows.containsKey(rowKey)) {  		
    		FormattedRow formattedRow = (FormattedRow) rows.get(rowKey);
    		if(formattedRow != null){
    			rowElements = formattedRow.getRowElements();    			
    			return rowElements;
    		}    		
    	}    	
    	return null;
    }
}
