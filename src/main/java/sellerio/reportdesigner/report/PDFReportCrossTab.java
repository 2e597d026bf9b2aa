/*
 * Renders a cross-tab table to PDF by reading a transformed query in blocks and pivoting its
 * records into rows. addRow folds consecutive records that share the same row-break values into
 * one table row. It places each column-break value under the column whose heading matches it and
 * puts an aggregate in the last column. writeCrossTabTable compares row-break values between
 * records. When a level changes, it writes the current table segment, closes the footers from that
 * level inward and reopens the matching headers. The fields recNo, nRow, oldvalue and newvalue are
 * a shared cursor between writeCrossTabTable and addRow, which advances recNo.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import com.lowagie.text.DocumentException;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

public class PDFReportCrossTab extends PDFReport
{


	private  FormulaParser parser;
	private Vector footerAggCol;
	private Vector footerResCol;
	private Vector[] preAggCol;
	private Vector[] resultCol;
	private ColDataBuffer colDataBuffer;

	/**
	 * This is the table segment that currently receives rows; it is replaced with a fresh copy at
	 * every group change.
	 */
	private ReportTable stbl = null;
	/**
	 * Index of the next record within the current block; addRow advances it.
	 */
	private int recNo  = 0;
	private int numBreakCol = 0;
	private int nRow = 0;
	/**
	 * Row-break values of the previous and the current record, with numBreakCol-1 entries each.
	 */
	Object[] oldvalue = null;
	Object[] newvalue = null;

	/**
	 * Aggregation type of the last aggregated column; it stays -1 until writeCrossTabTable finds
	 * one.
	 */
	private short aggr = -1;

   public PDFReportCrossTab(Report report) throws IOException,
                                                            DocumentException, Exception{
   super(report);
  }

/**
	this method is used in export method, which is responsible for writing PDF data into OutputStream
	@param out   OutputStream to write into
*/
   	public void exportPDF(OutputStream out, String fontsDefined, String fontNames, String fontEncodings, int fontStyle) throws Exception
	{
		reportUI=new ReportUI(report,IOUtil.getOffScreenGraphics(),false);
		totalSections = reportUI.getTotalSections();
		reportGraphics = reportUI.getReportGraphics();
		//---------------------------------------------------------------
	        //Calculate page height
        	//---------------------------------------------------------
	        pageHeight=report.getPageHeightToPoints() - topMargin - bottomMargin - ( hasNoData(report.getPageFooter())?0:resizeSection(reportGraphics,report.getPageFooter(),(ReportTable)report.getReportTables().elementAt(report.getReportTables().size()-1)).getHeightToPoints());

		checkTotalPageNumber = false;
		exportPDF(out, fontNames, fontEncodings,fontStyle);

		out.flush();out.close();
	}


	void formatTable() throws Exception
    	{
    	}


	protected void writeReportTable(ReportTable table)throws Exception
	{
		writeSection(table.getHeader(),table);
		if(table.getHeader().isRepeatOnEveryPage())
		{
			addRepeatSection(table.getHeader(),table);
		}
		//--------------------------
		//End Header
		//--------------------------

		//-----------------------------
		//Footer handling
		footerAggCol=new Vector();
		footerResCol=new Vector();
		Aggregation.getAggrColumn(table.getFooter(),table,footerAggCol,footerResCol);

		// The footer aggregation vectors are filled inside addRow while the cross tab is written.
		writeCrossTabTable((CrossTabTable)table);

		writeSection(table.getFooter(),table,footerAggCol,footerResCol);
		footerAggCol=null;
		footerResCol=null;


		if(table.getHeader().isRepeatOnEveryPage())
			removeRepeatSection();

	}


	private void writeCrossTabTable(CrossTabTable table) throws Exception
	{

		if(table == null )
			return;
		if(table.mData == null)
			return;
		Report report = table.mData.report;
		numBreakCol = report.breakColInfo.length;
		int numCol = report.colInfo.length;
		ColInfo[] colInfo = report.colInfo;
		// When several columns are aggregated, the last one in colInfo order wins; having none is
		// an error.
		aggr = -1;
		for(int d = 0;d<numCol;d++)
		{
			if(colInfo[d] != null)
			{
				if(colInfo[d].isAggregatedColumn())
				{	aggr = colInfo[d].getAggregation();
				}
			}
		}

		if(aggr == -1)
		{
			throw new Exception("No Column Break Value Aggregation is given");
		}


		nRow = 0;

		int startRecNo = 0;
		int blockSize = Report.getInputDataBlockSize();
        	DBInfoBasic dbInfo = report.dbInfo;
        	String query = dbInfo.getQuery();
		// The rows are read through a transformed query that uses the same connection details, not
		// through the report's own query.
		String newQuery = TransformQuery.transformCrossTab(query,report.colInfo);


		// Create a new DBInfo object with the transformed query
		DBInfoBasic newDBInfo = null;
		Object process = null;
		newDBInfo  = new DBInfoBasic(dbInfo.getURLString(),
                                dbInfo.getDriverName(),
                                dbInfo.getUserID(),
                                dbInfo.getPassword(),
                                newQuery);

                colDataBuffer = new ColDataBuffer(newDBInfo, startRecNo,blockSize);
                colDataBuffer.start();


			// Every data header is opened before any row is read, each with a pair of aggregation
			// vectors taken from its matching data footer; afterwards level equals the number of
			// headers.
			stbl = createTable(table);
			int level = 0;
        		preAggCol=new Vector[table.dataHeader.length];
	         	resultCol=new Vector[table.dataHeader.length];
		         	for(int h=0;h<table.dataHeader.length;h++)
		         	{
		         		writeSection(table.dataHeader[h],stbl);
		         		if(table.dataHeader[h].isRepeatOnEveryPage())
					{
						addRepeatSection(table.dataHeader[h],stbl);
					}

					preAggCol[h] = new Vector();
					resultCol[h] = new Vector();
					Aggregation.getAggrColumn(table.dataFooter[h],stbl,(preAggCol[h]),(resultCol[h]));
					level++;

		         	}
		 oldvalue =  new Object[numBreakCol-1];
	         newvalue =  new Object[numBreakCol-1];

       	int firstRecord = 0;
       	recNo =0;

       	while(true)
       	{
       		// If the block is not ready yet, the loop simply repeats until it is.
       		if(colDataBuffer.isDataReady(startRecNo))
       		{
       			ColData[] colDataList = colDataBuffer.getData(startRecNo);
       			colDataBuffer.clearDataBuffer(startRecNo);

			// The size of the first column is taken as the block's row count; startRecNo moves to
			// the next block and recNo restarts at 0.
			nRow = ((colDataList[0]).getSize());
			startRecNo = startRecNo + nRow;
			recNo = 0;
			// On the first block, the old and new break values are both taken from row 0, so
			// addRow consumes the first group of records without causing a group change.
			if(firstRecord == 0)
			{
				for(int f = 0;f<(numBreakCol-1);f++)
				{
					int map = -1;
					map = report.breakColInfo[f].getMapping();
					oldvalue[f] = (colDataList[map]).getData(0);
					newvalue[f] = (colDataList[map]).getData(0);
				}
				addRow(report,colDataList,stbl);
				firstRecord = 1;
			}
			if(recNo >nRow)
				break;


			while(recNo < nRow)
			{
				int map = -1;
				//check if write cells
				for(int f = 0;f<(numBreakCol-1);f++)
				{
					map = report.breakColInfo[f].getMapping();
					newvalue[f] = (colDataList[map]).getData(recNo);
				}

				for(int f = 0;f<(numBreakCol-1);f++)
				{

					map = report.breakColInfo[f].getMapping();
					// A level counts as changed only when the values differ somewhere and also
					// differ at level f. Otherwise the value at f is set to an empty string, which
					// addRow then adds in place of the repeated value. For example, old (X,1) and
					// new (X,2) blank X at f=0 and break at f=1.
					if (compareRowBreakVal(oldvalue,newvalue) == false)
					{
						if (!((oldvalue[f] == null) && (newvalue[f] == null))
						&& ((oldvalue[f] == null) ||( newvalue[f] == null) || (!(oldvalue[f].equals(newvalue[f]))))){
							// The finished segment is flushed first. Footers then close from the
							// innermost level down to f, each using its own level's vectors, which
							// are then reset to nulls for the next group.
							writeCells(stbl);
							for(int o = table.dataFooter.length-1;f<=o;o--)
							{

								level --;
								writeSection(table.dataFooter[o],stbl,preAggCol[level],resultCol[level]);
								if(table.dataHeader[o].isRepeatOnEveryPage())
								{

									removeRepeatSection();
								}
								resultCol[level] = resetResultCol(preAggCol[level]);
							}

							// A new segment is opened and the headers from level f inward are
							// rewritten, which restores level; the loop stops at the first changed
							// level.
							stbl = createTable(table);

							for(int o=f;o<table.dataHeader.length;o++)
							{

				         			writeSection(table.dataHeader[o],stbl);
				         			if(table.dataHeader[o].isRepeatOnEveryPage())
								{
									addRepeatSection(table.dataHeader[o],stbl);
								}
					                	level++;
							}
							break;
						}
						else
						{
							(colDataList[map]).setData(recNo,"");

						}
					}
				}
				// The new values become the baseline, and addRow then consumes every following
				// record that has the same values.
				for(int f = 0;f<(numBreakCol-1);f++)
				{
					oldvalue[f] = newvalue[f];
				}


				addRow(report,colDataList,stbl);


		}
			// A block shorter than blockSize is the last one.
			if(blockSize != nRow)
				break;
		}
	}

		// Once the data ends, the open segment is flushed before the remaining footers are
		// written.
		writeCells(stbl);
		// Closing footers are written innermost first, with their aggregation vectors.
		for(int o = (level-1);o>=0;o--)
		{
			writeSection(table.dataFooter[o],stbl,preAggCol[o],resultCol[o]);
			if(table.dataHeader[o].isRepeatOnEveryPage())
				removeRepeatSection();

		}
		preAggCol = null ;
		resultCol = null;
		return;
	}

	/**
	 * Folds consecutive records that start at recNo and have equal row-break values into one row
	 * of table. It advances recNo until the values change or the block ends.
	 */
	private void addRow(Report report, ColData[] datas, ReportTable table)throws Exception{

	boolean firstRecord = true;
	Vector cbVector = new Vector();
	Object[] colBreakValues = null;
	int colBreakPos = -1;
	Vector dataColumns = new Vector();
	Object value,current_value ;
	int lastColumnPos = -1;

	// consume records while the row break values stay the same
	while(true){
			// value is the current record's value from the last column in colInfo that is marked
			// as a column-break value.
			value = getCurrentValue(report,datas);
		if(compareRowBreakVal(oldvalue,newvalue) == false)
			break;

		// The last column of the table receives the row's aggregate after the loop.
		lastColumnPos = table.getColumnCount();
		for(int b=0;b<report.colInfo.length;b++){
			ColInfo cInfo = report.colInfo[b];
                	current_value = datas[cInfo.getMapping()].getData(recNo);
			if(cInfo.isColumnBreak() || cInfo.isColumnBreakValue()){
				// colBreakValues are the column headings; the value goes into the column offset
				// from b by the matching heading. For example, headings {Q1,Q2,Q3} with a record
				// whose break value is Q3 put the value in column b+2.
				if(cInfo.isColumnBreak()){
					colBreakPos = b;
					colBreakValues = (report.colData[
									(report.colInfo[b]).getMapping()
								       ]).getFieldName();

					Aggregation.calculateAggregation(current_value,b,preAggCol,resultCol);
					Aggregation.calculateAggregation(current_value,b,footerAggCol,footerResCol);

					for(int d = 0; d<colBreakValues.length;d++){
						if(current_value == null ? colBreakValues[d] == null : current_value.equals(colBreakValues[d])){
							Aggregation.calculateAggregation(value,b+d,preAggCol,resultCol);
							Aggregation.calculateAggregation(value,b+d,footerAggCol,footerResCol);
							(table.getColumn(b+d)).addData(value);
							cbVector.addElement(value);
							dataColumns.addElement(new Integer(d));
						}
                    			}
				}
				else{
					Aggregation.calculateAggregation(value,lastColumnPos-1,(preAggCol),(resultCol));
					Aggregation.calculateAggregation(value,lastColumnPos-1,(footerAggCol),(footerResCol));
				}
			}
			else{
                        	//For Aggregated Columns
                        	Aggregation.calculateAggregation(current_value,(b),(preAggCol),(resultCol));
                        	Aggregation.calculateAggregation(current_value,(b),(footerAggCol),(footerResCol));

				// Other columns take only the first record's value; row-break columns hold the
				// same value across the whole row.
				if(firstRecord)
                                	(table.getColumn(b)).addData(current_value);


			}



		}

		if(firstRecord)
			firstRecord = false;
		recNo = recNo + 1;

		if(recNo < nRow){
        		newvalue = getCurrentRowBreakVal(report,datas);
        	}
	 	if(recNo >= nRow)
                	break;



	}

                //Aggregate & Add to Last Column Only
		if(aggr != IAggregateConstants.COUNT)
			(table.getColumn(lastColumnPos-1)).addData(Aggregation.getComputedValue(aggr,cbVector.toArray()));
		else
			(table.getColumn(lastColumnPos-1)).addData(Aggregation.getComputedValue(IAggregateConstants.SUM,cbVector.toArray()));

		// fill the column break columns that got no value with null
		boolean check1 = true;
                // For example, headings {Q1,Q2,Q3} with values only under Q1 and Q3 add null to
                // column colBreakPos+1, so every column keeps the same length.
                for(int n =0;n<colBreakValues.length;n++){
                       	check1 = true;
                        for(int l=0;l<dataColumns.size();l++){
                               if(n == ((Integer)dataColumns.elementAt(l)).intValue()){
                                       check1 = false;
				}
		}

                        if(check1 == true){
				(table.getColumn(colBreakPos+n)).addData(null);
			}
    		}
}



	/**
	 * Returns a vector of nulls the same size as vec, used to clear a level's results after its
	 * footer is written.
	 */
	private Vector resetResultCol(Vector vec)
	{
		Vector newvec = new Vector();
		for(int u=0;u<vec.size();u++)
		{
			newvec.addElement(null);
		}
		return newvec;
	}


	/**
	 * Builds a segment from the table's settings plus a copy of each of its columns, made with the
	 * copy constructors.
	 */
	private ReportTable createTable(ReportTable table)
	{
		ReportTable tabl = new ReportTable(table);
		int o = table.getColumnCount();
		for(int l =0;l<o;l++)
		{
			Object bright = new ReportColumn(table.getColumn(l));
			tabl.addColumn((ReportColumn)bright);
		}
		return tabl;
	}

	/**
	 * Collects the values at recNo of the row-break columns in colInfo order; there must be
	 * exactly numBreakCol-1 such columns to fill the array.
	 */
	private Object[] getCurrentRowBreakVal(Report report,ColData[] colDatas){
        	Object[] cvalue = new Object[numBreakCol-1];
        	Object val ;

        	for(int b=0,n=0;b<report.colInfo.length;b++){
        		ColInfo cInfo = report.colInfo[b];
			if(cInfo.isRowBreak()){
                		val = colDatas[cInfo.getMapping()].getData(recNo);
                		cvalue[n] = val;
                		n++;
			}
		}
		return cvalue;
	}

	/**
	 * Returns null when no column is marked as a column-break value.
	 */
	private Object getCurrentValue(Report report,ColData[] colDatas){
	Object value = null;
		for(int u=0 ;u<report.colInfo.length ;u++ ){
		ColInfo cinfo = report.colInfo[u];
			if(cinfo.isColumnBreakValue()){
				value = colDatas[cinfo.getMapping()].getData(recNo);
				}
		}
	return value;
	}


	/**
	 * With a numBreakCol of 1, nothing is compared and the result is true.
	 */
	private boolean compareRowBreakVal(Object[] old_value ,Object[] cur_value){
	boolean flag = true;
		for(int l =0;l<(numBreakCol-1);l++){
			// Returns true only if all positions are equal. Two nulls count as equal.
			if(old_value[l] == null ? cur_value[l] != null : !old_value[l].equals(cur_value[l])){
				flag = false;
				break;
			}
		}
	return flag;
	}
}
