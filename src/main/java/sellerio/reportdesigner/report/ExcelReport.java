/*
 * Converts a finished report into a one-sheet HSSF workbook by laying each report element onto a
 * spreadsheet grid. exportExcel lays the report out off-screen and then calls init. init gathers
 * the horizontal edges of every element in the report, its tables and its subreports, groups them
 * into at most 256 column boundaries and sets the sheet's column widths. Each section, table row,
 * master section, RTF object and subreport then becomes a MatrixGriddedSection. Its vertical edges
 * become row boundaries, its text cells claim free rectangles of an occupancy grid, and its lines
 * and grids become cell borders. export writes the rows, pooled styles, fonts, colours, merged
 * regions, number and date formats, and aggregate formulas built from the recorded sheet positions
 * of table columns.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;

import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.UserLanguage;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.DateTimeFormat;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.LocaleDateTimeFormat;
import sellerio.reportdesigner.util.LocaleNumericFormat;
import sellerio.reportdesigner.util.NumericFormat;

/**
 * Holds the state of one export. exportExcel rebuilds the workbook, palette and caches, but it
 * does not reset rownum, treeStructure, previousRowValue or calculated, so a second call on the
 * same instance starts from what the first call left.
 */
public class ExcelReport {
	protected Report report = null;
	/**
	 * Filled in by exportExcel from an off-screen ReportUI. It supplies font metrics and text
	 * heights when RTF objects, sections and rows are resized to fit their content.
	 */
	protected ReportGraphics reportGraphics = null;
	protected HSSFWorkbook wb = null;
	private HSSFSheet sheet = null;
	protected HSSFDataFormat dataFormat = null;
	protected HSSFPalette palette = null;
	/**
	 * Scratch style that every cell fills in after resetCellStyle clears it. When getCellStyle
	 * finds no equal workbook style, this object becomes the cell's permanent style and a fresh
	 * scratch style replaces it.
	 */
	protected HSSFCellStyle currentCellStyle = null;
	/**
	 * Added to each element's x before it is matched to column boundaries, both in
	 * MatrixGriddedSection.add and when lines and grids are drawn.
	 */
	protected double leftMargin = 0;
	/**
	 * A negative value means no height limit. When it is non-negative, pre-rows and exported bands
	 * are checked against it using globalGriddedSection's total height.
	 */
	protected double reportHeight = -1;
	/**
	 * A negative value means no width limit. When it is non-negative, elements whose right edge
	 * passes it are dropped, and exportGriddedSection appends bands to globalGriddedSection
	 * instead of writing them to the sheet.
	 */
	protected double reportWidth = -1;
	/**
	 * Accumulates every exported band when reportWidth is non-negative. It must be non-null before
	 * any band is exported in that mode.
	 */
	protected MatrixGriddedSection  globalGriddedSection = null;
	/**
	 * Zero-based sheet row where the next band starts. Each new MatrixGriddedSection takes it as
	 * its initialRow, and exportGriddedSection advances it by the band's row count, so report
	 * parts stack downward in export order.
	 */
	private short rownum = 0;
	/**
	 * Colours already placed in the custom palette. The colour at list position i lives in palette
	 * slot i + 8, which is why black and white are seeded in the same order as slots 8 and 9.
	 */
	protected Vector colorMap = null; 
	/**
	 * Cache of HSSF fonts keyed by a two-element Vector of AWT font and colour. Equal font and
	 * colour pairs therefore reuse one workbook font.
	 */
	protected Hashtable fontMap = null;
	
	//Sub table indices of the tree tables currently being exported.
	protected Vector treeStructure = null;
	/**
	 * Extra elements of the current row, taken from its FormattedRow by resizeTable and appended
	 * after the visible columns in writeCells. It is null when the row has no formatted entry.
	 */
	protected Vector rowElements = null;
	/**
	 * Formatted rows of the table being written, keyed by row index and tree path. writeCells sets
	 * it and resizeTable reads it.
	 */
	protected Hashtable rows = null;
	protected Hashtable formats = null;
	
	//Factor converting a width into POI column width units (1/256 of a character width)
	protected final short ColWidthConverter = 3840;
	
	//Indicating whether need to apply format/formula
	protected boolean isApplyExcelFormat = true;
	
	//UI language; text in other languages than English is written as UTF-16.
	private String language = "en";
	
	/**
	 * One FormulaRange per column of the first table, indexed by column index. It records the
	 * sheet position of each column cell written so footer aggregates can become Excel formulas.
	 * writeCells sets it to null once a table has pre-rows, and after that no formula is produced.
	 */
	private FormulaRange[] columnPositionMapping = null;
	/**
	 * Column boundaries in report units, sorted ascending and starting at 0. Sheet column i spans
	 * xPositions[i] to xPositions[i + 1].
	 */
	protected double[] xPositions = null;
	
	/**
	 * Per-column values of the previous data row. resizeTable compares them with the current row
	 * to decide when the alternating background colour flips.
	 */
	Object[] previousRowValue;
	/**
	 * Per-column flag for whether the previous row used the second background colour. It is
	 * toggled whenever a watched value changes.
	 */
	boolean[] previousRowIsBGColor2;
	/**
	 * Set after a successful export. Once it is true, resizeTable skips the alternating-colour
	 * calculation.
	 */
	boolean calculated = false;
	
	/**
	 * Merge margin for row boundaries. Vertical positions within 0.1 of the first position of a
	 * group collapse into one boundary, and positions at or below 0.1 fold into the leading 0.
	 */
	protected double ROW_MINIMUM_HEIGHT = 0.1;

	/**
	 * Reads the UI language once. Any value other than "en" makes export write string cells with
	 * UTF-16 encoding.
	 */
	public ExcelReport(Report report) {
		this.report = report;
		UserLanguage ul = new UserLanguage() ;
		language = ul.getUserLanguage();
	}
	
	public boolean exportExcel(OutputStream outputStream) throws Exception {	
		try {
			//First we create a new report UI in non-drawing mode.
			//This will re-calculate all cells assuming ui is on.
			reportGraphics = new ReportUI(report, IOUtil.getOffScreenGraphics(), false).getReportGraphics();
			// Read before any cell is created. Nothing in this class reads the flag again, so only
			// callers of isApplyExcelFormat see it.
			isApplyExcelFormat = report.isApplyExcelFormat();
			wb = new HSSFWorkbook();
			dataFormat = wb.createDataFormat();
			currentCellStyle = wb.createCellStyle();
			colorMap = new Vector();
	    	// Black and white go in first so their list positions 0 and 1 match palette slots 8
	    	// and 9, which the next lines set to the same RGB values.
	    	colorMap.addElement(java.awt.Color.black);
	    	colorMap.addElement(java.awt.Color.white);
	    	palette = wb.getCustomPalette();
	    	palette.setColorAtIndex((short)8, (byte)0, (byte)0, (byte)0);
	    	palette.setColorAtIndex((short)9, (byte)255, (byte)255, (byte)255);
	    	fontMap = new Hashtable();
			// Every part of the report goes onto this single sheet, one band below another.
			sheet = wb.createSheet("Sheet1");
			
			ReportTable currentTable = null;
			formatTable();	//Before we can use columnIndex from report to search for
							//column we need to format the report.  Otherwise columnIndex
							//will point to reportColumn before formatColumn.
			//Scan xPos() wil heavy use formatted cell
			init();
			// The first table, if any, is the data context for the page and report headers, since
			// their formulas and subreports are evaluated against a table.
			Vector v = report.getReportTables();
			if (v.size() > 0)
				currentTable = (ReportTable)v.elementAt(0);
			
			// The parts are written in a fixed order: page header, report header, each table,
			// report footer, page footer. Because rownum only grows, this is also their
			// top-to-bottom order on the sheet.
			writeSection(report.getPageHeader(), currentTable);
			writeSection(report.getReportHeader(), currentTable);
			for (int i = 0; i < v.size(); i++) {
				currentTable = (ReportTable)v.elementAt(i);
				writeReportTable(currentTable);	
			}
			// The footers use the last table from the loop as context, or the first one when the
			// report has a single table.
			writeSection(report.getReportFooter(), currentTable);
			writeSection(report.getPageFooter(), currentTable);

			// The workbook is written only after every band is built. The stream is left open for
			// the caller.
			wb.write(outputStream);	

		} catch (Exception e) {
			// Any failure is printed and rethrown as a plain Exception carrying the original
			// message. calculated then stays false and nothing is written to the stream.
			e.printStackTrace();
			throw new Exception("Failed to export to Excel format.\n" + e.toString());
		}
		
		// Marks the export as done, so later resizeTable calls skip the dual-colour bookkeeping.
		calculated = true;
		return true;
	}
	/**
	 * Overridable hook. The default delegates to the report, which must run before init scans cell
	 * positions.
	 */
	protected void formatTable() throws Exception {
		report.formatTable();
	}
	/**
	 * Prepare data structures that are ready for the extraction of cells.
	 */
	private void init() {
		// Collects every distinct left and right element edge, with offset 0 and a width of -1,
		// meaning nothing is clipped.
		Vector xPos = new Vector();
		getXPos(report, xPos, 0, -1f);

		ReportTable currentTable = null;
		Vector v = report.getReportTables();
		if (v.size() > 0)
			currentTable = (ReportTable)v.elementAt(0);

		//Group the x positions into columns and set the column widths
		Vector xPositions2 = groupPositions(xPos);
		// Boundary 0 always comes first, because groupPositionHelper seeds its result with 0.
		xPositions = new double[xPositions2.size()];
		for (int i = 0; i < xPositions2.size(); i++) {
			xPositions[i]= ((Double)xPositions2.elementAt(i)).doubleValue();
			if (i > 0) {
				// Width of column i - 1 is the gap between its boundaries times ColWidthConverter.
				// For example, boundaries 0.5 and 1.25 give 0.75 * 3840 = 2880 units, which is
				// 11.25 character widths.
				sheet.setColumnWidth((short)(i-1), (short)((xPositions[i] - xPositions[i - 1]) * ColWidthConverter));
			}
		}
		
		// With no table, or a first table with no visible columns, columnPositionMapping stays
		// null and no aggregate formula is ever emitted.
		if (currentTable == null) return;
		if (currentTable.getVisibleColumnCount() == 0) return;
		// Sized by the total column count, hidden columns included, because cells are recorded
		// under ReportTable.getColumnIndex.
		columnPositionMapping = new FormulaRange[currentTable.getColumnCount()];
		for (int i = 0; i< columnPositionMapping.length; i++) 
			columnPositionMapping[i] = new FormulaRange();
	}
	
	protected void writeSection(ReportSection section, ReportTable table)
	throws Exception {
		// A section script may change these four properties. They are saved first and restored
		// after export, so later uses of the section see the designed values.
		Color	oldBgColor = null;
		boolean	oldPrintOnNewPage = false;
		boolean	oldVisible = false;
		boolean oldResetPageNumber = false;
		
		// BEGIN ***** Apply Script Obj *****
		if (section.getScriptObj() != null) {
			// Save para info
			oldBgColor = section.getBgColor();
			oldPrintOnNewPage =	section.isPrintOnNewPage();
			oldVisible = section.isVisible();
			oldResetPageNumber = section.isResetPageNumber();
			
			// Execute script
			section.getScriptObj().applyScript(table, 1, 1, 1, 1, report, section);					
		}
		// END ***** Apply Script Obj *****
		
		writeSectionHelper(section, table);
		// The section and then each of its direct subsections are written as separate bands, each
		// stacked below the previous one.
		for (int i = 0; i < section.getSectionCount(); i++)
			writeSectionHelper(section.getSection(i), table);
	
		// BEGIN ***** Restore para info *****
		if (section.getScriptObj() != null) {
			// Restores the saved properties only when a script ran, mirroring the save above.
			section.setBgColor(oldBgColor);
			section.setPrintOnNewPage(oldPrintOnNewPage);
			section.setVisible(oldVisible);
			section.setResetPageNumber(oldResetPageNumber);
		}
		// END ******************************
	}

	protected void writeSectionHelper(ReportSection section, ReportTable table) 
	throws Exception {
		// A null or hidden section produces no rows at all, and rownum does not move.
		if (section == null || (!section.isVisible())) return;
		
		if (section.hasNoDrawableData()) return;
		// May return a deep copy with grown cells and height. The section passed in is not
		// modified.
		section = resizeSection(reportGraphics, section, table);
		
		Vector textCells = new Vector();
		Vector yPositions = new Vector();
		
		ReportCell[] cells = section.getCells();
		// Images and subreports are left out here. Lines and grids are applied as borders further
		// down, and subreports become their own grids.
		ReportCell[] tempTextCells = getTextCells(cells);
		for (int i = 0; i < tempTextCells.length; i++) {
			Cell cell = createCell(tempTextCells[i], table, report);
			if (cell != null) {
				// Each cell's top and bottom edge becomes a candidate row boundary. insertXPos
				// keeps the list sorted and free of exact duplicates.
				insertXPos(getYPos(cell.element, false), yPositions);
				insertXPos(getYPos(cell.element, true), yPositions);
				textCells.addElement(cell);
			}
		}

		// The section height closes the last row, so trailing blank space keeps its height in the
		// sheet.
		insertXPos(section.getHeight(), yPositions);
		// Edges closer than ROW_MINIMUM_HEIGHT become one boundary, which keeps near-aligned cells
		// from producing very thin rows.
		Vector yPositions2 = groupPositionHelper(yPositions, ROW_MINIMUM_HEIGHT);
		double[] newYPositions = new double[yPositions2.size()];
		for (int i = 0; i < yPositions2.size(); i++)
			newYPositions[i] = ((Double)yPositions2.elementAt(i)).doubleValue();
		
		// The band starts at the current sheet row and uses the shared column boundaries, so its
		// columns line up with every other band.
		MatrixGriddedSection sectionGriddedSection = 
			new MatrixGriddedSection(rownum, xPositions, newYPositions);
		for (int i = 0; i < textCells.size(); i++) {
			// Cells are placed in document order. A later cell that overlaps an earlier one gets
			// only the largest free rectangle left, or is dropped.
			sectionGriddedSection.add((Cell)textCells.elementAt(i));
		}
		
		// Lines and grids are applied after the text cells so their edges land on placed cells
		// where possible. Otherwise border-only placeholder cells are created.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof ReportLine) 
				sectionGriddedSection.addReportLine((ReportLine)cells[i], 0, 0);
			if (cells[i] instanceof ReportGrid) 
				sectionGriddedSection.addReportGrid((ReportGrid)cells[i], 0, 0);
		}
		
		// Each subreport is exported to its own grid and merged beside the section's content. A
		// failing subreport is printed and skipped so the rest of the section still exports.
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof SubReportObject) {
				try {
					MatrixGriddedSection temp = 
						writeSubReport((SubReportObject)cells[i], table);
					if (temp != null) {
						sectionGriddedSection.merge(temp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
		// Writes the band to the sheet, or to the global grid, and advances rownum.
		exportGriddedSection(sectionGriddedSection);
	}
	
	protected void writeReportTable(ReportTable table) throws Exception {
		// Records how many positions each column held before this table. Afterwards the range is
		// set to the positions added during this table, including its sub tables. For example, 5
		// points before and 12 after gives indices 5 to 12, so the footer formula covers those
		// seven cells.
		int[] columnPos = null;
		if (columnPositionMapping != null) {
			columnPos = new int[columnPositionMapping.length];
			for (int i = 0; i < columnPositionMapping.length; i++) {
				if (columnPositionMapping[i] != null)
					columnPos[i] = columnPositionMapping[i].getSize(); 
				else
					columnPos[i] = -1;
			}
		}
		// The header is written before the rows. Its formulas see whatever ranges earlier tables
		// left behind.
		writeSection(table.getHeader(), table);

		// treeStructure holds the path of sub-table indices down to the table being written. Each
		// index is pushed before recursing and popped after, and resizeSection and resizeTable use
		// the path to find per-branch formatted data.
		if (treeStructure == null)
			treeStructure = new Vector();
		if (table instanceof ReportTreeTable) {
			ReportTreeTable ttbl = (ReportTreeTable)table;
			for (int j = 0; j < ttbl.countSubTable(); j++) {
				treeStructure.addElement(new Integer(j));
				// When indexArray is present it maps display position j to the sub-table to write.
				// The path still records j.
				writeReportTable(ttbl.getSubTable(ttbl.indexArray == null ? j 
						: ttbl.indexArray[j]));
				treeStructure.removeElementAt(treeStructure.size() - 1);
			}
		} else {
			writeCells(table);
		}
		// Each non-null mapping is narrowed to this table's own cells before the footer is
		// written.
		if (columnPositionMapping != null) {
			for (int i = 0; i < columnPositionMapping.length; i++) {
				if (columnPositionMapping[i] != null) {
					columnPositionMapping[i].setStartIndex(columnPos[i]); 
					columnPositionMapping[i].setEndIndex(
							columnPositionMapping[i].getSize());
				}
			}
		}

		// The footer comes after the ranges are set, so its aggregates become formulas over
		// exactly this table's column cells.
		writeSection(table.getFooter(), table);
	}

	/**
	 * Collects the sheet points (column, row) where one table column's values were written. It
	 * turns the slice from startIndex to endIndex into an A1-style range list for an Excel
	 * function. It also serves as its own Comparator to sort those points.
	 */
	protected class FormulaRange implements Comparator {
		private Vector points = null;
		/**
		 * Both indices stay -1 until writeReportTable sets them, so isReady is false before the
		 * first table finishes.
		 */
		private int startIndex = -1;
		private int endIndex = -1;
		
		public FormulaRange() {
			points = new Vector();
		}
		
		public void add(Point point) {
			points.addElement(point);
		}
		
		/**
		 * Orders null last, then non-Point objects, then Points by column and within a column by
		 * row. This makes each column's rows contiguous and ascending for toString.
		 */
		public int compare(Object o1, Object o2) {
	        if((o1 == null) && (o2 == null))
	            return 0;
	        if(o1 == null)
	            return 1;
	        if(o2 == null)
	            return -1;
	        if((!(o1 instanceof Point)) && (!(o2 instanceof Point)))
	            return 0;
	        if(!(o1 instanceof Point))
	            return 1;
	        if(!(o2 instanceof Point))
	            return -1;

	        Point point1 = (Point)o1;
	        Point point2 = (Point)o2;
	        if(point1.x < point2.x)
	            return -1;
	        if(point1.x > point2.x)
	            return 1;
	        if(point1.y < point2.y)
	            return -1;
	        if(point1.y > point2.y)
	            return 1;
	        else
	            return 0;
		}

		public void setStartIndex(int index) {
			startIndex = index;
		}
		public void setEndIndex(int index) {
			endIndex = index;
		}
		public int getSize() {
			return points.size();
		}
		
		/**
		 * Ready only when 0 <= startIndex < endIndex <= number of points, that is, when the range
		 * is a non-empty slice.
		 */
		public boolean isReady() {
			if (startIndex < 0 || startIndex > points.size() ||
					endIndex < 0 || endIndex > points.size() ||
					endIndex <= startIndex) {
				return false;
			}
			return true;
		}
		
		/**
		 * Sorts a copy of the slice and joins runs of consecutive rows in one column as
		 * "start:end". For example, points (1,2), (1,3), (1,4) and (1,7) give "B3:B5,B8". An unset
		 * or empty range gives "".
		 */
		public String toString() {
			if (startIndex < 0 || startIndex > points.size()) return "";
			if (endIndex < 0 || endIndex > points.size()) return "";
			if (endIndex <= startIndex) return "";
			Point[] p = new Point[endIndex - startIndex];
			for (int i = startIndex; i < endIndex; i++)
				p[i - startIndex] = (Point)points.elementAt(i);
			Arrays.sort(p, this);
			String s = "";
			for (int i = 0; i < p.length; ) {
				if (p == null) break;
				// The column letter is the character at 65 + x, so only columns 0 to 25 map to A
				// to Z. The row is written 1-based because sheet rows start at 1 in formulas.
				s+= (char)(p[i].x + 65) + "" + (p[i].y+1);
				int j = i + 1;
				for (; j < p.length; j++) {
					if (p[j] == null) 
						break;
					// A run ends when the column changes or the next row is not exactly one more
					// than the previous one.
					if ((p[j].x != p[i].x) ||
						(p[j].y != p[j-1].y + 1)) 
							break;
				}
				if (j-1 > i) {
					s+= ":" + (char)(p[j-1].x+ 65) + "" + (p[j-1].y+1);
				}
				s+= ",";
				i = j;
			}
			// Drops the comma left after the last run.
			if (s.length() > 0)
				s = s.substring(0, s.length() - 1);
			return s;
		}
	}
	
	protected void writeCells(ReportTable table)
	throws Exception {
		// BEGIN ***** Apply Script Obj *****
		Color	oldBgColor = null;
		boolean	oldPrintOnNewPage = false;
		boolean	oldVisible = false;
		
		// The table script runs once per table with fixed arguments 1, 1, 1, 1, not once per row.
		// Its changes to colour, page flag and visibility are undone at the end.
		if (table.getScriptObj() != null) {
			// Save para info
			oldBgColor = table.getBgColor();
			oldPrintOnNewPage = table.isPrintOnNewPage();
			oldVisible = table.isVisible();
			
			// Execute script
			table.getScriptObj().applyScript(table, 1, 1, 1, 1, report, table);
		}
		
		// Return without proceeding to export the table to Excel
		// if the table is not visible
		if (!table.isVisible()) {
			// A hidden table returns early, so the saved properties are restored here as well as
			// at the end.
			if (table.getScriptObj() != null) {
				table.setBgColor(oldBgColor);
				table.setPrintOnNewPage(oldPrintOnNewPage);
				table.setVisible(oldVisible);
			}
			return;
		}
		
		// Read after the script has run, since the script may change what the table holds.
		int rowCount = table.getRowCount();
		// END ***** Apply Script Obj *****
		
		ReportRTFObject[] objArray = table.getSortedRTFObjects();
		SubReportObject[] srrArray = table.getSortedSubReports();
		// Bands that sit beside the table rows rather than above them: the master section, RTF
		// objects and subreports. Rows accumulate below, and a pre-row is merged alongside them
		// once the rows together are taller than it.
		Vector preRows = new Vector();
		ReportSection section = table.getMasterSection();
		
		//If table has cancel aggregation section and
		//it is not outof bounder, then add cancel aggregation 
		//section to the preRows vector
		if (!hasNoData(section) && (reportWidth < 0 ||
				section.getX() + section.getWidth() <= reportWidth)) {
			// The master section is used only if it has drawable data and fits inside reportWidth
			// when that is bounded. Its band is dropped if it would push the global height past
			// reportHeight.
			MatrixGriddedSection griddedSection = writeMasterSection(section, table);
			if (griddedSection != null && (reportHeight < 0 || globalGriddedSection.getTotalHeight() + 
					griddedSection.getTotalHeight() <= reportHeight)) {
				preRows.addElement(griddedSection);
			}
		}
		
		//Add rtf object to the vector
		for (int i = 0; i < objArray.length; i++) {
			Cell createdCell = createCell(objArray[i], table, report);
			if (createdCell != null) {
				// Three boundaries give a blank row from 0 to the object's top and then the
				// object's own row. For example, y 0.5 and height 1 give [0, 0.5, 1.5], which is
				// rows of 0.5 and 1.0.
				double[] newYPositions = new double[3];
				newYPositions[0] = 0;
				newYPositions[1] = createdCell.element.getY();
				newYPositions[2] = createdCell.element.getY() + 
						createdCell.element.getHeight();
				MatrixGriddedSection temp = new MatrixGriddedSection(rownum, 
						xPositions, newYPositions);
				temp.add(createdCell);
				if (reportHeight < 0 || globalGriddedSection.getTotalHeight() + 
						temp.getTotalHeight() <= reportHeight) {
					preRows.addElement(temp);
				}
			}
		}
		
		//Add subreort object to the vector
		for (int i = 0; i < srrArray.length; i++) {
			// Each subreport is exported to its own grid and queued like the RTF objects, subject
			// to the same height check.
			MatrixGriddedSection temp =
				writeSubReport(srrArray[i], table);
			if (temp != null 
				 && (reportHeight < 0 || globalGriddedSection.getTotalHeight() + 
				temp.getTotalHeight() <= reportHeight)) {
				preRows.addElement(temp);
			}
		}
		
		if (preRows.size() > 0) {
			// Once any pre-row exists, no position is recorded for the rest of the export, so
			// createCell emits no aggregate formula from then on.
			columnPositionMapping = null;
		}
		// The original table is kept because table is replaced on each row by the resized copy
		// from resizeTable.
		ReportTable originTable = table;
		
		rows = table.getFormattedRows();
		MatrixGriddedSection gs = null;
		
		// i is the display position. Data is read by realRowNumber, which indexArray maps when the
		// table is sorted or filtered into a different order.
		for (int i = 0; i < rowCount; i++) {
			int realRowNumber = i;
			if (table.indexArray != null) {
				realRowNumber = table.indexArray[i]; 
			}
			// Returns either the table itself or a copy with this row's heights. It also sets
			// rowElements for the row.
			table = resizeTable(reportGraphics, originTable, realRowNumber);
			// A row is written when it has extra row elements, when the table has visible
			// elements, or when it is the first row.
			if (rowElements != null || (table.hasVisibleElements() || i <= 0)) {
				ReportColumn[] col = table.getVisibleColumnList();
				int extra = 0;
				if (rowElements != null) extra = rowElements.size();
				// The visible columns come first, followed by any extra row elements, so column
				// cells keep their positions in the array.
				ReportElement[] columns = new ReportElement[col.length + extra];
				for (int col2 = 0; col2 < col.length; col2++) {
					columns[col2] = col[col2];
				}
				if (rowElements != null) {
					for (int col2 = 0; col2 < rowElements.size(); col2++) {
						columns[col2 + col.length] = (ReportElement)rowElements.elementAt(col2);
					}
				}

				Vector textCells = new Vector();
				Vector yPositions = new Vector();
				for (int j = 0; j < columns.length; j++) {
					Cell cell = null;
					if (columns[j] instanceof ReportColumn) {
						// The index passed to createCell is realRowNumber, so cell data follows
						// the data order. The column index is stored so its sheet position can be
						// recorded below.
						cell = createCell((ReportColumn)columns[j], realRowNumber, table, report);
						if (cell != null)
							cell.columnIndex = table.getColumnIndex(
									(ReportColumn)columns[j]);
					}
					else if (columns[j] instanceof ReportCell)
						cell = createCell((ReportCell)columns[j], table, report);
					if (cell != null) {
						insertXPos(getYPos(cell.element, false), yPositions);
						insertXPos(getYPos(cell.element, true), yPositions);
						textCells.addElement(cell);
					}
				}
				// The table height closes the row only when the row has cells. A row with no cells
				// grids to just [0], which is zero sheet rows.
				if (textCells.size() > 0)
					insertXPos(table.getHeight(), yPositions);
				Vector yPositions2 = groupPositionHelper(yPositions, ROW_MINIMUM_HEIGHT);
				double[] newYPositions = new double[yPositions2.size()];
				for (int j = 0; j < yPositions2.size(); j++)
					newYPositions[j] = ((Double)yPositions2.elementAt(j)).doubleValue();
				MatrixGriddedSection tmp = 
					new MatrixGriddedSection(rownum, xPositions, newYPositions);
				for (int j = 0; j < textCells.size(); j++) {
					Cell cell = (Cell)textCells.elementAt(j);
					tmp.add(cell);
					// Records the absolute sheet position of each placed column cell as
					// (startColumn, startRow + rownum). This is what FormulaRange turns into
					// formula ranges.
					if (cell.isColumnCell) {
						int colIndex = cell.columnIndex;
						if (columnPositionMapping != null && 
								columnPositionMapping.length > colIndex && columnPositionMapping[colIndex] != null)
							columnPositionMapping[colIndex].add(
								new java.awt.Point(cell.startColumn, cell.startRow + rownum));
					}
				}

				// Table lines and grids become borders of this row's band. Other images are
				// ignored.
				ReportImage[] images = table.getImage();
				if (images != null) {
					for (int j = 0; j < images.length; j++) {
						if (images[j] instanceof ReportLine)
							tmp.addReportLine((ReportLine)images[j], 0, 0);
						else if (images[j] instanceof ReportGrid)
							tmp.addReportGrid((ReportGrid)images[j], 0, 0);
					}
				}

				//If table has aggregation section, then the next rows should
				//be print out prior to aggregation section
				
				if (preRows.size() > 0) {
					// While pre-rows are pending, rows are appended into one growing band, gs,
					// instead of being exported one by one.
					if (gs == null)
						gs = tmp;
					else 
						gs.append(tmp);

					// Walks from the end so removing an element does not shift the ones not yet
					// checked. A pre-row is merged as soon as the accumulated rows are taller than
					// it.
					for (int j = preRows.size() - 1; j >=0 ; j--) {
						MatrixGriddedSection preRow = (MatrixGriddedSection)preRows.elementAt(j);
						if (gs.getTotalHeight() > preRow.getTotalHeight()) {
							gs.merge(preRow);
							preRows.removeElementAt(j);
						} 
					}
					// The accumulated band is exported only after every pre-row has been placed
					// into it.
					if (preRows.size() == 0) {
						exportGriddedSection(gs);
					}
				} else {
					// With no pending pre-rows, each row is exported immediately as its own band.
					exportGriddedSection(tmp);
				}
			} //end if 
		} //end loop
		
		//print page aggregation secction
		if (preRows.size() > 0) {
			// Pre-rows taller than all the table's rows are merged here, or the first one becomes
			// the band when no rows were collected, and everything goes out as one band.
			for (int i = 0; i < preRows.size(); i++) {
				MatrixGriddedSection griddedSection = 
					(MatrixGriddedSection)preRows.elementAt(i);
				if (gs == null) {
					gs = griddedSection;
				} else {
					gs.merge(griddedSection);
				}					
			}
			exportGriddedSection(gs);
		}
	
		// BEGIN ***** Restore para info *****
		if (table.getScriptObj() != null) {
			// Restores the saved properties from the table's own variable, which after the loop
			// holds the last row's table.
			table.setBgColor(oldBgColor);
			table.setPrintOnNewPage(oldPrintOnNewPage);
			table.setVisible(oldVisible);
		}
	}
	
	private boolean hasNoData(ReportSection section) {
		// A null section counts as empty, so callers skip it like a section with nothing to draw.
		if (section == null) return true;
		return section.hasNoDrawableData();
	}

	private void exportGriddedSection(MatrixGriddedSection gs) throws Exception {
		// rownum moves forward before the write. gs keeps the initialRow it was created with, so
		// its own placement does not change.
		rownum += gs.getRowCount();
		// In bounded-width mode, bands go into the global grid instead of the sheet. Exceeding
		// reportHeight aborts the export with an exception.
		if (reportWidth >= 0) {
			if (reportHeight >= 0) {
				if (globalGriddedSection.getTotalHeight() + 
						gs.getTotalHeight() > reportHeight)
					throw new Exception("No page break for subreport.");
			}
			globalGriddedSection.append(gs);
		} else {
			gs.export(sheet);
		}
	}
	/**
	 * Keeps the original order and drops only images and subreports.
	 */
	protected ReportCell[] getTextCells(ReportCell[] cells) {
		Vector v = new Vector();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof ReportImage
			    	|| cells[i] instanceof SubReportObject)
				continue;
			v.addElement(cells[i]);
		}
		ReportCell[] a = new ReportCell[v.size()];
		for (int i = 0; i < v.size(); i++)
			a[i] = (ReportCell)v.elementAt(i);
		return a;
	}

	/**
	 * Visits the report's parts in the same order exportExcel writes them. xOffset shifts the
	 * positions of nested subreports, and a non-negative width clips elements that reach past it.
	 */
	private void getXPos(Report report, Vector v, double xOffset, double width) {
		ReportTable currentTable = null;
		Vector v2 = report.getReportTables();
		if (v2.size() > 0)
			currentTable = (ReportTable) v2.elementAt(0);

		getXPos(report.getPageHeader(), v, xOffset, width, currentTable);
		getXPos(report.getReportHeader(), v, xOffset, width, currentTable);
		for (int i = 0; i < v2.size(); i++)
			getXPos((ReportTable) v2.elementAt(i), v, xOffset, width);
		getXPos(report.getReportFooter(), v, xOffset, width, currentTable);
		getXPos(report.getPageFooter(), v, xOffset, width, currentTable);
	}

	private void getXPos(ReportSection section, Vector v,
			double offset, double width, ReportTable currentTable) {
		// Subsections are scanned even when the section itself is hidden or empty, because the
		// loop over them sits outside the visibility check.
		if (section == null) return;
		if (section.isVisible() && !section.hasNoDrawableData()) {
			ReportCell[] cells = section.getCells();
			for (int i = 0; i < cells.length; i++) {
				// Elements whose right edge reaches the clipping width contribute no boundaries.
				if (width >= 0)
					if ( cells[i].getX() + cells[i].getWidth() >= width)
						continue;
				// A subreport is loaded in the parent's context and scanned recursively, with its
				// x as offset and its width as clip. If loading fails, that subreport silently
				// adds no boundaries.
				if (cells[i] instanceof SubReportObject) {
					try {
						Report r = null;
						SubReportObject srr = (SubReportObject)cells[i];
						if (srr.hasUsableReport()) {
							r = ((SubReportObject)cells[i]).reloadReportWithParameters(
								   	srr.getSubReport().getReportInfo(), 
									this.report, currentTable);
						} else {
							r = ((SubReportObject)cells[i]).loadReport(
										this.report, currentTable);
						}
						getXPos(r, v, cells[i].getX() + offset, 
								cells[i].getWidth());
					} catch (Exception e) {
					}
				} else {
					insertXPos(getXPos(cells[i], false) + offset, v);
					insertXPos(getXPos(cells[i], true) + offset, v);
				}
			}
		}
		for (int i = 0; i < section.getSectionCount(); i++) {
			try {
				getXPos(section.getSection(i), v, offset, width, currentTable);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The master section is scanned with its own x as offset and its width as clip, and only if it
	 * lies strictly inside the outer width. The header, footer and row-break sections are scanned
	 * even when the table is hidden, but the table's own elements are scanned only when it is
	 * visible.
	 */
	private void getXPos(ReportTable t, Vector v, double offset, double width) {
		if (t == null) return;
		
		if (t.getMasterSection() 
				  != null && (width < 0 || t.getMasterSection().getX() +
				t.getMasterSection().getWidth() < width)) {
			getXPos(t.getMasterSection(), v, t.getMasterSection().getX() + offset, 
					t.getMasterSection().getWidth(), t);
		}		
		
		getXPos(t.getHeader(), v, offset, width, t);
		getXPos(t.getFooter(), v, offset, width, t);

		// Row break headers and footers
		if (t instanceof ReportMultiSectionTable) {
			ReportMultiSectionTable rmt = (ReportMultiSectionTable)t;
			for (int i= 0; i<rmt.countRowBreakHeader(); i++)
				getXPos(rmt.getRowBreakHeader(i), v, offset, width, t);
			for (int i= 0; i<rmt.countRowBreakFooter(); i++)
				getXPos(rmt.getRowBreakFooter(i), v, offset, width, t);
		}

		if (!t.isVisible()) return;
		ReportElement[] a = t.getTableElements();
		for (int i = 0; i < a.length; i++) {
			if (width >= 0)
				if (a[i].getX() + a[i].getWidth() >= width)
					continue;
			if (a[i] instanceof SubReportObject) {
				try {
					Report r = null;
					SubReportObject srr = (SubReportObject)a[i];
					if (srr.hasUsableReport()) {
						r = ((SubReportObject)a[i]).reloadReportWithParameters(
						   	srr.getSubReport().getReportInfo(), 
							this.report, t);
					} else {
						r = ((SubReportObject)a[i]).loadReport(
									this.report, t);
					}
					getXPos(r, v, a[i].getX() + offset, a[i].getWidth());
				} catch (Exception e) {
				}
			} else {
				insertXPos(getXPos(a[i], false) + offset, v);
				insertXPos(getXPos(a[i], true) + offset, v);
			}
		}
	}
	
	/**
	 * Images and subreports report 0, so they add only the boundary 0, which always exists anyway.
	 */
	private double getXPos(ReportElement e, boolean end) {
		if (e instanceof ReportImage 
				|| e instanceof SubReportObject)
			return 0;
		if (end)
			return e.getX() + e.getWidth();
		else
			return e.getX();
	}
	/**
	 * Same rule as getXPos but vertical: images and subreports contribute only position 0.
	 */
	private double getYPos(ReportElement e, boolean end) {
		if (e instanceof ReportImage 
				|| e instanceof SubReportObject)
			return 0;		
		if (end)
			return e.getY() + e.getHeight();
		else
			return e.getY();
	}
	/**
	 * Sorted insert with exact duplicates ignored. Callers rely on the ascending order for
	 * grouping and nearest-match lookups.
	 */
	private void insertXPos(double d, Vector v) {
		Double val = new Double(d);
		if (v.contains(val)) return;
		for (int i = 0; i < v.size(); i++) {
			if (((Double)v.elementAt(i)).doubleValue() > d) {
				v.insertElementAt(val, i);
				return;
			}
		}
		v.addElement(val);
	}
	/**
	 * Adds synthetic boundaries every 0.5 from 0.5 up to just past the last edge, so long empty
	 * stretches still split into columns. The merge margin then grows by 0.25 until at most 256
	 * boundaries remain, which is the .xls column limit. For example, a last edge of 2.0 adds 0.5,
	 * 1.0, ..., 3.0. The input vector is modified in place.
	 */
	private Vector groupPositions(Vector v) {
		Vector vector = new Vector();
		vector.addElement(new Double(0));
		if (v == null) return vector;
		double prev = 0.5;
		int index = 0;
		double endValue = 0;
		if (v.size() > 0) {
			endValue = ((Double)v.elementAt(v.size() - 1)).doubleValue(); 
			endValue += 1.5;
		}
		// Each synthetic value is inserted before the first existing value that is not smaller, so
		// the list stays sorted. Duplicates are allowed because grouping merges them.
		for(; prev < endValue; prev += 0.5) {
			for (; index < v.size() && 
					((Double)v.elementAt(index)).doubleValue() < prev; index++);
			if (index >= v.size())
				v.addElement(new Double(prev));
			else
				v.insertElementAt(new Double(prev), index);
		}
		double margin = 0;
		Vector vector2;
		do {
			margin += 0.25;
			vector2 = groupPositionHelper(v, margin);
		}
		while (vector2.size() > 256);
		return vector2;
	}
	/**
	 * The input must be sorted ascending. Each group starts at its first value and takes every
	 * later value within margin of that first value, and is emitted as the midpoint of its first
	 * and last member. With margin 0.25, [0.1, 0.5, 0.6, 0.7, 1.2] becomes [0, 0.6, 1.2]. The 0.1
	 * is folded into the leading 0 because it is at most the margin.
	 */
	private Vector groupPositionHelper(Vector v, double margin) {
		double lastValue = -1;
		double firstValue = -1;
		Vector vector2 = new Vector();
		vector2.addElement(new Double(0));
		for (int i = 0; i < v.size(); i++) {
			double value = ((Double)v.elementAt(i)).doubleValue();
			if (value <= margin) continue;
			if (lastValue == -1) {
				lastValue = value;
				firstValue = value;
			}
			else if (value <= lastValue + margin) {
				firstValue = value;
			}
			else {
				vector2.addElement(new Double((lastValue + firstValue)/2));
				lastValue = value;
				firstValue = value;
			}
		}
		if (lastValue != -1 && firstValue != -1)
			vector2.addElement(new Double((lastValue + firstValue)/2));
		return vector2;
	}
	/**
	 * Nearest boundary by left-to-right scan. It returns the first index whose distance is no
	 * larger than the next one's, so ties go to the lower index and negative values map to 0.
	 */
	private int getExcelColumnIndex(double value) {
		if (value < 0) return 0;
		for (int i = 0; i < xPositions.length - 1; i++) {
			if (Math.abs(value - xPositions[i]) <= 
				Math.abs(value - xPositions[i + 1])) {
					return i;
			}
		}
		return xPositions.length - 1;
	}
	
	//Find in sorted positions for the closest match.
	private int getMatchIndexHelper(double value, double[] positions) {
		if (value < 0) return 0;
		for (int i = 0; i < positions.length - 1; i++) {
			if (Math.abs(value - positions[i]) <= 
				Math.abs(value - positions[i + 1])) {
					return i;
			}
		}
		return positions.length - 1;
	}
	
	/**
	 * Claims slots start to end - 1 only if all are free, and changes nothing otherwise. A
	 * zero-length range is widened to one slot.
	 */
	private boolean checkOccupancy(int start, int end, boolean[] occ) {
		if (end == start)
			end++;
		for (int i = start; i < end; i++) {
			if (occ[i]) return false;
		}
		for (int i = start; i < end; i++) {
			occ[i] = true;
		}
		
		return true;
	}
	
	//Copies the selected borders of the source cell onto the target cell.
	private void imposeBorderProperties(Cell target, Cell source, boolean top, boolean left,
			boolean bottom, boolean right) {
		// Only edges that are set on the source and selected by the flags are copied. Edges
		// already set on the target are never cleared.
		if (source.top && top) {
			target.top = source.top;
			target.topColor = source.topColor;
			target.topStyle = source.topStyle;
		}
		if (source.left && left) {
			target.left = source.left;
			target.leftColor = source.leftColor;
			target.leftStyle = source.leftStyle;
		}
		if (source.bottom && bottom) {
			target.bottom = source.bottom;
			target.bottomColor = source.bottomColor;
			target.bottomStyle = source.bottomStyle;
		}
		if (source.right && right) {
			target.right = source.right;
			target.rightColor = source.rightColor;
			target.rightStyle = source.rightStyle;
		}
	}
	
	/**
	 * A rectangle of grid slots: rows startRow to endRow - 1 and columns startColumn to endColumn
	 * - 1. It carries a value, its formatted element and four border edges. Cells with a null
	 * value and null element are border-only placeholders created when lines are drawn.
	 */
	protected class Cell {
		protected Object value = null;
		protected ReportCell element = null;
		protected int startRow = -1;
		protected int startColumn = -1;
		protected int endRow = -1;
		protected int endColumn = -1;
		protected boolean top = false;
		protected boolean bottom = false;
		protected boolean left = false;
		protected boolean right = false;
		protected Color topColor = null;
		protected Color bottomColor = null;
		protected Color leftColor = null;
		protected Color rightColor = null;
		protected short topStyle = HSSFCellStyle.BORDER_THIN;
		protected short bottomStyle = HSSFCellStyle.BORDER_THIN;
		protected short leftStyle = HSSFCellStyle.BORDER_THIN;
		protected short rightStyle = HSSFCellStyle.BORDER_THIN;
		private boolean isColumnCell = false;	//true if this if a column 
		/**
		 * Stays out of range of columnPositionMapping unless writeCells sets it, so an unset cell
		 * never records a position.
		 */
		private int columnIndex = 999999;
		/**
		 * Excel formula text without a leading "=". When it is set, export writes it in place of
		 * the value.
		 */
		private String formula = null;
		public Cell(Object value, ReportCell element) {
			this.value = value;
			this.element = element;
		}
	}
	
	/**
	 * One horizontal band of sheet rows. yPos holds row boundaries measured from the band's top,
	 * and xPos holds the shared column boundaries. occupancyGrid[row][column] marks claimed slots.
	 * commitedCells[row] lists the cells whose top row is that row, including border-only
	 * placeholders. initialRow is the sheet row of yPos[0].
	 */
	protected class MatrixGriddedSection {
		protected int initialRow = 0;
		protected boolean[][] occupancyGrid = null;
		private double[] xPos = null;
		protected double[] yPos = null;
		protected Vector[] commitedCells = null;
		public MatrixGriddedSection(int initialRow, double[] xPos, double[] yPos) {
			this.initialRow = initialRow;
			this.xPos = xPos;
			this.yPos = yPos;
			// Arrays are sized by boundary counts, one more than the number of rows and columns.
			// The extra last row list is never exported.
			occupancyGrid = new boolean[this.yPos.length][this.xPos.length];
			commitedCells = new Vector[this.yPos.length];
			for (int i = 0; i < occupancyGrid.length; i++) {
				commitedCells[i] = new Vector();
				for (int j = 0; j < occupancyGrid[i].length; j++) {
					occupancyGrid[i][j] = false;
				}
			}
		}
		public int getRowCount() {
			return yPos.length - 1;
		}
		/**
		 * Equals the band's height because yPos always starts at 0 in the grids built here.
		 */
		public double getTotalHeight() {
			return yPos[yPos.length - 1];
		}
		/**
		 * Stacks section below this band. Its boundaries, apart from its leading 0, are shifted by
		 * this band's height, and its row lists follow this band's last real row. For example, [0,
		 * 1, 2] plus [0, 0.5] gives [0, 1, 2, 2.5], and section row 0 becomes row 2. The appended
		 * cells are rebased in place, and row arrays are shared rather than copied.
		 */
		public void append(MatrixGriddedSection section) {
			//If one of grid is null then nothing changes
			if (section == null)
				return;
			double[] tempPos = 
				new double[this.yPos.length + section.yPos.length - 1];
			for (int i = 0; i < this.yPos.length; i++) {
				tempPos[i] = this.yPos[i];
			}
			for (int i = 0; i < section.yPos.length - 1; i++) {
				tempPos[i + yPos.length] = 
					section.yPos[i + 1] + yPos[yPos.length - 1];
			}
			boolean[][] tempGrid = new boolean[tempPos.length][xPos.length];
			Vector[] tempCells = new Vector[tempPos.length];
			for (int i = 0; i < yPos.length - 1; i++) {
				tempCells[i] = commitedCells[i];
				tempGrid[i] = occupancyGrid[i];
			}
			for (int i = 0; i < section.yPos.length; i++) {
				tempCells[i + yPos.length - 1] = section.commitedCells[i];
				for (int j = 0; j < section.commitedCells[i].size(); j++) {
					Cell cell = (Cell)section.commitedCells[i].elementAt(j);
					// endRow keeps the cell's height in rows while startRow moves to its new
					// position.
					cell.endRow = i + yPos.length + (cell.endRow - 
							cell.startRow) - 1;
					cell.startRow = i + yPos.length - 1;
				}
				tempGrid[i + yPos.length - 1] = section.occupancyGrid[i];
			}
			this.yPos = tempPos;
			this.occupancyGrid = tempGrid;
			this.commitedCells = tempCells;			
		}
		
		/**
		 * Overlays section onto this band with the same top. The union of both sets of boundaries
		 * is regrouped, then all content cells are placed again by their original y extents, this
		 * band's first so its cells win overlaps. Column extents are kept as they were. initialRow
		 * stays this band's value.
		 */
		public void merge(MatrixGriddedSection section) {
			//If one of grid is null then nothing changes
			if (section == null)
				return;
			Vector excelHeights = new Vector();
			for (int i = 0; i < yPos.length; i++) {
				insertXPos(yPos[i], excelHeights);
			}
			for (int i = 0; i < section.yPos.length; i++) {
				insertXPos(section.yPos[i], excelHeights);
			}
			Vector v = groupPositionHelper(excelHeights, ROW_MINIMUM_HEIGHT);
			double[] tempPos = new double[v.size()];
			for (int i = 0; i < v.size(); i++) {
				tempPos[i] = ((Double)v.elementAt(i)).doubleValue();
			}
			MatrixGriddedSection tmp = 
				new MatrixGriddedSection(initialRow, xPos, tempPos);

			for (int i = 0; i < commitedCells.length; i++) {
				Vector v2 = commitedCells[i];
				for (int j = 0; j < v2.size(); j++) {
					Cell cell = (Cell)v2.elementAt(j);
					// Content cells are placed first. Border-only placeholders are handled in
					// later loops so their edges land on the re-placed content.
					if (cell.element == null && cell.value == null) continue;
					tmp.add(yPos[cell.startRow], yPos[cell.endRow], cell);
				}
			}
			
			for (int i = 0; i < section.commitedCells.length; i++) {
				Vector v2 = section.commitedCells[i];
				for (int j = 0; j < v2.size(); j++) {
					Cell cell = (Cell)v2.elementAt(j);
					if (cell.element == null && cell.value == null) continue;
					tmp.add(section.yPos[cell.startRow], section.yPos[cell.endRow], cell);
				}
			}
			
			// Placeholders of this band are re-applied as border copies through addLine rather
			// than placed as cells.
			for (int i = 0; i < commitedCells.length; i++) {
				Vector v2 = commitedCells[i];
				for (int j = 0; j < v2.size(); j++) {
					Cell cell = (Cell)v2.elementAt(j);
					if (cell.element != null || cell.value != null) continue;
					tmp.addLine(yPos[cell.startRow], yPos[cell.endRow], cell);
				}
			}
			
			for (int i = 0; i < section.commitedCells.length; i++) {
				Vector v2 = section.commitedCells[i];
				for (int j = 0; j < v2.size(); j++) {
					Cell cell = (Cell)v2.elementAt(j);
					if (cell.element != null && cell.value != null) continue;
					tmp.addLine(section.yPos[cell.startRow], section.yPos[cell.endRow], 
							cell);
				}
			}
			this.occupancyGrid = tmp.occupancyGrid;
			this.yPos = tmp.yPos;
			this.commitedCells = tmp.commitedCells;
		}
		
		/**
		 * Places a cell by a y range and its existing column indices, as merge needs. The cell
		 * gets the largest free rectangle inside that range, or is dropped if nothing is free. Its
		 * borders are then copied onto the slots it now covers.
		 */
		public void add(double from, double to, Cell cell) {
			if (cell == null) return;
			if (cell.element != null) {
				if (!cell.element.isVisible()) return;
			}
			int fromRow = getMatchIndexHelper(from, this.yPos);
			int endRow = getMatchIndexHelper(to, this.yPos);
			int fromColumn = cell.startColumn;
			int endColumn = cell.endColumn;
			// After snapping, a range with zero rows or columns cannot hold the cell.
			if (fromRow >= endRow || fromColumn >= endColumn)
				return;
				
			Point[] largestPoints = findLargestAvailableArea(
					fromRow, endRow, fromColumn, endColumn);
			if (largestPoints == null) return;
			setOccupancy(largestPoints[0].y, largestPoints[1].y, 
							largestPoints[0].x, largestPoints[1].x);
			cell.startRow = largestPoints[0].y;
			cell.endRow = largestPoints[1].y;
			cell.startColumn = largestPoints[0].x;
			cell.endColumn = largestPoints[1].x;
			commitedCells[largestPoints[0].y].addElement(cell);
			addLine(from, to, cell);
		}
		
		/**
		 * Places a cell from its element's geometry. With xPos [0, 1, 2, 3], an element at x 0.9
		 * and width 1.2 snaps to columns 1 to 2, so it covers column 1 only.
		 */
		public void add(Cell cell) {
			if (cell == null) return;
			if (cell.element != null) {
				if (!cell.element.isVisible()) return;
			}
			int fromRow = getMatchIndexHelper(cell.element.getY(), this.yPos);
			int endRow = getMatchIndexHelper(cell.element.getY() +
					cell.element.getHeight(), this.yPos);
			int fromColumn = getMatchIndexHelper(cell.element.getX() + leftMargin, this.xPos);
			int endColumn = getMatchIndexHelper(cell.element.getX() + 
					cell.element.getWidth() + leftMargin, this.xPos);
			// An element that snaps to zero size is dropped. An example is an element narrower
			// than about half a column that sits between two boundaries.
			if (fromRow >= endRow || fromColumn >= endColumn) 
				return;
				
			Point[] largestPoints = findLargestAvailableArea(
					fromRow, endRow, fromColumn, endColumn);
			if (largestPoints == null) return;
			setOccupancy(largestPoints[0].y, largestPoints[1].y, 
							largestPoints[0].x, largestPoints[1].x);
			cell.startRow = largestPoints[0].y;
			cell.endRow = largestPoints[1].y;
			cell.startColumn = largestPoints[0].x;
			cell.endColumn = largestPoints[1].x;
			commitedCells[largestPoints[0].y].addElement(cell);
		}

		public void addReportLine(ReportLine line, double xOffset, double yOffset) {
			if ((line.isVertical() && line.getWidthOfElement() <= 2) || 
					(!line.isVertical() && line.getHeightOfElement() <= 2) ||
					line.getBgColor() == null ||
					line instanceof ColumnWrap ||
					line instanceof GuideLine)
				return;
			if (reportWidth >= 0)
				if (line.getX() + line.getWidth() + xOffset > reportWidth)
					return;
			short borderStyle = HSSFCellStyle.BORDER_THIN;
			if (line.getLineStyle() == ReportLine.DASH)
				borderStyle = HSSFCellStyle.BORDER_DASHED;
			else if (line.getLineStyle() == ReportLine.DOUBLE)
				borderStyle = HSSFCellStyle.BORDER_DOUBLE;
			else {				
				int width = line.getWidthOfElement() - 2;
				if (!line.isVertical())
					width = line.getHeightOfElement() - 2;
				if (width >= 5 && width < 9) {
					borderStyle = HSSFCellStyle.BORDER_MEDIUM;
				} else if (width >= 9) {
					borderStyle = HSSFCellStyle.BORDER_THICK;
				}
			}
			// A vertical line runs along its height and a horizontal line along its width, both
			// turned into cell edges by addLine.
			addLine(line.getX() + xOffset + leftMargin,
							line.getY() + yOffset, 
							line.isVertical() ? line.getHeight() : line.getWidth(),
							line.isVertical(), line.getBgColor(), borderStyle);
		}
		
		/**
		 * The top edge is drawn only for the first grid in its chain and the bottom only for the
		 * last, so stacked grids share one edge between them. The left and right edges are always
		 * drawn. Thickness is taken from getBorder directly, without the 2 subtracted for lines.
		 */
		public void addReportGrid(ReportGrid grid, double xOffset, double yOffset) {
			if (grid.getBorderColor() == null ||
					grid.getBorder() <= 0)
				return;
			if (reportWidth >= 0)
				if (grid.getX() + grid.getWidth() + xOffset > reportWidth)
					return;
			
			short borderStyle = HSSFCellStyle.BORDER_THIN;
			if (grid.getGridStyle() == ReportGrid.DASH)
				borderStyle = HSSFCellStyle.BORDER_DASHED;
			else if (grid.getGridStyle() == ReportGrid.DOUBLE)
				borderStyle = HSSFCellStyle.BORDER_DOUBLE;
			else {				
				int width = grid.getBorder();
				if (width >= 5 && width < 9) {
					borderStyle = HSSFCellStyle.BORDER_MEDIUM;
				} else if (width >= 9) {
					borderStyle = HSSFCellStyle.BORDER_THICK;
				}
			}
			if (grid.previous() == null) {
				addLine(
					grid.getX() + xOffset + leftMargin, 
					grid.getY() + yOffset, 
					grid.getWidth(), false, //to shift with aggregation
					grid.getBorderColor(), borderStyle);
			}
			addLine(
				grid.getX() + xOffset + leftMargin, 
				grid.getY() + yOffset, 
				grid.getHeight(), true, //to shift with aggregation
				grid.getBorderColor(), borderStyle);
			if (grid.next() == null) {
				addLine(
					grid.getX() + xOffset + leftMargin,
					grid.getHeight() < 0 ? -1 : grid.getY() + 
							grid.getHeight() + yOffset,
					grid.getWidth(), false, //to shift with aggregation
					grid.getBorderColor(), borderStyle);
			}
			addLine(
				grid.getX() + grid.getWidth() + xOffset + leftMargin, 
				grid.getY() + yOffset, 
				grid.getHeight(), true, //to shift with aggregation
				grid.getBorderColor(), borderStyle);
		}
		/**
		 * A vertical line sets the left edge of the cell that starts at its column in each spanned
		 * row, or the right edge of a one-column cell that ends there. A horizontal line sets the
		 * top edge of each cell in its row. A border-only placeholder is added wherever no cell
		 * matches. A negative vertical length runs to the band's last row.
		 */
		private void addLine(double x, double y, double length, boolean vertical, Color color,
				short borderStyle) {
			if (vertical) {
				int startRow = getMatchIndexHelper(y, this.yPos);
				int endRow = 0;
				if (length < 0) {
					endRow = this.yPos.length - 1;
				} else {
					endRow = getMatchIndexHelper(y + length, this.yPos);
				}
				if (endRow <= startRow) return;
				for (int i = startRow; i < endRow; i++) {
					int column = getMatchIndexHelper(x, this.xPos);
					Vector v = commitedCells[i];
					boolean lineDrawn = false;
					for (int j = 0; j < v.size() && !lineDrawn; j++) {
						Cell cell = (Cell)v.elementAt(j);
						if (cell.startColumn == column) {
							cell.left = true;
							cell.leftColor = color;
							cell.leftStyle = borderStyle;
							lineDrawn = true;
						} else if (cell.endColumn == column) {
							// Only one-column cells take the line as their right edge. Otherwise
							// the left edge of the next column gets it through a placeholder.
							if (cell.endColumn == cell.startColumn + 1) {
								cell.right = true;
								cell.rightColor = color;
								cell.rightStyle = borderStyle;
								lineDrawn = true;
							}
						}
					}
					if (!lineDrawn) {
						Cell tmp = new Cell(null, null);
						tmp.startColumn = column;
						tmp.endColumn = column + 1;
						tmp.startRow = i;
						tmp.endRow = i + 1;
						tmp.left = true;
						tmp.leftColor = color;
						tmp.leftStyle = borderStyle;
						v.addElement(tmp);
					}
				}
			} else {
				boolean top = true;
				int startColumn = getMatchIndexHelper(x, this.xPos);
				int endColumn = getMatchIndexHelper(x + length, this.xPos);
				int row = getMatchIndexHelper(y, this.yPos);
				// A horizontal line on the last boundary has no row below it, so it becomes the
				// bottom edge of the row above. For example, y 2 with yPos [0, 1, 2] sets bottoms
				// in row 1.
				if (row == this.yPos.length - 1) {
					row--;
					top = false;
				}
				if (endColumn <= startColumn || row < 0) return;
				Vector v = commitedCells[row];
				for (int i = startColumn; i < endColumn; i++) {
					boolean lineDrawn = false;
					for (int j = 0; j < v.size() && !lineDrawn; j++) {
						Cell cell = (Cell)v.elementAt(j);
						if (cell.startColumn == i) {
							if (top) {
								cell.top = true;
								cell.topColor = color;
								cell.topStyle = borderStyle;
								
							} else {
								cell.bottom = true;
								cell.bottomColor = color;
								cell.bottomStyle = borderStyle;
							}
							lineDrawn = true;
						}
					}
					if (!lineDrawn) {
						Cell tmp = new Cell(null, null);
						tmp.startColumn = i;
						tmp.endColumn = i + 1;
						tmp.startRow = row;
						tmp.endRow = row + 1;
						if (top) {
							tmp.top = true;
							tmp.topColor = color;
							tmp.topStyle = borderStyle;
						} else {
							tmp.bottom = true;
							tmp.bottomColor = color;
							tmp.bottomStyle = borderStyle;
						}
						v.addElement(tmp);
					}
				}					
			}
		}
		
		/**
		 * Copies the cell's borders onto the slots at its start column in the rows it spans. The
		 * top row takes top, left and right edges, the inner rows left and right, and the last row
		 * left, right and bottom. A one-row cell gets all of them on one slot.
		 */
		public void addLine(double from, double to, Cell cell) {
			if (cell == null) return;
			int fromRow = getMatchIndexHelper(from, this.yPos);
			int endRow = getMatchIndexHelper(to, this.yPos);
			int fromColumn = cell.startColumn;
			int endColumn = cell.endColumn;
			if (fromRow >= endRow || fromColumn >= endColumn)
				return;
			
			//check top edge
			if (cell.top || cell.left || cell.right) {
				boolean topEdgeFound = false;
				Vector v = commitedCells[fromRow];
				for (int i = 0; i < v.size() && !topEdgeFound; i++) {
					Cell tmpCell = (Cell)v.elementAt(i);
					if (tmpCell.startColumn == cell.startColumn) {
						imposeBorderProperties(tmpCell, cell, true, true, false, true);
						topEdgeFound = true;
					}
				}
				if (!topEdgeFound) {
					Cell tmp = new Cell(null, null);
					tmp.startColumn = cell.startColumn;
					tmp.endColumn = cell.startColumn + 1;
					tmp.startRow = fromRow;
					tmp.endRow = fromRow + 1;
					imposeBorderProperties(tmp, cell, true, true, false, true);
					v.addElement(tmp);
				}
			}

			//check left and right vertical lines for inner cells
			if (cell.left || cell.right) {
				// Covers only the rows strictly between the first and last, which the blocks above
				// and below handle.
				for (int i = fromRow + 1; i < endRow - 1; i++) {
					Vector v = commitedCells[i];
					boolean wallFound = false;
					for (int j = 0; j < v.size() && !wallFound; j++) {
						Cell tmpCell = (Cell)v.elementAt(j);
						if (tmpCell.startColumn == cell.startColumn) {
							imposeBorderProperties(tmpCell, cell, false, true, false, true);
							wallFound = true;
						} 
					}
					if (!wallFound) {
						Cell tmp = new Cell(null, null);
						tmp.startColumn = cell.startColumn;
						tmp.endColumn = cell.startColumn + 1;
						tmp.startRow = i;
						tmp.endRow = i + 1;
						imposeBorderProperties(tmp, cell, false, true, false, true);
						v.addElement(tmp);
					}
				}
			}
			
			//check bottom edge
			if (cell.bottom || cell.left || cell.right) {
				boolean bottomEdgeFound = false;
				Vector v = commitedCells[endRow - 1];
				for (int i = 0; i < v.size() && !bottomEdgeFound; i++) {
					Cell tmpCell = (Cell)v.elementAt(i);
					if (tmpCell.startColumn == cell.startColumn) {
						imposeBorderProperties(tmpCell, cell, false, true, true, true);
						bottomEdgeFound = true;
					} 
				}
				if (!bottomEdgeFound) {
					Cell tmp = new Cell(null, null);
					tmp.startColumn = cell.startColumn;
					tmp.endColumn = cell.startColumn + 1;
					tmp.startRow = endRow - 1;
					tmp.endRow = endRow;
					imposeBorderProperties(tmp, cell, false, true, true, true);
					v.addElement(tmp);
				}
			}
		}
		
		/**
		 * Returns the top-left (column, row) and the exclusive bottom-right of the largest free
		 * rectangle within the range, the whole range when it is free, or null when the range is
		 * empty. Around the first occupied slot it tries the full-width band above it and,
		 * recursively, the strips left of it, right of it and below it. In a 3×3 range whose only
		 * occupied slot is the centre, all four candidates have the same area, so the band above
		 * wins.
		 */
		private Point[] findLargestAvailableArea(int fromRow, int endRow, int fromColumn, int endColumn) {
			if (fromRow == endRow || fromColumn == endColumn) 
				return null;
			
			//Find first and last occupied pair.
			Point occupiedPoint = checkOccupancy(fromRow, endRow, fromColumn, endColumn);
			if (occupiedPoint == null) {
				Point[] largestPoints = new Point[2];
				largestPoints[0] = new Point(fromColumn, fromRow);
				largestPoints[1] = new Point(endColumn, endRow);
				return largestPoints;
			}
			Point[] points1 = null;
			double area1 = calculateArea(fromRow, occupiedPoint.y, fromColumn, endColumn);
			if (area1 > 0) {
				points1 = new Point[2];
				points1[0] = new Point(fromColumn, fromRow);
				points1[1] = new Point(endColumn, occupiedPoint.y);
			}
			// occupiedPoint.x works as an exclusive end, so this strip covers only the columns
			// before the occupied slot.
			Point[] points2 = findLargestAvailableArea(fromRow, endRow, fromColumn, occupiedPoint.x);
			if (points2 != null && 
					calculateArea(points2[0].y, 
							points2[1].y, points2[0].x, points2[1].x) > area1) {
				points1 = points2;
				area1 = calculateArea(points2[0].y, 
						points2[1].y, points2[0].x, points2[1].x);
			}
			Point[] points3 = findLargestAvailableArea(fromRow, endRow, occupiedPoint.x + 1, endColumn);
			if (points3 != null && 
					calculateArea(points3[0].y, 
							points3[1].y, points3[0].x, points3[1].x) > area1) {
				points1 = points3;
				area1 = calculateArea(points3[0].y, 
						points3[1].y, points3[0].x, points3[1].x);
			}
			Point[] points4 = findLargestAvailableArea(occupiedPoint.y + 1, endRow, fromColumn, endColumn);
			if (points4 != null && 
					calculateArea(points4[0].y, 
							points4[1].y, points4[0].x, points4[1].x) > area1) {
				points1 = points4;
				double area2 = calculateArea(points4[0].y, 
						points4[1].y, points4[0].x, points4[1].x);
			}
			return points1;
		}
		/**
		 * Uses real sizes from the boundaries rather than slot counts, so one wide column can
		 * outweigh several narrow ones.
		 */
		private double calculateArea(int fromRow, int endRow, int fromColumn, int endColumn) {
			double area = (this.yPos[endRow] - this.yPos[fromRow])*
						(this.xPos[endColumn] - this.xPos[fromColumn]);
			if (area < 0) return 0;
			return area;
		}
		/**
		 * Scans row by row and returns the first claimed slot as Point(column, row), or null if
		 * the range is free.
		 */
		private Point checkOccupancy(int fromRow, int endRow, int fromColumn, int endColumn) {
			for (int i = fromRow; i < endRow; i++) {
				for (int j = fromColumn; j < endColumn; j++) {
					if (occupancyGrid[i][j]) return new Point(j, i);
				}
			}
			return null;
		}
		private void setOccupancy(int fromRow, int endRow, int fromColumn, int endColumn) {
			for (int i = fromRow; i < endRow; i++) {
				for (int j = fromColumn; j < endColumn; j++) {
					occupancyGrid[i][j] = true;
				}
			}			
		}
		/**
		 * For each content cell whose element has a positive border and a colour, marks its
		 * outline on the slots it covers. Thickness below 5 is thin, 5 to 8 is medium and 9 and
		 * above is thick. Slots with no cell get border-only placeholders, which have null
		 * elements and so are skipped by this loop even though it keeps adding to the lists.
		 */
		private void setupCellBorders() {
			for (int i = 0; i < commitedCells.length; i++) {
				Vector v = commitedCells[i];
				for (int j = 0; j < v.size(); j++) {
					Cell cell = (Cell)v.elementAt(j);
					if (cell.element == null ||
							cell.element.getBorder() <= 0 ||
							cell.element.getBorderColor() == null)
						continue;
						//Set lines
					short borderStyle = HSSFCellStyle.BORDER_THIN;
					if (cell.element.getBorder() >= 5 
							&& cell.element.getBorder() < 9) {
						borderStyle = HSSFCellStyle.BORDER_MEDIUM;
					} else if (cell.element.getBorder() >= 9) {
						borderStyle = HSSFCellStyle.BORDER_THICK;
					}
					Color borderColor = cell.element.getBorderColor();
					for (int k = cell.startColumn; 
							k < cell.endColumn; k++) {
						boolean isDrawn = false;
						for (int l = 0; l < v.size(); l++) {
							Cell cell2 = (Cell)v.elementAt(l);
							if (cell2.startColumn == k) {
								cell2.top = true;
								cell2.topColor = borderColor;
								cell2.topStyle = borderStyle;
								isDrawn = true;
							}
						}
						if (!isDrawn) {
							Cell tmp = new Cell(null, null);
							tmp.startColumn = k;
							tmp.endColumn = k + 1;
							tmp.startRow = i;
							tmp.endRow = i + 1;
							tmp.top = true;
							tmp.topColor = borderColor;
							tmp.topStyle = borderStyle;
							v.addElement(tmp);
						}
					}
					Vector v2 = null;
					for (int k = 0;
						k < cell.endRow - cell.startRow; k++) {
						// Row i + k is the k-th row of the cell. After this loop v2 holds the list
						// of the cell's last row, which the bottom edge uses.
						v2 = commitedCells[i + k];
						boolean leftEdgeDrawn = false;
						boolean rightEdgeDrawn = false;
						for (int l = 0; l < v2.size(); l++) {
							Cell cell2 = (Cell)v2.elementAt(l);
							if (cell2.startColumn == cell.startColumn) {
								cell2.left = true;
								cell2.leftColor = borderColor;
								cell2.leftStyle = borderStyle;
								leftEdgeDrawn = true;
							}
							if (cell2.endColumn == cell.endColumn) {
								if (cell2.endColumn - cell2.startColumn == 1) {
									cell2.right = true;
									cell2.rightColor = borderColor;
									cell2.rightStyle = borderStyle;
									rightEdgeDrawn = true;
								}
							}
						}
						if (!leftEdgeDrawn) {
							Cell tmp = new Cell(null, null);
							tmp.startColumn = cell.startColumn;
							tmp.endColumn = cell.startColumn + 1;
							tmp.startRow = i + k;
							tmp.endRow = i + 1 + k;
							tmp.left = true;
							tmp.leftColor = borderColor;
							tmp.leftStyle = borderStyle;
							v2.addElement(tmp);
						}
						if (!rightEdgeDrawn) {
							Cell tmp = new Cell(null, null);
							tmp.startColumn = cell.endColumn - 1;
							tmp.endColumn = cell.endColumn;
							tmp.startRow = i + k;
							tmp.endRow = i + 1 + k;
							tmp.right = true;
							tmp.rightColor = borderColor;
							tmp.rightStyle = borderStyle;
							v2.addElement(tmp);
						}
					}
					if (v2 == null) {
						//means there was only one row in the cell.
						v2 = v;
					}					
					for (int k = cell.startColumn; 
					k < cell.endColumn; k++) {
						boolean isDrawn = false;
						for (int l = 0; l < v2.size(); l++) {
							Cell cell2 = (Cell)v2.elementAt(l);
							if (cell2.startColumn == k) {
								cell2.bottom = true;
								cell2.bottomColor = borderColor;
								cell2.bottomStyle = borderStyle;
								isDrawn = true;
							}
						}
						if (!isDrawn) {
							Cell tmp = new Cell(null, null);
							tmp.startColumn = k;
							tmp.endColumn = k + 1;
							tmp.startRow = i;
							tmp.endRow = i + 1;
							tmp.bottom = true;
							tmp.bottomColor = borderColor;
							tmp.bottomStyle = borderStyle;
							v2.addElement(tmp);
						}
					}
				}
			}
		}
		
		/**
		 * Borders are resolved first. Then each real row is written, with its height converted
		 * from its boundaries to twips. Each cell gets a reset scratch style, its borders,
		 * alignment, font, fill, value or formula and data format, and then a pooled style. Cells
		 * that span more rows or columns become merged regions. A row with no cells still gets a
		 * blank cell in column 0.
		 */
		public void export(HSSFSheet sheet) {
			setupCellBorders();
			for (int i = 0; i < commitedCells.length - 1; i++) {
				Vector v = commitedCells[i];
				double height = yPos[i + 1] - yPos[i];
				
				// The sheet row is the band's initialRow plus the local row, cast to the short row
				// index this API takes.
				HSSFRow currentRow = sheet.createRow((short)(initialRow + i));
				currentRow.setHeight(toTwips(height));
				if (v.size() > 0) {
					for (int j = 0; j < v.size(); j++) {
						Cell cell = (Cell)v.elementAt(j);				
						HSSFCell currentCell = currentRow.createCell((short)cell.startColumn);
						resetCellStyle(currentCellStyle);
						if (cell.left) {
							currentCellStyle.setBorderLeft(cell.leftStyle);
							currentCellStyle.setLeftBorderColor(getColorIndex(cell.leftColor));
						}
						if (cell.right) {
							currentCellStyle.setBorderRight(cell.rightStyle);
							currentCellStyle.setRightBorderColor(getColorIndex(cell.rightColor));
						}
						if (cell.top) {
							currentCellStyle.setBorderTop(cell.topStyle);
							currentCellStyle.setTopBorderColor(getColorIndex(cell.topColor));
						}
						if (cell.bottom) {
							currentCellStyle.setBorderBottom(cell.bottomStyle);
							currentCellStyle.setBottomBorderColor(getColorIndex(cell.bottomColor));
						}
						if (cell.element != null) { 
							// Align 1 means left and 2 means right. Vertical align 1 means top and
							// 2 or 3 means bottom. Any other value centres the text.
							int align = HSSFCellStyle.ALIGN_CENTER;
							if (cell.element.getAlign() == 1)
								align = HSSFCellStyle.ALIGN_LEFT;
							else if (cell.element.getAlign() == 2)
								align = HSSFCellStyle.ALIGN_RIGHT;
							currentCellStyle.setAlignment((short)align);
							int vAlign = HSSFCellStyle.VERTICAL_CENTER;
							if (cell.element.getVAlign() == 1)
								vAlign = HSSFCellStyle.VERTICAL_TOP;
							else if (cell.element.getVAlign() == 2 ||
								cell.element.getVAlign() == 3)
								vAlign = HSSFCellStyle.VERTICAL_BOTTOM;
							currentCellStyle.setVerticalAlignment((short)vAlign);
							currentCellStyle.setFont(
									getHSSFFont(cell.element.getRefFont(), cell.element.getFontColor()));
							if (cell.element.getBgColor() != null) {
								currentCellStyle.setFillForegroundColor(
										getColorIndex(cell.element.getBgColor()));
								currentCellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
							}
						}
						
						//Find out the formula
						if (cell.value == null) {
							currentCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
						} else if(cell.value instanceof Number) {
							if(cell.formula==null)
								currentCell.setCellValue(((Number)cell.value).doubleValue());
							else
								currentCell.setCellFormula(cell.formula);
							// A format index of 0 is ignored, so the general format set by
							// resetCellStyle stays in place.
							short formatVal = findFormat(cell.value, cell.element.getDataFormat());
							
							//Only apply a format code that was found
							if(formatVal>0) currentCellStyle.setDataFormat(formatVal);
						} 
						else if(cell.value instanceof Date){
							
							if(cell.formula==null) 
								currentCell.setCellValue((Date)cell.value);
							else
								currentCell.setCellFormula(cell.formula);
							
							//Only apply a format code that was found
							short formatVal=findFormat(cell.value,cell.element.getDataFormat());
							if(formatVal>0) currentCellStyle.setDataFormat(formatVal);
						}
						else {
							if(cell.formula==null){
								String str = cell.value.toString();
								// When the UI language is not "en", strings are written with
								// UTF-16 encoding.
								if(!language.equals("en")) currentCell.setEncoding(HSSFCell.ENCODING_UTF_16);
								currentCell.setCellValue(str);
								// Text wraps by default unless the element is set to no-wrap.
								currentCellStyle.setWrapText(true);
								if (cell.element != null)
									if (cell.element.isNoWrap())
										currentCellStyle.setWrapText(false);
							} 
							else
								currentCell.setCellFormula(cell.formula);
						}
						// Reuses an equal workbook style if one exists, which keeps the number of
						// styles in the workbook down.
						currentCell.setCellStyle(getCellStyle(currentCellStyle));
						// The region is inclusive, from startRow to endRow - 1 and startColumn to
						// endColumn - 1, offset by the band's sheet row.
						if (cell.endRow - cell.startRow > 1 || 
								cell.endColumn - cell.startColumn > 1)
							sheet.addMergedRegion(new Region(cell.startRow + initialRow, 
								(short)cell.startColumn, cell.endRow - 1 + initialRow,
								(short)(cell.endColumn - 1)));
					}
				}else {
					currentRow.createCell((short)0).setCellType(
							HSSFCell.CELL_TYPE_BLANK);
				}
			}
		}
	}
	
	/**
	 * Clears every attribute that equals compares, so nothing from the previous cell carries over
	 * to the next one.
	 */
	private void resetCellStyle(HSSFCellStyle cellStyle) {
		if (cellStyle == null) return;
		cellStyle.setBorderLeft((short)0);
		cellStyle.setLeftBorderColor((short)0);
		cellStyle.setBorderRight((short)0);
		cellStyle.setRightBorderColor((short)0);
		cellStyle.setBorderTop((short)0);
		cellStyle.setTopBorderColor((short)0);
		cellStyle.setBorderBottom((short)0);
		cellStyle.setBottomBorderColor((short)0);
		cellStyle.setAlignment((short)0);
		cellStyle.setVerticalAlignment((short)0);
		cellStyle.setFont(wb.getFontAt((short)0));
		cellStyle.setFillForegroundColor((short)0);
		cellStyle.setFillPattern((short)0);
		cellStyle.setDataFormat((short)0);
		cellStyle.setWrapText(false);
	}
	
	protected HSSFCellStyle getCellStyle(HSSFCellStyle newStyle) {
		// Stops before the last style, which is the scratch currentCellStyle created most
		// recently, so a new style is never matched against itself. With no match, the scratch
		// becomes the cell's style and a fresh scratch is created.
		for (short i = 0; i < wb.getNumCellStyles() - 1; i++) {
			HSSFCellStyle refStyle = wb.getCellStyleAt(i);
			if (equals(newStyle, refStyle))
				return refStyle;
		}
		currentCellStyle = wb.createCellStyle();
		return newStyle;
		
	}
	
	/**
	 * Two nulls are equal. Font, data format, fill colour and pattern, both alignments, all four
	 * borders with their colours, and wrap text are compared. Any other attribute is ignored.
	 */
	private boolean equals(HSSFCellStyle s1, HSSFCellStyle s2) {
		if (s1 == null && s2 == null)
			return true;
		else if (s1 == null || s2 == null)
			return false;
		else {
			if (s1.getFontIndex() != s2.getFontIndex())
				return false;
			if (s1.getDataFormat() != s2.getDataFormat())
				return false;
			if (s1.getFillForegroundColor() != s2.getFillForegroundColor())
				return false;
			if (s1.getFillPattern() != s2.getFillPattern())
				return false;
			if (s1.getAlignment() != s2.getAlignment())
				return false;
			if (s1.getVerticalAlignment() != s2.getVerticalAlignment())
				return false;
			if (s1.getBorderLeft() != s2.getBorderLeft())
				return false;
			if (s1.getLeftBorderColor() != s2.getLeftBorderColor())
				return false;
			if (s1.getBorderRight() != s2.getBorderRight())
				return false;
			if (s1.getRightBorderColor() != s2.getRightBorderColor())
				return false;
			if (s1.getBorderTop() != s2.getBorderTop())
				return false;
			if (s1.getTopBorderColor() != s2.getTopBorderColor())
				return false;
			if (s1.getBorderBottom() != s2.getBorderBottom())
				return false;
			if (s1.getBottomBorderColor() != s2.getBottomBorderColor())
				return false;
			if (s1.getWrapText() != s2.getWrapText())
				return false;
			return true;
		}
	}
	/**
	 * Turns a report cell into a Cell with its export value, or null when it is hidden, an image,
	 * past reportWidth or fails to evaluate. Failures are printed and the cell is skipped.
	 */
	private Cell createCell(ReportCell cell, ReportTable table, Report report2) {
		try {
			if (cell instanceof ReportRTFObject) {
				// A security-level variant, when one exists, decides visibility. A hidden variant
				// drops the cell.
				ReportElement element = 
					cell.getSecurityLevel(report2.getPreviewSecurityLevel());
				if (element != null) {
					if (!element.isVisible()) return null;
				}
				ReportCell rCell = ReportCell.clone(cell);
				String rtf = 
					((ReportRTFObject)cell).getFullText(report2, table);
				if (rtf == null) rtf = "";
				// RTF text is exported left-aligned in the plain form of its font.
				rCell.setAlign((short)1);
				if (rCell.getRefFont() != null) {
					rCell.setFont(FontTable.newFont(
							rCell.getRefFont().getName(), 
							Font.PLAIN,
							rCell.getRefFont().getSize()));
					if (cell.isResizeToFitContent()) {
						//set the height of the cell to fit the wrapped text
						FontMetrics m = reportGraphics.getFontMetrics(rCell.getRefFont());
						// When the object resizes to fit, its width times 112 goes to the
						// tokenizer and the height becomes line count times line height divided by
						// 112. For example, 3 lines of 18 gives 54 / 112, about 0.48.
						String[] str = ReportGraphics.tokenizer(rtf, m, 
							(int)(cell.getWidth() * 112), false);
						if (str != null && str.length > 0) {
							rCell.setHeight(str.length * (m.getMaxAscent() + 
									m.getMaxDescent()) / 112.0);
						}
					}
				} 
				if (reportWidth >= 0)
					if (rCell.getX() + rCell.getWidth()> reportWidth)
						return null;
				return new Cell(rtf, rCell);
				
			} else {
				ReportCell rCell = table.formatCell(cell, report2);
				if (rCell instanceof ReportImage) return null;
				Object value = null;
				String formula = null;
				
				// A value set by a script takes priority over the formula and the text.
				if (rCell.getScriptedValue() != null) {
					value = rCell.getScriptedValue();
				} 
				else if ((cell.getFormulaName() != null || cell.getFormulaObj() != null  || cell.getFormula() != null) &&
						cell.getSecurityLevel(report2.getPreviewSecurityLevel()) == null) {
					// Formula-driven cells without a security override are evaluated against the
					// table with fixed arguments 1, 1, 1, 1.
					value = table.getValue(cell, 1, 1, 1, 1, report2);
					if(value!=null && value instanceof java.util.Date && 
							!HSSFDateUtil.isValidExcelDate(HSSFDateUtil.getExcelDate((java.util.Date)value))){
						// A date that Excel cannot represent is blanked instead of being written
						// as an invalid date.
						value="";
					}
					else if (report2.getReportType() != IReportTypeConstants.CROSSTAB && 
						(report2.getReportType() != IReportTypeConstants.SUMMARY 
								|| !report2.isAggregationOn())) {
						//Determine whether summary function like average and count can be formatted in excel
							Formula rform = cell.getFormulaObj();
							
							// Outside crosstab reports and aggregated summary reports, a function
							// of exactly one table column is translated to the matching Excel
							// function. For example, avg over a column becomes AVERAGE(B3:B9).
							if (rform != null && rform.getFormula()!= null 
									&& rform.getFormula() instanceof Function) {
								Function f = (Function)rform.getFormula();
								if (f.getFunctionName() != null
										&& f.getArgs() != null
										&& f.getArgs().size() == 1
										&& (f.getArgs().elementAt(0) instanceof ScriptReportElement)
										&& ((ScriptReportElement)f.getArgs().elementAt(0)).getColumnIndex(table) >= 0) {
									int columnIndex = ((ScriptReportElement)f.getArgs().elementAt(0)).getColumnIndex(table);
									String functionName = null;
									if (f.getFunctionName().equalsIgnoreCase("average") ||
											f.getFunctionName().equalsIgnoreCase("AVG"))
										functionName = "AVERAGE";
									else if (f.getFunctionName().equalsIgnoreCase("count"))
										functionName = "COUNTA";
									else if (f.getFunctionName().equalsIgnoreCase("min"))
										functionName = "MINA";
									else if (f.getFunctionName().equalsIgnoreCase("max"))
										functionName = "MAXA";
									else if (f.getFunctionName().equalsIgnoreCase("stddev"))
										functionName = "STDEV";
									else if (f.getFunctionName().equalsIgnoreCase("sum"))
										functionName = "SUM";
									else if (f.getFunctionName().equalsIgnoreCase("sumsquare"))
										functionName = "SUMSQ";
									else if (f.getFunctionName().equalsIgnoreCase("variance"))
										functionName = "VAR";
									// A formula is produced only when the column has a mapping
									// whose range is ready. Otherwise the computed value is
									// written as a constant.
									if (functionName != null && 
											columnPositionMapping != null &&
											columnPositionMapping.length > columnIndex &&
											columnPositionMapping[columnIndex] != null)
										if (columnPositionMapping[columnIndex].isReady())
											formula = functionName + "(" + 
												columnPositionMapping[columnIndex].toString() + ")";
								}
							}	
					}
				} else {
					value = rCell.getText();
				}
				// Strings, Booleans and null are replaced by the formatted text after
				// QbUtil.replace, so only numbers and dates keep raw values that Excel can type.
				if (value == null || value instanceof String || 
						value instanceof Boolean) {
					value = QbUtil.replace(
							rCell.getText(), "\\n", "\n");
				}
				if (reportWidth >= 0)
					if (rCell.getX() + rCell.getWidth() > reportWidth)
						return null;
				Cell pd = new Cell(value, rCell);
				pd.formula = formula;
				return pd;
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Builds the Cell for one data row of a column. It starts from the raw column data, lets a
	 * scripted value override it, blanks dates Excel cannot hold and replaces text-like values
	 * with formatted text. It marks the cell as a column cell so its sheet position is recorded.
	 */
	private Cell createCell(ReportColumn column, int row, ReportTable table, Report report2) {
		try {
			ReportCell rCell = table.formatCell(column, row, report2);
			if (rCell instanceof ReportImage) return null;
			Object value = column.getData(row);
			if (rCell.getScriptedValue() != null) {
				value = rCell.getScriptedValue();
			} 
			if(value!=null){
				if (value instanceof java.util.Date && 
						!HSSFDateUtil.isValidExcelDate(HSSFDateUtil.getExcelDate((java.util.Date)value))){
					value="";
				}
			}
			if (value == null || value instanceof String || 
					value instanceof Boolean) {
				value = QbUtil.replace(
						rCell.getText(), "\\n", "\n");
			}
			if (reportWidth >= 0)
				if (rCell.getX() + rCell.getWidth() > reportWidth)
					return null;
			Cell pd = new Cell(value, rCell);
			pd.isColumnCell = true;
			return pd;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Loads the subreport in the parent's context and exports it through ExcelSubReport, which
	 * receives the shared column boundaries and this exporter. The result is a grid for the caller
	 * to merge. A hidden security variant returns null.
	 */
	private MatrixGriddedSection writeSubReport(SubReportObject object,
			ReportTable table) throws Exception {
		if (object == null) return null;
		ReportElement element = object.getSecurityLevel(
				report.getPreviewSecurityLevel());
		if (element != null) {
			if (!element.isVisible()) return null;
		}
		Report r2 = null;
		if (object.hasUsableReport()) {
			r2 = object.reloadReportWithParameters(
			   	object.getSubReport().getReportInfo(), 
				this.report, table);
		} else {
			r2 = object.loadReport(
						this.report, table);
		}
		
		// A height of -1 lets a subreport that resizes to fit take whatever height its content
		// needs. Otherwise the designed height is passed on.
		double height = -1;
		if (!object.isResizeToFitContent())
			height = object.getHeight(); 
		ExcelSubReport subReport = new ExcelSubReport(r2, object.getX(), 
				object.getY(), object.getWidth(), height, xPositions, this);
		return subReport.run();	
	}
	
	/**
	 * Convert a length in inches into twips.
	 * @param points The length in inches.
	 * @return an signed short value equal to the length in twips.
	 */
	protected short toTwips(double points) {
		// One inch is 72 × 20 = 1440 twips, so 0.25 gives 360. Math.rint rounds to the nearest
		// whole twip.
		return (short) Math.rint(points * 72 * 20);
	}
	
	/**
	 * method used to find the best matching format code in Excel compared to the report's one
	 * a report format is suitable for most value types, 
	 * different parameter needs to be interpreted respectively 
	 */
	protected short findFormat(Object value, IFormat sellerioFmt){
		// Returning 0 leaves the cell in the general format.
		if(sellerioFmt==null) return 0;//Default one
		short retCode=0;
		
		//Need to get the locale dependent format
		if(sellerioFmt instanceof LocaleNumericFormat){
			LocaleNumericFormat lnf=(LocaleNumericFormat)sellerioFmt;
			StringBuffer fmtStr=new StringBuffer();
			NumberFormat nf=lnf.getNumberFormat();
			int minFrac=nf.getMinimumFractionDigits();
			// A fractional Double, Float or BigDecimal whose format allows decimals but requires
			// none is forced to show at least one. With a maximum of 2, a minimum of 0 and value
			// 2.5, the result is "#,##0.0#;-#,##0.0#".
			boolean tmpInterval=((value instanceof BigDecimal||value instanceof Double||value instanceof Float)&&nf.getMaximumFractionDigits()>0&&minFrac<=0&&((Number)value).doubleValue()%1!=0);
			if(tmpInterval) minFrac=1;

			StringBuffer temp = new StringBuffer();
			// Builds the required integer zeros right to left, inserting a comma every three
			// digits when grouping is on. Short patterns are padded with "#" to the first group,
			// so one digit becomes ",##0" before the leading "#".
			for(int i=0; i<nf.getMinimumIntegerDigits(); i++){
				temp.insert(0, "0");
				if((i+1)%3==0 && nf.isGroupingUsed())
					temp.insert(0, ","); // add ',' every 3 digits
			}
			if(temp.length()<3 && nf.isGroupingUsed()){	//Fill in the first 3 digits
				while(temp.length()<3)
					temp.insert(0, "#");
				temp.insert(0, ","); // add ',' every 3 digits
			}
			temp.insert(0,"#");
			fmtStr.append(temp.toString());
			if(minFrac >0){
				fmtStr.append(".0");
				for(int j=1;j<minFrac;j++) fmtStr.append("0");
				for(int j=minFrac;j<nf.getMaximumFractionDigits();j++) fmtStr.append("#");
			}
			// The percent sign is added as a quoted literal, so Excel shows it without multiplying
			// the value by 100.
			if(lnf.getInstanceType()==lnf.PERCENT)
				fmtStr.append("\"%\"");
			
			// getFormat returns the index of an existing or newly registered format string. The
			// pattern is repeated with a leading minus for negative values.
			retCode=dataFormat.getFormat(fmtStr.toString()+";-"+fmtStr.toString());
			return retCode;
		}

		if(sellerioFmt instanceof NumericFormat){
			NumericFormat numericFmt=(NumericFormat)sellerioFmt;
			// The pattern is built like "#,##0.00": a leading zero if set, comma grouping unless
			// the separator is 'N', then the decimals. The quoted currency symbol goes before the
			// sign (position 0), after the sign (1), before a trailing sign (2) or at the very end
			// (3). Negative style 0 puts a leading minus, 1 a trailing minus, and 2 uses
			// parentheses.
			if(!numericFmt.sciExp){
				StringBuffer fmtStr=new StringBuffer();
				if(numericFmt.leadingZero){
					fmtStr.insert(0,"0");
				}
				if(numericFmt.thousandSep!='N'){
					while(fmtStr.length()<3)
						fmtStr.insert(0, "#");
					fmtStr.insert(0,","); 
				}
				fmtStr.insert(0,"#");
				if(numericFmt.decimal>0){
					fmtStr.append(".");
					for(int i=0;i<numericFmt.decimal;i++) fmtStr.append("0");
				}
				String frontCurr="",endCurr="";
				if(numericFmt.currencySymbol!=' '){
					frontCurr="\""+numericFmt.currencySymbol+"\"";
				}
				if(numericFmt.currencyPos==0) endCurr=frontCurr;
				String vpos=endCurr,vneg=endCurr;
				if(numericFmt.negative==0) vneg+="-";
				else if(numericFmt.negative==2) vneg+="(";
				if(numericFmt.currencyPos==1){
					vpos=vpos+frontCurr;
					vneg=vneg+frontCurr;
				}
				
				StringBuffer fmtStrTmp=new StringBuffer(fmtStr.toString());
				fmtStr.insert(0, vpos);
				fmtStrTmp.insert(0, vneg);

				String endCurr2="";
				if(numericFmt.currencyPos==2)
					endCurr2=frontCurr;
				String vpos2=endCurr2,vneg2=endCurr2;
				if(numericFmt.negative==1) vneg2+="-";
				else if(numericFmt.negative==2) vneg2+=")";
				if(numericFmt.currencyPos==3){
					vpos2+=frontCurr;
					vneg2+=frontCurr;
				}
				fmtStr.append(vpos2);
				fmtStrTmp.append(vneg2);
					
				// For example, symbol $ at position 0 with parentheses and 2 decimals gives
				// "$"#,##0.00;"$"(#,##0.00).
				retCode=dataFormat.getFormat(fmtStr.toString()+";"+fmtStrTmp.toString());
			} 
			else{//Scientific expression
				// Scientific notation keeps max(decimal, 1) decimal places. For example, 3 gives
				// "0.000E+00".
				StringBuffer fmtStr=new StringBuffer("0.0");
				for(int i=1;i<numericFmt.decimal;i++) fmtStr.append("0");
				fmtStr.append("E+00");
				retCode=dataFormat.getFormat(fmtStr.toString()+";-"+fmtStr.toString());
			}
			return retCode;
		}

		if(sellerioFmt instanceof DateTimeFormat){
			//Excel not to support this kind of format(:-), so just do our best :-)
			StringBuffer fmtDateStr=null,fmtTimeStr=null;
			DateTimeFormat dfmt=(DateTimeFormat)sellerioFmt;
			boolean notSkipTime=false,notSkipDate=false;
			// Time and Timestamp are checked before Date because both extend java.util.Date. A
			// Time shows only the time, a Date only the date, and a Timestamp the date unless all
			// three date parts are hidden, plus the time unless hideTimestampTime is set.
			if(value instanceof Time) {
				notSkipTime=true;
			}
			else if(value instanceof Timestamp){
				if((!dfmt.hideyear)||(!dfmt.hidemonth)||(!dfmt.hidedate))
					notSkipDate=true;
				if(dfmt.hideTimestampTime==false) notSkipTime=true;
			}
			else if(value instanceof Date){
				if((!dfmt.hideyear)||(!dfmt.hidemonth)||(!dfmt.hidedate))
					notSkipDate=true;
			}
			
			if(notSkipDate){
				fmtDateStr=new StringBuffer();
				
				// Year is "yy", or "yyyy" when yearSymbol is 0. Month is "m", "mm" for fixed
				// digits, "mmm" when monthSymbol is 1 and "mmmm" when it is 2. Day is "d", or "dd"
				// for fixed digits.
				String YearF="yy",MonthF="m", DateF="d";
				if(dfmt.yearSymbol==0) YearF="yyyy";
				if(dfmt.monthSymbol==1){
					MonthF="mmm";
				}
				else if(dfmt.monthSymbol==2){
					MonthF="mmmm";
				} else if(dfmt.fixDigitLen) MonthF="mm";
				if(dfmt.fixDigitLen) DateF="dd";
				// orderSymbol 0 gives month, day, year, 1 gives day, month, year, and 2 gives
				// year, month, day. Hidden parts are skipped, and a separator is added only when
				// something comes before it. Fixed digits, yyyy and "/" separators give
				// mm"/"dd"/"yyyy.
				if(dfmt.orderSymbol==0&&(dfmt.hidemonth==false))
					fmtDateStr.append(MonthF);
				else if(dfmt.orderSymbol==1&&(dfmt.hidedate==false))
					fmtDateStr.append(DateF);
				else if(dfmt.orderSymbol==2&&(dfmt.hideyear==false))
					fmtDateStr.append(YearF);
				String sep1="";
				if(fmtDateStr.length()>0)
					sep1+="\""+dfmt.separator1+"\"";
				if(dfmt.orderSymbol==0&&(dfmt.hidedate==false))
					fmtDateStr.append(sep1+DateF);
				else if((dfmt.orderSymbol==1||dfmt.orderSymbol==2)
						&&(dfmt.hidemonth==false))
					fmtDateStr.append(sep1+MonthF);
				String sep2="";
				if(fmtDateStr.length()>0)
					sep2+="\""+dfmt.separator2+"\"";
				if(dfmt.orderSymbol==2&&(dfmt.hidedate==false))
					fmtDateStr.append(sep2+DateF);
				else if((dfmt.orderSymbol==1||dfmt.orderSymbol==0)
						&&(dfmt.hideyear==false))
					fmtDateStr.append(sep2+YearF);
			}
			if(notSkipTime){
				fmtTimeStr=new StringBuffer();
				// Builds h or hh, then optional minutes and seconds with quoted separators, and
				// appends AM/PM unless the format is 24-hour.
				fmtTimeStr.append("h");
				if(dfmt.fixDigitLen) fmtTimeStr.append("h");
				if(dfmt.showMinute){
					fmtTimeStr.append("\""+dfmt.hourMinuteSep+"\"");
					fmtTimeStr.append(dfmt.fixDigitLen?"mm":"m");
					if(dfmt.showSecond){
						fmtTimeStr.append("\""+dfmt.minuteSecondSep+"\"");
						fmtTimeStr.append(dfmt.fixDigitLen?"ss":"s");
					}
				}
				if(dfmt.hour24==false){
					fmtTimeStr.append("AM/PM");
				}
			}
			//Finialize the format
			if(notSkipDate&&notSkipTime){
				if(dfmt.timeBeforeDate==true)
					return dataFormat.getFormat(fmtTimeStr.toString()+"\""+dfmt.timeDateSep
							+"\""+fmtDateStr.toString());
				else
					return dataFormat.getFormat(fmtDateStr.toString()+"\""+dfmt.timeDateSep
							+"\""+fmtTimeStr.toString());
			}
			else if(notSkipDate==true) 
				return dataFormat.getFormat(fmtDateStr.toString());
			else if(notSkipTime==true)
				return dataFormat.getFormat(fmtTimeStr.toString());
			// With neither part shown, for example a value that is not a date, the general format
			// is kept.
			return 0;
		}
		
		if(sellerioFmt instanceof LocaleDateTimeFormat){
			LocaleDateTimeFormat dateTimeFmt= (LocaleDateTimeFormat)sellerioFmt;
			String dateStr="";
			if(dateTimeFmt.getInstanceType()==dateTimeFmt.DATE||
					dateTimeFmt.getInstanceType()==dateTimeFmt.DATETIME){
				// Date style 3 gives m/d/yy, 1 gives mmmm d, yyyy, 0 adds the weekday name, and
				// any other value gives mmm d, yyyy. Time style 3 has no seconds.
				if(dateTimeFmt.getDateStyle()==3){
					dateStr="m/d/yy";
				}
				else if(dateTimeFmt.getDateStyle()==1){
					dateStr="mmmm d, yyyy";
				}
				else if(dateTimeFmt.getDateStyle()==0){
					dateStr="dddd, mmmm d, yyyy";
				}
				else dateStr="mmm d, yyyy";
			}
			String timeStr="";
			if(dateTimeFmt.getInstanceType()==dateTimeFmt.TIME||
					dateTimeFmt.getInstanceType()==dateTimeFmt.DATETIME){
				if(dateTimeFmt.getTimeStyle()==3){
					timeStr="h:mm AM/PM";
				}
				else timeStr="h:mm:ss AM/PM";
			}
			if(dateTimeFmt.getInstanceType()==dateTimeFmt.DATE)
				return dataFormat.getFormat(dateStr);
			if(dateTimeFmt.getInstanceType()==dateTimeFmt.TIME)
				return dataFormat.getFormat(timeStr);
			return dataFormat.getFormat(dateStr+" "+timeStr);
		}
		
		// Any other format type keeps the general format.
		return 0;
	}
	
	/**
	 * Null maps to black. A colour with the same RGB as a stored one reuses its slot, i + 8. A new
	 * colour takes the next slot, colorMap.size() + 8. For example, the first colour after black
	 * and white goes to slot 10. Once 56 colours fill slots 8 to 63, any new colour falls back to
	 * black.
	 */
	private short getColorIndex (java.awt.Color color) {
		if (color == null) return HSSFColor.BLACK.index;
		for (int i = 0; i < colorMap.size(); i++) {
			Color color2 = (Color)colorMap.elementAt(i);
			if (color2.getRed() == color.getRed() &&
					color2.getBlue() == color.getBlue() &&
					color2.getGreen() == color.getGreen())
				return (short)(i + 8);
		}
		if (colorMap.size() >= 56) return HSSFColor.BLACK.index;
		palette.setColorAtIndex((short)(colorMap.size() + 8), 
				(byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue());
		colorMap.addElement(color);
		return (short)(colorMap.size() + 7);
	}
	/**
	 * Fonts are cached by font and colour. Java's logical font names Monospaced, DialogInput,
	 * Serif and Dialog are replaced with concrete font names. The size goes through
	 * QbUtil.resizeExportFont, honouring the report's adjust-font setting.
	 */
	private HSSFFont getHSSFFont(Font font, Color fcolor) {
		Vector fontKey = new Vector();
		fontKey.addElement(font);
		fontKey.addElement(fcolor);
		HSSFFont f = (HSSFFont)fontMap.get(fontKey);
		if (f != null) return f;

		HSSFFont hssfFont = wb.createFont();
		String fontName = font.getName();
		if (font.getName().equalsIgnoreCase("Monospaced") || font.getName().equalsIgnoreCase("DialogInput")) {
			fontName = "Courier New";
		} else if (font.getName().equalsIgnoreCase("Serif")) {
			fontName = "Times New Roman";
		} else if (font.getName().equalsIgnoreCase("Dialog")) {
			fontName = new String("Arial");
		} 
		hssfFont.setFontName(fontName);
		hssfFont.setFontHeightInPoints((short)QbUtil.resizeExportFont(font.getSize(),report.isAdjustFont()));
		hssfFont.setColor(getColorIndex(fcolor));
		// The weight is 700 when bold and 0x190 (400) otherwise.
		int weight = 0x190;
		if (font.isBold()) {
			weight = 700;
		}
		hssfFont.setBoldweight((short)weight);
		hssfFont.setItalic(font.isItalic());
		fontMap.put(fontKey, hssfFont);
		return hssfFont;
	}
	
	/**
	 * Returns the section itself, or a deep copy carrying tree-branch data or cells grown to fit
	 * their text. The copy is returned only when secCopy ends up set, that is, when branch data
	 * was applied or some cell actually grew.
	 */
	protected ReportSection resizeSection(ReportGraphics rg, ReportSection section, ReportTable table) throws Exception {
		Report report = this.report;
		
		//1.  Pass one checks for any visible cell that resizes to fit its content
		//2.  Pass two performs the resize and adjusts the section height and grids
		
		boolean isExceeded = false;
		ReportSection tempSection = new ReportSection();
		boolean secCopy = false;
		// Inside a tree table, the copy takes this branch's formatted cells by index, its extra
		// cells and its own height, looked up by the current tree path.
		if (treeStructure != null) { 
			if (section.hasFormattedCell(treeStructure)) {
				if (!secCopy) {
					tempSection.deepCopy(section);
				}
				secCopy = true;
				isExceeded = true;
				
				Hashtable table1 = tempSection.getFormattedCells(treeStructure);
				ReportCell[] col = tempSection.getCells();
				for (int j = 0; j < col.length; j++) {
					if (table1.containsKey(new Integer(j))) {
						col[j] = (ReportCell)table1.get(new Integer(j));
					}
				}
			}
			if (section.hasSectionCells(treeStructure)) {
				Vector v = section.getSectionCells(treeStructure);
				if (!secCopy)
					tempSection.deepCopy(section);
				secCopy = true;
				
				if (v != null) {
					for (int k = 0; k < v.size(); k++) {
						tempSection.addData(
								(ReportCell)v.elementAt(k));
					}
				}

				isExceeded = true;
			}
			if (section.getHeight(treeStructure) > 0) {
				if (!secCopy) {
					tempSection.deepCopy(section);
				}
				secCopy = true;
				tempSection.setHeight(section.getHeight(treeStructure));
				isExceeded = true;
			}
		}
		for (int j = 0; j < section.getCellCount(); j++) {
			// Once any reason for resizing is found, scanning stops, because one resizing cell is
			// enough to make the copy.
			if (isExceeded) break;
			if (!section.getData(j).isVisible())
				continue;
			ReportCell cell2 = section.getData(j);
			if (cell2.isResizeToFitContent()) {
				if (!secCopy) {
					tempSection.deepCopy(section);			
				}
				isExceeded = true;
			}
		}
		Vector grids = new Vector();
		if (isExceeded) {
			for (int j = 0; j < tempSection.getCellCount(); j++) {
				ReportCell cell = tempSection.getData(j);
				if (!cell.isResizeToFitContent()) {
					// Only plain ReportCell instances, matched by exact class name and not by
					// subclass, are collected together with grids to be scaled later.
					if (cell.getClass().getName().equalsIgnoreCase(
							"sellerio.reportdesigner.ReportElements.ReportCell")
						|| cell instanceof ReportGrid) 
					grids.addElement(cell);
					continue;
				}
				// Cells that grow push the cells below them down by the growth through
				// resizeVerticallyAndShift. For example, text needing 0.6 in a 0.4 cell shifts the
				// content below by 0.2.
				ReportCell rCell = table.formatCell(cell, 1, 1, 1, 1, report);
				double resize = rg.getTextHeight(
						rCell.getText(),
						rCell.getRefFont(),
						rCell.getWidth(),
						rCell.getAlign(),
						rCell.isNoWrap());
				
				if (resize > rCell.getHeight()) {					
					secCopy = true;
					ReportSection.resizeVerticallyAndShift(
						cell, tempSection,
						resize - rCell.getHeight());
				}
			}
		}
		
		if (secCopy) {
			double minHeight = tempSection.getMinHeight();
			if (tempSection.getHeight() < minHeight) {
				if (tempSection.isResizeToFitContent()) {
					// When the section resizes to fit, the collected cells and grids are scaled by
					// minHeight / height. For example, height 1.0 with a minimum of 1.5 multiplies
					// each by 1.5.
					double ratio = ((minHeight - 
							tempSection.getHeight())/
							tempSection.getHeight()) + 1;
					//Collapse Cells and Grid.
					for (int i = 0; i < grids.size(); i++) {
						ReportElement grid = (ReportElement)grids.elementAt(i);
						grid.setHeight(grid.getHeight() * ratio);
					}
					minHeight = tempSection.getMinHeight();
				}
				tempSection.setHeight(minHeight);
			}
			section = tempSection;
		}

		return section;
	}
	
	/**
	 * Returns the table, or a copy holding this row's formatted height and grown columns. It also
	 * sets rowElements and, until the export is marked calculated, keeps the alternating
	 * background flags up to date.
	 */
	protected ReportTable resizeTable(ReportGraphics rg, ReportTable table, int rowIndex) throws Exception {
		Report report = this.report;
		
		//1.  Pass one checks for any visible column that resizes to fit its content
		//2.  Pass two performs the resize and adjusts the row height and grids
		
		boolean isExceeded = false;
		ReportTable tempTable = new ReportTable();
		boolean tableCopy = false;
		this.rowElements = null;
		
		if (rows != null) {
			FormattedRowKey key = null;
			// The key is the row index plus the tree path, so the same row index in different
			// branches finds different formatted rows.
			if (treeStructure == null || treeStructure.size() == 0)
				key = new FormattedRowKey(rowIndex, null);
			else 
				key = new FormattedRowKey(rowIndex, getTreeLevel());
			
			if (rows.containsKey(key)) {
				FormattedRow x = (FormattedRow)rows.get(key);
				if (x != null) {
					double col1 = x.getRowHeight();
					this.rowElements = x.getRowElements();
					for (int j = 0; j < table.getColumnCount(); j++) {
						tempTable.addColumn(new ReportColumn());
					}
					tempTable.deepCopy(table);
					tempTable.setHeight(col1);
					
					tableCopy = true;
					isExceeded = true;
				}
			}
		}
		
		if(!calculated){
			// The first row of the whole export only records its values. From the next row on, a
			// column with dual-colour info flips its flag when any watched column changes: null to
			// non-null, or to an unequal non-empty value. For example, watched values A, A, B
			// leave rows 0 and 1 unflipped and flip row 2.
			if(previousRowValue==null){
				previousRowValue = new Object[table.getColumnCount()];
				previousRowIsBGColor2 = new boolean[table.getColumnCount()]; 
				for (int i = 0; i < table.getColumnCount(); i++) {
					previousRowValue[i] = 
						table.getColumn(i).getData(rowIndex);
					previousRowIsBGColor2[i] = false;
				}
			} else {
				for (int i = 0; i < table.getColumnCount(); i++) {
					int[] ms = table.getColumn(i).getDualColorColInfoIndex();
					if (ms != null) {						
						boolean isChanged = false;
						for (int j = 0; j < ms.length; j++) {
							if ((previousRowValue[ms[j]] == null && 
									table.getColumn(ms[j]).
									getData(rowIndex) != null) ||
									previousRowValue[ms[j]] != null &&
									!previousRowValue[ms[j]].equals(
										table.getColumn(ms[j]).
										getData(rowIndex)) && !"".equals(
												table.getColumn(ms[j]).
												getData(rowIndex))) {
								isChanged = true;
								break;
							}
						}
						if (isChanged) {
							previousRowIsBGColor2[i] = !previousRowIsBGColor2[i];
						}
						table.getColumn(i).setIsBGColor2(rowIndex, previousRowIsBGColor2[i]);
					}
				}
			}			
			// Stores this row's values as the comparison base for the next row.
			for (int i = 0; i < table.getColumnCount(); i++) {
				previousRowValue[i] = 
					table.getColumn(i).getData(rowIndex);
			}
		}
		
		for (int j = 0; j < table.getColumnCount(); j++) {
			if (isExceeded) break;
			if (!table.getColumn(j).isVisible())
				continue;
			ReportColumn cell2 = table.getColumn(j);
			if (cell2.isResizeToFitContent()) {
				if (!tableCopy) {
					// positionCopy is used only when no copy exists yet. A formatted-row copy
					// already has its positions.
					tempTable.positionCopy(table);
				}
				isExceeded = true;
			}
		}
		Vector grids = new Vector();
		if (isExceeded) {
			for (int j = 0; j < tempTable.getColumnCount(); j++) {
				ReportColumn column = tempTable.getColumn(j);
				if (!column.isResizeToFitContent()) {
					grids.addElement(column);
					continue;
				}
				ReportCell rCell = 
					tempTable.formatCell(column, rowIndex, report);
				// A column whose text needs more height than it has grows, and the elements below
				// it shift down by the difference.
				double resize = rg.getTextHeight(
						rCell.getText(),
						rCell.getRefFont(),
						rCell.getWidth(),
						rCell.getAlign(),
						rCell.isNoWrap());
				
				if (resize > rCell.getHeight()) {					
					tableCopy = true;
					ReportTable.resizeVerticallyAndShift(
						tempTable.getColumn(j), tempTable,
						resize - rCell.getHeight());
				}
			}
		}
		
		if (tableCopy) {
			// Table grids with a non-negative height are scaled together with the non-resizing
			// columns when the row is stretched to its minimum height.
			for (int i= 0; i < tempTable.getImageCount(); i++) {
				if (tempTable.getImage(i) instanceof ReportGrid) 
					if (((ReportGrid)tempTable.getImage(i)).getHeight() >= 0)
						grids.addElement(tempTable.getImage(i));
			}
			double minHeight = tempTable.getMinHeight();
			if (tempTable.getHeight() < minHeight) {
				if (tempTable.isResizeToFitContent()) {
					double ratio = ((minHeight - 
							tempTable.getHeight())/
							tempTable.getHeight()) + 1;
					//Collapse Cells and Grid.
					for (int i = 0; i < grids.size(); i++) {
						ReportElement grid = (ReportElement)grids.elementAt(i);
						grid.setHeight(grid.getHeight() * ratio);
					}
					minHeight = tempTable.getMinHeight();
				}
				tempTable.setHeight(minHeight);
			}
			table = tempTable;
		}

		return table;
	}
	
	/**
	 * Copies the current tree path into an array, for example [2, 0], or returns null at the top
	 * level so the lookup key has no path.
	 */
	protected int[] getTreeLevel() {
		if (treeStructure == null || treeStructure.size() <= 0) 
			return null;
		int[] t = new int[treeStructure.size()];
		for (int i = 0; i < treeStructure.size(); i++) 
			t[i] = ((Integer)treeStructure.elementAt(i)).intValue();
		return t;
	}

	/**
	 * Builds the master section's band without exporting it. Cell positions are offset by the
	 * section's x and y so the band lines up with the table rows beside it. Cells reaching past
	 * the section's own width or height are skipped, and subreports inside the section are not
	 * handled.
	 */
	protected MatrixGriddedSection writeMasterSection(
			ReportSection section, ReportTable table) throws Exception {
		
		if (section == null) return null;
		if (!section.isVisible()) return null;
		if (section.hasNoDrawableData()) return null;

		section = resizeSection(reportGraphics, section, table);
		
		Vector textCells = new Vector();
		Vector yPositions = new Vector();

		// The band starts at 0 and has a boundary at the section's y, so a blank row covers the
		// space above the master section.
		insertXPos(section.getY(), yPositions);		
		ReportCell[] cells = section.getCells();
		ReportCell[] realCells = getTextCells(cells);
		for (int i = 0; i < realCells.length; i++) {
			if (realCells[i].getX() + realCells[i].getWidth() > section.getWidth())
				continue;
			if (realCells[i].getY() + realCells[i].getHeight() > section.getHeight())
				continue;
			Cell realCell = createCell(realCells[i], table, report);
			if (realCell != null) {
				// Moves the placed element into table coordinates, which are the same ones that
				// column boundaries and row positions use.
				realCell.element.setX(section.getX() + realCell.element.getX());
				realCell.element.setY(section.getY() + realCell.element.getY());
				insertXPos(getYPos(realCell.element, false), yPositions);
				insertXPos(getYPos(realCell.element, true), yPositions);
				textCells.addElement(realCell);
			}
		}
		insertXPos(section.getY() + section.getHeight(), yPositions);
		Vector yPositions2 = groupPositionHelper(yPositions, ROW_MINIMUM_HEIGHT);
		double[] newYPositions = new double[yPositions2.size()];
		for (int i = 0; i < yPositions2.size(); i++)
			newYPositions[i] = ((Double)yPositions2.elementAt(i)).doubleValue();
		
		MatrixGriddedSection sectionGriddedSection = 
			new MatrixGriddedSection(rownum, xPositions, newYPositions);
		for (int i = 0; i < textCells.size(); i++) {
			sectionGriddedSection.add((Cell)textCells.elementAt(i));
		}
		
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof ReportLine) 
				sectionGriddedSection.addReportLine((ReportLine)cells[i], 
						section.getX(), section.getY());
			if (cells[i] instanceof ReportGrid) 
				sectionGriddedSection.addReportGrid((ReportGrid)cells[i], 
						section.getX(), section.getY());
		}
		
		return sectionGriddedSection;
	}
}
