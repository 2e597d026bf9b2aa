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
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

/**
* The hierarchy of HTMLReportSummary is as follows
* <PRE>
* 
* HTMLReport
*     |
* HTMLReportSummary
*
* </PRE>
* The format of the output is html.
*/
public class HTMLReportSummary extends HTMLReport implements IAggregateConstants
{
	  /**
	   * Created on the first formula column that is met for each temporary table, then reused for its later rows.
	   */
	  private FormulaParser parser;
	/**
	* Stores all the columns that are visible in the footers of the current breakfooters, in current table
	*/		  
	  private Vector  footerAggCol, footerResCol, preAggCol[], resultCol[];
	  private ColDataBuffer colDataBuffer; //monitors the data base query

/**
	* Regular constructor 
	*/
	public HTMLReportSummary(Report report)
	{
		super(report);
	}

/**
	* Exports the report to the specified output stream (HTML).  
	*
	* @param fileName Also used to generate image names.  
	* 
	* @param outputStream The output stream for the html output.
	*
	* @link HTMLReport#exportHTML(OutputStream, String)
	*/
    public boolean exportHTML(OutputStream outputStream, String fileName) throws Exception
    {   
		// If fileName == null, plain html is created
    	if (fileName == null)
		{	
    		// Without a file name, images get a fixed prefix. Multi-page export writes every page
    		// to its own named file, so it needs a file name.
    		imageName = "TEMPIMG_";		
    		if (report.isExportToMultiPages())
    		{
    			throw new Exception("In order to export to multiple pages, you have to specify the file name");
    		}
		}
		else
		{
			prefix = Report.getPrefixFileName(fileName);
			originalFileName = Report.getFullName(fileName, IExportConstants.HTML);
			lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.HTML);
			
			//generate image file name
			imageName = new FileInfo(originalFileName).getAbsolutePath();
				
			// Drops the extension and appends "_", so "C:\out\rep.html" gives the image prefix
			// "C:\out\rep_".
			int dotPos = imageName.lastIndexOf(".");
			if (dotPos >= 0)
			{
				imageName = imageName.substring(0, dotPos);
			}
			imageName += "_";
		}
		
		// Usable height excludes both margins and a page footer that has data, e.g. 792 - 36 - 36
		// - 50 = 670.
		pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin();
		pageHeight -= (hasNoData(report.getPageFooter()) ? 0 : report.getPageFooter().getHeightOfElement());
			
		// Multi-page output is buffered so the navigation links can be rewritten before the page
		// file is written.
		if (report.isExportToMultiPages() && fileName != null)
			out = new StringWriter();
		else
			out = new PrintWriter(outputStream, true);
			
		this.checkTotalPageNumber = false;
		return exportHTML();
    }

  	/**
	 * For preprocessing, like setting column with, merging tables etc
	 */
	void formatTable() throws Exception
	{
	}
   
	/**
	* Writes the HTML from all the report elements to the underlying
	* OutputStream. 
	*/
	protected boolean exportHTML() throws Exception
	{	
		Vector tables = null;
		ReportTable table = null;
		
		formatTable();
		tables = report.getReportTables();
		if (tables.size() > 0)
			table = (ReportTable)tables.elementAt(0);
		else 
			throw new Exception("The report does not contain any table. Please check and try again later.");
		
		// The first table supplies the page header layout and the last one the report footer
		// layout.
		hTable = (ReportTable)tables.elementAt(0);
		fTable = (ReportTable)tables.elementAt(tables.size() - 1);
		
		//write the start Tag of the HTML document
		writeHeadTag();
			
		writeWaterMark(evalText);
		writeLinks(true);
		writeSection(report.getPageHeader(), table);
		writeSection(report.getReportHeader(), table);
					
		//write all the tables:
		for (int i = 0; i < tables.size(); i++)
		{
			table = (ReportTable)tables.elementAt(i);			
			initRepeatSection();
			setColumnWrap();
			writeTable(table);		
			resetColumnWrap();				
		}

		//write the report and page footers
		writeSection(report.getReportFooter(), fTable);

		writeSection(report.getPageFooter(), table);
	
		writeLinks(false);
		
		writeWaterMark(contactText);

		//write the end tag of the HTML document
		writeTailTag();
		
		if (originalFileName != null && report.isExportToMultiPages())
		{
			
			//adjust the links
			byte [] outData = out.toString().getBytes();
			// This is the final page, so its NEXT link is reduced to plain text. With a single
			// page, LAST is reduced too.
			String from = ">NEXT</a> |", to = "NEXT |";
			outData = DHTMLReport.replace(outData, from, to);
			if (currentPageNumber <= 1)
				outData = DHTMLReport.replace(outData, ">LAST</a>", "LAST");
			
			try {				
				// The buffered page is saved as the _LAST file, and the file for the current page
				// number becomes a refresh redirect to it. A single page is saved as _FIRST.
				if (currentPageNumber > 1)
				{
					String firstPage = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=" +
									   getRelativeFileName(lastFileName) + "\"></HEAD></HTML>";
					
					(new WriteDataFile()).output(outData, lastFileName);
					(new WriteDataFile()).output(firstPage.getBytes(), getFileName(prefix, currentPageNumber, IExportConstants.HTML));
				}
				else
				{
					(new WriteDataFile()).output(outData, Report.getFullName(prefix + "_FIRST", IExportConstants.HTML));
				}
			} 
			catch (Exception e)
			{
				// The writer is closed before the write failure propagates.
				out.close();
				throw e;
			}
			
			out.flush();
			out.close();
		}
		else
		{
			out.flush();
			out.close();
		}
		
		return true;
	}

	//prints the data for a single table
	protected void writeTable(ReportTable table) throws Exception
	{
		//write the header of the table
		writeSection   (table.getHeader(), table);
		
		if (table.getHeader().isRepeatOnEveryPage())
		{
			addRepeatSection(table.getHeader(), table);
		}
		
		//maintain all the visible columns of the current table footer
		footerAggCol = new Vector();
		footerResCol = new Vector();
		Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);
			
		//write the data section of the current table
		writeSummaryTable((SummaryTable)table);
		
		//write the footer of the table
		writeSection(table.getFooter(), table, footerAggCol, footerResCol);
		footerAggCol = null;
		footerResCol = null;
		
		if (table.getHeader().isRepeatOnEveryPage())
		{
			removeRepeatSection();
		}
	}

	/**
	* writes all the data associated with the current HTML table 
	*/
	private void writeSummaryTable(SummaryTable table) throws Exception
	{	
		// A table without data writes nothing here; its header and footer are still written.
		if (table == null || table.mData == null)
			return;
			
		Report report = table.mData.report;
		int numBreaks = report.breakColInfo.length;
		int numCols = report.colInfo.length;
		int i;
		boolean bFound;
		int count = 0, mapping;		
		int dataBlockSize = report.getInputDataBlockSize(); //number of rows read per data block
		DBInfoBasic dbInfo = report.dbInfo;
		// The connection is copied with the rewritten query, so the report's own dbInfo keeps its
		// query.
		String query = TransformQuery.transform(dbInfo.getQuery(), report.colInfo);
		DBInfoBasic dbInfo1 = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), 
											   dbInfo.getUserID(), dbInfo.getPassword(), query);
		// count is the first row of the next block to request. It starts at 0 and grows by each
		// block's size.
		colDataBuffer = new ColDataBuffer(dbInfo1, count, dataBlockSize);
		colDataBuffer.start(); //start the query buffer

		// initialize the previous values and results
		int lastPageRow = 0;
		boolean first = true;
		
		Object levels[] = new Object[numBreaks];//current levels
		Object llevels[] = new Object[numBreaks];//new levels
		ColData data[] = null;//store all the columns
		ReportTable tempTable = null;
		int openLevel = 0;
		tempTable = createTable(table);
		
		// Every data header is opened up front. Afterwards openLevel equals dataHeader.length.
		preAggCol = new Vector[table.dataHeader.length];
		resultCol = new Vector[table.dataHeader.length];
		for (int ui = 0; ui < table.dataHeader.length; ui++)
		{
		    writeSection(table.dataHeader[ui], tempTable);		    
		    if (table.dataHeader[ui].isRepeatOnEveryPage())
			{
				addRepeatSection(table.dataHeader[ui], tempTable);
			}
				
			//maintain all the visible columns of the current table footer
			preAggCol[ui] = new Vector();
			resultCol[ui] = new Vector();
			Aggregation.getAggrColumn(table.dataFooter[ui], tempTable, preAggCol[ui], resultCol[ui]);
			openLevel++;
		}

		// loop until all rows are printed, polling the buffer for available data
		while (true) 
		{
			// Polls without waiting. The loop only ends on a block shorter than dataBlockSize.
			if(colDataBuffer.isDataReady(count))
			{
				data = colDataBuffer.getData(count);
				colDataBuffer.clearDataBuffer(count);
				lastPageRow = data[0].getSize();
				count = count + lastPageRow;
				i = 0;
				
				// the very first row only initializes the current levels
				if (first)
				{
					for (int ii = 0; ii < numBreaks; ii++)
					{
						levels[ii] = data[report.breakColInfo[ii].getMapping()].getData(0);
					}
					addRow(report, data, tempTable, i);
					first = false;
					i = 1;
				}
				
				for (; i < lastPageRow; i++) 
				{					
					bFound = false;
					
					// compare the break column values of this row with the previous row
					for (int ii = 0; ii < numBreaks; ii++) 
					{
						mapping = report.breakColInfo[ii].getMapping();
						llevels[ii] = data[mapping].getData(i);
						
						// After a break, deeper levels still record their new values but are
						// neither compared nor blanked.
						if(bFound)
						{
							continue;
						}
						
						// Null-aware inequality: a change is when exactly one side is null or the
						// values differ.
						if (((levels[ii] == null) && (llevels[ii] != null)) ||
							((levels[ii] != null) && ((llevels[ii] == null) || (!levels[ii].equals(llevels[ii])))))
						{
							bFound = true;
						    // Rows gathered for the closing group are written before its footers.
						    writeCells(tempTable);
						    int pageBreakLevel = ii;
						    
						    // Closes footers from the innermost level down to the break level.
						    // With 3 levels and a break at level 1, footers 2 and 1 are written
						    // and openLevel goes 3 to 1. The headers below then reopen and it
						    // returns to 3.
						    for (ii = table.dataFooter.length-1; pageBreakLevel <= ii; ii--)
						    {
						    	openLevel--;
							    writeSection   (table.dataFooter[ii], tempTable, preAggCol[openLevel], resultCol[openLevel]);						   
								if (table.dataHeader[ii].isRepeatOnEveryPage())
								{
									removeRepeatSection();
								}
								                                                
								// The closed level's aggregates restart as nulls, one per
								// aggregate column.
								resultCol[openLevel] = resetResultCol(preAggCol[openLevel]);
						   }
						   // ii was reused as the footer counter, so the outer loop position is
						   // restored.
						   ii = pageBreakLevel;
						   // A fresh table lets the new group start with no rows.
						   tempTable = createTable(table);		
						   
						   for (int mi = ii; mi < table.dataHeader.length; mi++)
						   {
						   		writeSection(table.dataHeader[mi], tempTable);
							    if (table.dataHeader[mi].isRepeatOnEveryPage())
								{
									addRepeatSection(table.dataHeader[mi], tempTable);
								}
								openLevel++;
						   }		
						}
						else
						{
						    // An unchanged break value is blanked so a group value is shown only
						    // on its first row.
						    data[mapping].setData(i, ""); //delete the data
						}
					}		
					
					// make previous equal to current
				  	for (int jj = 0; jj < numBreaks; jj++)
					{
					    levels[jj] = llevels[jj];
					}
				  			    		    	    
					addRow(report, data, tempTable, i);					
				}			
				out.flush();
				
				// A short block is taken as the end of data. The remaining rows are flushed and
				// all open levels are closed innermost first.
				if (dataBlockSize != lastPageRow)
				{
					writeCells(tempTable);
					for (int ii = openLevel-1; ii >= 0; ii--)
				    {
					    writeSection   (table.dataFooter[ii], tempTable, preAggCol[ii], resultCol[ii]);
						if (table.dataHeader[ii].isRepeatOnEveryPage())
						{
							removeRepeatSection();
						}                                                 
					}
					
					//release the aggregation columns
					preAggCol = null;
					resultCol = null;
					return; //all columns have run out of data - end of all pages					
				}				
	    	}//end if
		} //loop until break
	}

	/**
	 * Returns one null per aggregate column of aPreAggCol, so each aggregate starts empty.
	 */
	private Vector resetResultCol(Vector aPreAggCol)
	{
		Vector resultCol1 = new Vector();	                                
        for (int jj = 0; jj < aPreAggCol.size(); jj++) {
            resultCol1.addElement(null);
        }                                                
		return resultCol1;
	}

	/**
	 * Copies the table and each of its columns, so every group collects its own column data.
	 */
	private ReportTable createTable(ReportTable table)
	{
		int numCols = table.getColumnCount();
	    ReportTable tempTable = new ReportTable(table);
	    parser = null;
	    for (int ii = 0; ii < numCols; ii++) {
	        tempTable.addColumn(new ReportColumn(table.getColumn(ii)));
	    }
	    return tempTable;	    
	}

	/**
	* adds one row to each columns of a table. Any columns which are having formula will
	* then compute its value using the parser.
	*/
	private void addRow(Report report, ColData[] data, ReportTable table, int index) throws Exception
	{					
		Object lastValues[] = null;
		int dataIndex;
		int lastSize = -1;
		
		for (int j = 0; j < report.colInfo.length; j++)
		{
        	//for data base column we get the value from data, for formula 
        	//we have to compute its value for each row.
			String cValue = null;
			Object origValue = null;
			// A mapping of -1 marks a column computed per row instead of read from the query.
			if (report.colInfo[j].getMapping() != -1)
			{
				 origValue = data[report.colInfo[j].getMapping()].getData(index);
			}
			else
			{
				//compute the value for raw data column.
				origValue = report.colInfo[j].getFormulaObj().getValue(table, 
						index, 1, 1, 1, 1, report, null, null);
			}
			
			// Each value updates both the group aggregates and the table footer aggregates before
			// it is stored.
			Aggregation.calculateAggregation(origValue, j, preAggCol, resultCol);
			Aggregation.calculateAggregation(origValue, j, footerAggCol, footerResCol);
			//pass in the column data to the table
			table.getColumn(j).addData(origValue);			
			String formula = report.colInfo[j].getFormula();
							
			if (formula != null)
			{
				int dataType = report.colInfo[j].getDataType();								
				if (parser == null)
				{
					parser = new FormulaParser(table, report);
				}
				
				// The parsed formula result overwrites the value just added at the last row index.
				dataIndex = table.getColumn(j).getDataCount()-1;
				table.getColumn(j).setData(dataIndex, parser.parse(formula, dataType, dataIndex));	
	
			}				
		}
	 
	}
	
	public void writeLinks(boolean bHeader) throws IOException
	{		
		// Links are written only for multi-page export, and never during the page counting pass.
		if (!report.isExportToMultiPages() || checkTotalPageNumber)
			return;
			
		if (report.getHTMLLinksProvider() == null && bHeader)
		{
		    String prevLink = null;
			out.write("\n<CENTER>\n");
			
			out.write("<a href=\"" + getRelativeFileName(originalFileName) + "\">" + "FIRST" + "</a> |\n");
			// Page 2 links back to the original file, and page 1 shows PREV as plain text. NEXT is
			// always a link here and is reduced on the last page afterwards.
			if (currentPageNumber > 2)
				prevLink = getRelativeFileName(getFileName(prefix, currentPageNumber-1, IExportConstants.HTML));
			else if (currentPageNumber == 2)
				prevLink = getRelativeFileName(originalFileName);
			
			if (prevLink != null)
				out.write("<a href=\"" + prevLink + "\">" + "PREV" + "</a> |\n");
			else
				out.write("PREV |\n");
			
			out.write("<a href=\"" + getRelativeFileName(getFileName(prefix, currentPageNumber+1, IExportConstants.HTML)) + "\">" + "NEXT" + "</a> |\n");			
			out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">" + "LAST" + "</a>\n");
			out.write("<br>" + "Page " + currentPageNumber + "\n");
			out.write("</CENTER>\n");
		}
		else if (report.getHTMLLinksProvider() != null)
		{
			HTMLBlock block = report.getHTMLLinksProvider().getLinksForHTML (currentPageNumber, -1, 
																			getRelativeFileName(prefix),
																			true);
			if (block.getText() != null)
			{
				out.write(block.getText());
			}
		}				
	}
}
