/*
 * Writes a cross-tab table as text. writeCrossTabTable reads a transformed query through a
 * ColDataBuffer in blocks and merges consecutive rows with equal row-break values into one output
 * row through addRow. When a row-break value changes, it writes the rows gathered in stbl, closes
 * the data footers of the changed level and deeper, starts a new stbl, and reopens the matching
 * data headers. The fields oldvalue, newvalue, recNo and nRow carry the row cursor shared by
 * writeCrossTabTable, addRow and the helpers.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
 * This class writes the cross tab table to the TXT file
 */
public class TXTReportCrossTab extends TXTReport implements IAggregateConstants{
	private FormulaParser parser;
	private Vector footerAggCol,footerResCol;
	private Vector[] preAggCol, resultCol;
	private ColDataBuffer colDataBuffer;
	private ReportTable stbl = null;
	/**
	 * recNo is the current row within the block and nRow the block's row count; comparisons cover
	 * numBreakCol-1 break positions.
	 */
	private int recNo =0,numBreakCol=0;
	private int nRow=0;
	/**
	 * Break values of the previous row and of the row at recNo.
	 */
	Object oldvalue[] =null;
	Object newvalue[] =null;
	/**
	 * Aggregation of the last aggregated column; -1 means none was found, which makes
	 * writeCrossTabTable throw.
	 */
	private short aggr=-1;
	
	public TXTReportCrossTab(Report report) {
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
		// The cast requires the table to be a CrossTabTable.
		writeCrossTabTable((CrossTabTable)table);
		writeSection(table.getFooter(),table, footerAggCol,footerResCol);		

		footerAggCol = null;
		footerResCol = null;
	}

	private void writeCrossTabTable(CrossTabTable table) throws Exception {
        
    	// return if no data to display.
		if(table==null || table.mData==null) return;
        
		// This local report, taken from the table's data, is used for the rest of the method.
		Report report = table.mData.report;
		
		numBreakCol = report.breakColInfo.length;
		int cols = report.colInfo.length;
		ColInfo[] info = report.colInfo;

		
		aggr=-1;
		// Scanning all columns leaves aggr at the aggregation of the last aggregated column.
		for(int i=0; i<cols;i++){			
			if(info[i] == null) continue;
			if(info[i].isAggregatedColumn()){
				aggr = info[i].getAggregation();				
			}
		}
		if(aggr==-1) throw new Exception("No Column Break Value Aggregation is given");
		nRow=0;
		
		int offset = 0;
        int blockSize = Report.getInputDataBlockSize();
        DBInfoBasic dbBasic = report.dbInfo;        
        // A new DBInfoBasic with the same connection settings carries the rewritten query.
        String query = TransformQuery.transformCrossTab(dbBasic.getQuery(), report.colInfo);
        String colBreak = null;
        DBInfoBasic dbCross = new DBInfoBasic(dbBasic.getURLString(), dbBasic.getDriverName(),
									dbBasic.getUserID(), dbBasic.getPassword(),
									query);       

        colDataBuffer = new ColDataBuffer(dbCross,offset, blockSize);
        colDataBuffer.start();
       
		// stbl is a column-by-column copy of the table that gathers rows until the next break.
		this.stbl = createTable(table);        
        int level=0;
        // Each data-header level gets its own aggregation pair, built from the matching data
        // footer; level counts the headers currently open.
        preAggCol = new Vector[table.dataHeader.length];
        resultCol = new Vector[table.dataHeader.length];
        for(int i=0;i< table.dataHeader.length; i++,level++){
       		 writeSection(table.dataHeader[i],stbl);


       		 preAggCol[i] = new Vector();
	         resultCol[i] = new Vector();
	         Aggregation.getAggrColumn(table.dataFooter[i],stbl,preAggCol[i],resultCol[i]);
	    }
        
		oldvalue = new Object[numBreakCol-1];
		newvalue = new Object[numBreakCol-1];		
		int j=0;
		recNo = 0;//row no	
     	
     	while(true){       	
			// wait until the next block of data has been fetched
			if(!colDataBuffer.isDataReady(offset)) continue;

			ColData[] data = colDataBuffer.getData(offset);
			
			colDataBuffer.clearDataBuffer(offset);
							
			nRow = data[0].getSize();
						
			offset = nRow + offset;	
			recNo=0;
			// Only the first block seeds both value arrays from row 0 and adds the first merged
			// row.
			if(j==0){
				for(int i=0;i<numBreakCol-1;i++){			
					int m = report.breakColInfo[i].getMapping();			
					oldvalue[i] = data[m].getData(0);
				 
				 	newvalue[i] = data[m].getData(0);
				}
				addRow(report,data,stbl);
				j=1;
			}				
			if(recNo <= nRow){
				while(recNo < nRow) {
                   for(int i=0;i<numBreakCol-1;i++){			
						int m = report.breakColInfo[i].getMapping();			
				 		newvalue[i] = data[m].getData(recNo);                         	
                    }
					// For the first break position i whose value changed, the gathered rows are
					// written and levels i and deeper are closed and reopened. An unchanged
					// position before it gets an empty value in the data, so repeated break values
					// are blanked.
					for(int i=0;i<numBreakCol-1;i++){			
						int m = report.breakColInfo[i].getMapping();							
						if(compareRowBreakVal(oldvalue, newvalue)){
							continue;
						}

						if((oldvalue[i] != null || newvalue[i] != null) &&
							(oldvalue[i] == null || newvalue[i] == null ||
							!oldvalue[i].equals(newvalue[i]))){	
							               		
							writeCells(stbl);
																									
							// With 3 levels and a change at i=1, footers 2 and 1 are written and
							// their results reset, level falls to 1, and headers 1 and 2 bring it
							// back to 3.
							for(int k =table.dataFooter.length-1; i<=k; k--){
								//Flag for Row Footer Creation
								level--;
								writeSection(table.dataFooter[k],stbl,preAggCol[level],resultCol[level]);	
								resultCol[level] = resetResultCol(preAggCol[level]);									
							}								
							this.stbl = createTable(table);								
							for(int k = i; k < table.dataHeader.length; k++,level++){													
								writeSection(table.dataHeader[k],stbl);																								
							}
														
							break;
						}
						else
							 data[m].setData(recNo,"");								
					}        
					
                	// The old values take the current ones before addRow, so addRow's first
                	// comparison is equal and the row at recNo is always merged.
                	for(int i=0;i<numBreakCol-1;i++){
	         			oldvalue[i]=newvalue[i];
                	}
            
					addRow(report,data,stbl);                    
            	}
            	// A full block may be followed by more rows, so the next one is fetched; j stays
            	// 1, so its first row goes through the comparison above.
            	if(blockSize == nRow){
            		continue;                		
            	}
			}
			// After the last block, the remaining rows are written and every open footer is
			// closed, innermost first.
			writeCells(stbl);
				
			for(int i=level-1; i>=0;i--) {
				writeSection(table.dataFooter[i],stbl,preAggCol[i],resultCol[i]);
			}				
			break;
	    }			
		preAggCol = null;
		resultCol = null;
	}
	
	/**
	 * Merges rows from recNo onward while their break values match, stopping at the first
	 * differing row or the end of the block, with recNo left there. Ordinary columns keep the
	 * first row's value; a column-break value goes into column m+k, where k is the position of the
	 * row's column-break value in the field list. With list [A,B,C] and rows A=5 and C=7, columns
	 * m and m+2 get 5 and 7 and m+1 gets "Null".
	 */
	private void addRow(Report report,ColData[] datas,ReportTable table) throws Exception{		
		boolean eq=true;
		boolean firstRow=true;
		Vector colnum =new Vector();
		Vector v1 = new Vector();
		Object[] list=null;
		int break_col=-1,col=-1;
		do{			
			Object object = getCurrentValue(report, datas);			
			eq = compareRowBreakVal(oldvalue, newvalue);

			if(!eq){
				break;
			}
			Object data;
 			col =table.getColumnCount();
			for(int m=0; m<report.colInfo.length; m++){			
				ColInfo info = report.colInfo[m];
				int index = info.getMapping();
				data = datas[index].getData(recNo);				
				
				// Ordinary columns are aggregated for every merged row but stored only from the
				// first.
				if(!(info.isColumnBreak() || info.isColumnBreakValue())){
					Aggregation.calculateAggregation(data,m,preAggCol,resultCol);
					Aggregation.calculateAggregation(data,m,footerAggCol,footerResCol);	
					if(firstRow)														
						table.getColumn(m).addData(data);
						
					continue;					
				}
				
				if(info.isColumnBreak()){
					break_col=m;					
					list =  report.colData[report.colInfo[m].getMapping()].getFieldName();
					Aggregation.calculateAggregation(data,m,preAggCol,resultCol);		
					Aggregation.calculateAggregation(data,m,footerAggCol,footerResCol);
									
					for(int k=0;k<list.length;k++){				
						if(data == null ? list[k] == null : data.equals(list[k])){																										
							Aggregation.calculateAggregation(object,m+k,preAggCol,resultCol);		
							Aggregation.calculateAggregation(object,m+k,footerAggCol,footerResCol);
							table.getColumn(m+k).addData(object);
						   	v1.addElement(object);
						   	colnum.addElement(new Integer(k));							
						}
					}					
					continue;
				}

				if(info.isColumnBreakValue()){					
					// Column-break values are aggregated into the last column, col-1.
					Aggregation.calculateAggregation(object,col-1,preAggCol,resultCol);
					Aggregation.calculateAggregation(object,col-1,footerAggCol,footerResCol);
					continue;
				}									
			}//end-for
			if(firstRow)
				firstRow=false;
			recNo++;
			// newvalue is refreshed only while rows remain in the block; otherwise the recNo test
			// ends the loop.
			if(recNo < nRow)			
				newvalue = getCurrentRowBreakVal(report,datas); 			
		} while(eq && recNo < nRow);
		
		// The last column gets the configured aggregate of the merged values, with SUM used in
		// place of COUNT.
		if(aggr!=COUNT){
			table.getColumn(col-1).addData(Aggregation.getComputedValue(aggr,v1.toArray()));
		}else{
			table.getColumn(col-1).addData(Aggregation.getComputedValue(SUM,v1.toArray()));
		}

		// Each list position that no merged row filled gets "Null", so every column-break column
		// receives one value for this row.
		for(int i=0;i<list.length;i++){					
			boolean eq1 = true;
			for(int k=0;k<colnum.size();k++){
				if(i==((Integer)colnum.elementAt(k)).intValue()){
					eq1 = false;
					break;
				}
			}
			if(eq1)	{
				table.getColumn(break_col+i).addData("Null");				
			}
		}								
	}
	
	/**
	 * Returns a vector of nulls the same size as column, clearing a level's results after its
	 * footer is written.
	 */
	private Vector resetResultCol(Vector column) {
		Vector breakCol = new Vector();
		
		for(int i=0; i<column.size(); i++) {
			breakCol.addElement(null);
		}		
		return breakCol;
	}
	
	/**
	 * Builds a new table from the given one with a copy of each of its columns.
	 */
	private ReportTable createTable(ReportTable table) {
		ReportTable t = new ReportTable(table);
	 	int cols = table.getColumnCount();
	 	for(int j=0; j<cols; j++) {
	 		ReportColumn column = new ReportColumn(table.getColumn(j));
	 		t.addColumn(column);
	 	}		
		return t;
	}
	/**
	 * Collects the row-break values at recNo in colInfo order; the array holds numBreakCol-1
	 * entries, one per row-break column.
	 */
	private Object[] getCurrentRowBreakVal(Report report,ColData[] datas){
		Object[] list = new Object[numBreakCol - 1];
		int index = 0;
		 
		for(int j=0; j<report.colInfo.length; j++){
			ColInfo info = report.colInfo[j];
			
			if(info.isRowBreak()){
				int mapping = info.getMapping();
				list[index] = datas[mapping].getData(recNo);	
				index++;
			}							
		}		
		return list;					
	}		
	/**
	 * Returns the value at recNo of the last column-break-value column, or null if there is none.
	 */
	private Object getCurrentValue(Report report,ColData[] datas){
		Object data = null;
		for(int j=0; j<report.colInfo.length; j++){
			ColInfo info = report.colInfo[j];
			
			if(info.isColumnBreakValue()){
				int mapping = info.getMapping();
				data = datas[mapping].getData(recNo);			
			}							
		}		
		return data;		
	}
	
	
	/**
	 * Returns true only when every position is equal. A null entry is equal only to null.
	 */
	private boolean compareRowBreakVal(Object oldvalue[], Object newvalue[]) {		
		for(int j = 0; j < numBreakCol -1; j++) {
			if(newvalue[j] == null ? oldvalue[j] != null : !newvalue[j].equals(oldvalue[j]))
				return false;							
		}		
		return true;
	}	
}
