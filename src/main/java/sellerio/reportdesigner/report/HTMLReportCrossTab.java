/*
 * Exports a cross-tab report to HTML: after the page and report headers, it streams each table's
 * rows from the database in blocks, groups consecutive rows by their row-break values, and spreads
 * each row's column-break value into one column per distinct break value. exportHTML(OutputStream,
 * String) must run first, because it sets the file names and the writer that the no-argument
 * exportHTML and writeLinks use. writeCrossTabTable drives the block loop and the group headers
 * and footers. addRow consumes one run of equal row-break values and feeds the shared aggregation
 * vectors, with recNo, nRow, oldvalue and newvalue as the cursor state both methods share.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

public class HTMLReportCrossTab extends HTMLReport implements IAggregateConstants{
	private FormulaParser parser;
	/**
	 * footerAggCol and footerResCol hold the table footer's aggregation inputs and results for the
	 * whole table; the array forms hold one pair per data-group level, indexed by breakIndex.
	 */
	private Vector footerAggCol,footerResCol,preAggCol[],resultCol[];
	private ColDataBuffer colDataBuffer;
	/**
	 * Working copy of the table that collects the rows of the current row group; createTable
	 * replaces it at each group break.
	 */
	private ReportTable stbl=null;
	/**
	 * Row position inside the current block, advanced by addRow and reset to zero for each new
	 * block.
	 */
	private int recNo=0;
	private int numBreakCol=0;
	private int nRow=0;
	/**
	 * oldvalue holds the row-break values of the last row added, newvalue those of the row under
	 * the cursor; both have numBreakCol-1 entries.
	 */
	Object oldvalue[]=null;
	Object newvalue[]=null;
	/**
	 * Aggregation of the last aggregated column in colInfo, or -1 until one is found.
	 */
	private short aggr=-1;
	public HTMLReportCrossTab(Report repot) {
		super(repot);
	}
	public boolean exportHTML(OutputStream stream, String fname) throws Exception {
		// Without a file name, images get a fixed prefix and multi-page output is refused, because
		// page files are named from the prefix.
		if (fname == null){
			imageName = "TEMPIMG_";
			if (report.isExportToMultiPages())
				throw new Exception("In order to export to multiple pages, you have to specify the file name");
		}else{
			prefix = Report.getPrefixFileName(fname);
			originalFileName = Report.getFullName(fname,IExportConstants.HTML);
			lastFileName = Report.getFullName(prefix+"_LAST",IExportConstants.HTML);
			imageName = (new FileInfo(originalFileName)).getAbsolutePath();
			// Drops the extension, so a path ending in "report.html" gives image names ending in
			// "report_".
			int x = imageName.lastIndexOf(".");
			if (x>=0){
				imageName = imageName.substring(0,x);
			}
			imageName += "_";
		}
		// Usable page height excludes both margins and, when it has content, the page footer.
		pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin() -
		(hasNoData(report.getPageFooter())?0:report.getPageFooter().getHeightOfElement());
		// Multi-page output is buffered in a StringWriter so the finished page can be rewritten
		// before it is saved; otherwise the HTML goes straight to the stream.
		if (report.isExportToMultiPages() && (fname != null))
			out =new StringWriter();
		else
			out =new PrintWriter(stream, true);
		checkTotalPageNumber = false;
		return exportHTML();
	}
	/**
	 * Writes in document order: head, watermark, top links, page and report headers, each table,
	 * report and page footers, bottom links, closing tags.
	 */
	protected boolean exportHTML() throws Exception{
        ReportTable curTbl = null;
//      Format the Report
        formatTable();
        Vector vec = report.getReportTables();
        if (vec.size() > 0){
		    ReportTable tbl = (ReportTable)vec.elementAt(0);
            // hTable is the first table and fTable the last; the report footer is written against
            // the last table.
            hTable = (ReportTable)vec.elementAt(0);
            fTable = (ReportTable)vec.elementAt(vec.size()-1);
            writeHeadTag();
            writeWaterMark(evalText);
            writeLinks(true);
			writeSection(report.getPageHeader(),tbl);
			writeSection(report.getReportHeader(),tbl);
			for (int i=0; i<vec.size(); i++){
				tbl = (ReportTable)vec.elementAt(i);
				initRepeatSection();
				setColumnWrap();
				writeTable(tbl);
				resetColumnWrap();
			}
			writeSection(report.getReportFooter(),fTable);
			writeSection(report.getPageFooter(),tbl);
            writeLinks(false);
            writeWaterMark(contactText);          
            writeTailTag();
            // The buffered final page has its NEXT link turned into plain text, and with only one
            // page its LAST link as well.
            if (originalFileName!=null && report.isExportToMultiPages()){
				byte bv[] = out.toString().getBytes();
				bv=DHTMLReport.replace(bv, ">NEXT</a> |", "NEXT |");
				if (currentPageNumber <=1)
					bv=DHTMLReport.replace(bv, ">LAST</a>", "LAST");
				try{
					// With more than one page, the final page is saved under the _LAST name and
					// this page's numbered file becomes a redirect to it; a single page is saved
					// as the _FIRST file.
					if (currentPageNumber > 1){
						String c="<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL="+getRelativeFileName(lastFileName)+
							"\"></HEAD></HTML>";
						(new WriteDataFile()).output(bv,lastFileName);
						(new WriteDataFile()).output(c.getBytes(),getFileName(prefix,currentPageNumber,IExportConstants.HTML));
					}else{
						(new WriteDataFile()).output(bv,Report.getFullName(prefix+"_FIRST",IExportConstants.HTML));
					}
		         }catch(Exception e){
			         // Closes the writer before rethrowing, so a failed write does not leave it
			         // open.
			         out.close();
			         throw e;
		         }
				out.flush();
				out.close();
			}else {
            	out.flush();
	            out.close();
			}
		}else{
			throw new Exception("The report does not contain any table. Please check and try again later.");
		}
		return true;
	}
	void formatTable() throws Exception{
	}
	/**
	 * Writes only for multi-page exports while checkTotalPageNumber is false. Without a links
	 * provider the built-in bar is written at the top only; with a provider its block is written
	 * at both top and bottom.
	 */
	public void writeLinks(boolean atTop ) throws IOException{
		if (report.isExportToMultiPages()){
		if (!checkTotalPageNumber){
			if (report.getHTMLLinksProvider()==null && atTop){
				out.write("\n<CENTER>\n");
				out.write("<a href=\"" + getRelativeFileName(originalFileName) + "\">FIRST</a> |\n");
				String linkName = null;
				// PREV targets the previous numbered file from page 3 on and the original file on
				// page 2, and is plain text on page 1.
				if (currentPageNumber > 2){
					linkName = getRelativeFileName(getFileName(prefix,currentPageNumber-1,IExportConstants.HTML));
				}else if (currentPageNumber == 2){
					linkName=getRelativeFileName(originalFileName);
				}
				if (linkName!=null){
					out.write("<a href=\"" + linkName + "\">PREV</a> |\n");
				}else{
					out.write("PREV |\n");
				}
				out.write("<a href=\"" + getRelativeFileName(getFileName(prefix,currentPageNumber+1,IExportConstants.HTML)) + "\">NEXT</a> |\n");
				out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">LAST</a>\n");
				out.write("<br>Page "+currentPageNumber+"\n");
				out.write("</CENTER>\n");
			}	else if (report.getHTMLLinksProvider()!=null){
				HTMLBlock b = report.getHTMLLinksProvider().getLinksForHTML(currentPageNumber,-1,getRelativeFileName(prefix),true);
				if (b.getText()!=null)
					out.write(b.getText());
			}
		}	
		}
	}	

	/**
	 * The footer aggregation vectors are filled while rows are added, consumed when the footer is
	 * written, then dropped.
	 */
	protected void writeTable(ReportTable table) throws Exception{
        writeSection(table.getHeader(), table);
		if (table.getHeader().isRepeatOnEveryPage()){
			addRepeatSection(table.getHeader(), table);
		}
		footerAggCol = new Vector<>();
		footerResCol = new Vector<>();
		Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);
		writeCrossTabTable((CrossTabTable)table);
        writeSection(table.getFooter(), table, footerAggCol, footerResCol);
		footerAggCol=null;
		footerResCol=null;
        if (table.getHeader().isRepeatOnEveryPage()){
			removeRepeatSection();
		}
	}	
	private void writeCrossTabTable(CrossTabTable table) throws Exception{
		if (table==null || table.mData==null)
			return;
		Report report = table.mData.report;
		numBreakCol=report.breakColInfo.length;
		int length = report.colInfo.length;
		ColInfo colInfo[] = report.colInfo;
		//Getting the aggregation for Column break value.
		aggr = -1;		
		// Later matches overwrite earlier ones, so with several aggregated columns only the last
		// one's aggregation is used.
		for (int i=0; i<length; i++){
			if(null != colInfo[i] && colInfo[i].isAggregatedColumn())
				aggr = colInfo[i].getAggregation();
		}
		if(aggr==-1)
			throw new Exception("No Column Break Value Aggregation is given");
		nRow=0;
		int colDataIndex = 0;
		// Rows arrive in blocks of this size; a block shorter than it means the data has ended.
		int inBlockSize=Report.getInputDataBlockSize();
		String query;
		DBInfoBasic dbInfo = report.dbInfo;
		query = TransformQuery.transformCrossTab(dbInfo.getQuery(), report.colInfo);
		Vector queries = null;
		DBInfoBasic dbQueryInfoBasic = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), 
		dbInfo.getUserID(), dbInfo.getPassword(), query);
		// colDataIndex is the first row of the next block to read from the buffer.
		colDataBuffer= new ColDataBuffer(dbQueryInfoBasic, colDataIndex, inBlockSize);
		colDataBuffer.start();
		stbl=createTable(table);
		int breakIndex=0;
		preAggCol = new Vector[table.dataHeader.length];
		resultCol = new Vector[table.dataHeader.length];
		// Opens every data-group header up front; breakIndex ends equal to the number of open
		// levels and acts as a stack pointer into preAggCol and resultCol.
		for (int i=0; i<table.dataHeader.length; i++){
			writeSection(table.dataHeader[i], stbl);
    		if (table.dataHeader[i].isRepeatOnEveryPage()){
				addRepeatSection(table.dataHeader[i], stbl);
			}
			preAggCol[i] = new Vector<>();
			resultCol[i] = new Vector<>();
			Aggregation.getAggrColumn(table.dataFooter[i], stbl, preAggCol[i], resultCol[i]);
			breakIndex++;
		}
    	boolean firstTime=false;
        oldvalue= new Object[numBreakCol-1];
        newvalue = new Object[numBreakCol-1];
		recNo=0;
		// Poll the buffer until the next block of rows has been fetched
		while (true){
			// Polls until the buffer reports the block at colDataIndex ready; the block is cleared
			// from the buffer right after it is read.
			if (colDataBuffer.isDataReady(colDataIndex)){
				ColData colData[] = colDataBuffer.getData(colDataIndex);
				colDataBuffer.clearDataBuffer(colDataIndex);
				nRow = colData[0].getSize();
				colDataIndex += nRow;
				recNo=0;
				// The first row of the first block seeds both value arrays, so the opening group
				// is not treated as a break.
				if (!firstTime){
					for (int m=0; m<numBreakCol-1; m++){
						int index = report.breakColInfo[m].getMapping();
						oldvalue[m] = colData[index].getData(0);
						newvalue[m] = colData[index].getData(0);
					}
					addRow(report, colData, stbl);
					firstTime = true;
				}
				if(recNo <= nRow){
					while (recNo<nRow){
						// Finds the outermost level m whose value changed. With levels (Region,
						// City) going from (East, Paris) to (East, Rome), m=0 matches and its
						// value is blanked for display, then m=1 differs: footers from the deepest
						// level down to 1 are closed and headers from 1 on are reopened.
						for (int m=0; m<numBreakCol-1; m++){
							int index = report.breakColInfo[m].getMapping();
							newvalue[m] = colData[index].getData(recNo);
	        	        }
	        	        for (int m=0; m<numBreakCol-1; m++){
							int index = report.breakColInfo[m].getMapping();
							if (compareRowBreakVal(oldvalue,newvalue))
								break;
						   	if ( (oldvalue[m]!=null || newvalue[m]!=null) && (oldvalue[m]==null || newvalue[m]==null || !oldvalue[m].equals(newvalue[m]))){
								// Flushes the rows collected in stbl before that group's footers
								// are written.
								writeCells(stbl);
								for (int k=table.dataFooter.length-1; m<=k; k--){
									breakIndex--;
	                				writeSection(table.dataFooter[k], stbl, preAggCol[breakIndex], resultCol[breakIndex]);
				        			if (table.dataHeader[k].isRepeatOnEveryPage()){
										removeRepeatSection();
									}
									// After a footer is written its results are replaced by nulls,
									// so the next group starts fresh.
									resultCol[breakIndex] = resetResultCol(preAggCol[breakIndex]);
								}
								stbl = createTable(table);
								
								for (int k=m; k<table.dataHeader.length; k++){
									writeSection(table.dataHeader[k], stbl);
				        			if (table.dataHeader[k].isRepeatOnEveryPage()){
										addRepeatSection(table.dataHeader[k], stbl);
									}
									breakIndex++;
								}
								break;
							}else {
								colData[index].setData(recNo,"");
							}
	        	        }
						for (int m=0; m<numBreakCol-1; m++){
	        	        	oldvalue[m] = newvalue[m];
	        	        }
	            		addRow(report, colData, stbl);
					}
					// A full block may be followed by more rows, so polling resumes with the group
					// state kept; a short block ends the data.
					if (inBlockSize==nRow){
					    continue;
					}
				}
				// At the end of the data, the remaining rows are flushed and every still-open
				// group footer is closed, innermost first.
				writeCells(stbl);
				for (int i=breakIndex-1; i>=0; i--){
               		writeSection(table.dataFooter[i], stbl);
         			if (table.dataHeader[i].isRepeatOnEveryPage()){
						removeRepeatSection();
					}
				}
				break;
			};
		}
		preAggCol=null;//to clear memory
		resultCol=null;//to clear memory
	}
	
    /**
     * Builds one output row from the run of consecutive source rows that share the row-break
     * values, starting at recNo. On return recNo points at the first row of the next run, or at
     * nRow, and newvalue holds that row's break values.
     */
    private void addRow(Report report, ColData colData[], ReportTable stbl) throws Exception{
        boolean compareValues = true;
		boolean match = true;
		Vector matchCol = new Vector<>();
		Object colBrkVal[]=null;
		int flag=-1;
		Vector disVec = new Vector<>();
		int index=-1;
        do{
        	Object currentVal = getCurrentValue(report,colData);
          	// Checked before the row is processed, so the run ends as soon as the cursor row's
          	// break values differ from oldvalue.
          	compareValues = compareRowBreakVal(oldvalue, newvalue);
			if(!compareValues)
				break;
			// index is the column count; index-1 is the last column, which receives the row total.
			index = stbl.getColumnCount();
	        for (int k=0; k<report.colInfo.length; k++){
		        ColInfo tempColInfo =report.colInfo[k];
        		Object data = colData[tempColInfo.getMapping()].getData(recNo);
	   	        if(!tempColInfo.isColumnBreak() && !tempColInfo.isColumnBreakValue()){
	    	        Aggregation.calculateAggregation(data,k, preAggCol, resultCol);
	    	        Aggregation.calculateAggregation(data,k, footerAggCol, footerResCol);
	    	        if(match)
	    	        	stbl.getColumn(k).addData(data);
		        }else {
			        if(tempColInfo.isColumnBreak()){
						flag=k;
						// The break column's field names serve as the list of distinct break
						// values, with one output column each starting at k.
						colBrkVal = report.colData[report.colInfo[k].getMapping()].getFieldName();
	   			        Aggregation.calculateAggregation(data,k, preAggCol, resultCol);
    	   			    Aggregation.calculateAggregation(data,k, footerAggCol, footerResCol);
						// Places the value under the column-break column whose field name matches
						// this row's break value, at offset k+m. A null value matches a null field name.
						for (int m=0; m<colBrkVal.length; m++){
							if(data == null ? colBrkVal[m] == null : data.equals(colBrkVal[m])){
		           			 	Aggregation.calculateAggregation(currentVal, k+m, preAggCol, resultCol);
    	       					Aggregation.calculateAggregation(currentVal, k+m, footerAggCol, footerResCol);
	        					stbl.getColumn(k+m).addData(currentVal);
								disVec.addElement(currentVal);
	        					matchCol.addElement(new Integer(m));
						   	}
						}
	        		}else
	        			if(tempColInfo.isColumnBreakValue()){
				            Aggregation.calculateAggregation(currentVal, index-1, preAggCol, resultCol);
				            Aggregation.calculateAggregation(currentVal, index-1, footerAggCol, footerResCol);
				        }
		        }
	        }
			// Only the first row of a run writes the plain columns, so each appears once per
			// output row, while aggregation still sees every row.
			if(match)
				match = false;
			recNo++;
			if(recNo < nRow){
				newvalue = getCurrentRowBreakVal(report,colData);
			}
        }while(compareValues && recNo < nRow);
       	// The last column gets the aggregate of the values collected in disVec; for COUNT those
       	// values are summed instead, so 3 and 5 give 8.
       	if(aggr!=COUNT)
        	stbl.getColumn(index-1).addData(Aggregation.getComputedValue(aggr,disVec.toArray()));
        else
        	stbl.getColumn(index-1).addData(Aggregation.getComputedValue(SUM,disVec.toArray()));
		// Each break column that got no value in this run is filled with "Null" to keep the cells
		// aligned: with break values {East, West, North} and matches at 0 and 2, column flag+1
		// gets "Null".
		for (int l=0; l<colBrkVal.length; l++){
			boolean value = true;;
			for (int p=0; p<matchCol.size(); p++){
				if(l==((Integer)matchCol.elementAt(p)).intValue()){
					value = false;;
					break;
				}
			}
			if(value)
				stbl.getColumn(flag+l).addData("Null");			
		}
    }
	/**
	 * Returns a vector of nulls of the same size, used as the cleared result list for a group
	 * level.
	 */
	private Vector resetResultCol(Vector v){
		Vector addColVec = new Vector<>();
		for (int i=0; i<v.size(); i++){
			addColVec.addElement(null);
		}
		return addColVec;
	}
	/**
	 * Copies the table and each of its columns, so the template stays untouched while the copy
	 * gathers rows.
	 */
	private ReportTable createTable(ReportTable table){
		ReportTable tbl = new ReportTable(table);
		int length = table.getColumnCount();
		for(int i=0; i<length; i++){
			tbl.addColumn(new ReportColumn(table.getColumn(i)));
		}
		return tbl;
	}
    /**
     * Collects the row-break values at recNo in colInfo order into numBreakCol-1 slots.
     */
    private Object[] getCurrentRowBreakVal(Report report, ColData colData[]){
        Object arr[] = new Object[numBreakCol-1];
        int counter=0;
        for (int k=0; k<report.colInfo.length; k++){
	        ColInfo tempColInfo =report.colInfo[k];
	        if(tempColInfo.isRowBreak()){
	       		arr[counter] = colData[tempColInfo.getMapping()].getData(recNo);
	       		counter++;
	        }
        }
        return arr;
    }
    /**
     * Returns the value at recNo of the last column-break-value column, or null if there is none.
     */
    private Object getCurrentValue(Report report, ColData colData[]){
        Object val = null;
        for (int k=0; k<report.colInfo.length; k++){
	        ColInfo tempColInfo =report.colInfo[k];
	        if(tempColInfo.isColumnBreakValue()){
	       		val = colData[tempColInfo.getMapping()].getData(recNo);
	        }
        }
        return val;
    }
    /**
     * True only when every row-break level matches; two nulls count as equal.
     */
    private boolean compareRowBreakVal(Object[] oldVal, Object[] newVal){
        boolean value = true;;
        for (int i=0; i<numBreakCol-1; i++){
	        if(newVal[i] == null ? oldVal[i] != null : !newVal[i].equals(oldVal[i])){
	        	value = false;;
	        	break;
	        }
        }
        return value;
    }
}
