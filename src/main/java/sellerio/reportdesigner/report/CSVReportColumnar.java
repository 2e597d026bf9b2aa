/*
 * Writes table data in blocks read from a background ColDataBuffer instead of from tables
 * formatted up front. For each block, formatTable loads the mapped columns and evaluates formula
 * columns. writeCells then prints the rows and feeds each value into the footer aggregations that
 * writeTable prepared, so the footer written afterwards reflects every block.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class CSVReportColumnar extends CSVReport
{
    private FormulaParser parser;
	private Vector  footerAggCol;
	private Vector  footerResCol;
	private ColDataBuffer colDataBuffer;

    public CSVReportColumnar(Report report)
    {
        super(report);
    }
    
    /**
     * Does nothing, since data is loaded and formatted per block in writeCells rather than once
     * for the whole report.
     */
    void formatTable() throws Exception
    { }
    
    protected void writeTable(ReportTable reportTable) throws Exception
    { 
        writeSection(reportTable.getHeader(), reportTable );
        // The aggregation vectors are built from the footer before any row is written, filled
        // while rows are printed, passed to the four-argument writeSection and then released.
        footerAggCol = new Vector();
        footerResCol = new Vector();
		Aggregation.getAggrColumn(reportTable.getFooter(),reportTable,footerAggCol,footerResCol);
        writeCells(reportTable);
        writeSection(reportTable.getFooter(), reportTable,footerAggCol,footerResCol );
		footerAggCol = null;
		footerResCol = null;
        out.println();
    }
    
    /**
     * Spins until the block starting at startRow is ready, takes it and clears its slot in the
     * buffer. Each column with a non-negative mapping gets that buffer column's data. Columns with
     * a formula then get one computed value per row, using one parser shared by all formula
     * columns.
     */
    void formatTable( ReportTable reportTable, int startRow, int noRows ) throws Exception
   {
        // wait until the buffer thread has loaded the block
        while( !colDataBuffer.isDataReady(startRow) )
        {}
        ColData colData[] = colDataBuffer.getData(startRow);
        colDataBuffer.clearDataBuffer(startRow);
		for( int i =0; i< report.colInfo.length; i++)
		{
			int t = report.colInfo[i].getMapping();
			if( t < 0)
			continue;
			reportTable.getColumn(i).setData(colData[t].getData());
	    }
		FormulaParser parser = null;
		for( int i=0; i< report.colInfo.length;i++)
		{
			String formula = report.colInfo[i].getFormula();
			if( formula == null)
			continue;
			int dataType = report.colInfo[i].getDataType();
			if( parser == null )
			{
				parser = new FormulaParser(reportTable, report);		
			}
			// Sized to the rows of the block just loaded, so formula results line up with the
			// loaded data.
			Object  formulaColumn[]	= new Object[reportTable.getRowCount()];
			for( int r=0; r< formulaColumn.length; r++)
			{
				formulaColumn[r] = parser.parse( formula, dataType,r);
			}
		    reportTable.getColumn(i).setData(formulaColumn);
		}
   }
   
   protected void writeCells(ReportTable reportTable) throws Exception
   {
       if( !reportTable.isVisible() )
       return;
       
	   // Blocks are read until one holds fewer rows than the block size; e.g. with a block size of
	   // 100 and 250 rows, blocks of 100, 100 and 50 are written, and the short third block ends
	   // the loop.
	   int startRow = 0;
	   int rowCount = 0;
	   int readData = Report.getInputDataBlockSize();  
	   
	   int rowNo=0;
	   colDataBuffer = new ColDataBuffer(report.dbInfo, startRow, readData );
       colDataBuffer.start();

       // read and write block by block until a block comes back short
       do
       {
           formatTable( reportTable, startRow, readData );
           int tmpRowCount = reportTable.getRowCount();         
		   ReportColumn[] reportColumn = reportTable.getSortedVisibleColumns();
           startRow+=tmpRowCount;
           for( int i=0; i< tmpRowCount; i++ )
          {
               for (int j = 0; j < reportColumn.length; j++)
              {
                   out.print(getText(reportTable.formatCell(reportColumn[j],i, report), reportTable ) + 
                                        getSeparator(j, reportColumn.length));
                   // Row index i is local to the current block; each raw value is added to the
                   // aggregation for visible column j.
                   Aggregation.calculateAggregation(reportColumn[j].getData(i), j, footerAggCol, footerResCol);
               }
               rowCount+=1;
          }
           
           if( readData != tmpRowCount)
           {
               out.println();
               break;
           }
       }while(true);

    
   }

}
