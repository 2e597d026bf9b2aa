package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.NewFormulaParser;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.Script;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.ISubReport;
import sellerio.reportdesigner.util.ImageURLFormat;
import sellerio.reportdesigner.util.TextURLFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Instances of this class represent physical tables in a report. A report can
 * contain multiple ReportTable objects. Each ReportTable can contain any number of columns and
 * report sections. The data in ReportTable objects is provided by <code>DataTable</code> objects.
 */
public class ReportTable extends ReportTableElement implements Serializable {
	
	/*
	For internal use only.
	*/
	private Vector columns;

	/*
	Internal use only
	*/
	private Vector charts = new Vector();
	
	/*
	For internal use only.
	*/
	private Locale locale = null;
	/**
	 * Used with locale to build default data formats in formatCell. Both stay null unless a
	 * constructor or copy sets them.
	 */
	private TimeZone timeZone = null;

	/*
	For internal use only.
	*/
	protected ReportSection header;
	protected ReportSection footer;

	/*
	For internal use only.
	*/
	private Vector subReports = new Vector();
	private Vector rtfObjects = new Vector();
	/**
	Report tables contain an index array which specifies which row of data is to be 
	printed first, which second, and so on.
	This array might be set by a sorting operation.
	<p>
	For a ReportTable object, the size of this array must be equal to the number of rows
	in the report table. (The number of rows is the number of data values in any one of the
	columns.) If the array is set, the engine uses it to determine how
	the data from a <code>DataTable</code> object is to be rendered.
	<p>
	If this field is null (the default), the engine will print the
	rows of data in sequential order.
	<p>
	The values in this array can be in any order: ascending, descending, or random. Any row
	of data can be repeated any number of times.
	<p>
	For internal use only.
	*/
	public int[] indexArray;
	/**
	 * The data row (an Integer) of each row of a table that holds some rows of the data in its
	 * own order, as a top N or a group does; null when table rows are data rows.
	 */
	public Vector dataRows;
	/**
	 * Passed to ReportColumn.getFormatCell to select this table's formats.
	 */
	private int tableNumber = 0;
	/**
	 * Indexed [row][image]; true means that image is not drawn for that row. Null means every
	 * image is drawn.
	 */
	public boolean[][] rowsWithMissingChart;
	/**
	Aggregation results need to be passed from the engine to the table and their 
	respective report cells. This hashtable will provide a means to pass up results from 
	the engine to related objects. The distinguishing key for the hashtable is
	formed using the main key for the associated datarow and a string to identify
	the aggregate.
	<p>
	 For internal use only.
	 */
	public Hashtable aggrResult;
	
	/*
	For internal use only.
	*/
	protected ReportSection masterSection = null;
	/**
	 * Maps FormattedRowKey to FormattedRow. It is null when there are none, and every reader
	 * checks for that.
	 */
	private Hashtable formattedRows = null;

	/**
	 * Element name that createTable(Node) requires.
	 */
	public static final String XMLTAG = "REPORTTABLE";
	/**
	 * Default Constructor
	 * Initializes the ReportTable object
	 */
	public ReportTable() {
		columns = new Vector();

		header = new ReportSection(this);
		footer = new ReportSection(this);

		/*
		ReportTable objects by default have no background color.
		*/
		setBgColor(null);
	}

	/**
	 * Constructor with Locale and TimeZone as input.<br>
	 * This should be used when table is generated from another object(e.g. DataTable, or XmlTable)
	 * @param locale The locale
	 * @param timeZone The timezone
	 */
	public ReportTable(Locale locale, TimeZone timeZone) {
		this();

		this.locale = locale;
		this.timeZone = timeZone;
	}

	/**
	 * Copy Constructor
	 * @param table The ReportTable object to be copied
	 */
	public ReportTable(ReportTable table) {
		// this() creates an empty column list and new header and footer sections. The collections
		// assigned below are shared with the source table, not duplicated, so adding an image to
		// one table shows in the other.
		this();
		
		super.copy(table);

		charts = table.charts;
		subReports = table.subReports;
		rtfObjects = table.rtfObjects;
		masterSection = table.masterSection;
		locale = table.locale;
		timeZone = table.timeZone;

		formattedRows = table.formattedRows;
		tableNumber = table.tableNumber;
		rowsWithMissingChart = table.rowsWithMissingChart;
	}

	/**
	 * Copy Constructor<br>
	 * @param table The ReportTable object to be copied
	 * @param copyFormattedRows boolean set to be true if copy the formattedRows also
	 */
	public ReportTable(ReportTable table, boolean copyFormattedRows) {
		this();
		
		super.copy(table);

		charts = table.charts;
		subReports = table.subReports;
		rtfObjects = table.rtfObjects;
		masterSection = table.masterSection;
		locale = table.locale;
		timeZone = table.timeZone;

		tableNumber = table.tableNumber;
		rowsWithMissingChart = table.rowsWithMissingChart;
		
		// When copyFormattedRows is false, the new table's formattedRows stays null.
		if (copyFormattedRows)
			formattedRows = table.formattedRows;
	}

	/**
	 * Copies the images, sections, flags and formatting of the specified table into this table.
	 * The child columns of the specified table are copied into by column number. If the
	 * new table has more columns the remaining columns are unchanged. If it has less columns
	 * the remaining columns are removed from the table.
	 * @param table The ReportTable object that serves as a template
	 */
	public void copy(ReportTable table) {
		super.copy(table);
		
		locale = table.locale;
		timeZone = table.timeZone;
		
		/*Copy columns*/
		int colCount = table.getColumnCount();
		int total_column = colCount > this.getColumnCount() ? this.getColumnCount() : colCount;
		for(int i=0; i<total_column; i++){
			this.columns.setElementAt(new ReportColumn(table.getColumn(i)),i);
		}
		
		/*Copy charts*/
		charts = table.charts;
		
		
		/*Copy subreport*/
		subReports = table.subReports;
		
		/*Copy rtf*/
		rtfObjects = table.rtfObjects;	

		// Master section, header and footer are set by reference, so both tables then share the
		// same section objects.
		setMasterSection(table.getMasterSection());
		
		setHeader(table.getHeader());
		setFooter(table.getFooter());
		
		setFormattedRows(table.getFormattedRows());
		setTableNumber(table.getTableNumber());
		rowsWithMissingChart = table.rowsWithMissingChart;		
	}	

	/**
	 * Copies the images, sections, flags and formatting of the specified table into this table.
	 * The child columns of the specified table are copied into by column number. If the
	 * new table has more columns the remaining columns are unchanged. If it has less columns
	 * the remaining columns are removed from the table.
	 * @param table The ReportTable object that serves as a template
	 */
	public void loadTable(ReportTable table) {
		loadTable(table, true);
	}

	/**
	 * Copies the images, sections, flags and formatting of the specified table into this table.
	 * The child columns of the specified table are copied into by column number. If the
	 * new table has more columns the remaining columns are unchanged. If it has less columns
	 * the remaining columns are removed from the table.
	 * @param table The ReportTable object that serves as a template
	 * @param at The first column number of the collection at which to insert the new copy
	 */
	public void loadTable(ReportTable table, int at) {
		loadTable(table, true, at);
	}

	/**
	 * Copies the images, sections, flags and formatting of the specified table into this table.
	 * The child columns of the specified table are copied into by column number. If the
	 * new table has more columns the remaining columns are unchanged. If it has less columns
	 * the remaining columns are removed from the table.
	 * @param table The ReportTable object that serves as a template
	 * @param copyGridLines flag to copy partial Grid Lines (i.e. grid lines w/ endpoints
	 */
	public void loadTable(ReportTable table, boolean copyGridLines) {
		loadTable(table, copyGridLines, -1);
	}
	/**
	 * Copies the images, sections, flags and formatting of the specified table into this table.
	 * The child columns of the specified table are copied into by column number. If the
	 * new table has more columns the remaining columns are unchanged. If it has less columns
	 * the remaining columns are removed from the table.
	 * @param table The ReportTable object that serves as a template
	 * @param copyGridLines flag to copy partial Grid Lines (i.e. grid lines w/ endpoints
	 * @param at The first column number of the collection at which to insert the new copy
	 */
	public void loadTable(ReportTable table, boolean copyGridLines, int at) {
		super.copyTemplate(table);
		
		locale = table.locale;
		timeZone = table.timeZone;
		
		/*Copy col*/
		/*a toplevel ReportTreeTable may not have a table header or table footer*/
		if(! ( table instanceof ReportTreeTable ) ){
			header.copy(table.getHeader());
			footer.copy(table.getFooter());
		}
		int total = this.getColumnCount() <= table.getColumnCount() ? this.getColumnCount() : table.getColumnCount();
		
		// Worked example: this table has 5 columns, the template 3, and at = 1, so to = 1 + 5 - 3
		// = 3. Template columns 1 and 2 (from at onward) are matched to this table's last columns,
		// 3 and 4. Columns 1 and 2 of this table are then placed after template column 0 by the
		// loop further down. With at = -1, the value the shorter overloads pass, the test below
		// fails and columns are matched by index only.
		int to = at + this.getColumnCount() - table.getColumnCount();
		if(at >=0 && to >=0 && at < table.getColumnCount() && to < this.getColumnCount()){			
			// Each tail column takes the template of column at + i - to. When this table is wider
			// (to > at), each one is pushed right by (to - at) of its own width, which is 2 widths
			// in the example. When this table is narrower, each takes the X of the template column
			// with the same index.
			for(int i=to; i<this.getColumnCount(); i++){
				this.getColumn(i).copyTemplate( table.getColumn(at + i - to), copyGridLines);
				if(to > at){
					this.getColumn(i).setX( this.getColumn(i).getX()  + (to-at)*this.getColumn(i).getWidth());					
				}else if (to < at){
					this.getColumn(i).setX(table.getColumn(i).getX());
				}
			}
			// Only the columns before both at and to are copied one-to-one below. In the example
			// above that is just column 0.
			total = to < at ? to : at;
		}
		for(int i=0; i<total; i++){
			this.getColumn(i).copyTemplate( table.getColumn(i), copyGridLines);
		}
		// This is the same condition as above. Columns at through to - 1 are laid out side by
		// side, starting at the right edge of template column at - 1, or at 0 when at is 0.
		// Example: template column 0 at X 0 with width 1, and inserted columns of width 1, gives X
		// 1 and X 2.
		if(at >=0 && to >=0 && at < table.getColumnCount() && to < this.getColumnCount()){
			double maxX = 0d;
			if(at - 1 >= 0){
				maxX = table.getColumn(at - 1).getX() + table.getColumn(at - 1).getWidth();
			}
			for(int i=at; i<to; i++){
				this.getColumn(i).setX(maxX + (i-at) * this.getColumn(i).getWidth());
			}
		}
		
		/*Copy charts*/
		charts = table.charts;
		
		/*Copy subreport*/
		subReports = table.subReports;
		
		/*Copy rtf*/
		rtfObjects = table.rtfObjects;
		
		setMasterSection(table.getMasterSection());		
		setFormattedRows(table.getFormattedRows());		
		setTableNumber(table.getTableNumber());
		rowsWithMissingChart = table.rowsWithMissingChart;
	}
	
	
	/**
		* Overloaded method that calls copyTemplate(table, false, false)
		* @param table The ReportTable object that serves as a template
		*/
	public void copyTemplate(ReportTable table) {
		copyTemplate(table, false, false); 
	}/**
		 * Overloaded method that calls copyTemplate(table, false, pasteToTempReport)
		 * @param table The ReportTable object that serves as a template
		 * @param pasteToTempReport <code>boolean</code> object value which signals this copy operation is copying from a temporary table 
		 * to the actual table
		 */
	public void copyTemplate(ReportTable table, boolean pasteToTempReport) {
		copyTemplate(table, false, pasteToTempReport); 
	}

	/**
	 * Copies the formatting and behavior, but not data, from the specified table into this table.
	 * @param table the template ReportTable object to be copied
	 * @param grid boolean for copying grid only.
	 * @param pasteToTempReport <code>boolean</code> object value which signals this copy operation is copying from a temporary table 
	 * to the actual table
	 */
	public void copyTemplate(ReportTable table, boolean grid , boolean pasteToTempReport) {
		// Copies formatting only; subreports are not touched. The master section is copied into
		// only when both tables already have one.
		super.copyTemplate(table);
		
		locale = table.locale;
		timeZone = table.timeZone;
		
		/*Copy col*/
		/*a toplevel ReportTreeTable does not have a table header or table footer*/
		if(! ( table instanceof ReportTreeTable ) ){
			header.copyTemplate(table.getHeader(), pasteToTempReport);
			footer.copyTemplate(table.getFooter(), pasteToTempReport);
		}
		int total = this.getColumnCount() <= table.getColumnCount() ? this.getColumnCount() : table.getColumnCount();
		for(int i=0; i<total; i++){
			this.getColumn(i).copyTemplate( table.getColumn(i), grid);
		}
		
		/*Copy charts*/
		charts = table.charts;
		
		/*Copy rtf*/
		rtfObjects = table.rtfObjects;
		
		if(masterSection != null && table.getMasterSection() != null)
			masterSection.copyTemplate(table.getMasterSection());

		setFormattedRows(table.getFormattedRows());		
		setTableNumber(table.getTableNumber());
		rowsWithMissingChart = table.rowsWithMissingChart;
	}
	
	/**
	Copies a ReportTable, including all its child objects, and its
	child objects, into this one.
	@param table The <code>ReportTable</code> object to copy.
	*/
	public void deepCopy(ReportTable table) {
		// Unlike copy(), images, subreports, RTF objects and the master section are rebuilt as new
		// objects. formattedRows, indexArray and rowsWithMissingChart are still shared references.
		super.deepCopy(table);
		
		locale = table.locale;
		timeZone = table.timeZone;
		
		/*Copy col*/
		/*
		a toplevel ReportTreeTable does not have a table header or table footer
		*/
		if(! ( table instanceof ReportTreeTable ) ){
			header.deepCopy(table.getHeader());
			footer.deepCopy(table.getFooter());
		}
		int total = this.getColumnCount() <= table.getColumnCount() ? this.getColumnCount() : table.getColumnCount();
		for(int i=0; i<total; i++){
			this.getColumn(i).deepCopy( table.getColumn(i));
		}
		
		/*Copy charts*/
		charts = new Vector();
		for(int i=0; i<table.getImageCount(); i++){
			ReportImage image = table.getImage(i);
			// A subclass must be tested before any class it extends, or it would be copied as the
			// parent type. Anything left unmatched is copied as a plain ReportImage.
			if( table.getImage(i) instanceof ReportChartObject){
				ReportChartObject coTemp = new ReportChartObject();
				coTemp.deepCopy( (ReportChartObject)table.getImage(i));
				charts.addElement(coTemp);
			}
			else if( image instanceof ColumnWrap ){
				ColumnWrap cwTemp = new ColumnWrap(image.getX());
				cwTemp.deepCopy( (ColumnWrap)image );			
				charts.addElement(cwTemp);
			}
			else if( image instanceof GuideLine ){
				GuideLine gTemp = new GuideLine();
				gTemp.deepCopy( (GuideLine)image );
				charts.addElement(gTemp);
			}
			else if( image instanceof ReportLine ){
				ReportLine rl = new ReportLine();
				rl.deepCopy( (ReportLine)image );				
				charts.addElement(rl);
			}
			else if( table.getImage(i) instanceof ReportGrid ){
				ReportGrid rg = new ReportGrid();
				rg.deepCopy( (ReportGrid)table.getImage(i));
				charts.addElement(rg);
			}
			else{
				ReportImage ri = new ReportImage();
				ri.deepCopy( table.getImage(i));
				charts.addElement(ri);
			}
		}
		
		/*Copy subreport*/
		subReports = new Vector();
		SubReportObject[] alSubReports = table.getSubReports();
		for(int i=0; i<alSubReports.length; i++){
			SubReportObject soTemp = new SubReportObject();
			soTemp.deepCopy( alSubReports[i] );
			subReports.addElement(soTemp);
		}
		
		/*Copy rtf*/
		rtfObjects = new Vector();
		ReportRTFObject[] rtfObjectsTemp = table.getRTFObjects();
		for(int i=0; i<rtfObjectsTemp.length; i++){
			ReportRTFObject objTemp = new ReportRTFObject(null);
			objTemp.deepCopy(rtfObjectsTemp[i]);
			rtfObjects.addElement(objTemp);
		}
		
		if(table.getMasterSection() != null){
			// The new master section is created with id "MTR_SEC" and name "Master Section" before
			// deepCopy runs.
			ReportSection msTemp = new ReportSection("MTR_SEC", "Master Section");
			msTemp.deepCopy(table.getMasterSection());
			setMasterSection(msTemp);			
		}
		else setMasterSection(null);

		setFormattedRows(table.getFormattedRows());		
		this.indexArray = table.indexArray;
		setTableNumber(table.getTableNumber());
		rowsWithMissingChart = table.rowsWithMissingChart;
	}

	/**
	 * Same as <code>ReportTable deepCopy(ReportTable)</code> except that visibility of
	 * copied elements does not default to <code>True</code>
	 * @param table <code>ReportTable</code> object to copy from
	 */
	public void positionCopy(ReportTable table) {
		// Columns are appended to whatever this table already holds rather than replacing them,
		// and header and footer are taken by reference. Images are rebuilt as in deepCopy, while
		// subreports and RTF objects are shared.
		super.copy(table);		
		
		locale = table.locale;
		timeZone = table.timeZone;
		
		/*Copy col*/
		/*
		a toplevel ReportTreeTable does not have a table header or table footer
		*/
		if(! ( table instanceof ReportTreeTable ) ){
			header = table.getHeader();
			footer = table.getFooter();
		}
		int total = table.getColumnCount() ;
		for(int i=0; i<total; i++){
			ReportColumn rcTemp = new ReportColumn();
			rcTemp.positionCopy(table.getColumn(i));
			columns.addElement(rcTemp);
		}
		
		/*Copy charts*/
		charts = new Vector();
		for(int i=0; i<table.getImageCount(); i++){
			ReportImage image = table.getImage(i);
			if( table.getImage(i) instanceof ReportChartObject){
				ReportChartObject coTemp = new ReportChartObject();
				coTemp.deepCopy( (ReportChartObject)table.getImage(i));
				charts.addElement(coTemp);
			}
			else if( image instanceof ColumnWrap ){
				ColumnWrap cwTemp = new ColumnWrap(image.getX());
				cwTemp.deepCopy( (ColumnWrap)image );			
				charts.addElement(cwTemp);
			}
			else if( image instanceof GuideLine ){
				GuideLine gTemp = new GuideLine();
				gTemp.deepCopy( (GuideLine)image );
				charts.addElement(gTemp);
			}
			else if( image instanceof ReportLine ){
				ReportLine rl = new ReportLine();
				rl.deepCopy( (ReportLine)image );				
				charts.addElement(rl);
			}
			else if( table.getImage(i) instanceof ReportGrid ){
				ReportGrid rg = new ReportGrid();
				rg.deepCopy( (ReportGrid)table.getImage(i));
				charts.addElement(rg);
			}
			else{
				ReportImage ri = new ReportImage();
				ri.deepCopy( table.getImage(i));
				charts.addElement(ri);
			}
		}
		
		/*Copy subreport*/
		subReports = table.subReports;
		
		/*Copy rtf*/
		rtfObjects = table.rtfObjects;
		
		setMasterSection(table.getMasterSection());		

		setFormattedRows(table.getFormattedRows());		
		this.indexArray = table.indexArray;
		setTableNumber(table.getTableNumber());
		rowsWithMissingChart = table.rowsWithMissingChart;		
	}

	/**
	 * Replaces this table's columns in the guide lines of the specified report
	 * with the matching columns of its first table.
	 * @param report
	 */
	public void copyGuideLineElts(Report report) {
		// Only the report's first table is used, and it needs at least as many columns as this
		// one. Every guide line is then given each pair made of this table's column j and that
		// table's column j.
		ReportTable rt = (ReportTable)report.getReportTables().elementAt(0);

		/*
		 * copy horizontal guide line from temporary report
		 * to main report
		 * */
		if(report.getHGuideLines() != null){
			for(int i=0; i<report.getHGuideLines().size(); i++){
				for(int j=0; j<getColumnCount(); j++){
					( (GuideLine)report.getHGuideLines().elementAt(i) ).replace(getColumn(j), rt.getColumn(j));
				}
			}
		}
		/*
		 * copy vertical guide line from temporary report
		 * to main report.
		 * */
		if(report.getVGuideLines() != null){
			for(int i=0; i<report.getVGuideLines().size(); i++){
				for(int j=0; j<getColumnCount(); j++){
					((GuideLine)report.getVGuideLines().elementAt(i)).replace(getColumn(j), rt.getColumn(j));
				}
			}
		}
	}

	/**
	 * @param report1 temporary Report
	 * @param report2 the original report
	 * @param rt the main reportTable to copy to
	 */
	public void copyAllGuideLineElts(Report report1, Report report2, ReportTable rt) {
		/*
		 * copy horizontal guide line from temporary report
		 * to main report
		 * */
		if(report1.getHGuideLines() != null){
			for(int i=0; i<report1.getHGuideLines().size(); i++){
				for(int j=0; j<getColumnCount(); j++){
					( (GuideLine)report1.getHGuideLines().elementAt(i) ).replace(getColumn(j), rt.getColumn(j));
				}
				// The i-th guide lines of report1 and report2 are taken to correspond. When rt's
				// header cell j is that report2 guide line, the report1 guide line is placed into
				// slot j of this header. Otherwise the cell pair is passed to replace. report2
				// needs at least as many horizontal guide lines as report1, and rt's sections at
				// least as many cells as this table's.
				for(int j=0; j<header.getCells().length; j++){
					if(rt.header.getCells()[j] == report2.getHGuideLines().elementAt(i)){
						header.setData((GuideLine)report1.getHGuideLines().elementAt(i), j);
					}
					else{
						((GuideLine)report1.getHGuideLines().elementAt(i)).replace(header.getCells()[j], rt.header.getCells()[j]);			
					}
				}
				for(int j=0; j<footer.getCells().length; j++){
					if(rt.footer.getCells()[j] == report2.getHGuideLines().elementAt(i)){
						footer.setData((GuideLine)report1.getHGuideLines().elementAt(i), j);
					}
					else{
						((GuideLine)report1.getHGuideLines().elementAt(i)).replace(footer.getCells()[j], rt.footer.getCells()[j]);
					}
				}
			}
		}

		/*
		 * copy vertical guide line from temporary report
		 * to main report.
		 * */
		if(report1.getVGuideLines() != null){
			for(int i=0; i<report1.getVGuideLines().size(); i++){
				for(int j=0; j<getColumnCount(); j++){
					((GuideLine)report1.getVGuideLines().elementAt(i)).replace(getColumn(j), rt.getColumn(j));
				}
				for(int j=0; j<header.getCells().length; j++){
					((GuideLine)report1.getVGuideLines().elementAt(i)).replace(header.getCells()[j], rt.header.getCells()[j]);			
				}
				for(int j=0; j<footer.getCells().length; j++){
					((GuideLine)report1.getVGuideLines().elementAt(i)).replace(footer.getCells()[j], rt.footer.getCells()[j]);
				}
			}
		}
	}

	/**
	 * Applies the specified table as a template to this table.
	 * @param rcTemplate
	 */
	public void applyTemplate(ReportTable rcTemplate){
		super.applyTemplate(rcTemplate);
		
		locale = rcTemplate.locale;
		timeZone = rcTemplate.timeZone;
		
		header.applyTemplate(rcTemplate.getHeader());
		footer.applyTemplate(rcTemplate.getFooter());
		
		int total = this.getColumnCount() <= rcTemplate.getColumnCount() ? this.getColumnCount() : rcTemplate.getColumnCount();
		for(int i=0; i<total; i++){
			this.getColumn(i).applyTemplate( rcTemplate.getColumn(i));
		}
	}
	
	/**
	 * Rebuilds the header with one ColumnHeader per visible column. Each header's formula
	 * getHeader(COL(i)) keeps the column's index among all columns, hidden ones included. Visible
	 * columns are packed left to right by their own width. Hidden columns are stacked after all
	 * visible ones, starting at the visible count times the width of column 0. Example: four
	 * columns of width 1 with column 2 hidden put columns 0, 1 and 3 at X 0, 1 and 2, and column 2
	 * at X 3.
	 */
	public void formatColumn(){
		ReportCell[] cells = new ReportCell[getVisibleColumnCount()];
		int counter = 0;
		int ghost = 0;
		double ghostx = 0;
		if(this.getColumnCount() > 0) ghostx = cells.length * this.getColumn(0).getWidth();			
		for(int i=0; i<this.getColumnCount(); i++){
			if(this.getColumn(i).isVisible()){
				this.getColumn(i).setX(counter * this.getColumn(i).getWidth());
				cells[counter] = new ColumnHeader();
				String formatString = "getHeader(COL("+ i + "))";
				Formula tempFormula = new Formula(formatString, formatString);
	
				ByteArrayInputStream bais = new ByteArrayInputStream(formatString.getBytes());
				NewFormulaParser newParser = new NewFormulaParser(bais);
				
				// A formula that fails to parse is still attached, just without a parsed form; the
				// exception is dropped.
				try{
					tempFormula.setFormula(newParser.parse(new Vector(), null, null, null));
				} catch(Exception e){
				}			
				
				cells[counter].setFormulaObj(tempFormula);
				
				// The header cell's X uses the header cell's own width, not the column's.
				cells[counter].setX(counter * cells[counter].getWidth());
				counter++;
			}
			else{
				this.getColumn(i).setX(ghostx + ghost * this.getColumn(i).getWidth());
				ghost++;
			}
		}
		header.setData(cells);
	}
	
	/**
	 * Only elements whose ID is still empty are given one, built from this table's ID and the
	 * other members of the same collection. RTF objects and the master section are not visited.
	 */
	public void setID(String id) {
		super.setID(id);
		
		if (header.getID().equals("")) header.setID(id + "_HDR");
		if (footer.getID().equals("")) footer.setID(id + "_FTR");
		for (int i = 0; i < columns.size(); i ++) {
			ReportElement re = (ReportElement)columns.elementAt(i);
			if (re.getID().equals("")) re.setID(id, QbUtil.toArray(columns));
		}
		for (int i = 0; i < charts.size(); i ++) {
			ReportElement re = (ReportElement)charts.elementAt(i);
			if (re.getID().equals("")) re.setID(id, QbUtil.toArray(charts));
		}
		for (int i = 0; i < subReports.size(); i ++) {
			ReportElement re = (ReportElement)subReports.elementAt(i);
			if (re.getID().equals("")) re.setID(id, QbUtil.toArray(subReports));
		}
		if ( (formattedRows != null) && (formattedRows.size() > 0)) {
			Object[] o = formattedRows.values().toArray();
			for (int i = 0; i<o.length; i++){
				FormattedRow fRow = (FormattedRow) o[i];
				Vector fVec = fRow.getRowElements();
				if ( (fVec != null) ){
					for(int j = 0; j< fVec.size(); j++){					
						ReportElement re = fRow.getReportElement(j);
						if (re.getID().equals("")) re.setID(id, QbUtil.toArray(fRow.getRowElements()));
					}
				}
			}
		}
	}

	public boolean formulaReferenced(Formula formula) {
		// Only header and footer are checked for formulas; scriptReferenced also checks every
		// column.
		if (header.formulaReferenced(formula)) return true;
		else if (footer.formulaReferenced(formula)) return true;
		else return false;
	}

	public boolean scriptReferenced(Script script) {
		if (header.scriptReferenced(script)) return true;
		else if (footer.scriptReferenced(script)) return true;
		else {
			for (int i = 0; i < this.getColumns().size(); i ++) {
				if (this.getColumn(i).scriptReferenced(script)) return true;
			}
			return false;
		}
	}

	public void createFormulaObject(Report report) {
		header.createFormulaObject(report);
		footer.createFormulaObject(report);
	}

	public void createFormulaObjectFromName(Report report) {
		header.createFormulaObjectFromName(report);
		footer.createFormulaObjectFromName(report);
	}

	public void createScriptObject(Vector scripts) {
		// Scripts are created in header, columns, footer order.
		header.createScriptObject(scripts);
		for (int i = 0; i < this.getColumns().size(); i ++) {
			this.getColumn(i).createScriptObject(scripts);
		}
		footer.createScriptObject(scripts);
	}

	public void createScriptObjectFromName(Vector scripts) {
		super.createScriptObjectFromName(scripts);
		
		header.createScriptObjectFromName(scripts);
		footer.createScriptObjectFromName(scripts);
		ReportElement[] cs = this.getTableElements();
		for (int i = 0; i < cs.length; i ++) {
			cs[i].createScriptObjectFromName(scripts);
		}					
	}

	/**
	 * Search order: header, columns, images, subreports, formatted-row elements, footer. The first
	 * element with a matching ID wins. RTF objects and the master section are not searched.
	 */
	public ReportElement getData(String id) {
		ReportCell rc = header.getData(id);
		if (rc != null) return rc;
		for (int i = 0; i < columns.size(); i ++) {
			ReportElement re = (ReportElement)columns.elementAt(i);
			if (re.getID().equals(id)) {
				return re;
			}
		}
		for (int i = 0; i < charts.size(); i ++) {
			ReportElement re = (ReportElement)charts.elementAt(i);
			if (re.getID().equals(id)) {
				return re;
			}
		}
		for (int i = 0; i < subReports.size(); i ++) {
			ReportElement re = (ReportElement)subReports.elementAt(i);
			if (re.getID().equals(id)) {
				return re;
			}
		}
		if ( (formattedRows != null) && (formattedRows.size() > 0)) {
			Object[] o = formattedRows.values().toArray();
			for (int i = 0; i<o.length; i++){
				FormattedRow fRow = (FormattedRow) o[i];
				Vector fVec = fRow.getRowElements();
				for(int j = 0; fVec != null && j< fVec.size(); j++){					
					ReportElement re = fRow.getReportElement(j);
					if (re.getID().equals(id)) {
						return re;
					}
				}
			}
		}
		rc = footer.getData(id);
		if (rc != null) return rc;
		return null;
	}

	public String[] getSecurityLevels() {
		Vector securityLevels = new Vector();
		String[] sl = super.getSecurityLevels();
		// The base-class list is taken as it is. Later lists add only names not already present,
		// keeping first-seen order.
		for (int i = 0; i < sl.length; i ++) securityLevels.addElement(sl[i]);
		sl = header.getSecurityLevels();
		for (int i = 0; i < sl.length; i ++) {
			if (!securityLevels.contains(sl[i])) securityLevels.addElement(sl[i]);
		}
		sl = footer.getSecurityLevels();
		for (int i = 0; i < sl.length; i ++) {
			if (!securityLevels.contains(sl[i])) securityLevels.addElement(sl[i]);
		}
		ReportElement[] cs = this.getTableElements();
		for (int i = 0; i < cs.length; i ++) {
			sl = cs[i].getSecurityLevels();
			for (int j = 0; j < sl.length; j ++) {
				if (!securityLevels.contains(sl[j])) securityLevels.addElement(sl[j]);
			}
		}
		sl = new String[securityLevels.size()];
		for (int i = 0; i < sl.length; i ++) sl[i] = (String)securityLevels.elementAt(i);
		return sl;
	}

	public String[] getSecuredScripts() {
		Vector securedScripts = new Vector();
		String[] ss = super.getSecuredScripts();
		for (int i = 0; i < ss.length; i ++) securedScripts.addElement(ss[i]);
		ss = header.getSecuredScripts();
		for (int i = 0; i < ss.length; i ++) {
			if (!securedScripts.contains(ss[i])) securedScripts.addElement(ss[i]);
		}
		ss = footer.getSecuredScripts();
		for (int i = 0; i < ss.length; i ++) {
			if (!securedScripts.contains(ss[i])) securedScripts.addElement(ss[i]);
		}
		ReportElement[] cs = this.getTableElements();
		for (int i = 0; i < cs.length; i ++) {
			ss = cs[i].getSecuredScripts();
			for (int j = 0; j < ss.length; j ++) {
				if (!securedScripts.contains(ss[j])) securedScripts.addElement(ss[j]);
			}
		}
		ss = new String[securedScripts.size()];
		for (int i = 0; i < ss.length; i ++) ss[i] = (String)securedScripts.elementAt(i);
		return ss;
	}

	public void setSecurityLevelProperties(String securityLevel, ReportElement re) {
		super.setSecurityLevelProperties(securityLevel, re);
		header.setSecurityLevelProperties(securityLevel, re);
		footer.setSecurityLevelProperties(securityLevel, re);
		ReportElement[] cs = this.getTableElements();
		for (int i = 0; i < cs.length; i ++) {
			cs[i].setSecurityLevelProperties(securityLevel, re);
		}
	}

	/**
	Associates a report object with the underlying sub report(s) represented by the specified file name.
	@param filePath the file name
	@param subReport the report object
	*/
	public void setReportObjectForSubReports(String filePath, ISubReport subReport) {
		header.setReportObjectForSubReports(filePath, subReport);
		footer.setReportObjectForSubReports(filePath, subReport);
		for (int i = 0; i < subReports.size(); i ++) {
			if (!(subReports.elementAt(i) instanceof SubReportObject)) continue;
			SubReportObject sro = (SubReportObject)subReports.elementAt(i);
			if ((sro.getFileName() != null) && (sro.getFileName().equals(filePath))) sro.setSubReport(subReport);
		}
	}

	/**
	Renames the report file name of the subreport(s).
	@param source the original file name
	@param target the new file name
	*/
	public void updateSubReportFileName(String source, String target) {
		header.updateSubReportFileName(source, target);
		footer.updateSubReportFileName(source, target);
		for (int i = 0; i < subReports.size(); i ++) {
			if (!(subReports.elementAt(i) instanceof SubReportObject)) continue;
			SubReportObject sro = (SubReportObject)subReports.elementAt(i);
			if ((sro.getFileName() != null) && (sro.getFileName().equals(source))) sro.setFileName(target);
		}
	}

	/**
	Sets HTML export parameters.
	@param currentURLFieldName the field name for the URL that reloads the current HTML page
	@param parameterString the name and value of a parameter string
	@param exportFileName the HTML file name
	*/
	public void setHTMLParameters(String currentURLFieldName, String parameterString, String exportFileName) {
		header.setHTMLParameters(currentURLFieldName, parameterString, exportFileName);
		footer.setHTMLParameters(currentURLFieldName, parameterString, exportFileName);
		for (int i = 0; i < charts.size(); i ++) {
			if (!(charts.elementAt(i) instanceof ReportChartObject)) continue;
			((ReportChartObject)charts.elementAt(i)).setHTMLParameters(currentURLFieldName, parameterString, exportFileName);
		}
		if (subReports != null) {
			for (int i = 0; i < subReports.size(); i ++) {
				((SubReportObject)subReports.elementAt(i)).setHTMLParameters(currentURLFieldName, parameterString, exportFileName);
			}
		}
	}

	/**
	Sets the path of the directories that contain chart files.
	@param filesPath the file path
	*/
	public void setChartPath(String filesPath) {
		header.setChartPath(filesPath);
		footer.setChartPath(filesPath);
		for (int i = 0; i < charts.size(); i ++) {
			if (!(charts.elementAt(i) instanceof ReportChartObject)) continue;
			ReportChartObject co = (ReportChartObject)charts.elementAt(i);
			String fileName = co.getText();
			if ((fileName == null) || (fileName.trim().equals(""))) continue;
			// Backslashes become slashes and a trailing slash is added before the parts are
			// joined; for example "charts\out" becomes "charts/out/". Blank or null names are
			// skipped.
			fileName = fileName.replace('\\', '/');
			filesPath = filesPath.replace('\\', '/');
			if (!filesPath.endsWith("/")) filesPath += "/";
			fileName = QbUtil.getFileName(fileName);
			co.setText(filesPath + fileName);
		}
		if (subReports != null) {
			for (int i = 0; i < subReports.size(); i ++) {
				((SubReportObject)subReports.elementAt(i)).setChartPath(filesPath);
			}
		}
	}

	/**
	Sets the path of the directories that contain sub report files.
	@param filesPath the sub report file path
	*/
	public void setSubReportPath(String filesPath) {
		header.setSubReportPath(filesPath);
		footer.setSubReportPath(filesPath);
		for (int i = 0; i < subReports.size(); i ++) {
			if (!(subReports.elementAt(i) instanceof SubReportObject)) continue;
			SubReportObject sro = (SubReportObject)subReports.elementAt(i);
			String fileName = sro.getFileName();
			if ((fileName == null) || (fileName.trim().equals(""))) continue;
			fileName = fileName.replace('\\', '/');
			filesPath = filesPath.replace('\\', '/');
			if (!filesPath.endsWith("/")) filesPath += "/";
			fileName = QbUtil.getFileName(fileName);
			sro.setFileName(filesPath + fileName);
		}
	}

	/**
	Sets the path of the directories that contain images.
	@param filesPath the images file path
	*/
	public void setImagePath(String filesPath) {
		header.setImagePath(filesPath);
		footer.setImagePath(filesPath);
		for (int i = 0; i < charts.size(); i ++) {
			// Charts, grids and lines are skipped; every other image has its URL rebuilt.
			if (charts.elementAt(i) instanceof ReportChartObject||charts.elementAt(i) instanceof ReportGrid || charts.elementAt(i) instanceof ReportLine) continue;
			ReportImage image = (ReportImage)charts.elementAt(i);
			String fileName = image.getImageURL() == null ? null : image.getImageURL().toString();
			if ((fileName == null) || (fileName.trim().equals(""))) continue;
			fileName = fileName.replace('\\', '/');
			filesPath = filesPath.replace('\\', '/');
			if (!filesPath.endsWith("/")) filesPath += "/";
			fileName = QbUtil.getFileName(fileName);
			// A path that does not form a valid URL is printed, that image keeps its old URL, and
			// the loop goes on.
			try {
				image.setImageURL(new URL(filesPath + fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (subReports != null) {
			for (int i = 0; i < subReports.size(); i ++) {
				((SubReportObject)subReports.elementAt(i)).setImagePath(filesPath);
			}
		}
	}

	/**
	Gets the minimum width allowed for this table based on the size of the elements
	contained by this table and its header and footer.
	@return the minimum width
	*/
	public double getMinWidth() {
		double x = 0;
		double y = 0;
		// The result is the largest of the header, body and footer minimum widths.
		double minWidth = header.getMinWidth();
        
		double bodyMinWidth = this.getBodyMinWidth();
		if(bodyMinWidth > minWidth)
			minWidth = bodyMinWidth;

		double minW2 = footer.getMinWidth();
		if(minW2 > minWidth)
			minWidth = minW2;        
        
		return minWidth;
	}
	
	public double getBodyMinWidth() {
		double x = 0;
		double y = 0;
        
		// Returns the rightmost edge (X plus width) over visible columns, all images and all
		// subreports; RTF objects are not counted. Example: a column at X 1 with width 2 and an
		// image at X 0.5 with width 3 give 3.5.
		for (int i = 0; i < columns.size(); i ++) {
			ReportColumn rc = (ReportColumn)columns.elementAt(i);
			if ( !rc.isVisible() )	continue;
			y = rc.getWidth() + rc.getX();
			if (y > x) x = y;
		}
		for (int i = 0; i < charts.size(); i ++) {
			ReportElement image = (ReportElement)charts.elementAt(i);
			y = image.getWidth() + image.getX();
			if (y > x) x = y;
		}
		for (int i = 0; i < subReports.size(); i ++) {
			ReportElement rc = (ReportElement)subReports.elementAt(i);
			y = rc.getWidth() + rc.getX();
			if (y > x) x = y;
		}
		return x;        
	}

    
	/**
	Gets the minimum height allowed for this table based on the visible columns, lines
	and grids contained by this table.
	@return the minimum height
	*/
	public double getMinHeight() {
		double y = 0;
		double x = 0;
		for (int i = 0; i < columns.size(); i ++) {
			ReportColumn rc = (ReportColumn)columns.elementAt(i);
			if (rc.isVisible() == false) continue;
			x = rc.getHeight() + rc.getY();
			if (x > y) y = x;
		}
		// Column wraps, plain images and charts add nothing. A vertical line counts its bottom
		// edge, a horizontal line 0.02 less, and a DOUBLE horizontal line adds twice (height -
		// 0.02). Example: a horizontal line at Y 1 with height 0.05 gives 1.03, or 1.09 if DOUBLE.
		for (int i = 0; i < charts.size(); i ++) {
			if (charts.elementAt(i) instanceof ColumnWrap) x = 0;
			else if (charts.elementAt(i) instanceof ReportLine) {
				ReportLine rl = (ReportLine)charts.elementAt(i);
				if (rl.isVertical()) x = rl.getHeight() + rl.getY();
				else {
					x = rl.getHeight() + rl.getY() - 0.02;
					if (rl.getLineStyle() == ReportLine.DOUBLE) x += 2 * (rl.getHeight() - 0.02);
				}
			} else if (charts.elementAt(i) instanceof ReportGrid) x = ((ReportGrid)charts.elementAt(i)).getHeight() + ((ReportGrid)charts.elementAt(i)).getY();
			else x = 0;
			if (x > y) y = x;
		}
		return y;
	}

	/**
	Resizes the table element, its header, footer, columns and images.
	@param width the new width
	@param height the new height
	*/
	public void resize(double width, double height) {
		// Header, columns, images and footer are resized; subreports, RTF objects and the master
		// section are not.
		header.resize(width, height);
		for (int i = 0; i < columns.size(); i ++) {
			((ReportElement)columns.elementAt(i)).resize(width, height);
		}
		for (int i = 0; i < charts.size(); i ++) {
			((ReportElement)charts.elementAt(i)).resize(width, height);
		}
		footer.resize(width, height);
	}

	/**
	Sets the linked report lines and grid lines associated with this report table.
	@param report the IReport object
	*/
	public void setGridLineLink(IReport report) {
		header.setGridLineLink(report);
		for (int i = 0; i < charts.size(); i ++) {
			ReportElement rl = (ReportElement)charts.elementAt(i);
			if (rl instanceof ReportLine) {
				ReportLine line = (ReportLine)rl;
				// The previous ID is looked up across the whole report and cast to the same class,
				// and the link is set in both directions. An ID with no match leaves previous
				// null.
				if (line.getPreviousID() != null) {
					ReportLine prev = (ReportLine)report.getData(line.getPreviousID());
					line.setPrevious(prev);
					if (prev != null) prev.setNext(line);
				}
			} else if (rl instanceof ReportGrid) {
				ReportGrid grid = (ReportGrid)rl;
				if (grid.getPreviousID() != null) {
					ReportGrid prev = (ReportGrid)report.getData(grid.getPreviousID());
					grid.setPrevious(prev);
					if (prev != null) prev.setNext(grid);
				}
			}
		}
		footer.setGridLineLink(report);
	}

	public void setWidth(double width) {
		// Propagates to header and footer only; columns keep their widths.
		super.setWidth(width);
		header.setWidth(width);
		footer.setWidth(width);
	}

	/**
	Returns an array of indexes where the specified columns, (x, y) axis contains one or more
	columns, or is in the vicinity of more than one column. If more than one column is
	retrieved, index values are returned in descending order.  For example {3,2,1}.
	The minumum value is <code>0</code>.
	@param x x-axix value relative to left edge of page
	@param y y-axis value relative to top edge of page
	@return array of integer indexes if x and y is within one or more of this table's columns
	*/
	public int[] findReportColumnIndex(double x, double y, int formatRowIndex) {
		Vector coll = new Vector();
		// Scans from the last column, so indexes come out descending. When a column has a
		// formatted cell for formatRowIndex, that cell's bounds are tested instead of the
		// column's. Returns null rather than an empty array when nothing is hit.
		for (int i = this.getColumnCount() - 1; i >= 0; i--) {
			if (this.getColumn(i).getFormattedCellAtRow(formatRowIndex) == null) {
				if (this.getColumn(i).contains(x, y)) {
					coll.addElement(new Integer(i));
				}
			}
			else{
				if (this.getColumn(i).getFormattedCellAtRow(formatRowIndex).contains(x, y)) {
					coll.addElement(new Integer(i));
				}
			}				
		}
		if (coll.size() == 0)
			return null;
		else {
			int[] array = new int[coll.size()];
			for (int i = 0; i < coll.size(); i++) {
				array[i] = Integer.parseInt(coll.elementAt(i).toString());
			}
			return array;
		}
	}

	/**
	Gets the index matrix of all FormattedRows for this object.
	@return FormattedRow index 2 dimensional array
	*/
	public Hashtable getFormattedRows() {
		return formattedRows;
	}
  
	/**
	Sets the index matrix of all FormattedRows for this object.
	@param frmRows FormattedRow index 2 dimensional array
	*/
	public void setFormattedRows(Hashtable frmRows) {
		formattedRows = frmRows;
	}

	/**
	Returns the number of rows that have formatting.
	If there are no formatted rows in this report table,
	then 0 is returned
	@return the number of formatted rows
	*/
	public int getFormattedRowsCount() {
		if ( formattedRows == null ){ return 0; }
		else{
			return formattedRows.size();
		}
	}
	
	/**
	Adds the specified FormattedRow object into the formattedRows array.
	For internal use only.
	@param rowIndex the row index
	@param fRow the FormattedRow object
	*/
	public void addFormattedRow(int rowIndex, FormattedRow fRow){
		if ( formattedRows == null ){
			formattedRows = new Hashtable();
		}
		// Unnamed row elements get IDs only when this table already has an ID. This overload keys
		// the row by row index with no column indexes.
		if ( !(getID().equals("")) ){
			Vector fVec = fRow.getRowElements();
			if ( fVec != null && fVec.size() > 0 ){
				for(int j = 0; j< fVec.size(); j++){					
					ReportElement re = (ReportElement)fVec.elementAt(j); 
					if (re.getID().equals("")) re.setID(this.getID(), QbUtil.toArray(fVec));
				}
			}
		}
		// An existing entry under an equal key is replaced.
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
		formattedRows.put(fRowKey, fRow);
	}
	/**
	 * Overloaded method
	 * <br>Please use it instead of <code>addFormattedRow(int rowIndex, FormattedRow fRow)</code>
	 * @param rowIndex the row index
	 * @param fRow the FormattedRow object
	 * 
	 */
	public void setFormattedRow(int rowIndex, FormattedRow fRow){
		addFormattedRow(rowIndex, fRow);
	}
	/**
	Adds the specified FormattedRow object into the formattedRows array.
	For internal use only.
	@param rowIndex the row index
	@param cIndexes the column indexes of the table
	@param fRow the FormattedRow object
	*/
	public void addFormattedRow(int rowIndex, Vector cIndexes, FormattedRow fRow){
		int[] colIndexes = null;
		// A null or empty vector maps to a null index array, giving the same key as the int-only
		// overloads.
		if ( cIndexes != null && cIndexes.size() > 0 ){
			colIndexes = QbUtil.convertVectorToIntArray(cIndexes);
		}
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, colIndexes);
		addFormattedRow(fRowKey, fRow);
	}
	/**
	Adds the specified FormattedRow object into the formattedRows array.
	For internal use only.
	@param fRowKey the FormattedRowKey including row and column index
	@param fRow the FormattedRow object
	*/
	public void addFormattedRow(FormattedRowKey fRowKey, FormattedRow fRow) {
		if ( formattedRows == null ){
			formattedRows = new Hashtable();
		}
		if ( !(getID().equals("")) ){
			Vector fVec = fRow.getRowElements();
			for(int j = 0; fVec != null && j< fVec.size(); j++){					
				ReportElement re = (ReportElement)fVec.elementAt(j); 
				if (re.getID().equals("")) re.setID(this.getID(), QbUtil.toArray(fVec));
			}
		}
		formattedRows.put(fRowKey, fRow);
	}
	/**
	 * Overloaded method
	 * <br>Please use it instead of <code>addFormattedRow(FormattedRowKey fRowKey, FormattedRow fRow)</code>
	 * @param fRowKey the FormattedRowKey including row and column index
	 * @param fRow the FormattedRow object
	 */
	public void setFormattedRow(FormattedRowKey fRowKey , FormattedRow fRow){
		addFormattedRow(fRowKey,fRow);
	}
	

	/**
	Returns the FormattedRow object for the specified row index.
	For internal use only.
	@param rowIndex the row index
	@param col the column indexes of the table
	@return the FormattedRow object
	*/
	public FormattedRow getFormattedRow(int rowIndex, Vector col){
		int[] colIndexes = null;
		if ( col != null && col.size() > 0 ){
			colIndexes = QbUtil.convertVectorToIntArray(col);
		}
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, colIndexes);
		return getFormattedRow(fRowKey);
	}
	/**
	Returns the FormattedRow object for the specified key.
	@param fRowKey the key of the formatted row
	@return the FormattedRow object
	*/
	public FormattedRow getFormattedRow(FormattedRowKey fRowKey){
		if ( formattedRows != null && formattedRows.containsKey(fRowKey) ) 
			return (FormattedRow)formattedRows.get(fRowKey);
		else
			return null;
	}
	/**
	Checks if the specified row index has a formatted row.
	@param rowIndex the row index
	@return <code>true</code> if the specified row index has a formatted row 
	*/
	public boolean isFormattedRow(int rowIndex){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
		return isFormattedRow( fRowKey );
	}

	/**
	Checks if the specified row index has a formatted row.
	@param fRowKey key for the FormattedRow, which contains
		row index & column index(es).
	@return <code>true</code> if the specified row index has a formatted row 
	*/
	public boolean isFormattedRow(FormattedRowKey fRowKey){
		if ( formattedRows != null ){			
			return formattedRows.containsKey(fRowKey);				
		}  else return false;
	}
	/**
	Removes the FormattedRow object from the formattedRows array.
	For internal use only.
	@param rowIndex the row index
	*/
	public void removeFormattedRow(int rowIndex){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
		removeFormattedRow(fRowKey);
	}
	/**
	Removes the FormattedRow object from the formattedRows array.
	For internal use only.
	@param fRowKey the key of the formatted row
	*/
	public void removeFormattedRow(FormattedRowKey fRowKey){
		if ( formattedRows != null && formattedRows.containsKey(fRowKey) ){
			formattedRows.remove(fRowKey);	
		}				
	}
	
	public void removeAllFormattedRows() {
		formattedRows = null;
	}

	/**
	Returns an array of indexes of ReportElement objects at the specified x or y values,
	relative to the top left corner of the page. If more than one ReportElement is
	retrieved, index values are returned in descended order. For example (3, 2, 1).<br>
	@param x x-axis value, relative to the left edge of the page
	@param y y-axis value, relative to the top edge of the page
	@param rowIndex the formatted row index (zero based)
	@return array of integer indexes if x and y are within one or more of the
	ReportElements in the specified FormattedRow object
	*/
	public int[] findRowElementIndex(double x, double y, int rowIndex){
		if ( rowIndex >= 0 ){
			FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
			return findRowElementIndex(x, y, fRowKey);
		} else{
			return null;
		}
	}

	/**
	Returns the ReportElement of the formatted row at the specified row index
	at the specified element index.
	@param rowIndex the row index
	@param eleIndex the ReportElement index
	@return ReportElement
	*/
	public ReportElement getRowElement(int rowIndex, int eleIndex){
		if ( eleIndex >= 0 && rowIndex >= 0 ){
			FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
			return getRowElement(fRowKey, eleIndex);
		} else{
			return null;
		}		
	}
	
	/**
	Returns an array of indexes of ReportElement objects at the specified x or y values,
	relative to the top left corner of the page. If more than one ReportElement is
	retrieved, index values are returned in descended order. For example (3, 2, 1).<br>
	@param x x-axis value, relative to the left edge of the page
	@param y y-axis value, relative to the top edge of the page
	@param fRowKey key for the specified FormattedRow object
	@return array of integer indexes if x and y are within one or more of the
	ReportElements in the specified FormattedRow object
	*/
	public int[] findRowElementIndex(double x, double y, FormattedRowKey fRowKey) {
		Vector coll = new Vector();
		if ( formattedRows != null && formattedRows.containsKey(fRowKey) ){
			Vector ele = getFormattedRow(fRowKey).getRowElements();
			if ( ele != null && ele.size() > 0){
				for (int i = 0; i< ele.size() ; i++) {
					if ( ((ReportElement)ele.elementAt(i)).contains(x, y) ) {
						coll.addElement(new Integer(i));
					}				
				}
			}
		}
		// Returns null when the key has no formatted row or nothing is hit.
		if (coll.size() == 0) return null;
		else {
			int[] array = new int[coll.size()];
			for (int i = 0; i < coll.size(); i++) {
				array[i] = Integer.parseInt(coll.elementAt(i).toString());
			}
			return array;
		}
	}
	/**
	Returns the ReportElement of the specified FormattedRow object at a specific index of the FormattedRow elements vector.
	For internal use only.
	@param fRowKey key for the specified FormattedRow object
	@param eleIndex the ReportElement index
	@return the ReportElement
	*/
	public ReportElement getRowElement(FormattedRowKey fRowKey, int eleIndex){
		if ( fRowKey != null && eleIndex >= 0 ){
			if ( formattedRows != null && formattedRows.containsKey(fRowKey) ){
				Vector ele = getFormattedRow(fRowKey).getRowElements();
				if ( ele != null && ele.size() > 0){
					// An eleIndex beyond the row's size is not range-checked here;
					// Vector.elementAt throws ArrayIndexOutOfBoundsException.
					return (ReportElement)ele.elementAt(eleIndex);
				}else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}	
	}
	/**
	Adds the specified ReportCell object to an existing FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then add
	the ReportCell in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param rc the ReportCell object
	*/
	public void addReportCellToRow(int rowIndex, ReportCell rc){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
		addReportCellToRow(fRowKey, rc);
	}
	/**
	Adds the specified ReportCell object to an existing FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then add
	the ReportCell in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param cIndexes the column indexes of the table
	@param rc the ReportCell object
	*/
	public void addReportCellToRow(int rowIndex, Vector cIndexes, ReportCell rc){
		int[] cIndex = QbUtil.convertVectorToIntArray(cIndexes);
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, cIndex);
		addReportCellToRow(fRowKey, rc);
	}
	/**
	Adds the specified ReportCell object to an existing FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then add
	the ReportCell in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param cIndex the column index of the table
	@param rc the ReportCell object
	*/
	public void addReportCellToRow(int rowIndex, int[] cIndex, ReportCell rc){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, cIndex);
		addReportCellToRow(fRowKey, rc);
	}
	/**
	Adds the specified ReportCell object to an existing FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then add
	the ReportCell in it.<br>
	For internal use only.
	@param fRowKey key of the FormattedRow object to be modified
	@param rc the ReportCell object
	*/
	private void addReportCellToRow(FormattedRowKey fRowKey, ReportCell rc){
		FormattedRow fRow = null;
		// An existing row is extended in place, while a new row takes this table's height. Either
		// way the row is put back, which also assigns IDs to unnamed elements.
		if (isFormattedRow(fRowKey)){
			fRow = getFormattedRow(fRowKey);
			if ( fRow == null ){
				fRow = new FormattedRow(this.getHeight(), null);
			}			
			fRow.addElement(rc);
		} else{
			fRow = new FormattedRow(this.getHeight(), null);
			fRow.addElement(rc);
		}
		addFormattedRow(fRowKey, fRow);
	}
	/**
	Sets the height of the specified FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then sets
	the height in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param height (in inches) of the FormattedRow object
	*/
	public void setHeightOfRow(int rowIndex, double height){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, null);
		setHeightOfRow(fRowKey, height);
	}
	/**
	Sets the height of the specified FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then sets
	the height in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param cIndexes column indexes of the specified FormattedRow object to be modified
	@param height (in inches) of the FormattedRow object
	*/
	public void setHeightOfRow(int rowIndex, Vector cIndexes, double height){
		int[] cIndex = QbUtil.convertVectorToIntArray(cIndexes);
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, cIndex);
		setHeightOfRow(fRowKey, height);
	}
	/**
	Sets the height of the specified FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then sets
	the height in it.<br>
	For internal use only.
	@param rowIndex index of the FormattedRow object to be modified
	@param cIndex column index of the specified FormattedRow object to be modified
	@param height (in inches) of the FormattedRow object
	*/
	public void setHeightOfRow(int rowIndex, int[] cIndex, double height){
		FormattedRowKey fRowKey = new FormattedRowKey(rowIndex, cIndex);
		setHeightOfRow(fRowKey, height);
	}
	/**
	Sets the height of the specified FormattedRow object.
	If there is no existing FormattedRow object, then it creates a new one, then sets
	the height in it.<br>
	For internal use only.
	@param fRowKey key of the FormattedRow object to be modified
	@param height (in inches) of the FormattedRow object
	*/
	public void setHeightOfRow(FormattedRowKey fRowKey, double height){
		FormattedRow fRow = null;
		// An existing row keeps its elements and only its height changes. Otherwise an empty row
		// of that height is added.
		if (isFormattedRow(fRowKey)){
			fRow = getFormattedRow(fRowKey);
			if ( fRow == null ){
				fRow = new FormattedRow(height, null);
			} else {
				fRow.setRowHeight(height);
			}
		} else{
			fRow = new FormattedRow(height, null);
		}
		addFormattedRow(fRowKey, fRow);
	}
	/**
	Gets the count of the images in a table.
	@return the number of images in this table
	*/
	public int getImageCount() {
		return charts.size();
	}
	
	/**
	Gets the image object at the specified index in the image collection.
	@param at the image index
	@return this image
	*/
	public ReportImage getImage(int at) {
		/*get image at*/
		return (ReportImage)charts.elementAt(at);
	}

	/**
	Gets the all images in a table.
	@return the array of images
	*/
	public ReportImage[] getImage() {
		/*Get images*/
		ReportImage[] images = new ReportImage[getImageCount()];
		for(int i=0; i<images.length; i++) {
			images[i] = (ReportImage)charts.elementAt(i);
		}
		return images;
	}
	
	/**
	Adds the specified image to the image collection.
	@param image the image to add
	*/
	public void addImage(ReportImage image) {
		/*Add image*/
		if ( !(getID().equals("")) && image.getID().equals("") ) image.setID(this.getID(), QbUtil.toArray(charts));
		charts.addElement(image);
	}
	
	/**
	Inserts the specified image to the image collection.
	@param at the index of the image
	@param image the image object to add
	*/
	public void addImage(int at, ReportImage image) {
		/*add image*/
		if ( !(getID().equals("")) && image.getID().equals("") ) image.setID(this.getID(), QbUtil.toArray(charts));
		charts.insertElementAt(image, at);
	}

	/**
	Removes the image at the specified index from the image collection.
	@param at the index of the image
	*/
	public void removeImage(int at) {
		/*remove the chart*/
		charts.removeElementAt(at);
	}
	
	/**
	Gets the index of the specified image.
	For internal use only.
	@param image, the image object
	*/
	public int indexOf(ReportImage image) {
		/*First, find the index*/
		for (int i=0; i<charts.size(); i++) {
			// Matches with equals, and the first match wins.
			if ( getImage(i).equals(image) ) return i;
		}
		return -1;
	}

	public int update(ReportImage image) {
		/*First, find the index*/
		for (int i = 0; i < charts.size(); i++) {
			// Replaces the first image with the same ID and returns its index. Returns -1 and
			// leaves the collection unchanged when none matches.
			if (getImage(i).getID().equals(image.getID())) {
				charts.setElementAt(image, i);
				return i;
			}
		}
		return -1;
	}

	/**
	Removes the specified image from the image collection.
	@param image the image to remove
	*/
	public void removeImage(ReportImage image) {
		/*Find the index*/
		int index = indexOf(image);
		
		if( index < 0 ) return;
		
		/*Call remove method*/
		removeImage(index);
	}
	
	/**
	Returns an array of indexes of ReportImage objects at the specified x or y values,
	relative to the top left corner of the page. If more than one ReportImage is
	retrieved, index values are returned in descended order. For example (3, 2, 1).<br>
	For internal use only.
	@param x x-axis value, relative to the left edge of the page
	@param y y-axis value, relative to the top edge of the page
	@return array of integer indexes if x and y are within one or more of this table's
	ReportImages
	*/
	public int[] findImageIndex(double x, double y) {
		Vector coll = new Vector();
		// Scans from the last image, so indexes come out descending; returns null when nothing is
		// hit.
		for(int i=getImageCount()-1; i>=0; i--) {
			if ( getImage(i).contains(x, y) ) {
				coll.addElement(new Integer(i));
			}
		}
		if (coll.size() == 0) return null;
		else {
			int[] array = new int[coll.size()];
			for(int i=0; i<coll.size(); i++) {
				array[i] = Integer.parseInt(coll.elementAt(i).toString());
			}
			return array;
		}
	}

	/**
	Returns a sorted array of all ReportImage objects in this table. The elements
	are sorted from top to bottom and left to right. (Text images always nearest
	to the left of rotated images.)
	For internal use only.
	@return array of ReportImage objects
	*/
	public ReportImage[] getSortedImages() {
		return (ReportImage[]) ReportElement.sortElement(getImages(), 1, true);
	}
	
	/*
	private method called internally
	*/
	private ReportImage[] getImages() {
		/*Get images*/
		ReportImage[] images = new ReportImage[charts.size()];
		for (int i = 0; i<images.length; i++) {
			images[i] = (ReportImage)charts.elementAt(i);
		}
		return images;
	}

	/**
	 * Adds the specified subreport to the collection of subreports.
	 * For internal use only.
	 * @param sub The SubReportObject to add
	 */
	public void addSubReport(SubReportObject sub) {
		/*Add subreports into the collection*/
		if ( !(getID().equals("")) && sub.getID().equals("") ) sub.setID(this.getID(), QbUtil.toArray(subReports));
		subReports.addElement(sub);
	}

	/**
	Returns a sorted array of all SubReportObject objects in this table. The elements
	are sorted from top to bottom and left to right. (Text images always nearest
	to the left of rotated images.)
	For internal use only.
	@return array of SubReportObject objects
	*/
	public SubReportObject[] getSortedSubReports() {
		return (SubReportObject[]) ReportElement.sortElement(getSubReports(), 1, true);
	}

	/**
	 * Removes all subReports. 
	 * For internal use only.
	 */
	public void removeAllSubReports() {
		/*Remove references*/
		subReports.removeAllElements();
	}

	/**
	 * Removes the references to all the subreports. 
	 * For internal use only.
	 */
	public void removeSubReportsReference() {
		/*Rebuild the subreport collection*/
		subReports = new Vector();
	}

	/**
	Returns an array of indexes of SubReportObject objects at the specified x or y values,
	relative to the top left corner of the page. If more than one SubReportObject is
	retrieved, index values are returned in descended order. For example (3, 2, 1).<br>
	@param x x-axis value, relative to the left edge of the page
	@param y y-axis value, relative to the top edge of the page
	@return array of integer indexes if x and y are within one or more of this table's
	SubReportObjects
	*/
	public int[] findSubReportIndex(double x, double y) {
		Vector coll = new Vector();
		for(int i=getSubReportCount()-1; i>=0; i--) {
			if ( getSubReport(i).contains(x, y) ) {
				coll.addElement(new Integer(i));
			}
		}
		if(coll.size() == 0) return null;
		else {
			int[] array = new int[coll.size()];
			for(int i=0; i<coll.size(); i++) {
				array[i] = Integer.parseInt(coll.elementAt(i).toString());
			}
			return array;
		}
	}

	/*
	Private method called internally
	*/
	private int indexOfSubReport(SubReportObject sro) {
		/*First, find the index*/
		for(int i=0; i<subReports.size(); i++) {
			if ( getSubReport(i).equals(sro) ) return i;
		}
		return -1;
	}

	/**
	 * Removes the specified SubReport object from subReports.
	 * For internal use only.
	 * @param sro The subreport to remove
	 */
	public void removeSubReport(SubReportObject sro) {
		/*Find the index*/
		int index = indexOfSubReport(sro);
		
		if( index < 0 ) return;
		
		/*Call remove method*/
		removeSubReport(index);
	}

	/**
	 * Removes the subreports with the specified file name. 
	 * For internal use only.
	 * @param fileName The file name of the subreports to remove
	 */
	public void removeSubReportWithFileName(String fileName) {
		if (subReports == null) return;
		// Iterates backwards so that removing an element does not skip the one after it.
		for (int i = subReports.size() - 1; i >= 0; i --) {
			if (((SubReportObject)subReports.elementAt(i)).getFileName().equals(fileName)) subReports.removeElementAt(i);
		}
	}

	/**
	 * Removes the subreport at the specified index. 
	 * For internal use only.
	 * @param at The index of the subreport to be removed
	 */
	public void removeSubReport(int at) {
		/*remove the subreport*/
		subReports.removeElementAt(at);
	}

	/**
	 * Returns the subreport at the specified index from subReports.
	 * For internal use only.
	 * @param at The index of the subreport to be obtained
	 * @return SubReportObject at the specified index
	 */
	public SubReportObject getSubReport(int at) {
		/*get sub report at at*/
		if(at >= 0 && at < this.subReports.size())
			return (SubReportObject)subReports.elementAt(at);
		else
			return null;
	}

	public int getSubReportCount() {
		return subReports.size();
	}

	/**
	 * Returns an array of the subreports.
	 * For internal use only.
	 * @return The array of subreports in this table
	 */
	private SubReportObject[] getSubReports() {
		/*Prepare array and return it*/
		SubReportObject[] sros = new SubReportObject[subReports.size()];
		for (int i = 0; i < subReports.size(); i++) {
			sros[i] = (SubReportObject)subReports.elementAt(i);
		}
		return sros;
	}

	public void renameSubReportFileNames(String[] oldNames, String[] newNames) {
		// Does nothing unless both arrays are present and have the same length.
		if(subReports == null || oldNames == null || newNames == null || oldNames.length != newNames.length) return;
		for(int i=0; i<subReports.size(); i++) {
			for(int j=0; j<oldNames.length; j++) {
				if( oldNames[j].equals( ((SubReportObject)subReports.elementAt(i)).getFileName() ) ) {
					((SubReportObject)subReports.elementAt(i)).setFileName(newNames[j]);
					((SubReportObject)subReports.elementAt(i)).setText(newNames[j]);
					// Ends the inner loop after the first match, so each subreport is renamed at
					// most once per call; its text is set to the new name as well.
					j = oldNames.length;
				}
			}
		}
	}

	/**
	 * Set the parameter map for a subReport.  
	 * For internal use only.
	 * @param fileName The subreport file name
	 * @param parameterMap The new values of parameter map
	 */
	public void setSubReportParameterMap(String fileName, String[] parameterMap) {
		header.setSubReportParameterMap(fileName, parameterMap);
		footer.setSubReportParameterMap(fileName, parameterMap);
		if (subReports == null) return;
		for (int i = subReports.size() - 1; i >= 0; i --) {
			if (((SubReportObject)subReports.elementAt(i)).getFileName().equals(fileName)) ((SubReportObject)subReports.elementAt(i)).setParameterMap(parameterMap);
		}
	}
	
	public void setMasterSection(ReportSection section) {
		masterSection = section;
	}
	
	public ReportSection getMasterSection() {
		return masterSection;
	}

	/*
	used internally.
	*/
	public ReportSection findMasterSection(double x, double y) {
		if ( (masterSection != null) && masterSection.isVisible() && masterSection.contains(x, y) ) 
			return masterSection;
		return null;
	}	

	/*
	For internal use only.
	*/
	public Vector getColumns() {
		return columns;
	}

	/*
	For internal use only.
	*/
	void setColumns(Vector columns) {
		this.columns = columns;
	}

	/**
	 * Gets the number of columns in this table.
	 * @return The number of columns
	 */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * Gets the column at the specified index.
	 * @param at The index of the column to retrieve
	 * @return The ReportColumn at the specified index
	 */
	public ReportColumn getColumn(int at) {
		/*Get column at at*/
		if (at >= 0 && at < this.columns.size())
			return (ReportColumn)columns.elementAt(at);
		else
			return null;
	}

	public boolean hasColumn(ReportElement ce) {
		for (int i = 0; i < getColumnCount(); i ++) {
			if (getColumn(i) == ce) return true;
		}
		return false;
	}

	public int getColumnIndex(ReportElement ce) {
		for (int i = 0; i < getColumnCount(); i ++) {
			if (getColumn(i) == ce) return i;
		}
		return -1;
	}

	/**
	 * Gets all ReportColumns.
	 * @return The array of columns in this table
	 */
	public ReportColumn[] getColumn() {
		/*Get columns*/
		int colCount = getColumnCount();
		ReportColumn[] columns = new ReportColumn[colCount];
		for(int i=0; i<colCount; i++) {
			columns[i] = (ReportColumn)this.columns.elementAt(i);
		}
		return columns;
	}

	/**
	Adds the specified column to the end of the column collection.
	@param column the column to add
	*/
	public void addColumn(ReportColumn column) {
		/*Add column*/
		if ( !(getID().equals("")) && column.getID().equals("") ) column.setID(this.getID(), QbUtil.toArray(columns));
		columns.addElement(column);
	}

	/**
	Inserts the specified column into the column collection.
	@param at the index of where the column is to be added
	@param column the column to add
	*/
	public void addColumn(int at, ReportColumn column) {
		/*add column*/
		if ( !(getID().equals("")) && column.getID().equals("") ) column.setID(this.getID(), QbUtil.toArray(columns));
		columns.insertElementAt(column, at);
	}

	/**
	Removes the column at the specified position.
	@param at the index of the column
	*/
	public void removeColumn(int at) {
		/*remove the column*/
		columns.removeElementAt(at);
	}

	/**
	Gets the visible columns of the table.
	@return <code>True</code> for columns that are visible and <code>False</code> for
	columns that are not visible.
	*/
	public boolean[] getVisibleColumns() {
		/*Check number of the columns*/
		if(this.getColumnCount() == 0) return null;

		/*Prepare to return the array*/
		boolean[] b = new boolean[this.getColumnCount()];
		for(int i=0; i<this.getColumnCount(); i++) {
			b[i] = this.getColumn(i).isVisible();
		}
		
		return b;
	}
	
	/**
	Gets the count of the visible columns in a table.
	@return the number of visible columns in this table
	*/
	public int getVisibleColumnCount() {
		int vccount = 0;

		for(int i=0 ; i < this.getColumnCount(); i++){
			if (this.getColumn(i).isVisible() ) vccount++;
		}
		
		return vccount;
	}

	public ReportColumn[] getVisibleColumnList() {
		ReportColumn[] cols = new ReportColumn[this.getVisibleColumnCount()];
		int c = 0;

		for(int i=0 ; i < this.getColumnCount(); i++){
			if (this.getColumn(i).isVisible() ) cols[c++] = this.getColumn(i);
		}
		
		return cols;
	}

	/**
	Returns a sorted array of all visible columns in this table.
	For internal use only.
	@return array of sorted visible <code>ReportColumn</code> objects
	*/
	public ReportColumn[] getSortedVisibleColumns() {
		/*Check number of the columns*/
		if(this.getColumnCount() == 0) return null;
		return (ReportColumn[]) ReportElement.sortElement(getVisibleColumnList(), 1, true);
	}

	/**
	 * Gets an array of visible elements in this table (columns, images, subreports, rtfs and master row),
	 * ordered from left to right.
	 * For internal use only.
	 * @return Array of ReportElement objects
	 */
	public ReportElement[] getXSortedVisibleElements() {
		// Returns null when the table has no columns, even if it holds images or subreports.
		if(this.getColumnCount() == 0) return null;
		
		ReportColumn[] cols = this.getVisibleColumnList();
		int totalElements = cols.length + getImageCount() + this.getSubReportCount() + getRTFObjectCount();
		if(masterSection != null) totalElements++;
		ReportElement[] elements = new ReportElement[totalElements];
		for(int i=0; i<elements.length; i++) {
			if(i < cols.length) elements[i] = cols[i];
			else if( i< cols.length + getImageCount() ) elements[i] = (ReportElement)getImage(i - cols.length);
			else if( i< cols.length + getImageCount() + getRTFObjectCount() ) elements[i] = (ReportElement)getRTFObject(i - cols.length - getImageCount());
			else if( i >= elements.length-1 && masterSection != null ) elements[i] = (ReportElement) this.masterSection;
			else elements[i] = (ReportElement)getSubReport(i - cols.length - getImageCount() - getRTFObjectCount());
		}
		return ReportElement.sortElement(elements, 1, true);
	}

	/**
	 * Gets an array of visible elements in this table (columns, images, subreports and master row),
	 * ordered from top to bottom.<br>
	 * For internal use only.
	 * @return Array of ReportElement objects
	 */
	public ReportElement[] getYSortedVisibleElements() {
		if(this.getColumnCount() == 0) return null;

		ReportColumn[] cols = this.getVisibleColumnList();
		int totalElements = cols.length + getImageCount() + this.getSubReportCount() + getRTFObjectCount();
		if(masterSection != null) totalElements++;
		ReportElement[] elements = new ReportElement[totalElements];
		for(int i=0; i<elements.length; i++) {
			if(i < cols.length) elements[i] = cols[i];
			else if( i< cols.length + getImageCount() ) elements[i] = (ReportElement)getImage(i - cols.length);
			else if( i< cols.length + getImageCount() + getRTFObjectCount() ) elements[i] = (ReportElement)getRTFObject(i - cols.length - getImageCount());
			else if( i >= elements.length-1 && masterSection != null ) elements[i] = (ReportElement) this.masterSection;
			else elements[i] = (ReportElement)getSubReport(i - cols.length - getImageCount() - getRTFObjectCount());
		}

		return ReportElement.sortElement(elements, 0, true);
	}

	/**
	Gets an array of <code>ReportTableElement</code> objects, excluding the GuideLines.
	For internal use only.
	@return array of <code>ReportTableElement</code> without the GuidelLines
	*/
	public ReportElement[] getTableElementsNoGL() {
		// Built from getTableElements(), so hidden columns are already excluded.
		ReportElement[] tblElements = getTableElements();
		Vector coll = new Vector();
		for (int i = 0; i < tblElements.length; i++) {
			if ( !(tblElements[i] instanceof GuideLine) ) 	coll.addElement(tblElements[i]);
		}

		ReportElement[] result = new ReportElement[coll.size()];
		for (int i = 0; i < coll.size(); i++){
			result[i] = (ReportElement)coll.elementAt(i);
		}
		return result;
	}

	/**
	 * Gets an array of elements in this table (columns, images, subreports and master row).
	 * For internal use only.
	 * @return Array of ReportElement objects
	 */
	public ReportElement[] getTableElements() {
		/*Get all elements - columns, subreports and images*/
		ReportColumn[] cols = this.getVisibleColumnList();
		int totalElements = cols.length + getImageCount() + this.getSubReportCount() + getRTFObjectCount();
		if(masterSection != null) totalElements++;
		ReportElement[] elements = new ReportElement[totalElements];
		// Array layout: visible columns, then images, then RTF objects, then subreports. The
		// master section, when present, takes the last slot. Example with 2 visible columns, 1
		// image, 1 RTF object, 2 subreports and a master section: indexes 0-1 are columns, 2 the
		// image, 3 the RTF object, 4-5 the subreports and 6 the master section. Hidden columns are
		// not included.
		for(int i=0; i<elements.length; i++) {
			if(i < cols.length) elements[i] = cols[i];
			else if( i< cols.length + getImageCount() ) elements[i] = (ReportElement)getImage(i - cols.length);
			else if( i< cols.length + getImageCount() + getRTFObjectCount() ) elements[i] = (ReportElement)getRTFObject(i - cols.length - getImageCount());
			else if( i >= elements.length-1 && masterSection != null ) elements[i] = (ReportElement) this.masterSection;
			else elements[i] = (ReportElement)getSubReport(i - cols.length - getImageCount() - getRTFObjectCount());
		}

		return elements;
	}
	
	/**
	Gets an array of elements in this table (columns, images, subreports and master row)
	and specified formated row.
	For internal use only.
	@param rowIdx the formatted row index
	@return array of ReportElement objects
	*/
	public ReportElement[] getTableElements(int rowIdx) {
		FormattedRowKey fRowKey = new FormattedRowKey(rowIdx, null);
		return getTableElements(fRowKey);
	}

	/**
	Gets an array of elements in this table (columns, images, subreports and master row)
	plus the specified formated row.
	@param fRowKey the key of the FormattedRow object to include
	@return array of ReportElement objects
	*/
	public ReportElement[] getTableElements(FormattedRowKey fRowKey) {
		if ( !isFormattedRow(fRowKey) ){
			return getTableElements();
		} else{
			Vector rowEleVec = getFormattedRow(fRowKey).getRowElements();
			/*Get all elements - columns, subreports and images*/
			ReportColumn[] cols = this.getVisibleColumnList();
			int totalElements = cols.length + rowEleVec.size() + getImageCount() + this.getSubReportCount() + getRTFObjectCount();
			if(masterSection != null) totalElements++;
			ReportElement[] elements = new ReportElement[totalElements];
			// This has the same layout as getTableElements(), except that the formatted row's
			// elements sit right after the visible columns. All later offsets shift by the row's
			// element count.
			for(int i=0; i<elements.length; i++) {
				if(i < cols.length) {
					elements[i] = cols[i];
				}
				else if( i < (cols.length + rowEleVec.size()) ) {
					elements[i] = (ReportElement)rowEleVec.elementAt(i-cols.length);
				}
				else if( i< cols.length + rowEleVec.size() + getImageCount() ) {
					elements[i] = (ReportElement)getImage(i - cols.length - rowEleVec.size());
				}
				else if( i< cols.length + rowEleVec.size() + getImageCount()
				 + getRTFObjectCount() ) {
					elements[i] = (ReportElement)getRTFObject(i - cols.length
					 - rowEleVec.size() - getImageCount());
				}
				else if( i >= elements.length-1 && masterSection != null) {
					elements[i] = (ReportElement) this.masterSection;
				}
				else{
					elements[i] = (ReportElement)getSubReport(i - cols.length -
					 rowEleVec.size() - getImageCount() - getRTFObjectCount());
				}
			}
			return elements;
		}
	}

	/**
	Returns <code>true</code> if the table is visible. This means that it has columns or that
	it contains one or more <code>ReportLine</code> or <code>ReportGrid</code> objects.
	<P>.
	@return <code>true</code> if the table is visible.
	*/
	public boolean hasVisibleElements() {
		// Plain images, charts and subreports do not make the table count as visible.
		if ( getVisibleColumnCount() > 0 ) return true;
		for (int i = 0; i < this.getImageCount(); i++) {
			ReportImage ri = getImage(i);
			if ( (ri instanceof ReportLine) || (ri instanceof ReportGrid) ) return true;
		}
		return false;
	}

	/**
	 * Sets the drill down data for a column. The drill down data will be attached to every cell generated for the column.
	 * For internal use only.
	 * @param columnNum The column number for which data is to be set
	 * @param data The data for the column
	 */
	public void setDrillDownData(int columnNum, Object data) {
		// An out-of-range column number yields null from getColumn, and the resulting exception is
		// dropped, so the call is a silent no-op.
		try {
			getColumn(columnNum).setDrillDownData(data);
		} catch(Exception e) {
		}
	}
	
	/**
	Moves all ReportTableElement objects that are to the right of the specified
	column adjacent to the left or right of the changed element.
	@param re the <code>ReportTableElement</code> affected by the adjustment. The
	other <code>ReportTableElement</code> objects are moved within the table.
	@param isXAxis <code>true</code> for the x-axis and<code>false</code> for the y-axis.
	@param extent the difference between the widths or heights of the current and
	historical values (the extra size of the element).
	*/
	public void shift(ReportElement re, boolean isXAxis, double extent) {
		// Guide lines are excluded from the elements that get shifted.
		ReportElement.shift(re, getTableElementsNoGL(), isXAxis, extent);
	}

	/**
	Extends the length or width of free space after moving an element.
	@param re the <code>ReportTableElement</code> affected by the adjustment. The
	other <code>ReportTableElement</code> objects are moved within the table.
	@param isXAxis <code>true</code> for the x-axis and <code>false</code> for the y-axis.
	@param extent the difference between the widths or heights of the current and
	historical values (the extra size of the element).
	
	*/
	public void shiftOnMove(ReportElement re, boolean isXAxis, double extent) {
		ReportElement.shiftOnMove(re, getTableElementsNoGL(), isXAxis, extent);
	}

	/**
	Moves elements in various directions depending on the direction
	in which the treetable is being expanded.
	For internal use only.
	@param re the element whose size is being adjusted
	@param isXAxis <code>true</code> for the x-axis and <code>false</code> for the y-axis.
	@param extent extra size of element being adjusted
	*/
	public void shiftObjectsOnMove(ReportElement re, boolean isXAxis, double extent) {
		ReportElement.shiftObjectsOnMove(re, getTableElementsNoGL(), isXAxis, extent);
	}


	/**
	Gets columns for making a virtual table for HTML export.
	*/
	public Vector getColumnsForHTML() {
		// All columns are included, hidden ones too.
		ReportElement[] vColumn = new ReportElement[this.columns.size()];
		for (int i = 0; i < this.columns.size(); i++) {
			vColumn[i] = getColumn(i);
		}
		return ReportElement.sortElement(vColumn);
	}

	/**
	 * Gets the maximum number of rows in the table.
	 * @return The number of rows in this table
	 */
	public int getRowCount() {
		/*Get number of the columns*/
		if(this.getColumnCount() == 0) return 0;
		
		/*Return the number of data elements*/
		return this.getColumn(0).getDataCount();
	}

	/**
	 * Gets the table header. For internal use only.
	 * @return The ReportSection representing the header
	 */
	public ReportSection getHeader() {
		return header;
	}

	/**
	 * Sets the table header. Called internally when building a ReportTable from a pre-saved Report.
	 * @param header The section to set the header to
	 */
	public void setHeader(ReportSection header) {
		this.header = header;
	}

	/**
	 * Gets the table footer. For internal use only.
	 * @return The ReportSection representing the footer
	 */
	public ReportSection getFooter() {
		return footer;
	}

	/**
	 * Sets the table footer. Called internally when building a ReportTable from a pre-saved Report.
	 * @param footer The section to set the footer to
	 */
	public void setFooter(ReportSection footer) {
		this.footer = footer;
	}

  
	/**
	Returns a 0, reserving for the futher implementation.
	@return the number of row break headers in the table
	*/
	public int countRowBreakHeader() {
		return 0;
	}

	/*
	Reserved for the breaking of rows. Returns null.
	*/
	public ReportSection getRowBreakHeader(int i) {
		return null;
	}

	/**
	Returns 0, reserving for the futher implementation.
	@return the number of row break footers in the table
	*/
	public int countRowBreakFooter() {
		return 0;
	}

	/**
	Returns null, reserving for the futher implementation.
	@return null
	*/
	public ReportSection getRowBreakFooter(int i) {
		return null;
	}

	/**
	Returns -1, reserving for the futher implementation.
	@return -1
	*/
	public int getStartOfColumnBreakColumn() {
		return -1;
	}

	/**
	Returns -1, reserving for the futher implementation.
	@return -1
	*/
	public int getEndOfColumnBreakColumn() {
		return -1;
	}
  
	/**
	Returns 0, reserving for the futher implementation.
	@return 0
	*/
	public int getColumnBreakColumnCount() {
		return 0;
	}

	/**
	 * Sets the border for the ReportTable and all its columns. The border is enabled by passing 1, disabled by passing 0.
	 * @param border 1 if border is to be enabled, 0 if it is to be disabled
	 */
	public void setBorder(int border) {
		super.setBorder(border);

		// Propagates to every column, hidden ones included.
		for (int i = 0; i < this.getColumnCount(); i++) {
			this.getColumn(i).setBorder(border);
		}
	}

	/**
	 * Sets the border color for the ReportTable and all its columns.
	 * @param borderColor The new border color
	 */
	public void setBorderColor(Color borderColor) {
		super.setBorderColor(borderColor);

		for (int i = 0; i < this.getColumnCount(); i++) {
			this.getColumn(i).setBorderColor(borderColor);
		}
	}

	public void formatTable() throws Exception {
	}

	/**
	 * Gets the value of a ReportCell for a specified row and column. For internal use only.
	 * @param cell The ReportCell for which the value should be generated
	 * @param secColRowIndex The row number in the secondary table
	 * @param secColNum The column number in the secondary table
	 * @param rowNum The row number in this table
	 * @param colNum The column number in this table
	 * @return Data value for the specified cell
	 */
	public Object getValue(ReportCell cell, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report) {
		// The security-level switch here is applied unconditionally. The finally block repeats the
		// call with the same element on every exit, including exceptions.
		ReportElement re = cell.getSecurityLevel(report.getPreviewSecurityLevel());
		if (re != null) {
			ReportCell rc = new ReportCell();
			rc.copy(re);
			re = rc;
		}
		cell.switchSecurityProperties(re);
		try {
			/*If this cell has the formula, then return its value*/
			if(cell.getFormulaName() != null || cell.getFormulaObj() != null || cell.getFormula() != null){
				Object result = null;

				// A formula object is built on first use, from the name and then from the formula
				// text. When both are present, both calls run, text last.
				if(cell.getFormulaObj() == null) {
					if ( cell.getFormulaName() != null )
						cell.createFormulaObjectFromName(report);
					if ( cell.getFormula() != null )
						cell.createFormulaObjectFromText(report);
				}
				/*Get calculate the result*/
				result = cell.getFormulaObj().getValue(this, -1, secColRowIndex, secColNum, rowNum, colNum, report, cell, null, true);

				// An image result is copied into a new ReportImage, and the cell's own properties
				// are then copied over it. Each call therefore returns a new image object.
				if(result instanceof ReportImage){
					ReportImage img = new ReportImage();
					img.copy( (ReportImage)result );		
					img.copy(cell);
					return img;
				}

				return result;
			}

			/*If not... return the text of it*/
			return cell.getText();
		} catch(Exception e) {
			throw new IllegalArgumentException(IOUtil.getStackTrace(e));
		} catch (Error e) {
			throw new IllegalArgumentException();
		} finally {
			cell.switchSecurityProperties(re);
		}
	}

	/**
	 * Formats the ReportCell. Cell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only from the engine.
	 * @param cell ReportCell object for formatting
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportCell cell, Report report){
		return formatCell(cell,1,1,1,1,report, false);
	}
	
	/**
	 * Formats the ReportCell. Cell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only from the engine.
	 * @param cell ReportCell object for formatting
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportCell cell, Report report,  boolean pasteToTempReport){
		return formatCell(cell,1,1,1,1,report, pasteToTempReport);
	}
	/**
	 * Formats the ReportCell. Cell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only from the engine.
	 * @param cell ReportCell object for formatting
	 * @param rowNum The row number
	 * @param colNum The column number
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportCell cell, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report){
		return formatCell(cell,secColRowIndex,secColNum, rowNum,colNum,report, false);
	}

	/**
	 * Formats the ReportCell. Cell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only from the engine.
	 * @param cell ReportCell object for formatting
	 * @param rowNum The row number
	 * @param colNum The column number
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportCell cell, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report, boolean pasteToTempReport){
		return formatCell(cell, -1, secColRowIndex,secColNum, rowNum,colNum,report ,  pasteToTempReport);
	}
	
	/**
	 * Formats the ReportCell. Cell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only from the engine.
	 * @param cell ReportCell object for formatting
	 * @param rowNum The row number
	 * @param colNum The column number
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportCell cell, int dsetIndex, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report, boolean pasteToTempReport){
		// When pasting into a temporary report, the security-level switch is skipped. re stays
		// null, and the finally block still calls switchSecurityProperties with null.
		ReportElement re = null;
		if ( !pasteToTempReport ) {
			re = cell.getSecurityLevel(report.getPreviewSecurityLevel());
			// The switch receives a ReportCell copy of the security-level element rather than the
			// stored element itself.
			if(re != null) {
				/*Work on a copy of the security level element*/
				ReportCell rc = new ReportCell();
				rc.copy( re );
				re = rc;
			}
			cell.switchSecurityProperties(re);
		}
		try {
			/*Format cell*/
			IFormat format = cell.getDataFormat();

			Object origVal;
			/*Check the formula object*/
			if ( (cell instanceof ColumnHeader && ((cell instanceof ColumnHeader && ((ColumnHeader)cell).isFormula == false)) ) || (cell.getFormulaName() == null && cell.getFormulaObj() == null && cell.getFormula() == null ) ) {
				/*If not formula cell... get the original value of it*/
				origVal = cell.getText();
			}
			else {
				/*If there exist formula object, then return its value*/
				origVal = getValue(cell, secColRowIndex, secColNum, rowNum, colNum, report);
				// Image-URL and text-URL formats return a new element built from the formula
				// result. These paths skip the data-format step and the scripts below. If the
				// result does not form a URL, the error is printed and the image is still
				// returned, without its URL being set.
				if( format instanceof ImageURLFormat ) {
					ReportImage img = new ReportImage();
					img.copy(cell);
					try {
						img.setDataFormat(format);
						img.setImageURL( new URL( (String)origVal ) );
					}catch(Exception e) {
						System.out.println(e);
					}
					return img;
				}
				if ( format instanceof TextURLFormat ) {
					ReportDocument document = new ReportDocument();
					document.copy(cell);
					document.setDataFormat(format);
					document.setRelativePath((String) origVal);
					document.setText();
					return document;
				}
				else if( origVal instanceof ReportImage ) {
					return (ReportImage) origVal;
				}
			}
			// The default format for the cell's SQL type, locale and time zone decides whether the
			// cell's own format fits. A missing or unsuitable format is replaced and stored on the
			// cell, so later calls reuse it. locale and timeZone are null unless a constructor or
			// copy set them.
			IFormat defformat = FormatUtil.getDefaultFormat(DataType.mapType(cell.getSQLType()), this.locale, this.timeZone);
			if ( format == null || !FormatUtil.isFormatAppliabled(format,defformat) ) {
				format = FormatUtil.createFormat(DataType.mapType(cell.getSQLType()), this.locale, this.timeZone);
				cell.setDataFormat( format );
			}					
			cell.setText(format.format(origVal));	

			// What is returned is a ReportCell.clone of the cell, not the cell itself. With no
			// script, or when pasting, formatting ends here.
			if ( pasteToTempReport || ( cell.getScriptObj() == null && cell.getScriptName() == null ) )
				return ReportCell.clone(cell);

			// Handle script
			if ( cell.getScriptObj() == null ) {
				// Find the Script object
				for ( int i = 0; i < report.scripts.size(); i++ ) {
					// A script name resolves to the first report script with that name, and that
					// script is cached on the cell. With no match the script object stays null.
					Script script = (Script) report.scripts.elementAt( i );
					if ( script.getName() != null && script.getName().equals( cell.getScriptName() ) ) {
						cell.setScriptObj( script );
						break;
					}
				}
			}
			// The script runs on a clone. Any exception it throws is dropped, and the clone is
			// returned with the text already formatted above. A scripted value, when set, is
			// formatted with the same format and replaces that text.
			ReportCell rc = ReportCell.clone( cell );				
			try {
				rc.getScriptObj().applyScript(this, dsetIndex, secColRowIndex, secColNum, rowNum, colNum, report, rc, origVal, format );				
				if ( rc.getScriptedValue() != null ) {
						rc.setText(format.format( rc.getScriptedValue() ) );
				}
			} catch(Exception e) {
			}
			return rc;
		} catch(Exception e) {
			// Every exception is rethrown as an IllegalArgumentException carrying the stack trace
			// text. Errors become an IllegalArgumentException with no message.
			throw new IllegalArgumentException(IOUtil.getStackTrace(e));
		} catch (Error e) {
			throw new IllegalArgumentException();
		} finally {
			// This runs on every exit path, including the early returns above and the exceptions.
			cell.switchSecurityProperties(re);
		}
	}
    
	/**
	 * Formats the ReportCell in the ReportColumn. A ReportCell object is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only.
	 * @param column The ReportColumn object for formatting
	 * @param rowNum The row number
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int rowNum, Report report){
		return formatCell(column, rowNum, 1, 1, 1, 1, rowNum, report, false);
	}
	
	/**
	 * Formats the ReportCell in the ReportColumn. A ReportCell object is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only.
	 * @param column The ReportColumn object for formatting
	 * @param rowNum The row number
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int rowNum,  Report report, boolean pasteToTempReport){
		return formatCell(column, rowNum, 1, 1, 1, 1, rowNum, report,pasteToTempReport);
	}
	
	/**
	 * Formats the ReportCell in the cell queue of the ReportColumn. The ReportCell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only.
	 * For a master detail report, the cell queue may contain several seperate data value cells.
	 * @param column The ReportColumn object for formatting
	 * @param index The data row index
	 * @param rowNum The row number used to look up the cell format
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int index, int rowNum,Report report){
		return formatCell(column, index,1,1,1,1,rowNum,report,false);
	}
	
	/**
	 * Formats the ReportCell in the cell queue of the ReportColumn. The ReportCell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only.
	 * For a master detail report, the cell queue may contain several seperate data value cells.
	 * @param column The ReportColumn object for formatting
	 * @param index The data row index
	 * @param rowNum The row number used to look up the cell format
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int index, int rowNum,Report report, boolean pasteToTempReport){
		return formatCell(column, index,1,1,1,1,rowNum,report, pasteToTempReport);
	}
	
	/*
	The data row index is also used to look up the cell format.
	*/
	public ReportCell formatCell(ReportColumn column, int index, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report){
		return formatCell(column, index, secColRowIndex, secColNum, rowNum, colNum, index, report, false);
	}
	
	/*
	The data row index is also used to look up the cell format.
	*/
	public ReportCell formatCell(ReportColumn column, int index, int secColRowIndex, int secColNum, int rowNum, int colNum, Report report, boolean pasteToTempReport){
		return formatCell(column, index, secColRowIndex, secColNum, rowNum, colNum, index, report, pasteToTempReport);
	}
	
	/**
	 * Formats the ReportCell in the cell queue of the ReportColumn. The ReportCell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only
	 * @param column The ReportColumn object for formatting
	 * @param index The data row index
	 * @param secColRowIndex The row number in the secondary table
	 * @param secColNum The column number in the secondary table
	 * @param rowNum The row number
	 * @param colNum The column number
	 * @param formatRowIndex The row number used to look up the cell format
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int index, int secColRowIndex, int secColNum, int rowNum, int colNum, int formatRowIndex, Report report){
		return formatCell(column, index, secColRowIndex, secColNum, rowNum, colNum, formatRowIndex, report, false);
	}
	
	/**
	 * Formats the ReportCell in the cell queue of the ReportColumn. The ReportCell is returned in a cloned copy.
	 * Formulas are applied
	 * For internal use only
	 * @param column The ReportColumn object for formatting
	 * @param index The data row index
	 * @param secColRowIndex The row number in the secondary table
	 * @param secColNum The column number in the secondary table
	 * @param rowNum The row number
	 * @param colNum The column number
	 * @param formatRowIndex The row number used to look up the cell format
	 * @param pasteToTempReport <code>boolean</code> object which signals that the
	 * paste operation is for a temporary table
	 * @return ReportCell The formatted cell
	 */
	public ReportCell formatCell(ReportColumn column, int index, int secColRowIndex, int secColNum, int rowNum, int colNum, int formatRowIndex, Report report, boolean pasteToTempReport){
		ReportElement re = null;
		if ( !pasteToTempReport ) {		
			re = column.getSecurityLevel(report.getPreviewSecurityLevel());
			if(re != null) {
				/*Work on a copy of the security level element*/
				ReportCell rc = new ReportCell();
				rc.copy( re );
				re = rc;
			}
			column.switchSecurityProperties(re);
		}
		try {
			/*Format cell*/
			IFormat format = column.getDataFormat();

			// The column's position in report.colInfo gives its SQL type. A column not found there
			// (negative index) keeps its own format untouched and skips the formula step below.
			int cindex = report.getColInfoIndex( column );
			if ( cindex >= 0 && cindex < (report.colInfo).length ) {
				int sqltype = report.getSQLType(cindex);
				IFormat dformat = FormatUtil.getDefaultFormat( DataType.mapType( sqltype ), this.locale, this.timeZone );

				if ( format == null || !FormatUtil.isFormatAppliabled( format, dformat ) ) {
					format = FormatUtil.createFormat( DataType.mapType( sqltype ), this.locale, this.timeZone );
					/*Put the format into the column*/
					column.setDataFormat(format);
				}										

				/*Calculate a formula column value that has not been calculated yet*/
				if( (report.colInfo[cindex].getFormulaObj() != null) &&
					(report.colInfo[cindex].getFormulaObj()).notCalculated == true ) {
					// A formula column is computed on demand. Only when its data at index is still
					// null is the formula evaluated and stored into the column, so later calls
					// read the stored value.
					Object valOb = column.getData(index);
					if( valOb == null ) {
						Object val = (report.colInfo[cindex].getFormulaObj()).getValue(this, index, secColRowIndex, secColNum, rowNum, colNum, report, null, null, true);
						column.replaceData(val, index);
					}
				}
			}
			
			// tableNumber, together with the data index and formatRowIndex, selects which format
			// element the column returns.
			ReportElement formatEle = column.getFormatCell(index, formatRowIndex, tableNumber, pasteToTempReport);			
			if( format instanceof ImageURLFormat && formatEle instanceof ReportImage ){
				ReportImage img = (ReportImage)formatEle;
			}
			if ( format instanceof TextURLFormat && formatEle instanceof ReportDocument) {
				ReportDocument document = (ReportDocument)formatEle;
			}
			/*Return the value*/
			ReportCell rc = (ReportCell) formatEle;
			// As in the ReportCell overload, pasting or having no script ends with a clone.
			if ( pasteToTempReport || ( rc.getScriptObj() == null && rc.getScriptName() == null ) ) {
				return ReportCell.clone(rc);
			}
			// The script is looked up by the column's script name, and the first match is cached
			// on the column.
			if ( column.getScriptObj() == null ) {
				// Find the Script object
				for ( int i = 0; i < report.scripts.size(); i++ ) {
					Script script = (Script) report.scripts.elementAt( i );
					if ( script.getName() != null && script.getName().equals( column.getScriptName() ) ) {
						column.setScriptObj( script );
						break;
					}
				}
			}
			Object origVal = column.getData(index);
			ReportCell rc1 = ReportCell.clone(rc);
			
			try {
				// applyScript's return value replaces the clone made above. If the script throws,
				// that clone is returned.
				rc1 = column.getScriptObj().applyScript(this, index, secColRowIndex, secColNum, rowNum, colNum, report, rc1, origVal, rc.getDataFormat() );
				if ( rc1.getScriptedValue() != null ) {
					rc1.setText(format.format( rc1.getScriptedValue() ) );
				}
			} catch(Exception e) {
			}
			
			return rc1;
		} catch(Exception e) {
			// Unlike the ReportCell overload, this one prints the stack trace before rethrowing.
			e.printStackTrace();
			throw new IllegalArgumentException(IOUtil.getStackTrace(e));
		} catch (Error e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		} finally {
			column.switchSecurityProperties(re);
		}
	}

	/**
	 * Writes this ReportTable object to the specified file. For internal use only.
	 * @param dataout The file to write the object to
	 */
	public void write(DataOutput dataout) throws IOException {
		write(dataout, false);
	}

	/**
	 * Writes this ReportTable object to the specified file. For internal use only.
	 * @param dataout The file to write the object to
	 */
	public void write(DataOutput dataout, boolean keepDefinition) throws IOException {
		// The binary layout written here must match read() field for field, in this order: column
		// count and columns; image count and tagged images; subreports; RTF objects; a
		// master-section flag; a formatted-row flag with count and key/row pairs; header; footer;
		// then the base class.
		dataout.writeInt(columns.size());
		for (int i = 0; i < columns.size(); i ++) {
			getColumn(i).write(dataout);
		}
		dataout.writeInt(charts.size());
		for (int i = 0; i < charts.size(); i ++) {
			ReportImage image = getImage(i);
			// The int tag before each image tells read() which factory to use: 0 plain image, 1
			// chart, 2 line, 3 grid, 4 column wrap, 9 guide line. Keep the tags in step with
			// read(). A class tested later that extends one tested earlier would be written with
			// the earlier tag, so the order of these instanceof tests matters.
			if (image instanceof GuideLine) {
				dataout.writeInt(9);
				((GuideLine)image).write(dataout);
			}
			else if( image instanceof ReportChartObject){
				dataout.writeInt(1);
				((ReportChartObject)image).write(dataout, keepDefinition);
			}
			else if( image instanceof ColumnWrap ){
				dataout.writeInt(4);
				((ColumnWrap)image).write(dataout);
			}
			else if( image instanceof ReportLine ){
				dataout.writeInt(2);
				((ReportLine)image).write(dataout);
			}
			else if( image instanceof ReportGrid ){
				dataout.writeInt(3);
				((ReportGrid)image).write(dataout);
			}
			else{
				dataout.writeInt(0);
				image.write(dataout, keepDefinition);
			}
		}
		dataout.writeInt(subReports.size());
		for (int i = 0; i < subReports.size(); i ++) {
			((SubReportObject)subReports.elementAt(i)).write(dataout);
		}
		dataout.writeInt(rtfObjects.size());
		for (int i = 0; i < rtfObjects.size(); i ++){
			((ReportRTFObject)rtfObjects.elementAt(i)).write(dataout);
		}
		if(masterSection != null) {
			dataout.writeBoolean(true);
			masterSection.write(dataout, keepDefinition);
		}
		else {
			dataout.writeBoolean(false);
		}
		// Hashtable enumeration order is not defined, so formatted rows may be written in any
		// order. read() adds each one under its own key, so the order does not matter. Writing
		// false for an empty table makes read() leave formattedRows null.
		if (formattedRows != null && formattedRows.size() > 0 ){
			dataout.writeBoolean(true);
			dataout.writeInt(formattedRows.size());
			Enumeration e = formattedRows.keys();
			while (e.hasMoreElements()){
				FormattedRowKey fRowKey = (FormattedRowKey) e.nextElement();
				FormattedRow fRow = (FormattedRow) formattedRows.get(fRowKey);
				fRowKey.write(dataout);
				fRow.write(dataout);
			}
		} else {
			dataout.writeBoolean(false);
		}
		header.write(dataout, keepDefinition);
		footer.write(dataout, keepDefinition);

		super.write(dataout);
		
	}
	/**
		Writes this object to the specified XML file
		For internal use only.
		@param dataout The file to write the object to
	*/
	public void writeXML(DataOutput dataout, boolean complete) throws IOException {
		// complete controls only the outer REPORTTABLE tags; the base class writes its part
		// without them.
		if (complete) dataout.writeBytes("<REPORTTABLE>\n");
		for (int i = 0; i < columns.size(); i ++) {
			getColumn(i).writeXML(dataout, true);
		}
		for (int i = 0; i < charts.size(); i ++) {
			ReportImage image = getImage(i);
			if (image instanceof GuideLine) {
				((GuideLine)image).writeXML(dataout, true);
			}
			else if (image instanceof ReportChartObject) {
				((ReportChartObject)image).writeXML(dataout, true);
			}
			else if (image instanceof ColumnWrap) {
				((ColumnWrap)image).writeXML(dataout, true);
			}
			else if (image instanceof ReportLine) {
				((ReportLine)image).writeXML(dataout, true);
			}
			else if (image instanceof ReportGrid) {
				((ReportGrid)image).writeXML(dataout, true);
			}
			else {
				image.writeXML(dataout, true);
			}
		}
		for (int i = 0; i < subReports.size(); i ++) {
			((SubReportObject)subReports.elementAt(i)).writeXML(dataout, true);
		}
		for (int i = 0; i < rtfObjects.size(); i ++){
			((ReportRTFObject)rtfObjects.elementAt(i)).writeXML(dataout, true);
		}
		if(masterSection != null) masterSection.writeXML(dataout, true);
		if ( (formattedRows != null) && (formattedRows.size() > 0 )){
			Enumeration e = formattedRows.keys();
			while (e.hasMoreElements()){
				FormattedRowKey fRowKey = (FormattedRowKey) e.nextElement();
				FormattedRow fRow = (FormattedRow) formattedRows.get(fRowKey);
				dataout.writeBytes("<REPORTTABLE_FORMATTEDROWENTRY>");
				fRowKey.writeXML(dataout, true);
				fRow.writeXML(dataout, true);
				dataout.writeBytes("</REPORTTABLE_FORMATTEDROWENTRY>\n");
			}
		}
		dataout.writeBytes("<REPORTTABLE_TABLEHEADER>\n");
		header.writeXML(dataout, true);
		dataout.writeBytes("</REPORTTABLE_TABLEHEADER>\n");
		dataout.writeBytes("<REPORTTABLE_TABLEFOOTER>\n");
		footer.writeXML(dataout, true);
		dataout.writeBytes("</REPORTTABLE_TABLEFOOTER>\n");
		super.writeXML(dataout, false);
		if (complete) dataout.writeBytes("</REPORTTABLE>\n");
	}
	/**
		Creates a ReportTable object from an XML file
		Used internally.

	*/
	public static ReportTable createTable(Node node, int version) throws Exception {
		// The tag name is compared ignoring case.
		if (!node.getNodeName().equalsIgnoreCase(XMLTAG)) {
			throw new Exception("'"+XMLTAG+"' element expected, but found '"+node.getNodeName()+"' element.");
		}
		ReportTable table = new ReportTable();
		table.readXML(node, version);
		return table;
		}
	public void readXML(Node node, int version) throws Exception {
		boolean headerFound = false;
		boolean footerFound = false;
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i ++) {
			Node node2 = nl.item(i);
			// Only the first REPORTSECTION inside the header wrapper is used; setting the loop
			// index to the end stops the scan.
			if (node2.getNodeName().equalsIgnoreCase("REPORTTABLE_TABLEHEADER")) {
				NodeList nl2 = node2.getChildNodes();
				for (int i2 = 0; i2 < nl2.getLength(); i2 ++) {
					if (nl2.item(i2).getNodeName().equalsIgnoreCase("REPORTSECTION")) {
						setHeader(ReportSection.createSection(nl2.item(i2), version));
						headerFound = true;
						i2 = nl2.getLength();
					}
				}
				continue;
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTTABLE_TABLEFOOTER")) {
				NodeList nl2 = node2.getChildNodes();
				for (int i2 = 0; i2 < nl2.getLength(); i2 ++) {
					if (nl2.item(i2).getNodeName().equalsIgnoreCase("REPORTSECTION")) {
						setFooter(ReportSection.createSection(nl2.item(i2), version));
						footerFound = true;
						i2 = nl2.getLength();
					}
				}
				continue;
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTCOLUMN")) {
				addColumn(ReportColumn.createColumn(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTIMAGE")) {
				addImage(ReportImage.createImage(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTCHARTOBJECT")) {
				addImage(ReportChartObject.createChartObject(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTLINE")) {
				addImage(ReportLine.createLine(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("GUIDELINE")) {
				addImage(GuideLine.createGuideLine(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTGRID")) {
				addImage(ReportGrid.createGrid(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("COLUMNWRAP")) {
				addImage(ColumnWrap.createColumnWrap(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("SUBREPORTOBJECT")) {
				addSubReport(SubReportObject.createSubReportObject(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("RTFOBJECT")) {
				addRTFObject(ReportRTFObject.createReportRTFObject(node2, version));
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTSECTION")) {
				// A REPORTSECTION directly under the table is the master section, and the last one
				// found wins.
				masterSection = ReportSection.createSection(node2, version);
			}
			else if (node2.getNodeName().equalsIgnoreCase("REPORTTABLE_FORMATTEDROWENTRY")) {
				FormattedRowKey fRowKey = null;
				FormattedRow fRow = null;
				NodeList nl3 = node2.getChildNodes();
				for (int j = 0; j < nl3.getLength(); j ++) {
					Node node3 = nl3.item(j);
					if (node3.getNodeName().equalsIgnoreCase("FORMATTEDROWKEY")){
						fRowKey = FormattedRowKey.createFormattedRowKey(node3, version);
					}
					else if (node3.getNodeName().equalsIgnoreCase("FORMATTEDROW")){
						fRow = FormattedRow.createFormattedRow(node3, version);
					}
				}
				if (formattedRows == null) {
					formattedRows = new Hashtable();
				}
				// An entry lacking either its key or its row is skipped, though formattedRows has
				// already been created.
				if (fRowKey != null && fRow != null) {
					addFormattedRow(fRowKey, fRow);
				}
			}
		}
		// Both wrappers are required. This throws after the children read so far have already been
		// added to the table.
		if ( ! headerFound || ! footerFound ) throw new Exception("Invalid '"+XMLTAG+"' element. Missing 'TABLEHEADER' or 'TABLEFOOTER' elements.");
		// Base-class attributes are read only after all children.
		super.readXML(node, version);
	}
	
	/**
	 * Creates a ReportTable object by reading in a saved ReportTable from the specified file.
	 * Used internally.
	 * @param in The file to read the ReportTable from
	 * @param version The version of the file
	 * @return ReportTable Object which is read from the file
	 */
	public static ReportTable createTable(DataInput in, int version) throws Exception {
		return ReportTable.createTable(in, version, false, false);
	}
	/**
	 * Creates a ReportTable object by reading in a saved ReportTable from the specified file.
	 * Used internally.
	 * @param in The file to read the ReportTable from
	 * @param version The version of the file if <code>applyFix</code> is false; else ignored
	 * @param applyFix Whether to apply any necessary fix to obtain the actual report version
	 * @param forDesigner Whether to recover temporary components needed by the Designer
	 * @return ReportTable Object which is read from the file
	 */
	public static ReportTable createTable(DataInput in, int version, boolean applyFix, boolean forDesigner) throws Exception {	
		ReportTable reportTable = new ReportTable();
		reportTable.read(in, version, applyFix, forDesigner);
		return reportTable;
	}
	/**
	 * Reads this ReportTable object in from the specified file. For internal use only.
	 * @param in The file to read the ReportTable from
	 * @param version The version of the file
	 */
	public void read(DataInput in, int version) throws Exception {
		read(in, version, false, false);
	}
	/**
	 * Reads this ReportTable object in from the specified file. For internal use only.
	 * @param in The file to read the ReportTable from
	 * @param version The version of the file if <code>applyFix</code> is false; else ignored
	 * @param applyFix Whether to apply any necessary fix to obtain the actual report version
	 * @param forDesigner Whether to recover temporary components needed by the Designer
	 */
	public void read(DataInput in, int version, boolean applyFix, boolean forDesigner) throws Exception {
		/*Count columns*/
		int num = in.readInt();

		/*Read in columns*/
		for (int i = 0; i<num; i++) {
			/*Read in the base class*/
			ReportColumn rc = ReportColumn.createColumn(in, version);
			this.addColumn(rc);
		}
				
		// Each version check below decides whether the stream holds that block. Reading a block
		// that is absent, or skipping one that is present, misaligns everything after it. Files
		// below version 7 carry no images at all.
		if (version >= 7) {
			/*Read in charts*/
			num = in.readInt();
			for(int i = 0; i < num; i++) {
				// Files before version 10 have no type tag, and every image is read as a chart
				// object. Versions 10 to 13 tag only charts (1) apart from plain images.
				if( version < 10 ){	
					addImage(ReportChartObject.createChartObject(in, version, applyFix, forDesigner));
				}	
				else if( version >= 10 && version <= 13) {
					int type = in.readInt();
					if(type == 1) addImage(ReportChartObject.createChartObject(in, version, applyFix, forDesigner));
					else addImage(ReportImage.createImage(in, version, applyFix, forDesigner));
				}
				else if( version >= 14) {
					// From version 14 the tags are those write() emits. Guide lines (tag 9) are
					// read only for versions 144 to 159 and for 162 or later.
					int type = in.readInt();
					if (type == 0) addImage(ReportImage.createImage(in, version, applyFix, forDesigner));
					if (type == 1) addImage(ReportChartObject.createChartObject(in, version, applyFix, forDesigner));
					if (type == 2) addImage(ReportLine.createLine(in,version));
					if (type == 3) addImage(ReportGrid.createGrid(in,version));
					if (type == 4) addImage(ColumnWrap.createColumnWrap(in,version));
					if (type == 9 && ((version >= 144 && version < 160)||version >=162)) addImage(GuideLine.createGuideLine(in,version));
				}
			}
		}
		
		// Subreports are present only after version 22, RTF objects only after 48, the
		// master-section flag from 28, and formatted rows from 37.
		if ( version > 22 ) {
			/*Read in subreports*/
			num = in.readInt();
			for (int i = 0; i < num; i++) {
				addSubReport(SubReportObject.createSubReportObject(in, version, applyFix, forDesigner));
			}
		}
		
		if ( version > 48 ) {
			/*Read in RTF objects*/
			num = in.readInt();
			for (int i = 0; i < num; i++) {
				addRTFObject(ReportRTFObject.createReportRTFObject(in, version));
			}
		}
		
		if( version >= 28 ) {
			if( in.readBoolean() ) {
				masterSection = ReportSection.createSection(in, version, applyFix, forDesigner);
			}
			else masterSection = null;
		}
		
		/*If the data index has the row formated information*/
		if ( version >= 37 ){
			if ( in.readBoolean() ) {
				num = in.readInt();				
				// The table is created only when at least one row follows; addFormattedRow would
				// create it anyway.
				if(formattedRows == null && num > 0){
					formattedRows = new Hashtable();					
				}
				for ( int i=0; i<num; i++ ){
					addFormattedRow( FormattedRowKey.createFormattedRowKey(in, version), FormattedRow.createFormattedRow(in, version) );
				}
			}
			else{
				// A false flag clears any formatted rows already on this table.
				formattedRows = null;
			}
		}

		// Header and footer are read last, before the base class, in every version. They replace
		// the sections made by the constructor.
		setHeader(ReportSection.createSection(in, version, applyFix, forDesigner));
		setFooter(ReportSection.createSection(in, version, applyFix, forDesigner));
		super.read(in, version);
	}
	
	/*
	Called internally.
	*/
	public static ReportElement[] findElementstoRight(ReportElement re,  ReportTable rt) {
		return ReportElement.findElementsToRight(re, rt.getTableElements());
	}
	
	/*
	Called internally.
	*/
	public static ReportElement[] findElementstoLeft(ReportElement re, ReportTable rt) {
		return ReportElement.findElementsToLeft(re, rt.getTableElements());
	}
	
	/*
	Called internally.
	*/
	public static ReportElement[] findElementsAbove(ReportElement re,  ReportTable rt) {
		return ReportElement.findElementsAbove(re, rt.getTableElements());
	}

	/**
	Sets the bottom edge of all ReportElements that
	intersect the specified element vertically, to the specified distance. 
	@param re The ReportElement that intersects with the others
	@param largestYValue The distance (y-coordinate) to which the others should be set
	*/
	public static void resizeVerticallyAndShift(ReportElement re,
	 ReportTable rt, double largestYValue) {
		ReportElement.resizeVerticallyAndShift(re, rt.getTableElements(),
		 largestYValue);
	}

	public void createIndexArray(int colIndex, boolean ascending, Report tempReport, int groupbyLevels) {
		int[] groupFields = tempReport.breakColIndex;		
		int reportType = tempReport.getReportType();
		boolean isAggr = tempReport.colInfo[colIndex].isAggregatedColumn();
		// For a tree table, sorting happens at this level when the column is this level's group
		// field, an aggregated column, a master column in report type 3, or any column in report
		// type 2 at the second-to-last group level. Otherwise each subtable is sorted one level
		// deeper. groupbyLevels must stay below breakColIndex.length.
		if ( this instanceof ReportTreeTable ) {
			if ( groupFields[groupbyLevels] == colIndex || isAggr || ( reportType == IReportTypeConstants.MASTERDETAILS && tempReport.colInfo[colIndex].isMaster() ) || ( reportType == IReportTypeConstants.CROSSTAB && groupbyLevels == groupFields.length - 2 ) ) {
				this.indexArray = ((ReportTreeTable)this).sort(colIndex, ascending);
			}
			else {
				Vector rtrs = ((ReportTreeTable)this).getSubTable();
				for ( int i = 0; i < rtrs.size(); i++ ) {
					((ReportTable)rtrs.elementAt(i)).createIndexArray(colIndex, ascending, tempReport, groupbyLevels + 1);
				}
			}
		}
		else {
			// A plain table sorts the column, and the resulting row order becomes indexArray.
			this.indexArray = ((ReportColumn)columns.elementAt(colIndex)).sort( ascending );
		}
	}

	public void copySortingInfo(ReportTable table, int groupbyLevels, boolean isFirstTime, Report tmpReport){
		// Both tables need the same tree shape; the i-th subtable of table feeds the i-th subtable
		// of this table.
		if ( table instanceof ReportTreeTable ) {
			if ( table.indexArray != null ) {
				this.indexArray = table.indexArray;
			}
			Vector trs1 = ((ReportTreeTable)table).getSubTable();
			Vector trs2 = ((ReportTreeTable)this).getSubTable();
			for ( int i = 0; i < trs1.size(); i++ ) {
				((ReportTable)trs2.elementAt(i)).copySortingInfo((ReportTable)trs1.elementAt(i), groupbyLevels + 1, isFirstTime,  tmpReport);
			}
			// Move group based on the first row
			int rowIdx = 0;
			if ( this.indexArray != null ) rowIdx = this.indexArray[0];
			ReportTable rt1 = (ReportTable)trs2.elementAt(rowIdx);
			while ( rt1 instanceof ReportTreeTable ) {
				rowIdx = 0;
				if ( rt1.indexArray != null ) rowIdx = rt1.indexArray[0];
				rt1 = (ReportTable)((ReportTreeTable)rt1).getSubTable().elementAt(rowIdx);
			}
			ReportTable rt2 = (ReportTable)trs2.elementAt(0);
			while ( rt2 instanceof ReportTreeTable ) rt2 = (ReportTable)((ReportTreeTable)rt2).getSubTable().elementAt(0);
			ReportColumn rc1 = rt1.getColumn( tmpReport.breakColIndex[groupbyLevels] );
			ReportColumn rc2 = rt2.getColumn( tmpReport.breakColIndex[groupbyLevels] );
			rowIdx = 0;
			if ( rt1.indexArray != null ) rowIdx = rt1.indexArray[0];
			Object oTemp = rc2.getData(0);
			// Blanking happens before the write below, so when both leaves and both rows are the
			// same, the value is kept.
			rc2.setData(0, new String("") );
			rc1.setData(rowIdx, oTemp);

		}
		else {
			// In a plain table the break value moves from row 0 to the first printed row. Row 0
			// keeps its value on the first call or when the break field repeats. Otherwise row 0
			// is blanked first, again before the write, so indexArray[0] == 0 keeps the value.
			if ( table.indexArray != null ) {
				this.indexArray = table.indexArray;
				ReportColumn rc = getColumn( tmpReport.breakColIndex[groupbyLevels] );
				Object oTemp = rc.getData(0);
				boolean repeatBreakField = false;
				if ( tmpReport != null && (tmpReport.getReportType() == IReportTypeConstants.SUMMARY) ) {
					 repeatBreakField = tmpReport.colInfo[tmpReport.breakColIndex[groupbyLevels]].isRepeatBreakField();
				}
				if (isFirstTime || repeatBreakField) 
					rc.setData( indexArray[0], oTemp );
				else {
					rc.setData(0, new String("") );
					rc.setData( indexArray[0], oTemp );
				}
			}
		}
	}
	
	public void addRTFObject(ReportRTFObject rtfObj) {
		rtfObjects.addElement(rtfObj);
	}

	/**
	Returns a sorted array of all ReportRTFObject objects in this table. The elements
	are sorted from top to bottom and left to right. (Text images always nearest
	to the left of rotated images.)
	For internal use only.
	@return array of ReportRTFObject objects
	*/
	public ReportRTFObject[] getSortedRTFObjects() {
		return (ReportRTFObject[]) ReportElement.sortElement(getRTFObjects(), 1, true);
	}

	/*
	Private method used internally
	*/
	private int indexOfRTFObject(ReportRTFObject rtf) {
		/*First, find the index*/
		for(int i=0; i<rtfObjects.size(); i++) {
			if ( getRTFObject(i).equals(rtf) ) return i;
		}
		return -1;
	}

	public void removeRTFObject(ReportRTFObject rtf) {
		/*Find the index*/
		int index = indexOfRTFObject(rtf);
		
		if( index < 0 ) return;
		
		/*Call remove method*/
		removeRTFObject(index);
	}
	
	public void removeRTFObject(int at) {
		/*remove the rtf*/
		rtfObjects.removeElementAt(at);
	}
	
	public ReportRTFObject getRTFObject(int at) {
		/*get rtf at at*/
		if(at >= 0 && at < this.rtfObjects.size())
			return (ReportRTFObject)rtfObjects.elementAt(at);
		else
			return null;
	}
	
	public int getRTFObjectCount() {
		return rtfObjects.size();
	}
	
	private ReportRTFObject[] getRTFObjects() {
		/*Prepare array and return it*/
		ReportRTFObject[] rtfObjs = new ReportRTFObject[rtfObjects.size()];
		for(int i=0; i<rtfObjects.size(); i++) {
			rtfObjs[i] = (ReportRTFObject)rtfObjects.elementAt(i);
		}
		return rtfObjs;
	}
	
	public int[] findRTFObjectIndex(double x, double y){
		Vector coll = new Vector();
		for(int i=getRTFObjectCount()-1; i>=0; i--) {
			if ( getRTFObject(i).contains(x, y) ) {
				coll.addElement(new Integer(i));
			}
		}
		if((coll.size() == 0)) return null;
		else {
			int[] array = new int[coll.size()];
			for(int i=0; i<coll.size(); i++) {
				array[i] = Integer.parseInt(coll.elementAt(i).toString());
			}
			return array;
		}
	}

    /**
    	Sets a report table number that is used to retrieve format style information from a format hash table.
    	@param tableNum the report table number
    */
    public void setTableNumber(int tableNum) {
    	tableNumber = tableNum;
    }

    /**
    	Gets a report table number that is used to retrieve format style information from a format hash table.
    	@return the report table number
    */
    public int getTableNumber() {
    	return tableNumber;
    }

	public void recalculateFormulaColumnValue(Report report) {
		for ( int c = 0; c < this.getColumnCount(); c++ ) {
			for ( int i = 0; i < report.colInfo.length; i++ ) {
				// A column is recalculated only for the colInfo entry that maps to it and has a
				// formula.
				if ( (report.colInfo[i].getFormulaObj() != null) && ( report.getColInfoIndex(c) == i ) ) {
					this.getColumn(c).recalculateFormulaColumnValue(report, i, this);
				}
			}
		}
	}
    
	public void applyGlobalFormatToColumns(ReportColumn[] wholeReportColumns) {
		if ( wholeReportColumns == null ) return;
		for ( int ct = 0; ct < this.getColumnCount(); ct++ ) {
			ReportColumn rCol = this.getColumn(ct);
			boolean isFound = false;
			if ( rCol != null ) {
				// The first global column whose format fits is applied as a template, with the
				// column's own position and visibility restored afterwards; later matches are
				// ignored.
				for ( int idx = 0; idx < wholeReportColumns.length && isFound == false; idx++ ) {
					if ( FormatUtil.isFormatAppliabled( rCol.getDataFormat(), wholeReportColumns[idx].getDataFormat() ) ) {
						/*Keep the position and visibility of the column*/
						double tempX = rCol.getX();
						double tempY = rCol.getY();
						boolean tempVis = rCol.isVisible();
						rCol.applyTemplate(wholeReportColumns[idx]);
						rCol.setX(tempX);
						rCol.setY(tempY);
						rCol.setVisible(tempVis);

						isFound = true;
					}
					// The second background color and the alternate-row setting always come from
					// the first global column, whether or not anything matched.
					if ( idx == 0 ) {
						rCol.setBgColor2( wholeReportColumns[0].getBgColor2() );
						rCol.setAlternateRow( wholeReportColumns[0].getAlternateRow() );
					}
				}
			}
		}
	}
	
	public void deleteChart(int rowIdx, ReportElement re){
		// The grid is sized rows by images at first use. rowIdx must be below column 0's data
		// count at that moment, and images added later have no entry, so drawChart treats them as
		// drawn.
		if ( rowsWithMissingChart == null ) {
			rowsWithMissingChart = new boolean[getColumn(0).getDataCount()][charts.size()];
		}
		for( int i=0; i<charts.size(); i++ ) {
			if( charts.elementAt( i ) == re ) {
				rowsWithMissingChart[rowIdx][i] = true;
				break;
			}
		}		
	}
	public boolean drawChart(int rowIdx, int chartIdx) {
		if ( rowsWithMissingChart == null ) return true;
		// Indexes outside the grid mean the image is drawn.
		if ( ( rowIdx < rowsWithMissingChart.length ) && ( chartIdx < rowsWithMissingChart[0].length ) ) {
			if (rowsWithMissingChart[rowIdx][chartIdx] == true) return false;
			return true;
		} else return true;
	}
    
	/**
	Sets the snap to grid property of all objects.
	For internal use only.
	@param snap <code>true</code> if the objects are to snap to grid and <code>false</code>
	otherwise
	@param xGridSpace the width of the grid
	@param yGridSpace the height of the grid
	*/
	public void setSnapToGrid(boolean snap, double xGridSpace, double yGridSpace) {
		header.setSnapToGrid(snap, xGridSpace, yGridSpace);
		footer.setSnapToGrid(snap, xGridSpace, yGridSpace);
		if (masterSection != null) {
			masterSection.setSnapToGrid(snap, xGridSpace, yGridSpace);
		}
		for (int i = 0; i < this.getColumns().size(); i++) {
			this.getColumn(i).setSnapToGrid(snap, xGridSpace, yGridSpace);
		}
		for (int i = 0; i < getImageCount(); i++) {
			this.getImage(i).setSnapToGrid(snap, xGridSpace, yGridSpace);
		}
		for (int i = 0; i < subReports.size(); i++) {
			((SubReportObject)subReports.elementAt(i)).setSnapToGrid(snap, xGridSpace, yGridSpace);
		}
		for (int i = 0; i < rtfObjects.size(); i++){
			((ReportRTFObject)rtfObjects.elementAt(i)).setSnapToGrid(snap, xGridSpace, yGridSpace);
		}
	}
	/**
	Sets the snap to grid property of all objects.
	For internal use only.
	@param snapToGrid <code>true</code> if the objects are to snap to grid and <code>false</code>
	otherwise
	@param roundUp If true, the XY coord. of the elements are rounded to
		integer values before snapping them to grid
	@param gridSize the size of the grid
	*/
	public void setSnapToGrid(boolean snapToGrid, boolean roundUp, double gridSize) {
		header.setSnapToGrid(snapToGrid, roundUp, gridSize);
		footer.setSnapToGrid(snapToGrid, roundUp, gridSize);
		if (masterSection != null) {
			masterSection.setSnapToGrid(snapToGrid, roundUp, gridSize);
		}
		for (int i = 0; i < this.getColumns().size(); i++) {
			this.getColumn(i).setSnapToGrid(snapToGrid, roundUp, gridSize);
		}
		for (int i = 0; i < getImageCount(); i++) {
			this.getImage(i).setSnapToGrid(snapToGrid, roundUp, gridSize);
		}
		for (int i = 0; i < subReports.size(); i++) {
			((SubReportObject)subReports.elementAt(i)).setSnapToGrid(snapToGrid, roundUp, gridSize);
		}
		for (int i = 0; i < rtfObjects.size(); i++){
			((ReportRTFObject)rtfObjects.elementAt(i)).setSnapToGrid(snapToGrid, roundUp, gridSize);
		}
	}
    
	public Object getAggrValue(String key) {
		// Returns null until a value has been stored.
		if ( null == aggrResult ) {
			return null;
		}
		return aggrResult.get( key );
	}
	
	public void addAggrValue( String key, Object value) {
		if ( null == aggrResult ) {
			aggrResult = new Hashtable();
		}
		aggrResult.put( key, value );
	}
	
	public boolean hasSubTable(ReportTable rt) {
		// A plain table contains only itself.
		if (this == rt) return true;
		return false;
	}
	
	public ReportTable getParentTableWithCell(String id, ReportTable rt) {
		ReportCell rc = header.getData(id);
		if (rc == null) rc = footer.getData(id);
		// A match counts only when rt is this table; only header and footer are searched.
		if ((rc != null) && hasSubTable(rt)) return this;
		return null;
	}

	public ReportTable getParentTable(ReportTable rt) {
		if (hasSubTable(rt)) return this;
		else return null;
	}

	public int getColumnIndex(ReportColumn rc) {
		for(int i = 0; i< this.getColumnCount(); i++ ){
			if ( getColumn(i) == rc ){
				return i;
			}			
		}
		return -1;
	}
	
	private Vector getReportCellForHTML(ReportCell[] rc) {
		Vector coll = new Vector();
		ReportCell[] vCell = (ReportCell[]) ReportElement.sortElement(rc, 0, true);
		int j = 0;
		// Cells are grouped into bands by Y. A band starts at a cell and takes every following
		// cell whose top lies above that cell's bottom, and each band is then sorted by X.
		// Example: tops 0, 0.2 and 0.6, with the first cell 0.5 high, give bands {0, 0.2} and
		// {0.6}.
		for (int i = 0; i < vCell.length; i = j) {
			double y = vCell[i].getY() + this.getHeight(vCell[i]);

			while (j < vCell.length) {
				if (j > i && vCell[j].getY() >= y) {
					break;
				} else {
					j++;
				}
			}
			if (j > i) {
				ReportCell desRc[] = new ReportCell[j - i];
				for (int k = 0; k < desRc.length; k++) {
					desRc[k] = vCell[i + k];
				}
				coll.addElement(
					ReportElement.sortElement((ReportElement[]) desRc, 1, true));
			}
		}
		return coll;
	}

	public Vector getSubReportForHTML() {
		SubReportObject[] lSub = new SubReportObject[subReports.size()];
		for (int i = 0; i < lSub.length; i++) {
			lSub[i] = (SubReportObject)subReports.elementAt(i);
		}
		return getReportCellForHTML((ReportCell[])lSub);
	}

	/*
	Private method called internally.
	*/
	private double getHeight(ReportCell rc) {
		// A negative height falls back to the table's height.
		if (rc.getHeight() >= 0) return rc.getHeight();
		return this.getHeight();
	}

	private Vector convertToVector(int[] x) {
		Vector vec = new Vector();
		for ( int i = 0; i < x.length; i++ ) {
			vec.addElement( new Integer( x[i] ) );
		}
		return vec;
	}
	
	/**
		Renames a security level in this specific table only.
		For internal use only.
		@param oldName the original name
		@param newName the new name
	*/
	public void renameSecurityLevel(String oldName, String newName) {
		super.renameSecurityLevel(oldName, newName);
		header.renameSecurityLevel(oldName, newName);
		footer.renameSecurityLevel(oldName, newName);
		ReportElement[] re = getTableElements();
		for (int i = 0; i < re.length; i ++) re[i].renameSecurityLevel(oldName, newName);
	} 	
}
