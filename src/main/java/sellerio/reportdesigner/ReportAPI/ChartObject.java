/*
 * Builds a chart from a report's table data, or wraps an already built Chart, and later reloads
 * that chart with new columns. The creating constructor makes sure the source table is formatted,
 * pulls its column data (plus a section's cells when one is given), and transposes it if asked
 * before handing it to the inherited createChart. The transpose flag and column list kept from
 * construction are reused by setNewData. The restoring constructor leaves them at their Java
 * defaults (false and null), so reloads of a restored chart are never transposed.
 */
package sellerio.reportdesigner.ReportAPI;

import sellerio.ChartAPI.QbChart;
import sellerio.chart.Chart;
import sellerio.chart.ColData;
import sellerio.chart.ReloadChart;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTableElement;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IChart;
import sellerio.util.IColumnMap;
import sellerio.reportdesigner.util.internal.TransposeRS;

public class ChartObject extends QbChart implements IChart
{
	// constructor for creating chart
	public ChartObject( QbReport qbReport, int chartDimension, int chartType,
		boolean doTransposeRowCol, int[] transposeCol, IColumnMap cmap, String rscPath )
	{
		// Passes a null element, so no section cells reach column extraction.
		this( qbReport, chartDimension, chartType, doTransposeRowCol, transposeCol, cmap, rscPath, null);
	}

	public ChartObject( QbReport qbReport, int chartDimension, int chartType,
		boolean doTransposeRowCol, int[] transposeCol, IColumnMap cmap, String rscPath,
		ReportTableElement dataGridOrSection)
	{
		super( true );
		this.doTransposeData = doTransposeRowCol;
		this.transposeCol = transposeCol;

		ReportTable tbl = qbReport.getTable();

		// If previous element is tree table, get element from the branch/row group table
		if (tbl instanceof ReportTreeTable)
		{
			try {
				ReportTreeTable trTbl = (ReportTreeTable)tbl;
				// A tree table with no subtables is formatted first; errors here are only printed,
				// while the plain-table branch below turns them into IllegalArgumentException.
				if ( trTbl.countSubTable() <=0 )
					tbl.formatTable();
			} catch (Exception e) {
				e.printStackTrace();
			}

			tbl = ((ReportTreeTable)tbl).getFirstTable();
			// Descends at most two levels: the first table, then its first subtable if that is
			// again a tree table.
			if (tbl instanceof ReportTreeTable)		// second level: row group
				tbl =  ((ReportTreeTable)tbl).getSubTable(0);
		}
		else
		{
			try {
				// Null data in column 0 is taken to mean the table has not been formatted yet.
				if (tbl.getColumn( 0 ).getData() == null)
					tbl.formatTable();
			} catch (Exception e) {
				e.printStackTrace();
				throw new IllegalArgumentException( e.getMessage());
			}
		}

		ReportCell[] cells = null;
		// Only a ReportSection contributes cells; any other element leaves cells null.
		if ( dataGridOrSection != null && dataGridOrSection instanceof ReportSection)
			cells = ((ReportSection)dataGridOrSection).getData();

		ColData [] colData =
			sellerio.reportdesigner.report.ChartObject.getColData (qbReport.getReportObj(), tbl, cells);

		try
		{
			// The transpose runs before createChart, so the chart is built from the transposed
			// columns.
			if ( doTransposeData )
				colData = ColData.getColData( TransposeRS.doTranspose (colData, TransposeRS.getTransposeColumn(transposeCol)));
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			throw new IllegalArgumentException( e.getMessage());
		}

		createChart( chartDimension, chartType, colData, cmap, rscPath );
		// createChart gives no error of its own here; a null chart afterwards is the only sign of
		// failure.
		if (this.chart == null) {
			throw new IllegalArgumentException("Invalid argument(s).  Cannot create the chart");
		} 
		this.chart.sourceData = 0;  
	}

	// constructor for restoring chart object
	public ChartObject( Object chart )
	{
		super( (Chart) chart );

		this.chart.sourceData = 0;
	}

	// reload chart data
	public Chart setNewData ( ColData [] colData)
		throws Exception
	{
		if ( colData == null )
			return this.chart;

		// Applies the same transposition used at construction so the reloaded data keeps the
		// chart's layout.
		if ( doTransposeData )
			colData = ColData.getColData( TransposeRS.doTranspose (colData, TransposeRS.getTransposeColumn(transposeCol)));

		return ReloadChart.reloadData( this.chart, colData );
	}

	private boolean doTransposeData;
	private int[] transposeCol;
}
