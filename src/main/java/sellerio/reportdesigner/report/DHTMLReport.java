/*
 * Renders a Report as HTML in which every text cell, image, chart, barcode, line and grid becomes
 * an absolutely positioned DIV, placed from a running layout cursor (elementXPos, elementYPos)
 * plus the page margins. The public exportDHTML entry points choose an output mode. The paged
 * modes lay the whole report out twice: the first pass runs with checkTotalPageNumber set, so
 * nothing is written but page breaks are counted and page-reset data is collected; the second pass
 * writes with totalPageNumber known. Each pass writes page and report headers, then every
 * ReportTable (recursing through tree tables down to writeCells for rows), then the footers, and
 * pageBreak decides where a page or a page file ends. Subreports and rich text run on worker
 * threads that take turns with this thread through a shared lock. An ExportThread writes queued
 * page files and barcode images in the background.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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

/**
 * All layout state lives in the instance fields below, and init() resets it between passes. The
 * empty or near-trivial protected methods (closeSectionTag, closeRowTag, isVisible, getExtension)
 * are hooks that a subclass can override to change the markup or the file type without touching
 * the layout walk.
 */
public class DHTMLReport
{

	/**
	 * Indexed by an element's getAlign() value, so 0 gives CENTER, 1 LEFT and 2 RIGHT; writeText's
	 * checks for align 1 and 2 rely on this order.
	 */
	protected String[] ALIGN = { "CENTER", "LEFT", "RIGHT" };
	/**
	 * Indexed by an element's getVAlign() value, in the same way as ALIGN.
	 */
	protected String[] VALIGN = { "MIDDLE", "TOP", "BOTTOM", "BASELINE" };

	/**
	 * Counters appended to generated names: each DIV uses one DivName id, and each image or
	 * barcode file takes the next number. They are handed to subreport exporters and read back
	 * from them, so ids stay unique across nested output.
	 */
	protected int imageCount = 0;
	protected String imageName = null;
	protected int divnameCount = 0;
	protected int barcodeCount = 0;

	protected int leftMargin;
	protected int rightMargin;
	protected int topMargin;
	protected int bottomMargin;
	/**
	 * Static, so one setting applies to every instance and every later export. It is subtracted
	 * from the page height, and in single-file pagination it is also taken out of each page's
	 * band.
	 */
	protected static int browserMargin = QbUtil.toPixel(0.4);
	/**
	 * Set by writeLinks(true) and added by getY to every position in multi-page output, which
	 * pushes content down below the navigation bar.
	 */
	protected int linksHeight = 0;
	/**
	 * Usable content height: the page height less the top and bottom margins, the browser margin
	 * and the page footer. The cursor is compared against it to decide page breaks.
	 */
	protected int pageHeight = 0;
	/**
	 * Height returned by the last page-header write. pageBreak ignores requests while the cursor
	 * has not gone past it, so a page that holds only its header is never broken again.
	 */
	protected int pageHeaderHeight = 0;
	/**
	 * Width given to section background bands in writeSectionBgColor.
	 */
	protected int maxWidthOfSections = 0;
	/**
	 * Pixels reserved below the drill-down parameter form when writeForm writes one.
	 */
	protected int formsHeight = 200;

	/**
	 * The layout cursor. In single-file pagination elementYPos keeps growing across pages, with
	 * page n starting at (PHeight - browserMargin) * (n - 1). In multi-page output it goes back to
	 * 0 for each page file.
	 */
	protected int elementXPos = 0;
	protected int elementYPos = 0;

	/**
	 * The report being exported; every layout and formatting call reads from it.
	 */
	protected Report report;

	/**
	 * Divisor used by getFontSize.
	 */
	protected int FONTFRACTION = 4;
	
	private boolean debugMode = false;

	/**
	 * Derived from the output file name by exportDHTML. Multi-page output writes page 1 to
	 * prefix_FIRST, middle pages to prefix_N and the final page to lastFileName (prefix_LAST).
	 */
	protected String lastFileName = null;
	protected String prefix = null;
	protected String originalFileName = null;

	/**
	 * Parallel stacks of repeat-on-every-page sections and the tables they are formatted against;
	 * writeRepeatSection replays them after each page break.
	 */
	private Vector sectionList = null;
	private Vector tableList = null;

	/**
	 * Physical page counter for the current pass. totalPageNumber is copied from it after the
	 * counting pass.
	 */
	protected int currentPageNumber = 1;
	protected int totalPageNumber = 1;

	/**
	 * First and last report tables; page headers are formatted against hTable and page and report
	 * footers against fTable.
	 */
	protected ReportTable hTable = null;
	protected ReportTable fTable = null;

	/**
	 * A StringWriter during counting passes and for buffered page files, or a PrintWriter over the
	 * caller's stream when output goes there directly.
	 */
	protected Writer out;

	/**
	 * Banner texts that writeWaterMark places at the top and bottom of pages.
	 */
	protected static final String evalText =
		"EspressReport evaluation copy by Example Vendor Ltd.";
	protected static final String contactText =
		"Please contact sales@vendor.example for purchasing information";

	/**
	 * When set, pageBreak throws instead of starting a page, one-time elements are deferred like
	 * in paged modes, and the writeSectionHelper variant that takes pending vectors delegates to
	 * writeSection.
	 */
	protected boolean checkVisibility = false;

	/**
	 * Column-wrap state: columnWrapCount is the number of extra columns a row run wraps into,
	 * columnWrapWidth the x offset per column, columnWrapDisplayRow the rows per column and
	 * columnWrapInitialRow the first row of the current page's block.
	 */
	protected int columnWrapCount = 0;
	protected int columnWrapInitialRow = 0;
	protected int columnWrapDisplayRow = 0;
	protected int columnWrapWidth = 0;
	protected boolean doColumnWrap = false;

	protected ReportUI reportUI = null;
	protected ReportGraphics reportGraphics = null;

	/**
	 * True during the counting pass; every writer returns early, so the layout advances and pages
	 * are counted with no output.
	 */
	protected boolean checkTotalPageNumber = false;
	/**
	 * Created fresh for each pass by exportDHTML().
	 */
	protected ExportThread exportThread = null;
	/**
	 * Stack of sub-table indices along the current path through tree tables, for example [0, 2].
	 * It keys formatted cells, formatted rows and page-reset entries.
	 */
	protected Vector treeStructure = null;
	/**
	 * Extra cells from a pre-formatted row that resizeTable found for the current row; null when
	 * there are none.
	 */
	protected Vector rowElements = null;
	/**
	 * Pre-formatted rows of the table being written, keyed by FormattedRowKey (row and tree path).
	 */
	protected Hashtable rows = null;
	/**
	 * Counts page breaks. The fit-group trial in writeReportTable resets it and checks it
	 * afterwards to see whether the group spilled onto a further page.
	 */
	protected int pagebreaks = 0;

	/**
	 * True while a group is laid out as a trial to see whether it fits on the current page; output
	 * is suppressed as in the counting pass.
	 */
	protected boolean checkFitGroupOnPage = false;

	/**
	 * Set once any section resets page numbering, which switches getPage and getTotalPageNumber
	 * over to pageLookup.
	 */
	protected boolean resetPageNumber = false;

	/**
	 * Page number within the current page-numbering section; it goes back to 1 when a resetting
	 * section forces a break.
	 */
	protected int currentPage = 1;

	/**
	 * Collected during the first pass: the tree key of each resetting section mapped to its page
	 * count, with parallel lists of page counts and start pages that populatePageLookupTable
	 * consumes.
	 */
	protected Hashtable sectionTotalPagesTable = null;
	protected String treeCopy = "";
	protected boolean populateTable = true;

	protected int savedStartPage = 1;
	protected Vector sectionTotalPages = null;
	protected Vector sectionStartPage = null;
	/**
	 * Maps a physical page number to {page within its section, pages in that section}.
	 */
	protected Hashtable pageLookup = null;

	/**
	 * Last row's values per column and the current alternate-colour flag per column, used by
	 * resizeTable's dual-colour banding.
	 */
	Object[] previousRowValue;
	boolean[] previousRowIsBGColor2;
	/**
	 * Set after the first pass completes, so resizeTable computes colour banding only once.
	 */
	boolean calculated = false;

	/**
	 * When set, only page exportPage is written to outStream; the other pages go to StringWriters
	 * that are dropped.
	 */
	boolean exportSpecificPage = false;
	int exportPage;
	OutputStream outStream;

	private Graphics offScreenGraphics = null;

	long exportTime = 0;
	/**
	 * Once drill-down report bytes have been uploaded, links and forms name the report by KEY
	 * instead of FILENAME or ReportFilePath.
	 */
	boolean ddBytesSentToServlet = false;

	/**
	 * True while repeat sections are replayed, so they do not trigger their own print-on-new-page
	 * breaks and recurse.
	 */
	boolean isWriteRepeatSection = false;
	/**
	 * Makes the single-file pagination branch of pageBreak break even when the section would still
	 * fit.
	 */
	boolean forcePageBreak = false;

	/**
	 * init() calls elementAt(0) on the report's table list, so construction needs a report with at
	 * least one table.
	 */
	public DHTMLReport(Report report)
	{
		this.report = report;
		init();
	}

	/**
	 * Resets counters, cursor and tree state between the two passes. It leaves totalPageNumber,
	 * pageLookup and the section page vectors alone, so what the counting pass learned carries
	 * into the writing pass.
	 */
	public void init()
	{
		imageCount = 0;
		divnameCount = 0;
		barcodeCount = 0;
		this.leftMargin = report.getLMargin();
		this.rightMargin = report.getRMargin();
		this.topMargin = report.getTMargin();
		this.bottomMargin = report.getBMargin();
		ReportTable reportTable = (ReportTable) report.getReportTables().elementAt(0);
		this.linksHeight = 0;
		this.elementXPos = 0;
		this.elementYPos = 0;
		this.maxWidthOfSections = report.getMaxWidthOfSections();
		this.currentPageNumber = 1;
		this.treeCopy = "";
		this.currentPage = 1;
		this.savedStartPage = 1;
		this.treeStructure = new Vector();
		isWriteRepeatSection = false;
	}

	public boolean exportDHTML(OutputStream out) throws Exception
	{
		return exportDHTML(out, null);
	}

	/**
	 * Picks the output mode. Single-file pagination and multi-page output run a counting pass and
	 * then a writing pass; plain output runs a single pass straight to the stream.
	 */
	public boolean exportDHTML(OutputStream outStream, String fileName)
		throws Exception
	{

		long startTime = System.currentTimeMillis();

		// Without a file name, images use the fixed TEMPIMG_ prefix. Multi-page output is refused
		// because every page file name is derived from the given name.
		if (fileName == null)
		{
			imageName = "TEMPIMG_";
			if (this.report.isExportToMultiPages())
			{
				throw new Exception(
					"In order to export to multiple pages, you have to specify the file name");
			}
		}
		else
		{
			prefix = Report.getPrefixFileName(fileName);
			originalFileName = Report.getFullName(fileName, getExtension());
			lastFileName = Report.getFullName(prefix + "_LAST", getExtension());
			// Image files are named from the output's absolute path with its last extension cut
			// and "_" appended; for example /tmp/r.html gives /tmp/r_, so the first image becomes
			// /tmp/r_0.
			imageName = new FileInfo(originalFileName).getAbsolutePath();
			int pos = imageName.lastIndexOf(".");
			if (pos >= 0)
			{
				imageName = imageName.substring(0, pos);
			}
			imageName = imageName + "_";
		}

		long startTimeUI = System.currentTimeMillis();
		// The ReportUI and ReportGraphics built here measure text heights for resizable cells and
		// sections.
		reportUI = new ReportUI(report, getOffScreenGraphics(), false);
		reportGraphics = reportUI.getReportGraphics();

		if (debugMode) System.out.println(
			"NEW REPORTUI: " + ((double)(System.currentTimeMillis() - startTimeUI))/1000.0);

		// Example: PHeight 1100, margins 50 and 50, browser margin 40 and a page footer 80 high
		// give 1100-50-50-40-80 = 880. The footer is resized against the last table so its height
		// matches what will be written.
		this.pageHeight =
			report.getPHeight()
				- topMargin
				- bottomMargin
				- getBrowserMargin()
				- (hasNoData(report.getPageFooter())
					? 0
					: resizeSection(
						reportGraphics,
						report.getPageFooter(),
						(ReportTable) report.getReportTables().elementAt(
							report.getReportTables().size() - 1)).getHeightOfElement());

		// The first pass writes into a throwaway StringWriter with output suppressed and only
		// counts pages. init() then rewinds the layout, and populateTable = false keeps the second
		// pass from recording page-reset entries again.
		if (this.report.isExportToSingleWPagination())
		{
			out = new StringWriter();
			checkTotalPageNumber = true;
			exportDHTML();
			totalPageNumber = currentPageNumber;
			populatePageLookupTable();
			init();
			checkTotalPageNumber = false;
			populateTable = false;
			out = new PrintWriter(outStream, true);
			return exportDHTML();
		}
		else if (
			(this.report.isExportToMultiPages() && (fileName != null))
				|| this.report.isExportToSingleWPagination())
		{


			// In multi-page output the writing pass also goes into a StringWriter, because each
			// finished page is saved as its own file by closeCurrentFileOutput and by the end of
			// exportDHTMLHelper.
			long startTimePage = System.currentTimeMillis();

			out = new StringWriter();
			checkTotalPageNumber = true;
			exportDHTML();
			totalPageNumber = currentPageNumber;
			populatePageLookupTable();

			if (debugMode) System.out.println(
			"CAL TOTAL PAGES: " + ((double)(System.currentTimeMillis() - startTimePage))/1000.0);

			if (debugMode) System.out.println("Total PAGE NUmber = " + totalPageNumber);
			init();
			checkTotalPageNumber = false;
			populateTable = false;
			out = new StringWriter();
			boolean retVal = exportDHTML();
			
			if (debugMode) System.out.println("TOTAL TIME: " + ((double)(System.currentTimeMillis() - startTime))/1000.0);
			return retVal;
		}
		else
		{
			// Plain output is a single pass with totalPageNumber left at its current value.
			checkTotalPageNumber = false;
			out = new PrintWriter(outStream, true);
			return exportDHTML();
		}
	}

	/**
	 * Lays the report out in multi-page form but sends only one page to outStream. A counting pass
	 * always runs first so the requested page can be checked against the real page count.
	 */
	public boolean exportDHTML(
		OutputStream outStream,
		String fileName,
		int exportPage)
		throws Exception
	{

		if (fileName == null)
		{
			imageName = "TEMPIMG_";
		}
		else
		{
			prefix = Report.getPrefixFileName(fileName);
			originalFileName = Report.getFullName(fileName, getExtension());
			lastFileName = Report.getFullName(prefix + "_LAST", getExtension());
			imageName = new FileInfo(originalFileName).getAbsolutePath();
			int pos = imageName.lastIndexOf(".");
			if (pos >= 0)
			{
				imageName = imageName.substring(0, pos);
			}
			imageName = imageName + "_";
		}
		
		reportUI = new ReportUI(report, getOffScreenGraphics(), false);
		reportGraphics = reportUI.getReportGraphics();

		this.pageHeight =
			report.getPHeight()
				- topMargin
				- bottomMargin
				- getBrowserMargin()
				- (hasNoData(report.getPageFooter())
					? 0
					: resizeSection(
						reportGraphics,
						report.getPageFooter(),
						(ReportTable) report.getReportTables().elementAt(
							report.getReportTables().size() - 1)).getHeightOfElement());

		out = new StringWriter();
		checkTotalPageNumber = true;
		exportDHTML();
		totalPageNumber = currentPageNumber;
		populatePageLookupTable();
		init();
		checkTotalPageNumber = false;
		populateTable = false;
		exportSpecificPage = true;
		// Out-of-range requests fall back to the last page: with 5 pages, 0 or 9 gives 5 and 3
		// gives 3.
		if (exportPage < 1)
		{
			this.exportPage = totalPageNumber;
		}
		else if (exportPage > totalPageNumber)
		{
			this.exportPage = totalPageNumber;
		}
		else
		{
			this.exportPage = exportPage;
		}
		this.outStream = outStream;
		// Page 1 is written at once. Later pages start buffered, and startNewFileOutput switches
		// out to the caller's stream when currentPageNumber reaches exportPage.
		if (this.exportPage == 1)
		{
			out = new PrintWriter(outStream, true);
		}
		else
		{
			out = new StringWriter();
		}
		return exportDHTML();
	}

	/**
	 * Turns the per-section page data from the counting pass into pageLookup. It consumes
	 * sectionTotalPages and sectionStartPage, so it can only be applied once per collection.
	 * Example: start pages [1, 4], totals [3, 2] and 5 pages give 1→{1,3}, 2→{2,3}, 3→{3,3},
	 * 4→{1,2}, 5→{2,2}.
	 */
	protected void populatePageLookupTable()
	{
		if ((sectionTotalPages == null) || (sectionStartPage == null))
		{
			return;
		}
		else if (sectionTotalPages.size() != sectionStartPage.size())
		{
			return;
		}
		else if (sectionTotalPages.size() == 0)
		{
			return;
		}

		int startPage;
		int curPage;

		// remove redundant section entries
		int vectorPos = sectionTotalPages.size() - 1;
		// Walking backward, an entry whose start page equals the next one's takes that later
		// entry's total, so a run of entries for the same start ends up with the last recorded
		// total.
		int prevSectionTotal = ((Integer) sectionTotalPages.elementAt(vectorPos))
			.intValue();
		int prevSection = ((Integer) sectionStartPage.elementAt(vectorPos))
			.intValue();
		vectorPos--;
		while (vectorPos >= 0)
		{

			if (((Integer) sectionStartPage.elementAt(vectorPos)).intValue()
				== prevSection)
			{
				sectionTotalPages.setElementAt(
					new Integer(prevSectionTotal),
					vectorPos);
			}
			prevSectionTotal = ((Integer) sectionTotalPages.elementAt(vectorPos))
				.intValue();
			prevSection = ((Integer) sectionStartPage.elementAt(vectorPos))
				.intValue();
			vectorPos--;

		}

		pageLookup = new Hashtable();

		int[] tempArray = null;
		int nextSectionStartPage =
			((Integer) sectionStartPage.elementAt(0)).intValue();
		int nextSectionTotalPage =
			((Integer) sectionTotalPages.elementAt(0)).intValue();
		// Pages before the next section start map to themselves; pages after the last consumed
		// section that are not covered get no entry, so getPage falls back to the physical number.
		for (curPage = 1; curPage <= totalPageNumber; curPage++)
		{

			if (curPage < nextSectionStartPage)
			{
				tempArray = new int[2];
				tempArray[0] = curPage;
				tempArray[1] = curPage;
				pageLookup.put(new Integer(curPage), tempArray);
				continue;
			}

			else if (curPage == nextSectionStartPage)
			{
				nextSectionTotalPage =
					((Integer) sectionTotalPages.remove(0)).intValue();
				nextSectionStartPage =
					((Integer) sectionStartPage.remove(0)).intValue();
			}
			else
			{
				continue;
			}

			// The inner loop also advances curPage while it fills {1,total} to {total,total}.
			// curPage-- below undoes the one extra step before the outer loop increments it again.
			boolean pageAdded = false;
			for (startPage = 1;
				startPage <= nextSectionTotalPage;
				pageAdded = true, startPage++, curPage++)
			{
				tempArray = new int[2];
				tempArray[0] = startPage;
				tempArray[1] = nextSectionTotalPage;
				pageLookup.put(new Integer(curPage), tempArray);

			}
			// Peek at the following section without removing it; it is only taken when curPage
			// reaches its start page.
			if (sectionTotalPages.size() > 0)
			{
				nextSectionTotalPage =
					((Integer) sectionTotalPages.elementAt(0)).intValue();
				nextSectionStartPage =
					((Integer) sectionStartPage.elementAt(0)).intValue();
			}
			if (pageAdded)
			{
				curPage--;
			}
		}
	}

	/**
	 * Each pass gets its own background writer. On failure kill() drops queued jobs before the
	 * exception is rethrown. calculated marks that at least one pass finished, which freezes the
	 * colour banding.
	 */
	protected boolean exportDHTML() throws Exception
	{
		exportThread = new ExportThread(this);
		try
		{
			exportThread.start();
			exportTime = System.currentTimeMillis();
			boolean retVal = exportDHTMLHelper();
			exportThread.finish();
			calculated = true;
			return retVal;
		}
		catch (Exception e)
		{
			exportThread.kill();
			throw e;
		}
	}

	/**
	 * Order matters: tables are formatted first, then come page and report headers, every table,
	 * the report footer and the page footer. Output is closed only on a real pass, never in
	 * counting or fit-group trials.
	 */
	protected boolean exportDHTMLHelper() throws Exception
	{

		String urlStr = null;

		formatTable();

		Vector tables = report.getReportTables();

		if (tables.size() > 0)
		{
			ReportTable table = (ReportTable) tables.elementAt(0);
			hTable = (ReportTable) tables.elementAt(0);
			fTable = (ReportTable) tables.elementAt(tables.size() - 1);

			// Drill-down reports are uploaded once per export; ddBytesSentToServlet stops the
			// writing pass from sending them again and switches links to KEY references.
			if (report.isDynamicExport && report.currentNode != null && !ddBytesSentToServlet){
				for (int i = 0; i < report.currentNode.getChildCount(); i++){
					drilldownDynamicExport(report.currentNode.getChildAt(i));
				}
			}

			writeHeadTag();
			writeWaterMark(evalText, true);
			if (report.isExportToMultiPages())
			{
				writeLinks(true);
			}
			
			// A drill-down parameter form takes the top of the page, so content starts formsHeight
			// pixels lower.
			if (writeForm())
			{
				elementYPos += formsHeight;
			}

			// The header height is remembered so pageBreak can tell an empty page, one holding
			// only its header, from one with content.
			pageHeaderHeight = writeSection(report.getPageHeader(), table);

			writeSection(report.getReportHeader(), table);

			// Each table starts with empty repeat-section stacks and its own column-wrap settings,
			// which are cleared again after it is written.
			for (int i = 0; i < tables.size(); i++)
			{
				table = (ReportTable) tables.elementAt(i);
				initRepeatSection();
				setColumnWrap();
				writeReportTable(table);
				resetColumnWrap();
			}		
			
			writeSection(report.getReportFooter(), fTable);		
			
			
			// The page footer goes at the bottom of the usable area rather than right after the
			// content.
			if(report.isExportToMultiPages())
			{	
				elementYPos = pageHeight;
			}
			
			if(report.isExportToSingleWPagination())
			{	
				// Example: PHeight 1100, browser margin 40, page 3 and pageHeight 880 give 1060 *
				// 2 + 880 = 3000, the footer position in the third page's band.
				elementYPos = (report.getPHeight() - getBrowserMargin()) * (currentPageNumber - 1) + pageHeight;
			}
			
			writeSection(report.getPageFooter(), fTable, false);

			
			if (report.isExportToMultiPages())
			{
				writeLinks(false);
			}
			writeWaterMark(contactText, false);
			
			// In multi-page output the final page becomes prefix_LAST when there was more than one
			// page, or prefix_FIRST for a one-page report, matching the names
			// closeCurrentFileOutput uses for earlier pages.
			if (!checkTotalPageNumber && !checkFitGroupOnPage)
			{
				if ((originalFileName != null) && report.isExportToMultiPages())
				{

					writeTailTag();

					String strToExport = out.toString();
					try
					{
						if (totalPageNumber > 1){
							// Call export("myfile.txt", "myfile_LAST.tpl")
							if (debugMode) System.out.println("EXPORT " + lastFileName + ": " +
								((double)(System.currentTimeMillis() - exportTime)/1000.0));
							// Written in the background; the first page file is written
							// synchronously instead.
							exportThread.queue(strToExport.getBytes(), lastFileName);
							exportTime = System.currentTimeMillis();
						}
						else{
							// Call export("myfile.txt", "myfile_FIRST.tpl")
							if (debugMode) System.out.println("EXPORT " + 
								Report.getFullName(prefix + "_FIRST", getExtension()) + ": " +
								((double)(System.currentTimeMillis() - exportTime)/1000.0));
							new WriteDataFile().output(strToExport.getBytes(),
								Report.getFullName(prefix + "_FIRST", getExtension()));
							exportTime = System.currentTimeMillis();
						}
						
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
					writeTailTag();
					out.flush();
					out.close();
				}
			}
			return true;
		}
		else
		{
			throw new Exception(
				"The report does not contain any table. Please check and try again later.");
		}

	}

	protected void initRepeatSection()
	{
		sectionList = new Vector();
		tableList = new Vector();
	}

	/**
	 * Column wrap applies only to columnar and mailing-label reports that define a ColumnWrap;
	 * every other case is cleared.
	 */
	void setColumnWrap()
	{
		if (this.report.getReportType()
			== IReportTypeConstants.COLUMNAR
			|| this.report.getReportType()
				== IReportTypeConstants.MAILINGLABELS)
		{
			if(this.report.getColumnWrap() != null)
			{
				doColumnWrap = true;
				double actualPageWidth = getPageWidth();
				columnWrapWidth = this.report.getColumnWrap().getXPos();
				columnWrapCount = this.report.getColumnWrap().getWrapCount();
				// Extra columns that fit across the page: page width 8.5 and wrap width 2.5 give
				// floor(3.4) - 1 = 2, so rows flow into 3 columns.
				int maxWrapCount = ((int) Math.floor(actualPageWidth / this.report.getColumnWrap().getX())) - 1;
				
				// A negative or too large configured count is replaced by the maximum, and a page
				// narrower than one column clamps the result to 0.
				if(columnWrapCount < 0 || columnWrapCount > maxWrapCount)
				{
					columnWrapCount = maxWrapCount;
				}	
				
				if(columnWrapCount < 0)
				{
					columnWrapCount = 0;
				}
			}
			else
			{
				resetColumnWrap();
			}
		}
		else
		{
			resetColumnWrap();
		}
	}
	
	protected double getPageWidth()
	{
		return this.report.getActualPageWidth();
	}
	
	void resetColumnWrap()
	{
		columnWrapWidth = 0;
		columnWrapCount = 0;
		doColumnWrap = false;
		resetColumnWrapTableUI();		
	}
	
	void resetColumnWrapTableUI()
	{
		columnWrapInitialRow = 0;
		columnWrapDisplayRow = 0;		
	}
	
	void formatTable() throws Exception
	{
		report.formatTable();
	}
	
	/**
	 * Returns either the section itself or a modified copy with formatted cells swapped in,
	 * tree-specific cells appended, a tree-specific height applied and resizable cells grown to
	 * fit their text. All changes are made on oldSection, which deepCopy fills at most once so
	 * later steps build on earlier ones.
	 */
	protected ReportSection resizeSection(
		ReportGraphics reportGraphics,
		ReportSection section, ReportTable table)
		throws Exception
	{
		boolean resized = false;
		ReportSection oldSection = new ReportSection();
		boolean doFormat = false;
		int i;
		boolean deepCopyOnce = false;
		// Cells, added cells and heights can differ per tree path, so the current treeStructure
		// picks which variant applies.
		if (treeStructure != null)
		{
			if (section.hasFormattedCell(treeStructure))
			{
				if (!deepCopyOnce)
				{
					oldSection.deepCopy(section);
				}
				deepCopyOnce = true;
				Hashtable formattedCells =
					oldSection.getFormattedCells(treeStructure);
				// Cells whose index has a formatted replacement are swapped in the copy's cell
				// array.
				ReportCell[] data = oldSection.getCells();
				for (i = 0; i < data.length; i++)
				{
					if (formattedCells.containsKey(new Integer(i)))
					{
						ReportCell tempCell =
							(ReportCell) formattedCells.get(
								new Integer(i));
						data[i] = tempCell;
					}
				}
				doFormat = true;
				resized = true;
			}

			if (section.hasSectionCells(treeStructure))
			{
				Vector prependElements =
					section.getSectionCells(treeStructure);
				if (!deepCopyOnce)
				{
					oldSection.deepCopy(section);
				}
				deepCopyOnce = true;
				if (prependElements != null)
				{
					for (i = 0; i < prependElements.size(); i++)
					{
						oldSection.addData(
							(ReportCell) prependElements.elementAt(i));
					}
				}
				doFormat = true;
				resized = true;
			}

			if (section.getHeight(treeStructure) > 0)
			{
				if (!deepCopyOnce)
				{
					oldSection.deepCopy(section);
				}
				deepCopyOnce = true;
				oldSection.setHeight(section.getHeight(treeStructure));
				doFormat = true;
				resized = true;
			}

		}
		//reset heights of resizable
		//section's elements to fit text
		// in them
		for (i = 0;
			(i < section.getCellCount()) && (!doFormat);
			i++)
		{
			if (section.getData(i).isVisible() && section.getData(i).isResizeToFitContent())
			{
				if (!deepCopyOnce)
				{
					oldSection.deepCopy(section);
				}
				deepCopyOnce = true;
				doFormat = true;
			}
		}

		// Collects cells that do not resize themselves, so they can be scaled if the section must
		// grow to its minimum height.
		Vector textBoxes = new Vector();
		if (doFormat)
		{
			for (i = 0; i < oldSection.getCellCount(); i++)
			{
				ReportCell data = oldSection.getData(i);
				if (!data.isResizeToFitContent())
				{
					// Only cells whose class is exactly ReportCell (not subclasses) and grids
					// count as text boxes to scale.
					if (data
						.getClass()
						.getName()
						.equalsIgnoreCase(
							ReportCell
								.class
								.getName())
						|| data instanceof ReportGrid)
						// when the class is not ReportCell, there is an image in the cell
					{
						textBoxes.addElement(data);
					}
					continue;
				}
				// Formatted with the real page numbers so page-number fields are measured with the
				// text they will show.
				ReportCell newData = table.formatCell(
					data, getPage(), 1, getTotalPageNumber(), 1, report);
				double textHeight =
					reportGraphics.getTextHeight(
						newData.getText(),
						newData.getRefFontToDraw(this.report.isAdjustFont()),
						newData.getWidth(),
						newData.getAlign(),
						newData.isNoWrap());
				// Only growth is applied: text shorter than the cell leaves it as designed, while
				// taller text grows the cell and shifts the elements below it down by the
				// difference.
				if (textHeight > newData.getHeight())
				{
					//shift the elements of
					// the section after it
					ReportSection.resizeVerticallyAndShift(
						data,
						oldSection,
						textHeight - newData.getHeight());
					resized = true;
				}
			}
		}
		// Example: a copy 100 high with a minimum of 150 gives ratio (150-100)/100 + 1 = 1.5, so
		// every text box is made 1.5 times taller. The minimum is read again because scaling can
		// change it.
		if (resized)
		{
			double minHeight = oldSection.getMinHeight();
			if (oldSection.getHeight() < minHeight)
			{
				if (oldSection.isResizeToFitContent())
				{
					// adjust the section and elements inside it
					// to fit the usable space on the page
					double ratio =
						(minHeight - oldSection.getHeight())
							/ oldSection.getHeight()
							+ 1;
					for (i = 0; i < textBoxes.size(); i++)
					{
						ReportElement thisTextBox = (ReportElement) (textBoxes.elementAt(i));
						thisTextBox.setHeight(
							thisTextBox.getHeight() * ratio);
					}
					minHeight = oldSection.getMinHeight();
				}
				oldSection.setHeight(minHeight);
			}
			return oldSection;
		}
		return section;
	}
	
	/**
	 * Row-level counterpart of resizeSection: returns the table itself or a copy fitted to row
	 * rowNum. A stored FormattedRow fixes the height and supplies rowElements, and resizable
	 * columns grow to fit their text.
	 */
	protected ReportTable resizeTable(
		ReportGraphics reportGraphics,
		ReportTable table,
		int rowNum)
		throws Exception
	{
		boolean resized = false;
		ReportTable oldTable = new ReportTable();
		boolean doFormat = false;
		int i;
		rowElements = null;
		double height = 0;
		// The row key includes the tree path when inside a tree table, so the same row number
		// under different groups finds different formatted rows.
		if (rows != null){
			FormattedRowKey rowKey = null;
			if (treeStructure != null && treeStructure.size() != 0){
				rowKey = new FormattedRowKey(rowNum, getTreeLevel());
			}
			else{
				rowKey = new FormattedRowKey(rowNum, null);				
			}
			if (rows.containsKey(rowKey)){
				FormattedRow row = (FormattedRow)rows.get(rowKey);
				if (row != null){
					height = row.getRowHeight();
					rowElements = row.getRowElements();
					for (i = 0; i < table.getColumnCount(); i++){
						oldTable.addColumn(new ReportColumn());
					}
					oldTable.deepCopy(table);
					oldTable.setHeight(height);
					doFormat = true;
					resized = true;
				}
			}
		}

		// Dual-colour banding, done only before the first pass finishes. Row 0 only seeds the
		// previous values. After that a column's flag flips when any of its referenced columns
		// changes value, but a change to an empty string does not flip it. Example with values A,
		// A, B, "", B: rows 1 to 4 get false, true, true, false.
		if (! calculated){
			if (previousRowValue == null){
				previousRowValue = new Object[table.getColumnCount()];
				previousRowIsBGColor2 = new boolean[table.getColumnCount()];
				for (i = 0; i < table.getColumnCount(); i++){
					previousRowValue[i] = table.getColumn(i).getData(rowNum);
					previousRowIsBGColor2[i] = false;
				}
			}
			else{
				for (i = 0; i < table.getColumnCount(); i++){
					int[] index = table.getColumn(i).getDualColorColInfoIndex();
					if (index != null){
						boolean changed = false;
						for (int j = 0; j < index.length; j++){
							if (previousRowValue[index[j]] == null && table.getColumn(index[j]).getData(rowNum) != null ||
							    previousRowValue[index[j]] != null && ! previousRowValue[index[j]].equals(table.getColumn(index[j]).getData(rowNum)) && ! (new String("")).equals(table.getColumn(index[j]).getData(rowNum))){
								changed = true;
								break;								
							}
						}
						if (changed){
							previousRowIsBGColor2[i] = ! previousRowIsBGColor2[i];
						}
						table.getColumn(i).setIsBGColor2(rowNum, previousRowIsBGColor2[i]);
					}
				}
			}
			// Recorded for every column, including those without banding, since banding reads
			// other columns' previous values by index.
			for (i = 0; i < table.getColumnCount(); i++){
				previousRowValue[i] = table.getColumn(i).getData(rowNum);
			}
		}
		
		//reset heights of resizable
		//section's elements to fit text
		// in them
		for (i = 0;
			(i < table.getColumnCount()) && (!doFormat); i++)
		{
			if (table.getColumn(i).isVisible() && table.getColumn(i).isResizeToFitContent())
			{
				oldTable.positionCopy(table);
				doFormat = true;
			}
		}

		Vector textBoxes = new Vector();
		if (doFormat)
		{
			// Non-resizable columns are scale targets, as in resizeSection.
			for (i = 0; i < oldTable.getColumnCount(); i++)
			{
				if (!oldTable.getColumn(i).isResizeToFitContent())
				{
					textBoxes.addElement(oldTable.getColumn(i));					
					continue;
				}
				
				ReportCell newData = oldTable.formatCell(
						oldTable.getColumn(i), rowNum, report);

				double textHeight =
					reportGraphics.getTextHeight(
						newData.getText(),
						newData.getRefFontToDraw(this.report.isAdjustFont()),
						newData.getWidth(),
						newData.getAlign(),
						newData.isNoWrap());
				if (textHeight > newData.getHeight())
				{
					//shift the elements of
					// the section after it
					ReportTable.resizeVerticallyAndShift(
							oldTable.getColumn(i),
							oldTable,
						textHeight - newData.getHeight());
					resized = true;
				}
			}
		}
		if (resized)
		{
			// Grids with a fixed, non-negative height are scaled along with the columns.
			for (i = 0; i < oldTable.getImageCount(); i++){
				Object element = oldTable.getImage(i);
				if (element instanceof ReportGrid && ((ReportGrid) element).getHeight() >= 0){
					textBoxes.addElement(element);
				}
			}
				
			
			double minHeight = oldTable.getMinHeight();
			if (oldTable.getHeight() < minHeight)
			{
				if (oldTable.isResizeToFitContent())
				{
					// adjust the section and elements inside it
					// to fit the usable space on the page					
					double ratio =
						(minHeight - oldTable.getHeight())
							/ oldTable.getHeight()
							+ 1;
					for (i = 0; i < textBoxes.size(); i++)
					{
						ReportElement thisTextBox =
							(ReportElement) (textBoxes.elementAt(i));
						thisTextBox.setHeight(
							thisTextBox.getHeight() * ratio);
					}
					minHeight = oldTable.getMinHeight();
				}
				oldTable.setHeight(minHeight);								
			}
			return oldTable;
		}
		return table;
	}

	/**
	 * Converts the tree path to an int array, or null at the top level.
	 */
	protected int[] getTreeLevel(){
		if (treeStructure != null && treeStructure.size() > 0){
			int[] nodeLevel = new int[treeStructure.size()];
			for (int i = 0; i < treeStructure.size(); i++){
				nodeLevel[i] = ((Integer)treeStructure.elementAt(i)).intValue();
			}
			return nodeLevel;
		}
		else{
			return null;				
		}
	}
	
	/**
	 * Builds a string key from the tree path; for example [0, 2, 1] gives "Tree_0_2_1". Returns
	 * null at the top level.
	 */
	protected String getTreeStringKey(){
		if (treeStructure != null && treeStructure.size() > 0){
			String key = "Tree_";
			int s = treeStructure.size();
			for (int i = 0; i < s - 1; i++){
				key += ((Integer)treeStructure.elementAt(i)).intValue() + "_" ;
			}
			key += (Integer)treeStructure.elementAt(s-1);
			return key;
		}
		else{
			return null;				
		}
	}
		
	/**
	 * Index of the innermost group, or 0 outside tree tables.
	 */
	protected int getCurrentSectionID(){
		if (treeStructure != null && treeStructure.size() > 0){
			int s = treeStructure.size();
			return ((Integer)treeStructure.elementAt(s-1)).intValue();
		}
		return 0;
	}
	
	/**
	 * Replays the registered repeat-on-every-page sections, outermost first, after a page break.
	 * It stops at the section that caused the break, or at its parent, because the caller is about
	 * to write that one itself.
	 */
	protected void writeRepeatSection(ReportSection section) throws Exception
	{
		isWriteRepeatSection = true;
		if (sectionList != null)
		{
			for (int i = 0; i < sectionList.size(); i++)
			{
				ReportSection repeatSection =
					(ReportSection) sectionList.elementAt(i);
				if (repeatSection == section)
				{
					isWriteRepeatSection = false;
					return;
				}
				for (int j = 0; j < repeatSection.getSectionCount(); j++)
				{
					if (repeatSection.getSection(j) == section)
					{
						isWriteRepeatSection = false;
						return;
					}
				}
				writeSection(
					repeatSection,
					(ReportTable) tableList.elementAt(i),
					true);
			}
		}
		isWriteRepeatSection = false;
	}

	/**
	 * Pushed by writeReportTable before a table's rows and popped after them, so the stacks hold
	 * only headers of tables that are still open.
	 */
	protected void addRepeatSection(
		ReportSection section,
		ReportTable table)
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
	 * ColumnWrap markers are never drawn. With column wrap on, anything reaching past the first
	 * column is skipped: with a wrap width 200, a cell at x 150 that is 80 wide ends at 230 and is
	 * skipped.
	 */
	protected boolean skipCell(ReportElement cell){
		if(cell instanceof ColumnWrap)
			return true;
		
		if(!doColumnWrap)
			return false;
	
		if ((cell.getXPos() + cell.getWidthOfElement())
			> columnWrapWidth)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Ends the current page when the layout needs one. In modes other than multi-page and
	 * single-file pagination it does nothing, so plain output is one continuous page.
	 */
	protected void pageBreak(
		ReportSection section)
		throws Exception
	{
		if (checkVisibility)
		{
			throw new Exception("Subreport page break.");
		}

		// A cursor still inside the page header means nothing has been written on this page yet.
		if (elementYPos <= pageHeaderHeight)
		{
			return;
		}
		
		if(this.report.isExportToSingleWPagination())
		{	
			// Top of the current page's band in the continuous coordinate space; content that has
			// not passed its header does not break.
			int pageSizeHeight = (report.getPHeight() - getBrowserMargin()) * (currentPageNumber - 1); 
	
			if (elementYPos <= pageSizeHeight + pageHeaderHeight)
				return;
				
			int curPageHeight = pageSizeHeight + pageHeight;
			
			if(section != null)
			{
				// Breaks only when the section would cross the bottom of the usable area, unless
				// forcePageBreak is set. With no section, 0.3 inch of slack is required instead.
				if (elementYPos + section.getHeightOfElement() < curPageHeight && !forcePageBreak)
				{
					return;
				}			
			}
			else
			{
				if (elementYPos + QbUtil.toPixel(0.3) < curPageHeight)
				{
					return;
				}				
			}
		}
	
		// Multi-page output closes the file with its footer, advances both counters and opens a
		// new file with its header. A section that resets numbering restarts currentPage at 1 and
		// records where that numbering began.
		if (this.report.isExportToMultiPages())
		{
			closeCurrentFileOutput();
			currentPageNumber++;
			currentPage++;
			if(section != null)
			{	
				if(section.isResetPageNumber())
				{
					currentPage = 1;
					savedStartPage = currentPageNumber;
				}
			}
			startNewFileOutput();
			writeRepeatSection(section);
		pagebreaks++;

		}
		else if (this.report.isExportToSingleWPagination())
		{
			// Single-file pagination writes the footer and banner for the finished band and then
			// the next band's header into the same stream.
			endPage();
			currentPageNumber++;
			currentPage++;
			if(section != null)
			{
				if(section.isResetPageNumber())
				{
					currentPage = 1;
					savedStartPage = currentPageNumber;
				}
			}
			startNewPage();
			writeRepeatSection(section);
		pagebreaks++;
		}		
	}
	
	/**
	 * Example: pageHeight 880 and cursor at 800 leave 80 pixels, so a section 100 high breaks. In
	 * single-file pagination the cursor is absolute and the difference is usually negative after
	 * page 1, so the real fit test is the one inside pageBreak(section).
	 */
	protected void pageBreak(int height, ReportSection section)
		throws Exception
	{

		if ((pageHeight - elementYPos) >= height)
		{
			return;
		}
		
		pageBreak(section);		
	}
		
	/**
	 * Row-level break that also handles column wrap. columnWrapRowInfo holds {current wrap column,
	 * y at the top of the column block, lowest y reached}, and the updated array is returned.
	 */
	protected int[] pageBreak(int height, int[] columnWrapRowInfo, int rowIdx, int rowCount) throws Exception
	{
		
		// Without pagination, rows are split evenly: 10 rows into 3 columns gives ceil(10/3) = 4
		// per column, so row 4 moves to column 1, saving the lowest y and going back up to the
		// block top.
		if (!this.report.isExportToMultiPages() && !this.report.isExportToSingleWPagination() && !checkVisibility)
		{
			if(columnWrapCount > 0)
			{
				if(columnWrapDisplayRow == 0)
				{
					columnWrapDisplayRow = (int)Math.ceil((double)rowCount / (double)(columnWrapCount + 1));
				}

				if((int)Math.floor((double)rowIdx / (double)columnWrapDisplayRow) > columnWrapRowInfo[0])
				{
					columnWrapRowInfo[2] = elementYPos;
					elementYPos = columnWrapRowInfo[1];
					columnWrapRowInfo[0]++;
				}	
			}
			return columnWrapRowInfo;
		}			
		
		if ((pageHeight - elementYPos) >= height)
		{
			return columnWrapRowInfo;
		}
		
		// When the last wrap column is full, a real page break follows, and the next page's block
		// starts after the rows already shown.
		if(columnWrapRowInfo[0] >= columnWrapCount)
		{
			pageBreak(null);
			columnWrapRowInfo[0] = 0;
			columnWrapRowInfo[1] = elementYPos;
			columnWrapRowInfo[2] = elementYPos;
			columnWrapInitialRow = columnWrapDisplayRow + columnWrapInitialRow;
			columnWrapDisplayRow = 0;
			return columnWrapRowInfo;
		}
		else
		{
			// Otherwise the row moves to the next wrap column at the block top. The first overflow
			// fixes rows per column; for example, overflowing at row 7 of the first block gives 7.
			columnWrapRowInfo[2] = elementYPos;
			elementYPos = columnWrapRowInfo[1];			
			if(columnWrapDisplayRow == 0)
			{
				columnWrapDisplayRow = rowIdx - (columnWrapInitialRow * (columnWrapCount + 1));
			}
			
			columnWrapRowInfo[0]++;			
			return columnWrapRowInfo;
		}
	}
	
	protected int writeSection(
		ReportSection section,
		ReportTable table)
		throws Exception
	{
		return writeSection(section, table, true);
	}

	/**
	 * Scripts may change a section's colour, visibility and paging flags for one occurrence. The
	 * design values are saved before and restored after, so the next occurrence starts from the
	 * design again.
	 */
	protected int writeSection(
		ReportSection section,
		ReportTable table, boolean allowPageBreak)
		throws Exception
	{		
		Color bgColor = null;
		boolean printonNewPage = false;
		boolean visible = false;
		boolean resetPageNumber = false;
	
		if (section.getScriptObj() != null)
		{
			bgColor = section.getBgColor();
			printonNewPage = section.isPrintOnNewPage();
			visible = section.isVisible();
			resetPageNumber = section.isResetPageNumber();	
			section.getScriptObj().applyScript(
				table,
				currentPageNumber,
				1,
				totalPageNumber,
				1,
				report,
				section);
		}
		
		
		int heightOfElement =
			writeSectionHelper(section, table, allowPageBreak);

		for (int i = 0; i < section.getSectionCount(); i++)
		{
			ReportSection subSection = section.getSection(i);
			// Sub-sections inherit the parent's repeat flag, which also turns off subreport
			// resizing in them.
			subSection.setRepeatOnEveryPage(section.isRepeatOnEveryPage());
			writeSection(subSection, table, allowPageBreak);
	}
	
	if (section.getScriptObj() != null)
	{
		section.setBgColor(bgColor);
		section.setPrintOnNewPage(printonNewPage);
		section.setVisible(visible);
		section.setResetPageNumber(resetPageNumber);
	}
	
	return heightOfElement;
}

/**
 * True when every index on the tree path is 0, that is, for the first group at every level, and
 * also when the path is empty.
 */
private boolean isFirstValue(){
	int values[] = QbUtil.convertVectorToIntArray(treeStructure);
	for (int i=0; i<values.length; i++)
		if ( values[i] != 0 )
			return false;

	return true;			
}

/**
 * Resetting sections always ask for a new page, except when they are print-on-new-page with
 * skip-first-value, the cursor has moved, and this is the first group. Other sections ask only
 * when print-on-new-page is set, with the same skip-first-value exception.
 */
private boolean printOnNewPage(ReportSection section){
	if (section.isResetPageNumber()){
		if ( !section.isPrintOnNewPage() || 
			 !(elementYPos > 0) || 
			 !section.isSkipFirstValue() || 
			 !isFirstValue() )
			 return true;
	} else {
		if ( section.isPrintOnNewPage() && 
			 !(section.isSkipFirstValue() && elementYPos > 0 && isFirstValue()) )
			 return true;
	}

	return false;
}

/**
 * Writes one section at the cursor and moves the cursor below it. It returns the height of the
 * section as written (0 when null, hidden or empty), which callers use as the page-header height.
 */
protected int writeSectionHelper(
		ReportSection section,
		ReportTable table, boolean allowPageBreak)
		throws Exception
	{
		if (section == null)
			return 0;

		if (!section.isVisible())
			return 0;
			
		// The tree key of the resetting section is saved in treeCopy, so
		// addSectionTotalPagesTableEntry records page counts only for that section's level.
		if (section.isResetPageNumber()){		
			resetPageNumber = true;
			treeCopy = getTreeStringKey();
			if (sectionTotalPagesTable == null)
				sectionTotalPagesTable = new Hashtable();
			if (sectionTotalPages == null)				
				sectionTotalPages = new Vector();
			if (sectionStartPage == null)
				sectionStartPage = new Vector();
		}
		
		// The forced break comes before the empty-data check, so a section with nothing to draw
		// can still start a new page.
		if (!isWriteRepeatSection && printOnNewPage(section)){
			forcePageBreak = true;
			pageBreak(section);
			forcePageBreak = false;
		}

		if (hasNoData(section))
			return 0; // no data to export here
			
		//reset heights of resizable
		//section's elements to fit text
		// in them
		
		ReportSection currentSection =
			resizeSection(reportGraphics, section, table);

		// Page footers are written with allowPageBreak false, since they must stay on the page
		// they close.
		if (allowPageBreak) pageBreak(currentSection.getHeightOfElement(), section);

		writeSectionBgColor(currentSection);

		//write the elements of the section
		//sorted by their y positions
		ReportCell[] sectionData = currentSection.sortCell(1, true);
		int sectionYPos = elementYPos + currentSection.getHeightOfElement();
		ReportElement cell;
		Vector pendingSubReports = new Vector();
		int localColumnWrapCount = columnWrapCount;
		boolean localDoColumnWrap = doColumnWrap;
		
		// Page headers and footers are never column-wrapped: the loop runs once and skipCell sees
		// wrap off until it is restored after the loop.
		if(section == report.getPageHeader() || section == report.getPageFooter())
		{
			localColumnWrapCount = 0;
			doColumnWrap = false;
		}
		
		// For each wrap column, every element is drawn again shifted by k * columnWrapWidth. Text,
		// images and subreports come first, then lines and grids, so borders follow the content in
		// the document.
		for (int k = 0; k <= localColumnWrapCount; k++)
		{
			elementXPos = k * columnWrapWidth; 
			for (int i = 0; i < sectionData.length; i++)
			{
				if ((sectionData[i] instanceof ReportLine) || (sectionData[i] instanceof ReportGrid))
				{
					continue;
				}
				if(skipCell(sectionData[i]))
					continue;
					
				cell =
					table.formatCell(
						sectionData[i],
						getPage(),
						1,
						getTotalPageNumber(), 1,
						report);
				if ((cell instanceof SubReportObject) || (cell instanceof ReportRTFObject))
				{
					// Subreports in repeating sections, page headers or page footers keep a fixed
					// size, so they cannot push content onto further pages.
					if (currentSection.isRepeatOnEveryPage() || section == report.getPageHeader() || section == report.getPageFooter())
					{
						cell.setResizeToFitContent(false);
					}
					// During counting or trial passes only resizable subreports run, because only
					// their real height changes the layout.
					if ((!checkTotalPageNumber && !checkFitGroupOnPage) || cell.isResizeToFitContent()) 
					{
						ISubReportExport subReportExport = null;
						if (cell instanceof SubReportObject)
							subReportExport = writeSubReport((SubReportObject) cell, table);
						else
							subReportExport = writeRTFObject((ReportRTFObject) cell, table);

						// successfully export
						if (subReportExport != null
							&& subReportExport.isFinished())
						{
							// A finished, resizable subreport that ends below the section pushes
							// the section's end down to its bottom.
							if (subReportExport.getY() > sectionYPos && cell.isResizeToFitContent())
							{
								sectionYPos = subReportExport.getY();
							}
						}
						else if (subReportExport != null){
							// Inserting at the front keeps the vector in reverse order;
							// writeOnePageOfSubReports walks it from the end, so subreports resume
							// in their original order.
							pendingSubReports.insertElementAt(subReportExport, 0);
						}
					}
				}
				else if (!checkTotalPageNumber && !checkFitGroupOnPage)
				{
					writeTableDataElement(cell, table, currentSection);
				}
			}
			for (int i = 0; i < sectionData.length; i++)
			{
				if ((sectionData[i] instanceof ReportLine) || (sectionData[i] instanceof ReportGrid))
				{
					if(skipCell(sectionData[i]))
						continue;
					cell =
						table.formatCell(
								sectionData[i],
								getPage(),
								1,
								getTotalPageNumber(), 1,
								report);	
					writeTableDataElement(cell, table, currentSection);
				}
			}
		}
		
		doColumnWrap = localDoColumnWrap;
		// Unfinished subreports continue across new pages, and the cursor ends wherever the last
		// page of them finished.
		if (pendingSubReports.size() > 0){
			elementYPos =
				writeRemainingSubReports(pendingSubReports, section);
		}
		else{
			elementYPos += currentSection.getHeightOfElement();
			if (sectionYPos > elementYPos){
				elementYPos = sectionYPos;
			}
		}
		elementXPos = 0;

		closeSectionTag();

		return currentSection.getHeightOfElement();
	}

	protected void writeReportTable(ReportTable table) throws Exception{
		writeReportTable(table, 0);		
	}
	/**
	 * Writes a table's header, its body (tree tables recurse into each group's sub-table, plain
	 * tables write rows) and its footer. index is the tree depth, which selects the break column
	 * for fit-group checks.
	 */
	protected void writeReportTable(ReportTable table, int index)
		throws Exception
	{
		writeSection(table.getHeader(), table);

		// A repeating header is registered after it is first written, so only later page breaks
		// replay it.
		if (table.getHeader().isRepeatOnEveryPage())
			addRepeatSection(table.getHeader(), table);

		if (treeStructure == null){
			treeStructure = new Vector();
		}
		if (table instanceof ReportTreeTable)
		{
			ReportTreeTable treeTable = (ReportTreeTable) table;
			for (int j = 0; j < treeTable.countSubTable(); j++)
			{
				treeStructure.addElement(new Integer(j));
				// indexArray, when present, maps display order to physical sub-table order, for
				// example after sorting groups.
				int physicalRowIndex =
					(treeTable.indexArray == null)
						? j
						: treeTable.indexArray[j];
						
				// Fit-group applies when no trial is already running, this depth has a break
				// column marked fit-group-on-page, and this is not a first group that the column
				// says to skip.
				if (!checkFitGroupOnPage
					&& report.breakColIndex != null
					&& report.breakColIndex.length > index
					&& (! report.colInfo[report
						.breakColIndex[index]].skipFirstValueForFitGroup()
						|| j > 0)
					&& report
						.colInfo[report.breakColIndex[index]]
						.isFitGroupOnPage())
				{
					// The group is laid out once as a trial with output suppressed and any
					// exception ignored. The cursor is then rewound, and if the trial crossed a
					// page, the page counters are restored and a break is taken so the group
					// starts on a new page.
					pagebreaks = 0;
					int startX = elementXPos;
					int startY = elementYPos;
					int startCurrentPage = currentPage;
					int startSavedStartPage = savedStartPage;
					checkFitGroupOnPage = true;
					try
					{
						writeReportTable(treeTable.getSubTable(physicalRowIndex), index + 1);
					}
					catch (Exception ex){}
					checkFitGroupOnPage = false;
					elementXPos = startX;
					elementYPos = startY;
					if (pagebreaks > 0){
						currentPageNumber -= pagebreaks;
						currentPage = startCurrentPage;
						savedStartPage = startSavedStartPage;
						pageBreak(null);
					}
				}
								
				// The real layout of the group, after any break the trial made necessary.
				writeReportTable(treeTable.getSubTable(physicalRowIndex), index + 1);
			}
		}
		else
		{
			writeCells(table);
		}

		writeSection(table.getFooter(), table);
		
		// Called both before and after the tree path is shortened, so the entry is recorded at
		// whichever level matches the saved resetting section's key.
		addSectionTotalPagesTableEntry();

		// Each call ends by dropping the last tree index, the one its caller pushed for it; at the
		// top level the path is simply cleared.
		if (treeStructure.size() > 1){
			treeStructure.removeElementAt(treeStructure.size() -1);
		}
		else{
			treeStructure.removeAllElements();
		}

		addSectionTotalPagesTableEntry();

		if(table.getHeader().isRepeatOnEveryPage())
			removeRepeatSection();
	}
	
	protected void addSectionTotalPagesTableEntry(){
		// Recorded only in the counting pass and only for the resetting section's tree key. A key
		// seen again replaces its last entry, so the final page count for that occurrence wins.
		if (sectionTotalPagesTable != null && getTreeStringKey() != null
					&& treeCopy.equals(getTreeStringKey()) && populateTable) {
					
			if (sectionTotalPagesTable
				.containsKey(getTreeStringKey())) {
				sectionTotalPages.removeElementAt(
					sectionTotalPages.size() - 1);
				sectionStartPage.removeElementAt(
					sectionStartPage.size() - 1);
			}
			sectionTotalPagesTable.put(
				getTreeStringKey(),
				new Integer(currentPage));
			sectionTotalPages.addElement(new Integer(currentPage));
			sectionStartPage.addElement(new Integer(savedStartPage));
		}		
	}
	
	/**
	 * Writes every row of a plain table: each row is fitted by resizeTable, checked for page
	 * breaks and wrapped columns, and its cells, extra row cells, lines and grids are drawn.
	 * Images, subreports and rich text are one-time elements written once at the first row and
	 * again after each page break until they are placed.
	 */
	protected void writeCells(ReportTable table)
		throws Exception
	{		
		Color bgColor = null;
		boolean printonNewPage = false;
		boolean visible = false;
		
		if (table.getScriptObj() != null)
		{
			bgColor = table.getBgColor();
			printonNewPage = table.isPrintOnNewPage();
			visible = table.isVisible();
			table.getScriptObj().applyScript(table, currentPageNumber, 1, totalPageNumber, 1, report, table);
		}	
		
		if (!table.isVisible())
			return;
			
		int nRow = table.getRowCount();

		// prepare for images
		ReportImage[] sortedImages = table.getSortedImages();
		
		// prepare for subreports		
		SubReportObject[] sortedSubReports = table.getSortedSubReports();
		
		// prepare for rich text objects
		ReportRTFObject[] sortedRTFObjects = table.getSortedRTFObjects();
		
		Vector pendingSubReports = new Vector();
		Vector oneTimeCellList = new Vector();
		Vector oneTimeCellYPositions = new Vector();
		
		// Lines are excluded entirely and grids are drawn per row below; everything else goes into
		// the one-time list with its y offset, inserted at the front so the list is in reverse
		// order.
		for (int i = 0; i < sortedImages.length; i++){
			if (!(sortedImages[i] instanceof ReportLine)){
				if(skipCell(sortedImages[i]))
					continue;
					
				if (!(sortedImages[i] instanceof ReportGrid)){
					oneTimeCellList.insertElementAt(sortedImages[i], 0);
					oneTimeCellYPositions.insertElementAt(new Integer(sortedImages[i].getYPos()), 0);
				}						
			}
		}
		
		for (int i = 0; i < sortedSubReports.length; i++){
			oneTimeCellList.insertElementAt(sortedSubReports[i], 0);
			oneTimeCellYPositions.insertElementAt(new Integer(sortedSubReports[i].getYPos()), 0);		
		}
		
		for (int i = 0; i < sortedRTFObjects.length; i++){
			oneTimeCellList.insertElementAt(sortedRTFObjects[i], 0);
			oneTimeCellYPositions.insertElementAt(new Integer(sortedRTFObjects[i].getYPos()), 0);		
		}
		

		int maxY = 0;		
		
		ReportSection headerSection = table.getMasterSection();
		
		// Starts at wrap column 0, with the block top and lowest y at the current cursor.
		int[] columnWrapRowInfo = new int[]{0, elementYPos, elementYPos};
		
		resetColumnWrapTableUI();
		ReportTable originalTable = table;
		// Pre-formatted rows are read from the original table, because table is replaced by each
		// row's resized copy.
		rows = originalTable.getFormattedRows();
		for (int j = 0; j < nRow; j++){
			int physicalRowIndex = j;
			if (table.indexArray != null){
				physicalRowIndex = table.indexArray[j];
			}
			elementXPos = 0;
			// each row is written from its resized copy of the table
	 		table = resizeTable(reportGraphics, originalTable, physicalRowIndex);
			ReportImage[] newimages = table.getSortedImages();
			// Rows with nothing visible and no extra cells are skipped, except the first row when
			// there are one-time elements or a master section to place.
			if (rowElements == null && ! table.hasVisibleElements() && (j > 0 || (oneTimeCellList.size() == 0 && hasNoData(headerSection)))){
				continue;
			}
			
			ReportColumn[] cells =
				table.getSortedVisibleColumns();
			
			int rowHeight = table.getHeightOfElement();
											
			// On the first row the master section is resized, and the row is made tall enough to
			// hold it, so the page-break check accounts for it.
			if (!hasNoData(headerSection) && j == 0)
			{
				headerSection =
					resizeSection(
						reportGraphics,
						headerSection,
						table);
				int maxElementY =
					headerSection.getHeightOfElement()
						+ headerSection.getYPos();
				if (maxElementY > rowHeight)
					rowHeight = maxElementY;
			}
			int currentPageNum = currentPageNumber;
			
			// print-on-new-page on the table breaks before every row after the first; otherwise
			// the column-wrap-aware check decides.
			if(table.isPrintOnNewPage() && j != 0){
				pageBreak(null);
			}else{
				columnWrapRowInfo = pageBreak(rowHeight, columnWrapRowInfo, j, nRow);
			}
	
			// One-time elements are written on the first row and again whenever this row started a
			// new page, so parts deferred from the last page continue.
			if(currentPageNumber > currentPageNum || j == 0)
			{
				//write one-time cells
				maxY =
					writeVisibleOneTimeElements(
						oneTimeCellList,
						oneTimeCellYPositions,
						pendingSubReports, table);
			}

			if (! hasNoData(headerSection) && j == 0)
			{
			writeMasterSection(headerSection, table);				

				if (maxY <
					elementYPos
						+ headerSection.getYPos()
						+ headerSection.getHeightOfElement())
					maxY =
						elementYPos
							+ headerSection.getYPos()
							+ headerSection.getHeightOfElement();
			}				

			ReportElement newCell;
			// Row index within the current wrap column, passed to formatCell. Example: 4 rows per
			// column, wrap column 1, count 2 and initial row 0 make row 5 format as row 1.
			int customFormatRow = j - (columnWrapDisplayRow * columnWrapRowInfo[0]) -  (columnWrapCount * columnWrapInitialRow);
	
			int rowXPos = columnWrapRowInfo[0] * columnWrapWidth;
			elementXPos = rowXPos;
			// The background band and the row-closing tag belong to the first wrap column only.
			if (rowXPos == 0){
				writeSectionBgColor(table);
			}
			
			if(!checkTotalPageNumber && !checkFitGroupOnPage)
			{
				for (int k = 0; k < cells.length; k++)
				{
				if(skipCell(cells[k]))
					continue;
					
				newCell = table.formatCell(cells[k], physicalRowIndex, customFormatRow, report);
				writeTableDataElement(newCell, table, physicalRowIndex, table);

				}
				
				if (rowElements != null){
					for (int k = 0; k < rowElements.size(); k++){
						writeTableDataElement((ReportCell)rowElements.elementAt(k), table, physicalRowIndex, table);						
					}
				}
					
				for (int k = 0; k < newimages.length; k++)
				{
				 if(skipCell(newimages[k]))
					continue;
					 
					if(newimages[k] instanceof ReportLine || newimages[k] instanceof ReportGrid){
						writeTableDataElement(newimages[k], table, physicalRowIndex, table);
					}
				}
				
							
			}   
	
			// Invisible rows without extra cells take no vertical space.
			if (table.hasVisibleElements() || rowElements != null)
				elementYPos += table.getHeightOfElement();			
	
			if (rowXPos == 0)
				closeRowTag();
		}

		// Leftover one-time elements or subreports continue on further pages. Otherwise the cursor
		// moves below the lowest one-time element or wrapped column if that is further down.
		if ((pendingSubReports.size() > 0) || (oneTimeCellList.size() > 0))
		{
			elementYPos =
				writeRemainingSubReports(
					pendingSubReports,
					oneTimeCellList,
					oneTimeCellYPositions,
					null,
					table);
		}
		else
		{	
			if (elementYPos < maxY)
				elementYPos = maxY;

			if(elementYPos < columnWrapRowInfo[2])
				elementYPos = columnWrapRowInfo[2];				
		}
		elementXPos = 0;
		
		if (table.getScriptObj() != null)
		{
			table.setBgColor(bgColor);
			table.setPrintOnNewPage(printonNewPage);
			table.setVisible(visible);
		}
	}

	/**
	 * Writes an IMG tag for a barcode cell, or nothing for empty text. Files are named from the
	 * file prefix, or from the image prefix when there is none, plus "_BARCODE_" and a running
	 * number.
	 */
	protected String writeBarcode(ReportElement cell) throws IOException,Exception{
		if(cell.getText().equals(""))
			return "";
			
		String imageFile = Report.getFullName((prefix != null ? prefix : imageName) + "_BARCODE_" + barcodeCount,
			IExportConstants.BARCODE);
				
		BarcodeFormat barcodeFormat = (BarcodeFormat) ((ReportCell)cell).getDataFormat();
		String text = BarcodeUtil.getBarcodeString(cell, barcodeFormat);
		int type = barcodeFormat.getformat();
		
		String barcodeName = null;
		// In file output the image is rendered later by the export thread and referenced by its
		// bare file name. In dynamic output it is encoded to GIF now and uploaded to get a URL.
		if (! report.isDynamicExport){
			ExportBarcode exporter = new ExportBarcode(
										imageFile,
										text,
										type,
										cell.getWidthOfElement(),
										cell.getHeightOfElement(),
										BarcodeUtil.getBarcodeLeftMargin(cell));
			exportThread.queue(exporter, null);
			barcodeName = getRelativeFileName(imageFile);
		}
		else{
			BarCode b = new BarCode();		
			b.code = text;
			b.barType = type;
			b.setSize(cell.getWidthOfElement(), cell.getHeightOfElement());
			b.setLeftMarginPixels(BarcodeUtil.getBarcodeLeftMargin(cell));
			if (type == 4){
				b.N = 3;
			}
			barCodeEncoder encoder = new barCodeEncoder(b, "GIF");
			barcodeName = doDynamicImageExport(encoder.getContent());
		}
			
		String str =
			"<IMG "
				+ qt("SRC", barcodeName)
				+ " "
				+ qt("BORDER", 0)
				+ " "
				+ qt("ALIGN",
					ALIGN[cell.getAlign()])
				+ " "
				+ qt(
					"VALIGN",
					VALIGN[cell.getVAlign()])
				+ " "
				+ qt("HEIGHT", cell.getHeightOfElement())
				+ " "
				+ qt("WIDTH", cell.getWidthOfElement())
				+ ">";
				
		// The counter moves only when a barcode was written, so numbers stay consecutive.
		barcodeCount++;
		return str;
	}
	
	/**
	 * Hook for per-element visibility; here every element passes.
	 */
	protected boolean isVisible(ReportElement cell){
		return true;
	}	

	protected void writeTableDataElement(
		ReportElement cell,
		ReportTable table,
		ReportTableElement nodeElement) throws Exception
	{
		writeTableDataElement(cell, table, 0, nodeElement);
	}
	
	/**
	 * Writes one formatted element. Lines and grids produce their own positioned DIVs; everything
	 * else is wrapped in a DIV positioned from the cursor, with an optional bookmark anchor.
	 * Nothing is written during counting or trial passes.
	 */
	protected void writeTableDataElement(
		ReportElement cell,
		ReportTable table,
		int row,
		ReportTableElement nodeElement)
		throws Exception
	{
		if (checkTotalPageNumber || checkFitGroupOnPage)
		{
			return;
		}

		if (! isVisible(cell) || ! cell.isVisible()){
			return;
		}

			
		if (cell instanceof ReportLine){
			out.write(writeReportLine((ReportLine)cell, nodeElement));
			return;
		}
		else if (cell instanceof ReportGrid){
			out.write(writeReportGrid((ReportGrid)cell, nodeElement));
			return;
		}
		
		out.write(openDivTag(cell));
		
		if(cell.getBookmark() != null)
			out.write(openAnchor(cell.getBookmark()));
			
		// Charts inside a section get the section's data so the chart is drawn from that group's
		// values.
		if (cell instanceof ReportChartObject)
		{
			ReportCell[] currentData = null;
			if (nodeElement instanceof ReportSection){
				currentData = ((ReportSection)nodeElement).getData();					
			}
			out.write(writeChart((ReportChartObject) cell, table, currentData, row));					
		}
		
		else if (cell instanceof ReportImage)
		{
			out.write(writeImage((ReportImage) cell, table, row));
		}
		
		else if (!(cell instanceof SubReportObject))
		{
			// A text cell whose format is a BarcodeFormat is drawn as a barcode image instead of
			// text. A SubReportObject reaching here leaves an empty DIV, since subreports are
			// written by writeSubReport.
			ReportCell textCell = (ReportCell)cell;
			if(textCell.getDataFormat() instanceof BarcodeFormat)
				out.write(writeBarcode(cell));
			else
				out.write(writeText(cell, table, row));
		}

		if(cell.getBookmark() != null)
			out.write(closeAnchor());

		out.write(closeDivTag());
	}

	/**
	 * Paints a full-width coloured band behind a section or row at the cursor; z-index -5 keeps it
	 * behind the elements written over it.
	 */
	protected void writeSectionBgColor(ReportElement section)
		throws IOException
	{

		if (checkTotalPageNumber || checkFitGroupOnPage)
		{
			return;
		}

		if (section.getBgColor() == null)
		{
			return;
		}
		StringBuffer buffer = new StringBuffer();

		buffer.append("<DIV ID=\"DivName");
		buffer.append(divnameCount);
		buffer.append("\" ");
		// STYLE="position:absolute; left:180pt; top:180pt; width:24pt; height:24pt; z-index:1">
		buffer.append("STYLE=\"position:absolute; ");
		buffer.append("width:").append(maxWidthOfSections).append("px; ");
		buffer
			.append("height:")
			.append(section.getHeightOfElement())
			.append("px; ");
		buffer.append("left:").append(getX(null)).append("px; ");
		buffer.append("top:").append(getY(null)).append("px; ");
		buffer.append(
			"margin:0px 0px 0px 0px; padding:0px 0px 0px 0px; ");
		buffer
			.append("background-color:")
			.append(colorToHTML(section.getBgColor()))
			.append("; ");
		buffer.append("z-index:-5; ");
		buffer.append("\">\n");

		out.write(buffer.toString());
		out.write(closeDivTag());
		
		divnameCount++;	
	}

	protected String closeDivTag()
	{
		return "\n</DIV>\n";
	}
	
	protected String closeAnchor(){
		return "</a>";
	}
	
	/**
	 * Null sections count as empty, so callers can pass optional headers and footers without
	 * checking.
	 */
	protected boolean hasNoData(ReportSection section)
	{
		return (section == null || section.hasNoDrawableData());
	}

	/**
	 * Opens a positioned DIV carrying the element's font, alignment, background and border, and
	 * uses up one DivName id.
	 */
	protected String openDivTag(ReportElement cell)
	{

		StringBuffer buffer = new StringBuffer();
		buffer.append("<DIV ID=\"DivName");
		buffer.append(divnameCount);
		buffer.append("\" ");
		// STYLE="position:absolute; left:180pt; top:180pt; width:24pt; height:24pt; z-index:1">
		buffer.append("STYLE=\"position:absolute; ");
		buffer.append(writePosition(cell));
		buffer.append("margin:0px 0px 0px 0px; padding:0px 0px 0px 0px; ");
		buffer.append(writeFont(cell));
		buffer.append(writeAlignment(cell));
		if (cell.getBgColor() != null)
			buffer
				.append("background-color:")
				.append(colorToHTML(cell.getBgColor()))
				.append("; ");
		if ((cell.getBorder() != 0) && (cell.getBorderColor() != null))
		{
			buffer.append("border-style:solid; ");
			buffer.append("border-width:").append(cell.getBorder()).append(
				"px; ");
			buffer.append("border-color:").append(
				colorToHTML(cell.getBorderColor())).append(
				"; ");
		}
		buffer.append("\">\n");

		divnameCount++;
		return buffer.toString();
	}
	
	protected String openAnchor(String anchorName){
		return "<a NAME = \"" + anchorName + "\">";
	}

	protected String writeAlignment(ReportElement cell)
	{
		return ("text-align:" + ALIGN[cell.getAlign()] + "; ");
	}

	/**
	 * Font size goes through resizeExportFont, which takes the report's adjust-font setting into
	 * account.
	 */
	protected String writeFont(ReportElement cell)
	{
		Font font = cell.getRefFont();
		int fontSize = font.getSize();
		StringBuffer buffer = new StringBuffer();

		buffer.append("color:").append(
			colorToHTML(cell.getFontColor())).append(
			"; ");
		buffer.append("font-family:").append(font.getName()).append(
			"; ");
		buffer.append("font-size:").append(
			QbUtil.resizeExportFont(fontSize, report.isAdjustFont())).append(
			"pt; ");
		buffer.append("font-weight:");
		if (font.isBold())
		{
			buffer.append("bold; font-style:");
		}
		else
		{
			buffer.append("normal; font-style:");
		}
		if (font.isItalic())
		{
			buffer.append("italic; ");
		}
		else
		{
			buffer.append("normal; ");
		}
		return buffer.toString();
	}
	
	protected String getWordWrap(ReportElement cell)
	{
		return cell.isNoWrap() ? "NOWRAP" : "";
	}

	/**
	 * A bordered element is widened by 2 * border - 1 and moved up and left by the border, so the
	 * border is drawn outside the content box. Example: border 2, width 100 and x 50 give width
	 * 103 at x 48.
	 */
	protected String writePosition(ReportElement cell)
	{
		StringBuffer buffer = new StringBuffer();
		int width = cell.getWidthOfElement();
		int height = cell.getHeightOfElement();
			
		int x = getX(cell);
		int y = getY(cell);
			
		if((cell.getBorder() != 0) && (cell.getBorderColor() != null)){
			width =  width + cell.getBorder() * 2 - 1;
			height = height + cell.getBorder() * 2 - 1;	
			x -= cell.getBorder();
			y -= cell.getBorder();
		}			
		buffer.append("width:").append(width).append("px; ");
		buffer.append("height:").append(height).append("px; ");
		buffer.append("left:").append(x).append("px; ");
		buffer.append("top:").append(y).append("px; ");
		return buffer.toString();
	}
	
	/**
	 * A negative grid height means the grid spans its node: the head grid runs from its own y to
	 * the node's bottom, and the others take the node's full height. Double borders count three
	 * times, so a solid border of 1 around width 100 gives 102 pixels starting one pixel left.
	 */
	protected String writeReportGridPosition(ReportGrid cell, ReportTableElement nodeElement){
		StringBuffer buffer = new StringBuffer();
		int h = cell.getHeightOfElement();
			
		if (cell.getHeight() < 0){
			if (cell.getHeadNode() == cell){
				h = QbUtil.toPixel(nodeElement.getHeight() - cell.getY());	
			}
			else{
				h = nodeElement.getHeightOfElement();
			}
		}
		int w;			
		int pl;
		int pt;
		if (getBorderStyle(cell).equals("double"))
		{
			w = cell.getWidthOfElement() + cell.getBorder() * 6;
			h = h + cell.getBorder() * 6;			
			pl = getX(cell) - cell.getBorder() * 3;
			pt = getY(cell) - cell.getBorder() * 3;
		}
		else
		{
			w = cell.getWidthOfElement() + cell.getBorder() * 2;
			h = h + cell.getBorder() * 2;			
			pl = getX(cell) - cell.getBorder();
			pt = getY(cell) - cell.getBorder();
		}
				
		buffer.append("width:").append(w).append("px; ");
		buffer.append("height:").append(h).append("px; ");
		buffer.append("left:").append(pl).append("px; ");
		buffer.append("top:").append(pt).append("px; ");
		return buffer.toString();
	}
	
	/**
	 * Size for a line drawn as one border side of a DIV. Horizontal lines take height - 2 as
	 * thickness and vertical lines width - 2, times 3 for double lines.
	 */
	protected String writeReportLinePosition(ReportLine line, ReportTableElement nodeElement)
	{
		String str = "";
		boolean resetHeight = false;
		int mul = 1;
		if (getBorderStyle(line).equals("double")){
			mul = 3;
		}
		if (! line.isVertical())
		{
			str =			
				"width:" 
					+ line.getWidthOfElement()
					+ "px; "
					+ "height:"
					+ (line.getHeightOfElement() - 2) * mul
					+ "px; "
					+ "left:"
					+ getX(line)
					+ "px; "
					+ "top:"
					+ getY(line)
					+ "px; ";
		}
		else
		{
			// A negative height on a vertical line means it spans the node. The height is set for
			// this call only and put back to -1, so the same element auto-sizes again in the next
			// row.
			if (line.getHeight() < 0)
			{
				line.setHeight(nodeElement.getHeight());
				if (line.getHeadNode() == line)
				{
					line.setHeight(nodeElement.getHeight() - line.getY());
				}
				else
				{
					line.setHeight(nodeElement.getHeight());
				}
				resetHeight = true;
			}
			str =	
				"width:" 
					+ (line.getWidthOfElement() - 2) * mul
					+ "px; "
					+ "height:"
					+ line.getHeightOfElement()
					+ "px; "
					+ "left:"
					+ getX(line)
					+ "px; "
					+ "top:"
					+ getY(line)
					+ "px; ";			
			if (resetHeight) line.setHeight(-1);
		}
				
		return str;
	}

	/**
	 * Builds an IMG tag for an image, omitting Title when the hint is empty. A null table, used
	 * for the page background, means no link is wrapped around it.
	 */
	protected String writeImage(ReportImage image, ReportTable table, int rowIdx) throws Exception
	{
		String urlStr = getImageURL(image);

		String imgStr = null;
		
		imgStr = "<IMG " +
			qt("SRC", urlStr) + " " +
			qt("BORDER",
				"0") + " " +
			qt("ALIGN",
				ALIGN[image.getAlign()])
							+ " " +
				qt("VALIGN",
				VALIGN[image
					.getVAlign()])
					+ " " +
				qt("Title",
					image.getHint())
						+ " " +
			qt("HEIGHT",
				image.getHeightOfElement())
					+ " " +
			qt("WIDTH",
				image.getWidthOfElement())
					+ ">";
		if (table != null){	
		imgStr =
			insertLink(imgStr, image, table, rowIdx);
		}
		return imgStr;
	}
	
	/**
	 * Finds the URL for an image. Database images are read in full from their relative path, and
	 * images with bytes in memory use those bytes; either kind is saved as imageName + count +
	 * ".tpl", or uploaded in dynamic output. IO failures are swallowed and fall back to the image
	 * path or URL.
	 */
	private String getImageURL(ReportImage image) throws Exception{
		String url = null;
		try
		{
			if (image.isDBImage())
			{
				ReadDataFile reader =
					new ReadDataFile();
				DataInputStream inStream =
					reader.getInputStream(
						image.getRelativePath());

				ByteArrayOutputStream baostream =
					new ByteArrayOutputStream(2048);
				// readByte signals the end of the data with EOFException, which ends the loop; any
				// other IOException closes the stream and is rethrown, which the outer catch
				// swallows.
				boolean keepReading = true;
				byte data;
				while (keepReading)
				{
					try
					{
						data = inStream.readByte();
						baostream.write(data);
					}
					catch (EOFException eofe)
					{
						keepReading = false;
					}
					catch (IOException ioe)
					{
						inStream.close();
						throw ioe;
					}
				}
				inStream.close();
				baostream.close();

				byte[] image_raw_data =
					baostream.toByteArray();
				if (!report.isDynamicExport)
				{
					String imageFile =
						imageName + imageCount;

					imageCount++;

					new WriteDataFile().output(
						image_raw_data,
						imageFile + ".tpl");
					inStream.close();
					url =
						ChartObject.getChartName(
							imageFile,
							-1);
				}
				else
				{
					url =
						doDynamicImageExport(image_raw_data);
				}
			}
			else if (image.getBytes() != null)
			{
				if (!report.isDynamicExport)
				{
					String src = imageName + imageCount;
					imageCount++;
					new WriteDataFile().output(
						image.getBytes(),
						src + ".tpl");
					url = ChartObject.getChartName(src, -1);
				}
				else
				{
					url =
						doDynamicImageExport(image.getBytes());
				}
			}
		}
		catch (IOException e)
		{
		}

		// Also reached for images with neither database data nor bytes; the path takes precedence
		// over the URL.
		if (url == null)
		{
			if (image.getImagePath() != null)
			{
				url = image.getImagePath();
			}
			else
			{
				url = image.getImageURL().toString();
			}
		}
		
		return url;

	}

	/**
	 * Renders a chart to an image and returns an IMG tag, with an image map when one exists. File
	 * output saves the chart to disk, in its configured location when it has one. Dynamic output
	 * gets the image and map bytes back and uploads the image.
	 */
	protected String writeChart(ReportChartObject cell, ReportTable table, ReportCell[] currentData,
								int rowIdx) throws Exception
	{
		String mapURL = null;
		
		byte[][] imageByteArray = null;
		String src = null;
		String url = null;
		
		if (! report.isDynamicExport){
			String chartPath = cell.getSavedFileLocation();
			String chartURL = cell.getSavedFileURL();			
			
		if (chartPath != null && chartURL != null)
		{
				src = chartPath + imageCount;
				url = ChartObject.addExtension(chartURL + imageCount, cell.getImageType());
			}
		else
		{
				src = imageName + imageCount;
				url = ChartObject.getChartName(imageName + imageCount, cell.getImageType());
			}
			
		ChartObject.export(
			src,
			cell.getImageType(),
			report,
			table,
			currentData,
			cell,
			QbUtil.toPixel(cell.getWidth()),
			QbUtil.toPixel(cell.getHeight()));
		}
		else{
			imageByteArray = ChartObject.export(cell.getImageType(), report, table, currentData, cell,
				QbUtil.toPixel(cell.getWidth()),
				QbUtil.toPixel(cell.getHeight()));
						
			url = doDynamicImageExport(imageByteArray[0]);
		}

		imageCount++;

		StringBuffer buffer = new StringBuffer("<IMG " + qt("SRC", url) + " " +
			qt("ALIGN", ALIGN[cell.getAlign()]) + " " +
			qt("VALIGN", VALIGN[cell.getVAlign()]) + " " +
			qt("Title", cell.getHint()) + " " +
			qt("BORDER", "0") + " " +
			qt("HEIGHT", cell.getHeightOfElement()) + " " +
			qt("WIDTH", cell.getWidthOfElement()) + " ");
				
				// In file output the map is taken from src + ".map" if the chart export wrote one.
				// In dynamic output the map is the second byte array, and it is referenced as
				// #CHART.
				if(! report.isDynamicExport){
					mapURL = src + ".map";
					FileInfo mapFile = new FileInfo(mapURL);
					if (mapFile.exists())
					{
						buffer.append(qt("USEMAP", "#" + ChartObject.getChartName(src)));
					}
					else{
						mapURL = null;						
					}
				}
				else if (imageByteArray[1] != null){ 
					buffer.append(qt("USEMAP", "#CHART"));				
				}
				
				buffer.append(">");
				
		ReadDataFile reader = null;
		InputStream inStream = null;
		// The map markup is copied line by line into the IMG tag's content; read errors are
		// printed and the tag is still returned.
		if (mapURL != null)
		{
			reader = new ReadDataFile();
			inStream = reader.getInputStream(mapURL, true);
		}
		else{
			if (imageByteArray != null && imageByteArray[1] != null){
				inStream = new ByteArrayInputStream(imageByteArray[1]);
			}			
		}
		
		if (inStream != null)
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
				String line = in.readLine();
				while (line != null)
				{
					buffer.append(line);
					line = in.readLine();
				}
				in.close();
				inStream.close();
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (Exception e)
			{
				System.out.println("HTMLREPORT CP#" + " 32");
				e.printStackTrace();
			}
		}
		buffer.append("</IMG>");
		return insertLink(buffer.toString(), cell, table, rowIdx);
	}

	/**
	 * Renders a text cell as a one-cell HTML table, breaking the text into lines with the same
	 * font metrics used for layout and cutting any lines that would fall below the cell.
	 */
	protected String writeText(ReportElement cell, ReportTable table, int rowIdx) throws Exception
	{
		Font font = cell.getRefFontToDraw(report.isAdjustFont());
		String content = cell.getText();
		if(reportUI.report.getStringCustomizer() != null){
			content = reportUI.report.getStringCustomizer().encodeString(content);
		}
		FontMetrics fontMetrics = getOffScreenGraphics().getFontMetrics(font);
		int w = cell.getWidthOfElement();
		short align = cell.getAlign();
		// Left and right aligned text (ALIGN 1 and 2) gets half the width of a 'b' less room. The
		// width never drops below 1, so the tokenizer always has room for at least one character.
		int wid = fontMetrics.charWidth('b') / 2;
		if (align == 1){
			w -= wid;
		}
		else if (align == 2){
			w -= wid;
		}
		if (w < 1){
			w = 1;
		}
		
		String[] lines = ReportGraphics.tokenizer(content, fontMetrics, w, cell.isNoWrap());
		content = "";
		int dy = fontMetrics.getMaxAscent() + fontMetrics.getMaxDecent();
		for (int i = 0; i < lines.length; i++){
			int y = dy * (i + 1);
			if (y > cell.getHeightOfElement()){
				i = lines.length;
			}
			else{
				// Angle brackets are escaped per line, so text cannot open tags.
				content += QbUtil.replace(QbUtil.replace(lines[i], "<", "&lt;"), ">", "&gt;") + "<BR>";
			}
		}
		// handle "new-line" and "two spaces" arguments
		content = QbUtil.replace(QbUtil.replace(content, "\n", "<BR>"), "  ", " &nbsp;"); 

		content = insertLink(content, cell, table, rowIdx);
		
		int newWidth = cell.getWidthOfElement();
		int newHeight = cell.getHeightOfElement();
		// The inner table is one pixel smaller when the DIV has a border, since writePosition
		// already widened the DIV.
		if (cell.getBorder() > 0 && cell.getBorderColor() != null){
			newWidth--;
			newHeight--;
		}

		StringBuffer buffer = new StringBuffer();
		
		String noWrap = "";
		
		if (cell.isNoWrap()){
			noWrap = "NOWRAP";	
		}

		buffer.append("<TABLE HEIGHT=\"" + newHeight + "\" WIDTH=\""
							+ newWidth + "\">");
				
		buffer.append("<TR><TD VALIGN=\""
							+ VALIGN[cell.getVAlign()] + "\" " +
							noWrap + " STYLE=\"");
							
		buffer.append(writeFont(cell) + " "
							+ writeAlignment(cell));
				
		buffer.append("\">" + content +
							"</TD></TR></TABLE>");
				
		return buffer.toString();
	}
	
	/**
	 * Draws a bordered grid box, or nothing when there is no border colour or width. The top
	 * border is dropped when the grid has a previous neighbour and the bottom when it has a next
	 * one, so stacked boxes share one edge. border-width lists top, right, bottom, left.
	 */
	protected String writeReportGrid(ReportGrid cell, ReportTableElement nodeElement){	
		
		if (cell.getBorderColor() == null || cell.getBorder() <= 0)
		{
			return "";
		}			
			
		StringBuffer buffer = new StringBuffer();
		buffer.append("<DIV ID=\"DivName").append(divnameCount);		
        buffer.append("\" STYLE=\"position:absolute; ");
  		buffer.append(writeReportGridPosition(cell, nodeElement));
        buffer.append(
			"margin:0px 0px 0px 0px; padding:0px 0px 0px 0px; ");
		if (cell.getBgColor() != null)
			buffer
				.append("background-color:")
				.append(colorToHTML(cell.getBgColor()))
				.append("; ");
		buffer.append("border-style:").append(getBorderStyle(cell)).append("; ");
		buffer.append("border-color:").append(colorToHTML(cell.getBorderColor())).append("; ");
		int border = cell.getBorder();
		if (getBorderStyle(cell).equals("double")){ 
			border = border * 3;
		}
		
		buffer.append("border-width:");
		buffer.append(cell.previous() != null ? 0 : border).append("px ");
		buffer.append(border).append("px ").append(
			cell.next() != null ? 0 : border).append("px ");
		buffer.append(border).append("px; ");

		buffer.append("\">");

		divnameCount++;
					
		return buffer.toString() + 
			"<img height=1 width=1 border=0></DIV>\n";			
	}
	
	protected String writeReportLine(ReportLine line, ReportTableElement nodeElement)
	{
		if ((line.isVertical() && (line.getWidthOfElement() <= 2)) || 
				(!line.isVertical() && (line.getHeightOfElement() <= 2)) || 
					(line.getBgColor() == null))
		{
			return "";
		}
		 
		String std = getBorderStyle(line);
		StringBuffer buffer = new StringBuffer();
		buffer.append("<DIV ID=\"DivName").append(divnameCount);
		buffer.append("\" STYLE=\"position:absolute; ");
		buffer.append(writeReportLinePosition(line, nodeElement));
		buffer.append("margin:0px 0px 0px 0px; padding:0px 0px 0px 0px; ");
		buffer.append("border-style:").append(std).append("; ");
		
		if (! line.isVertical()){ 
			if (std.equals("double")){			
				buffer.append("border-width:").append(3 * (line.getHeightOfElement() - 2)).append("px 0px 0px 0px; ");
			}
			else{
				buffer.append("border-width:").append(line.getHeightOfElement() - 2).append("px 0px 0px 0px; ");
			}
		}
		else{
			if (std.equals("double")){
				buffer.append("border-width:0px 0px 0px ").append(3 * (line.getWidthOfElement() - 2)).append("px; ");
			}
			else{
				buffer.append("border-width:0px 0px 0px ").append(line.getWidthOfElement() - 2).append("px; ");
			}
		}
		
		buffer.append("border-color:").append(colorToHTML(line.getBgColor())).append("; ");
		buffer.append("\">");
		
		divnameCount++;
		
		return buffer.toString() + 
			"<img height=1 width=1 border=0></DIV>\n";
	}
	
	/**
	 * Maps the line or grid style to a CSS border style; other elements get "".
	 */
	protected String getBorderStyle(ReportElement element){
		String std = "";
		if (element instanceof ReportLine){
			if (((ReportLine)element).getLineStyle() == ReportLine.DOUBLE){
				std = "double";
			}
			else if (((ReportLine)element).getLineStyle() == ReportLine.DASH){
				std = "dashed";
			}
			else{
				std = "solid";				
			}
		}
		else if (element instanceof ReportGrid){
			if (((ReportGrid)element).getGridStyle() == ReportGrid.DOUBLE){
				std = "double";
			}
			else if (((ReportGrid)element).getGridStyle() == ReportGrid.DASH){
				std = "dashed";
			}
			else{
				std = "solid";				
			}
		}
		return std;
	}
	
	/**
	 * An int is never empty, so this form always writes the attribute.
	 */
	protected String qt(String item, int value)
	{
		return qt(item, value + "");
	}

	protected String qt(String item, String value)
	{
		// An empty value drops the attribute entirely, which keeps empty hints from writing
		// Title="".
		return (value.equals("") ? "" : item + "=\"" + value + "\"");
	}

	protected int getFontSize(Font font)
	{
		// Both operands are ints, so the division truncates before Math.ceil: size 14 gives 3.
		return (int) Math.ceil(font.getSize() / FONTFRACTION);
	}

	protected double getSpace(ReportElement[] data, int index)
	{
		return getSpace(data, index, true);
	}


	/**
	 * Horizontal gap between element index and the next one. Example: x 1.0 width 2.0 followed by
	 * x 3.5 gives 0.5; with index 0 and reset, the first element's x is added, giving 1.5. An
	 * index of -1 measures from 0, and the last element gives 0.
	 */
	protected double getSpace(ReportElement[] data, int index, boolean reset)
	{
		double result;
		double start = ((index < 0
			? 0
			: data[index].getX()
			+ data[index].getWidth()));
		result = (data.length > index + 1 ? data[index + 1].getX() - start : 0);
		if (index == 0 && reset)
		{
			result += data[index].getX();
		}
		return result;
	}

	/**
	 * Two lower-case hex digits for one colour component: 0 gives "00", values under 16 get a
	 * leading zero (10 gives "0a"), and values over 255 give "ff".
	 */
	public static String colorFrangmentToHTML(int color)
	{
		String result = "";
		if (color == 0)
		{
			return "00";
		}
		else if (color < 16)
		{
			result = "0";
		}
		else if (color > 255)
		{
			return "ff";
		}
		return result + Integer.toHexString(color);
	}

	/**
	 * Null gives "", so callers that append it get an empty CSS value rather than an error.
	 */
	public static String colorToHTML(Color color)
	{
		if (color == null)
		{
			return "";
		}
		return "#"
			+ colorFrangmentToHTML(color.getRed())
			+ colorFrangmentToHTML(color.getGreen())
			+ colorFrangmentToHTML(color.getBlue());
	}

	/**
	 * Wraps content in a link for the cell. Without a drill-down name the cell's own link, target
	 * and hint are used. With one, a URL to the drill-down servlet is built carrying the row's
	 * parameter values.
	 */
	protected String insertLink(String origContent, ReportElement cell, ReportTable table, int rowIdx)
	{
	    if (cell.getDrillDownName() == null)
	    {
		 // No link and no hint leaves the content as it is; a hint alone still produces an A tag
		 // so the hint shows as a tooltip.
		 if ((cell.getLink().trim()).equals("") &&
			  (cell.getHint().trim()).equals(""))
		 {
			return origContent;
		 }
	
		 // Links starting with "#" point inside the page and never get a target.
		 if (cell.getLink().startsWith("#"))
		 {
			// new anchor
			return "<A "
				 + "href=\""
				 + cell.getLink()
				 + "\""
				 + " "
				 + "title=\""
				 + cell.getHint()
				 + "\""
				 + " "
				 + "alt=\""
				 + cell.getHint()
				 + "\""
				 + ">"
				 + origContent
				 + "</a>";
		 }
		 else
		 {
			if (!(cell.getLink().trim()).equals(""))
			{
				String target = "";
				if (!(cell.getTarget().trim()).equals(""))
				{
					target = "target=\"" + cell.getTarget() + "\"";
				}
				return "<A "
					 + target
					 + " href=\""
					 + cell.getLink()
					 + "\""
					 + " "
					 + "title=\""
					 + cell.getHint()
					 + "\""
					 + " "
					 + "alt=\""
					 + cell.getHint()
					 + "\""
					 + ">"
					 + origContent
					 + "</a>";
			}
			else
			{	
				return "<A "
					 + "title=\""
					 + cell.getHint()
					 + "\""
					 + " "
					 + "alt=\""
					 + cell.getHint()
					 + "\""
					 + ">"
					 + origContent
					 + "</a>";
			}
		 }
		}else{
		try{
			String servletDirectory = null;

			 DrillDownNode childNode = null;
			 DrillDownNode tempNode = report.currentNode;
			// Finds the child of the current drill-down node whose name matches; setting j to the
			// child count ends the search at the first match.
			for (int j = 0; j < tempNode.getChildCount(); j++)
			{
			   if (cell.getDrillDownName().
						equals(tempNode.getChildAt(j).getName()))
			   {
				  childNode = tempNode.getChildAt(j);
				  j = tempNode.getChildCount();
			   }
			}

		   int [] configColIndex = childNode.getColumnMapping();

			// find the table having data for drill-down
			ReportTable tempTable = table;
			// Drill-down values come from the innermost table, reached by following the first
			// sub-table of each tree level.
			while (tempTable instanceof ReportTreeTable){
				tempTable = ((ReportTreeTable)tempTable).getSubTable(0);
			}

			String paramData = "";
			Object paramValue = null;
			// Each mapped column adds &PARAMi=value for this row. A missing value throws, and the
			// catch below returns the content without a link, as it does for any other failure
			// here.
			for (int i = 0; i < configColIndex.length; i++)
			{
			   paramValue = tempTable.getColumn(
						configColIndex[i]).getDrillDownData(rowIdx);
				if (paramValue == null) {
					throw new Exception("No data available for drill-down.");
				}
				paramData += "&PARAM" + i + "=" + 
					URLEncoder.encode(DataType.write(paramValue));
			}
			
			java.applet.Applet client = ServerMessage.getApplet();
			   
			servletDirectory = this.report.getServletDirectory();
			 
			// Example: "reports\\dd" becomes "/reports/dd/"; with no directory set, "/servlet/" is
			// used.
			if (servletDirectory != null)
			{
					servletDirectory = servletDirectory.replace('\\','/');
					if (!servletDirectory.startsWith("/")){
						servletDirectory = "/"+servletDirectory;
					}
					if (!servletDirectory.endsWith("/")){
						servletDirectory = servletDirectory+"/";
					}
			}
			else{
				servletDirectory = "/servlet/";
			}
		
			String seqNo = "";
			if (report.getPreviewSecurityLevel() != null){
				seqNo = "&SECURITYLEVEL=" + 
					URLEncoder.encode(report.getPreviewSecurityLevel());

			}

			String baseURL = "http://" +
					 this.report.serverName + ":" +
					 this.report.servletRunnerPort +
					 servletDirectory 
					 + 
					 ( report.isForDeploy() ? 
					 "DrillDownReportServletDeployed?" : 
					 "DrillDownReportServlet?" );

			String urlStr = "";
			// Before the report bytes are uploaded the servlet gets the report's FILENAME; after
			// that it gets the KEY under which the bytes were stored.
			if (!ddBytesSentToServlet){
				urlStr =  baseURL + "FILENAME=" + 
							URLEncoder.encode(childNode.getFileName());
			}
			else{
				urlStr =  baseURL + "KEY=" + 
							URLEncoder.encode(childNode.getFileName());				
			}

			urlStr += "&FORMAT=" + getExtension() + seqNo + paramData;

			 if (childNode.getChartPath() != null){
				urlStr += "&CHARTPATH=" + 
					URLEncoder.encode(childNode.getChartPath());
			 }

			 if (childNode.getImagePath() != null){
				urlStr += "&IMAGEPATH=" + 
					URLEncoder.encode(childNode.getImagePath());
			 }

			 if (childNode.getDrillDownPath() != null){
				urlStr += "&DRILLDOWNPATH=" + 
					URLEncoder.encode(childNode.getDrillDownPath());
			}
			 
			if (childNode.getSubReportPath() != null){
				urlStr += "&SUBREPORTPATH=" + 
					URLEncoder.encode(childNode.getSubReportPath());
			}
			
			return "<A href=\""
				   + urlStr
				   + "\""
				   + " "
				   + "title=\""
				   + childNode.getUserObject()
				   + "\""
				   + " "
				   + "alt=\""
				   + childNode.getUserObject()
				   + "\""
				   + ">"
				   + origContent
				   + "</a>";
			}
			catch(Exception ex){
				return origContent;
			}
	
		}
	}

	/**
	 * Page number as printed: the physical page, or, once a section has reset numbering, the page
	 * within that section from pageLookup.
	 */
	protected int getPage()
	{
		if (!resetPageNumber)
		{
			return currentPageNumber;
		}
		if (pageLookup != null
			&& pageLookup.containsKey(new Integer(currentPageNumber)))
		{
			int[] entry =
				(int[]) pageLookup.get(new Integer(currentPageNumber));
			if (entry != null && entry.length == 2)
			{
				return entry[0];
			}
		}
		return currentPageNumber;
	}

	protected int getTotalPageNumber()
	{
		if (!resetPageNumber)
		{
			return totalPageNumber;
		}
		if (pageLookup != null
			&& pageLookup.containsKey(new Integer(currentPageNumber)))
		{
			int[] entry =
				(int[]) pageLookup.get(new Integer(currentPageNumber));
			if (entry != null && entry.length == 2)
			{
				return entry[1];
			}
		}
		// Falls back to the physical page, not to totalPageNumber, when a resetting report has no
		// lookup entry for this page.
		return currentPageNumber;
	}

	/**
	 * Removes the extension only when the last dot comes after the last path separator and is not
	 * the first character: "a/b.html" gives "a/b", while "dir.v1/report" is unchanged.
	 */
	protected static String getPrefixFileName(String fileName)
	{
		String prefix = fileName;
		int index = fileName.replace('\\','/').lastIndexOf('/');
		int indexPos = fileName.lastIndexOf(".");
		if (indexPos > 0 && indexPos > index)
		{
			prefix = prefix.substring(0, indexPos);
		}
		return prefix;
	}

	/**
	 * Page file name, for example prefix "out/r" and page 3 give the full name of "out/r_3" for
	 * the export type.
	 */
	protected static String getFileName(
		String prefix,
		int curPage,
		int extension)
	{
		prefix += "_" + curPage;
		return Report.getFullName(prefix, extension);
	}

	/**
	 * Keeps only the last path segment; a path whose only separator is at position 0 is left whole
	 * before the HTML file-name conversion.
	 */
	protected String getRelativeFileName(String fullFileName)
	{
		if (fullFileName == null)
		{
			return fullFileName;
		}
		fullFileName = fullFileName.replace('\\', '/');
		int index = fullFileName.lastIndexOf("/");
		if (index > 0)
		{
			fullFileName = fullFileName.substring(index + 1);
		}
		return QbUtil.convertToHTMLFileName(fullFileName);
	}

	/**
	 * With null the result is the current row or section origin; otherwise the element's own x is
	 * added.
	 */
	protected int getX(ReportElement cell)
	{
		if (cell == null)
		{
			return this.elementXPos + this.leftMargin;
		}
		else
		{
			return this.elementXPos + this.leftMargin + cell.getXPos();
		}
	}

	/**
	 * Vertical position on the page: element y, plus the links bar in multi-page output, plus the
	 * HTML top margin, plus the cursor and the top margin.
	 */
	protected int getY(ReportElement cell)
	{
		int newYPos = 0;
		if (cell != null)
		{
			newYPos = cell.getYPos();
		}

		if (this.report.isExportToMultiPages())
		{
			newYPos += linksHeight;
		}
		// currentPageNumber != 1 means this is not first page
		if ((currentPageNumber == 1) || report.isDHTMLTopMarginRepeatOnEveryPage())
		{
			// The HTML top margin is always added on the first page; later pages get it only when
			// the report repeats it on every page.
			newYPos += this.report.getDHTMLTMargin();
		}
		newYPos += this.elementYPos + this.topMargin;
		return newYPos;
	}

	private void endPage() throws Exception
	{
		elementXPos = 0;
		// Places the footer at the bottom of the finished page's band in the continuous layout.
		elementYPos = (report.getPHeight() - getBrowserMargin()) * (currentPageNumber - 1) + pageHeight;
		writeSection(report.getPageFooter(), fTable, false);
		writeWaterMark(contactText, false);
	}
	
	/**
	 * Finishes one multi-page file: footer, bottom links, banner and closing tags, then saves it
	 * as prefix_FIRST for page 1 or prefix_N for later pages. Nothing is saved for a single
	 * requested page, since its writer is already the caller's stream.
	 */
	private void closeCurrentFileOutput() throws Exception
	{
		elementXPos = 0;
		elementYPos = pageHeight;

		writeSection(report.getPageFooter(), fTable, false);
		writeLinks(false);
		writeWaterMark(contactText, false);
		if (!checkTotalPageNumber && !checkFitGroupOnPage){
			writeTailTag();
			if (out instanceof StringWriter && ! exportSpecificPage){
				String strToExport = out.toString();
				try
				{
					if (currentPageNumber > 1){
						if (debugMode) System.out.println("EXPORT " +
							Report.getFullName(prefix + currentPageNumber, getExtension()) + ": " +
								((double)(System.currentTimeMillis() - exportTime)/1000.0));
						exportThread.queue(strToExport.getBytes(), getFileName(prefix, currentPageNumber, getExtension()));
						exportTime = System.currentTimeMillis();
					}
					else{
						if (debugMode) System.out.println("EXPORT " +
							Report.getFullName(prefix + "_FIRST", getExtension()) + ": " +
								((double)(System.currentTimeMillis() - exportTime)/1000.0));
						new WriteDataFile().output(strToExport.getBytes(),
							Report.getFullName(prefix + "_FIRST", getExtension()));
						exportTime = System.currentTimeMillis();
					}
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
	
	private void startNewFileOutput() throws Exception
	{
	
		if (!checkTotalPageNumber && !checkFitGroupOnPage)
		{
			// Only the requested page writes to the caller's stream; every other page is built in
			// a StringWriter. Counting passes keep the old writer, since every writer returns
			// early.
			if (exportSpecificPage && currentPageNumber == exportPage)
			{
				out = new PrintWriter(outStream, true);
			}
			else
			{
				out = new StringWriter();
			}
		}
		writeHeadTag();
		writeWaterMark(evalText, true);
		elementXPos = 0;
		elementYPos = 0;
		
		writeLinks(true);
			
		pageHeaderHeight =
			writeSection(report.getPageHeader(), this.hTable);
	}
	
	private void startNewPage() throws Exception
	{
		elementXPos = 0;
		// Moves the cursor to the top of the new page's band; its header is written without a
		// page-break check.
		elementYPos = (report.getPHeight() - getBrowserMargin()) * (currentPageNumber - 1);
		
		writeWaterMark(evalText, false);
		pageHeaderHeight =
			writeSection(report.getPageHeader(), this.hTable, false);
	}

	/**
	 * Writes the document start and the page background. Plain single-file output without the
	 * head-tag option gets no document wrapper, so it can be embedded in another page.
	 */
	protected void writeHeadTag() throws IOException
	{
		if (checkTotalPageNumber || checkFitGroupOnPage)
		{
			return;
		}

		if ((! this.report.isExportToMultiPages()) && (! this.report.isHeadTagIncluded()))
		{
			return;
		}

		out.write(
			"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD html 4.0 Transitional//en\">\n");
		out.write("<HTML>\n");
		out.write("<HEAD>\n");
		out.write(
			"<meta name=\"GENERATOR\" Content=\"EspressReport\">\n");
		out.write(
			"<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" charset=\"Cp1252\">\n");
		
		out.write("<TITLE>" +
			(this.report.getHTMLTitle() == null ?
				this.report.getName() :
				this.report.getHTMLTitle()) +
			"</TITLE>\n</HEAD>\n");


		String backgroundColorStr = "#ffffff";
		if (this.report.getBackgroundColor() != null)
		{
			backgroundColorStr =
				colorToHTML(this.report.getBackgroundColor());
		}
		
		String backgroundStr = "";
		ReportImage backgroundImage = this.report.getBackgroundImage();
		if (backgroundImage != null)
		{
			if (backgroundImage.getWidth() != 0
				&& backgroundImage.getHeight() != 0)
			{
				// image option 2: tiled page background
				if (backgroundImage.getImageOption() == 2)
					try{
					// Image option 2 tiles the image as the BODY background; the other options
					// place it in a DIV below.
					backgroundStr = " BACKGROUND=\"" + 				
						getImageURL(report.getBackgroundImage()) + "\" ";
					}catch(Exception e){}
			}
		}
		out.write(
			"<BODY topmargin=0 leftmargin=0"
				+ " BGCOLOR=\""
				+ backgroundColorStr
				+ "\""
				+ backgroundStr
				+ ">\n");

		if (backgroundImage != null)
		{
			if (backgroundImage.getWidth() != 0
				&& backgroundImage.getHeight() != 0
				&& backgroundImage.getImageOption() != 2)
			{
				int width = backgroundImage.getWidthOfElement();
				int height = backgroundImage.getHeightOfElement();
				// Centred by default: page width 850 and image width 400 give a left margin of
				// 225. Option 1 stretches the image to the whole page, and negative margins for
				// oversized images are clamped to 0.
				int x_margin = (report.getPWidth() - width) / 2;
				int y_margin = (report.getPHeight() - height) / 2;
				// image option 1: scaled to the page
				if (backgroundImage.getImageOption()
					== 1)
				{
					x_margin = 0;
					y_margin = 0;
					width = report.getPWidth();
					height = report.getPHeight();
				}
				if (x_margin < 0)
					x_margin = 0;
				if (y_margin < 0)
					y_margin = 0;

				StringBuffer buffer = new StringBuffer();
				buffer.append("<DIV ID=\"DivName").append(
					divnameCount);
				buffer.append("\" ");
				buffer.append("STYLE=\"position:absolute; ");
				buffer.append("width:").append(width).append(
					"px; ");
				buffer.append("height:").append(height).append(
					"px; ");
				buffer.append("left:").append(x_margin).append(
					"px; ");
				buffer.append("top:").append(y_margin).append(
					"px; ");
				buffer.append("\">\n");

				out.write(buffer.toString());
				divnameCount++;

				if (backgroundImage.getImageOption()
					== 1)
				{
					// The image's size is changed only while its tag is written and then restored,
					// so the report's own object keeps its design size.
					double oldWidth = backgroundImage.getWidth();
					double oldHeight =
						backgroundImage.getHeight();
					backgroundImage.setWidth(
						report.getPageWidth());
					backgroundImage.setHeight(
						report.getPageHeight());
					try
					{
						out.write(
							writeImage(backgroundImage, null, 0));
					}
					catch (Exception e)
					{
					}
					backgroundImage.setWidth(oldWidth);
					backgroundImage.setHeight(oldHeight);
				}
				else
				{
					try
					{
						out.write(
							writeImage(backgroundImage, null, 0));
					}
					catch (Exception e)
					{
					}
				}

				out.write("\n</DIV>\n");
			}
		}
	}

	/**
	 * Closes BODY and HTML under the same conditions that writeHeadTag opens them.
	 */
	protected void writeTailTag() throws IOException
	{
		if (checkTotalPageNumber || checkFitGroupOnPage)
		{
			return;
		}

		if ((!this.report.isExportToMultiPages()) && (!this.report.isHeadTagIncluded()))
		{
			return;
		}
		 
		out.write("\n</BODY></HTML>");
	}

	/**
	 * Writes a full-width banner at the top of the page or at the cursor, in a random colour, and
	 * only when ServerMessage.isEvalVersion(1) is true and this is a real pass.
	 */
	protected void writeWaterMark(String content, boolean onTop) throws Exception
	{
		int y = 0;
		if (!onTop)
			y = getY(null);

		if (ServerMessage.isEvalVersion(1)
			&& (!checkTotalPageNumber && !checkFitGroupOnPage))
		{

			StringBuffer buffer = new StringBuffer();
			buffer.append("<DIV ID=\"DivName").append(divnameCount);
			buffer.append("\" STYLE=\"position:absolute; width=100%; ");
			buffer.append("height:20px; ");
			buffer.append("left:0px; ");
			buffer.append("top:").append(y).append("px; ");
			buffer.append("color:").append(
				colorToHTML(IOUtil.getRandomColor())).append(
				"; ");
			buffer.append("font-family:").append(
				"Dialog; ");
			buffer.append("font-size:").append(
				QbUtil.resizeExportFont(14,
					report.isAdjustFont())).append("pt; ");
			buffer.append("font-weight:bold; ");
			buffer.append("font-style:normal; ");
			buffer.append("text-align:CENTER; \">");

			String str = buffer.toString();
			str = str + content + "</DIV>";

			out.write(str);
			divnameCount++;

		}
	}

	/**
	 * Writes the navigation block for multi-page output. The built-in bar appears only at the top
	 * and not for a single requested page; a links provider replaces it at both top and bottom.
	 */
	public void writeLinks(boolean onTop) throws IOException
	{
		if (checkTotalPageNumber || checkFitGroupOnPage)
		{
			return;
		}
		if (this.report.getHTMLLinksProvider() == null && onTop && !exportSpecificPage)
		{		
			// The bar's fixed 50 pixels become linksHeight, which getY adds to every later
			// position on the page.
			int height = 50;			
			linksHeight = height;
			int startYPos = getY(null) - linksHeight;
			if (startYPos < 0)
				startYPos = 0;
			
			out.write("<DIV ID=\"DivName" + divnameCount + 
				"\" STYLE=\"position:absolute; " + 
				"width:100%; " + 
				"height:" + height + "px; " + 
				"left:0px; " + 
				"top:" + startYPos + "px; " + 
				"color:#000000; " + 
				"font-family:Dialog; " + 
				"font-size:" +
				QbUtil.resizeExportFont(14,
					report.isAdjustFont()) +
				"pt; " + 
				"font-style:normal; " + 
				"text-align:CENTER;\" >");

			// write links at top
			out.write("<a href=\"" + 
				getRelativeFileName(originalFileName) + "\">" +
				"FIRST</a> |\n");

			String prevPage = null;
			String nextPage = null;
			// Page 2 links back to the original file name and later pages to prefix_N-1. NEXT
			// links to prefix_N+1 up to page total-2, page total-1 links to the LAST file, and the
			// last page shows NEXT as plain text. Example with 5 pages on page 4: PREV is prefix_3
			// and NEXT is the LAST file.
			if (currentPageNumber > 2)
			{				
				prevPage =
					getRelativeFileName(
						getFileName(
							prefix,
							currentPageNumber - 1, getExtension()));						
			}
			else if (currentPageNumber == 2)
			{
				prevPage = getRelativeFileName(originalFileName);
			}
			if (currentPageNumber < totalPageNumber - 1)
			{
				nextPage = getRelativeFileName(getFileName(prefix, currentPageNumber + 1, getExtension()));
			}
			else if (currentPageNumber == totalPageNumber - 1)
			{
				nextPage = getRelativeFileName(lastFileName);
			}

			if (prevPage != null)
			{
				out.write("<a href=\"" +
							prevPage + "\">" +
							"PREV</a> |\n");
			}
			else
			{
				out.write("PREV |\n");
			}
			if (nextPage != null)
			{
				out.write("<a href=\"" +
					nextPage + "\">" +
							"NEXT</a> |\n");
			}
			else
			{
				out.write("NEXT |\n");
			}
			// A one-page report has no LAST file, so LAST points at the original name.
			if (totalPageNumber == 1)
			{
				out.write(" <a href=\"" +
					getRelativeFileName(originalFileName) +
						"\">LAST</a>\n");
			}
			else
			{
				out.write(" <a href=\"" + 
					getRelativeFileName(lastFileName) +
						"\">LAST</a>\n");
			}
			out.write("<br>Page " + 
				currentPageNumber + " of " +
				totalPageNumber + "\n");
			out.write("</DIV>\n");

			divnameCount++;
		}
		else if (this.report.getHTMLLinksProvider() != null)
		{
			HTMLBlock hTMLBlock =
				this.report.getHTMLLinksProvider().getLinksForDHTML(
					currentPageNumber,
					totalPageNumber,
					getRelativeFileName(prefix),
					onTop);
			int height = hTMLBlock.getHeight();
			if (height < 0)
			{
				height = 0;
			}
			
			int startYPos; 
			// Only the top block sets linksHeight; the bottom block is placed at the cursor.
			if (onTop)
			{
				linksHeight = height;
				startYPos = getY(null) - linksHeight;
			}
			else
			{
				startYPos = getY(null);
			}		
			if (startYPos < 0)
				startYPos = 0;

			out.write("<DIV ID=\"DivName" + divnameCount + 
				"\" STYLE=\"position:absolute; " +
				"width:100%; " + "height:" + height + "px; " + 
				"left:0px; " +
				"top:" + startYPos + "px;\" >");
			
			if (hTMLBlock.getText() != null)
				out.write(hTMLBlock.getText());
			out.write("</DIV>\n");
			divnameCount++;
		}
	}

	/**
	 * Writes a section and its direct sub-sections, one level only, through the variant helper
	 * below.
	 */
	protected void writeSection(
		ReportSection section,
		ReportTable table,
		Vector pendingSubReports, Vector yPositions) throws Exception
	{
		writeSectionHelper(section, table, pendingSubReports, yPositions);

		for (int i = 0; i < section.getSectionCount(); i++)
		{
			ReportSection subSection = section.getSection(i);
			subSection.setRepeatOnEveryPage(section.isRepeatOnEveryPage());
			writeSectionHelper(subSection, table, pendingSubReports, yPositions);
		}
	}

	/**
	 * Variant of writeSectionHelper. It formats with raw page numbers rather than getPage, does
	 * not treat page headers and footers specially, and collects unfinished subreports in its own
	 * list before continuing them.
	 */
	protected void writeSectionHelper(
		ReportSection section,
		ReportTable table,
		Vector pendingSubReports, Vector yPositions)
		throws Exception
	{
		// With checkVisibility set, the ordinary writeSection path is used instead.
		if (checkVisibility)
		{
			writeSection(section, table, true);
			return;
		}
		
		if (section.isResetPageNumber())
		{
			resetPageNumber = true;
		}

		if (!isWriteRepeatSection && printOnNewPage(section)){
			forcePageBreak = true;
			pageBreak(section);
			forcePageBreak = false;
		}
		
		if (hasNoData(section))
			return; // no data to export here

		//reset heights of resizable section's elements to fit text
		//in them
		ReportSection currentSection = resizeSection(reportGraphics, section, table);
		
		pageBreak(currentSection.getHeightOfElement(), section);
		
		writeSectionBgColor(currentSection);

		//write the elements of the section
		//sorted by their y positions
		ReportCell[] sectionData = currentSection.sortCell(1, true);
		int sectionYPos = elementYPos + currentSection.getHeightOfElement();
		ReportElement cell;
		Vector remainingSubReports = new Vector();
		
		for (int k = 0; k <= columnWrapCount; k++)
		{
			elementXPos = k * columnWrapWidth; 
			for (int i = 0; i < sectionData.length; i++)
			{
				if ((sectionData[i] instanceof ReportLine) || (sectionData[i] instanceof ReportGrid))
				{
					continue;
				}
				if(skipCell(sectionData[i]))
					continue;	
					
				cell = table.formatCell(sectionData[i], currentPageNumber, 1, totalPageNumber, 1, this.report);
						
				if ((cell instanceof SubReportObject)  || (cell instanceof ReportRTFObject))
				{
					if (currentSection.isRepeatOnEveryPage() || section == this.report.getPageHeader() || section == this.report.getPageFooter())
					{
						cell.setResizeToFitContent(false);
					}
					if ((!checkTotalPageNumber && !checkFitGroupOnPage) 
						|| cell.isResizeToFitContent())
					{
						ISubReportExport subReportExport = null;
						if (cell instanceof SubReportObject)
							subReportExport = writeSubReport((SubReportObject) cell, table);
						else
							subReportExport = writeRTFObject((ReportRTFObject) cell, table);

						// successfully export
						if (subReportExport != null
							&& subReportExport.isFinished())
						{
							if (subReportExport.getY() > sectionYPos && cell.isResizeToFitContent())
							{
								sectionYPos = subReportExport.getY();
							}
						}
						else if (subReportExport != null){
							// not finished yet: keep it and process it later
							remainingSubReports.insertElementAt(subReportExport, 0);
						}
					}
				}
				else if (!checkTotalPageNumber && !checkFitGroupOnPage)
				{
					writeTableDataElement(table.formatCell(sectionData[i], currentPageNumber, 1, totalPageNumber, 1, this.report), table, currentSection);
				}				
			}
			
			for (int i = 0; i < sectionData.length; i++)
			{
				if ((sectionData[i] instanceof ReportLine) ||
						(sectionData[i] instanceof ReportGrid))
				{
				    if(skipCell(sectionData[i]))
					continue;
							
					if (!checkTotalPageNumber && !checkFitGroupOnPage){
						writeTableDataElement(table.formatCell(sectionData[i], currentPageNumber, 1, totalPageNumber, 1, this.report), table, currentSection);
					}
				}
			}			
		}
		if (remainingSubReports.size() > 0){
			elementYPos =
				writeRemainingSubReports(remainingSubReports, section);
		}
		else{
			elementYPos += currentSection.getHeightOfElement();
			if (sectionYPos > elementYPos){
				elementYPos = sectionYPos;
			}
		}

		closeSectionTag();

		elementXPos = 0;
	}

	/**
	 * Starts a subreport export at the cursor and returns it, or null when the subreport is hidden
	 * by security level or anything fails. The returned object is either finished or paused at the
	 * end of a page.
	 */
	protected ISubReportExport writeSubReport(SubReportObject subReportObject,
		ReportTable table)
	{
		try
		{			
			ReportElement secCell = subReportObject.getSecurityLevel(report.getPreviewSecurityLevel());
			if (secCell != null && ! secCell.isVisible()){
				return null;
			}
			
			LoadReport loader = new LoadReport();
			// Deal with sub-reports with parameters
			Report subReport = null;			
			
			if (subReportObject.hasUsableReport()){
				subReport = subReportObject.reloadReportWithParameters(subReportObject.getSubReport().getReportInfo(), report, table);
			}
			else{
				subReport = subReportObject.loadReport(report, table);			
			}
			// A fixed-size subreport gets the absolute y where it must stop, element bottom plus
			// cursor plus offset; -1 lets it grow.
			int height = -1;
			if (! subReportObject.isResizeToFitContent())
			{		
				height =
					subReportObject.getHeightOfElement()
						+ elementYPos
						+ subReportObject.getYPos();
				
			}
			// The subreport inherits paging, margin and dynamic-export settings so its pages line
			// up with the parent's.
			subReport.setExportToMultiPages(report.isExportToMultiPages());
			subReport.setExportToSingleWPagination(report.isExportToSingleWPagination());
			subReport.setDHTMLTopMargin(report.getDHTMLTopMargin());
			subReport.setDynamicExport(this.report.isDynamicExport, 
				this.report.serverName, this.report.servletRunnerPort);
		
			ISubReportExport subReportExport =
				new DHTMLSubReport(
					subReport,
					elementXPos + subReportObject.getXPos(),
					elementYPos + subReportObject.getYPos(),
					subReportObject.getWidthOfElement(),
					height,
					this);

			// The thread is started while holding LOCK, so it cannot notify before this thread is
			// waiting: wait() releases the lock only once this thread is already waiting. The
			// worker notifies when it finishes or fills a page.
			Object LOCK = subReportExport.getLOCK();
			synchronized (LOCK)
			{
				new Thread(subReportExport).start();
				try
				{
					LOCK.wait();
				}
				catch (Exception ignore)
				{
				}
			}
			// The worker used and advanced the shared counters, so they are taken back to keep ids
			// and file numbers unique.
			divnameCount = subReportExport.getDivnameCount();
			imageCount = subReportExport.getImageCount();
			barcodeCount = subReportExport.getBarcodeCount();
			return subReportExport;
		}
		catch (Exception e)
		{
			// unsuccessfully export
			return null;
		}
	}
	
	/**
	 * Same handshake as writeSubReport, for rich text broken into parts at the object's column
	 * width.
	 */
	protected ISubReportExport writeRTFObject(ReportRTFObject cell, ReportTable table)
	{
		try
		{
			ReportElement secCell = cell.getSecurityLevel(report.getPreviewSecurityLevel());
			if (secCell != null && ! secCell.isVisible()){
				return null;
			}
			Vector parts = reportGraphics.breakRichText(cell, report, table, QbUtil.toPixel(cell.getColumnWidth()), true);
				int height = -1;
				if (! cell.isResizeToFitContent())
				{		
					height =
						cell.getHeightOfElement()
							+ elementYPos
							+ cell.getYPos();					
				}

		
				ISubReportExport rtfObjectExport =
				new DHTMLRTFObject(
					cell, parts,
					elementXPos + cell.getXPos(),
					elementYPos + cell.getYPos(),
					cell.getWidthOfElement(),
					height, this);

			Object LOCK = rtfObjectExport.getLOCK();
			synchronized (LOCK)
			{
				new Thread(rtfObjectExport).start();
				try
				{
					LOCK.wait();
				}
				catch (Exception ignore)
				{
				}
			}
			divnameCount = rtfObjectExport.getDivnameCount();
			imageCount = rtfObjectExport.getImageCount();
			barcodeCount = rtfObjectExport.getBarcodeCount();
			return rtfObjectExport;
		}
		catch (Exception e)
		{
			// unsuccessfully export
			return null;
		}
	}
	/**
	 * Writes a tree table's master section over the first row at its own x and y offset, then
	 * rewinds the cursor so the row layout is unaffected. Elements that reach outside the
	 * section's bounds are skipped.
	 */
	protected void writeMasterSection(
		ReportSection section,
		ReportTable table)
		throws Exception
	{
		if (checkTotalPageNumber || hasNoData(section))
		{
			return;
		}
		// A section with a background or border gets an empty styled DIV of its own size behind
		// its elements.
		if (section.getBgColor() != null || section.getBorder() > 0){
			try{
			out.write(openDivTag(section));
			out.write(closeDivTag());
			}
			catch(Exception e){}
		}
		ReportCell[] sectionData =
			section.sortCell(1, true);

		ReportElement cell;
		
		elementXPos = section.getXPos();
		int initialY = elementYPos;
		elementYPos += section.getYPos();
		for (int i = 0; i < sectionData.length; i++)
		{
			if ((sectionData[i] instanceof ReportLine) || (sectionData[i] instanceof ReportGrid))
			{
				continue;
			}
	        if(skipCell(sectionData[i]))
				continue;
			
			if (sectionData[i].getX() + sectionData[i].getWidth()
				> section.getWidth()
				|| sectionData[i].getY() + sectionData[i].getHeight()
					> section.getHeight())
			{
				continue;
			}

			cell = table.formatCell(sectionData[i], getPage(), 1, getTotalPageNumber(), 1, report);

			writeTableDataElement(cell, table, section);
		}
		
		for (int i = 0; i < sectionData.length; i++)
		{
			if ((sectionData[i] instanceof ReportLine) || (sectionData[i] instanceof ReportGrid))
			{
				if(skipCell(sectionData[i]))
					continue;
			   
				if (sectionData[i].getX()
					+ sectionData[i].getWidth()
					> section.getWidth()
					|| sectionData[i].getY()
						+ sectionData[i].getHeight()
						> section.getHeight())
				{
					continue;
				}
				writeTableDataElement(table.formatCell(sectionData[i], getPage(), 1, getTotalPageNumber(), 1, report) ,
					table, section);
			}
		}

		elementXPos = 0;
		elementYPos = initialY;
	}
	
	/**
	 * Background writer for one pass. Jobs are queued as (content, location) pairs: an
	 * ExportBarcode renders itself, and a byte array is written to the location file name.
	 * Failures are printed, not thrown.
	 */
	static protected class ExportThread extends Thread{
		private boolean stop;
		private Vector content;
		private Vector location;
		private Object lock;
		private final DHTMLReport owner;
		
		public ExportThread(DHTMLReport owner){
			this.owner = owner;
			stop = false;
			content = new Vector();
			location = new Vector();
			lock = new Object();
		}
		
		/**
		 * Sleeps on lock until a job is queued or finish is called, then drains once more after
		 * stopping so jobs queued just before finish are still written.
		 */
		public void run(){
			while (! stop){
				export();
				synchronized (lock){
					if (! stop && content.size() == 0){
						try{
							lock.wait();		
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}				
				}
			}
			export();
		}
		
		/**
		 * Adds to both vectors before notifying, so the woken thread sees the content and its
		 * location together.
		 */
		public void queue(Object content, Object location){
			this.content.addElement(content);
			this.location.addElement(location);
			synchronized (lock){
				lock.notify();
			}
		}
		
		public void finish(){
			stop = true;
			synchronized (lock){
				lock.notify();
			}
		}
		
		/**
		 * Handles everything queued, including jobs added while it runs, since the loop re-reads
		 * the size. Processed slots are set to null and then removed from index i - 1 down to 0.
		 */
		private void export(){
			while (content.size() > 0){
				int i = 0;
				for (int j = 0; j < content.size(); j++, i = j){
					Object obj = content.elementAt(j);
					if (obj != null){
						if (obj instanceof ExportBarcode){
							try{
								((ExportBarcode)obj).export();
							}catch (Exception e){
								System.out.println(e.toString());
							}
						}
						else{
							try{
								byte[] temp = (byte[])obj;
								new WriteDataFile().output(temp, 
									(String)location.elementAt(j));
							}catch (Exception e){
								System.out.println(e.toString());
							}
						}
					}
					content.setElementAt(null, j);
					location.setElementAt(null, j);
				}
				for (int j = (i - 1); j >= 0; j--){
					content.removeElementAt(j);
					location.removeElementAt(j);
				}
			}
		}	
		
		/**
		 * Drops pending jobs and stops the thread; used when a pass fails.
		 */
		public void kill(){
			content.removeAllElements();
			location.removeAllElements();
			stop = true;
			synchronized (lock){
				lock.notify();
			}			
		}	
	}
	
	/**
	 * Replaces the first line that ends with replaceText by withText, ending every line with "\n".
	 * The platform default charset is used both ways. On an error the original bytes are returned.
	 */
	static protected byte[] replace(byte[] data, String replaceText, String withText){
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStreamWriter writer = new OutputStreamWriter(os);
			
			String line = reader.readLine();
			boolean replaced = false;
			while (line != null){
				if (line.endsWith(replaceText) && ! replaced){
					writer.write(withText + "\n");
					replaced = true;					
				}
				else{
					writer.write(line + "\n");
				}
				line = reader.readLine();
			}
			writer.flush();
			writer.close();
			os.close();
			return os.toByteArray();
		}catch(Exception e){ e.printStackTrace();}
		return data;
	}
	
	protected int writeRemainingSubReports(
		Vector pendingSubReports, ReportSection pageBreaksection)
		throws Exception
	{
		return writeRemainingSubReports(
			pendingSubReports,
			null,
			null,
			pageBreaksection, null);
	}
	
	protected int writeRemainingSubReports(
		Vector pendingSubReports,
		Vector oneTimeCellList,
		Vector oneTimeCellYPositions,
		ReportSection pageBreaksection, ReportTable table)
		throws Exception
	{
				
		int maxY = 0;		

		// Each round moves to a new page and writes what fits there, until no subreport or
		// one-time element is left. The return value is the lowest y of the last round.
		while (((pendingSubReports != null) && (pendingSubReports.size() > 0))
			|| ((oneTimeCellList != null) && (oneTimeCellList.size() > 0)))
		{			
			// Moves the cursor one pixel so a cursor sitting exactly at the header height does not
			// hit pageBreak's early return.
			elementYPos++;
			pageBreak(pageBreaksection);

			maxY = writeVisibleOneTimeElements(oneTimeCellList,
				oneTimeCellYPositions, pendingSubReports, table);
		}

		return maxY;
	}

	/**
	 * Resumes each paused subreport for one page, starting from the end of the vector, which holds
	 * the oldest. It hands over the cursor, writer and counters, and returns the lowest y of those
	 * that finished.
	 */
	protected int writeOnePageOfSubReports(Vector pendingSubReports)
	{
		int yCheckForShift = 0;
		int yPos;
		for (int k = pendingSubReports.size() - 1; k >= 0; k--)
		{
			ISubReportExport subReportExport =
				(ISubReportExport) pendingSubReports.elementAt(k);
			subReportExport.setY(elementYPos);
			if (!checkFitGroupOnPage)
			{
				// During a fit-group trial the worker keeps its own writer.
				subReportExport.setOut(out);
			}
			subReportExport.setDivnameCount(divnameCount);
			subReportExport.setImageCount(imageCount);
			subReportExport.setBarcodeCount(barcodeCount);

			// notify wakes the worker and wait gives up LOCK until the worker pauses again at the
			// next page end or finishes.
			Object LOCK = subReportExport.getLOCK();
			synchronized (LOCK)
			{
				try
				{
					LOCK.notify();
				}
				catch (Exception ignore)
				{
				}

				try
				{
					LOCK.wait();
				}
				catch (Exception ignore)
				{
				}
			}
			divnameCount = subReportExport.getDivnameCount();
			imageCount = subReportExport.getImageCount();
			barcodeCount = subReportExport.getBarcodeCount();
			if (subReportExport.isFinished())
			{
				yPos = subReportExport.getY();
				if (yPos > yCheckForShift)
				{
					yCheckForShift = yPos;
				}
				pendingSubReports.removeElementAt(k);
			}
		}
		return yCheckForShift;
	}

	/**
	 * Writes one-time elements and continues pending subreports on the current page. In paged
	 * modes, elements that do not fit below the cursor are deferred with a reduced offset for the
	 * next page. Returns the lowest y reached.
	 */
	protected int writeVisibleOneTimeElements(Vector oneTimeCellList, Vector oneTimeCellYPositions, 
		Vector pendingSubReports, ReportTable table) 
		throws Exception
	{

		int yCheckForShift = 0;
		// write out one-time cells and subreports
		int yPositionDelta, yReset, yPos;
		double oldY;
		Object subReportExport;
		ReportCell oneTimeCell;

		if (pendingSubReports.size() > 0)
		{
			yCheckForShift = writeOnePageOfSubReports(pendingSubReports);
		}

		if(oneTimeCellList == null)
			return yCheckForShift;
		
		for (int k = oneTimeCellList.size() - 1; k >= 0; k--)
		{
			oneTimeCell = (ReportCell) oneTimeCellList.elementAt(k);
			yPositionDelta =
				((Integer) oneTimeCellYPositions.elementAt(k))
					.intValue();
			// Example: pageHeight 880, cursor 800, offset 120 and height 50 leave 80 < 170, so the
			// element waits with offset 120 - 80 = 40 on the next page.
			if ((this.report.isExportToMultiPages() || this.report.isExportToSingleWPagination() || checkVisibility)
				&& ((pageHeight - elementYPos)
					< (yPositionDelta + oneTimeCell.getHeightOfElement())))
			{
				// Element crosses a page - save it for next processing round
				yReset = yPositionDelta - (pageHeight - elementYPos);
				if (yReset < 0)
				{
					yReset = 0;
				}
				oneTimeCellYPositions.setElementAt(
					new Integer(yReset),
					k);
				continue;
			}
			
			if(skipCell(oneTimeCell))
				continue;
			oldY = oneTimeCell.getY();
			// The element's y is set to the page-relative offset while it is written and restored
			// afterwards, so the table's design keeps its own position.
			oneTimeCell.setY(QbUtil.toInch(yPositionDelta));
			if ((oneTimeCell instanceof SubReportObject) || (oneTimeCell instanceof ReportRTFObject))
			{
				if ((!checkTotalPageNumber && !checkFitGroupOnPage)
					|| oneTimeCell
						.isResizeToFitContent())
				{
					if (oneTimeCell instanceof SubReportObject)
						subReportExport =
							writeSubReport((SubReportObject) oneTimeCell, table);
					else 
						subReportExport =
							writeRTFObject((ReportRTFObject) oneTimeCell, table);					
					// failed export
					if (subReportExport == null
						|| !((ISubReportExport) subReportExport)
							.isFinished())
					{
						if (subReportExport != null)
							pendingSubReports.insertElementAt(
								(ISubReportExport) subReportExport,
								0);
					}
					else
					{ // successful
						yPos =
							((ISubReportExport) subReportExport)
								.getY();
						if (yPos > yCheckForShift
							&& oneTimeCell
								.isResizeToFitContent())
						{
							yCheckForShift = yPos;
						}
					}
				}
			}
			else if (!checkTotalPageNumber && !checkFitGroupOnPage)
			{
				writeTableDataElement(oneTimeCell, table, table);
			}
			oneTimeCell.setY(oldY);
			// Every placed element counts toward the lowest y, even when it is a subreport that
			// did not resize.
			if (yCheckForShift < elementYPos + yPositionDelta + oneTimeCell.getHeightOfElement())
				yCheckForShift = elementYPos + yPositionDelta + oneTimeCell.getHeightOfElement(); 
			oneTimeCellList.removeElementAt(k);
			oneTimeCellYPositions.removeElementAt(k);
		}
		return yCheckForShift;
	}	
	
	/**
	 * Hooks for subclasses that need closing markup after a section or a row; the DIV output needs
	 * none.
	 */
	protected void closeSectionTag() throws Exception
	{
	}
	
	protected void closeRowTag() throws Exception{}
	
	/**
	 * Export type used for file names and for the FORMAT parameter in drill-down links.
	 */
	protected int getExtension(){
		return IExportConstants.DHTML;
	}

	/**
	 * Writes a multi-select form of distinct values for each mapped column, but only when the
	 * current drill-down node has exactly one child and that child takes multi-value parameters.
	 * Returns true once those checks pass, even if writing fails, so the space is still reserved.
	 */
	private boolean writeForm(){
		DrillDownNode node = report.currentNode;
		if (node == null){
			return false;
		}
		Enumeration children = node.children();
		if (! children.hasMoreElements()){
			return false;
		}
		node = (DrillDownNode)children.nextElement();
		if (! node.isMultiValueParameter()){
			return false;
		}
		if (children.hasMoreElements()){
			return false;
		}
		
		int[] colIndices = node.getColumnMapping();
		Vector data = new Vector();
		Vector names = new Vector();
		for (int i = 0; i < colIndices.length; i++){
			names.addElement(report.colData[report.colInfo[colIndices[i]]
					.getMapping()].getName());
			data.addElement(report.colData[report.colInfo[colIndices[i]]
			            	.getMapping()].getDistinctValue());
		}

		try
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("<DIV ID=\"DivName");
			buffer.append(divnameCount);
			buffer.append("\" ");
			// STYLE="position:absolute; left:180pt; top:180pt; width:24pt; height:24pt; z-index:1">
			buffer.append("STYLE=\"position:absolute; ");
			buffer.append("width=100%; ");
			buffer.append("height:180px; ");
			buffer.append("left:0px; ");
			buffer.append("top:").append(getY(null)).append("px; ");
			buffer.append("\">\n");

			out.write(buffer.toString());
			divnameCount++;

			String servletname = getDrillDownReportServletName();
			
			// Write drill down
			out.write("\n<FORM METHOD=\"GET\" ACTION=\""+servletname+"\"><BR>");
			out.write("\n<CENTER><TABLE>");
			out.write("\n<TR>");
			for (int i = 0; i < names.size(); i++){
				out.write("\n<TD>");
				out.write("\n<CENTER>" + encodeHTML((String)names.elementAt(i)));
				out.write("<CENTER>\n</TD>");
			}
			out.write("\n</TR>");
			out.write("\n<TR>");			
			for (int i = 0; i < data.size(); i++){
				out.write("\n<TD>");
				out.write("\n<CENTER><SELECT NAME=\"paramValue_" + i + "\" MULTIPLE SIZE=\"5\"><BR>");
				Vector pdata = (Vector)data.elementAt(i);
				for (int j = 0; j < pdata.size(); j++){
					out.write("\n<OPTION VALUE=\"" + encodeHTML(pdata.elementAt(j).toString()) + "\">" +
								encodeHTML(pdata.elementAt(j).toString()));
				}
				out.write("</SELECT>");
				out.write("<CENTER>\n</TD>");
			}
			out.write("\n</TR>");
			out.write("</CENTER>\n</TABLE>");
			// paramSetSize tells the servlet how many paramValue_i lists to read.
			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"paramSetSize\" VALUE=\"" + names.size() + "\">");
			if (! ddBytesSentToServlet){
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ReportFilePath\" VALUE=\"" + node.getFileName() + "\">");				
			}
			else{
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"KEY\" VALUE=\"" + node.getFileName() + "\">");								
			}
			// Fixed export-format code expected by the parameter servlet.
			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ReportExportFormat\" VALUE=\"4\">");
			if (report.serverName != null){
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServerName\" VALUE=\""+report.serverName+"\">");
			}
			out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServletRunnerPort\" VALUE=\""+report.servletRunnerPort+"\">");

			String servletDirectory = getServletDirectory();
			if (servletDirectory != null){
				out.write("\n<INPUT TYPE=\"hidden\" NAME=\"ServletDirectory\" VALUE=\""+servletDirectory+"\">");
			}
			out.write("<BR>\n<CENTER><INPUT TYPE=\"submit\" VALUE=\"Submit\"></CENTER>\n");
			out.write("</FORM>");
			out.write(closeDivTag());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	
		return true;
	}
	
	/**
	 * Escapes the five HTML-special characters, for example a"b becomes a&quot;b; null is returned
	 * as is.
	 */
	private static String encodeHTML(String text){
		if (text == null){
			return text;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Normalises the servlet directory to forward slashes with a leading and trailing slash:
	 * "servlet\\x" gives "/servlet/x/". With none set, "/servlet/" is used.
	 */
	private String getServletDirectory(){
		String servletDirectory = report.getServletDirectory();
		if (servletDirectory != null){
			servletDirectory = servletDirectory.replace('\\','/');
			if (!servletDirectory.startsWith("/")){
				servletDirectory = "/"+servletDirectory;
			}
			if (!servletDirectory.endsWith("/")){
				servletDirectory += "/";
			}
		}
		else{
			servletDirectory = "/servlet/";
		}
		return servletDirectory;
	}
	
	private String getDrillDownReportServletName(){
		String servletname = "http://" + report.serverName + ":" + 
					report.servletRunnerPort + getServletDirectory() + "ParamReportGeneratorServlet";
		return servletname;
	}
	
	/**
	 * Shared by all instances through the static field.
	 */
	public static int getBrowserMargin() {
		return browserMargin;
	}

	/**
	 * Takes inches and stores pixels, and affects every export that runs afterwards.
	 */
	public static void setBrowserMargin(double browseMargin) {
		browserMargin = QbUtil.toPixel(browseMargin);
	}

	/**
	 * Without a URL generator, the bytes are posted to the image servlet as a length-prefixed
	 * block through ObjectOutputStream, which writes its stream header first. The first response
	 * line is the key, and the returned URL is the servlet URL plus ?ID=key.
	 */
	public String doDynamicImageExport(byte[] data)throws Exception
	{
		if (report.getDynamicImageURLGenerator() == null){
			String servletDirectory = report.getServletDirectory();
		
			if (servletDirectory != null)
			{
					servletDirectory = servletDirectory.replace('\\','/');
					if (! servletDirectory.startsWith("/")){
						servletDirectory = "/"+servletDirectory;
					}
					if (! servletDirectory.endsWith("/")){
						servletDirectory += "/";
					}
			}
			else{
				servletDirectory = "/servlet/";
			}
	
			if (debugMode) System.out.println("Connecting to Servlet...");
	
			String urlStr = "http://" + this.report.serverName + ":"	+ 
					this.report.servletRunnerPort + servletDirectory + "RPTImageGenerator";
	
			URL servletURL = new URL(urlStr);
			URLConnection con = servletURL.openConnection();
			
			if (debugMode) System.out.println("Connected");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type",
				"application/octet-stream");
			
			if (debugMode) System.out.println("Sending Image to servlet....");
			
	
			ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			out.close();
			if (debugMode) System.out.println("Sent");
	
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String key = in.readLine();
			
			if (debugMode) System.out.println("KEY = " + key);
				
			in.close();
			
			if (debugMode) System.out.println("Close");
			return urlStr + "?ID=" + key;
		}
		else{
			return report.getDynamicImageURLGenerator().generateImageURL(data);
		}
	}
	
	/**
	 * Posts the file name, then the length and bytes, to the named servlet and returns the key
	 * from the first response line.
	 */
	public String doDynamicReportExport(byte[] data, String fileName, 
		String servlet)throws Exception
	{
		String servletDirectory = report.getServletDirectory();
	
		if (servletDirectory != null)
		{
				servletDirectory = servletDirectory.replace('\\','/');
				if (!servletDirectory.startsWith("/")){
					servletDirectory = "/"+servletDirectory;
				}
				if (!servletDirectory.endsWith("/")){
					servletDirectory += "/";
				}
		}
		else{
			servletDirectory = "/servlet/";
		}
	
		if (debugMode) System.out.println("Connecting to Servlet...");
	
		String urlStr = "http://" + this.report.serverName + ":"	+ 
				this.report.servletRunnerPort + servletDirectory + servlet;
	
		URL servletURL = new URL(urlStr);
		URLConnection con = servletURL.openConnection();
		
		if (debugMode) System.out.println("Connected");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Content-Type",
			"application/octet-stream");
		
		if (debugMode) System.out.println("Sending Image to servlet....");
		

		ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
		IOUtil.writeString(out, fileName);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		out.close();
		if (debugMode) System.out.println("Sent");

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String key = in.readLine();
		
		if (debugMode) System.out.println("KEY = " + key);
			
		in.close();
		
		if (debugMode) System.out.println("Close");
		return key;
	}
	
	/**
	 * Walks the drill-down tree depth first and uploads every node that has report bytes to both
	 * the drill-down and the parameter servlet, so links and forms can name reports by key.
	 */
	public void drilldownDynamicExport(DrillDownNode node) throws Exception{
		if (node.getByteArray() != null){
			doDynamicReportExport(node.getByteArray(), node.getFileName(), "DrillDownReportServlet");			
			doDynamicReportExport(node.getByteArray(), node.getFileName(), "ParamReportGeneratorServlet");						
			ddBytesSentToServlet = true;
		}
		for (int i = 0; i < node.getChildCount(); i++){
			drilldownDynamicExport(node.getChildAt(i));
		}
	}
	
	/**
	 * Uses the cached graphics when one is set, otherwise IOUtil's shared one; text is measured
	 * against it.
	 */
	protected Graphics getOffScreenGraphics(){
		if (offScreenGraphics != null){
			return offScreenGraphics;
		}
		return IOUtil.getOffScreenGraphics();
	}
}
