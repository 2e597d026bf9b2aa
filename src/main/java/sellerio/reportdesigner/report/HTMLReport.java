/*
 * Renders a Report as HTML by laying out each section and table as an HTML table grid. The grid's
 * column and row edges are the merged x and y edges of the visible elements. For multi-page export
 * the whole pass runs twice. The first pass runs with checkTotalPageNumber set, so nothing is
 * written while pages are counted and page totals per numbering section are gathered; init() then
 * resets the counters and the second pass writes every page into its own file through pageBreak,
 * closeCurrentFileOutput and startNewFileOutput. The fields elementYPos, xPositions, yPositions
 * and rowSpans are shared as the layout cursor and current grid, so getXYPositions must run before
 * any index or empty-cell helper reads them. Subreports and rich-text objects are written by
 * HTMLSubReport threads that take turns with this thread through their LOCK monitor, one page at a
 * time.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.util.barcode.BarCode;
import sellerio.common.util.barcode.encoder.barCodeEncoder;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.ExportBarcode;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTableElement;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.BarcodeFormat;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.BarcodeUtil;

public class HTMLReport
{
	/**
	 * Indexed by an element's getAlign() value, so 0 gives CENTER, 1 LEFT and 2 RIGHT in every
	 * ALIGN attribute this class writes.
	 */
	protected String[] ALIGN = { "CENTER", "LEFT", "RIGHT" };
	/**
	 * Indexed by getVAlign(); the order must match the alignment constants, because the value is
	 * used directly as the array index.
	 */
	protected String[] VALIGN = { "MIDDLE", "TOP", "BOTTOM", "BASELINE" };

	/**
	 * Number appended to the next image or chart file name; it is passed to each subreport
	 * exporter and read back afterwards, so numbering continues across nested output instead of
	 * restarting.
	 */
	int imageCount = 0;
	Report report;
	protected int FONTFRACTION = 4;
	/**
	 * Base path for image and chart files, ending in an underscore; "TEMPIMG_" when no output name
	 * is given. Charts are only written while this is non-null.
	 */
	String imageName = null;

	private boolean debugMode = false;
	/**
	 * Current output target: a PrintWriter on the caller's stream for direct output, or a
	 * StringWriter that buffers one page until it is saved to a file or dropped.
	 */
	protected Writer out;

	protected static String evalText = "EspressReport evaluation copy by Example Vendor Co.";
	protected static String contactText = "Please contact sales@vendor.example for purchasing information";

	/**
	 * File name of the final page, built from prefix plus "_LAST"; navigation links point the LAST
	 * and last NEXT entries here.
	 */
	protected String lastFileName = null;
	/**
	 * Static, so every instance in the process shares it; page files are named from it as
	 * prefix_N.
	 */
	protected static String prefix = null;
	protected String originalFileName = null;
	/**
	 * Physical page counter, starting at 1 and increased by every real page break; at the end of
	 * the counting pass it becomes totalPageNumber.
	 */
	protected int currentPageNumber = 1;
	protected int totalPageNumber = 1;
	/**
	 * True during the counting pass; most writes are suppressed while it is set, so the layout
	 * code only advances elementYPos and the page counters.
	 */
	protected boolean checkTotalPageNumber = true;
	/**
	 * First table of the report, used as the formatting table for the page header written at the
	 * top of each new page.
	 */
	protected ReportTable hTable = null;
	/**
	 * Last table of the report, used when writing the report footer and page footer.
	 */
	protected ReportTable fTable = null;
	/**
	 * pageHeight is the usable body height in pixels: page height minus top and bottom margins
	 * minus the page footer height. For example, 1100 - 50 - 50 - 60 gives 940.
	 */
	protected int maxWidthOfSections, pageHeight;
	/**
	 * Vertical cursor in pixels from the top of the current page; pageBreak and getDrawableRows
	 * compare it with pageHeight.
	 */
	protected int elementYPos = 0;
	/**
	 * Parallel stacks of repeat-on-every-page headers and their tables, replayed by
	 * writeRepeatSection after each page break.
	 */
	private Vector sectionList, tableList;
	protected int pageHeaderHeight = 0;
	/**
	 * When true, any page break that would be needed throws "Subreport page break." instead of
	 * starting a page.
	 */
	protected boolean checkVisibility = false;
	/**
	 * Static and shared with HTMLSubReport, so barcode file names stay distinct across the main
	 * report and its subreports.
	 */
	protected static int barcodeCount = 0;
	/**
	 * Column-wrap state: whether wrapping is on, how many extra columns fit, the wrap column
	 * width, and how many data rows earlier pages have already shown.
	 */
	boolean doColumnWrap = false;
	int columnWrapCount = 0, columnWrapInitialRow = 0, columnWrapDisplayRow = 0;
	double columnWrapWidth = 0;
	/**
	 * Path of sub-table indices from the outermost group down to the group being written; it keys
	 * formatted cells, formatted rows and page totals per numbering section.
	 */
	protected Vector treeStructure = null;
	/**
	 * Page breaks counted since the last reset; writeTable uses it to undo the page count of a
	 * fit-group-on-page trial run.
	 */
	protected int pagebreaks = 0;
	/**
	 * True while a group is written as a trial to see whether it spills onto another page; output
	 * is suppressed during the trial.
	 */
	protected boolean checkFitGroupOnPage = false;
	/**
	 * Set once any visible section resets page numbering; from then on getPageNumber and
	 * getTotalPageNumber read pageLookup.
	 */
	protected boolean resetPageNumber = false;
	/**
	 * Page number within the current numbering section, reset to 1 when a section with reset page
	 * numbering starts a page.
	 */
	protected int currentPage = 1;
	/**
	 * Maps a tree key such as "Tree_0_2" to the last page count recorded for that numbering
	 * section.
	 */
	protected Hashtable sectionTotalPagesTable = null;
	/**
	 * Tree key of the most recent section that resets page numbering; totals are only recorded
	 * while the current key equals it.
	 */
	protected String treeCopy = "";
	/**
	 * True only in the counting pass, so page totals are gathered once and not appended again
	 * while writing.
	 */
	protected boolean populateTable = true;
	/**
	 * Physical page on which the current numbering section started.
	 */
	protected int savedStartPage = 1;
	/**
	 * Parallel lists of page totals and start pages per numbering section, turned into pageLookup
	 * after the counting pass.
	 */
	protected Vector sectionTotalPages = null, sectionStartPage = null;
	/**
	 * Maps a physical page number to {page within its section, pages in that section}.
	 */
	protected Hashtable pageLookup = null;

	/**
	 * Values of the previous row per column, compared by calculateDualColor to decide when the
	 * alternating background flips.
	 */
	Object[] previousRowValue;
	boolean[] previousRowIsBGColor2;
	/**
	 * Set at the end of every pass; calculateDualColor stops updating once it is true, so the
	 * bands from the first pass are kept.
	 */
	boolean calculated = false;
	/**
	 * Set when exporting one chosen page: only that page goes to outStream and all other pages are
	 * buffered and dropped.
	 */
	boolean exportSpecificPage = false;
	int exportPage;
	OutputStream outStream;

	/**
	 * Merged horizontal grid edges in pixels, starting at 0; each adjacent pair is one HTML
	 * column.
	 */
	protected int[] xPositions = null;
	/**
	 * Merged vertical grid edges in pixels; each adjacent pair is one HTML row.
	 */
	protected int[] yPositions = null;
	/**
	 * Per grid column, the remaining row span of a cell above; a value above 1 makes the
	 * empty-cell writers skip that column and count it down.
	 */
	protected int[] rowSpans = null;
	/**
	 * Data table whose HTML table is open across rows; pageBreak closes it before the page ends
	 * and reopens it on the next page.
	 */
	protected ReportTable currentTable = null;
	/**
	 * Lowest absolute y reached by the current wrap segment, so side-by-side wrap columns can all
	 * start at the same cursor.
	 */
	protected int bottomYOfSection = 0;
	/**
	 * Set after drill-down report bytes have been uploaded; links and the filter form then send
	 * KEY instead of a file path.
	 */
	boolean ddBytesSentToServlet = false;

	/**
	 * True while repeating headers are replayed, so their own print-on-new-page setting does not
	 * trigger another break.
	 */
	boolean isWriteRepeatSection = false;

	public HTMLReport(Report report)
	{
		this.report = report;
		init();
	}

	/**
	 * Resets the per-pass counters and cursor between the counting pass and the writing pass. It
	 * leaves pageLookup, the section total lists, resetPageNumber and calculated as they are, so
	 * data from the counting pass carries into the writing pass.
	 */
	public void init()
	{
		imageCount = 0;
		maxWidthOfSections = 0;
		elementYPos = 0;
		currentPageNumber = 1;
		currentPage = 1;
		treeCopy = "";
		// barcodeCount is static, so this reset also restarts barcode numbering for any exporter
		// that shares it.
		barcodeCount = 0;
		savedStartPage = 1;
		treeStructure = new Vector();
		isWriteRepeatSection = false;
	}

	/**
	 * Writes the report to the stream without an output name, so images use the TEMPIMG_ prefix;
	 * this throws if the report is set to export to multiple pages.
	 */
	public boolean exportHTML(OutputStream stream) throws Exception
	{
		return exportHTML(stream, null);
	}

	/**
	 * Entry point for writing to a stream or to named files. Multi-page export needs a name,
	 * because every page after the first is saved to a file named from it.
	 */
	public boolean exportHTML(OutputStream stream, String name) throws Exception
	{
		long start = System.currentTimeMillis();
		if (name == null)
		{
			imageName = "TEMPIMG_";
			if (report.isExportToMultiPages())
				throw new Exception("In order to export to multiple pages, you have to specify the file name");
		}
		else
		{
			// Derives the file names from the given name: prefix, the first page's full name and
			// the _LAST page name. imageName is the absolute path with its last extension removed
			// plus "_", so /tmp/sales.html gives /tmp/sales_.
			prefix = Report.getPrefixFileName(name);
			originalFileName = Report.getFullName(name, IExportConstants.HTML);
			lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.HTML);

			imageName = new FileInfo(originalFileName).getAbsolutePath();
			int index = imageName.lastIndexOf(".");
			if (index >= 0)
				imageName = imageName.substring(0, index);

			imageName = imageName + "_";
		}

		// Body height available for content; the page footer's height is reserved only when the
		// footer has drawable data.
		pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin() - (hasNoData(report.getPageFooter()) ? 0 : report.getPageFooter().getHeightOfElement());
		// Multi-page export runs two passes. The first pass writes into a discarded buffer to
		// count pages and gather numbering data; the second pass writes the real pages to files.
		if (report.isExportToMultiPages() && name != null)
		{
			out = new StringWriter();
			long checkupStart = System.currentTimeMillis();
			checkTotalPageNumber = true;
			exportHTML();
			// After the counting pass, the page counter holds the number of pages, which the
			// navigation links and page totals need.
			totalPageNumber = currentPageNumber;
			populatePageLookupTable();
			init();
			// The second pass writes output and reads the gathered tables rather than adding to
			// them.
			checkTotalPageNumber = false;
			populateTable = false;

			if (debugMode)
				System.out.println("CHECK TOTAL PAGES TIME = " + (System.currentTimeMillis() - checkupStart) / 1000.0);

			out = new StringWriter();
			boolean b = exportHTML();

			if (debugMode)
				System.out.println("TOTAL TIME = " + (System.currentTimeMillis() - start) / 1000.0);

			return b;
		}
		else
		{
			// Single-output case: everything goes straight to the caller's stream with autoflush,
			// and pageBreak does not split pages.
			checkTotalPageNumber = false;
			out = new PrintWriter(stream, true);
		}

		return exportHTML();
	}

	/**
	 * Writes only one page of a multi-page layout to the stream. A counting pass runs first so the
	 * page can be found; every other page is still laid out but goes into a buffer that is
	 * dropped.
	 */
	public boolean exportHTML(OutputStream stream, String name, int page) throws Exception
	{
		if (name == null)
			imageName = "TEMPIMG_";
		else
		{
			prefix = Report.getPrefixFileName(name);
			originalFileName = Report.getFullName(name, IExportConstants.HTML);
			lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.HTML);

			imageName = new FileInfo(originalFileName).getAbsolutePath();
			int index = imageName.lastIndexOf(".");
			if (index >= 0)
				imageName = imageName.substring(0, index);

			imageName = imageName + "_";
		}

		pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin() - (hasNoData(report.getPageFooter()) ? 0 : report.getPageFooter().getHeightOfElement());
		out = new StringWriter();
		checkTotalPageNumber = true;
		exportHTML();
		totalPageNumber = currentPageNumber;
		populatePageLookupTable();
		init();
		checkTotalPageNumber = false;
		populateTable = false;

		exportSpecificPage = true;
		// Clamps the requested page: with 5 pages, 0 and 9 both give 5, and 3 gives 3.
		if (page < 1)
			exportPage = totalPageNumber;
		else
			if (page > totalPageNumber)
				exportPage = totalPageNumber;
			else
				exportPage = page;

		outStream = stream;

		// Page 1 is written before any break, so the stream is opened at once; for later pages,
		// startNewFileOutput switches to the stream when the requested page begins.
		if (exportPage == 1)
			out = new PrintWriter(outStream, true);
		else
			out = new StringWriter();

		return exportHTML();
	}

	/**
	 * Builds pageLookup from the parallel total and start-page lists, and consumes both lists in
	 * the process. Nothing is built when the lists are missing, differ in length or are empty.
	 */
	protected void populatePageLookupTable()
	{
		if (this.sectionTotalPages == null || this.sectionStartPage == null)
			return;

		if (this.sectionTotalPages.size() != this.sectionStartPage.size())
			return;

		if (this.sectionTotalPages.size() == 0)
			return;

		int size = this.sectionTotalPages.size();
		int next_total = ((Integer) this.sectionTotalPages.elementAt(size - 1)).intValue();
		int next_start = ((Integer) this.sectionStartPage.elementAt(size - 1)).intValue();

		// Walks backwards so each entry that starts on the same page as the entry after it takes
		// that later entry's total; the last total recorded for a section wins.
		for (int i = size - 2; i >= 0; i--)
		{
			if (((Integer) this.sectionStartPage.elementAt(i)).intValue() == next_start)
				this.sectionTotalPages.setElementAt(new Integer(next_total), i);

			next_total = ((Integer) this.sectionTotalPages.elementAt(i)).intValue();
			next_start = ((Integer) this.sectionStartPage.elementAt(i)).intValue();
		}

		this.pageLookup = new Hashtable();
		next_start = ((Integer) this.sectionStartPage.elementAt(0)).intValue();
		next_total = ((Integer) this.sectionTotalPages.elementAt(0)).intValue();
		// Walks the physical pages. Pages before the next numbering section map to themselves. At
		// a section start, the next total pages map to {1,total}, {2,total} and so on. Example:
		// starts [1,4] with totals [3,2] over 5 pages give pages 1-3 {1,3},{2,3},{3,3} and pages
		// 4-5 {1,2},{2,2}.
		for (int i = 1; i <= this.totalPageNumber; i++)
		{
			if (i < next_start)
				this.pageLookup.put(new Integer(i), new int[]
					{ i, i });
			else
				if (i == next_start)
				{
					// Removes the head entry; next_start temporarily holds this section's own
					// start until the following entry is peeked below.
					int total = ((Integer) this.sectionTotalPages.remove(0)).intValue();
					next_start = ((Integer) this.sectionStartPage.remove(0)).intValue();
					boolean loop = false;
					for (int j = 1; j <= total; j++, i++)
					{
						this.pageLookup.put(new Integer(i), new int[]
							{ j, total });
						loop = true;
					}

					if (this.sectionTotalPages.size() > 0)
					{
						next_total = ((Integer) this.sectionTotalPages.elementAt(0)).intValue();
						next_start = ((Integer) this.sectionStartPage.elementAt(0)).intValue();
					}

					// The inner loop has already moved i past the section; stepping back one
					// offsets the outer loop's increment, so the next page is not skipped.
					if (loop)
						i--;
				}
		}
	}

	/**
	 * Turns column wrapping on only for columnar and mailing-label reports that have a ColumnWrap
	 * marker; the marker's x position is the width of one wrapped column.
	 */
	void setColumnWrap()
	{
		if (report.getReportType() != IReportTypeConstants.COLUMNAR && report.getReportType() != IReportTypeConstants.MAILINGLABELS)
		{
			resetColumnWrap();
			return;
		}

		if (report.getColumnWrap() != null)
		{
			doColumnWrap = true;
			double width = getPageWidth();
			columnWrapWidth = report.getColumnWrap().getX();
			columnWrapCount = report.getColumnWrap().getWrapCount();
			// Number of extra columns that fit beside the first one. For example, page width 800
			// with column width 250 gives floor(3.2) - 1 = 2, so a requested count of 5 or -1
			// becomes 2.
			int count = (int) Math.floor(width / columnWrapWidth) - 1;
			if (columnWrapCount < 0 || columnWrapCount > count)
				columnWrapCount = count;

			// A column wider than the page gives -1 here, which is raised to 0, meaning no extra
			// columns.
			if (columnWrapCount < 0)
				columnWrapCount = 0;
		}
		else
			resetColumnWrap();
	}

	protected double getPageWidth()
	{
		return report.getActualPageWidth();
	}

	/**
	 * Turns wrapping off and clears the row offsets, so the next table starts unwrapped from row
	 * 0.
	 */
	void resetColumnWrap()
	{
		doColumnWrap = false;
		columnWrapWidth = 0;
		columnWrapCount = 0;

		resetColumnWrapTableUI();
	}

	void resetColumnWrapTableUI()
	{
		columnWrapInitialRow = 0;
		columnWrapDisplayRow = 0;
	}

	/**
	 * Writes the given text centred in a random font color, only when
	 * ServerMessage.isEvalVersion(1) is true and only in a writing pass.
	 */
	protected void writeWaterMark(String waterMark) throws Exception
	{
		if (ServerMessage.isEvalVersion(1))
		{
			String openText = "\n<CENTER><FONT " + qt("COLOR", colorToHTML(IOUtil.getRandomColor())) + "><B>";
			if (!checkTotalPageNumber && !checkFitGroupOnPage)
				out.write(openText + waterMark + "</B></FONT></CENTER>");
		}
	}

	/**
	 * One full layout pass in document order: head, page header, report header, every table,
	 * report footer, page footer, then the tail. The same method serves for counting and for
	 * writing; the flags decide whether anything reaches out.
	 */
	protected boolean exportHTML() throws Exception
	{
		ReportTable masterTable = null;

		formatTable();

		Vector tables = report.getReportTables();
		if (tables.size() > 0)
		{
			// The first table supplies data for headers and the last for footers, because these
			// sections are written outside any table loop.
			masterTable = (ReportTable) tables.elementAt(0);
			hTable = (ReportTable) tables.elementAt(0);
			fTable = (ReportTable) tables.elementAt(tables.size() - 1);
		}

		ReportSection section = report.getPageHeader();
		// Records the page header height; pageBreak ignores requests while the cursor is still
		// inside the header, so no page is left holding only a header.
		if (section != null && section.isVisible() && !hasNoData(section))
			pageHeaderHeight = section.getHeightOfElement();

		// Uploads the drill-down report bytes once, before any link is written, so the links made
		// in this pass can refer to the uploaded key.
		if (report.isDynamicExport() && report.currentNode != null && !ddBytesSentToServlet)
			for (int i = 0; i < report.currentNode.getChildCount(); i++)
				drilldownDynamicExport(report.currentNode.getChildAt(i));

		writeHeadTag();
		writeWaterMark(evalText);
		writeLinks(true);
		writeForm();
		writeSection(report.getPageHeader(), masterTable);
		writeSection(report.getReportHeader(), masterTable);

		for (int i = 0; i < tables.size(); i++)
		{
			ReportTable table = (ReportTable) tables.elementAt(i);
			// Each top-level table starts with empty repeat-section stacks and its own column-wrap
			// settings, and wrapping is cleared again afterwards.
			initRepeatSection();
			setColumnWrap();
			writeTable(table, 0);
			resetColumnWrap();
		}

		writeSection(report.getReportFooter(), this.fTable);
		// The footer is written without a fit check, because pageHeight already leaves room for
		// it.
		writeSection(report.getPageFooter(), this.fTable, false);
		writeLinks(false);
		writeWaterMark(contactText);
		writeTailTag();

		// Only a writing pass flushes and closes; the counting pass's buffer is simply replaced by
		// the caller.
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			if (this.originalFileName != null && report.isExportToMultiPages() && out instanceof StringWriter)
			{
				String output = out.toString();
				try
				{
					String name = lastFileName;
					// With a single page, the only file is named _FIRST instead of _LAST.
					if (totalPageNumber <= 1)
						name = Report.getFullName(prefix + "_FIRST", IExportConstants.HTML);

					new WriteDataFile().output(output.getBytes(), name);
				}
				catch (Exception e)
				{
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
		}
		// Freezes the dual-color bands computed in this pass for any later pass.
		calculated = true;
		return true;
	}

	protected void initRepeatSection()
	{
		sectionList = new Vector();
		tableList = new Vector();
	}

	/**
	 * After a page break, re-writes the stacked repeating headers from the outermost down. It
	 * stops at the section that caused the break, or at the section that contains it, so that
	 * header is not printed twice.
	 */
	protected void writeRepeatSection(ReportSection parent) throws Exception
	{
		isWriteRepeatSection = true;
		if (sectionList != null)
		{
			for (int i = 0; i < sectionList.size(); i++)
			{
				ReportSection section = (ReportSection) sectionList.elementAt(i);
				if (section == parent)
					return;

				boolean subSection = false;
				for (int j = 0; j < section.getSectionCount(); j++)
					if (section.getSection(j) == parent)
					{
						subSection = true;
						break;
					}

				if (subSection)
					return;

				writeSection(section, (ReportTable) tableList.elementAt(i), true);
			}
		}
		isWriteRepeatSection = false;
	}

	/**
	 * Pushes a repeating header with its table; writeTable pushes after writing a header and pops
	 * with removeRepeatSection when the table ends, so each push is matched by one pop.
	 */
	protected void addRepeatSection(ReportSection section, ReportTable table)
	{
		sectionList.addElement(section);
		tableList.addElement(table);
	}

	protected void removeRepeatSection()
	{
		sectionList.removeElementAt(sectionList.size() - 1);
		tableList.removeElementAt(tableList.size() - 1);
	}

	/**
	 * Decides which cells are left out of a row. ColumnWrap markers are never output; with
	 * wrapping on, a cell is skipped when its right edge passes the wrap width, so with a width of
	 * 250 a cell at x 200 and width 60 ends at 260 and is dropped.
	 */
	protected boolean skipCell(ReportElement cell)
	{
		if (cell instanceof ColumnWrap)
			return true;

		if (!doColumnWrap)
			return false;

		if (cell.getX() + cell.getWidth() <= columnWrapWidth)
			return false;

		return true;
	}

	/**
	 * Starts a new page, but only for multi-page export; otherwise the single document just grows.
	 * The steps run in this order: finish the current page (footer, links, tail, save), count the
	 * page, apply a page-number reset, open the next page with its header, replay repeating
	 * headers, and reopen an open data table.
	 */
	protected void pageBreak(ReportSection section) throws Exception
	{
		// A cursor at or above the page header's bottom means the page has no body yet, so
		// breaking would only produce an empty page.
		if (elementYPos <= pageHeaderHeight)
			return;

		if (checkVisibility)
		{
			throw new Exception("Subreport page break.");
		}
		if (report.isExportToMultiPages())
		{
			closeCurrentFileOutput();
			currentPageNumber++;
			currentPage++;
			if (section != null && section.isResetPageNumber())
			{
				currentPage = 1;
				// Page numbering restarts here, and the physical page where the section began is
				// remembered for the page totals.
				savedStartPage = currentPageNumber;
			}

			startNewFileOutput();
			writeRepeatSection(section);
			if (currentTable != null)
			{
				// The grid is rebuilt for the table, because writing the header and repeated
				// sections replaced xPositions and yPositions.
				getXYPositions(currentTable, currentTable);
				out.write(openTable(currentTable));
			}
			pagebreaks++;
		}
	}

	/**
	 * Breaks only when the remaining body space is smaller than height. Example: pageHeight 940
	 * and cursor 900 leave 40, so a 60-pixel section breaks and a 30-pixel one does not.
	 */
	protected void pageBreak(int height, ReportSection section) throws Exception
	{
		if (pageHeight - elementYPos >= height)
			return;
		if (checkVisibility)
		{
			throw new Exception("Subreport page break.");
		}
		pageBreak(section);
	}

	protected void writeTable(ReportTable table) throws Exception
	{
		writeTable(table, 0);
	}

	/**
	 * Writes a table: header, body, footer. A tree table (a grouped report) recurses into each
	 * group's sub-table one level deeper, and a plain table writes its rows with writeCells.
	 */
	protected void writeTable(ReportTable table, int level) throws Exception
	{
		writeSection(table.getHeader(), table);
		if (table.getHeader().isRepeatOnEveryPage())
			addRepeatSection(table.getHeader(), table);

		if (this.treeStructure == null)
			this.treeStructure = new Vector();

		if (table instanceof ReportTreeTable)
		{
			ReportTreeTable cTable = (ReportTreeTable) table;
			for (int i = 0; i < cTable.countSubTable(); i++)
			{
				// Adds this group's index to the path; the nested writeTable call removes it when
				// it finishes, so treeStructure always names the group being written.
				this.treeStructure.addElement(new Integer(i));

				int subTableRowNum = i;
				// indexArray maps the display order to the sub-table index, for example after
				// sorting the groups.
				if (cTable.indexArray != null)
					subTableRowNum = cTable.indexArray[i];

				// Applies fit-group-on-page for the break column at this nesting level; with
				// skip-first-value set, the first group is left out.
				if (!checkFitGroupOnPage && report.breakColIndex != null && report.breakColIndex.length > level)
					if ((!report.colInfo[report.breakColIndex[level]].skipFirstValueForFitGroup() || i > 0)
							&& report.colInfo[report.breakColIndex[level]].isFitGroupOnPage())
					{
						// Trial run: the group is written with output suppressed and breaks
						// counted. Any exception from the trial is ignored, and the cursor and
						// numbering are restored afterwards.
						pagebreaks = 0;
						int saveYPos = this.elementYPos;
						int saveCurrentPage = this.currentPage;
						int saveStartPage = this.savedStartPage;
						checkFitGroupOnPage = true;

						try
						{
							writeTable(cTable.getSubTable(subTableRowNum), level + 1);
						}
						catch (Exception e)
						{
						}
						checkFitGroupOnPage = false;
						this.elementYPos = saveYPos;
						if (pagebreaks > 0)
						{
							// If the group spilled over, the trial's pages are taken back off the
							// count and a real break is made, so the group starts at the top of a
							// fresh page.
							currentPageNumber -= pagebreaks;
							currentPage = saveCurrentPage;
							savedStartPage = saveStartPage;
							pageBreak(null);
						}
					}
				writeTable(cTable.getSubTable(subTableRowNum), level + 1);
			}
		}
		else
			writeCells(table);

		writeSection(table.getFooter(), table);

		// Records page totals both before and after leaving the group, so totals are kept both for
		// the group's own key and for its parent's key.
		this.addSectionTotalPagesTableEntry();

		if (this.treeStructure.size() > 1)
			this.treeStructure.removeElementAt(this.treeStructure.size() - 1);
		else
			this.treeStructure.removeAllElements();

		this.addSectionTotalPagesTableEntry();

		if (table.getHeader().isRepeatOnEveryPage())
			removeRepeatSection();
	}

	/**
	 * In the counting pass only, records the current section page as the total for the numbering
	 * section whose tree key is treeCopy, along with its start page. A key seen before replaces
	 * the last recorded pair instead of adding another.
	 */
	protected void addSectionTotalPagesTableEntry()
	{

		if (this.sectionTotalPagesTable != null && this.getTreeStringKey() != null && this.treeCopy.equals(this.getTreeStringKey()) && this.populateTable)
		{
			if (this.sectionTotalPagesTable.containsKey(this.getTreeStringKey()))
			{
				this.sectionTotalPages.removeElementAt(this.sectionTotalPages.size() - 1);
				this.sectionStartPage.removeElementAt(this.sectionStartPage.size() - 1);
			}
			this.sectionTotalPagesTable.put(this.getTreeStringKey(), new Integer(this.currentPage));
			this.sectionTotalPages.addElement(new Integer(this.currentPage));
			this.sectionStartPage.addElement(new Integer(this.savedStartPage));
		}
	}

	/**
	 * Returns a deep copy of the section with the per-group formatted cells for the current path
	 * put in at their cell indices, or the section itself when none apply, so the shared section
	 * is not changed for other groups.
	 */
	protected ReportSection getFormattedSection(ReportSection section, ReportTable table)
	{

		boolean hasFormatted = false;
		ReportSection newSection = new ReportSection();

		if (this.treeStructure != null && section.hasFormattedCell(this.treeStructure))
		{
			newSection.deepCopy(section);
			Hashtable cells = newSection.getFormattedCells(this.treeStructure);
			ReportCell[] copy = newSection.getCells();
			for (int i = 0; i < copy.length; i++)
			{
				if (cells.containsKey(new Integer(i)))
					copy[i] = (ReportCell) cells.get(new Integer(i));
			}
			hasFormatted = true;
		}

		if (hasFormatted)
			return newSection;
		else
			return section;
	}

	protected void writeSection(ReportSection parent, ReportTable table) throws Exception
	{
		writeSection(parent, table, true);
	}

	/**
	 * Write the section to the report.
	 */
	protected void writeSection(ReportSection parent, ReportTable table, boolean newPage) throws Exception
	{
		Color bg = null;
		boolean hasPageBreak = false;
		boolean hasVisible = false;
		boolean resetPageNumber = false;

		if (parent == null)
			return;

		if (parent.getScriptObj() != null)
		{
			bg = parent.getBgColor();
			hasPageBreak = parent.isPrintOnNewPage();
			hasVisible = parent.isVisible();
			resetPageNumber = parent.isResetPageNumber();

			parent.getScriptObj().applyScript(table, currentPageNumber, 1, totalPageNumber, 1, report, parent);
		}
		writeSectionHelper(parent, table, newPage);

		for (int i = 0; i < parent.getSectionCount(); i++)
		{
			ReportSection section = parent.getSection(i);
			// Subsections take the parent's repeat flag, so a repeating header's subsections
			// repeat with it.
			section.setRepeatOnEveryPage(parent.isRepeatOnEveryPage());
			writeSection(section, table, newPage);
		}
		if (parent.getScriptObj() != null)
		{
			parent.setBgColor(bg);
			parent.setPrintOnNewPage(hasPageBreak);
			parent.setVisible(hasVisible);
			parent.setResetPageNumber(resetPageNumber);
		}
	}

	/**
	 * True when every index in the group path is 0, that is, the first group at every level; an
	 * empty path also counts as first.
	 */
	private boolean isFirstValue()
	{
		int[] row = QbUtil.convertVectorToIntArray(this.treeStructure);
		for (int i = 0; i < row.length; i++)
			if (row[i] != 0)
				return false;
		return true;
	}

	/**
	 * Decides whether a section must start on a new page. A section that resets page numbers
	 * always does, and so does a print-on-new-page section; the exception is skip-first-value with
	 * print-on-new-page, when the cursor is below the page top and this is the first group.
	 */
	private boolean printOnNewPage(ReportSection section)
	{
		if (section.isResetPageNumber())
		{
			if (section.isPrintOnNewPage() && elementYPos > 0 && section.isSkipFirstValue() && isFirstValue())
				return false;
			return true;
		}
		else
			if (section.isPrintOnNewPage())
			{
				if (section.isSkipFirstValue())
				{
					if (elementYPos > 0 && isFirstValue())
						return false;
					else
						return true;
				}
				else
					return true;
			}

		return false;
	}

	/**
	 * Lays out one section as an HTML table. It applies page rules, builds the grid, writes each
	 * grid row of cells, pads empty grid cells so column spans line up, and then moves the cursor
	 * past the section or on to the end of any subreport content that continues.
	 */
	protected void writeSectionHelper(ReportSection parent, ReportTable table, boolean newPage) throws Exception
	{
		// skip missing or invisible sections
		if (parent == null || !parent.isVisible())
			return;

		// Registers a numbering section: the flag switches numbering to pageLookup, and the
		// current tree key becomes the key whose totals are recorded.
		if (parent.isResetPageNumber())
		{
			this.resetPageNumber = true;
			this.treeCopy = this.getTreeStringKey();
			if (this.sectionTotalPagesTable == null)
				this.sectionTotalPagesTable = new Hashtable();
			if (this.sectionTotalPages == null)
				this.sectionTotalPages = new Vector();
			if (this.sectionStartPage == null)
				this.sectionStartPage = new Vector();
		}

		// section set as printed on new page.
		// do pagebreaks if not at a page's start location
		if (!isWriteRepeatSection && printOnNewPage(parent))
			pageBreak(parent);

		// check if section has any elements
		// skip to next section if it has none
		if (hasNoData(parent))
			return;

		ReportSection section = getFormattedSection(parent, table);
		// With newPage, the whole section must fit in the remaining space or the page breaks
		// first.
		if (newPage)
			pageBreak(section.getHeightOfElement(), parent);

		getXYPositions(section, table);
		// Lowest y the section reaches; a resizable subreport that finishes lower pushes it down.
		int maxHeight = elementYPos + section.getHeightOfElement();

		Vector rowGroups = getCellForHTML(section);
		Vector embeddedReports = new Vector();

		// export section table tag
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
			out.write(openTable(section));

		// With wrapping, the section is written columnWraps + 1 times side by side in one table;
		// page headers and footers are never wrapped.
		int columnWraps = columnWrapCount;
		boolean savedColumnWrapping = doColumnWrap;

		// resets column wrapping if this is the header or footer
		if (parent == report.getPageHeader() || parent == report.getPageFooter())
		{
			columnWraps = 0;
			doColumnWrap = false;
		}

		// section cells group
		for (int column = 0; column <= columnWraps; column++)
		{
			double offset = column * columnWrapWidth;
			if (column > 0 && !checkTotalPageNumber && !checkFitGroupOnPage)
				out.write("\n</TD><TD>\n");

			// Extra per-group cells for this section; they are added only after the first grid
			// row, and clearing the variable after that row keeps them from repeating.
			Vector otherCells = getSectionCells(parent);
			int otherCellsLen = 0;
			if (otherCells != null)
				otherCellsLen = otherCells.size();

			int rowCount = 0;
			for (int i = 0; i < rowGroups.size(); i++)
			{
				ReportCell[] cellsPerRow = (ReportCell[]) rowGroups.elementAt(i);

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
					out.write("\n<TR>\n");

				int closeCol = 0;
				for (int j = 0; j < cellsPerRow.length; j++)
				{
					if (this.skipCell(cellsPerRow[j]))
						continue;

					// Formats the cell with the page number and page total, which are
					// section-relative once numbering has been reset.
					ReportElement printCell = table.formatCell(cellsPerRow[j], getPageNumber(), 1, getTotalPageNumber(), 1, report);
					// Subreports in repeating sections or in the page header or footer keep their
					// design height, so the repeated block has the same height on every page.
					if ((printCell instanceof SubReportObject || printCell instanceof ReportRTFObject) && (section.isRepeatOnEveryPage() || parent == report.getPageHeader() || parent == report
							.getPageFooter()))
						printCell.setResizeToFitContent(false);

					boolean mergeInX = false;
					int startIndex = getHTMLColumnIndex(printCell.getXPos());
					int lastIndex = getHTMLColumnIndex(printCell.getXPos() + printCell.getWidthOfElement());
					int columnYIndex = getHTMLRowIndex(printCell.getYPos());
					// Converts the cell's pixel bounds into grid indices and the number of grid
					// rows it covers; the height of a resizable subreport is measured by running
					// it.
					int rowSpansPerColumn = getHTMLRowSpan(printCell.getYPos(), getHeightOfElement(printCell, table));

					// Marks the covered columns so the empty-cell writers skip them in the
					// following grid rows.
					for (int tc = startIndex; tc < lastIndex; tc++)
						this.rowSpans[tc] = rowSpansPerColumn;
					rowCount = writeEmptyRows(columnYIndex, rowCount);
					writeEmptyCols(startIndex, closeCol);
					// The pixel width between the cell's grid edges is passed on as the cell's
					// COLSPAN value.
					int width = this.xPositions[lastIndex] - this.xPositions[startIndex];

					if ((printCell instanceof SubReportObject) || (printCell instanceof ReportRTFObject))
					{
						// A subreport runs while writing, and also while measuring when it resizes
						// to fit, because then its real height changes the layout.
						if (!checkTotalPageNumber && !checkFitGroupOnPage || printCell.isResizeToFitContent())
						{
							out.write(openTableData(printCell, 0, width, rowSpansPerColumn));

							HTMLSubReport report = null;
							if (printCell instanceof SubReportObject)
								report = writeSubReport((SubReportObject) printCell, table);
							else if (printCell instanceof ReportRTFObject)
								report = writeRTFObject((ReportRTFObject) printCell, table);

							// A finished subreport may lower the section bottom. An unfinished one
							// has its table closed here and is queued at the front, so the reverse
							// walk in writeRemainingSubReports handles the queue in the order it
							// was filled.
							if (report != null && report.isFinished())
							{
								if (report.elementYPos > maxHeight && printCell.isResizeToFitContent())
									maxHeight = report.elementYPos;
							}
							else
								if (report != null)
								{
									// close the table of the unfinished subreport
									if (printCell instanceof SubReportObject)
										out.write("\n</TABLE>");

									embeddedReports.insertElementAt(report, 0);
								}

							out.write("\n</TD>\n");
						}
					}
					else
					{
						if (!checkTotalPageNumber && !checkFitGroupOnPage)
							out.write(writeTableData(printCell, getSpace(cellsPerRow, j), table, section.getData(), 0, width, rowSpansPerColumn) + "\n");
					}

					closeCol = lastIndex;
					// After the last cell, empty cells fill the row out to the last grid column.
					if (j == cellsPerRow.length - 1)
						writeRemainingEmptyCols(closeCol);
				}

				if (otherCells != null)
				{
					ReportCell[] allCells = new ReportCell[otherCells.size()];
					for (int c = 0; c < otherCells.size(); c++)
						allCells[c] = (ReportCell) otherCells.elementAt(c);
					for (int c = 0; c < otherCells.size(); c++)
					{
						if (!checkTotalPageNumber && !checkFitGroupOnPage)
						{
							ReportCell cell = (ReportCell) otherCells.elementAt(c);
							out.write(writeTableData(table.formatCell(cell, report), getSpace(allCells, c), table, allCells) + "\n");
						}
					}
				}
				otherCells = null;

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
				{
					out.write(closeTableRow());
					rowCount++;

					// After the last row group, empty rows fill out the remaining grid rows so the
					// table keeps its height.
					if (i == rowGroups.size() - 1)
					{
						int elt = 0;
						writeRemainingEmptyRows(rowCount);
					}
				}
			}
		}

		this.doColumnWrap = savedColumnWrapping;

		// close html table
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
			out.write("\n</TABLE>\n");

		// Unfinished subreports continue on the next pages, and the cursor ends where the tallest
		// of them ends; otherwise the cursor moves past the section or to the lower resized
		// bottom.
		if (embeddedReports.size() > 0)
			elementYPos = writeRemainingSubReports(embeddedReports, parent, table);
		else
		{
			elementYPos += section.getHeightOfElement();
			if (maxHeight > elementYPos)
				elementYPos = maxHeight;
		}
	}

	/**
	 * Writes the detail rows of a plain table. It applies the table's script, makes sure one row
	 * fits, builds the grid and then writes rows in segments: a segment is one wrap column, and
	 * after the last wrap column the page breaks and row writing resumes.
	 */
	protected void writeCells(ReportTable table) throws Exception
	{
		Color bg = null;

		boolean hasPageBreak = false;
		boolean hasVisible = false;
		if (table.getScriptObj() != null)
		{
			bg = table.getBgColor();
			hasPageBreak = table.isPrintOnNewPage();
			hasVisible = table.isVisible();

			table.getScriptObj().applyScript(table, currentPageNumber, 1, totalPageNumber, 1, report, table);
		}

		if (!table.isVisible())
			return;

		boolean hasMoreSpace = true;
		ReportElement[] origCells = table.getXSortedVisibleElements();

		if (origCells == null)
			return;

		Object[] cells = new Object[origCells.length];
		for (int i = 0; i < origCells.length; i++)
			cells[i] = origCells[i];

		int rowHeight = table.getHeightOfElement();
		ReportSection ms = table.getMasterSection();
		// A master section that reaches below the row height makes the fit check use its bottom
		// instead.
		if (!hasNoData(ms))
			if (ms.getYPos() + ms.getHeightOfElement() > rowHeight)
				rowHeight = ms.getYPos() + ms.getHeightOfElement();

		pageBreak(rowHeight, null);
		getXYPositions(table, table);
		currentTable = table;

		// calculate the number of rows which can be displayed on the page
		int numRows = getDrawableRows(table);
		bottomYOfSection = 0;
		int currentWrap = 0;

		int row = 0;
		// A table without visible elements writes no table tags at all.
		if (cells.length == 0)
			return;

		if (!checkTotalPageNumber && !checkFitGroupOnPage)
			out.write(openTable(table));

		// Each segment starts at the same cursor; the lowest bottom reached is kept in
		// bottomYOfSection, so wrap columns sit side by side and the cursor then jumps below the
		// tallest.
		while (hasMoreSpace && numRows != 0)
		{
			int saveYPos = this.elementYPos;

			row = writeCells(table, getCellForHTML(table), numRows, row);
			// writeCells returns -1 once every row is written, which ends the loop.
			hasMoreSpace = (row >= 0);

			if (bottomYOfSection < this.elementYPos)
				bottomYOfSection = this.elementYPos;

			this.elementYPos = saveYPos;
			if (!hasMoreSpace)
			{
				this.elementYPos = bottomYOfSection;
				continue;
			}

			currentWrap++;
			if (currentWrap > columnWrapCount)
			{
				// Advances the display row offset by the rows shown on this page, so row numbering
				// continues on the next page.
				columnWrapDisplayRow += numRows;
				this.elementYPos = bottomYOfSection;
				pageBreak(null);
				numRows = getDrawableRows(table);
				bottomYOfSection = 0;
				currentWrap = 0;
			}
		}

		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			out.write("\n</TABLE>\n");
		}

		// write the subreports which exist in the column wrapped table for every page
		Vector embeddedReports = new Vector();
		for (int i = 0; i < cells.length; i++)
			if (cells[i] != null && cells[i] instanceof HTMLSubReport)
				embeddedReports.insertElementAt(cells[i], 0);

		if (embeddedReports.size() > 0)
			elementYPos = writeRemainingSubReports(embeddedReports, null, table);

		// Restores the table properties that the script may have changed.
		if (table.getScriptObj() != null)
		{
			table.setBgColor(bg);
			table.setPrintOnNewPage(hasPageBreak);
			table.setVisible(hasVisible);
		}

		currentTable = null;
	}

	/**
	 * Rows that fit below the cursor: floor((pageHeight - elementYPos) / rowHeight), so 940, 200
	 * and 20 give 37. A print-on-new-page table gets one row per page. Without multi-page export,
	 * page height does not matter: all rows are written, or split evenly over the wrap columns, so
	 * 10 rows with 2 extra columns give ceil(10/3) = 4.
	 */
	protected int getDrawableRows(ReportTable table)
	{
		int numRows = (int) Math.floor((double) (pageHeight - elementYPos) / table.getHeightOfElement());
		if (numRows > 0 && table.isPrintOnNewPage())
			numRows = 1;

		if (report.isExportToMultiPages() || checkVisibility)
			return numRows;
		else
			return (columnWrapCount > 0 ? ((int) Math.ceil((double) table.getRowCount() / (columnWrapCount + 1))) : table.getRowCount());
	}

	/**
	 * Writes up to numRows rows starting at row, each as the table's grid of row groups. It
	 * returns the next row to write, or -1 once the table is finished; elementYPos moves down one
	 * table row height per row.
	 */
	protected int writeCells(ReportTable table, Vector rowGroups, int numRows, int row) throws Exception
	{
		Hashtable fRows = table.getFormattedRows();
		Vector otherCells = null;
		// loop through the number of printable rows per segment
		for (int j = 0; j < numRows && row < table.getRowCount(); j++)
		{
			int realRow = row;

			// Data is read from realRow, the sorted position, while row keeps counting the display
			// order.
			if (table.indexArray != null)
				realRow = table.indexArray[row];

			// Updates the alternating background bands before the row's cells are formatted.
			calculateDualColor(table, row);

			int rowCount = 0;
			// groups of elements aligned to the tops of their corresponding rows
			for (int i = 0; i < rowGroups.size(); i++)
			{
				ReportElement[] cellsPerRow = (ReportElement[]) rowGroups.elementAt(i);

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
					out.write("\n" + openTableRow() + "\n");

				int closeCol = 0;
				// loop through all cells
				for (int k = 0; k < cellsPerRow.length; k++)
				{
					if (this.skipCell(cellsPerRow[k]))
						continue;

					boolean mergeInX = false;
					int startIndex = getHTMLColumnIndex(cellsPerRow[k].getXPos());
					int lastIndex = getHTMLColumnIndex(cellsPerRow[k].getXPos() + cellsPerRow[k].getWidthOfElement());
					int columnYIndex = getHTMLRowIndex(cellsPerRow[k].getYPos());
					int rowSpansPerColumn = getHTMLRowSpan(cellsPerRow[k].getYPos(), cellsPerRow[k].getHeightOfElement());

					// Images, subreports, sections and rich-text objects are placed once, in the
					// first row. Their rows are counted in table rows rounded up, so a height of
					// 45 with rows of 20 spans 3.
					if (row == 0 && isOneTimeEltOnly(cellsPerRow[k]))
						rowSpansPerColumn = getHTMLRowSpan(cellsPerRow[k].getYPos(), cellsPerRow[k].getHeightOfElement(), true, table);

					for (int tc = startIndex; tc < lastIndex; tc++)
						if (row == 0 && isOneTimeEltOnly(cellsPerRow[k]))
							this.rowSpans[tc] = rowSpansPerColumn;
					rowCount = writeEmptyRows(columnYIndex, rowCount);
					int tmpClose = writeEmptyCols(startIndex, closeCol);

					int width = this.xPositions[lastIndex] - this.xPositions[startIndex];
					// one-time elements after the first row only leave empty columns
					if (row != 0 && isOneTimeEltOnly(cellsPerRow[k]))
					{
						writeEmptyCols(lastIndex, tmpClose);
					}
					else
						if (row == 0 && (cellsPerRow[k] instanceof ReportImage) && !(cellsPerRow[k] instanceof ReportLine) && !(cellsPerRow[k] instanceof ReportGrid))
						{
							ReportImage img = (ReportImage) cellsPerRow[k];
							// An image is written only if it fits in the space left on the page.
							if (pageHeight - elementYPos >= img.getHeightOfElement())
							{
								if (!checkTotalPageNumber && !checkFitGroupOnPage)
								{
									out.write(openTableData(img, 0, width, rowSpansPerColumn));
									out.write(writeTableDataElement(img, table, null, 0));
									out.write("</TD>\n");
								}
								if (bottomYOfSection < img.getYPos() + img.getHeightOfElement())
									bottomYOfSection = this.elementYPos + img.getYPos() + img.getHeightOfElement();
							}
						}
						// if cell is a subreport or RTF object
						else
							if (row == 0 && (cellsPerRow[k] instanceof SubReportObject || cellsPerRow[k] instanceof ReportRTFObject))
							{
								ReportElement cell = cellsPerRow[k];
								// A subreport is placed when output is a single document, or when
								// it fits in the page space left.
								if (!this.report.isExportToMultiPages() || pageHeight - elementYPos >= cell.getHeightOfElement())
								{
									HTMLSubReport report = null;
									if (!checkTotalPageNumber && !checkFitGroupOnPage || cell.isResizeToFitContent())
									{
										out.write(openTableData(cellsPerRow[k], 0, width, rowSpansPerColumn));
										if (cell instanceof SubReportObject)
										{
											report = writeSubReport((SubReportObject) cell, table);
										}
										else
											if (cell instanceof ReportRTFObject)
											{
												report = writeRTFObject((ReportRTFObject) cell, table);
											}

										out.write("</TD>\n");
										if (report != null && report.isFinished())
										{
											if (report.elementYPos > bottomYOfSection && cell.isResizeToFitContent())
												bottomYOfSection = report.elementYPos;
											report = null;
										}
									}

									if (bottomYOfSection < cell.getYPos() + cell.getHeightOfElement())
										bottomYOfSection = this.elementYPos + cell.getYPos() + cell.getHeightOfElement();
								}
							}
							else
								if (row == 0 && cellsPerRow[k] instanceof ReportSection)
								{
									ReportSection section = (ReportSection) cellsPerRow[k];
									if (!checkTotalPageNumber && !checkFitGroupOnPage)
									{
										out.write(openTableData(cellsPerRow[k], 0, width, rowSpansPerColumn));
										writeMasterSection(section, table);
										out.write("</TD>\n");
									}
									if (bottomYOfSection < section.getYPos() + section.getHeightOfElement())
										bottomYOfSection = this.elementYPos + section.getYPos() + section.getHeightOfElement();
								}
								else
									// data column, written as text or as a barcode
									if (cellsPerRow[k] instanceof ReportColumn)
									{
										if (!checkTotalPageNumber && !checkFitGroupOnPage)
										{
											// A barcode-formatted column becomes an image cell;
											// other columns are formatted text, given both the
											// data row and the display row number, offset by the
											// rows shown on earlier pages.
											if (((ReportColumn) cellsPerRow[k]).getDataFormat() instanceof BarcodeFormat)
												writeBarcode(table.formatCell((ReportColumn) cellsPerRow[k], realRow, this.report));
											else
											{
												ReportCell rc = table.formatCell((ReportColumn) cellsPerRow[k], realRow, j
														+ columnWrapDisplayRow, this.report);
												out.write(writeTableData(rc, getSpace(cellsPerRow, k, false), table, null, realRow, width, rowSpansPerColumn) + "\n");
											}
										}
									}
									// lines and grids
									else
										if (cellsPerRow[k] instanceof ReportLine || cellsPerRow[k] instanceof ReportGrid)
										{
											if (!checkTotalPageNumber && !checkFitGroupOnPage)
												out.write(writeTableData(cellsPerRow[k], getSpace(cellsPerRow, k, false), table, null, 0, width, rowSpansPerColumn) + "\n");
										}
										// other elements are written as empty cells
										else
										{
											// Any other element is written as an empty cell of
											// zero height so the grid stays aligned.
											ReportCell cell = new ReportCell();
											cell.copy(cellsPerRow[k]);
											cell.setHeight(0);
											if (!checkTotalPageNumber && !checkFitGroupOnPage)
												out.write(openTableData(cell, getSpace(cellsPerRow, k, false)) + closeTableData());
										}

					closeCol = lastIndex;
					if (k == cellsPerRow.length - 1)
						writeRemainingEmptyCols(closeCol);
				}

				// Extra elements formatted for this specific row and group path are added at the
				// end of the grid row.
				if (fRows != null)
				{
					FormattedRowKey fRowKey = null;
					if (treeStructure == null || treeStructure.size() == 0)
						fRowKey = new FormattedRowKey(realRow, null);
					else
						fRowKey = new FormattedRowKey(realRow, getTreeLevel());

					if (fRows.containsKey(fRowKey))
					{
						FormattedRow formattedRow = (FormattedRow) fRows.get(fRowKey);
						if (formattedRow != null)
							otherCells = formattedRow.getRowElements();
					}
				}

				if (otherCells != null)
				{
					ReportElement[] allCells = new ReportElement[otherCells.size()];
					for (int c = 0; c < otherCells.size(); c++)
						allCells[c] = (ReportCell) otherCells.elementAt(c);
					for (int c = 0; c < otherCells.size(); c++)
					{
						ReportCell cell = (ReportCell) otherCells.elementAt(c);
						if (!checkTotalPageNumber && !checkFitGroupOnPage)
							out.write(writeTableData(cell, getSpace(allCells, c, false), table, null) + "\n");
					}
				}
				otherCells = null;

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
				{
					out.write(closeTableRow());
					rowCount++;

					if (i == rowGroups.size() - 1)
					{
						// write rest of empty rows
						writeRemainingEmptyRows(rowCount);
					}
				}
			}
			row++;
			elementYPos += table.getHeightOfElement();
		}

		if (row >= table.getRowCount())
			return -1;
		return row;
	}

	/**
	 * One-time elements are placed once per table rather than per row: images other than lines and
	 * grids, subreports, sections and rich-text objects. A null also counts, so it is never
	 * treated as row data.
	 */
	protected boolean isOneTimeEltOnly(ReportElement cell)
	{
		if (cell == null)
			return true;

		if ((cell instanceof ReportImage) && !(cell instanceof ReportLine) && !(cell instanceof ReportGrid) || (cell instanceof SubReportObject) || (cell instanceof ReportSection)
				|| (cell instanceof ReportRTFObject))
			return true;

		return false;
	}

	/**
	 * Writes a barcode as an image cell: either to a file named prefix_BARCODE_n or, for dynamic
	 * export, encoded as GIF and uploaded for a URL. Text that is exactly empty writes nothing,
	 * not even an empty cell.
	 */
	protected void writeBarcode(ReportElement cell) throws IOException, Exception
	{
		if (cell.getText().equals(""))
			return;
		// Falls back to imageName when no output name was given, which gives the TEMPIMG_ prefix.
		String fileName = Report.getFullName((prefix != null ? prefix : imageName) + "_BARCODE_" + barcodeCount, IExportConstants.BARCODE);
		String content = BarcodeUtil.getBarcodeString(cell, (BarcodeFormat) ((ReportCell) cell).getDataFormat());
		int index = ((BarcodeFormat) ((ReportCell) cell).getDataFormat()).getformat();
		String name = null;
		if (!report.isDynamicExport)
		{
			ExportBarcode b = new ExportBarcode(fileName, content, index, cell.getWidthOfElement(), cell.getHeightOfElement(), BarcodeUtil.getBarcodeLeftMargin(cell));
			b.export();
			name = getRelativeFileName(fileName);
		}
		else
		{
			BarCode code = new BarCode();
			code.code = content;
			code.barType = index;
			code.setSize(cell.getWidthOfElement(), cell.getHeightOfElement());
			code.setLeftMarginPixels(BarcodeUtil.getBarcodeLeftMargin(cell));
			if (index == 4)
				code.N = 3;
			barCodeEncoder encoder = new barCodeEncoder(code, "GIF");
			name = doDynamicImageExport(encoder.getContent());
		}
		StringBuffer b = new StringBuffer();
		b.append("<TD><IMG " + qt("SRC", name) + " " + qt("ALIGN", ALIGN[cell.getAlign()]) + " " + qt("VALIGN", VALIGN[cell.getVAlign()]) + " "
				+ qt("HEIGHT", cell.getHeightOfElement()) + " " + qt("WIDTH", cell.getWidthOfElement()) + "></TD>");
		out.write(b.toString());
		barcodeCount++;
	}

	/**
	 * Copies the group path into an int array, or returns null for a top-level table, which is the
	 * form FormattedRowKey takes.
	 */
	protected int[] getTreeLevel()
	{
		if (this.treeStructure != null && treeStructure.size() > 0)
		{
			int[] ret = new int[treeStructure.size()];
			for (int i = 0; i < this.treeStructure.size(); i++)
			{
				ret[i] = ((Integer) treeStructure.elementAt(i)).intValue();
			}
			return ret;
		}
		return null;
	}

	/**
	 * Builds a key from the group path, so [0,2,1] gives "Tree_0_2_1"; null when not inside any
	 * group.
	 */
	protected String getTreeStringKey()
	{
		if (this.treeStructure != null && treeStructure.size() > 0)
		{
			String ret = "Tree";
			int size = treeStructure.size();
			for (int i = 0; i < size - 1; i++)
				ret += "_" + ((Integer) treeStructure.elementAt(i)).intValue();
			ret += "_" + ((Integer) treeStructure.elementAt(size - 1)).intValue();
			return ret;
		}
		return null;
	}

	/**
	 * Index of the innermost group, or 0 outside groups.
	 */
	protected int getCurrentSectionID()
	{
		if (this.treeStructure != null && treeStructure.size() > 0)
		{
			int size = treeStructure.size();
			return ((Integer) treeStructure.elementAt(size - 1)).intValue();
		}
		return 0;
	}

	protected Vector getSectionCells(ReportSection section)
	{
		if (this.treeStructure != null)
		{
			if (section.hasSectionCells(treeStructure))
				return section.getSectionCells(treeStructure);
		}

		return null;
	}

	/**
	 * Builds a one-cell section as wide as the page, in a random font color.
	 */
	private ReportSection createEvalSection(String text)
	{
		ReportSection section = new ReportSection();
		ReportCell cell = new ReportCell(text);
		cell.setWidth(report.getPageWidth());
		cell.setFontColor(IOUtil.getRandomColor());
		section.addData(cell);
		return section;
	}

	/**
	 * Converts one color component to a two-digit hex string.
	 */
	private String colorFrangmentToHTML(int value)
	{
		// Pads values under 16 to two digits and limits values over 255 to "ff", so 10 gives "0a"
		// and 200 gives "c8".
		String ret = "";
		if (value == 0)
			return "00";
		if (value < 16)
			ret = "0";
		else
			if (value > 255)
				return "ff";
		return ret + Integer.toHexString(value);

	}

	void formatTable() throws Exception
	{
		report.formatTable();
	}

	/**
	 * Converts a color to an HTML color code.
	 */
	private String colorToHTML(Color c)
	{
		if (c == null)
			return "";

		return "#" + colorFrangmentToHTML(c.getRed()) + colorFrangmentToHTML(c.getGreen()) + colorFrangmentToHTML(c.getBlue());
	}

	private String getWidth(ReportElement elt)
	{
		return getWidth(elt, 0);
	}

	/**
	 * Width string in pixels. A negative width counts as zero, and vertical lines are narrowed by
	 * 0.02 in the element's own units before width is added.
	 */
	private String getWidth(ReportElement elt, double width)
	{
		if (elt.getWidth() < 0)
			return getWidth(0);

		double size = elt.getWidth();
		if ((elt instanceof ReportLine) && ((ReportLine) elt).isVertical())
			size = size - .02;

		if (size < 0)
			size = 0;

		return getWidth(size + width);
	}

	private String getWidth(double size)
	{
		return QbUtil.toPixel(size) + "";
	}

	/**
	 * A negative height returns an empty string, so the HEIGHT attribute is left out. A horizontal
	 * line is measured 0.02 shorter by changing its height briefly and then restoring it.
	 */
	private String getHeight(ReportElement elt)
	{
		if (elt.getHeight() < 0)
			return "";

		int ret = elt.getHeightOfElement();
		if ((elt instanceof ReportLine) && !((ReportLine) elt).isVertical())
		{
			double saveHeight = elt.getHeight();
			elt.setHeight(elt.getHeight() - .02);
			ret = elt.getHeightOfElement();
			elt.setHeight(saveHeight);
		}

		if (ret < 0)
			ret = 0;

		return ret + "";
	}

	private String getWordWrap(ReportElement elt)
	{
		if (elt.isNoWrap())
			return "NOWRAP";

		return "";
	}

	protected String qt(String param, int val)
	{
		return qt(param, val + "");
	}

	/**
	 * Returns an empty string for an empty value, so optional attributes simply disappear;
	 * qt("WIDTH", "120") gives WIDTH="120".
	 */
	protected String qt(String param, String val)
	{
		return (val.equals("")) ? "" : param + "=\"" + val + "\"";
	}

	private String writeImage(ReportImage img) throws Exception
	{
		String src = getImageURL(img);

		StringBuffer b = new StringBuffer();
		b.append("<IMG " + qt("SRC", src) + " " + qt("BORDER", img.getBorder()) + " " + qt("ALIGN", ALIGN[img.getAlign()]) + " " + qt("VALIGN", VALIGN[img.getVAlign()]) + " "
				+ qt("HEIGHT", getHeight(img)) + " " + qt("WIDTH", getWidth(img)) + ">");
		return b.toString();
	}

	/**
	 * Resolves an image source. Database images and embedded bytes are saved as a .tpl file next
	 * to the report and named with ChartObject.getChartName, or uploaded for a URL in dynamic
	 * export. An IOException, or an image with neither, falls back to the image path and then its
	 * URL.
	 */
	private String getImageURL(ReportImage img) throws Exception
	{
		try
		{
			if (img.isDBImage())
			{
				DataInputStream in = new ReadDataFile().getInputStream(img.getRelativePath());
				try
				{
					int len = in.available();
					byte[] buffer = new byte[len];
					in.read(buffer, 0, len);
					String name = null;
					if (!report.isDynamicExport)
					{
						name = imageName + imageCount;
						imageCount++;
						new WriteDataFile().output(buffer, name + ".tpl");
						return ChartObject.getChartName(name, -1);
					}
					else
					{
						return doDynamicImageExport(buffer);
					}
				}
				finally
				{
					in.close();
				}
			}
			else
				if (img.getBytes() != null)
				{
					String name = null;
					if (!report.isDynamicExport)
					{
						name = imageName + imageCount;
						imageCount++;
						new WriteDataFile().output(img.getBytes(), name + ".tpl");
						return ChartObject.getChartName(name, -1);
					}
					else
					{
						return doDynamicImageExport(img.getBytes());
					}

				}
		}
		catch (IOException e)
		{
		}
		if (img.getImagePath() != null)
			return img.getImagePath();
		return img.getImageURL().toString();
	}

	/**
	 * Exports the chart image either to the chart's own saved location, using its URL as the
	 * source, or next to the report file; in dynamic export the bytes are uploaded. An image map
	 * from a .map file, or from the second byte array, is added inline after the IMG tag.
	 */
	private String writeChart(ReportChartObject chart, ReportTable table, ReportCell[] otherCells) throws Exception
	{
		String savePath = null;
		String saveName = null;
		String name = null;
		String src = null;
		byte[][] imageBytes = null;
		if (!report.isDynamicExport)
		{

			String chartPath = chart.getSavedFileLocation();
			String chartURL = chart.getSavedFileURL();
			if (chartPath != null && chartURL != null)
			{
				// The image counter suffix keeps repeated charts, such as one per group, from
				// overwriting each other.
				savePath = chartPath + (imageCount);
				saveName = ChartObject.addExtension(chartURL + "" + (imageCount), chart.getImageType());
			}
			else
			{
				savePath = imageName + (imageCount);
				saveName = ChartObject.getChartName(imageName + "" + (imageCount), chart.getImageType());
			}

			ChartObject.export(savePath, chart.getImageType(), report, table, otherCells, chart, QbUtil.toPixel(chart.getWidth()), QbUtil.toPixel(chart.getHeight()));
			src = saveName;
		}
		else
		{
			imageBytes = ChartObject.export(chart.getImageType(), report, table, otherCells, chart, QbUtil.toPixel(chart.getWidth()), QbUtil.toPixel(chart.getHeight()));
			src = doDynamicImageExport(imageBytes[0]);
		}

		imageCount++;
		StringBuffer b = new StringBuffer();

		b.append("<IMG " + qt("SRC", src) + " " + qt("BORDER", chart.getBorder()) + " ");
		String mapFile = null;
		if (!report.isDynamicExport)
		{
			mapFile = savePath + ".map";
			if (new FileInfo(mapFile).exists())
				b.append(qt("USEMAP", "#" + ChartObject.getChartName(savePath)) + " ");
			else
				mapFile = null;
		}
		else
			if (imageBytes[1] != null)
				b.append(qt("USEMAP", "#CHART") + " ");

		b.append(qt("ALIGN", ALIGN[chart.getAlign()]) + " " + qt("VALIGN", VALIGN[chart.getVAlign()]) + " " + qt("HEIGHT", getHeight(chart)) + " " + qt("WIDTH", getWidth(chart)));
		b.append(">");

		ReadDataFile rdf = null;
		InputStream inputStream = null;

		if (mapFile != null)
		{
			rdf = new ReadDataFile();
			inputStream = rdf.getInputStream(mapFile, true);
		}
		else
			if (imageBytes != null && imageBytes[1] != null)
			{
				inputStream = new ByteArrayInputStream(imageBytes[1]);
			}

		if (inputStream != null)
		{

			try
			{
				// The map is copied line by line without line breaks; a read error simply leaves
				// the map out.
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
				String s = in.readLine();
				while (s != null)
				{
					b.append(s);
					s = in.readLine();
				}
				in.close();
				inputStream.close();
				if (rdf != null)
					rdf.close();
			}
			catch (Exception e)
			{
			}
		}

		b.append("</IMG>");
		return b.toString();
	}

	/**
	 * Opens FONT first and then B and I; closeFont closes them in reverse, I, B, FONT, so the tags
	 * nest properly.
	 */
	private String openFont(ReportElement cell)
	{
		Font f = cell.getRefFont();

		StringBuffer b = new StringBuffer();
		b.append("<FONT " + qt("COLOR", colorToHTML(cell.getFontColor())) + " " + qt("FACE", f.getName()) + " " + qt("SIZE", getFontSize(f)) + ">");
		if (f.isBold())
			b.append("<B>");
		if (f.isItalic())
			b.append("<I>");

		return b.toString();
	}

	private String closeFont(ReportElement cell)
	{
		Font f = cell.getRefFont();

		String ret = "</FONT>";
		if (f.isBold())
			ret = "</B>" + ret;
		if (f.isItalic())
			ret = "</I>" + ret;

		return ret;
	}

	/**
	 * Maps point size to HTML sizes 1-7 in steps of four points: 10 gives 3, 18 gives 5, and 30
	 * gives 7. A size of zero or below also falls through to 7.
	 */
	protected int getFontSize(Font f)
	{
		int fontSize = f.getSize();
		int fontHTMLSize = 3;
		if (fontSize > 0 && fontSize <= 4)
			fontHTMLSize = 1;
		else
			if (fontSize > 4 && fontSize <= 8)
				fontHTMLSize = 2;
			else
				if (fontSize > 8 && fontSize <= 12)
					fontHTMLSize = 3;
				else
					if (fontSize > 12 && fontSize <= 16)
						fontHTMLSize = 4;
					else
						if (fontSize > 16 && fontSize <= 20)
							fontHTMLSize = 5;
						else
							if (fontSize > 20 && fontSize <= 24)
								fontHTMLSize = 6;
							else
								fontHTMLSize = 7;

		return fontHTMLSize;
	}

	/**
	 * Opens an HTML table as wide as the last grid edge, so getXYPositions must have run for this
	 * section or table. A background image takes the place of the background color.
	 */
	protected String openTable(ReportTableElement table)
	{
		String bg = table.getBackground();
		String bkg;
		if (bg.trim().equals(""))
			bkg = qt("BGCOLOR", colorToHTML(table.getBgColor()));
		else
			bkg = qt("BACKGROUND", bg);

		StringBuffer b = new StringBuffer();
		ReportElement elt = getBorderObject(table);
		b.append("\n<TABLE " + bkg + " " + qt("WIDTH", this.xPositions[this.xPositions.length - 1]) + " ");

		if (elt != null)
			b.append(qt("BORDER", elt.getBorder()) + " " + qt("BORDERCOLOR", colorToHTML(elt.getBorderColor())) + " ");

		b.append(qt("CELLPADDING", table.getCellPadding()) + " " + qt("CELLSPACING", table.getCellSpacing()) + " ");
		b.append(">");

		return b.toString();
	}

	/**
	 * Returns the element whose border settings become the table's BORDER attributes; subclasses
	 * can supply a different one.
	 */
	protected ReportElement getBorderObject(ReportTableElement table)
	{
		return table.getHTMLTableBorderObject();
	}

	protected String closeTable()
	{
		return "</TABLE>";
	}

	protected String openTableRow()
	{
		return "<TR>";
	}

	protected String closeTableRow()
	{
		return "</TR>";
	}

	protected String openTableData(ReportElement elt, double size)
	{
		return openTableData(elt, size, -1);
	}

	protected String openTableData(ReportElement elt, double size, int width)
	{
		return openTableData(elt, size, width, 0);
	}

	/**
	 * Opens a TD. COLSPAN is added only for a positive width and ROWSPAN only for a span over 1.
	 * Subreport and rich-text cells have their alignment set to LEFT on the element itself.
	 */
	protected String openTableData(ReportElement elt, double size, int width, int rowspan)
	{
		StringBuffer b = new StringBuffer();
		b.append("<TD ");
		if (width > 0)
			b.append(qt("COLSPAN", width) + " ");
		if (rowspan > 1)
			b.append(qt("ROWSPAN", rowspan) + " ");
		if (elt instanceof ReportRTFObject || elt instanceof SubReportObject)
			elt.setAlign((short) 1);
		b.append(qt("ALIGN", ALIGN[elt.getAlign()]) + " " + qt("VALIGN", VALIGN[elt.getVAlign()]) + " " + qt("BGCOLOR", colorToHTML(elt.getBgColor())) + " " + getWordWrap(elt));

		b.append(">");

		return b.toString();
	}

	protected String closeTableData()
	{
		return "</TD>";
	}

	protected String writeTableData(ReportElement elt, double size, ReportTable table, ReportCell[] otherCells) throws Exception
	{
		return writeTableData(elt, size, table, otherCells, 0);
	}

	protected String writeTableData(ReportElement elt, double size, ReportTable table, ReportCell[] otherCells, int realRow) throws Exception
	{
		return writeTableData(elt, size, table, otherCells, realRow, 0);
	}

	protected String writeTableData(ReportElement elt, double size, ReportTable table, ReportCell[] otherCells, int realRow, int width) throws Exception
	{
		return writeTableData(elt, size, table, otherCells, realRow, width, 0);
	}

	/**
	 * Grids and vertical lines produce no output. A horizontal line's width is held to at most
	 * 1000 before it is used for the spacer image and the column span.
	 */
	protected String writeTableData(ReportElement elt, double size, ReportTable table, ReportCell[] otherCells, int realRow, int width, int height) throws Exception
	{
		if (elt instanceof ReportGrid)
			return "";

		if ((elt instanceof ReportLine) && ((ReportLine) elt).isVertical())
			return "";

		// horizontal lines are at most 1000 wide
		if ((elt instanceof ReportLine) && !((ReportLine) elt).isVertical())
			width = width > 1000 ? 1000 : width;

		String data = openTableData(elt, size, width, height);
		return data + writeTableDataElement(elt, table, otherCells, realRow, width) + closeTableData();
	}

	protected String writeTableDataElement(ReportElement cell, ReportTable table, ReportCell[] otherCells, int realRow) throws Exception
	{
		return writeTableDataElement(cell, table, otherCells, realRow, 1);
	}

	/**
	 * Produces a cell's inner HTML wrapped in its anchor. Hidden cells and subreports give nothing
	 * here, because subreports are written by their own exporter. A horizontal line becomes a
	 * stretched blank.gif two pixels shorter than the element, and text gets its font tags.
	 */
	protected String writeTableDataElement(ReportElement cell, ReportTable table, ReportCell[] otherCells, int realRow, int width) throws Exception
	{
		if (!isVisible(cell) || !cell.isVisible())
			return "";
		if (cell instanceof SubReportObject)
			return "";
		String data = openAnchor(cell, table, realRow);

		if (cell instanceof ReportChartObject && imageName != null)
			data += writeChart((ReportChartObject) cell, table, otherCells);
		else
			if (cell instanceof ReportImage)
			{
				if (cell instanceof ReportLine)
				{
					if (!((ReportLine) cell).isVertical())
						data += "<IMG SRC=\"blank.gif\" WIDTH=\"" + width + "\" HEIGHT=\"" + (cell.getHeightOfElement() - 2) + "\">";
				}
				else
					if (!(cell instanceof ReportGrid))
						data += writeImage((ReportImage) cell);
			}
			else
			{
				data += openFont(cell) + getText(cell) + closeFont(cell);
			}

		data += closeAnchor(cell);

		return data;
	}

	/**
	 * Extra visibility check that subclasses may override; here every cell passes.
	 */
	protected boolean isVisible(ReportElement cell)
	{
		return true;
	}

	/**
	 * Builds the opening anchor. A drill-down cell links to the drill-down servlet with the child
	 * report's file name or uploaded KEY, plus PARAMi values read from the mapped columns of the
	 * innermost sub-table at realRow. Any failure, such as no matching child or a null value,
	 * gives no anchor. Other cells get a link, hint and bookmark as set.
	 */
	private String openAnchor(ReportElement cell, ReportTable table, int realRow)
	{
		if (cell.getDrillDownName() != null)
		{
			try
			{
				DrillDownNode actualNode = null;
				DrillDownNode node = report.currentNode;
				for (int i = 0; i < node.getChildCount(); i++)
				{
					if (cell.getDrillDownName().equals(node.getChildAt(i).getName()))
					{
						actualNode = node.getChildAt(i);
						// Setting i to the child count ends the search at the first child whose
						// name matches.
						i = node.getChildCount();
					}
				}
				int[] condition = actualNode.getColumnMapping();

				ReportTable currentTable = table;
				// Drill-down values come from the detail table of the first group when the table
				// is grouped.
				while (currentTable instanceof ReportTreeTable)
					currentTable = ((ReportTreeTable) currentTable).getSubTable(0);

				String extraParameters = "";
				for (int i = 0; i < condition.length; i++)
				{
					Object o = currentTable.getColumn(condition[i]).getDrillDownData(realRow);

					if (o == null)
					{
						throw new Exception("No data available for drill-down.");
					}

					extraParameters += "&PARAM" + i + "=" + URLEncoder.encode(DataType.write(o));
				}

				ServerMessage.getApplet();
				String servletDirectory = getServletDirectory();

				String urlBase = "http://" + this.report.serverName + ":" + this.report.servletRunnerPort + servletDirectory;
				urlBase += report.isForDeploy() ? "DrillDownReportServletDeployed?" : "DrillDownReportServlet?";

				String url;
				if (!ddBytesSentToServlet)
					url = urlBase + "FILENAME=" + URLEncoder.encode(actualNode.getFileName());
				else
					url = urlBase + "KEY=" + URLEncoder.encode(actualNode.getFileName());

				url += "&FORMAT=" + 0 + extraParameters;

				if (actualNode.getChartPath() != null)
					url += "&CHARTPATH=" + URLEncoder.encode(actualNode.getChartPath());
				if (actualNode.getImagePath() != null)
					url += "&IMAGEPATH=" + URLEncoder.encode(actualNode.getImagePath());
				if (actualNode.getDrillDownPath() != null)
					url += "&DRILLDOWNPATH=" + URLEncoder.encode(actualNode.getDrillDownPath());
				if (actualNode.getSubReportPath() != null)
					url += "&SUBREPORTPATH=" + URLEncoder.encode(actualNode.getSubReportPath());

				return "<A href=\"" + url + "\" " + "title=\"" + ((Object) actualNode.getUserObject()) + "\" " + "alt=\"" + (actualNode.getUserObject()) + "\">";
			}
			catch (Exception e)
			{
				return "";
			}
		}
		else
			if (cell.getLink().equals("") && cell.getHint().equals(""))
			{
				if (cell.getBookmark() != null)
					return "<A NAME=\"" + cell.getBookmark() + "\">";
				return "";
			}
			else
			{
				String name = "";
				if (cell.getBookmark() != null)
					name = "NAME =\"" + cell.getBookmark() + "\" ";

				// Links within the page ("#...") get no target attribute.
				if (cell.getLink().startsWith("#"))
					return "<A " + name + "href=\"" + cell.getLink() + "\" " + "title=\"" + cell.getHint() + "\" " + "alt=\"" + cell.getHint() + "\">";
				else
					if (!cell.getLink().equals(""))
						return "<A " + name + "target=\"" + cell.getTarget() + "\" " + "href=\"" + cell.getLink() + "\" " + "title=\"" + cell.getHint() + "\" " + "alt=\"" + cell.getHint()
								+ "\">";
					else
						return "<A " + name + "title=\"" + cell.getHint() + "\" " + "alt=\"" + cell.getHint() + "\">";
			}
	}

	private String closeAnchor(ReportElement cell)
	{
		if (cell.getDrillDownName() != null || !cell.getLink().equals("") || !cell.getHint().equals("") || cell.getBookmark() != null)
			return "</A>";
		return "";
	}

	protected double getSpace(ReportElement[] cells, int i)
	{
		return getSpace(cells, i, true);
	}

	/**
	 * Gap between cell i's right edge and the next cell's left edge, or 0 for the last cell. For
	 * the first cell with trimFirst, its own left offset is added. Example: x 10 and width 50,
	 * next at 80, gives 20, or 30 as the first cell.
	 */
	protected double getSpace(ReportElement[] cells, int i, boolean trimFirst)
	{
		double start = ((i < 0) ? 0 : (cells[i].getX() + cells[i].getWidth()));

		double ret = cells.length > i + 1 ? (cells[i + 1].getX() - start) : 0;

		if (i == 0 && trimFirst)
			ret += cells[i].getX();

		return ret;
	}

	protected double trimTable(ReportElement[] cells)
	{
		return trimTable(cells, cells.length - 1, true);
	}

	protected double trimTable(ReportElement[] cells, boolean trimFirst)
	{
		return trimTable(cells, cells.length - 1, trimFirst);
	}

	protected double trimTable(ReportElement[] cells, int ind)
	{
		return trimTable(cells, ind, true);
	}

	/**
	 * How far cell ind's right edge passes the usable page width, negative when it fits; without
	 * trimFirst the first cell's left offset is subtracted. Example: right edge 820 on a width of
	 * 800 gives 20.
	 */
	protected double trimTable(ReportElement[] cells, int ind, boolean trimFirst)
	{
		if (cells != null && cells.length > 0)
		{
			double overflow = cells[ind].getX() + cells[ind].getWidth() - report.getActualPageWidth();
			if (!trimFirst)
				overflow -= cells[0].getX();

			return overflow;
		}

		return 0;
	}

	/**
	 * Turns cell text into HTML. Blank text becomes &nbsp; so the cell keeps its height. Double
	 * spaces become " &nbsp;" only before the first "<" so markup is left alone. Both a literal
	 * backslash-n and a real newline become <BR>, and a report string customizer, if set, runs
	 * last.
	 */
	private String getText(ReportElement cell)
	{
		if (cell.getText().trim().equals(""))
			return "&nbsp;";

		String s = cell.getText();
		int index = s.indexOf("<");
		if (index != -1)
		{
			String s1 = s.substring(0, index);
			String s2 = s.substring(index);
			s1 = QbUtil.replace(s1, "  ", " &nbsp;");
			s = s1 + s2;
		}
		else
			s = QbUtil.replace(s, "  ", " &nbsp;");

		s = QbUtil.replace(s, "\\n", "<BR>");
		s = QbUtil.replace(s, "\n", "<BR>");

		if (this.report.getStringCustomizer() != null)
			s = this.report.getStringCustomizer().encodeString(s);

		return s;
	}

	/**
	 * Writes a section and its direct subsections without running section scripts; only one level
	 * of subsections is visited.
	 */
	protected void writeSection(ReportSection parent, ReportTable table, Vector embeddedReports, Vector extraElements) throws Exception
	{
		writeSectionHelper(parent, table, embeddedReports, extraElements);
		for (int i = 0; i < parent.getSectionCount(); i++)
		{
			ReportSection section = parent.getSection(i);
			section.setRepeatOnEveryPage(parent.isRepeatOnEveryPage());
			writeSectionHelper(section, table, embeddedReports, extraElements);
		}
	}

	/**
	 * Same layout as the three-argument helper, except that it only sets the numbering flag
	 * without recording the section's key, and it always checks that the section fits before
	 * writing.
	 */
	protected void writeSectionHelper(ReportSection parent, ReportTable table, Vector embeddedReports, Vector extraElements) throws Exception
	{
		// skip missing or invisible sections
		if (parent == null || !parent.isVisible())
			return;

		if (parent.isResetPageNumber())
			this.resetPageNumber = true;

		// section set as printed on new page.
		// do pagebreaks if not at a page's start location
		if (!isWriteRepeatSection && printOnNewPage(parent))
			pageBreak(parent);

		// check if section has any elements
		// skip to next section if it has none
		if (hasNoData(parent))
			return;

		ReportSection section = getFormattedSection(parent, table);
		pageBreak(section.getHeightOfElement(), parent);

		getXYPositions(section, table);
		int maxHeight = elementYPos + section.getHeightOfElement();

		Vector rowGroups = getCellForHTML(section);
		Vector subReports = new Vector();

		// export section table tag
		out.write(openTable(section));

		int columnWraps = columnWrapCount;
		boolean savedColumnWrapping = doColumnWrap;

		// resets column wrapping if this is the header or footer
		if (parent == report.getPageHeader() || parent == report.getPageFooter())
		{
			columnWraps = 0;
			doColumnWrap = false;
		}

		// section cells group
		for (int column = 0; column <= columnWraps; column++)
		{
			double offset = column * columnWrapWidth;
			if (column > 0 && !checkTotalPageNumber && !checkFitGroupOnPage)
				out.write("\n</TD><TD>\n");

			Vector otherCells = getSectionCells(parent);
			int otherCellsLen = 0;
			if (otherCells != null)
				otherCellsLen = otherCells.size();

			int rowCount = 0;
			for (int i = 0; i < rowGroups.size(); i++)
			{
				ReportCell[] cellsPerRow = (ReportCell[]) rowGroups.elementAt(i);

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
					out.write("\n" + openTableRow() + "\n");

				int closeCol = 0;
				for (int j = 0; j < cellsPerRow.length; j++)
				{
					if (this.skipCell(cellsPerRow[j]))
						continue;

					ReportElement printCell = table.formatCell(cellsPerRow[j], getPageNumber(), 1, getTotalPageNumber(), 1, report);
					if ((printCell instanceof SubReportObject || printCell instanceof ReportRTFObject) && (section.isRepeatOnEveryPage() || parent == report.getPageHeader() || parent == report
							.getPageFooter()))
						printCell.setResizeToFitContent(false);

					boolean mergeInX = false;
					int startIndex = getHTMLColumnIndex(printCell.getXPos());
					int lastIndex = getHTMLColumnIndex(printCell.getXPos() + printCell.getWidthOfElement());
					int columnYIndex = getHTMLRowIndex(printCell.getYPos());
					int rowSpansPerColumn = getHTMLRowSpan(printCell.getYPos(), getHeightOfElement(printCell, table));

					for (int tc = startIndex; tc < lastIndex; tc++)
						this.rowSpans[tc] = rowSpansPerColumn;
					rowCount = writeEmptyRows(columnYIndex, rowCount);
					writeEmptyCols(startIndex, closeCol);
					int width = this.xPositions[lastIndex] - this.xPositions[startIndex];

					if ((printCell instanceof SubReportObject) || (printCell instanceof ReportRTFObject))
					{
						if (!checkTotalPageNumber && !checkFitGroupOnPage || printCell.isResizeToFitContent())
						{
							out.write(openTableData(printCell, 0, width, rowSpansPerColumn));

							HTMLSubReport report = null;
							if (printCell instanceof SubReportObject)
								report = writeSubReport((SubReportObject) printCell, table);
							else if (printCell instanceof ReportRTFObject)
								report = writeRTFObject((ReportRTFObject) printCell, table);

							if (report != null && report.isFinished())
							{
								if (report.elementYPos > maxHeight && printCell.isResizeToFitContent())
									maxHeight = report.elementYPos;
							}
							else
								if (report != null)
								{
									// close the table of the unfinished subreport
									if (printCell instanceof SubReportObject)
										out.write("\n</TABLE>");

									subReports.insertElementAt(report, 0);
								}

							out.write("\n</TD>\n");
						}
					}
					else
					{
						if (!checkTotalPageNumber && !checkFitGroupOnPage)
							out.write(writeTableData(printCell, getSpace(cellsPerRow, j), table, section.getData(), 0, width, rowSpansPerColumn) + "\n");
					}

					closeCol = lastIndex;
					if (j == cellsPerRow.length - 1)
						writeRemainingEmptyCols(closeCol);
				}

				if (otherCells != null)
				{
					ReportCell[] allCells = new ReportCell[otherCells.size()];
					for (int c = 0; c < otherCells.size(); c++)
						allCells[c] = (ReportCell) otherCells.elementAt(c);
					for (int c = 0; c < otherCells.size(); c++)
					{
						if (!checkTotalPageNumber && !checkFitGroupOnPage)
						{
							ReportCell cell = (ReportCell) otherCells.elementAt(c);
							out.write(writeTableData(table.formatCell(cell, report), getSpace(allCells, c), table, allCells) + "\n");
						}
					}
				}
				otherCells = null;

				if (!checkTotalPageNumber && !checkFitGroupOnPage)
				{
					out.write(closeTableRow());
					rowCount++;

					if (i == rowGroups.size() - 1)
					{
						int elt = 0;
						writeRemainingEmptyRows(rowCount);
					}
				}
			}
		}

		this.doColumnWrap = savedColumnWrapping;

		// close html table
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
			out.write("\n</TABLE>\n");

		if (subReports.size() > 0)
			elementYPos = writeRemainingSubReports(subReports, parent, table);
		else
		{
			elementYPos += section.getHeightOfElement();
			if (maxHeight > elementYPos)
				elementYPos = maxHeight;
		}
	}

	/**
	 * Runs a subreport for this cell. It returns null, so nothing is written, when the security
	 * level hides it or when loading fails. It loads or reloads the subreport with the parent's
	 * parameters, starts its exporter on a new thread and waits on LOCK until the exporter hands
	 * control back, then takes over its image and barcode counters.
	 */
	protected HTMLSubReport writeSubReport(SubReportObject subReportObject, ReportTable table)
	{
		try
		{
			ReportElement selectedElement = subReportObject.getSecurityLevel(report.getPreviewSecurityLevel());
			if (selectedElement != null && !selectedElement.isVisible())
				return null;

			LoadReport loadReport = new LoadReport();
			Report subReport = null;
			if (subReportObject.hasUsableReport())
				subReport = subReportObject.reloadReportWithParameters(subReportObject.getSubReport().getReportInfo(), report, table);
			else
				subReport = subReportObject.loadReport(report, table);
			int totalSubReportHeight = -1;
			// A fixed-size subreport gets an absolute bottom limit on the page; -1 lets it grow.
			if (!subReportObject.isResizeToFitContent())
				totalSubReportHeight = subReportObject.getHeightOfElement() + elementYPos + subReportObject.getYPos();

			subReport.setExportToMultiPages(this.report.isExportToMultiPages());
			subReport.setDynamicExport(this.report.isDynamicExport, this.report.serverName, this.report.servletRunnerPort);
			HTMLSubReport expSubReport = new HTMLSubReport(subReport, elementYPos + subReportObject.getYPos(), subReportObject.getWidthOfElement(), totalSubReportHeight, this);
			expSubReport.setSubReportObject(subReportObject);
			synchronized (expSubReport.LOCK)
			{
				new Thread(expSubReport).start();

				try
				{
					expSubReport.LOCK.wait();
				}
				catch (Exception e)
				{
				}
			}
			imageCount = expSubReport.imageCount;
			barcodeCount = HTMLSubReport.barcodeCount;
			return expSubReport;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Splits rich text into lines at the column width in pixels and writes them through an
	 * HTMLRTFObject exporter, using the same thread handshake as a subreport.
	 */
	protected HTMLSubReport writeRTFObject(ReportRTFObject rtfObject, ReportTable table)
	{
		try
		{
			ReportElement selectedElement = rtfObject.getSecurityLevel(report.getPreviewSecurityLevel());
			if (selectedElement != null && !selectedElement.isVisible())
				return null;

			Vector richTextDataList = ReportGraphics.breakRichText(rtfObject, report, table, QbUtil.toPixel(rtfObject.getColumnWidth()), IOUtil.getOffScreenGraphics(), true);
			int totalRTFObjectHeight = -1;
			if (!rtfObject.isResizeToFitContent())
				totalRTFObjectHeight = rtfObject.getHeightOfElement() + elementYPos + rtfObject.getYPos();
			HTMLSubReport expRTFObject = new HTMLRTFObject(rtfObject, richTextDataList, elementYPos + rtfObject.getYPos(), rtfObject.getWidthOfElement(), totalRTFObjectHeight, this);
			expRTFObject.setBgColor(rtfObject.getBgColor());
			synchronized (expRTFObject.LOCK)
			{
				new Thread(expRTFObject).start();

				try
				{
					expRTFObject.LOCK.wait();
				}
				catch (Exception e)
				{
				}
			}
			imageCount = expRTFObject.imageCount;
			barcodeCount = HTMLSubReport.barcodeCount;
			return expRTFObject;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Writes a section nested inside a table cell. Each row group becomes its own one-row table,
	 * and only cells lying wholly inside the section's bounds are written. The HTML is built in a
	 * buffer and written in one call; errors are printed and the section is left out.
	 */
	protected void writeMasterSection(ReportSection section, ReportTable table)
	{
		if (section == null || !section.isVisible() || hasNoData(section))
			return;

		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.write("\n" + openTable(section));
			pw.write("\n" + openTableRow() + "<TD>\n");

			Vector rowGroups = section.getCellForHTML();
			for (int i = 0; i < rowGroups.size(); i++)
			{
				ReportCell[] cellsPerRow = (ReportCell[]) rowGroups.elementAt(i);

				String s = "";
				boolean hasData = false;
				if (!checkTotalPageNumber && !checkFitGroupOnPage)
					s += "\n<TABLE><TR>\n";
				for (int j = 0; j < cellsPerRow.length; j++)
				{
					if (!checkTotalPageNumber && !checkFitGroupOnPage && cellsPerRow[j].getYPos() + cellsPerRow[j].getHeightOfElement() <= section.getHeightOfElement() && cellsPerRow[j].getXPos()
							+ cellsPerRow[j].getWidthOfElement() <= section.getWidthOfElement())
					{
						s += (writeTableData(table.formatCell(cellsPerRow[j], report), getSpace(cellsPerRow, j), table, section.getData()) + "\n");
						hasData = true;
					}
				}
				if (!checkTotalPageNumber && !checkFitGroupOnPage && hasData)
					pw.write(s + "\n</TR></TABLE>\n");
			}

			pw.write("\n</TD></TR></TABLE>");
			pw.flush();
			pw.close();

			out.write(sw.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Page number shown to the report: the physical page, or once numbering has been reset, the
	 * page within its section from pageLookup. Pages without an entry fall back to the physical
	 * number.
	 */
	protected int getPageNumber()
	{
		if (!this.resetPageNumber)
			return currentPageNumber;
		else
			if (this.pageLookup != null && this.pageLookup.containsKey(new Integer(currentPageNumber)))
			{
				int[] values = (int[]) this.pageLookup.get(new Integer(currentPageNumber));
				if (values != null && values.length == 2)
					return values[0];
				else
					return currentPageNumber;
			}
			else
				return currentPageNumber;
	}

	/**
	 * Page total shown to the report: totalPageNumber until numbering is reset, then the section's
	 * total from pageLookup. Without an entry it returns the current physical page number rather
	 * than totalPageNumber.
	 */
	protected int getTotalPageNumber()
	{
		if (!this.resetPageNumber)
			return totalPageNumber;
		else
			if (this.pageLookup != null && this.pageLookup.containsKey(new Integer(currentPageNumber)))
			{
				int[] values = (int[]) this.pageLookup.get(new Integer(currentPageNumber));
				if (values != null && values.length == 2)
					return values[1];
				else
					return currentPageNumber;
			}
			else
				return currentPageNumber;
	}

	/**
	 * Removes the extension only when the last dot comes after the last slash, so "out/r.html"
	 * gives "out/r" while "dir.v2/report" and ".hidden" stay as they are.
	 */
	protected static String getPrefixFileName(String name)
	{
		int index = name.replace('\\', '/').lastIndexOf('/');
		int pIndex = name.lastIndexOf(".");
		if (pIndex > 0 && pIndex > index)
			return name.substring(0, pIndex);
		else
			return name;
	}

	/**
	 * Name of page N, built as prefix_N with the type's extension.
	 */
	protected static String getFileName(String prefix, int pageNumber, int type)
	{
		return Report.getFullName(prefix + "_" + pageNumber, type);
	}

	/**
	 * Keeps only the part after the last slash, with backslashes counted as slashes, so page links
	 * work from any folder. "C:\out\r_2.html" gives "r_2.html"; a name with no slash past the
	 * first character goes through QbUtil.convertToHTMLFileName.
	 */
	protected String getRelativeFileName(String s)
	{
		if (s == null)
			return s;

		s = s.replace('\\', '/');
		int index = s.lastIndexOf("/");
		if (index > 0)
			return s.substring(index + 1);

		return QbUtil.convertToHTMLFileName(s);
	}

	/**
	 * Finishes a page: it closes an open data table and writes the page footer, links, watermark
	 * and tail. In a writing pass it saves the buffered page as prefix_N, or prefix_FIRST for page
	 * 1, unless a single page is being exported, in which case the buffer is dropped. It then
	 * closes the writer.
	 */
	private void closeCurrentFileOutput() throws Exception
	{
		if (currentTable != null)
			out.write("\n</TABLE>");

		writeSection(report.getPageFooter(), this.fTable, false);
		writeLinks(false);
		writeWaterMark(contactText);
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			writeTailTag();
			if (out instanceof StringWriter && !exportSpecificPage)
			{
				String output = out.toString();
				try
				{
					String name = getFileName(prefix, this.currentPageNumber, IExportConstants.HTML);
					if (this.currentPageNumber <= 1)
						name = Report.getFullName(prefix + "_FIRST", IExportConstants.HTML);

					new WriteDataFile().output(output.getBytes(), name);
				}
				catch (Exception e)
				{
					out.close();
					throw e;
				}
			}
			out.flush();
			out.close();
		}
	}

	/**
	 * Opens the next page. The writer is the caller's stream when this is the page being exported,
	 * and a fresh buffer otherwise. The cursor goes back to 0 before the page header is written,
	 * so the header's height counts against the new page.
	 */
	private void startNewFileOutput() throws Exception
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			if (exportSpecificPage && currentPageNumber == exportPage)
				out = new PrintWriter(outStream, true);
			else
				out = new StringWriter();
		}

		writeHeadTag();
		writeWaterMark(evalText);
		elementYPos = 0;
		writeLinks(true);
		writeSection(report.getPageHeader(), hTable);
	}

	/**
	 * Writes the doctype, title and BODY tag only for multi-page export or when head tags are
	 * enabled. The title falls back to the report name and the background to white, with a
	 * background image added when it has a size.
	 */
	protected void writeHeadTag() throws IOException
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage && (report.isExportToMultiPages() || report.isHeadTagIncluded()))
		{
			out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
			out.write("<HTML>\n");
			out.write("<HEAD><TITLE>" + (report.getHTMLTitle() == null ? report.getName() : report.getHTMLTitle()) + "</TITLE></HEAD>\n");
			String bgColor = "#ffffff";
			if (report.getBackgroundColor() != null)
				bgColor = colorToHTML(report.getBackgroundColor());

			String bgImage = "";
			if (report.getBackgroundImage() != null && report.getBackgroundImage().getWidth() != 0 && report.getBackgroundImage().getHeight() != 0)
			{
				try
				{
					bgImage = " BACKGROUND=\"" + getImageURL(report.getBackgroundImage()) + "\" ";
				}
				catch (Exception e)
				{
				}
			}
			out.write("<BODY BGCOLOR=\"" + bgColor + "\"" + bgImage + ">\n");
		}
	}

	protected void writeTailTag() throws IOException
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage && (report.isExportToMultiPages() || report.isHeadTagIncluded()))
			out.write("\n</BODY></HTML>\n");
	}

	/**
	 * Writes navigation for multi-page export. The built-in bar appears only at the top, and not
	 * when a single page is exported. Page 1 is the original file, the last page is _LAST, and
	 * others are prefix_N. With 5 pages, page 2 links PREV to the original and NEXT to prefix_3,
	 * and page 4 links NEXT to _LAST. A links provider replaces the bar and is called at both the
	 * top and the bottom.
	 */
	public void writeLinks(boolean isOnHeader) throws IOException
	{
		if (report.isExportToMultiPages() && !checkTotalPageNumber && !checkFitGroupOnPage)
		{
			if (report.getHTMLLinksProvider() == null && isOnHeader && !exportSpecificPage)
			{
				out.write("<CENTER>");
				out.write("<a href=\"" + getRelativeFileName(originalFileName) + "\">FIRST</a> |\n");
				String prev = null, next = null;
				if (currentPageNumber > 2)
					prev = getRelativeFileName(getFileName(prefix, this.currentPageNumber - 1, IExportConstants.HTML));
				else
					if (currentPageNumber == 2)
						prev = getRelativeFileName(this.originalFileName);

				if (currentPageNumber < totalPageNumber - 1)
					next = getRelativeFileName(getFileName(prefix, this.currentPageNumber + 1, IExportConstants.HTML));
				else
					if (currentPageNumber == (totalPageNumber - 1))
						next = getRelativeFileName(lastFileName);

				if (prev != null)
					out.write("<a href=\"" + prev + "\">PREV</a> |\n");
				else
					out.write("PREV |\n");

				if (next != null)
					out.write("<a href=\"" + next + "\">NEXT</a> |\n");
				else
					out.write("NEXT |\n");

				if (totalPageNumber == 1)
					out.write(" <a href=\"" + getRelativeFileName(originalFileName) + "\">LAST</a>\n");
				else
					out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">LAST</a>\n");

				out.write("<br>Page " + currentPageNumber + " of " + totalPageNumber + "\n");

				out.write("</CENTER>\n");
			}
			else
				if (report.getHTMLLinksProvider() != null)
				{
					HTMLBlock htmlb = report.getHTMLLinksProvider().getLinksForHTML(currentPageNumber, totalPageNumber, getRelativeFileName(prefix), true);
					if (htmlb.getText() != null)
						out.write(htmlb.getText());
				}
		}
	}

	/**
	 * Check if the section contains any data or not
	 */
	protected boolean hasNoData(ReportSection section)
	{
		return section == null || section.hasNoDrawableData();
	}

	/**
	 * Continues subreports that did not finish: each loop turn breaks the page, opens one row
	 * holding a cell per remaining subreport, and lets each write one more page. Finished ones are
	 * removed. The lowest bottom among those finishing on the last page becomes the new cursor.
	 */
	private int writeRemainingSubReports(Vector subReports, ReportSection parent, ReportTable table) throws Exception
	{
		int maxHeight = 0;
		while (subReports != null && subReports.size() > 0)
		{
			// Moves the cursor down by one so that a cursor lying exactly at the page header
			// height still counts as past it, and pageBreak does break.
			elementYPos++;
			maxHeight = 0;
			pageBreak(parent);

			getXYPositions(parent, table);
			out.write(openTable(parent));
			out.write("\n<TR>\n");
			int lastColumn = 0;
			// Walking backwards visits the subreports in the order they were queued and lets
			// finished ones be removed without skipping others.
			for (int i = subReports.size() - 1; i >= 0; i--)
			{
				HTMLSubReport subReport = (HTMLSubReport) subReports.elementAt(i);
				ReportCell cell = null;
				if (subReport instanceof HTMLRTFObject)
					cell = ((HTMLRTFObject) subReport).rtfObject;
				else
					cell = subReport.getSubReportObject();
				// write subreport columns
				int closeCol = 0;
				int colSpan = 0;
				int tmpClose = 0;
				int reportStartIndex = getHTMLColumnIndex(cell.getXPos());
				int reportEndIndex = getHTMLColumnIndex(cell.getXPos() + cell.getWidthOfElement());
				int reportWidth = this.xPositions[reportEndIndex] - this.xPositions[reportStartIndex];
				writeEmptyCols(reportStartIndex, lastColumn);
				out.write(openTableData(cell, 0, reportWidth, 1));
				writeOnePageOfSubReport(subReport);
				if (subReport.isFinished())
				{
					if (subReport.elementYPos > maxHeight)
						maxHeight = subReport.elementYPos;

					subReports.removeElementAt(i);
				}
				else
					if ((subReport instanceof HTMLRTFObject) == false)
						out.write("\n</TABLE>");
				out.write("\n</TD>");
				lastColumn = reportEndIndex;
			}
			writeRemainingEmptyCols(lastColumn);
			out.write("</TR></TABLE>");
		}
		return maxHeight;
	}

	/**
	 * Hands control to a subreport thread for one page. It passes the cursor, writer and counters,
	 * wakes the thread with notify, waits until the thread signals back, and then takes back the
	 * counters. While a group fit is being tried, the subreport keeps its own writer.
	 */
	private void writeOnePageOfSubReport(HTMLSubReport subReport)
	{
		subReport.elementYPos = elementYPos;
		if (!checkFitGroupOnPage)
			subReport.out = out;
		subReport.imageCount = imageCount;
		HTMLSubReport.barcodeCount = barcodeCount;

		synchronized (subReport.LOCK)
		{
			try
			{
				subReport.LOCK.notify();
			}
			catch (Exception e)
			{
			}

			try
			{
				subReport.LOCK.wait();
			}
			catch (Exception e)
			{
			}
		}
		imageCount = subReport.imageCount;
		barcodeCount = HTMLSubReport.barcodeCount;
	}

	/**
	 * Works out the alternating background per column. The first call only stores the row's
	 * values. After that, a column whose source columns change value flips its band, and the band
	 * is stored on that row. A change means null to non-null, or a different value that is not "".
	 * Example: values A, A, B, B give bands off, off, on, on.
	 */
	protected void calculateDualColor(ReportTable table, int row)
	{
		if (!this.calculated)
		{
			if (previousRowValue == null)
			{
				previousRowValue = new Object[table.getColumnCount()];
				previousRowIsBGColor2 = new boolean[table.getColumnCount()];
				for (int c = 0; c < table.getColumnCount(); c++)
				{
					previousRowValue[c] = table.getColumn(c).getData(row);
					previousRowIsBGColor2[c] = false; // previous row is default color
				}
			}
			else
			{
				for (int c = 0; c < table.getColumnCount(); c++)
				{
					int[] dualColorColInfoIndex = table.getColumn(c).getDualColorColInfoIndex();
					if (dualColorColInfoIndex != null)
					{
						boolean changed = false;
						for (int i = 0; i < dualColorColInfoIndex.length; i++)
						{
							if ((previousRowValue[dualColorColInfoIndex[i]] == null && table.getColumn(dualColorColInfoIndex[i]).getData(row) != null)
									|| (previousRowValue[dualColorColInfoIndex[i]] != null
											&& !previousRowValue[dualColorColInfoIndex[i]].equals(table.getColumn(dualColorColInfoIndex[i]).getData(row))
											&& !(new String("")).equals(table.getColumn(dualColorColInfoIndex[i]).getData(row))))
							{
								changed = true;
								break;
							}
						}
						if (changed) // flip current row
							previousRowIsBGColor2[c] = !previousRowIsBGColor2[c];

						table.getColumn(c).setIsBGColor2(row, previousRowIsBGColor2[c]);
					}
				}
			}
			for (int i = 0; i < table.getColumnCount(); i++)
				previousRowValue[i] = table.getColumn(i).getData(row);
		}
	}

	/**
	 * Rebuilds the grid for a section or table from all left, right, top and bottom edges, adds
	 * the element's full height as the last row edge if it is missing, merges close edges, and
	 * resets every row span to 1. For tables, one-time elements add no row edges, so a tall image
	 * does not split the row grid.
	 */
	protected void getXYPositions(ReportTableElement section, ReportTable table)
	{
		Vector xPos = new Vector();
		Vector yPos = new Vector();
		xPos.addElement(new Integer(0));
		yPos.addElement(new Integer(0));

		if (section instanceof ReportSection)
		{
			this.getXPos((ReportSection) section, xPos);
			this.getYPos((ReportSection) section, yPos, table);
		}
		else
			if (section instanceof ReportTable)
			{
				this.getXPos((ReportTable) section, xPos);
				this.getYPos((ReportTable) section, yPos);
			}

		if (((Integer) yPos.lastElement()).intValue() < section.getHeightOfElement())
			yPos.addElement(new Integer(section.getHeightOfElement()));

		Vector xGroups = groupPositions(xPos, true);
		Vector yGroups = groupPositions(yPos, false);

		xPositions = new int[xGroups.size()];
		yPositions = new int[yGroups.size()];
		rowSpans = new int[xGroups.size()];

		for (int i = 0; i < xGroups.size(); i++)
		{
			xPositions[i] = ((Integer) xGroups.elementAt(i)).intValue();
			rowSpans[i] = 1;
		}
		for (int i = 0; i < yGroups.size(); i++)
		{
			yPositions[i] = ((Integer) yGroups.elementAt(i)).intValue();
		}
	}

	/**
	 * Fills whole empty rows until the row index of the next cell is reached. Columns still under
	 * a row span from above are skipped and counted down. The row the caller opened is closed, and
	 * a new row is opened for the cell that follows; the updated row count is returned.
	 */
	protected int writeEmptyRows(int rowIndex, int rowCount) throws Exception
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{

			boolean hasRows = false;
			for (; rowIndex > rowCount; rowCount++)
			{
				if (hasRows)
				{
					out.write("\n<TR>\n");
				}

				for (int i = 0; i < this.xPositions.length - 1; i++)
				{
					if (this.rowSpans[i] > 1)
					{
						this.rowSpans[i]--;
					}
					else
					{
						out.write("<TD COLSPAN=" + (this.xPositions[i + 1] - this.xPositions[i]) + ">&nbsp;</TD>\n");
					}
				}
				out.write("</TR>\n");
				hasRows = true;
			}

			if (hasRows)
			{
				out.write("\n<TR>\n");
			}

			return rowCount;
		}
		return rowCount;
	}

	/**
	 * Writes empty cells from the last written column up to the next cell's first column, skipping
	 * columns covered by a row span, and returns the column reached.
	 */
	protected int writeEmptyCols(int columnIndex, int columnStartIndex) throws Exception
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{

			int columnWidth = 0;
			// writes empty table data until it reaches the tag index
			for (; columnIndex > columnStartIndex; columnStartIndex++)
			{
				if (columnStartIndex < this.xPositions.length + 1)
				{
					columnWidth = this.xPositions[columnStartIndex + 1] - this.xPositions[columnStartIndex];
				}

				if (this.rowSpans[columnStartIndex] > 1)
					this.rowSpans[columnStartIndex]--;
				else
					out.write("<TD COLSPAN=" + columnWidth + "></TD>\n");
			}

			return columnStartIndex;
		}
		return columnStartIndex;
	}

	/**
	 * Fills the current row from the given column index to the last grid column, skipping columns
	 * covered by a row span.
	 */
	protected void writeRemainingEmptyCols(int rowCount) throws Exception
	{
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{

			int columnWidth = 0;

			for (; rowCount < this.xPositions.length - 1; rowCount++)
			{
				if (rowCount < this.xPositions.length + 1)
				{
					columnWidth = this.xPositions[rowCount + 1] - this.xPositions[rowCount];
				}

				if (this.rowSpans[rowCount] > 1)
				{
					this.rowSpans[rowCount]--;
				}
				else
				{
					out.write("<TD COLSPAN=" + columnWidth + "></TD>\n");
				}
			}
		}
	}

	/**
	 * Write out empty table rows
	 */
	protected void writeRemainingEmptyRows(int rowCount) throws Exception
	{
		// Adds rows until the table has one per grid row, so row spans that reach the bottom still
		// end correctly.
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			for (; rowCount < this.yPositions.length - 1; rowCount++)
			{
				out.write("\n<TR>\n");
				for (int i = 0; i < this.xPositions.length - 1; i++)
				{
					if (this.rowSpans[i] > 1)
						this.rowSpans[i]--;
					else
						out.write("<TD COLSPAN=" + (this.xPositions[i + 1] - this.xPositions[i]) + ">&nbsp;</TD>\n");
				}
				out.write("</TR>\n");
			}
		}
	}

	/**
	 * Sort the section cells into their corresponding layered rows
	 */
	protected Vector getCellForHTML(ReportSection section)
	{
		// sort all cells according to their y-coordinates:
		// cells higher on the page are ordered first.
		ReportCell[] cells = (ReportCell[]) ReportSection.sortElement(section.getCells(), 0, true);

		int[] heightIndices = new int[cells.length]; // holds the row indices that each
		// cell should be placed, respective
		// to each cells y-coordinate.

		// fills heightIndices with indices of merged yCoordinates
		for (int i = 0; i < cells.length; i++)
		{
			heightIndices[i] = getHTMLRowIndex(cells[i].getYPos());
		}

		Vector elt = new Vector(); // temp parameter for the cells processed
		Vector rowGroups = new Vector(); // final collection of the layered rows leading to the
		// data cells

		int previousIndex = heightIndices[0]; // the current row's index
		for (int j = 0; j < cells.length; j++)
		{
			if (heightIndices[j] != previousIndex)
			{
				// temp holder for the ordered elements per row
				ReportCell[] rowCells = new ReportCell[elt.size()];

				// process all cells in a row. Elements processed are stored under elt, which temporarily
				// holds all row cells until a new row is processed, adding it to rowGroups afterwards
				for (int k = 0; k < elt.size(); k++)
				{
					rowCells[k] = (ReportCell) elt.elementAt(k);
				}

				rowGroups.addElement(ReportSection.sortElement(rowCells, 1, true));
				elt = new Vector();
				elt.addElement(cells[j]);
			}
			else
			{
				elt.addElement(cells[j]);
			}
			previousIndex = heightIndices[j];
		}
		if (elt.size() > 0)
		{
			ReportCell[] rowCells = new ReportCell[elt.size()];
			for (int k = 0; k < elt.size(); k++)
			{
				rowCells[k] = (ReportCell) elt.elementAt(k);
			}
			rowGroups.addElement(ReportSection.sortElement(rowCells, 1, true));
			return rowGroups;
		}

		return rowGroups;
	}

	/**
	 * Sort the table elements into their corresponding layered rows
	 */
	protected Vector getCellForHTML(ReportTable table)
	{
		ReportElement[] ySortedCells = table.getYSortedVisibleElements();

		int[] heightIndices = new int[ySortedCells.length];

		// fills heightIndices with indices of merged yCoordinates
		for (int i = 0; i < ySortedCells.length; i++)
		{
			heightIndices[i] = getHTMLRowIndex(ySortedCells[i].getYPos());
		}

		Vector elt = new Vector();
		Vector rowGroups = new Vector();

		int previousIndex = heightIndices[0];
		for (int j = 0; j < ySortedCells.length; j++)
		{
			if (heightIndices[j] != previousIndex)
			{
				ReportElement[] rowCells = new ReportElement[elt.size()];

				for (int k = 0; k < elt.size(); k++)
				{
					rowCells[k] = (ReportElement) elt.elementAt(k);
				}

				rowGroups.addElement(ReportTable.sortElement(rowCells, 1, true));
				elt = new Vector();
				elt.addElement(ySortedCells[j]);
			}
			else
			{
				elt.addElement(ySortedCells[j]);
			}
			previousIndex = heightIndices[j];
		}
		if (elt.size() > 0)
		{
			ReportElement[] rowCells = new ReportElement[elt.size()];
			for (int k = 0; k < elt.size(); k++)
			{
				rowCells[k] = (ReportElement) elt.elementAt(k);
			}
			rowGroups.addElement(ReportTable.sortElement(rowCells, 1, true));
			return rowGroups;
		}

		return rowGroups;
	}

	/**
	 * Adds each cell's left and right edges as sorted, distinct positions; vertical lines and
	 * grids add only 0, which is already present.
	 */
	private void getXPos(ReportSection section, Vector xPos)
	{
		if (section == null || !section.isVisible() || section.hasNoDrawableData())
			return;
		ReportCell[] cells = section.getCells();
		for (int i = 0; i < cells.length; i++)
		{
			insertXPos(this.getXPos(cells[i], false), xPos);
			insertXPos(this.getXPos(cells[i], true), xPos);
		}
	}

	/**
	 * Row-break headers and footers of a multi-section table add their edges even when the table
	 * itself is hidden.
	 */
	private void getXPos(ReportTable table, Vector xPos)
	{
		if (table == null)
			return;

		if (table instanceof ReportMultiSectionTable)
		{
			ReportMultiSectionTable mTable = (ReportMultiSectionTable) table;
			for (int i = 0; i < mTable.countRowBreakHeader(); i++)
				this.getXPos(mTable.getRowBreakHeader(i), xPos);

			for (int i = 0; i < mTable.countRowBreakFooter(); i++)
				this.getXPos(mTable.getRowBreakFooter(i), xPos);
		}

		if (!table.isVisible())
			return;

		ReportElement[] cells = table.getTableElements();
		for (int i = 0; i < cells.length; i++)
		{
			insertXPos(this.getXPos(cells[i], false), xPos);
			insertXPos(this.getXPos(cells[i], true), xPos);
		}
	}

	private int getXPos(ReportElement cell, boolean right)
	{
		if ((cell instanceof ReportLine) && ((ReportLine) cell).isVertical() || (cell instanceof ReportGrid))
			return 0;

		if (right)
			return cell.getXPos() + cell.getWidthOfElement();

		return cell.getXPos();
	}

	/**
	 * Inserts a position into the sorted list unless it is already there, which keeps the list
	 * sorted for groupPositions.
	 */
	private void insertXPos(int i, Vector xPos)
	{
		Integer pos = new Integer(i);
		if (!xPos.contains(pos))
		{
			for (int j = 0; j < xPos.size(); j++)
			{
				if (((Integer) xPos.elementAt(j)).intValue() > i)
				{
					xPos.insertElementAt(pos, j);
					return;
				}
			}
			xPos.addElement(pos);
			return;
		}
	}

	private void getYPos(ReportSection section, Vector yPos, ReportTable table)
	{
		if (section == null || !section.isVisible() || section.hasNoDrawableData())
			return;
		ReportCell[] cells = section.getCells();
		for (int i = 0; i < cells.length; i++)
		{
			insertYPos(this.getYPos(cells[i], false, table), yPos);
			insertXPos(this.getYPos(cells[i], true, table), yPos);
		}
	}

	private void getYPos(ReportTable table, Vector yPos)
	{
		if (table == null)
			return;

		if (table instanceof ReportMultiSectionTable)
		{
			ReportMultiSectionTable mTable = (ReportMultiSectionTable) table;
			for (int i = 0; i < mTable.countRowBreakHeader(); i++)
				this.getYPos(mTable.getRowBreakHeader(i), yPos, table);

			for (int i = 0; i < mTable.countRowBreakFooter(); i++)
				this.getYPos(mTable.getRowBreakFooter(i), yPos, table);
		}

		if (!table.isVisible())
			return;

		ReportElement[] cells = table.getTableElements();
		for (int i = 0; i < cells.length; i++)
		{
			if (!isOneTimeEltOnly(cells[i]))
			{
				insertYPos(this.getYPos(cells[i], false, table), yPos);
				insertYPos(this.getYPos(cells[i], true, table), yPos);
			}
		}
	}

	/**
	 * Top or bottom edge of a cell. Lines and grids give 0. The bottom of a resizable subreport or
	 * rich-text object is measured by running it.
	 */
	private int getYPos(ReportElement cell, boolean bottom, ReportTable table)
	{
		if ((cell instanceof ReportLine) || (cell instanceof ReportGrid))
			return 0;

		if (bottom)
		{
			if (cell.isResizeToFitContent())
			{
				if (cell instanceof SubReportObject)
					return cell.getYPos() + getHeightOfSubReport((SubReportObject) cell, table);
				else
					if (cell instanceof ReportRTFObject)
						return cell.getYPos() + getHeightOfRTFObject((ReportRTFObject) cell, table);
					else
						return cell.getYPos() + cell.getHeightOfElement();
			}
			else
				return cell.getYPos() + cell.getHeightOfElement();
		}

		return cell.getYPos();
	}

	private void insertYPos(int i, Vector yPos)
	{
		Integer pos = new Integer(i);
		if (!yPos.contains(pos))
		{
			for (int j = 0; j < yPos.size(); j++)
			{
				if (((Integer) yPos.elementAt(j)).intValue() > i)
				{
					yPos.insertElementAt(pos, j);
					return;
				}
			}
			yPos.addElement(pos);
			return;
		}
	}

	/**
	 * Merges close positions into grid lines. Positions are converted to inches, and any up to one
	 * unit from 0 are dropped (0.25 horizontally, 0.1 vertically). A position within the allowance
	 * of its group's first member joins that group, and each group becomes its pixel midpoint. If
	 * more than 255 lines result, the allowance widens by one unit and the merge runs again.
	 */
	private Vector groupPositions(Vector positions, boolean isHorizontal)
	{
		Vector ret = new Vector();
		ret.addElement(new Integer(0));
		if (positions == null)
			return ret;

		double allowance = 0;
		double group_x1 = -1;
		double group_x2 = -1;

		double unit = .25;
		if (!isHorizontal)
			unit = .1;

		do
		{
			group_x1 = -1;
			group_x2 = -1;
			ret = new Vector();
			ret.addElement(new Integer(0));
			allowance = allowance + unit;
			for (int i = 0; i < positions.size(); i++)
			{
				// Example with a 0.25 allowance: 0.1, 1.0, 1.2 and 2.0 inches give lines at 0, the
				// midpoint of 1.0 and 1.2, and 2.0.
				double x = QbUtil.toInch(((Integer) positions.elementAt(i)).intValue());
				// positions up to one unit are left out
				if (x > unit)
				{
					// starts the first group
					if (group_x1 == -1)
					{
						group_x1 = x;
						group_x2 = x;
					}
					else
						// within the allowance of the current group
						if (x <= (group_x1 + allowance))
						{
							group_x2 = x;
						}
						// starts a new group
						else
						{
							ret.addElement(new Integer(QbUtil.toPixel(group_x1 + group_x2) / 2));
							group_x1 = x;
							group_x2 = x;
						}
				}
			}

		}
		while (ret.size() > 255); // widens the allowance until there are at most 255 groups

		// The last group is added after the size check, so the final list may hold one line more
		// than the check allowed.
		if (group_x1 != -1 && group_x2 != -1)
			ret.addElement(new Integer(QbUtil.toPixel(group_x1 + group_x2) / 2));

		return ret;
	}

	/**
	 * Nearest column line to a pixel position; a tie goes to the lower index and negative
	 * positions give 0. With lines [0,100,250], 170 gives 1 and 180 gives 2.
	 */
	protected int getHTMLColumnIndex(int pos)
	{

		if (pos < 0)
		{
			return 0;
		}

		for (int i = 0; i < this.xPositions.length - 1; i++)
		{
			if (Math.abs(pos - this.xPositions[i]) <= Math.abs(pos - this.xPositions[i + 1]))
			{
				return i;
			}
		}

		return this.xPositions.length - 1;
	}

	protected int getHTMLRowSpan(int y, int height)
	{
		return getHTMLRowSpan(y, height, false, null);
	}

	/**
	 * Grid rows a cell covers, from the row of its top to the row of its bottom; a negative top or
	 * height gives 0. A one-time table element at least one row tall is counted in table rows
	 * rounded up, so 45 with rows of 20 gives 3.
	 */
	protected int getHTMLRowSpan(int y, int height, boolean isOneTime, ReportTable table)
	{
		if (y < 0 || height < 0)
			return 0;

		int startRow = getHTMLRowIndex(y);
		int endRow = getHTMLRowIndex(y + height);

		if ((isOneTime) && (table != null))
		{
			if (height < table.getHeightOfElement())
				return endRow - startRow;

			if (height % table.getHeightOfElement() == 0)
				return (height / table.getHeightOfElement());
			else
				return (height / table.getHeightOfElement()) + 1;
		}

		return endRow - startRow;
	}

	/**
	 * Nearest row line to a pixel position, with ties going to the lower index.
	 */
	protected int getHTMLRowIndex(int pos)
	{
		if (pos < 0)
			return 0;

		for (int i = 0; i < yPositions.length - 1; i++)
		{
			if (Math.abs(pos - yPositions[i]) <= Math.abs(pos - yPositions[i + 1]))
				return i;
		}
		return yPositions.length - 1;
	}

	/**
	 * Height used for layout: the measured height for a resizable subreport or rich-text object,
	 * and the design height otherwise.
	 */
	protected int getHeightOfElement(ReportElement elt, ReportTable table)
	{
		if (elt.isResizeToFitContent())
		{
			if (elt instanceof SubReportObject)
				return getHeightOfSubReport((SubReportObject) elt, table);
			else
				if (elt instanceof ReportRTFObject)
					return getHeightOfRTFObject((ReportRTFObject) elt, table);
		}
		return elt.getHeightOfElement();
	}

	/**
	 * Measures a resizable subreport by running it with output suppressed until its first
	 * hand-back; the height is its cursor minus its start. A fixed-size subreport, or any failure,
	 * gives the design height.
	 */
	protected int getHeightOfSubReport(SubReportObject cell, ReportTable table)
	{
		boolean oldCheckTotalPageNumber = this.checkTotalPageNumber;
		this.checkTotalPageNumber = true;
		int ret = cell.getHeightOfElement();
		if (!cell.isResizeToFitContent())
			return ret;
		try
		{
			LoadReport loadReport = new LoadReport();
			Report subReport = null;
			if (cell.hasUsableReport())
			{
				subReport = cell.reloadReportWithParameters(cell.getSubReport().getReportInfo(), report, table);
			}
			else
			{
				subReport = cell.loadReport(this.report, table);
			}
			int totalSubReportHeight = -1;
			if (!cell.isResizeToFitContent())
				totalSubReportHeight = cell.getHeightOfElement() + elementYPos + cell.getYPos();

			subReport.setExportToMultiPages(this.report.isExportToMultiPages());

			HTMLSubReport expSubReport = new HTMLSubReport(subReport, elementYPos + cell.getYPos(), cell.getWidthOfElement(), totalSubReportHeight, this);
			synchronized (expSubReport.LOCK)
			{
				new Thread(expSubReport).start();

				try
				{
					expSubReport.LOCK.wait();
				}
				catch (Exception e)
				{
				}
			}
			ret = expSubReport.elementYPos - elementYPos - cell.getYPos();
		}
		catch (Exception e)
		{
		}
		this.checkTotalPageNumber = oldCheckTotalPageNumber;
		return ret;
	}

	/**
	 * Measures a resizable rich-text object the same way, by running its exporter to the first
	 * hand-back with output suppressed.
	 */
	protected int getHeightOfRTFObject(ReportRTFObject cell, ReportTable table)
	{
		boolean oldCheckTotalPageNumber = this.checkTotalPageNumber;
		this.checkTotalPageNumber = true;
		int ret = cell.getHeightOfElement();
		if (!cell.isResizeToFitContent())
			return ret;
		try
		{
			Vector richTextDataList = ReportGraphics.breakRichText(cell, report, table, QbUtil.toPixel(cell.getColumnWidth()), IOUtil.getOffScreenGraphics(), true);

			int totalRTFObjectHeight = -1;
			if (!cell.isResizeToFitContent())
				totalRTFObjectHeight = cell.getHeightOfElement() + elementYPos + cell.getYPos();

			HTMLSubReport expRTFObject = new HTMLRTFObject(cell, richTextDataList, elementYPos + cell.getYPos(), cell.getWidthOfElement(), totalRTFObjectHeight, this);

			expRTFObject.setBgColor(cell.getBgColor());

			synchronized (expRTFObject.LOCK)
			{
				new Thread(expRTFObject).start();
				try
				{
					expRTFObject.LOCK.wait();
				}
				catch (Exception e)
				{
				}
			}
			ret = expRTFObject.elementYPos - elementYPos - cell.getYPos();
		}
		catch (Exception e)
		{
		}
		this.checkTotalPageNumber = oldCheckTotalPageNumber;
		return ret;
	}

	/**
	 * Add a filter selection panel to HTML.
	 */
	void writeForm()
	{
		DrillDownNode node = report.currentNode;
		if (node == null)
			return;

		Enumeration en = node.children();
		if (!en.hasMoreElements())
			return;

		DrillDownNode child = (DrillDownNode) en.nextElement();
		if (!child.isMultiValueParameter())
			return;

		if (en.hasMoreElements())
			return;

		int[] columnMapping = child.getColumnMapping();
		Vector categoryValues = new Vector();
		Vector categories = new Vector();
		for (int i = 0; i < columnMapping.length; i++)
		{
			categories.addElement(report.colData[report.colInfo[columnMapping[i]].getMapping()].getName());
			categoryValues.addElement(report.colData[report.colInfo[columnMapping[i]].getMapping()].getDistinctValue());
		}

		try
		{
			String servletName = getDrillDownReportServletName();
			out.write("\n<FORM METHOD=\"GET\" ACTION=\"" + servletName + "\"><BR>");
			out.write("\n<CENTER><TABLE>");

			out.write("\n<TR>");
			for (int i = 0; i < categories.size(); i++)
			{
				out.write("\n<TD>");
				out.write("\n<CENTER>" + encodeHTML((String) categories.elementAt(i)));
				out.write("<CENTER>\n</TD>");
			}
			out.write("\n</TR>");

			out.write("\n<TR>");
			for (int i = 0; i < categoryValues.size(); i++)
			{
				out.write("\n<TD>");
				out.write("\n<CENTER><SELECT NAME=\"paramValue_" + i + "\" MULTIPLE SIZE=\"5\"><BR>");
				Vector values = (Vector) categoryValues.elementAt(i);
				for (int j = 0; j < values.size(); j++)
					out.write("\n<OPTION VALUE=\"" + encodeHTML(values.elementAt(j).toString()) + "\">" + encodeHTML(values.elementAt(j).toString()));
				out.write("</SELECT>");
				out.write("<CENTER>\n</TD>");
			}
			out.write("\n</TR>");

			out.write("</CENTER>\n</TABLE>");

			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"paramSetSize\" VALUE=\"" + categories.size() + "\">");

			if (!ddBytesSentToServlet)
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ReportFilePath\" VALUE=\"" + child.getFileName() + "\">");
			else
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"KEY\" VALUE=\"" + child.getFileName() + "\">");

			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ReportExportFormat\" VALUE=\"0\">");

			if (report.serverName != null)
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServerName\" VALUE=\"" + report.serverName + "\">");

			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServletRunnerPort\" VALUE=\"" + report.servletRunnerPort + "\">");

			String servletDirectory = getServletDirectory();
			if (servletDirectory != null)
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServletDirectory\" VALUE=\"" + servletDirectory + "\">");

			out.write("<BR>\n<CENTER><INPUT TYPE=\"submit\" VALUE=\"Submit\"></CENTER>\n");

			out.write("</FORM>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Escapes the five HTML special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;;
	 * null stays null.
	 */
	private static String encodeHTML(String s)
	{
		if (s == null)
			return null;
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Normalises the servlet directory to forward slashes with a leading and trailing slash, so
	 * "reports\srv" gives "/reports/srv/"; no directory gives "/servlet/".
	 */
	private String getServletDirectory()
	{
		String code = null;
		String servletDirectory = report.getServletDirectory();
		if (servletDirectory != null)
		{
			code = servletDirectory.replace('\\', '/');
			if (!code.startsWith("/"))
				code = "/" + code;
			if (!code.endsWith("/"))
				code = code + "/";
		}
		else
			code = "/servlet/";

		return code;
	}

	/**
	 * Full URL of the parameter servlet, built from the server, port and normalised directory.
	 */
	private String getDrillDownReportServletName()
	{
		String code = null;
		String servletDirectory = report.getServletDirectory();
		if (servletDirectory != null)
		{
			code = servletDirectory.replace('\\', '/');
			if (!code.startsWith("/"))
				code = "/" + code;
			if (!code.endsWith("/"))
				code = code + "/";
		}
		else
			code = "/servlet/";
		return "http://" + report.serverName + ":" + report.servletRunnerPort + code + "ParamReportGeneratorServlet";
	}

	/**
	 * Returns a URL for image bytes. A report's own URL generator is used when set. Otherwise the
	 * bytes are posted to the image servlet as an int length followed by the raw bytes, the first
	 * response line is read as a key, and the servlet URL with ?ID=key is returned.
	 */
	public String doDynamicImageExport(byte[] imageBytes) throws Exception
	{
		if (report.getDynamicImageURLGenerator() == null)
		{
			String code = null;
			String servletDirectory = report.getServletDirectory();
			if (servletDirectory != null)
			{
				code = servletDirectory.replace('\\', '/');
				if (!code.startsWith("/"))
					code = "/" + code;
				if (!code.endsWith("/"))
					code = code + "/";
			}
			else
				code = "/servlet/";

			if (debugMode)
				System.out.println("Connecting to Servlet...");
			String servletName = "http://" + report.serverName + ":" + report.servletRunnerPort + code + "RPTImageGenerator";
			URL url = new URL(servletName);
			URLConnection connectToServlet = url.openConnection();
			if (debugMode)
				System.out.println("Connected");
			connectToServlet.setDoInput(true);
			connectToServlet.setDoOutput(true);
			connectToServlet.setUseCaches(false);
			connectToServlet.setRequestProperty("Content-Type", "application/octet-stream");
			if (debugMode)
				System.out.println("Sending Image to servlet....");
			ObjectOutputStream objectToServlet = new ObjectOutputStream(connectToServlet.getOutputStream());
			objectToServlet.writeInt(imageBytes.length);
			objectToServlet.write(imageBytes);
			objectToServlet.flush();
			objectToServlet.close();
			if (debugMode)
				System.out.println("Sent");
			BufferedReader in = new BufferedReader(new InputStreamReader(connectToServlet.getInputStream()));
			String key = in.readLine();
			if (debugMode)
				System.out.println("KEY = " + key);
			in.close();
			if (debugMode)
				System.out.println("Close");
			return servletName + "?ID=" + key;
		}
		else
			return report.getDynamicImageURLGenerator().generateImageURL(imageBytes);
	}

	/**
	 * Posts a named byte block to the given servlet: the name through IOUtil.writeString, then the
	 * length and the bytes. It returns the first response line as the key.
	 */
	public String doDynamicReportExport(byte[] bytes, String name, String servletName) throws Exception
	{
		String code = null;
		String servletDirectory = report.getServletDirectory();
		if (servletDirectory != null)
		{
			code = servletDirectory.replace('\\', '/');
			if (!code.startsWith("/"))
				code = "/" + code;
			if (!code.endsWith("/"))
				code = code + "/";
		}
		else
			code = "/servlet/";

		if (debugMode)
			System.out.println("Connecting to Servlet...");
		String servlet = "http://" + report.serverName + ":" + report.servletRunnerPort + code + servletName;
		URL url = new URL(servlet);
		URLConnection connectToServlet = url.openConnection();
		if (debugMode)
			System.out.println("Connected");
		connectToServlet.setDoInput(true);
		connectToServlet.setDoOutput(true);
		connectToServlet.setUseCaches(false);
		connectToServlet.setRequestProperty("Content-Type", "application/octet-stream");
		if (debugMode)
			System.out.println("Sending Image to servlet....");
		ObjectOutputStream objectToServlet = new ObjectOutputStream(connectToServlet.getOutputStream());
		IOUtil.writeString(objectToServlet, name);
		objectToServlet.writeInt(bytes.length);
		objectToServlet.write(bytes);
		objectToServlet.flush();
		objectToServlet.close();
		if (debugMode)
			System.out.println("Sent");
		BufferedReader in = new BufferedReader(new InputStreamReader(connectToServlet.getInputStream()));
		String key = in.readLine();
		if (debugMode)
			System.out.println("KEY = " + key);
		in.close();
		if (debugMode)
			System.out.println("Close");
		return key;
	}

	/**
	 * Walks the drill-down tree depth-first, uploading every node that holds report bytes to both
	 * the drill-down and the parameter servlets, and then marks the upload as done.
	 */
	public void drilldownDynamicExport(DrillDownNode node) throws Exception
	{
		if (node.getByteArray() != null)
		{
			doDynamicReportExport(node.getByteArray(), node.getFileName(), "DrillDownReportServlet");
			doDynamicReportExport(node.getByteArray(), node.getFileName(), "ParamReportGeneratorServlet");
			ddBytesSentToServlet = true;
		}
		for (int i = 0; i < node.getChildCount(); i++)
			drilldownDynamicExport(node.getChildAt(i));
	}
}
