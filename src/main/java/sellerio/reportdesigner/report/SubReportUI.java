package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTableElement;
import sellerio.reportdesigner.util.Dimension2D;

/** Class that provides the logic for handling sub reports. Each SubReportUI
 *  object is instantiated with a Report object and the UI of its parent
 *  report. This allows SubReportUI objects to use the same logic as the
 *  main report. */
public class SubReportUI extends ReportUI {
  /** Reference signifying the X offset of this sub report in the
   *  parent report. */
  private double offsetX = 0;
  /** Reference signifying the offset from the main upper left
   *  (0.0) co-ordinates of the main report. */
  protected double offsetY = 0;
  /** Flag that indicates if this sub report
   *  will flow across multiple pages or
   *  not. */
  protected boolean multiPage = false;
  /** TreeStructure reference of the
   *  parent. */
  protected Vector parentTreeStructure = null;
  /** Attribute used to determine the
   *  height of the page footer. */
  private double footerHeight = 0;
  /** Repeat sections of the parent
   *  report. */
  protected Vector parentSectionList = null;
  /** Tables associated with the parent
   *  report. */
  protected Vector parentTableList = null;

  /** Empty constructor. */
  SubReportUI() { }
  /**
   * Constructor overload. Copies most attributes of the ReportUI parameter
   * to its own attributes.
   * @param subreport The report this SubReportUI represents.
   * @param xpos The current x-position of the GraphicsContext associated
   * with the parent report.
   * @param ypos The Y position of the current GraphicsContext object; which
   * is basically the current Y position on the report.
   * @param maxx The maximum X value of the page of the report used by this
   * sub report.
   * @param height The calculated page height of the report this sub report
   * will draw to. A negative value makes the sub report flow across pages.
   * @param ui The UI object associated with this sub report's parent.
   * @throws Exception
   */
  public SubReportUI(Report subreport, double xpos, double ypos, double maxx, double height, ReportUI ui) throws Exception {
    super(subreport, ui.textGraphics, false);

    // A negative height selects multi page mode and takes the parent's page height.
    if (height < 0) {
      pageHeight = ui.pageHeight; // Get height of page from parent report.
      multiPage = true;
    }
    else
      pageHeight = height; // Single page sub report.

    totalPages = ui.totalPages;
    totalSections = ui.totalSections;
    page = ui.page;
    section = ui.section;
    designMode = ui.designMode;
    enableImageMap = ui.enableImageMap;
    imageMap = ui.imageMap;
    parentSectionList = ui.sectionList;
    parentTableList = ui.tableList;
    parentTreeStructure = ui.treeStructure;
    pixelPerInch = ui.pixelPerInch;
    fontTable = ui.fontTable;
    maxX = maxx;
    // Set the start position.
    curX = xpos;
    curY = ypos;
    // The start position is kept so that later positions can be measured relative to it.
    offsetX = curX;
    offsetY = curY;
    initRepeatSection();
  }

  /** Overridden <CODE>ReportUI.draw(ReportGraphics)</CODE> method. */
  public void draw(ReportGraphics g) throws Exception {
    report.formatTable();
    int pgBreakHeight = 1;

    if (multiPage) {
      pgBreakHeight = -1;
      // Determine the page footer height.
      ReportTable rpttable = (ReportTable)report.getReportTables().elementAt(0);
      ReportSection pgfooter = report.getPageFooter();

      if (pgfooter.hasNoDrawableData())
        footerHeight = 0;
      else {
        pgfooter = resizeSection(g, pgfooter, rpttable, treeStructure);
        footerHeight = pgfooter.getHeight();
      }
    }

    // pageSize must be set before drawReport, because sectionBreak and getPageCurY divide by it.
    pageSize = new Dimension2D(maxX, pageHeight);
    drawReport(g, pgBreakHeight);
  }

  /** Overridden <CODE>drawTable(ReportGraphics, ReportTableElement)</CODE>
   *  method. */
  void drawTable(ReportGraphics g, ReportTableElement rpttable) {
    if (g == null)
      return;

    if ((rpttable.getBgColor() != null)) {
      g.setColor(rpttable.getBgColor());
      g.fillRect(curX, curY, pageSize.getWidth(), rpttable.getHeight());
    }
  }

  /** Overridden <CODE>initCurrentPosition()</CODE> method. Does nothing for
   *   sub reports. */
  public void initCurrentPosition() { }

  /**
   * Overridden sectionBreak(double, double) method. Moves the current X
   * position to the next page width when the section would cross it.
   * @param distance The distance from
   * the current position on the X axis.
   * @param startX The width of the section.
   *
   */
  protected void sectionBreak(double distance, double startX) {
    if (isDesignMode())
      return;

    // Compares the horizontal page index of the section's end with that of its start, measured
    // from offsetX. With page width 8, distance+curX-offsetX = 6 and startX = 4, ceil(10/8) = 2
    // differs from ceil(6/8) = 1, so the section would cross a page edge.
    if (Math.ceil((distance+curX+startX-offsetX)/pageSize.getWidth()) != Math.ceil((distance+curX-offsetX)/pageSize.getWidth())) {
      // A remainder of 0 means the position already sits on a page edge and no move is needed.
      // Otherwise curX moves to the next edge: 6 % 8 = 6, so it advances by 2 to 8.
      if ((distance+curX-offsetX)%pageSize.getWidth() != 0)
        incCurX(pageSize.getWidth()-(distance+curX-offsetX)%pageSize.getWidth());
    }
  }

  /**
   * Retrieves the current Y position. Also has page awareness.
   *
   * @return The current Y position. If this is not using multi page logic,
   * then this method just uses the <CODE>curY</CODE> and <CODE>offsetY</CODE>
   * attribute values to calculate its return value.
   */
  protected double getPageCurY() {
    // In multi page mode curY counts across all pages, so the remainder gives the position on the
    // current page. With height 11 and curY 25 that is 3. A single page sub report measures from
    // its own start instead.
    if (multiPage)
      return curY % pageSize.getHeight();
    else
      return curY - offsetY;
  }

  /**
   * Retrieves the total drawable page height excluding the footer.
   * @return The drawable page height. If this is not using multi page logic,
   * it just returns the generated page size.
   */
  protected double getDrawablePageHeight() {
    if (multiPage) {
      double drawableheight = pageSize.getHeight()-footerHeight;

      // When the footer fills the whole page, the drawable height is kept at a small positive
      // value rather than zero or negative.
      if (drawableheight <= 0)
        drawableheight = 0.001;
      
      return drawableheight;
    }
    else
      return pageSize.getHeight();
  }

  /**
   * Overridden method that moves to a new page for sections with the
   * printOnNewPage trait. Throws an exception if this sub report does not
   * use multi page logic.
   *
   * @param g The GraphicsContext object used to draw on the sub report.
   * @param section The section being drawn.
   * @throws Exception The exception message indicates that the sub report
   * was trying to break the page.
   */
  protected void setPrintOnNewPage(ReportGraphics g, ReportSection section) throws Exception {
    double pagecury = getPageCurY();

    if (!multiPage)
      throw new Exception("SubReport page break. " + curY);
    else if ((pagecury > (pageSize.getHeight()-0.001)) || (pagecury < 0.001))
      return;

    boolean pageheader = false;;

    // Nothing has been drawn yet when curY equals the start position, so no footer is drawn and
    // the page header is not drawn here either.
    if (!(curY == offsetY)) {
      // Draw the page footer.
      drawSection(g, report.getPageFooter(), (ReportTable)report.getReportTables().elementAt(0), false);
    }
    else
      pageheader = true;

    // Get the new location and page.
    double curpage = curY % pageSize.getHeight();

    // Advances to the next page boundary. With curY 25 and height 11, curpage is 3 and curY moves
    // by 8 to 33.
    if ((curpage <= (pageSize.getHeight()-0.001)) && (curpage >=0.001)) {
      incCurY(pageSize.getHeight()-curpage);
    }

    // Draw the repeat sections of the parent.
    if ((parentSectionList != null) && (parentSectionList.size() > 0))
      drawParentRepeatSection(g, section);

    if (!pageheader)
      // Draw the page header.
      drawSection(g, report.getPageHeader(), (ReportTable)report.getReportTables().elementAt(0), true);

    // Draw the repeat sections of the sub report itself.
    if ((sectionList != null) && (sectionList.size() > 0))
      drawRepeatSection(g, section);
  }

  /**
   * Method used to draw the repeat section of a parent report in a sub report.
   * @param g The GraphicsContext object used to draw to the sub report.
   * @param section The current <CODE>ReportSection</CODE> object being drawn.
   * @throws Exception The exception contains the reason for the failure.
   */
  protected void drawParentRepeatSection(ReportGraphics g, ReportSection section) throws Exception {
    if (parentSectionList == null)
      return;

    for (int k = 0; k < parentSectionList.size(); k++) {
      // Only parent sections listed before the current one are replayed; the match is by
      // reference.
      if (parentSectionList.elementAt(k) == section) // Stop at the section being drawn.
        break;

      // Increment the Y value.
      incrementYForSection(g, (ReportSection)parentSectionList.elementAt(k), (ReportTable)parentTableList.elementAt(k));
    }
  }

  /**
   * Method that increments the current y value by the height associated
   * with the passed in parameter.
   * @param g The GraphicsContext of the sub report.
   * @param section The ReportSection whose height we need to increment the
   * current Y around.
   * @param table The ReportTable related to the section parameter.
   * @throws Exception Exception containing the reason for the failure.
   */
  private void incrementYForSection(ReportGraphics g, ReportSection section, ReportTable table) throws Exception {
    // Only advances curY by the section's height and draws nothing, so the space left matches what
    // the parent would occupy.
    if ((section == null) || !section.isVisible())
      return;

    if (section.isPrintOnNewPage())
      setPrintOnNewPage(g, section);

    if ((section.getData() == null) || section.hasNoDrawableData(parentTreeStructure))
      return;

    ReportSection curSection = null;
    curSection = resizeSection(g, section, table, parentTreeStructure);

    // The page break check happens before curY is advanced, so it tests whether the height still
    // fits.
    pageBreak(g, curSection.getHeight(), section);
    incCurY(curSection.getHeight());
    ReportSection innerSection = null;

    // Run the inner sections too.
    for (int j = 0; j < section.getSectionCount(); j++) {
      innerSection = section.getSection(j);

      // The first invisible or empty inner section ends the loop, and later inner sections are
      // skipped.
      if ((innerSection == null) || !innerSection.isVisible())
        break;

      if (innerSection.isPrintOnNewPage())
        setPrintOnNewPage(g, innerSection);

      if ((innerSection.getData() == null) || innerSection.hasNoDrawableData(parentTreeStructure))
        break;

      curSection = null;
      curSection = resizeSection(g, innerSection, table, parentTreeStructure);
      pageBreak(g, curSection.getHeight(), innerSection);
      incCurY(curSection.getHeight());
    }
  }
}
