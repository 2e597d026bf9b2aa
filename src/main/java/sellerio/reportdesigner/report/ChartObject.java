/*
 * Builds a chart from a report chart object and either draws it onto a Graphics or exports it to a
 * file or to byte arrays. Each entry point picks the chart source in the same order: an in-memory
 * chart, then stored bytes, then a path held in the object's text. When the chart uses report
 * data, getColData first turns the table rows and constant label cells into columns. An optional
 * modifier then adjusts the chart. The static countHelper links getColData and findTable and is
 * shared by all callers.
 */
package sellerio.reportdesigner.report;

import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Types;
import java.util.Vector;

import sellerio.chart.Chart;
import sellerio.chart.LoadChart;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IChartModifier;

/**
 This class gets relevant data and draws the chart
 */
public class ChartObject
{
	/**
	 * Row index consumed by findTable. getColData sets it to the report row, and findTable reduces
	 * it by the row count of each sub-table it passes, leaving the row's index within the table it
	 * returns.
	 */
	public static int countHelper = 0;
	//draw the chart with the information specified in cht
	static public void draw(Graphics g, Report report, ReportTable chartTable, 
			ReportCell[] plotCells, ReportChartObject cht, int graphicsMode, int dpi) throws Exception
    {		
		// Without section data, no label cells are added to the chart data.
		if (!cht.isSectionDataIncluded())
		{
			plotCells = null;
		}
		sellerio.chart.ColData[] colData = null;
		// A text ending in .TPL, in any case, marks the stored bytes as a template. The flag is
		// only used when bytes are loaded without report data.
		boolean stoppedChartXMLData = cht.getText().toUpperCase().endsWith(".TPL");
		Chart chtData;
		// With report data off, the in-memory chart is given null column data.
		if (cht.getChart() != null)
		{
			if ( !cht.isReportDataUsed() )
			{
				chtData = cht.getChart().setNewData(colData);
			}else
			{
				colData = getColData(report, chartTable, plotCells);
				chtData = cht.getChart().setNewData(colData);
			}
		}else if (cht.getBytes() != null)
		{
			if ( cht.isReportDataUsed() ){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), colData);
			}
			else
			{
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), null, stoppedChartXMLData);
			}
		}else
		{
			if ( cht.isReportDataUsed() ){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(cht.getText(), colData);
			}
			else
				chtData = openChart(cht.getText(), null);
		}
		// When a modifier is present, setNewData(null) is applied to the modified chart before
		// drawing.
		IChartModifier modifier = cht.getChartModifier();
		if (modifier != null)
		{
			chtData = modifier.modifyChart(chtData).setNewData(null);
			chtData = chtData.setNewData(null);
		}
		chtData.draw(g, IOUtil.getOffScreenComponent(), graphicsMode, dpi);
	}
	
	/**
	 * Builds one column per table column, then one constant column per plotable label cell, then a
	 * Count column. For 3 table columns and 2 label cells the array has 6 entries: 0 to 2 hold
	 * data, 3 and 4 are LABEL 0 and LABEL 1, and 5 is Count. Every column holds size entries.
	 */
	public static sellerio.chart.ColData[] getColData(Report report, ReportTable chartTable, ReportCell[] plotCells)
	{
		plotCells = getPlotableCells(plotCells);
		String[] cols = new String[chartTable.getColumnCount()];
		int size = report.getRowCount(chartTable);
		sellerio.chart.ColData[] colData = new sellerio.chart.ColData[cols.length + plotCells.length + 1];
		for (int i = 0; i < cols.length; i++)
		{
			cols[i] = chartTable.getColumn(i).getText();
			// pos indexes report.colInfo for table column i and is used below to reach the
			// column's formula.
			int pos = report.getColInfoIndex(i);
			colData[i] = new sellerio.chart.ColData(cols[i],report.getSQLType(report.getColInfoIndex(i)));
				// unmapped columns are computed row by row from their formula
				if (report.colInfo[report.getColInfoIndex(i)].getMapping() == -1)
				{
					// A row whose formula throws adds a null entry, so that column keeps size
					// entries.
					for (int row_count = 0; row_count < size; row_count++){
						try{
							countHelper = row_count;
							// findTable turns the report row held in countHelper into a sub-table
							// plus a row within it, which the formula then reads.
							ReportTable table = findTable(chartTable);
							// column information is not available here, so nulls are passed
							Object dataObj = report.colInfo[pos].getFormulaObj().getValue(
										table,countHelper,1,1,1,1,report,null,null);
							colData[i].add(dataObj);
							}catch(Exception e){ colData[i].add(null); }
					}
				}else
				{	
					// Mapped columns are copied from the report's column data, which must hold at
					// least size entries.
					Object[] data = report.getColumnData( i, chartTable);
					for (int row_count = 0; row_count < size; row_count++) 
						colData[i].add(data[row_count]);
				}
		}
		// If one cell fails, the exception is printed and that label column holds null values.
		for(int k=0;k<plotCells.length;k++) {
			try {
				int sqlType;
				Object obj;
				// A label takes its type and value from its formula object, else from its formula
				// through the chart table, else from its plain text as VARCHAR. The single value
				// is then repeated on every row.
				if (plotCells[k].getFormulaObj() != null) 
				{
					plotCells[k].getFormulaObj().getDatatype(report);
					sqlType = plotCells[k].getFormulaObj().getSQLType();
					obj = plotCells[k].getFormulaObj().getValue(chartTable,0,1,1,1,1,report,plotCells[k],null);
				}
				else if (plotCells[k].getFormula()!=null) 
				{
					sqlType = plotCells[k].getSQLType();
					obj = chartTable.getValue(plotCells[k],1,1,1,1,report); 
				}else 
				{	
					sqlType = Types.VARCHAR;
					obj = plotCells[k].getText();
				}
				colData[ cols.length + k ] = new sellerio.chart.ColData("LABEL " + k, sqlType);
				for(int j=0;j<size;j++) 
					colData[cols.length + k].add(obj);
			}catch (Exception e)
			{	e.printStackTrace();
				colData[cols.length + k] = new sellerio.chart.ColData("LABEL " + k, Types.VARCHAR);
				for(int j=0;j<size;j++) 
					colData[cols.length + k].add(null);
			}
		}
		// The Count column is always last and holds row numbers starting at 0.
		colData[cols.length + plotCells.length] = new sellerio.chart.ColData("Count",Types.INTEGER);
		for (int j = 0; j < size; j++)
			colData[cols.length + plotCells.length].add(new Integer(j));
		
		return colData;
	}
	
	/**
	Get the cells of element type 5 or 6, which are added as constant columns
	*/
	static ReportCell[] getPlotableCells(ReportCell[] plotCells)
	{
		if (plotCells == null)
			return new ReportCell[0];
		// Matching cells keep the order they had in the input.
		Vector tmp = new Vector();
		for (int i = 0; i < plotCells.length; i++)
		{
			if (ReportElement.findElementType(plotCells[i]) == 5 ||
				ReportElement.findElementType(plotCells[i]) == 6)
				tmp.addElement(plotCells[i]);
		}
		ReportCell[] plotCells2 = new ReportCell[tmp.size()];
		for (int i = 0; i < tmp.size(); i++)
			plotCells2[i] = (ReportCell)tmp.elementAt(i);
		return plotCells2;
	}
	
    /**
     * Without column data, the chart is loaded from the file itself. With column data, the file is
     * opened through ReadDataFile and filled with the report columns.
     */
    public static Chart openChart(String inputFile, sellerio.chart.ColData[] colData ) throws Exception
    {
		if ( null == colData ){
			return new LoadChart().loadChartFromFile( 
				IOUtil.getOffScreenComponent(), 
				inputFile, 
				null,
				true );
		}
		else{
			return new LoadChart().loadChartFromReport( new ReadDataFile().getInputStream( inputFile ), colData );
		}
	}

    public static Chart openChart(InputStream is, sellerio.chart.ColData[] colData ) throws Exception
    {
		return new LoadChart().loadChartFromReport( 
			new DataInputStream( is ), colData );
	}
    /**
     * The flag is passed to the loader unchanged. draw and export pass true when the chart text
     * ends in .TPL.
     */
    public static Chart openChart(InputStream is, sellerio.chart.ColData[] colData, boolean isCHT) throws Exception
    {
		return new LoadChart().loadChartFromReport( 
			new DataInputStream( is ), colData, isCHT);
	}
    public static Chart openChart(DataInput is, sellerio.chart.ColData[] colData ) throws Exception
    {
		return new LoadChart().loadChartFromReport( 
			is, colData );
	}
    public static Chart openChart(DataInput is, sellerio.chart.ColData[] colData, boolean chartTemplate) throws Exception
    {
		return new LoadChart().loadChartFromReport( 
			is, colData, chartTemplate );
	}
	
	/**
	export the chart to appropriate format
	*/
    static public void export(String Path, int imageType,Report report, ReportTable chartTable, 
			ReportCell[] plotCells, ReportChartObject cht, int graphicsMode, int dpi ) throws Exception
    {		
		// Path is passed to get_directExport both as the image path and as the map path.
		sellerio.chart.ColData[] colData = null;
		if (!cht.isSectionDataIncluded())
		{
			plotCells = null;
		}
		boolean stoppedChartTemplate = cht.getText().toUpperCase().endsWith(".TPL");
		Chart chtData;
		if (cht.getChart() != null)
		{
			if (!cht.isReportDataUsed())
				chtData = cht.getChart().setNewData(colData);
			else
			{
				colData = getColData(report, chartTable, plotCells);
				chtData = cht.getChart().setNewData(colData);
			}
		}else if (cht.getBytes() != null)
		{
			if (cht.isReportDataUsed()){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), colData);
			}
			else
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), null, stoppedChartTemplate);
		}else
		{
			if (cht.isReportDataUsed()){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(cht.getText(), colData);
			}
			else
				chtData = openChart(cht.getText(), null);
		}
		// image type 1 is GIF
		if ( 1 == imageType )
			chtData.setBackgroundTransparent( cht.isGIFTransparent() );
		IChartModifier modifier = cht.getChartModifier();
		if (modifier != null)
		{
			chtData = modifier.modifyChart(chtData).setNewData(null);
			chtData = chtData.setNewData(null);
		}
		boolean exportMap = false;
		// a map file is only exported for PNG (10), JPG (7) and GIF (1)
		if (cht.isExportMapFile() && 
			(imageType == 10 
				|| imageType == 7
				|| imageType == 1
			)
		)
		{
			exportMap = true;			
		}
		// The last argument is the PNG compression for type 10 and the JPEG quality for every
		// other type.
		chtData.get_directExport(Path, Path, imageType,graphicsMode, dpi, IOUtil.getOffScreenComponent(),
			exportMap, imageType == 10 ? cht.getPNGCompression(): cht.getJPEGQuality() );
	}
	//export the chart and its optional map file to byte arrays
	static public byte[][] export(int imageType, Report report, ReportTable chartTable, 
			ReportCell[] plotCells, ReportChartObject cht, int graphicsMode, int dpi) throws Exception
    {		
		// Chart selection is the same as in the file export, but the image and the optional map
		// are written to memory.
		sellerio.chart.ColData[] colData = null;
		if (!cht.isSectionDataIncluded())
		{
			plotCells = null;
		}
		boolean stoppedChartTemplate = cht.getText().toUpperCase().endsWith(".TPL");
		Chart chtData;
		if (cht.getChart() != null)
		{
			if (!cht.isReportDataUsed())
				chtData = cht.getChart().setNewData(colData);
			else
			{
				colData = getColData(report, chartTable, plotCells);
				chtData = cht.getChart().setNewData(colData);
			}
		}else if (cht.getBytes() != null)
		{
			if (cht.isReportDataUsed()){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), colData);
			}
			else
				chtData = openChart(new ByteArrayInputStream(cht.getBytes()), null, stoppedChartTemplate);
		}else
		{
			if (cht.isReportDataUsed()){
				colData = getColData(report, chartTable, plotCells);
				chtData = openChart(cht.getText(), colData);
			}
			else
				chtData = openChart(cht.getText(), null);
		}
		// image type 1 is GIF
		if ( 1 == imageType )
			chtData.setBackgroundTransparent( cht.isGIFTransparent() );
		IChartModifier modifier = cht.getChartModifier();
		if (modifier != null)
		{
			chtData = modifier.modifyChart(chtData).setNewData(null);
			chtData = chtData.setNewData(null);
		}
		ByteArrayOutputStream chtOut = new ByteArrayOutputStream( 1024 );
		ByteArrayOutputStream mapOut = null;	
		boolean exportMap = false;
		// a map file is only exported for PNG (10), JPG (7) and GIF (1)
		if (cht.isExportMapFile() && 
			(imageType == 10 
				|| imageType == 7
				|| imageType == 1
			)
		)
		{
			exportMap = true;		
			// mapOut is only created when a map is requested, so result[1] stays null otherwise.
			mapOut = new ByteArrayOutputStream( 1024 );	
		}
		chtData.get_directExport(chtOut, mapOut, (String) null, imageType,graphicsMode, dpi, IOUtil.getOffScreenComponent(),
			exportMap,  imageType == 10 ? cht.getPNGCompression(): cht.getJPEGQuality() );

		chtOut.close();
		if (mapOut != null)
			mapOut.close();
		// Slot 0 always holds the image bytes; slot 1 holds the map bytes or null.
		byte[][] result = new byte[2][];
		result[0] = chtOut.toByteArray();
		if (mapOut != null)
			result[1] = mapOut.toByteArray();
		return result;
	}
		
	public static String getChartName(String chartPath)
	{
		// Keeps the text after whichever of '/' or '\' comes last. With neither present,
		// lastIndexOf gives -1 and the whole path is kept. For example, "charts\sales" gives
		// "sales".
		int pos = chartPath.lastIndexOf("/");
		int pos2 = chartPath.lastIndexOf("\\");
		if (pos2 > pos)
			pos = pos2;
		return(chartPath.substring(pos+1));
	}
	
	public static String getChartName(String chartPath, int imageType)
	{
		int pos = chartPath.lastIndexOf("/");
		int pos2 = chartPath.lastIndexOf("\\");
		if (pos2 > pos)
			pos = pos2;
		// Same name extraction as above, with the extension for imageType appended.
		return addExtension(chartPath.substring(pos+1), imageType);
	}
	
	public static String addExtension(String name, int imageType)
	{
		// Several type codes share an extension; for example, 1, 6 and 9 all give .gif. A code not
		// listed, such as 5, falls through to .tpl.
		switch( imageType )
		{
			case 0:
				return name + ".cht";
			case 1:
			case 6:
			case 9:
				return name + ".gif";
			case 2:
				return name + ".bmp";
			case 3:
				return name + ".wrl";
			case 4:
			case 7:
				return name + ".jpg";
			case 8:
				return name + ".wmf";
			case 10:
				return name + ".png";
		}
		return name + ".tpl";
	}
	
	/**
	 * Walks a tree table depth first to find the leaf table that holds row countHelper, counting
	 * rows by column 0. With leaf tables of 3 and 5 rows and countHelper 4, the first leaf leaves
	 * countHelper at 1, and the second is returned with row 1. Returns null if the row lies past
	 * every leaf.
	 */
	public static ReportTable findTable(ReportTable table)
	{
		if (table instanceof ReportTreeTable)
		{
			Vector subTables = ((ReportTreeTable)table).getSubTable();
			for (int i = 0; i < subTables.size(); i++)
			{
				ReportTable returnTable = findTable((ReportTable)(subTables.elementAt(i)));
				if (returnTable != null)
					return returnTable;
			}
			return null;
		}
		// A plain table must have at least one column here.
		if(table.getColumn(0).getDataCount() > countHelper) {
			return table;
		}
		else
			countHelper = countHelper-table.getColumn(0).getDataCount();
			return null;
	}
}
