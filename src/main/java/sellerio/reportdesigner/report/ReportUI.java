/*
 * Lays out a report on one tall, wide canvas and draws whichever page and horizontal section a
 * caller asks for. init runs a full layout pass to measure the canvas and derive totalPages and
 * totalSections, and records where page-number groups start and end. draw(g, page, section)
 * repeats the same walk with a ReportGraphics limited to one page window, and adds the page header
 * and footer through PageGraphics. The walk goes through the report header, each table, recursing
 * into tree-table subtables by pushing indices on treeStructure, and then the report footer. All
 * these methods share the curX/curY cursor, the column-wrap counters, the repeat-header stack and
 * the page counters. drawToFindRow reuses the walk to find the row or header/footer under a pixel
 * position.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Graphics;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportDocument;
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
import sellerio.reportdesigner.util.Dimension2D;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.ImageURLFormat;
import sellerio.reportdesigner.util.TextURLFormat;

public class ReportUI {
	/**
	 * Report being laid out; every pass reads its sections, tables and page geometry.
	 */
	Report report;
	/**
	 * Layout cursor on the whole-report canvas, not on a single page; page N starts at curY = (N -
	 * 1) * pageSize height.
	 */
	double curX = 0;
	double curY = 0;
	/**
	 * Rightmost edge reached by any element during layout; init divides it by the page width to
	 * get totalSections.
	 */
	double maxX = 0;
	/**
	 * Body area of one page: the actual page width by the page height minus header, footer and
	 * top/bottom margins.
	 */
	Dimension2D pageSize;
	double pageHeight;
	/**
	 * Parallel stacks of repeat-on-every-page headers and their tables, pushed and popped in step
	 * by drawReportTable and redrawn after each page break.
	 */
	Vector sectionList;
	Vector tableList;
	/**
	 * Stays -1 until init has run a non-prepare layout pass.
	 */
	int totalPages = -1;
	int totalSections = 1;

	int page = 1;
	int section = 1;
	/**
	 * Page-viewer section override; getSection prefers it only when fromPageViewer is set and it
	 * is positive.
	 */
	int pageSection = -1;

	public boolean designMode = false;
	public boolean previewEditWindow = false;
	public boolean enableImageMap = true;
	/**
	 * Filled during draw when image maps are enabled; replaced by a new Vector at the start of
	 * every draw.
	 */
	Vector imageMap;

	// column wrap state
	boolean doColumnWrap = false;
	/**
	 * Number of extra wrapped columns beside the first, so 2 means three columns across.
	 */
	int columnWrapCount = 0;
	/**
	 * Rows per column carried over from earlier pages; pageBreak adds columnWrapDisplayRow into it
	 * on each real page break.
	 */
	int columnWrapInitialRow = 0;
	/**
	 * Rows in the first wrapped column of the current page; pageBreak sets it when the page's
	 * first column fills.
	 */
	int columnWrapDisplayRow = 0;
	/**
	 * Horizontal step between wrapped columns, taken from the ColumnWrap marker's x position.
	 */
	double columnWrapWidth = 0;

	Graphics textGraphics;
	/**
	 * A negative value makes toPixel and toInch fall back to QbUtil's conversion.
	 */
	double pixelPerInch = -1.0;
	/**
	 * Shared by reference with clones, so a clone and its source see the same entries.
	 */
	Hashtable fontTable;

	private boolean forSubReport = false;

	/**
	 * Path of subtable indices from the root tree table to the node being drawn; it keys per-group
	 * heights, formatted cells and page-number entries.
	 */
	protected Vector treeStructure = null;

	// fields for drawToFindRow
	private Vector rowElements = null;
	/**
	 * Formatted rows for the drawCells call in progress, keyed by FormattedRowKey; cleared when
	 * drawCells finishes.
	 */
	private Hashtable rows = null;
	// used to indicate a row in the tree structure was found
	private boolean rowFound = false;
	/**
	 * Data row found by drawToFindRow; kept so later recursive calls can return it at once.
	 */
	private int row = -1;
	// used to indicate the section(header or footer) was found
	private boolean sectionFound = false;
	// 0 -> header, 1 -> footer
	private int headerFooterIndicator = -1;

	/**
	 * Set once any visible section that resets page numbers is drawn; from then on page numbers
	 * are read from pageLookup.
	 */
	private boolean resetPageNumber = false;
	/**
	 * Pages counted since the last page-number reset; a break for a resetting section sets it back
	 * to 1.
	 */
	private int currentPageNumber = 1;
	/**
	 * Absolute page counter, raised by each page break; becomes savedStartPage when a reset
	 * section starts a new page.
	 */
	private int pageCt = 1;
	/**
	 * Maps a tree key to its recorded group page count so a key recorded twice replaces its
	 * earlier entry.
	 */
	private Hashtable sectionTotalPagesTable = null;
	/**
	 * Tree key at the point a reset section was last drawn; entries are recorded only while the
	 * current key equals it.
	 */
	private String treeCopy = "";
	/**
	 * Only true during init, so page-number entries are collected in the measuring pass and not
	 * changed by later draws.
	 */
	private boolean populateTable = true;

	protected int savedStartPage = 1;
	/**
	 * Parallel vectors of group page counts and group start pages; populatePageLookupTable merges
	 * and consumes them.
	 */
	protected Vector sectionTotalPages = null;
	protected Vector sectionStartPage = null;
	/**
	 * Maps an absolute page to {page within its group, pages in that group}.
	 */
	protected Hashtable pageLookup = null;
	/**
	 * Per-column values and alternate-colour flags from the previous row, used by resizeTable for
	 * dual-colour banding.
	 */
	Object[] previousRowValue;
	boolean[] previousRowIsBGColor2;

	/**
	 * Set at the end of init; once true, resizeTable stops recomputing the banding flags.
	 */
	boolean calculated = false;

	double pageHeaderH;
	/**
	 * Cleared by each page break; drawReportTable sets it before a trial layout and checks it
	 * afterwards to see whether a group fit on one page.
	 */
	boolean fit;
	/**
	 * Prepare mode: draws one subtable and one row per table, and skips the totalPages update.
	 */
	boolean isCalcTotalSections = false;

	boolean fromPageViewer = false;
	/**
	 * True while repeated headers are drawn after a break, so those sections do not trigger
	 * print-on-new-page breaks themselves.
	 */
	boolean isDrawRepeatSection = false;

	/**
	 * Lays out the whole report at once, so totals are ready before the first draw.
	 */
	public ReportUI(Report report, Graphics graphics) throws Exception {

		this(report, graphics, true, false);
	}


	/**
	 * Bare instance for clone, which fills in the fields it copies.
	 */
	ReportUI() {
	}

	public ReportUI(Report report, Graphics graphics, boolean performInit) throws Exception {
		this(report, graphics, performInit, false);
	}

	/**
	 * The font table is created before init, so the first layout pass starts with an empty table;
	 * performInit false leaves pageSize and the totals unset until init, resetPages or
	 * initPageSize runs.
	 */
	public ReportUI(Report report, Graphics graphics, boolean performInit, boolean fromPageViewer) throws Exception {

		this.report = report;
		textGraphics = graphics;

		resetFontTable();
		this.fromPageViewer = fromPageViewer;

		if (performInit)
			init();

	}

	/**
	 * Shallow copy: report, textGraphics and fontTable are shared, and the Vectors are cloned
	 * without copying their elements. pageSection, maxX, treeStructure, the page-number reset
	 * tables, the find-row state, calculated and fromPageViewer are not copied and keep their
	 * defaults in the clone.
	 */
	public Object clone() {
		ReportUI ui = new ReportUI();

		ui.report = report;
		ui.curX = this.curX;
		ui.curY = this.curY;
		if (pageSize != null)
			ui.pageSize = (Dimension2D) pageSize.clone();
		ui.pageHeight = this.pageHeight;
		if (sectionList != null)
			ui.sectionList = (Vector) sectionList.clone();
		if (tableList != null)
			ui.tableList = (Vector) tableList.clone();

		ui.totalPages = totalPages;
		ui.totalSections = totalSections;

		ui.page = page;
		ui.section = section;

		ui.designMode = designMode;
		ui.enableImageMap = enableImageMap;

		if (imageMap != null)
			ui.imageMap = (Vector) imageMap.clone();

		// column wrap state
		ui.doColumnWrap = doColumnWrap;
		ui.columnWrapCount = columnWrapCount;
		ui.columnWrapInitialRow = columnWrapInitialRow;
		ui.columnWrapDisplayRow = columnWrapDisplayRow;
		ui.columnWrapWidth = columnWrapWidth;

		ui.textGraphics = textGraphics;
		ui.pixelPerInch = pixelPerInch;

		ui.forSubReport = forSubReport;

		ui.fontTable = fontTable;

		ui.pageHeaderH = pageHeaderH;

		ui.isDrawRepeatSection = isDrawRepeatSection;

		return ui;
	}

	Hashtable getFontTable() {
		return fontTable;
	}

	public void resetFontTable() {
		fontTable = new Hashtable();
	}

	/**
	 * Without any reset section this is the absolute page. Otherwise pageLookup gives the page
	 * within its group; for example, with a group starting on absolute page 4 and lasting 3 pages,
	 * page 5 maps to {2, 3} and returns 2. Pages with no entry fall back to the absolute number.
	 */
	protected int getCurrentPageNumber() {
		if (!resetPageNumber)
			return getPage();
		else {
			if (pageLookup == null || !pageLookup.containsKey(new Integer(getPage())))
				return getPage();

			int[] pageAvail = (int[]) pageLookup.get(new Integer(getPage()));

			if (pageAvail == null || pageAvail.length != 2)
				return getPage();

			return pageAvail[0];
		}
	}

	/**
	 * Same lookup as getCurrentPageNumber, but returns the group's page count; in the example
	 * there, page 5 returns 3.
	 */
	protected int getCurrentTotalPageNumber() {
		if (!resetPageNumber)
			return getTotalPages();
		else {
			if (pageLookup == null || !pageLookup.containsKey(new Integer(getPage())))
				return getTotalPages();

			int[] pageAvail = (int[]) pageLookup.get(new Integer(getPage()));

			if (pageAvail == null || pageAvail.length != 2)
				return getTotalPages();

			return pageAvail[1];
		}
	}

	public int getPage() {
		return this.page;
	};
	/**
	 * Page viewers set pageSection from the page they show, so scripts and formatted cells see
	 * that section instead of the layout cursor's section.
	 */
	public int getSection() {
		if (fromPageViewer && pageSection > 0)
			return pageSection;

		return this.section;
	};

	public void setPage(int page) {
		this.page = page;
	};
	public void setSection(int section) {
		this.section = section;
	};

	public void setPageSection(int section) {
		this.pageSection = section;
	};

	public int getTotalPages() {
		return totalPages;
	};
	public int getTotalSections() {
		return totalSections;
	};
	public void resetPages() throws Exception {
		init();
	};

	public boolean isResetPageNumber() {
		return resetPageNumber;
	};

	/**
	 * Puts the page counters back at page 1 before a drawing pass, so each pass counts pages again
	 * from the top. populateTable false keeps such passes from changing the tables init built.
	 */
	private void resetSectionPages() {
		currentPageNumber = 1;
		treeCopy = "";
		pageCt = 1;
		populateTable = false;
		savedStartPage = 1;
	}

	/**
	 * Prepare-mode layout: only the first subtable of each tree and one row per table are laid
	 * out. totalPages keeps its old value, so this only gives a quick width-based totalSections.
	 */
	public void preCalcTotalSections() throws Exception {
		setCalcTotalSections(true);
		init();
		setCalcTotalSections(false);
	}

	/**
	 * The page-number tables are cleared first, because the layout pass below rebuilds them from
	 * scratch.
	 */
	protected void init() throws Exception {
		sectionTotalPagesTable = null;
		sectionTotalPages = null;
		sectionStartPage = null;
		populateTable = true;
		isDrawRepeatSection = false;

		long start = System.currentTimeMillis();

		// The first table must exist: elementAt(0) throws on a report with no tables.
		report.formatTable();
		report.setNullDataOption(report.getNullDataOption(), true);
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);

		long prep = System.currentTimeMillis();

		ReportGraphics graphics = new ReportGraphics(this, textGraphics);
		// Header height is 0 when it has nothing to draw; otherwise it is the height after
		// resizing for the current tree path.
		pageHeaderH = report.getPageHeader().hasNoDrawableData() ? 0 : resizeSection(graphics, report.getPageHeader(), table, treeStructure).getHeight();

		double pageFooterH = report.getPageFooter().hasNoDrawableData() ? 0 : resizeSection(graphics, report.getPageFooter(), table, treeStructure).getHeight();
		// For example, an 11-high page with 0.5 top and bottom margins, a 1.0 header and a 0.5
		// footer leaves a body height of 8.5.
		pageHeight = report.getPageHeight() - pageHeaderH - pageFooterH - report.getTopMargin() - report.getBottomMargin();
		pageSize = new Dimension2D(report.getActualPageWidth(), pageHeight);

		long calc = System.currentTimeMillis();
		// The full report is laid out on an unclipped ReportGraphics; afterwards maxX and curY
		// hold the canvas extent.
		drawReport(graphics);
		Dimension2D dimension = new Dimension2D(maxX, curY);
		// For example, maxX 17 with a page width of 8 gives ceil(2.125) = 3 sections.
		totalSections = (int) Math.ceil(dimension.getWidth() / pageSize.getWidth());

		if (!isCalcTotalSections())
			totalPages = (int) Math.ceil(dimension.getHeight() / pageSize.getHeight());

		long draw = System.currentTimeMillis();

		// return section page count info to default state
		currentPageNumber = 1;
		treeCopy = "";
		pageCt = 1;
		populateTable = false;

		populatePageLookupTable();
		resetSectionPages();
		calculated = true;

	}

	/**
	 * Recomputes only the page body size from the resized header and footer heights, without a
	 * layout pass; the totals are left unchanged.
	 */
	public void initPageSize() throws Exception {
		sectionTotalPagesTable = null;
		sectionTotalPages = null;
		sectionStartPage = null;

		report.formatTable();
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);

		ReportGraphics graphics = new ReportGraphics(this, textGraphics);
		double headerH = report.getPageHeader().hasNoDrawableData() ? 0 : resizeSection(graphics, report.getPageHeader(), table, treeStructure).getHeight();
		double footerH = report.getPageFooter().hasNoDrawableData() ? 0 : resizeSection(graphics, report.getPageFooter(), table, treeStructure).getHeight();
		pageHeight = report.getPageHeight() - headerH - footerH - report.getTopMargin() - report.getBottomMargin();
		pageSize = new Dimension2D(report.getActualPageWidth(), pageHeight);
	}

	/**
	 * Needs matching, non-empty vectors from a layout pass. The vectors are consumed: elements are
	 * removed as their pages are assigned.
	 */
	protected void populatePageLookupTable() {
		if (sectionTotalPages == null || sectionStartPage == null)
			return;

		if (sectionTotalPages.size() != sectionStartPage.size())
			return;

		if (sectionTotalPages.size() == 0)
			return;

		// Backward pass: when an entry starts on the same page as the entry after it, it takes
		// that later entry's total. For example, starts [1,1,4] with totals [2,3,2] become totals
		// [3,3,2].
		int sizeSectionTotalPages = sectionTotalPages.size();
		int adjTotal = ((Integer) sectionTotalPages.elementAt(sizeSectionTotalPages - 1)).intValue();
		int adjStart = ((Integer) sectionStartPage.elementAt(sizeSectionTotalPages - 1)).intValue();

		for (int i = sizeSectionTotalPages - 2; i >= 0; i--) {
			if (((Integer) sectionStartPage.elementAt(i)).intValue() == adjStart) {
				sectionTotalPages.setElementAt(new Integer(adjTotal), i);
			}
			adjTotal = ((Integer) sectionTotalPages.elementAt(i)).intValue();
			adjStart = ((Integer) sectionStartPage.elementAt(i)).intValue();
		}

		pageLookup = new Hashtable();

		int currentStartPage = ((Integer) sectionStartPage.elementAt(0)).intValue();
		int currentTotalPages = ((Integer) sectionTotalPages.elementAt(0)).intValue();
		// Forward pass. Pages before the first group map to themselves. At a group's start page,
		// its pages are numbered 1..total. For example, starts [1,4] with totals [3,3] and 8 pages
		// give pages 1-3 → {1..3, 3} and pages 4-6 → {1..3, 3}. Pages 7 and 8 get no entry and
		// fall back to absolute numbers.
		for (int page = 1; page <= totalPages; page++) {
			if (page < currentStartPage)
				pageLookup.put(new Integer(page), new int[] { page, page });
			else if (page == currentStartPage) {

				currentTotalPages = ((Integer) sectionTotalPages.remove(0)).intValue();
				currentStartPage = ((Integer) sectionStartPage.remove(0)).intValue();

				boolean adjusted = false;
				for (int currentPage = 1; currentPage <= currentTotalPages; currentPage++) {

					pageLookup.put(new Integer(page), new int[] { currentPage, currentTotalPages });

					adjusted = true;
					page++;
				}
				if (sectionTotalPages.size() > 0) {
					currentTotalPages = ((Integer) sectionTotalPages.elementAt(0)).intValue();
					currentStartPage = ((Integer) sectionStartPage.elementAt(0)).intValue();
				}

				// If there was a page number reset a decrement must be done so
				// starting
				// page of next section is not skipped
				if (adjusted)
					page--;
			}

		}
	}

	/**
	 * Unclipped graphics on the text Graphics, the same kind init uses for measuring.
	 */
	public ReportGraphics getReportGraphics() {
		return new ReportGraphics(this, textGraphics);
	}

	/**
	 * Draws only GuideLine markers, at their own coordinates with no cursor offset; all other
	 * images and cells are ignored.
	 */
	public void drawGuideLine(PageGraphics pageGraphics, ReportTable table, ReportElement element) throws Exception {
		if (element instanceof ReportTable) {
			ReportImage[] image = ((ReportTable) element).getImage();
			for (int i = 0; i < image.length; i++) {
				if (image[i] instanceof GuideLine)
					pageGraphics.drawCell(report, table, null, getReportCell(table, image[i]), image[i].getX(), image[i].getY());
			}

		} else if (element instanceof ReportSection) {
			ReportCell[] cells = ((ReportSection) element).getCells();
			for (int i = 0; i < cells.length; i++) {
				if (cells[i] instanceof GuideLine)
					pageGraphics.drawCell(report, table, cells, getReportCell(table, cells[i]), ((ReportSection) element), cells[i].getX(), cells[i]
							.getY());
			}
		}
	}

	/**
	 * This function is called when a certain page and section is required to be draw.
	 * @param g Graphics object provided by the Java framework.
	 * @param currentPage The particular Page that is drawn.
	 * @param currentSection The particular Section that is drawn.
	 */
	public void draw(Graphics g, int currentPage, int currentSection) throws Exception {
		// Page and section pick the window of the canvas to show; page counters restart so
		// numbering is recomputed during this pass.
		this.setPage(currentPage);
		this.setSection(currentSection);
		resetSectionPages();
		draw(g);
	}

	/**
	 * This function is called when a certain page or section is required to be draw.
	 * @param g Graphics object provided by the Java framework.
	 */
	void draw(Graphics g) throws Exception {
		// A report whose table must be rebuilt or reformatted gets a full init first, so page size
		// and totals match the new data.
		if (report.reBuildTable() || report.isReformatTable())
			resetPages();

		if (isImageMapEnabled())
			imageMap = new Vector();

		PageGraphics pageGraphics = new PageGraphics(this, g, report.getLeftMargin(), report.getTopMargin());

		pageGraphics.drawPage(report.getPageWidth(), report.getPageHeight());
		Vector tables = report.getReportTables();
		ReportTable table = tables.size() > 0 ? (ReportTable) tables.elementAt(0) : null;

		// drawPageSection resets the cursor, so curY afterwards is the header's drawn height and
		// is used below as the body's top offset.
		drawPageSection(pageGraphics, report.getPageHeader(), table);
		pageGraphics.incCurY(curY);

		// The body graphics only draws inside the window for this page and section. For example,
		// page 3, section 2, width 8 and height 9 select x 8..16 and y 18..27 of the canvas.
		ReportGraphics graphics = new ReportGraphics(this, g, report.getLeftMargin(), report.getTopMargin() + curY, ((section - 1) * pageSize.getWidth()),
				((page - 1) * pageSize.getHeight()), pageSize.getWidth(), pageSize.getHeight());

		// Clears the flag left by a previous drawToFindRow, because drawReportTable returns early
		// while it is set.
		rowFound = false;
		drawReport(graphics);
		// Moves the page graphics down by the full body height, so the footer sits at the bottom
		// of the page however much body content was drawn.
		pageGraphics.incCurY(pageSize.getHeight());

		drawPageSection(pageGraphics, report.getPageFooter(), table);

		if (ServerMessage.isDownloadVersion(1))
			pageGraphics.drawEvalStatement();

	}

	/**
	 * This function is called to draw the PageHeader or PageFooter section.
	 * @param pageGraphics PageGraphics object used for drawing.
	 * @param section The section that is to be drawn. Either PageHeader or PageFooter.
	 */
	void drawPageSection(PageGraphics pageGraphics, ReportSection section, ReportTable table) throws Exception {
		// The cursor is reset, so each page section is laid out from the top of its own area, not
		// after body content.
		initCurrentPosition();
		drawSection(pageGraphics, section, table);
	}

	void drawReport(ReportGraphics graphics) throws Exception {
		this.drawReport(graphics, 0);
	}

	/**
	 * This function is called to draw the entire report.
	 * @param graphics ReportGraphics object used for drawing.
	 */
	void drawReport(ReportGraphics graphics, int drawMode) throws Exception {
		// The cursor restarts at the canvas origin with maxX at one page width, so a report that
		// fits one page width gives totalSections = 1.
		initCurrentPosition();
		Vector tables = report.getReportTables();
		ReportTable table = tables.size() > 0 ? (ReportTable) tables.elementAt(0) : null;

		// a non-zero draw mode puts the page header and footer into the report body
		if (drawMode != 0)
			drawSection(graphics, report.getPageHeader(), table);

		drawSection(graphics, report.getReportHeader(), table);

		// Each table gets a fresh repeat-header stack and its own column-wrap settings, cleared
		// again after it is drawn. After the loop, table is the last table, which the report
		// footer is formatted against.
		for (int i = 0; i < tables.size(); i++) {
			table = (ReportTable) tables.elementAt(i);

			initRepeatSection();
			setColumnWrap();

			drawReportTable(graphics, table, 0, false);

			resetColumnWrap();
		}

		drawSection(graphics, report.getReportFooter(), table);

		if (drawMode != 0)
			drawSection(graphics, report.getPageFooter(), table, drawMode > 0);

		// SubReportUI instances skip done, so the enclosing report's graphics is not finished from
		// inside a subreport.
		if (!(this instanceof SubReportUI))
			graphics.done();
	}

	/**
	 * row is a pixel offset from the top of the given page; it is made absolute by adding that
	 * page's pixel start. The page header is skipped by its raw height, not drawn. rowFound and
	 * sectionFound are not cleared here, so earlier hits make drawReportTable return at once.
	 * pageSize must already be set.
	 */
	public int drawToFindRow(ReportGraphics graphics, int layer, int row, int page, int section) throws Exception {
		this.setPage(page);
		this.setSection(section);

		initCurrentPosition();
		if (report.getPageHeader().getCellCount() > 0)
			incCurY(report.getPageHeader().getHeight());
		graphics.setCurrentPosition(report.getLeftMargin(), report.getTopMargin() + curY);

		graphics.setDrawablePageSection((section - 1) * pageSize.getWidth(),
										(page - 1) * pageSize.getHeight(),
										pageSize.getWidth(),
										pageSize.getHeight());

		row = drawReport(graphics, layer, row + QbUtil.toPixel((page - 1) * pageSize.getHeight()));

		if (report.getPageFooter().getHeight() > 0)
			incCurY(report.getPageFooter().getHeight());

		return row;
	}

	/**
	 * Only the first table is searched, between the report header and the report footer.
	 */
	int drawReport(ReportGraphics graphics, int layer, int row) throws Exception {

		Vector tables = report.getReportTables();
		ReportTable table = tables.size() > 0 ? (ReportTable) tables.elementAt(0) : null;

		drawSection(graphics, report.getReportHeader(), table);

		initRepeatSection();
		setColumnWrap();

		row = drawReportTable(graphics, table, layer, row);

		resetColumnWrap();

		drawSection(graphics, report.getReportFooter(), table);

		return row;
	}

	/**
	 * Column wrap applies only to columnar and mailing-label reports that have a ColumnWrap
	 * marker. The wrap count is limited to what fits across the page; for example, a page width of
	 * 8 with a marker at x 2.5 gives floor(3.2) - 1 = 2 extra columns. A negative requested count
	 * also becomes that maximum, and the result is never below 0.
	 */
	void setColumnWrap() {
		if ((report.getReportType() == IReportTypeConstants.COLUMNAR || report.getReportType() == IReportTypeConstants.MAILINGLABELS)
				&& report.getColumnWrap() != null) {
			doColumnWrap = true;

			columnWrapWidth = report.getColumnWrap().getX();

			columnWrapCount = report.getColumnWrap().getWrapCount();

			// set the max wrap count based on the page size
			int maxWrap = (int) Math.floor(pageSize.getWidth() / columnWrapWidth) - 1;

			if (columnWrapCount < 0 || columnWrapCount > maxWrap) {
				columnWrapCount = maxWrap;
			}

			if (columnWrapCount < 0) {
				columnWrapCount = 0;
			}
		} else {
			resetColumnWrap();
		}
	}

	void resetColumnWrap() {
		columnWrapWidth = 0;
		columnWrapCount = 0;
		doColumnWrap = false;

		resetColumnWrapTableUI();
	}

	/**
	 * Called at the start of each drawCells, so wrap row counts restart for each table body.
	 */
	void resetColumnWrapTableUI() {
		columnWrapInitialRow = 0;
		columnWrapDisplayRow = 0;
	}

	/**
	 * The header goes first and is registered for repeating before any rows, so breaks inside the
	 * body redraw it.
	 */
	void drawReportTable(ReportGraphics graphics, ReportTable table, int layer, boolean fitGroup) throws Exception {
		drawSection(graphics, table.getHeader(), table);

		if (table.getHeader().isRepeatOnEveryPage())
			this.addRepeatSection(table.getHeader(), table);

		if (treeStructure == null)
			treeStructure = new Vector();

		if (table instanceof ReportTreeTable) {
			ReportTreeTable treeTable = (ReportTreeTable) table;

			// Each subtable's index is pushed before its recursive draw; the recursive call pops
			// it after its footer, so the path is back to the parent's when the next subtable
			// starts.
			for (int i = 0; i < countSubTable(treeTable); i++) {
				treeStructure.addElement(new Integer(i));
				int index = treeTable.indexArray == null ? i : treeTable.indexArray[i];

				// A fit-group check runs only outside a trial pass, when the break column at this
				// layer asks to fit its group on a page. With skip-first-value set, the first
				// group is not checked.
				if (!fitGroup && this.report.breakColIndex != null && this.report.breakColIndex.length > layer
					&& (!this.report.colInfo[report.breakColIndex[layer]].skipFirstValueForFitGroup() || i > 0)
					&& this.report.colInfo[report.breakColIndex[layer]].isFitGroupOnPage()) {
					// Trial layout of the whole subtable on a separate ReportGraphics with the
					// same window and position. Any page break in it clears fit, and the cursor is
					// then restored.
					ReportGraphics grForCount = new ReportGraphics(this, graphics.textG);

					grForCount.setDrawablePageSection(graphics.pageX, graphics.pageY, graphics.pageW, graphics.pageH);
					grForCount.setCurrentPosition(graphics.curX, graphics.curY);

					double startX = curX;
					double startY = curY;
					fit = true;
					drawReportTable(grForCount, treeTable.getSubTable(index), layer + 1, true);
					curX = startX;
					curY = startY;
					// The trial's recursive call popped this subtable's index, so it is pushed
					// again before the real pass, which pops it once more.
					treeStructure.addElement(new Integer(i));

					// The group did not fit in the remaining space, so it starts on a new page
					// instead of being split.
					if (!fit) {
						pageBreak(graphics, null);
					}
				}

				drawReportTable(graphics, treeTable.getSubTable(index), layer + 1, false);

			}

		} else
			drawCells(graphics, table);

		drawSection(graphics, table.getFooter(), table);
		// Called both before and after the pop, so an entry is recorded whether treeCopy was taken
		// at this table's own path or at its parent's path.
		addSectionTotalPagesTableEntry();
		// On an empty path removeAllElements is used, so nothing is removed and no exception is
		// thrown.
		if (treeStructure.size() > 1)
			treeStructure.removeElementAt(treeStructure.size() - 1);
		else
			treeStructure.removeAllElements();

		addSectionTotalPagesTableEntry();
		if (table.getHeader().isRepeatOnEveryPage())
			removeRepeatSection();
	}

	/**
	 * Records an entry only during init, after a reset section has been seen, and only when the
	 * current tree key is the one captured then. A key seen before replaces the last appended
	 * entry. The count is the pages since the reset; for example, a group starting on absolute
	 * page 4 and running through page 5 stores total 2 and start 4.
	 */
	protected void addSectionTotalPagesTableEntry() {
		if (sectionTotalPagesTable != null && getTreeStringKey() != null && treeCopy.equals(getTreeStringKey())
				&& populateTable)
		{
			if (sectionTotalPagesTable.containsKey(getTreeStringKey())) {
				sectionTotalPages.removeElementAt(sectionTotalPages.size() - 1);
				sectionStartPage.removeElementAt(sectionStartPage.size() - 1);
			}

			sectionTotalPagesTable.put(getTreeStringKey(), new Integer(currentPageNumber));
			sectionTotalPages.addElement(new Integer(currentPageNumber));
			sectionStartPage.addElement(new Integer(savedStartPage));
		}
	}

	//returns the row that was found, or the header/footer indicator if a section was found. -1 is returned if nothing was found.
	int drawReportTable(ReportGraphics graphics, ReportTable table, int layer, int row) throws Exception {
		// Once a row or section is found, every remaining recursive call returns the stored result
		// without laying anything out.
		if (rowFound)
			return this.row;

		if (sectionFound)
			return headerFooterIndicator;

		// The header is checked first; a hit returns 0, and a footer hit below returns 1.
		sectionFound = drawSection(graphics, table.getHeader(), table, true, layer, row, treeStructure);

		if (sectionFound) {
			headerFooterIndicator = 0;
			return headerFooterIndicator;
		}

		if (table.getHeader().isRepeatOnEveryPage())
			this.addRepeatSection(table.getHeader(), table);

		if (treeStructure == null)
			treeStructure = new Vector();

		if (table instanceof ReportTreeTable) {
			ReportTreeTable treeTable = (ReportTreeTable) table;

			// Indices are pushed only while nothing is found, and the pop below is skipped on
			// success, so a hit leaves treeStructure holding the path to the found row.
			for (int i = 0; i < countSubTable(treeTable); i++) {
				if (!rowFound && !sectionFound)
					treeStructure.addElement(new Integer(i));

				drawReportTable(graphics, treeTable.getSubTable(i), layer, row);
			}

			if (rowFound || sectionFound)
				return rowFound ? this.row : headerFooterIndicator;
		} else {
			// drawCells returns a data row index when the target pixel is inside a drawn row, and
			// -1 otherwise.
			this.row = drawCells(graphics, table, -1, layer, row);
			if (this.row > -1) {
				rowFound = true;
				return this.row;
			}
		}

		sectionFound = drawSection(graphics, table.getFooter(), table, true, layer, row, treeStructure);

		if (sectionFound) {
			headerFooterIndicator = 1;
			return headerFooterIndicator;
		}

		if (!rowFound && !sectionFound && treeStructure.size() > 0)
			treeStructure.removeElementAt(treeStructure.size() - 1);

		if (table.getHeader().isRepeatOnEveryPage())
			this.removeRepeatSection();

		return -1;
	}

	void drawCells(ReportGraphics graphics, ReportTable table) throws Exception {
		drawCells(graphics, table, -1, treeStructure, -1, -1);
	}

	public int drawCells(ReportGraphics graphics, ReportTable table, int rowIndex, int layer, int row) throws Exception {
		return drawCells(graphics, table, rowIndex, treeStructure, layer, row);
	}

	/**
	 * This function draws the data( or empty table) and the header/footer of a report table
	 * at a given row( or -1 if this function is not called by drawToFindRow for a table)
	 * onto the given report graphics( or a disabled report graphics if this function is called by
	 * drawToFindRow for a table at a given row).
	 * @param graphics The ReportGraphics object to draw upon.
	 * @param table The table to be drawn.
	 * @param rowIndex The row to be drawn(based on the values of an array).
	 * @param treeStructure The tree structure of a tree stable.
	 * @param layer -1 unless this function is called by drawToFindRow
	 * @param row -1 unless this function is called by drawToFindRow
	 * @return the row being found. -1 is returned if no row was found, 0 if the table is not visible.
	 */
	public int drawCells(ReportGraphics graphics, ReportTable table, int rowIndex, Vector treeStructure, int layer, int row)
			throws Exception {

		// Originals of the script-changeable properties are kept here and restored at the end on
		// tableToUse.
		Color origBGColor = null;
		boolean origPrintOnNewPage = false;
		boolean origVisible = false;

		if (table.getScriptObj() != null && !isDesignMode()) {
			origBGColor = table.getBgColor();
			origPrintOnNewPage = table.isPrintOnNewPage();
			origVisible = table.isVisible();

			table.getScriptObj().applyScript(table, getCurrentPageNumber(), getSection(), getCurrentTotalPageNumber(), getTotalSections(), report, table);
		}

		// An invisible table returns 0 at once, without moving the cursor.
		if (!table.isVisible())
			return 0;

		int rowFound = -1;
		int rowCount = table.getRowCount();

		// Prepare mode draws one row: row rowIndex when it is valid, or row 0. For example,
		// rowIndex 5 in a 10-row table sets rowCount to 6, and the loop starts at 5, so only row 5
		// runs.
		if (this.isPrepareMode() && rowIndex > -1 && rowCount > rowIndex) {
			rowCount = rowIndex + 1;
		} else if (this.isPrepareMode() && rowCount >= 1) {
			rowCount = 1;
		}

		ReportImage[] images = table.getSortedImages();
		SubReportObject[] subreports = table.getSortedSubReports();
		ReportRTFObject[] rtfobjects = table.getSortedRTFObjects();

		double temCurX = curX;
		double objMaxBottomY = 0;

		ReportSection masterSection = table.getMasterSection();
		// The master section is drawn only when it is visible, has data, has cells (or is in
		// prepare mode), and fits within one page body in both directions.
		boolean drawMasterSection = masterSection != null && masterSection.isVisible()
				&& (masterSection.getData() != null)
				&& ((masterSection.getCellCount() > 0) || isPrepareMode())
				&& masterSection.getWidth() <= pageSize.getWidth() && masterSection.getHeight() <= pageHeight;

		double firstMaxBottomY = curY;
		// rowsPositions holds [current wrap column, Y where the columns on this page start, lowest
		// Y reached by an earlier column].
		double[] rowsPositions = {0, curY, curY};

		resetColumnWrapTableUI();

		ReportTable tableToUse = table;
		ReportTable firstTable = (ReportTable) report.getReportTables().elementAt(0);
		// With rowIndex -1 the formatted rows come from the report's first table; a specific row
		// reads the rows of the table being drawn.
		if (rowIndex == -1) {
			rows = firstTable.getFormattedRows();
		} else {
			rows = tableToUse.getFormattedRows();
		}

		double beginY = this.curY;
		ReportElement[] sortedVisibleEle = table.getXSortedVisibleElements();

		// deltaX[i] is the extra shift sectionBreak adds so element i does not straddle a section
		// boundary. The shifts add up as curX grows, so later loops replay them in the same order
		// with incCurX. For example, width 8 and an element at x 7 with width 2 shift by 1, to x
		// 8. Lines and grids are never shifted.
		double[] deltaX = new double[sortedVisibleEle.length];
		for (int i = 0; i < sortedVisibleEle.length; i++) {
			if (sortedVisibleEle[i] instanceof ReportLine ||
				sortedVisibleEle[i] instanceof ReportGrid) {
				deltaX[i] = 0;
			} else {
				double value = curX;
				sectionBreak(sortedVisibleEle[i].getX(), sortedVisibleEle[i].getWidth());
				deltaX[i] = curX - value;
			}
		}
		setCurX(temCurX);

		if (drawMasterSection) {
			setCurY(beginY);
			sectionBreak(masterSection.getX(), masterSection.getWidth());
			drawMasterSection(graphics, report, table, masterSection, masterSection.getX() + curX, masterSection.getY() + curY);
			setCurX(temCurX);

			if (objMaxBottomY < (curY + masterSection.getY() + masterSection.getHeight()))
				objMaxBottomY = (curY + masterSection.getY() + masterSection.getHeight());
		}
		setCurX(temCurX);

		for (int j = ((rowIndex > -1) ? rowIndex : 0); j < rowCount; j++) {
			int l = j;

			// indexArray maps loop position j to data row l; it is ignored when drawing one given
			// row.
			if (rowIndex == -1 && table.indexArray != null)
				l = table.indexArray[j];
			
			setCurX(temCurX);

			if (!isPrepareMode()) {
				// Each row gets its own resized copy of the table, sized to its content. This also
				// loads rowElements for the row, so images and objects are re-read from that copy.
				table = resizeTable(graphics, tableToUse, l, treeStructure);

				images = table.getSortedImages();
				subreports = table.getSortedSubReports();
				rtfobjects = table.getSortedRTFObjects();
			}

			// Rows are laid out when the table has visible elements or formatted row elements;
			// otherwise only the first row is handled, so an empty table still gets its background
			// and page checks.
			if (this.rowElements != null || table.hasVisibleElements() || j <= 0) {

				ReportColumn[] columns = table.getSortedVisibleColumns();

				double tableHeight = table.getHeight();

				// The first row is made at least as tall as the master section's bottom edge, so
				// the page-break check reserves room for both.
				if (drawMasterSection && j == 0) {
					masterSection = resizeSection(graphics, masterSection, table, this.treeStructure);
					tableHeight = ((masterSection.getHeight() + masterSection.getY()) > tableHeight) ? (masterSection.getHeight() + masterSection.getY())
							: tableHeight;
				}

				// Print-on-new-page tables break before every row but the first; otherwise the row
				// moves to the next wrapped column or the next page only when it does not fit.
				if (table.isPrintOnNewPage() && (j != 0)) {
					pageBreak(graphics, (ReportSection) null);
				} else
					rowsPositions = pageBreak(graphics, tableHeight, rowsPositions, j);

				if (j == 0)
					beginY = curY;
				// Wrapped rows are offset by column index times wrap width; for example, column 2
				// with width 2.5 starts 5.0 to the right of the table's x.
				double tableCurX = temCurX + rowsPositions[0] * columnWrapWidth;
				setCurX(tableCurX);

				// The background band is filled only for rows in the first wrapped column, so it
				// is not painted again over columns already drawn.
				if (rowsPositions[0] * columnWrapWidth == 0)
					drawTable(graphics, table);

				for (int i = 0; i < sortedVisibleEle.length; i++) {
					incCurX(deltaX[i]);

					if (sortedVisibleEle[i] instanceof ReportColumn) {
						ReportColumn column = (ReportColumn) sortedVisibleEle[i];

						// The x-sorted element is replaced by the same-ID column from the resized
						// table, so this row's heights and positions are used.
						for (int n = 0; n < columns.length; n++) {
							if (column.getID().equals(columns[n].getID())) {
								column = columns[n];
								break;
							}
						}

						double x = column.getX();
						double y = column.getY();
						double cellW = column.getWidth();

						ReportElement formatCellNoRow = column.getFormatCell(l);
						double xNoRow, yNoRow, cellWNoRow;
						try {
							xNoRow = formatCellNoRow.getX();
							yNoRow = formatCellNoRow.getY();
							cellWNoRow = formatCellNoRow.getWidth();

						} catch (Exception err) {

						}

						if (skipCell(column) || !graphics.isDrawEnabled(curY))
							continue;

						// Images and documents held in columns are drawn as plain cells at their
						// own position, without column text formatting.
						if (formatCellNoRow instanceof ReportImage || formatCellNoRow instanceof ReportDocument) {
							ReportCell reportCell = getReportCell(table, (ReportCell) formatCellNoRow, l);
							graphics.drawCell(report, table, null, reportCell, reportCell.getX() + curX, reportCell.getY() + curY);
							continue;
						}

						// The row index passed for formatting is adjusted for column wrap. For
						// example, with two extra columns and ten rows per column, row 15 lies in
						// wrap column 1 and gets 15 - 10*1 - 2*0 = 5.
						ReportCell formatCell = table.formatCell(column, l, j
								- columnWrapDisplayRow * (int) rowsPositions[0] - columnWrapCount
								* columnWrapInitialRow, report, isDesignMode());

						graphics.drawCell(report, table, null, formatCell, formatCell.getX() + curX, formatCell.getY() + curY, l);
					}
				}

				if (this.rowElements != null) {
					for (int s = 0; s < this.rowElements.size(); s++) {
						ReportCell cell = (ReportCell) this.rowElements.elementAt(s);
						// For the one requested row, row elements are drawn at their stored
						// coordinates with no cursor offset; otherwise they are placed relative to
						// the cursor.
						if (rowIndex > -1 && rowIndex == l) {
							ReportCell reportCell = getReportCell(table, cell, l);
							graphics.drawCell(report, table, null, reportCell, reportCell.getX(), reportCell.getY());
						} else {
							ReportCell reportCell = getReportCell(table, cell, l);
							graphics.drawCell(report, table, null, reportCell, reportCell.getX() + curX, reportCell.getY() + curY);
						}
					}
				}

				tableCurX = temCurX + rowsPositions[0] * columnWrapWidth;
				setCurX(tableCurX);

				for (int i = 0; i < sortedVisibleEle.length; i++) {
					incCurX(deltaX[i]);
					if (sortedVisibleEle[i] instanceof ReportImage) {
						ReportImage image = (ReportImage) sortedVisibleEle[i];
						int k = 0;

						for (k = 0; k < images.length; k++) {
							if (images[k].getID().equals(image.getID())) {
								image = images[k];
								break;
							}
						}

						if (skipCell(image) || !graphics.isDrawEnabled(curY))
							continue;

						// only lines and grids are drawn per row
						if (image instanceof ReportLine || image instanceof ReportGrid) {
							// Lines and grids repeat per row only when the table says so for this
							// row and image index, or always in prepare mode.
							if (this.isPrepareMode() || table.drawChart(l, k)) {

								ReportCell reportCell = getReportCell(table, image, l);
								if (reportCell != null)
									graphics.drawCell(report, table, null, reportCell, reportCell.getX() + curX, reportCell.getY() + curY);
							}
						}
					}
				}
				// Keeps the row's top before the cursor moves past it, for the search test below
				// and for the final bottom calculation.
				firstMaxBottomY = curY;
				if (table.hasVisibleElements() || this.rowElements != null) {
					incCurY(table.getHeight());
				}

				// Search mode only, for targets no lower than the end of the current page. The
				// loop stops as soon as a row starts below the target, or when the target pixel
				// lies in [row top, row bottom).
				if ((layer != -1 || row != -1) && row <= QbUtil.toPixel(pageSize.getHeight() * page)) {
					int startRow = QbUtil.toPixel(firstMaxBottomY);
					int endRow = QbUtil.toPixel(curY);

					//break the for loop if the target row is passed
					if (row < startRow) {
						break;
					} else if (startRow <= row && row < endRow) {
						rowFound = l;
						break;
					}
				}
			}

		}

		// Images other than lines and grids are drawn once per table, after all rows, measured
		// from the table's top Y. Each one moves down only if a page break has pushed the cursor
		// past its planned position, and objMaxBottomY keeps the lowest bottom.
		firstMaxBottomY = curY;
		setCurX(temCurX);
		for (int i = 0; i < sortedVisibleEle.length; i++) {
			incCurX(deltaX[i]);
			if (sortedVisibleEle[i] instanceof ReportImage) {
				ReportImage image = (ReportImage) sortedVisibleEle[i];
				int k = 0;
				for (k = 0; k < images.length; k++) {
					if (images[k].getID().equals(image.getID())) {
						image = images[k];
						break;
					}
				}
				setCurY(beginY);
				pageBreak(graphics, image.getY() + image.getHeight(), (ReportSection) null);

				if (skipCell(image))
					continue;

				if (!(image instanceof ReportLine) && !(image instanceof ReportGrid)) {

					double tempY = image.getY() + beginY;
					if (curY > tempY)
						tempY = curY;

					if (graphics.isDrawEnabled(tempY)) {
						ReportCell reportCell = getReportCell(tableToUse, image);
						graphics.drawCell(report, tableToUse, null, reportCell, reportCell.getX() + curX, tempY);
					}

					if ((tempY + image.getHeight()) > objMaxBottomY)
						objMaxBottomY = tempY + image.getHeight();
				}
			}
		}
		setCurX(temCurX);

		// Subreports follow the same placement. Outside prepare mode, a resize-to-fit subreport is
		// drawn even outside the window, because the bottom that drawCell returns affects layout.
		for (int i = 0; i < sortedVisibleEle.length; i++) {
			incCurX(deltaX[i]);
			if (sortedVisibleEle[i] instanceof SubReportObject) {
				setCurY(beginY);
				SubReportObject subreport = (SubReportObject) sortedVisibleEle[i];
				for (int k = 0; k < subreports.length; k++) {
					if (subreports[k].getID().equals(subreport.getID())) {
						subreport = subreports[k];
						break;
					}
				}

				pageBreak(graphics, subreport.getY() + subreport.getHeight(), (ReportSection) null);

				if (skipCell(subreport))
					continue;

				double tempY = subreport.getY() + beginY;
				if (curY > tempY)
					tempY = curY;

				double tempBottomY = tempY + subreport.getHeight();

				if (graphics.isDrawEnabled(curY + subreport.getY()) || (!this.isPrepareMode() && subreport.isResizeToFitContent())) {
					ReportCell reportCell = getReportCell(tableToUse, subreport);
					tempBottomY = graphics.drawCell(report, tableToUse, null, reportCell, reportCell.getX() + curX, tempY);
				}

				if (objMaxBottomY < tempBottomY)
					objMaxBottomY = tempBottomY;
			}
		}

		setCurX(temCurX);
		// RTF objects are placed the same way. Those set to resize to fit are drawn even in
		// prepare mode or outside the window, so that their real bottom is measured.
		for (int i = 0; i < sortedVisibleEle.length; i++) {

			incCurX(deltaX[i]);
			if (sortedVisibleEle[i] instanceof ReportRTFObject) {
				setCurY(beginY);
				ReportRTFObject subreport = (ReportRTFObject) sortedVisibleEle[i];
				for (int k = 0; k < rtfobjects.length; k++) {
					if (rtfobjects[k].getID().equals(subreport.getID())) {
						subreport = rtfobjects[k];
						break;
					}
				}

				pageBreak(graphics, subreport.getY() + subreport.getHeight(), (ReportSection) null);

				if (skipCell(subreport))
					continue;

				double tempY = subreport.getY() + beginY;
				if (curY > tempY)
					tempY = curY;

				double tempBottomY = tempY + subreport.getHeight();

				if (graphics.isDrawEnabled(curY + subreport.getY()) || (subreport.isResizeToFitContent())) {
					ReportCell reportCell = getReportCell(tableToUse, subreport);

					tempBottomY = graphics.drawCell(report, tableToUse, null, reportCell, reportCell.getX() + curX, tempY);
				}

				if (objMaxBottomY < tempBottomY)
					objMaxBottomY = tempBottomY;
			}
		}

		// The body's bottom is the lower of the last row and the deepest earlier wrapped column.
		if (firstMaxBottomY < rowsPositions[2])
			firstMaxBottomY = rowsPositions[2];

		// The cursor ends below both the rows and any stretched object, with page breaks added for
		// each page boundary crossed.
		forcePageBreak(graphics, firstMaxBottomY, objMaxBottomY, null);

		// the formatted rows only apply to this table
		rows = null;

		if (tableToUse.getScriptObj() != null && !isDesignMode()) {
			tableToUse.setBgColor(origBGColor);
			tableToUse.setPrintOnNewPage(origPrintOnNewPage);
			tableToUse.setVisible(origVisible);
		}

		setCurX(temCurX);
		return rowFound;
	}

	/**
	 * Moves the current Y position below the objects that may stretch over page boundaries,
	 * generating page breaks as needed.
	 *
	 * @param graphics Graphics object to draw to.
	 * @param firstMaxBottomY The current bottom of either the table or the report section
	 * @param objMaxBottomY The max bottom value for all the objects before this point
	 * @param section The section requesting the page break. Can be null.
	 */
	public void forcePageBreak(ReportGraphics graphics, double firstMaxBottomY, double objMaxBottomY, ReportSection section) throws Exception {

		// For example, a page height of 9, a body bottom of 5 and an object bottom of 20: the
		// cursor breaks to 9 and is nudged to 9.1, then breaks to 18 and is nudged to 18.1, then
		// stops because 27 is not below 20. curY is then set to 20. Each break also redraws repeat
		// headers and counts a page.
		if (firstMaxBottomY < objMaxBottomY) {
			setCurY(firstMaxBottomY);
			while (!isDesignMode() && objMaxBottomY > ((Math.floor(curY / getDrawablePageHeight()) + 1) * getDrawablePageHeight())) {
				double start = curY;
				while (start == curY) {
					pageBreak(graphics, section);
					if (start == curY)
					{
						// a page break may not move curY (e.g. a very small page size),
						// so nudge it forward to keep the loop progressing
						curY += 0.1;
						start = curY;
					}
				}
				curY += 0.1;
			}
			firstMaxBottomY = objMaxBottomY;
		}
		setCurY(firstMaxBottomY);
	}

	/**
	 * This function is called to draw a section.
	 * @param graphics ReportGraphics object used for drawing.
	 * @param section The section that is to be drawn.
	 * @param table ReportTable object that is gets referenced if data is required from the
	 * table to format final output of the section.
	 */
	public void drawSection(ReportGraphics graphics, ReportSection section, ReportTable table) throws Exception {
		this.drawSection(graphics, section, table, true, -1, -1, this.treeStructure);
	}

	public void drawSection(ReportGraphics graphics, ReportSection section, ReportTable table, boolean pageBreak)
			throws Exception {
		this.drawSection(graphics, section, table, pageBreak, -1, -1, this.treeStructure);
	}

	public void drawSection(ReportGraphics graphics, ReportSection section, ReportTable table, int layer, int row)
			throws Exception {
		this.drawSection(graphics, section, table, true, layer, row, this.treeStructure);
	}

	/**
	 * This function is called to draw a section.
	 * @param graphics ReportGraphics object used for drawing.
	 * @param section The section that is to be drawn.
	 * @param table ReportTable object that is gets referenced if data is required from the
	 * table to format final output of the section.
	 */
	public void drawSection(ReportGraphics graphics, ReportSection section, ReportTable table, Vector treeStructure)
			throws Exception {
		this.drawSection(graphics, section, table, true, -1, -1, treeStructure);
	}

	/**
	 * This function is called to draw a section.
	 * @param graphics ReportGraphics object used for drawing.
	 * @param section The section that is to be drawn.
	 * @param table ReportTable object that is gets referenced if data is required from the
	 * table to format final output of the section.
	 */
	public boolean drawSection(ReportGraphics graphics, ReportSection section, ReportTable table, boolean pageBreak,
			int layer, int row, Vector treeStructure) throws Exception {

		// A section script may change these four properties; they are saved and put back after the
		// section and its children are drawn, so a script's changes apply only to this drawing.
		Color origBGColor = null;
		boolean origPrintOnNewPage = false;
		boolean origVisible = false;
		boolean origResetPageNumber = false;

		if (section.getScriptObj() != null) {
			if (!isDesignMode()) {
				origBGColor = section.getBgColor();
				origPrintOnNewPage = section.isPrintOnNewPage();
				origVisible = section.isVisible();
				origResetPageNumber = section.isResetPageNumber();

				section.getScriptObj().applyScript(table, getCurrentPageNumber(), getSection(), getCurrentTotalPageNumber(), getTotalSections(), report, section);
			}
		}

		boolean rtnB = drawSectionHelper(graphics, section, table, pageBreak, layer, row, treeStructure);

		// Child sections are drawn after the parent, using the same page-break and search
		// arguments. The parent's repeat flag is written permanently onto each child. Only the
		// parent's search result is returned.
		for (int i = 0; i < section.getSectionCount(); i++) {
			ReportSection tempSection = section.getSection(i);

			tempSection.setRepeatOnEveryPage(section.isRepeatOnEveryPage());
			drawSection(graphics, tempSection, table, pageBreak, layer, row, treeStructure);
		}

		if (section.getScriptObj() != null) {
			if (!isDesignMode()) {
				section.setBgColor(origBGColor);
				section.setPrintOnNewPage(origPrintOnNewPage);
				section.setVisible(origVisible);
				section.setResetPageNumber(origResetPageNumber);
			}
		}

		return rtnB;
	}

	/**
	 * True only when every index on the tree path is 0, meaning the first group at every level;
	 * for example [0,0] is true and [0,1] is false. Prepare mode and a missing path give false.
	 */
	private boolean isFirstValue() {
		if (isPrepareMode()) {
			return false;
		}
		if (treeStructure == null) {
			return false;
		}

		int[] path = QbUtil.convertVectorToIntArray(treeStructure);
		for (int i = 0; i < path.length; i++) {
			if (path[i] != 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A reset-page-number section always starts a new page, except for the first value when
	 * print-on-new-page and skip-first-value are both set. Other sections start a new page only
	 * when print-on-new-page is set and they are not that skipped first value.
	 */
	private boolean printOnNewPage(ReportSection section) {
		// for print on new page with reset page number
		if (section.isResetPageNumber()) {
			if (section.isPrintOnNewPage() && section.isSkipFirstValue() && isFirstValue()) {
				return false;
			} else {
				return true;
			}
		} else {
			if (section.isPrintOnNewPage() && !(section.isSkipFirstValue() && isFirstValue())) {
				return true;
			}
		}
		return false;
	}

	public boolean drawSectionHelper(ReportGraphics graphics, ReportSection section, ReportTable table, boolean pageBreak,
			int layer, int row, Vector treeStructure) throws Exception {
		// Design mode fills the background before the visibility check, so hidden sections still
		// show in the designer.
		if (isDesignMode()) {
			drawTable(graphics, section);
		}
		if (section == null || !section.isVisible())
			return false;

		// Captures the tree key and creates the page-number tables on first use, so
		// addSectionTotalPagesTableEntry can record this group's page count when the table closes.
		if (section.isResetPageNumber()) {
			resetPageNumber = true;
			treeCopy = getTreeStringKey();
			if (sectionTotalPagesTable == null)
				sectionTotalPagesTable = new Hashtable();

			if (sectionTotalPages == null)
				sectionTotalPages = new Vector();

			if (sectionStartPage == null)
				sectionStartPage = new Vector();
		}

		// Breaks are suppressed while repeated headers are being redrawn, since they are being
		// drawn because of a page break already.
		if (!isDrawRepeatSection && printOnNewPage(section))
			setPrintOnNewPage(graphics, section);

		if (!isDesignMode() && (section.getData() == null || section.hasNoDrawableData(treeStructure)))
			return false;

		ReportSection resizedSection = null;
		// Outside prepare mode, the section is resized for its content and current tree path
		// before the page-break check, so the check uses the real height.
		if (!isPrepareMode()) {
			resizedSection = resizeSection(graphics, section, table, treeStructure);

			if (pageBreak)
				pageBreak(graphics, resizedSection.getHeight(), section);

			drawTable(graphics, resizedSection);
		} else {
			resizedSection = section;
		}

		// Cells are sorted, and deltaX uses the same cumulative section-boundary shifts as in
		// drawCells.
		ReportCell[] cells = resizedSection.sortCell(1, true);
		double[] deltaX = new double[cells.length];
		double temCurX = curX;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof ReportLine  ||
				cells[i] instanceof ReportGrid) {
				deltaX[i] = 0;
			} else {
				double v = curX;
				sectionBreak(cells[i].getX(), cells[i].getWidth());
				deltaX[i] = curX - v;
			}
		}

		double newMaxBottomY = 0;
		// Page and report headers and footers, including sections with RPT_HDR or RPT_FTR ID
		// prefixes, are drawn once. Column wrap is also switched off while they are drawn, so
		// skipCell does not clip them to the wrap width.
		int remColumnWrapCount = columnWrapCount;
		boolean remDoColumnWrap = this.doColumnWrap;
		// header/footer will not be repeated in column wrap
		if (section == report.getPageHeader() || section == report.getPageFooter()
				|| section == report.getReportHeader() || section == report.getReportFooter()
				|| section.getID().startsWith("RPT_HDR") || section.getID().startsWith("RPT_FTR")) {
			// no column wrap
			remColumnWrapCount = 0;
			this.doColumnWrap = false;
		}

		// Other sections are drawn once for each wrapped column (count + 1 times), each shifted
		// right by the wrap width.
		for (int t = 0; t <= remColumnWrapCount; t++) {
			// init X before any drawing, must put here for column wrap
			double tempCurX = temCurX + t * columnWrapWidth;
			setCurX(tempCurX);
			for (int i = 0; i < cells.length; i++) {
				incCurX(deltaX[i]);

				if (cells[i] instanceof ReportLine || cells[i] instanceof ReportGrid ||
					skipCell(cells[i]))
					continue;

				// Subreports and RTF objects in repeated or page sections lose resize-to-fit
				// permanently, so their repeated copies keep a fixed height.
				if (cells[i] instanceof SubReportObject || cells[i] instanceof ReportRTFObject) {
					if (resizedSection.isRepeatOnEveryPage() || section == report.getPageHeader() || section == report.getPageFooter()) {
						cells[i].setResizeToFitContent(false);
					}
				}

				// Only resize-to-fit cells can move newMaxBottomY, using the bottom that drawCell
				// returns. Such subreports and RTF objects are drawn even outside the window so
				// they can be measured.
				if (graphics.isDrawEnabled(curY) || (!isDesignMode() && (cells[i] instanceof SubReportObject || cells[i] instanceof ReportRTFObject) && cells[i].isResizeToFitContent())) {
					ReportCell reportCell = getReportCell(table, cells[i]);
					double bottomPosition = graphics.drawCell(report, table, resizedSection.getData(), reportCell, reportCell.getX() + curX, reportCell.getY() + curY);
					if (newMaxBottomY < bottomPosition && cells[i].isResizeToFitContent())
						newMaxBottomY = bottomPosition;
				}
			}

			// Lines and grids are drawn in a second pass so they lie over the cells drawn in the
			// first.
			setCurX(tempCurX);
			for (int i = 0; i < cells.length; i++) {
				incCurX(deltaX[i]);
				if (cells[i] instanceof ReportLine || cells[i] instanceof ReportGrid) {
					if (skipCell(cells[i]) || !graphics.isDrawEnabled(curY))
						continue;

					ReportCell reportCell = getReportCell(table, cells[i]);
					if (reportCell != null)
						graphics.drawCell(report, table, resizedSection.getData(), reportCell, resizedSection, reportCell.getX() + curX, reportCell.getY() + curY);
				}
			}
		}

		this.doColumnWrap = remDoColumnWrap;
		setCurX(temCurX);
		double tempCurY = curY;
		// The cursor advances by the section's height, and then forcePageBreak pushes it below any
		// content that stretched further.
		incCurY(resizedSection.getHeight());

		forcePageBreak(graphics, curY, newMaxBottomY, section);

		int startRow = QbUtil.toPixel(tempCurY);
		int endRow = QbUtil.toPixel(curY);

		// Search mode only: returns true when the target pixel lies in [section top, section
		// bottom); otherwise returns false.
		if ((layer == -1 && row == -1) || row > QbUtil.toPixel(pageSize.getHeight() * page)) { //not find.
			return false;
		} else { //break the for loop if the target row is passed
			if (row < startRow) {
				return false;
			} else if (startRow <= row && row < endRow) {
				return true;
			} else {
				return false;
			}
		}

	}

	private ReportCell getReportCell(ReportTable table, ReportCell cell) {
		return getReportCell(table, cell, -1);
	}

	/**
	 * Returns the cell as it should be drawn. Column headers are always formatted. Outside design
	 * mode, ColumnWrap markers give null and other cells are formatted for the row and page
	 * numbers. In design mode, plain cells are returned unchanged; images, documents, charts,
	 * subreports and RTF objects become light-grey copies; and formula cells show the formula or
	 * its name depending on showFormulaNameSelected.
	 */
	private ReportCell getReportCell(ReportTable table, ReportCell cell, int rowNum) {
		if (cell instanceof ColumnHeader) {
			return table.formatCell(cell, rowNum, getCurrentPageNumber(), getSection(), getCurrentTotalPageNumber(), getTotalSections(),
					report, isDesignMode());
		} else if (!isDesignMode()) {
			if (cell instanceof ColumnWrap)
				return null;

			return table.formatCell(cell, rowNum, getCurrentPageNumber(), getSection(), getCurrentTotalPageNumber(), getTotalSections(),
					report, false);

		} else if (cell.getFormula() == null && cell.getFormulaName() == null) {
			if (cell instanceof ReportChartObject) {
				ReportCell resultCell = new ReportCell();
				resultCell.copy(cell);
				resultCell.setBgColor(Color.lightGray);
				return resultCell;
			} else if (cell instanceof ReportLine) {
				ReportLine resultCell = new ReportLine();
				resultCell.copy((ReportLine) cell);
				return resultCell;
			} else if (cell instanceof ReportGrid) {
				ReportGrid resultCell = new ReportGrid();
				resultCell.copy((ReportGrid) cell);
				return resultCell;
			} else if (cell instanceof ReportImage) {
				URL op = ((ReportImage) cell).getImageURL();
				ReportCell resultCell = new ReportCell();
				resultCell.copy(cell);

				if (op != null)
					resultCell.setText(op.toString());
				resultCell.setBgColor(Color.lightGray);
				return resultCell;
			} else if (cell instanceof ReportDocument) {
				String op = ((ReportDocument) cell).getRelativePath();
				ReportCell resultCell = new ReportCell();
				resultCell.copy(cell);

				resultCell.setText(op);
				resultCell.setBgColor(Color.lightGray);
				return resultCell;
			} else if (cell instanceof SubReportObject) {
				ReportCell resultCell = new ReportCell();
				resultCell.copy(cell);
				resultCell.setBgColor(Color.lightGray);
				return resultCell;
			} else if (cell instanceof ReportRTFObject) {
				ReportCell resultCell = new ReportCell();
				resultCell.copy(cell);
				resultCell.setBgColor(Color.lightGray);
				return resultCell;
			}

			return cell;
		} else {
			ReportCell formulaCell = new ReportCell();

			// A formula known only by name is built on the original cell, so the original cell is
			// changed as well as the copy.
			if (cell.getFormula() == null)
				cell.createFormulaObjectFromName(report);

			formulaCell.copy(cell);

			if (!report.showFormulaNameSelected)
				formulaCell.setText(formulaCell.getFormula());
			else
				formulaCell.setText(formulaCell.getFormulaName());

			if (formulaCell.getDataFormat() instanceof ImageURLFormat
					|| formulaCell.getDataFormat() instanceof TextURLFormat) {
				formulaCell.setBgColor(Color.lightGray);
			}

			return formulaCell;
		}
	}

	/**
	 * The fill height is the element's own height. PageGraphics and PageBufferGraphics fill one
	 * page width. Other graphics repeat the band across every section; for example, three sections
	 * of width 8 give fills at curX, 8 + curX and 16 + curX.
	 */
	void drawTable(ReportGraphics graphics, ReportTableElement table) {
		if (graphics != null && table.getBgColor() != null) {
			graphics.setColor(table.getBgColor());

			if (graphics instanceof PageGraphics || graphics instanceof PageBufferGraphics)
				graphics.fillRect(curX, curY, pageSize.getWidth(), table.getHeight());
			else {
				for (int i = 0; i < getTotalSections(); i++) {
					graphics.fillRect(pageSize.getWidth() * i + curX, curY, pageSize.getWidth(), table.getHeight());
				}
			}
		}
	}

	protected void initRepeatSection() {
		sectionList = new Vector();
		tableList = new Vector();
	}

	protected void addRepeatSection(ReportSection section, ReportTable table) {
		sectionList.addElement(section);
		tableList.addElement(table);
	}

	/**
	 * Redraws the registered headers after a page break, outermost first. It stops on reaching the
	 * section that caused the break, or its parent, so that section is not drawn twice and the
	 * headers nested inside it are skipped.
	 */
	protected void drawRepeatSection(ReportGraphics g, ReportSection currSection) throws Exception {

		isDrawRepeatSection = true;
		if (this.sectionList != null) {
			for (int i = 0; i < this.sectionList.size(); i++) {
				ReportSection section = (ReportSection) this.sectionList.elementAt(i);

				if (section == currSection) {
					isDrawRepeatSection = false;
					return;
				}
				boolean ok = false;
				for (int j = 0; j < section.getSectionCount(); j++)
					if (section.getSection(j) == currSection) {
						ok = true;
						isDrawRepeatSection = false;
						return;
					}

				if (!ok) {
					ReportTable table = (ReportTable) this.tableList.elementAt(i);
					drawSection(g, section, table);
				}
			}
		}
		isDrawRepeatSection = false;
	}

	/**
	 * Needs a matching earlier addRepeatSection; an empty stack makes removeElementAt throw.
	 */
	protected void removeRepeatSection() {
		sectionList.removeElementAt(sectionList.size() - 1);
		tableList.removeElementAt(tableList.size() - 1);
	}

	/*
	 * Returns boolean value indicating whether the ReportElement object
	 * given as argument can be skipped: horizontal lines and grids crossing
	 * drawable sections, and elements outside the column wrap width.
	 */
	private boolean skipCell(ReportElement osrc) {

		// Skipping applies only outside design mode. When column wrap is on, any element whose
		// right edge passes the wrap width is skipped; for example, with width 2.5, a cell at x 2
		// with width 1 ends at 3 and is skipped.
		if (isDesignMode())
			return false;

		if (((osrc instanceof ReportLine)
				&& !((ReportLine) osrc).isVertical() || osrc instanceof ReportGrid) && betweenSections(osrc))
			return true;

		if (!this.doColumnWrap)
			return false;

		if (osrc.getX() + osrc.getWidth() > this.columnWrapWidth)
			return true;

		return false;
	}

	/*
	 * Returns boolean value indicating whether the ReportElement object
	 * given as argument is between different drawable sections of the page.
	 */
	private boolean betweenSections(ReportElement osrc) {

		// Section numbers are ceil(x / width). An x exactly on a boundary is nudged right so it
		// counts in the section to its right. For example, with width 8, a line at x 4 with width
		// 6 spans sections 1 and 2, while one at x 8 with width 8 stays in section 2.
		double sectionWidth = pageSize.getWidth();

		double osrcx = osrc.getX();
		if (osrcx % sectionWidth == 0) {
			osrcx += 0.001;
		}

		double osrcStartSection = Math.ceil(osrcx / sectionWidth);
		double osrcEndSection = Math.ceil((osrc.getX() + osrc.getWidth()) / sectionWidth);

		return (osrcStartSection != osrcEndSection);
	}

	// /////////////  Member functions used for calculating the current height value available for drawing //////////////////

	public void initCurrentPosition() {
		maxX = report.getActualPageWidth();

		curY = 0;
		curX = 0;
	}

	/**
	 * Generates a page break or moves to the next wrapped column if the
	 * height required for the row is not available.
	 *
	 * @param graphics Graphics object to draw to.
	 * @param ph The height required.
	 * @param rowsPositions Column wrap index, Y at table start and max bottom Y.
	 * @param vh The current row.
	 * @return the updated row positions.
	 */
	private double[] pageBreak(ReportGraphics graphics, double ph, double[] rowsPositions, int vh) throws Exception {
		// With no column wrap the count is 0, so a row that does not fit always causes a real page
		// break. Otherwise the first full column moves the cursor back to the top of the columns
		// and sets the first column's row count once per page. For example, ten rows per column
		// gives displayRow 10 at row 10. Later breaks add that count to the carried-over rows.
		if (isDesignMode())
			return rowsPositions;

		if (getDrawablePageHeight() - getPageCurY() > ph)
			return rowsPositions; // OK, there is enough space.
		else {
			if (rowsPositions[0] >= columnWrapCount) { //no space for columnWrapCount
				pageBreak(graphics, (ReportSection) null);
				rowsPositions[0] = 0; // set it to first column
				rowsPositions[1] = this.curY; // what is required is curY at table start
				columnWrapInitialRow = columnWrapDisplayRow + columnWrapInitialRow;
				columnWrapDisplayRow = 0;
			} else { //continue displaying columns
				rowsPositions[2] = this.curY;
				setCurY(rowsPositions[1]);
				if (columnWrapDisplayRow == 0)
					columnWrapDisplayRow = vh - columnWrapInitialRow * (columnWrapCount + 1);
				rowsPositions[0]++;
			}
			return rowsPositions;
		}
	}

	/**
	 * Generates a page break if the unavailable height required for the
	 * drawing of the report section passed as parameter.
	 *
	 * @param graphics Graphics object to draw to.
	 * @param i The height required.
	 * @param section The section requesting the page break. Can be null.
	 * @return true if the required height exactly fills the rest of the page.
	 */
	protected boolean pageBreak(ReportGraphics graphics, double i, ReportSection section) throws Exception {
		// Fits when the remaining body height is strictly greater than the height needed. For
		// example, with height 9 and curY 16, 2 remain: a need of 2 returns true without a break,
		// and a need of 2.5 breaks.
		if (isDesignMode())
			return false;

		if (getDrawablePageHeight() - getPageCurY() > i)
			return false; // OK, there is enough space.
		else if (getDrawablePageHeight() - getPageCurY() == i)
			return true;
		else {
			pageBreak(graphics, section);
			return false;
		}

	}

	private void pageBreak(ReportGraphics graphics, ReportSection section) throws Exception {
		if (isDesignMode())
			return;
		setPrintOnNewPage(graphics, section);
		// Every page break clears fit, which drawReportTable uses to tell whether a trial group
		// layout stayed on one page.
		fit = false;

	}

	protected void setPrintOnNewPage(ReportGraphics graphics, ReportSection section) throws Exception {
		if (isDesignMode())
			return;

		// Does nothing when the cursor is already within 0.001 of a page top, so repeated break
		// requests at the same spot add no blank pages. For example, curY 16 with height 9 leaves
		// 7 used and moves down 2, to 18.
		double remHeight = curY % pageSize.getHeight();

		if (remHeight > pageSize.getHeight() - 0.001 || remHeight < 0.001) {
			return;
		}
		
		currentPageNumber++;
		pageCt++;
		// A resetting section restarts the in-group count at 1 and records the absolute page it
		// begins on.
		if (section != null && section.isResetPageNumber()) {
			currentPageNumber = 1;
			savedStartPage = pageCt;
		}

		incCurY(pageSize.getHeight() - remHeight);

		// Registered repeat headers are redrawn at the top of the new page, before the content
		// that caused the break.
		if (sectionList != null && sectionList.size() > 0) {
			drawRepeatSection(graphics, section);
		}

	}

	/**
	 * Increments the current Y position by the height value specified.
	 * @param h Increment  value.
	 */
	protected void incCurY(double h) {
		curY += h;
	}

	private void setCurY(double y) {
		curY = y;
	}

	/**
	 * Offset within the current page; for example, curY 20 with height 9 gives 2.
	 */
	protected double getPageCurY() {
		return (curY % pageSize.getHeight());
	}

	protected double getDrawablePageHeight() {
		return pageSize.getHeight();
	}

	/**
	 * A page viewer sets the section from the element's own x, before any cursor offset. An
	 * element crossing a section boundary is moved to the start of the next section unless it
	 * already starts exactly on a boundary. maxX grows to the element's right edge.
	 */
	protected void sectionBreak(double x, double cellWidth) {
		if (isDesignMode())
			return;

		if (fromPageViewer) {
			section = (int) (x / pageSize.getWidth()) + 1;
		}

		double startSection = Math.ceil((x + curX + cellWidth) / pageSize.getWidth());
		double startSection2 = Math.ceil((x + curX) / pageSize.getWidth());
		if (startSection != startSection2) {
			if ((x + curX) % pageSize.getWidth() != 0) {
				incCurX(pageSize.getWidth() - (x + curX) % pageSize.getWidth());
			}
		}

		if (x + cellWidth + curX > maxX)
			maxX = x + cellWidth + curX;
	}

	/**
	 * Increments the current X position by the width value specified.
	 * @param w Increment value.
	 */
	protected void incCurX(double w) {
		curX += w;
	}

	private void setCurX(double x) {
		curX = x;
	}

	/**
	 * This function is called to resize a section.
	 * @param section The section to be resized.
	 * @param table ReportTable that might be used for formatting data for sizing.
	 * @return The resized section.
	 */
	protected ReportSection resizeSection(ReportGraphics graphics, ReportSection section, ReportTable table, Vector treeStructure)
			throws Exception {
		// Returns the original section unless something was resized. Changes are made on a deep
		// copy: tree-path formatted cells replace cells by index, tree-path cells are added, and a
		// tree-path height overrides the section height.
		boolean resized = false;
		ReportSection resizedSection = new ReportSection();
		boolean doResize = false;
		boolean doCopy = false;

		if (treeStructure != null) {
			if (section.hasFormattedCell(treeStructure)) {
				if (!doCopy) {
					resizedSection.deepCopy(section);
				}
				doCopy = true;

				Hashtable cellTable = resizedSection.getFormattedCells(treeStructure);
				ReportCell[] cellArr = resizedSection.getCells();
				for (int i = 0; i < cellArr.length; i++) {
					if (cellTable.containsKey(new Integer(i))) {
						cellArr[i] = (ReportCell) cellTable.get(new Integer(i));
					}
				}
			}

			if (section.hasSectionCells(treeStructure)) {
				Vector rtn = section.getSectionCells(treeStructure);
				if (!doCopy) {
					resizedSection.deepCopy(section);
				}
				doCopy = true;

				if (rtn != null) {
					for (int i = 0; i < rtn.size(); i++) {
						resizedSection.addData((ReportCell) rtn.elementAt(i));
					}
				}
				doResize = true;
				resized = true;
			}
			if (section.getHeight(treeStructure) > 0) {
				if (!doCopy) {
					resizedSection.deepCopy(section);
				}
				doCopy = true;

				resizedSection.setHeight(section.getHeight(treeStructure));
				doResize = true;
				resized = true;
			}
		}

		// One visible resize-to-fit cell marks the whole section for resizing, since growing one
		// cell shifts the cells below it.
		for (int i = 0; i < section.getCellCount() && !doResize; i++) {
			// if one of the cells needs sizing, then have to resize entire
			// section
			if (section.getData(i).isVisible() && section.getData(i).isResizeToFitContent()) {
				if (!doCopy) {
					resizedSection.deepCopy(section);
				}
				doCopy = true;
				doResize = true;
			}
		}

		Vector nonSizeCells = new Vector();

		if (doResize) {
			for (int i = 0; i < resizedSection.getCellCount(); i++) {
				ReportCell cell = resizedSection.getData(i);

				// Only cells whose class is exactly ReportCell, or grids, are kept for
				// proportional stretching; subclasses of ReportCell are not.
				if (!cell.isResizeToFitContent()) {
					if (cell.getClass().getName().equalsIgnoreCase("sellerio.reportdesigner.ReportElements.ReportCell") || cell instanceof ReportGrid) {
						nonSizeCells.addElement(cell);
					}

					continue;
				}

				ReportCell formatCell = getReportCell(table, cell);
				double fullStringHeight = graphics.getTextHeight(formatCell.getText(), formatCell.getRefFontToDraw(report.isAdjustFont()),
						formatCell.getWidth(), formatCell.getAlign(), formatCell.isNoWrap());
				// A cell grows and shifts the cells below only when its wrapped text is taller
				// than the cell; if no cell grows and nothing came from the tree path, the copy is
				// discarded and the original returned.
				if (fullStringHeight > formatCell.getHeight()) {
					resized = true;

					ReportSection.resizeVerticallyAndShift(cell, resizedSection, fullStringHeight - formatCell.getHeight());
				}

			}
		}

		if (resized) {
			double sectionMinHeight = resizedSection.getMinHeight();
			double originalHeight = resizedSection.getHeight();
			// When content needs more height than the section has and the section resizes to fit,
			// the fixed cells are scaled by the same ratio. For example, an original height of 1.0
			// and a minimum of 1.5 multiply their heights by 1.5, and then the minimum is measured
			// again.
			if (originalHeight < sectionMinHeight) {
				if (resizedSection.isResizeToFitContent()) {

					if (nonSizeCells.size() > 0) {
						double newHeight = sectionMinHeight - originalHeight;
						for (int i = 0; i < nonSizeCells.size(); i++) {
							ReportElement tableCell = (ReportElement) nonSizeCells.elementAt(i);
							tableCell.setHeight(tableCell.getHeight() * (1 + newHeight / originalHeight));

						}
						sectionMinHeight = resizedSection.getMinHeight();

					}
				}
				resizedSection.setHeight(sectionMinHeight);
			}
			return resizedSection;
		} else
			return section;
	}

	/**
	 * This function is called to resize a table.
	 * @param tableOrg The table to be resized.
	 * @return The resized table.
	 */
	private ReportTable resizeTable(ReportGraphics g, ReportTable tableOrg, int i, Vector treeStructure) throws Exception {
		// rowElements is cleared first, so a row without a formatted entry does not draw the
		// previous row's elements.
		this.rowElements = null;
		boolean resized = false;
		boolean doResize = false;

		ReportTable table = new ReportTable();

		Vector nonSizeCells = new Vector();

		// A formatted row for this row and tree path gives a copy of the table with the row's
		// stored height and element list.
		if (this.rows != null) {
			FormattedRowKey key;
			if (treeStructure == null || treeStructure.size() == 0) {
				key = new FormattedRowKey(i, null);
			} else {
				int[] recordPoint = QbUtil.convertVectorToIntArray(treeStructure);
				key = new FormattedRowKey(i, recordPoint);
			}

			if (this.rows.containsKey(key)) {
				FormattedRow row = (FormattedRow) rows.get(key);
				if (row != null) {
					double rowHeight = row.getRowHeight();
					this.rowElements = row.getRowElements();
					for (int n = 0; n < tableOrg.getColumnCount(); n++) {
						ReportColumn column = new ReportColumn();
						table.addColumn(column);
					}
					table.deepCopy(tableOrg);
					table.setHeight(rowHeight);
					doResize = true;
					resized = true;
				}
			}
		}

		// Dual-colour banding runs only during init. A column's flag flips when any of its
		// dependency columns changes value from the previous row. A change to an empty string does
		// not count, except when the previous value was null. For example, values A, A, B, B give
		// flags false, false, true, true.
		if (!this.calculated) {
			if (this.previousRowValue == null) {
				this.previousRowValue = new Object[tableOrg.getColumnCount()];
				this.previousRowIsBGColor2 = new boolean[tableOrg.getColumnCount()];
				for (int r = 0; r < tableOrg.getColumnCount(); r++) {
					this.previousRowValue[r] = tableOrg.getColumn(r).getData(i);
					this.previousRowIsBGColor2[r] = false;
					tableOrg.getColumn(r).setIsBGColor2(i, this.previousRowIsBGColor2[r]);
				}
			} else {
				for (int r = 0; r < tableOrg.getColumnCount(); r++) {
					int[] depColumnIndex = tableOrg.getColumn(r).getDualColorColInfoIndex();
					if (depColumnIndex != null) {
						boolean isDifferent = false;
						for (int z = 0; z < depColumnIndex.length; z++) {
							if (this.previousRowValue[depColumnIndex[z]] != null) {
								if (!this.previousRowValue[depColumnIndex[z]].equals((tableOrg.getColumn(depColumnIndex[z]).getData(i)))
										&& !"".equals(tableOrg.getColumn(depColumnIndex[z]).getData(i))) {
									isDifferent = true;
									break;
								}
							} else {
								if (tableOrg.getColumn(depColumnIndex[z]).getData(i) != null) {
									isDifferent = true;
									break;
								}
							}
						}
						if (isDifferent) {
							this.previousRowIsBGColor2[r] = !this.previousRowIsBGColor2[r];
						}
						tableOrg.getColumn(r).setIsBGColor2(i, this.previousRowIsBGColor2[r]);
					}
				}
			}
			for (int r = 0; r < tableOrg.getColumnCount(); r++) {
				this.previousRowValue[r] = tableOrg.getColumn(r).getData(i);
			}
		}

		// Any visible resize-to-fit column makes the whole row measurable, on a position copy of
		// the table.
		for (int j = 0; j < tableOrg.getColumnCount() && !doResize; j++) {
			if (tableOrg.getColumn(j).isVisible() && tableOrg.getColumn(j).isResizeToFitContent()) {
				table.positionCopy(tableOrg);
				doResize = true;
			}
		}

		if (doResize) {
			for (int j = 0; j < table.getColumnCount(); j++) {
				if (!table.getColumn(j).isResizeToFitContent()) {
					nonSizeCells.addElement(table.getColumn(j));
					continue;
				}

				ReportCell formatCell = table.formatCell(table.getColumn(j), i, report, isDesignMode());
				double fullStringHeight = g.getTextHeight(formatCell.getText(), formatCell.getRefFontToDraw(report.isAdjustFont()),
						formatCell.getWidth(), formatCell.getAlign(), formatCell.isNoWrap());
				if (fullStringHeight > formatCell.getHeight()) {
					resized = true;

					ReportTable.resizeVerticallyAndShift(table.getColumn(j), table, fullStringHeight - formatCell.getHeight());
				}
			}
		}

		if (resized) {

			// Grids with a non-negative height join the fixed cells, so they stretch with the row
			// when it grows.
			for (int j = 0; j < table.getImageCount(); j++) {
				ReportImage obj = table.getImage(j);
				if (obj instanceof ReportGrid) {
					if ((((ReportGrid) obj).getHeight()) >= 0) {
						nonSizeCells.addElement(obj);
						continue;
					}
				}
			}

			double tableMinHeight = table.getMinHeight();
			double originalHeight = table.getHeight();
			// Same proportional stretch as in resizeSection, applied to the fixed columns and
			// grids of the row copy.
			if (originalHeight < tableMinHeight) {
				if (table.isResizeToFitContent()) {
					if (nonSizeCells.size() > 0) {
						double newHeight = tableMinHeight - originalHeight;
						for (int k = 0; k < nonSizeCells.size(); k++) {

							ReportElement tableCell = (ReportElement) nonSizeCells.elementAt(k);

							tableCell.setHeight(tableCell.getHeight() * (1 + newHeight / originalHeight));

						}
						tableMinHeight = table.getMinHeight();
					}
				}
				table.setHeight(tableMinHeight);
			}

			return table;
		} else
			return tableOrg;

	}

	/**
	 * @return the treeStructure.
	 */
	public Vector getTreeStructure() {
		return treeStructure;
	}

	public boolean isRowFound() {
		return rowFound;
	}

	public boolean isSectionFound() {
		return sectionFound;
	}

	public int getHeaderFooterIndicator() {
		return headerFooterIndicator;
	}

	public int getRow() {
		return this.row;
	}

	/**
	 * Joins the path into a key; for example, [0,2,1] becomes "Tree_0_2_1". An empty or missing
	 * path gives null.
	 */
	protected String getTreeStringKey() {
		String key = null;
		if (treeStructure != null && treeStructure.size() > 0) {
			key = "Tree_";
			int n = treeStructure.size();

			for (int i = 0; i < n - 1; i++) {
				key = key + ((Integer) treeStructure.elementAt(i)).intValue() + "_";
			}

			key = key + (Integer) treeStructure.elementAt(n - 1);
		}

		return key;
	}

	/**
	 * Index of the innermost subtable on the path, or 0 when there is no path.
	 */
	private int getCurrentSectionID() {
		int treeSectionID = 0;
		if (treeStructure != null && treeStructure.size() > 0) {
			int n = treeStructure.size();
			treeSectionID = ((Integer) treeStructure.elementAt(n - 1)).intValue();
		}

		return treeSectionID;
	}

	public void setDesignMode(boolean onOff) {
		designMode = onOff;
	}

	public boolean isDesignMode() {
		return designMode;
	}

	/**
	 * In prepare mode a tree table shows only its first subtable, which keeps the width-only pass
	 * short.
	 */
	public int countSubTable(ReportTreeTable table) {
		int count = table.countSubTable();
		if (isCalcTotalSections && count > 0)
			return 1;
		else
			return count;
	}

	public void setCalcTotalSections(boolean calcTotalSections) {
		this.isCalcTotalSections = calcTotalSections;
	}

	boolean isCalcTotalSections() {
		return isCalcTotalSections;
	}

	/**
	 * @return true if the report is calculating the total sections/pages or the report is in design mode.
	 */
	boolean isPrepareMode() {
		// Prepare mode covers both the total-sections pass and design mode; in it, rows are
		// limited, resizing is skipped and image maps are off.
		return isCalcTotalSections() || isDesignMode();
	}

	public void setImageMapEnabled(boolean enabled) {
		this.enableImageMap = enabled;
	}

	public boolean isImageMapEnabled() {
		// Image maps are never collected in prepare mode, whatever the enabled flag says.
		return this.enableImageMap && !isPrepareMode();
	}

	public Vector getImageMap() {
		return this.imageMap;
	}

	public void setPixelPerInch(double ppi) {
		this.pixelPerInch = ppi;
	}

	/**
	 * Rounds to the nearest pixel; for example, at 96 pixels per inch, 1.5 gives 144.
	 */
	protected int toPixel(double inch) {
		if (this.pixelPerInch < 0)
			return QbUtil.toPixel(inch);
		else
			return (int) Math.rint(inch * this.pixelPerInch);
	}

	protected double toInch(int pixel) {
		if (this.pixelPerInch < 0)
			return QbUtil.toInch(pixel);
		else
			return pixel / this.pixelPerInch;
	}

	/**
	 * This function is called when a master section is required to be draw.
	 * @param graphics ReportGraphics object used for drawing.
	 * @param report report object used for drawing.
	 * @param table Table used for drawing.
	 * @param masterSection The master section that is to be drawn.
	 * @param currentX, currentY The X, Y position to draw the master section.
	 */
	private void drawMasterSection(ReportGraphics graphics, Report report, ReportTable table, ReportSection masterSection, double currentX,
			double currentY) throws Exception {
		// Outside design mode this fills the background, draws only cells that lie wholly inside
		// the section's bounds, and outlines the section when a border colour is set. Design mode
		// draws a single light-grey placeholder instead. Exceptions are printed and swallowed, so
		// layout continues without the section.
		try {

			if (!isDesignMode()) {

				if (graphics != null && masterSection.getBgColor() != null) {
					graphics.setColor(masterSection.getBgColor());
					graphics.fillRect(currentX, currentY, masterSection.getWidth(), masterSection.getHeight());
				}

				ReportCell[] cells = masterSection.sortCell(1, true);
				for (int i = 0; i < cells.length; i++) {

					if (cells[i].getX() + cells[i].getWidth() <= masterSection.getWidth()
							&& cells[i].getY() + cells[i].getHeight() <= masterSection.getHeight()) {
						ReportCell reportCell = getReportCell(table, cells[i]);
						graphics.drawCell(report, table, masterSection.getData(), reportCell, masterSection, reportCell.getX() + currentX, reportCell.getY()
								+ currentY);
					}
				}

				if (graphics != null && masterSection.getBorderColor() != null) {
					graphics.setColor(masterSection.getBorderColor());

					Dimension2D dim = graphics.getDimension(currentX, currentY, masterSection.getWidth(), masterSection.getHeight());

					if (dim != null) {
						graphics.drawRect(toPixel(dim.getWidth()), toPixel(dim.getHeight()), toPixel(masterSection.getWidth()), toPixel(masterSection.getHeight()),
								masterSection.getBorder());
					}
				}
			} else {
				ReportCell rc = new ReportCell();
				rc.copy(masterSection);
				rc.setBgColor(Color.lightGray);
				graphics.drawCell(report, table, masterSection.getData(), rc, currentX, currentY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setForSubReport(boolean forSubReport) {
		this.forSubReport = forSubReport;
	}
}
