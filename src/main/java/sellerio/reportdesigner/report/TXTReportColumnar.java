/*
 * Writes a columnar report as text by streaming rows in blocks instead of formatting the whole
 * table up front, so the no-argument formatTable is overridden to do nothing. writeCells starts a
 * ColDataBuffer and, for each block, formatTable waits for the data, fills the mapped and formula
 * columns, then every row is printed and each value is fed into the footer aggregation vectors.
 * writeTable builds those vectors from the footer before the rows and passes them to the
 * four-argument writeSection afterwards.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 * This class writes the columnar report to the text output
 */
public class TXTReportColumnar extends TXTReport {
	private FormulaParser parser;
	/**
	 * Footer aggregation inputs and results, live only while writeTable runs.
	 */
	private Vector footerAggCol,footerResCol;
	private ColDataBuffer colDataBuffer;

	public TXTReportColumnar(Report report) {
		super(report);
	}
	
	void formatTable() throws Exception{
		//do nothing
	}
	
	protected void writeTable(ReportTable table) throws Exception{
		writeSection(table.getHeader(),table);
		footerAggCol = new Vector();
		footerResCol = new Vector();
		Aggregation.getAggrColumn(table.getFooter(),table, footerAggCol, footerResCol);
		writeCells(table);
		writeSection(table.getFooter(),table,footerAggCol,footerResCol);		

		footerAggCol = null;
		footerResCol = null;
		out.println();
	}

    void formatTable(ReportTable table, int fromRow, int blockSize) throws Exception {
        // Loops until the buffer reports the block starting at fromRow ready, then takes it and
        // clears it from the buffer.
        while(true) {  
            boolean ready = colDataBuffer.isDataReady(fromRow);
            if(ready) break;      
        }
        ColData[] colData = colDataBuffer.getData(fromRow);
        colDataBuffer.clearDataBuffer(fromRow);

        for(int j=0;j<report.colInfo.length;j++){
        	int mapping = report.colInfo[j].getMapping();
        	// Columns with a negative mapping take no fetched data; mapping 2, for example, copies
        	// colData[2] into column j.
        	if(mapping>=0){
        		table.getColumn(j).setData(colData[mapping].getData());
        	}
        }
        
		//does formula parsing only if required
        FormulaParser parser = null;
		// Formula columns are computed after the mapped columns are filled. A single parser is
		// created on the first formula and evaluates the formula once per row of this block.
		for(int i=0; i<report.colInfo.length; i++){
			String formula = report.colInfo[i].getFormula();
			if(formula!=null){
				int dataType = report.colInfo[i].getDataType(); 

				if(parser==null)
					parser = new FormulaParser(table,report);
		
				Object data[] = new Object[table.getRowCount()];
				for(int j=0; j<data.length; j++){
					data[j] = parser.parse(formula,dataType,j);
				}
				table.getColumn(i).setData(data);
			}
		}
	}    
    
	protected void writeCells(ReportTable table) throws Exception {
		
		// return if no data to display. 
		if(!table.isVisible()) return;
		
		int startIdx = 0;
		int count = 0;
		int totalCount=0;
		int blockSize = Report.getInputDataBlockSize();
		colDataBuffer = new ColDataBuffer(report.dbInfo, startIdx, blockSize);
        colDataBuffer.start();
        while(true){
			
			formatTable(table,startIdx,blockSize);
			count = table.getRowCount();
			ReportColumn[] visColumns = table.getSortedVisibleColumns();
			
			// Advancing by the rows received makes the next formatTable call ask for the following
			// block.
			startIdx = startIdx + count;
			
			for(int i=0; i<count; i++, totalCount++){								
				for(int j=0; j<visColumns.length; j++){				
					out.print(getText(table.formatCell(visColumns[j],i,report),table) +  
						getSeparator(j,visColumns.length ));
						
					// Aggregates use the visible-column position j as the column index.
					Aggregation.calculateAggregation(visColumns[j].getData(i), j,footerAggCol,footerResCol);					
				}
			}
            // A short block ends the loop: with blockSize 100, a block of 37 rows is the last, and
            // a total that is an exact multiple ends on an empty block.
            if(blockSize!=count) {
            	out.println();
            	break;
            }
		}				
	}
}
