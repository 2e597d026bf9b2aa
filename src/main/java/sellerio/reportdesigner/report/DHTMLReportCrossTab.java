/*
 * Exports a cross-tab report as absolutely positioned DHTML, either straight to a stream or, for
 * multi-page exports with a file name, into a buffer that is then post-processed and queued to
 * files. exportDHTML picks the output writer and page height and hands off to the inherited export
 * run; exportDHTMLHelper then writes the page and report sections around each table. For cross-tab
 * tables, writeCrossTabTable reads a transformed query block by block, and addRow folds all rows
 * that share the same row break values into one table row. Both methods share the block cursor
 * recNo, the row count nRow and the oldvalue/newvalue break arrays. Group headers and footers are
 * opened and closed around each change of row break value, and the per-level aggregation vectors
 * are updated along the way.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

/**
 * 
 * export report to DHTML format.	
 */
public class DHTMLReportCrossTab extends DHTMLReport implements IAggregateConstants 
{
	/**
	 * Aggregation inputs and results for the table footer. They are filled by writeReportTable
	 * before the cross tab is written and set back to null afterwards, so addRow feeds footer
	 * totals only during that window.
	 */
	private Vector footerAggCol;
	private Vector footerResCol;
	/**
	 * One aggregation vector per data header level, indexed by the number of group levels open at
	 * the time.
	 */
	private Vector[] preAggCol;
	private Vector[] resultCol;

	private ColDataBuffer colDataBuffer;
	
	/**
	 * Table for the current row group. It is replaced by a fresh copy from createTable each time a
	 * group closes, so its columns only ever hold that group's rows.
	 */
	private ReportTable stbl = null;
	/**
	 * Row index inside the current data block. It is shared with addRow, which advances it past
	 * every row it consumes.
	 */
	private int recNo = 0;	
	
	private int numBreakCol = 0;
	private int nRow = 0;
	
	/**
	 * Row break values of the previous and current row, sized numBreakCol - 1.
	 */
	Object[] oldvalue = null;
	Object[] newvalue = null;
	
	/**
	 * Aggregation code of the aggregated column, used for each row's total cell.
	 */
	private short aggr = -1;

	/**
	 * constructor that specifies a report object
	 */
	public DHTMLReportCrossTab( Report report ) {
		super( report );
	}

	
	public boolean exportDHTML( OutputStream os, String filename ) throws Exception {
		if( filename == null ) {
			// Without a file name, images get a fixed temporary prefix. Multi-page output needs a
			// name to derive page files from, so it is rejected here.
			imageName = "TEMPIMG_";
			if( report.isExportToMultiPages() ) {
				throw new Exception( "In order to export to multiple pages, you have to specify the file name");
			}
		}
		else {
			prefix = Report.getPrefixFileName( filename );
			originalFileName = Report.getFullName( filename, IExportConstants.DHTML );
			lastFileName = Report.getFullName( prefix + "_LAST", IExportConstants.DHTML );
			
			//strip off the extension (.html or whatever)
			imageName = new FileInfo(originalFileName).getAbsolutePath();
			// Example: "/out/sales.html" becomes the image prefix "/out/sales_".
			int index = imageName.lastIndexOf(".");
			if( index >= 0 ) {
				imageName = imageName.substring( 0, index );
			}
			imageName = imageName + "_";
		}
			
		reportUI = new ReportUI( report, IOUtil.getOffScreenGraphics(), false );
		reportGraphics = reportUI.getReportGraphics();
	
		//determine the page height, excluding the margins and the page footer
		pageHeight = report.getPHeight() - topMargin - bottomMargin 
				- (hasNoData(report.getPageFooter() )? 0:resizeSection(reportGraphics, report.getPageFooter(),
								(ReportTable)report.getReportTables().elementAt(report.getReportTables().size()-1) ).getHeightOfElement()) ;

		// Single-page output, or any output without a file name, streams directly. Multi-page
		// output with a name is buffered in a StringWriter so the page text can be rewritten
		// before it is saved.
		if( report.isExportToMultiPages() == false ) {
			out = new PrintWriter( os, true );
		}
		else if( filename == null ) {
			out = new PrintWriter( os, true );
		}
		else {
			out = new StringWriter();
		}
		checkTotalPageNumber = false;
		return exportDHTML();
	}
	
	/**
	 * overide the method in the superclass with cross tab table
	 */
	protected boolean exportDHTMLHelper() throws Exception { 
		String fileName = null;
		
		formatTable();
		
		Vector tables = report.getReportTables();
		if( tables.size() > 0 ) {
			ReportTable tbl = (ReportTable) tables.elementAt( 0 );
			hTable = (ReportTable) tables.elementAt( 0 );
			fTable = (ReportTable) tables.elementAt( tables.size() -1 );
			
			// write header and watermark
			writeHeadTag();
			writeWaterMark( "EspressReport evaluation copy by Sample Software Co." , true );
			
			if( report.isExportToMultiPages() ) {
				writeLinks( true );
			}
			
			// write page header block
			pageHeaderHeight = writeSection( report.getPageHeader(), tbl );		
						
			// write report header block
			ReportSection rh = report.getReportHeader();
			writeSection( rh, tbl );		
			
			//-- write report body.	
			for( int i = 0; i < tables.size(); i++ ) {	
				tbl = (ReportTable) tables.elementAt( i );
				
				initRepeatSection();
				setColumnWrap();
				 
				writeReportTable( tbl );
				resetColumnWrap();
			}
						
			// write report footer block
			writeSection( report.getReportFooter(), tbl );		
			
			// write page footer block
			if( report.isExportToMultiPages() ) {
				elementYPos = pageHeight;
			}
			writeSection( report.getPageFooter(), fTable, false );
		
			if( report.isExportToMultiPages() ) {
				writeLinks( false );
			}
			
			// write watermark and tail
			writeWaterMark( "Please contact sales@vendor.example for purchasing information" , false );
			
            // This branch only runs for buffered multi-page output, where out is the StringWriter,
            // so toString returns the page written so far.
            if( originalFileName != null  && report.isExportToMultiPages() ) {				
				writeTailTag();

				byte[] bb = out.toString().getBytes();
				// This is the final page, so its NEXT link, which writeLinks emits as
				// "...>NEXT</a> |", is reduced to plain text. On a single-page export the LAST
				// link is also reduced.
				bb=DHTMLReport.replace( bb, ">NEXT</a> |", "NEXT |" );
				if( currentPageNumber <= 1 ) { 
					bb=DHTMLReport.replace( bb, ">LAST</a>", "LAST" );
				}
				
				try {
					// For multi-page exports the final page is saved under the _LAST name, and the
					// numbered slot for this page gets a zero-delay refresh that redirects to it.
					// Otherwise the content goes to the _FIRST file.
					if( currentPageNumber > 1 ) {
						//a different name for the last page
						String refreshTitle = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL="+getRelativeFileName( lastFileName )+"\"></HEAD></HTML>";			
						
						exportThread.queue( bb, lastFileName );	
						
						//refresh
						exportThread.queue( refreshTitle.getBytes(), getFileName( prefix, currentPageNumber, IExportConstants.DHTML) );
					}
					else {
						new WriteDataFile().output( bb, Report.getFullName(prefix +"_FIRST", IExportConstants.DHTML) );
					}
				}
				catch ( Exception  e ) { 
					// The writer is closed before the failure is rethrown, so a failed save does
					// not leave it open.
					out.close();
					throw e;
				}
					
				out.flush();
				out.close();				
            }
            else {
                writeTailTag();
            	out.flush();
            	out.close();
            }		
							
			return true ;
		}
		else {
			throw new Exception( "The report does not contain any table. Please check and try again later." );
		}
	}
	
	/**
	 * overide the method in the superclass
	 */
	protected void formatTable() throws Exception {
		// When checkVisibility is off the inherited table formatting is skipped entirely.
		if( checkVisibility ) {
			super.formatTable();
		}
	}
	
	/**
	 * overide the method in the superclass
	 */
	protected void writeReportTable( ReportTable table ) throws Exception {
		if( checkVisibility == true ) {
			super.writeReportTable( table ); 
			return;
		}
				
		// Order matters: the footer's aggregate columns must be collected before the cross tab is
		// written, because addRow feeds footerAggCol and footerResCol while it adds rows.
		writeSection( table.getHeader(), table );
		
		if( table.getHeader().isRepeatOnEveryPage() ) {
			addRepeatSection( table.getHeader(), table );
		}
		footerAggCol = new Vector();
		footerResCol = new Vector();
		
		Aggregation.getAggrColumn( table.getFooter(), table, footerAggCol, footerResCol );
	
		writeCrossTabTable( (CrossTabTable)table );
				
		writeSection( table.getFooter(), table, footerAggCol, footerResCol );
		
		footerAggCol = null;
		footerResCol = null;
		
		if( table.getHeader().isRepeatOnEveryPage() ) {
			removeRepeatSection();
		}
	}
	
	/**
	 * reads the transformed cross tab query block by block and writes the
	 * data sections, closing and reopening the groups on each row break change
	 */
	private void writeCrossTabTable( CrossTabTable ctable ) throws Exception
	{
		if( ctable == null || ctable.mData == null )
		{
			return;
		}
		if( true )
		{
		
			Report report = ctable.mData.report;
		
			numBreakCol = report.breakColInfo.length;		
		
			int numCol = report.colInfo.length;
			ColInfo[] colInfo = report.colInfo;
		
			// If several columns are aggregated, the last one found sets aggr.
			aggr = -1;
			for( int k = 0; k < numCol; k++ )
			{
				if( colInfo[k] != null )
				{
					if( colInfo[k].isAggregatedColumn() )
					{
						aggr = colInfo[k].getAggregation();
					}
				}
			}
			if( aggr == -1 )
			{
				throw new Exception( "No Column Break Value Aggregation is given" );
			}
			   
			int nRead = 0;
			nRow = 0;
			
			int bSize = Report.getInputDataBlockSize();
		
			DBInfoBasic dbInfo = report.dbInfo;
			
			String inQuery = dbInfo.getQuery();
			// The cross tab is read from a transformed query, not the report's own query, over a
			// separate connection built with the same driver and credentials. The buffer starts
			// loading from row 0 in blocks of bSize rows.
			String outQuery = TransformQuery.transformCrossTab( inQuery, report.colInfo );
			
			ColData[] crossTabData = null;
			DBInfoBasic innerCrossTabDB = new DBInfoBasic( dbInfo.getURLString(),
					                dbInfo.getDriverName(), dbInfo.getUserID(), dbInfo.getPassword(),
									outQuery );
			colDataBuffer = new ColDataBuffer( innerCrossTabDB, nRead, bSize );
			colDataBuffer.start();
		
			stbl = createTable( ctable );
		
			//number of data headers currently open
			int hSize = 0;
		
			preAggCol = new Vector[ctable.dataHeader.length];
			resultCol = new Vector[ctable.dataHeader.length];
			// All data header levels are opened up front. hSize counts the open levels, and each
			// level gets its own aggregation vectors taken from the matching data footer.
			for( int j = 0; j < ctable.dataHeader.length; j++ )
			{
				writeSection( ctable.dataHeader[j], stbl );
		
				if( ctable.dataHeader[j].isRepeatOnEveryPage() )
				{
					addRepeatSection( ctable.dataHeader[j], stbl );
				}
		
				preAggCol[j] = new Vector();
				resultCol[j] = new Vector();

				Aggregation.getAggrColumn( ctable.dataFooter[j], stbl, preAggCol[j], resultCol[j] );		
				
				hSize++;
			}
		
			// The final break column is excluded from these arrays, so only the row break levels
			// are compared.
			oldvalue = new Object[ numBreakCol - 1 ];
			newvalue = new Object[ numBreakCol - 1 ];
			
			boolean firstRead = false;
		
			recNo = 0;		
		
			while( true )
			{
				// Busy-waits until the buffer has loaded the block that starts at row nRead.
				if( !colDataBuffer.isDataReady( nRead ) ) continue;

				ColData[] data = colDataBuffer.getData( nRead );
			
				colDataBuffer.clearDataBuffer( nRead );
			
				nRow = data[0].getSize();

				nRead += nRow;
				recNo = 0;
			
				// The first block with rows seeds both break arrays from row 0, so the first row
				// never counts as a group change.
				if( !firstRead && nRow > 0 )
				{
					for( int k = 0; k < numBreakCol - 1; k++ )
					{
						int indx = report.breakColInfo[k].getMapping();
				
						oldvalue[k] = data[indx].getData(0);
						newvalue[k] = data[indx].getData(0);
					}
			
					addRow( report, data, stbl );
					firstRead = true;
				}
			
  			  if( recNo <= nRow )
  			  {
				for( ; recNo < nRow; )
				{
					// read the row break values of the current row
					for( int k = 0; k < numBreakCol - 1; k++)
					{
						int indx = report.breakColInfo[k].getMapping();
				
						newvalue[k] = data[indx].getData( recNo );
					}

					// check if swap is required
					for( int k = 0; k < numBreakCol - 1; k++)
					{
						int indx = report.breakColInfo[k].getMapping();
						
						// The inner check runs only when some row break value differs. The first
						// level k that changed closes footers from the innermost level down to k
						// and reopens headers from k inward. A level that did not change has its
						// cell at this row blanked, so repeated outer values do not show.
						if( !compareRowBreakVal( oldvalue, newvalue ) )
						{
							if( ( (oldvalue[k] != null) || (newvalue[k] != null) ) &&
								( ( oldvalue[k] == null ) || ( newvalue[k] == null ) || 
								( !oldvalue[k].equals(newvalue[k]) ) ) )
							{								
								writeCells( stbl );
				
								// hSize drops once per closed level, so preAggCol[hSize] pairs
								// with footer l. Each level's results are reset to nulls so the
								// next group starts from empty totals.
								for( int l = ctable.dataFooter.length - 1; l >= k; l-- )
								{					
									hSize--;

									writeSection( ctable.dataFooter[l], stbl, preAggCol[hSize], resultCol[hSize] );

									if( ctable.dataHeader[l].isRepeatOnEveryPage() )
									{
										removeRepeatSection();
									}
									resultCol[hSize] = resetResultCol( preAggCol[hSize] );
								}

								// A new table receives the rows of the new group. writeCells above
								// has already emitted the old one.
								stbl = createTable( ctable );
					
								for( int l = k; l < ctable.dataHeader.length; l++ )
								{
									writeSection( ctable.dataHeader[l], stbl );
								
									if( ctable.dataHeader[l].isRepeatOnEveryPage() )
									{
										addRepeatSection( ctable.dataHeader[l], stbl );
									}
									hSize++;
								}
								break;
							}
							else
							{
								data[indx].setData( recNo, "" );
							}
						}
					}
					for( int k = 0; k < numBreakCol - 1; k++)
					{
						oldvalue[k] = newvalue[k];
					}

					addRow( report, data, stbl );
				}
				
				// A full block means more rows may follow, so the next block is read. A short
				// block marks the end of the data.
				if( bSize == nRow ) continue;
  			  }
				
				// End of data: the last group's cells are flushed and every open footer is written
				// from the innermost level outward, with its totals.
				writeCells( stbl );
					
				for( int k = hSize-1; k >= 0; k-- )
				{					
					writeSection( ctable.dataFooter[k], stbl, preAggCol[k], resultCol[k] );

					if( ctable.dataHeader[k].isRepeatOnEveryPage() )
					{
						removeRepeatSection();
					}
				}
				
				
				preAggCol = null;
			    resultCol = null;
			    				
				return;
			}
		
		}

	}

	/**
	 * adds the rows sharing the current row break values as one table row,
	 * spreading the column break values over the break columns
	 */
	private void addRow( Report report, ColData[] data, ReportTable stable ) throws Exception
	{
		boolean firstRow = true;
		
		Vector colBreakIndx = new Vector();
		Object[] colBreakVal = null;
		int colBreak = -1;
		
		Vector colBreakValVector = new Vector();
		boolean isRowBreakVal = false;
		int aggStartIndex = -1;
						
		// Consumes rows while the row break values stay equal to oldvalue, reading newvalue for
		// each next row. It stops at the first row of a new group or at the end of the block,
		// leaving recNo on the first unconsumed row.
		do
		{						
			Object colBreakData = getCurrentValue( report, data );
			isRowBreakVal = compareRowBreakVal( oldvalue, newvalue ) ; 
			if( isRowBreakVal )
			{
				// The row total goes into the table's last column, at index aggStartIndex - 1.
				aggStartIndex = stable.getColumnCount();
				for( int k = 0; k < report.colInfo.length; k++ )
				{
					ReportColumn stc = null;
				
					ColInfo ci = report.colInfo[k];
					
					int index = ci.getMapping();
				
					Object val = data[index].getData( recNo );
					
					if( ci.isColumnBreak() || ci.isColumnBreakValue() )
					{
						if( ci.isColumnBreak() )
						{
							colBreak = k;
							// The field names of the column break column give the list of column
							// break values, one report column each, placed after index k.
							colBreakVal = report.colData[report.colInfo[k].getMapping()].getFieldName();
						
							{					
								Aggregation.calculateAggregation( val, k, preAggCol, resultCol );
								Aggregation.calculateAggregation( val, k, footerAggCol, footerResCol );
							}
							
							// Example: for break values {A,B,C}, a row with value C puts its cell
							// value into column k+2 and records index 2.
							for( int l = 0; l < colBreakVal.length; l++ )
							{
								if( val == null ? colBreakVal[l] == null : val.equals( colBreakVal[l] ) )
								{
									Aggregation.calculateAggregation( colBreakData, k+l, preAggCol, resultCol );
									Aggregation.calculateAggregation( colBreakData, k+l, footerAggCol, footerResCol );

									stc = stable.getColumn(k+l);
									stc.addData( colBreakData );
									
									colBreakValVector.addElement( colBreakData );
									colBreakIndx.addElement( new Integer( l ) );
								}					
							}
						}
						else if ( ci.isColumnBreakValue() )
						{
							{					
								Aggregation.calculateAggregation( colBreakData, aggStartIndex-1, preAggCol, resultCol );
								Aggregation.calculateAggregation( colBreakData, aggStartIndex-1, footerAggCol, footerResCol );
							}
						}
					}
					else
					{
						{
							Aggregation.calculateAggregation( val, k, preAggCol, resultCol );
							Aggregation.calculateAggregation( val, k, footerAggCol, footerResCol );
						}
						// Ordinary columns take their value only from the first row of the group.
						// Later rows of the same group only feed the aggregates.
						if( firstRow )
						{
							stc = stable.getColumn(k);
							stc.addData( val );
						}
					}
				}

				if( firstRow ) firstRow = false;
				recNo++;
				
				
				if( recNo < nRow )
				{
					newvalue = getCurrentRowBreakVal( report, data );
				}
			}
		}
		while( isRowBreakVal && recNo < nRow );
		
		// The row total aggregates the collected cell values with aggr. With COUNT the cell values
		// are summed rather than counted.
		if( aggr != COUNT )
		{
			stable.getColumn(aggStartIndex-1).addData( Aggregation.getComputedValue( aggr, colBreakValVector.toArray() ) );
		}
		else
		{
			stable.getColumn(aggStartIndex-1).addData( Aggregation.getComputedValue( SUM, colBreakValVector.toArray() ) );
		}
		
		// Each column break value that got no cell in this row receives null, so every break
		// column gets exactly one entry per row. In the {A,B,C} example with only A and C seen,
		// column k+1 gets null.
		for( int k = 0; k < colBreakVal.length; k++ )
		{
			boolean isMatch = true;
			for( int l = 0; l < colBreakIndx.size(); l++ )
			{
				if( k == ((Integer)colBreakIndx.elementAt(l)).intValue() )
				{
					isMatch = false;
					break;
				}
			}
			
			if( isMatch )
			{
				stable.getColumn(colBreak+k).addData( null );
			}
		}
	}
	
	/**
	 * Returns a results vector of nulls the same size as the given input vector, which clears a
	 * level's totals before its next group.
	 */
	private Vector resetResultCol( Vector sAggCol ) 
	{
		Vector nResCol = new Vector();

		for( int k = 0; k < sAggCol.size(); k++ )
		{
			nResCol.addElement( null );
		}

		return nResCol;
	}
	
	/**
	 * Builds an empty table from the cross tab's settings, with one column built from each of its
	 * columns, to hold the rows of a single group.
	 */
	private ReportTable createTable( ReportTable stable )
	{
		ReportTable ntable = new ReportTable( stable );

		int nCol = stable.getColumnCount();

		for( int k = 0; k < nCol; k++ )
		{
			ReportColumn col = stable.getColumn( k );
			ReportColumn ncol = new ReportColumn( col );
			ntable.addColumn( ncol );
		}

		return ntable;
	}
		
	/**
	 * Collects the row break column values at recNo in colInfo order, filling the first
	 * numBreakCol - 1 slots.
	 */
	private Object[] getCurrentRowBreakVal( Report report, ColData[] data ) 
	{
		Object[] rowBreakData = new Object[ numBreakCol - 1 ];
		
		int cnt = 0;
		for( int k = 0; k < report.colInfo.length; k++ )
		{
			ColInfo ci = report.colInfo[k];
				
			if( ci.isRowBreak() )
			{
				int index = ci.getMapping();				
				Object val = data[index].getData( recNo );
				
				rowBreakData[cnt++] = val;				
			}			
		}
		
		return rowBreakData;
	}
	
	/**
	 * Returns the cell value at recNo of the last column marked as column break value, or null if
	 * no column is marked that way.
	 */
	private Object getCurrentValue( Report report, ColData[] data )
	{
		Object val = null;
		
		for( int k = 0; k < report.colInfo.length; k++ )
		{
			ColInfo ci = report.colInfo[k];
				
			if( ci.isColumnBreakValue() )
			{
				int index = ci.getMapping();				
				
				val = data[index].getData( recNo );				
			}
		}
		
		return val;
	}
	
	
	/**
	 * True only when every row break value is unchanged.
	 */
	private boolean compareRowBreakVal( Object[] oval, Object[] nval )
	{
		for( int k = 0; k < numBreakCol - 1; k++ )
		{
			// Values are compared with null-aware equality, so two nulls count as unchanged.
			if( !(nval[k] == null ? oval[k] == null : nval[k].equals(oval[k])) )
			{
				return false;
			}
		}
		return true;
	}
	
	public void writeLinks( boolean isHead ) throws IOException
	{		
		// Nothing is written while the total page count is being determined.
		if( checkTotalPageNumber == true ) return;
		
		// Without a links provider, only the head gets a default bar 50px high, placed just above
		// the current position and clamped at 0. No bar is written at the foot in this case.
		if( report.getHTMLLinksProvider() == null && isHead )
		{
			linksHeight = 50;
			int top = getY( null ) - 50;
				
			if( top < 0 ) top = 0;
			
			out.write("<DIV ID=\"DivName"+(divnameCount)+"\" STYLE=\"position:absolute; width:100%; height:50px; "
					+ "left:0px; top:"+top+"px; "
			  	 	+ "color:#000000; "
			  		+ "font-family:Dialog; font-size:14px; font-style:normal; "
			  		+ "text-align:CENTER;\" >") ;
						
			out.write( "<a href=\""+getRelativeFileName(originalFileName)+"\">FIRST</a> |\n" );
			
			String pstr = null; 
			
			
			// PREV points to the previous numbered page from page 3 on, and to the original file
			// on page 2. On page 1 it is plain text.
			if( currentPageNumber > 2 ) {  
				
				pstr = getRelativeFileName( DHTMLReport.getFileName( prefix, currentPageNumber-1, IExportConstants.DHTML ));
			}
			else if( currentPageNumber == 2 ) {
				pstr = getRelativeFileName( originalFileName );
			}
			if( pstr != null ) {
				out.write( "<a href=\""+pstr+"\">PREV</a> |\n" );
			}
			else {
				out.write( "PREV |\n" );
			}
							
			out.write( "<a href=\""+getRelativeFileName( DHTMLReport.getFileName(prefix, currentPageNumber+1, IExportConstants.DHTML)) +"\">NEXT</a> |\n" );			
			out.write( " <a href=\""+getRelativeFileName( lastFileName )+"\">LAST</a>\n" );

			out.write( "<br>Page "+currentPageNumber +"\n");
					
			out.write( "</DIV>\n");
			// The DIV counter is bumped after each block so that every DIV ID on the page stays
			// distinct.
			divnameCount++;
		}
		else if( report.getHTMLLinksProvider() != null )
		{
			HTMLBlock block = report.getHTMLLinksProvider().getLinksForDHTML( currentPageNumber, -1, getRelativeFileName(prefix), isHead);
			int top = 0;
			int height = block.getHeight();
			// A negative height from the provider is treated as 0. Head blocks sit above the
			// current position and foot blocks start at it.
			if( height < 0 ) height = 0;
			
			if( isHead )
			{
				linksHeight = height;
				top = getY( null ) - height;
			}
			else
			{
				top = getY( null );
			}
			
			if( top < 0 ) top = 0;
			

			out.write("<DIV ID=\"DivName"+(divnameCount)+"\" STYLE=\"position:absolute; width:100%; height:"+height+"px; "
					+ "left:0px; top:"+top +"px;\" >") ;
			
			if( block.getText() != null ) out.write( block.getText() );
			
			out.write( "</DIV>\n");
			
			divnameCount++;
		}
	}	

}
