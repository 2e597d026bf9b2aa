/*
 * Renders a Report into a PDF document with the PDF library. exportPDF opens a Document and
 * PdfWriter, then draws the page headers, the report header, each report table (header, rows or
 * grouped subtables, footer), the report footer and the page footers, and closes the document. A
 * report wider than one page is split into horizontal sections, each drawn on its own content byte
 * in templates. Vertical layout runs top-down in elementYPos, and pageBreak finishes one page and
 * starts the next with headers and repeating sections. A total-page formula makes the whole layout
 * run twice, the first time into a discarded buffer to count pages.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.util.barcode.BarCode;
import sellerio.common.util.barcode.encoder.GIFOutputStream;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.UserLanguage;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Jpeg;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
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
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.BarcodeUtil;
import sellerio.util.internal.JPEGEncoder;

public class PDFReport{
    /**
     * Length in points of one dash; dashed lines and grid edges advance by three times this, so
     * with the default 2 each dash is followed by a 4-point gap.
     */
    private float dashInterval = 2.f;
    // alignment names.
    private String ALIGN[] = {"CENTER","LEFT","RIGHT"};
    /**
     * The report being exported; its tables, sections, margins and settings drive every step, and
     * scripts applied while writing change its sections and tables temporarily.
     */
    protected Report report;
    /**
     * Page margins in points, read from the report by init; leftMargin and bottomMargin offset
     * every absolute coordinate, while topMargin and bottomMargin shrink pageHeight.
     */
    protected float leftMargin, rightMargin,topMargin,bottomMargin;
    /**
     * pageWidth is the report's actual page width in points and also the width of one horizontal
     * section, so x positions beyond it land on later section templates; pageHeight is the
     * printable height left after both margins and the page footer, and it is set in exportPDF
     * rather than in init.
     */
    protected float pageWidth,pageHeight;
    /**
     * pageHeaderHeight is the height returned when the page header is written; pageBreak(section)
     * does nothing while elementYPos is still within it. pageFooterHeight lifts every y in
     * getAbsoluteY so the body stays above the footer band.
     */
    protected float pageHeaderHeight, pageFooterHeight;
    /**
     * Horizontal offset added to each cell's x by getX; sectionBreak moves it right to keep a cell
     * inside one section, and column wrapping sets it to the start of the current wrap column.
     */
    protected float elementXPos;
    /**
     * Distance in points from the top of the printable area down to the top of the element being
     * written; it grows as sections and rows are written and returns to 0 after each page break.
     */
    protected float elementYPos;
    /**
     * Scratch fields written by every mapTo...Font method just before BaseFont.createFont is
     * called; their initial values are only defaults.
     */
    private String fontName = "Times-Roman"; // default.
    private String encoding = "Cp1252"; // default.
    // holds the report tables that will display in page header and footer.
    protected ReportTable hTable=null;
    /**
     * hTable is the first report table and formats page headers and the report header; fTable is
     * the last table and formats page footers and the report footer. Both are set at the start of
     * each export pass.
     */
    protected ReportTable fTable=null;

    private String evalString = "EspressReport evaluation copy by Sample Reports Inc.";
    private String contactString = "Please contact sales@vendor.example for purchasing information";
    /**
     * Value of each column in the previous data row, compared in resizeTable to decide when a
     * column's alternating background flips; set to null before each table so every table starts
     * fresh.
     */
    Object previousRowValue[];
    /**
     * Per-column colour flag stored into the column with setIsBGColor2 for every row; it toggles
     * only when a tracked value changes.
     */
    boolean previousRowIsBGColor2[];
    /**
     * Set true once the public exportPDF completes; later calls to resizeTable on this object then
     * skip the alternating colour calculation and keep the flags already stored in the columns.
     */
    boolean calculated = false;
    /**
     * language and os are refreshed from UserLanguage on every export pass; language selects the
     * Korean, Japanese or Chinese fallback fonts and os switches the line spacing used by
     * getTextY.
     */
    protected String language = "en";
    protected String os = "Windows";
    // column wrap settings.
    protected int columnWrapCount = 0;
    /**
     * Rows shown on earlier pages, counted in units of one wrap column; pageBreak adds
     * columnWrapDisplayRow to it on each real page break.
     */
    protected int columnWrapInitialRow = 0;
    /**
     * Number of rows that fit into one wrap column on the current page; it is captured at the
     * first wrap on that page and cleared to 0 on each real page break.
     */
    protected int columnWrapDisplayRow = 0;
    /**
     * Width in points of one wrap column; wrap column n starts at n times this width.
     */
    protected float columnWrapWidth = 0.0F;
    /**
     * True only while a table is written with column wrap, so skipCell clips elements wider than
     * one wrap column.
     */
    protected boolean doColumnWrap = false;

    /**
     * currentPageNumber counts pages since the start or since the latest reset-page-number
     * section; totalPageNumber holds the count from the counting pass and stays 1 when there is no
     * total page formula.
     */
    protected int currentPageNumber = 1, totalPageNumber = 1;
    /**
     * totalSections is how many horizontal sections the report spans, one template each;
     * currentSection is the 1-based section being drawn, passed to formulas when cells are
     * formatted.
     */
    protected int totalSections = 1, currentSection = 1;
    /**
     * True while writePageSections runs, so sectionBreak leaves currentSection alone while that
     * method steps it through each template.
     */
    protected boolean inPageSection = false;
    protected Document document;
    /**
     * One content byte per horizontal section; index 0 is the writer's direct content for the
     * current page, and the rest are templates stamped onto their own pages by addAllTemplates.
     */
    protected PdfContentByte templates[] = null;
    //used for transparent image and gradient backgrounds when totalSections are greater than 1
    protected PdfTemplate background_templates[] = null;
    /**
     * Background image drawn once into its own template, then stamped into each section template
     * whenever a page header is written.
     */
    protected PdfTemplate backgroundImage_template = null;
    // holds bookmarks info for pdf format.
    protected PdfOutline rootOutline = null;
    /**
     * Built once per public exportPDF; it supplies the section count and the ReportGraphics used
     * to measure text heights.
     */
    protected ReportUI reportUI = null;
    protected ReportGraphics reportGraphics = null;
    private Report subReport = null;
    //used to store the treestructure for individual pages.
    protected java.util.Vector treeStructure = null;
    //used to store the elements which have to be displayed inside each row.
    protected java.util.Vector rowElements = null;
    /**
     * Formatted rows of the table being written, keyed by FormattedRowKey; resizeTable reads each
     * row's height and extra elements from it.
     */
    protected Hashtable rows = null;
    /**
     * Parallel stacks of repeat-on-every-page table headers and the tables that format them;
     * writeReportTable pushes on entry and pops on exit, and writeRepeatSection redraws them after
     * page breaks.
     */
    protected java.util.Vector sectionList, tableList;
    //These variables are used to find total page numbers.
    protected boolean checkTotalPageNumber = false;
    /**
     * Number of page breaks taken; writeReportTable sets it to 0 before a fit-group trial and
     * reads it afterwards to see whether the group spilled onto another page.
     */
    protected int pagebreaks = 0;
    /**
     * True during a fit-group trial render; drawing calls return early and pageBreak emits no
     * pages, but positions and page counters still advance.
     */
    protected boolean checkFitGroupOnPage = false;
    //These variables are used to handle page resets.
    protected boolean resetPageNumber = false;
    /**
     * Tree keys of groups already recorded by addSectionTotalPagesTableEntry, used to replace an
     * entry rather than add a second one.
     */
    protected Hashtable sectionTotalPagesTable = null;
    /**
     * Tree key of the group whose section most recently reset page numbering; only that group's
     * completion is recorded.
     */
    protected String treeCopy ="";
    /**
     * True for the first pass only; exportPDF clears it before the real pass so group page counts
     * are not recorded twice.
     */
    protected boolean populateTable = true;
    /**
     * Physical page counter, 1-based, which reset-page-number sections never reset; it is the key
     * into pageLookup.
     */
    protected int pageCt = 1;
    /**
     * Physical page on which the latest reset-page-number group began.
     */
    protected int savedStartPage = 1;
    /**
     * Parallel vectors holding the page count reached by each reset group and the physical page
     * where it started; they are turned into pageLookup after the counting pass.
     */
    protected java.util.Vector sectionTotalPages = null;
    protected java.util.Vector sectionStartPage = null;
    /**
     * Maps a physical page to {page within its group, pages in the group}; null until a counting
     * pass has built it.
     */
    protected Hashtable pageLookup = null;
    /**
     * Maps a font name plus a style word, such as the name followed by " BOLD", to a font file
     * path ending in .ttf or .afm.
     */
    protected Hashtable fontMapping = null;
    private boolean debugMode = false;
    private Graphics offScreenGraphics = null;
    /**
     * Cache of created BaseFont objects keyed by font name, style, encoding choice and two fixed
     * flags, so each combination is created once per PDFReport.
     */
    private Hashtable baseFontTable = new Hashtable();
    /**
     * Set once any drill-down byte array has been uploaded; links then carry KEY= instead of
     * FILENAME=, and later passes skip the upload.
     */
    boolean ddBytesSentToServlet = false;
    /**
     * True while writeRepeatSection rewrites headers, so a print-on-new-page header cannot call
     * pageBreak again from inside a page break.
     */
    boolean isWriteRepeatSection = false;

    /**
     * Leaves report and fontMapping unset, so report must be assigned before init or exportPDF is
     * called.
     */
    public PDFReport(){
    }
    /**
     * this constructor loads the PDFReport component with the report.
     * @param report information about the report.
     */
    public PDFReport(Report report) throws IOException, DocumentException, Exception {
        // The font mapping is taken before init so mapToPDFFont can consult it for every text
        // cell.
        this.report = report;
        this.fontMapping = report.getFontMapping();
        init();
    }
    /**
     * Resets layout and page state so a pass starts on a new Document from the first page. It
     * leaves totalPageNumber, pageLookup and the section page vectors alone, which carries the
     * counting pass results into the real pass, and it does not set pageHeight, which exportPDF
     * computes.
     */
    public void init() throws IOException, DocumentException, Exception {
        leftMargin = report.getLeftMarginToPoints();
        rightMargin = report.getRightMarginToPoints();
        topMargin =  report.getTopMarginToPoints();
        bottomMargin = report.getBottomMarginToPoints();
        pageWidth = report.getActualPageWidthToPoints();
        elementXPos = (float)0;
        elementYPos = (float)0;
        //create the document object with the page size of the report.
        document = new Document(new Rectangle(report.getPageWidthToPoints(),
                report.getPageHeightToPoints()));
        // Page counters restart at 1 on each pass, and currentSection restarts at the first
        // horizontal section.
        currentPageNumber = 1;
        treeCopy = "";
        currentSection = 1;
        treeStructure = new java.util.Vector();
        //used to calculate which is the next page of the subreports.
        pageCt = 1;
        savedStartPage = 1;
        isWriteRepeatSection = false;
    }
    /**
     * This method returns the section number based on the position.
     */
    protected int getSection() {
        return currentSection;
    }
    /**
     * Returns the total number of sections.
     */
    protected int getTotalSections() {
        return totalSections;
    }
    /**
     * This method returns the current page number.
     */
    protected int getCurrentPageNumber() {
        // Without any reset-page-number section the running counter is returned. Otherwise the
        // physical page pageCt is looked up: an entry {3, 5} means the third of five pages in the
        // current group, so 3 is returned. A page without a valid two-element entry, including
        // every page of the counting pass while pageLookup is still null, falls back to
        // currentPageNumber.
        if(!resetPageNumber)
            return currentPageNumber;
        else {
            if(pageLookup != null && pageLookup.containsKey(new Integer(pageCt))) {
                int[] range = (int[])pageLookup.get(new Integer(pageCt));
                if(range != null && range.length == 2)
                    return range[0];
                else
                    return currentPageNumber;
            }
            else
                return currentPageNumber;
        }
    }
    /**
     * This method returns the total page number.
     */
    protected int getTotalPageNumber() {
        // Same lookup as getCurrentPageNumber but returns the second element, the group total;
        // with no reset section totalPageNumber is returned, and a page with no entry falls back
        // to currentPageNumber rather than totalPageNumber.
        if(!resetPageNumber)
            return totalPageNumber;
        else {
            if(pageLookup != null && pageLookup.containsKey(new Integer(pageCt))) {
                int[] range = (int[])pageLookup.get(new Integer(pageCt));
                if(range != null && range.length == 2)
                    return range[1];
                else
                    return currentPageNumber;
            }
            else
                return currentPageNumber;
        }
    }

    /**
     * method used to check for any modifications that might have to be
     * done to the section.  The modifications include changing the
     * cells that have different calculations, resizing the height if necessary.
     */
    protected ReportSection resizeSection(ReportGraphics rg, ReportSection section, ReportTable table) throws Exception {
        // Returns the original section untouched, or a deep copy adjusted for the current group
        // and page: formatted cell replacements, extra group cells, a group-specific height and
        // cells grown to fit their text. The copy keeps the designed section unchanged for the
        // next group. A copy made only because a resize-to-fit cell exists is dropped again if no
        // cell needed to grow.
        Report report = this.report;
        boolean changes = false;
        ReportSection newSection = new ReportSection();
        boolean needCopy = false;
        boolean resized = false;
        //first check if any of the cells in the section have formatting information.
        if(treeStructure != null) {
            // Formatted cells come keyed by cell index as an Integer, so cell i is swapped for its
            // replacement only where the map holds i.
            if(section.hasFormattedCell(treeStructure)) {
                if(!needCopy)
                    newSection.deepCopy(section);
                needCopy = true;
                Hashtable formattedCells = newSection.getFormattedCells(treeStructure);
                ReportCell[] cells = newSection.getCells();
                for(int i=0; i<cells.length; i++) {
                    if(formattedCells.containsKey(new Integer(i)))
                        cells[i] = (ReportCell)formattedCells.get(new Integer(i));
                }
                changes = true;
                resized = true;
            }
            // Extra cells for this group are appended to the copy; a null vector adds nothing but
            // still marks the section as resized.
            if(section.hasSectionCells(treeStructure)) {
                Vector cells = section.getSectionCells(treeStructure);
                if(!needCopy)
                    newSection.deepCopy(section);
                needCopy = true;
                if(cells!=null){
                    for(int i=0; i<cells.size(); i++) {
                        newSection.addData((ReportCell)cells.elementAt(i));
                    }
                }
                changes = true;
                resized = true;
            }
            // A positive group-specific height replaces the designed height; 0 or less keeps it.
            if(section.getHeight(treeStructure)>0.0){
                if(!needCopy)
                    newSection.deepCopy(section);
                needCopy = true;
                newSection.setHeight(section.getHeight(treeStructure));
                changes = true;
                resized = true;
            }
        }
        // This loop only decides whether a copy is needed and stops at the first visible
        // resize-to-fit cell; the resizing itself happens in the next loop.
        for(int i=0; i<section.getCellCount() && !changes; i++){
            if(section.getData(i).isVisible() && section.getData(i).isResizeToFitContent()){
                if(!needCopy)
                    newSection.deepCopy(section);
                needCopy = true;
                changes = true;
            }
        }
        java.util.Vector nonresize = new java.util.Vector();
        if(changes){
            // Non-resizing cells whose exact class is ReportCell, and grids, are collected in
            // nonresize so they can be stretched with the section later; other element types keep
            // their height.
            for(int i=0; i<newSection.getCellCount(); i++){
                ReportCell rc = newSection.getData(i);
                if(!rc.isResizeToFitContent()) {
                    if(rc.getClass().getName().equalsIgnoreCase("sellerio.reportdesigner.ReportElements.ReportCell") || rc instanceof ReportGrid)
                        nonresize.addElement(rc);
                    continue;
                }
                // get the formatted cell and then resize the cell to fit the content's height.
                ReportCell fCell = table.formatCell(rc, getCurrentPageNumber(), currentSection, getTotalPageNumber(),
                                                    totalSections, report);
                // The cell is formatted with the current page numbers so text holding page
                // formulas is measured at the length it will print with.
                double height = rg.getTextHeight(fCell.getText(), fCell.getRefFontToDraw(this.report.isAdjustFont()), fCell.getWidth(), fCell.getAlign(), fCell.isNoWrap());
                // Only growth is applied: text needing 0.8 inch in a 0.5 inch cell grows the cell
                // by 0.3 and shifts what lies below by the same amount; shorter text never shrinks
                // a cell.
                if(height>fCell.getHeight()) {
                    resized = true;
                    ReportSection.resizeVerticallyAndShift(rc, newSection, height-fCell.getHeight());
                }
            }
        }
        if(resized) {
            // After growth the section must be at least as tall as its lowest element. Example:
            // height 1.0 and minimum 1.5 give an expandingFactor of 1.5, so each collected cell
            // and grid becomes 1.5 times taller, and the minimum is measured again because
            // stretched elements may now reach lower.
            double minheight = newSection.getMinHeight();
            if(newSection.getHeight()<minheight) {
                if(newSection.isResizeToFitContent()) {
                    double expandingFactor = ((minheight-newSection.getHeight())/newSection.getHeight()) + 1;
                    for(int i=0; i<nonresize.size(); i++) {
                        ReportElement re = (ReportElement)nonresize.elementAt(i);
                        re.setHeight(re.getHeight()*expandingFactor);
                    }
                    minheight = newSection.getMinHeight();
                }
                // The minimum is applied only when the section is shorter; a section already
                // taller keeps its height.
                newSection.setHeight(minheight);
            }
            return newSection;
        }
        else
            return section;
    }
    /**
     * method used to check for any modifications that might have to be
     * done to the table.  The modifications include changing the
     * cells that have different calculations, resizing the cells...
     */
    protected ReportTable resizeTable(ReportGraphics rg, ReportTable table, int row) throws Exception {
        // Works on one data row: returns the table itself, or a copy carrying the row's formatted
        // height and elements or its grown resize-to-fit columns. As side effects it sets
        // rowElements for writeCells and stores each column's alternating colour flag for this row
        // in the original table.
        Report report = this.report;
        boolean changes = false;
        ReportTable newTable = new ReportTable();
        boolean resized = false; //set to true when the copied table has to be returned.
        // Cleared for every row so elements of an earlier formatted row are not drawn again on a
        // row that has none.
        rowElements = null;
        //check all the cells for a resizable cell.
        double fHeight = 0.0;
        if(this.rows != null) {
            FormattedRowKey key;
            // Inside grouped tables the key includes the group path from getTreeLevel, so row 4 of
            // one group and row 4 of another are separate entries.
            if(treeStructure != null && treeStructure.size() != 0) {
                key = new FormattedRowKey(row, getTreeLevel());
            }
            else{
                key = new FormattedRowKey(row, null);
            }
            if(this.rows.containsKey(key)) {
                FormattedRow frow = (FormattedRow)this.rows.get(key);
                if(frow != null) {
                    changes = true;
                    resized = true;
                    Double D = frow.getRowHeight();
                    fHeight = D.doubleValue();
                    rowElements = frow.getRowElements();
                    // The copy gets as many empty columns as the original before deepCopy is
                    // called, then takes the formatted row's height.
                    for(int i=0; i<table.getColumnCount(); i++) {
                        newTable.addColumn(new ReportColumn());
                    }
                    newTable.deepCopy(table);
                    newTable.setHeight(fHeight); // new table with the new height.
                }
            }
        }
        if(!calculated) { // after the first calculation we no longer have to perform the next steps.
            //check for the resetBackgroundColor row value.
            if(previousRowValue == null) {
                // The first row only seeds the previous values, with every flag false, so it
                // always uses the first background colour.
                previousRowValue = new Object[table.getColumnCount()];
                previousRowIsBGColor2 = new boolean[table.getColumnCount()];
                for(int i=0;i< table.getColumnCount();i++) {
                    previousRowValue[i] = table.getColumn(i).getData(row);
                    previousRowIsBGColor2[i]= false;
                }
            }else {
                for(int i=0; i<table.getColumnCount();i++){
                    // dualbg lists the column indexes whose change flips column i's colour.
                    // Example: column 2 lists column 0, and column 0 reads A, A, B, so column 2
                    // gets false, false, true. A null turning into a value counts as a change; a
                    // new empty string never does.
                    int[] dualbg = table.getColumn(i).getDualColorColInfoIndex();
                    if(dualbg != null) {
                        boolean changePrevious = false;
                        for(int j=0; j<dualbg.length; j++) {
                            if((previousRowValue[dualbg[j]]==null && table.getColumn(dualbg[j]).getData(row) != null) ||
                               (previousRowValue[dualbg[j]]!=null &&
                                !previousRowValue[dualbg[j]].equals(table.getColumn(dualbg[j]).getData(row)) &&
                                !(new String("")).equals(table.getColumn(dualbg[j]).getData(row)))) {
                                changePrevious = true;
                                break;
                            }
                        }
                        if(changePrevious)
                            previousRowIsBGColor2[i] = !previousRowIsBGColor2[i];
                        table.getColumn(i).setIsBGColor2(row, previousRowIsBGColor2[i]);
                    }
                }
            }
            // Values are stored after the comparison so the next row compares against this one.
            for(int i=0; i<table.getColumnCount(); i++) {
                previousRowValue[i] = table.getColumn(i).getData(row);
            }
        }
        // Runs only when no formatted row applied; a positionCopy is made as soon as any visible
        // column can resize to fit.
        for(int i=0; i<table.getColumnCount() && !changes; i++){
            if(table.getColumn(i).isVisible() && table.getColumn(i).isResizeToFitContent()){
                newTable.positionCopy(table);
                changes = true;
            }
        }
        java.util.Vector nonresize = new java.util.Vector();
        if(changes){
            for(int i=0; i< newTable.getColumnCount(); i++) {
                if(!newTable.getColumn(i).isResizeToFitContent()) {
                    // keep track of the non-resize elements as well.
                    nonresize.addElement(newTable.getColumn(i));
                    continue;
                }
                // get the formatted cell and then resize the cell to fit the content's height.
                ReportCell fCell = newTable.formatCell(newTable.getColumn(i), row, report);
                // Each resize-to-fit column is measured as formatted for this row; a column taller
                // than its text keeps its height.
                double height = rg.getTextHeight(fCell.getText(), fCell.getRefFontToDraw(this.report.isAdjustFont()), fCell.getWidth(), fCell.getAlign(), fCell.isNoWrap());
                if(height>fCell.getHeight()) {
                    resized = true;
                    ReportTable.resizeVerticallyAndShift(newTable.getColumn(i), newTable, height-fCell.getHeight());
                }
            }
        }
        // Grids with a height of zero or more are stretched with the table; a negative height
        // means the grid reaches the bottom of its container when drawn, so it is left alone.
        if(resized) {
            //specially handle the image.
            for(int i=0; i<newTable.getImageCount(); i++) {
                ReportImage image = newTable.getImage(i);
                if(image instanceof ReportGrid) {
                    if(image.getHeight() >= 0.0) {
                        nonresize.addElement(image);
                    }
                }
            }
            //check the new table height and increase the row height if necessary.
            double minheightOfTable = newTable.getMinHeight();
            if(newTable.getHeight()<minheightOfTable) {
                if(newTable.isResizeToFitContent()) {
                    // Same stretch as in resizeSection: a row of height 0.25 with a minimum of 0.5
                    // gives a factor of 2 for every non-resizing column and grid.
                    double expandingFactor = ((minheightOfTable-newTable.getHeight())/newTable.getHeight()) + 1;
                    for(int i=0; i<nonresize.size(); i++) {
                        ReportElement re = (ReportElement)nonresize.elementAt(i);
                        re.setHeight(re.getHeight()*expandingFactor);
                    }
                    minheightOfTable = newTable.getMinHeight();
                }
                newTable.setHeight(minheightOfTable);
            }
            return newTable;
        }
        else
            return table;
    }

    /**
     * Copies the group path into an int array, for example [0, 2]; returns null outside groups so
     * FormattedRowKey is built without a level.
     */
    protected int[] getTreeLevel() {
        int[] keys = null;
        if(treeStructure != null && treeStructure.size() > 0){
            keys = new int[treeStructure.size()];
            for(int i=0; i<treeStructure.size(); i++){
                keys[i] = ((Integer)treeStructure.elementAt(i)).intValue();
            }
        }
        return keys;
    }

    /**
     * Builds the text key for the group path: [0, 2, 1] gives "Tree_0_2_1"; null outside groups.
     */
    protected String getTreeStringKey() {
        String key = null;
        if(treeStructure != null && treeStructure.size() > 0){
            key = "Tree_";
            for(int i=0, size = treeStructure.size(); i<size-1; i++)
                key = key + ((Integer)treeStructure.elementAt(i)).intValue() + "_";
            key = key + ((Integer)treeStructure.elementAt(treeStructure.size()-1));
        }
        return key;
    }

    /**
     * Returns the index of the innermost open group, or 0 when no group is open.
     */
    protected int getCurrentSectionID() {
        int id = 0;
        if(treeStructure != null && treeStructure.size() > 0){
            int pos = treeStructure.size() - 1;
            id = ((Integer)treeStructure.elementAt(pos)).intValue();
        }
        return id;
    }
    /**
     * Exports the report as pdf into the given stream. When the report uses the total
     * page count, a first pass is made to calculate it.
     */
    public void exportPDF(OutputStream stream, String filePath, String userPassWord, String ownerPassWord, int permissions) throws Exception {
        // Public entry point: builds ReportUI, computes the footer and page heights, runs a
        // counting pass when needed, then writes the real PDF to stream.
        long time = System.currentTimeMillis();
        long uiBuild = System.currentTimeMillis();
        // Off-screen graphics give font metrics without a display; the precalculation must run
        // before getTotalSections is read.
        reportUI = new ReportUI(report, getOffScreenGraphics(), false);
        reportUI.preCalcTotalSections();
        if(debugMode) System.out.println("REPORT UI: " + ((System.currentTimeMillis() - uiBuild)/1000.0));
        this.totalSections = reportUI.getTotalSections();
        this.reportGraphics = reportUI.getReportGraphics();
        // The page footer is measured by formatting it with the last table, which formats footers;
        // a footer with nothing drawable takes no space. Example: a 792-point page with 36-point
        // top and bottom margins and a 50-point footer leaves pageHeight 670.
        pageFooterHeight = hasNoData(report.getPageFooter())? 0f: this.resizeSection(this.reportGraphics, report.getPageFooter(), (ReportTable)report.getReportTables().elementAt(report.getReportTables().size()-1)).getHeightToPoints();
        pageHeight = report.getPageHeightToPoints() - topMargin - bottomMargin - pageFooterHeight;

        long fwHigherTime = System.currentTimeMillis();
        // Total page formulas need the count before the first page is drawn, so the report is laid
        // out once into a discarded buffer with drawing suppressed. The final currentPageNumber
        // becomes totalPageNumber, reset groups are turned into pageLookup, and init restarts the
        // document and counters for the real pass.
        if(report.hasFormulaExp("getTotalPages(")) { // check for total page formula expression.
            if(debugMode) System.out.println("CONTAINS TOTAL PAGES.....");
            OutputStream ostream = new ByteArrayOutputStream(); // a temporary steam object is used.
            checkTotalPageNumber = true;
            exportPDF(ostream, userPassWord, ownerPassWord, permissions);
            ostream.flush();
            ostream.close();
            totalPageNumber = currentPageNumber;
            this.populatePageLookupTable();
            init();
        }
        if(debugMode) System.out.println("CAL TOTAL PAGE: " + ((System.currentTimeMillis() - fwHigherTime)/1000.0));
        // The real pass draws everything and records no group page counts, which the counting pass
        // already collected.
        checkTotalPageNumber = false;
        this.populateTable = false;
        exportPDF(stream, userPassWord, ownerPassWord, permissions);
        if(debugMode) System.out.println("TOTAL TIME: " + ((System.currentTimeMillis() - time)/1000.0));
        calculated = true;
    }
/**
 * used to create the pagelookup table from the sectionTotalPages table.
 */
    protected void populatePageLookupTable() {
        // Needs both vectors filled and of equal length; otherwise pageLookup keeps its previous
        // value, which is null on a first export.
        if(sectionTotalPages == null || sectionStartPage == null)
            return;
        if(sectionTotalPages.size() != sectionStartPage.size())
            return;
        int tempPage = 0, startPage = 0;
        int size = 0;
        if((size = sectionTotalPages.size()) == 0)
            return;
        // Walks backward from the second-to-last entry: an entry that started on the same physical
        // page as the one after it takes that entry's total, so groups sharing a start page share
        // one count. Example: starts [1, 1, 4] with totals [2, 3, 2] give totals [3, 3, 2].
        tempPage = ((Integer)sectionTotalPages.elementAt(size-1)).intValue();
        startPage = ((Integer)sectionStartPage.elementAt(size-1)).intValue();
        for(int i=size-2; i>=0; i--) { //here we should not start from the last.
            if(((Integer)sectionStartPage.elementAt(i)).intValue() == startPage)
                this.sectionTotalPages.setElementAt(new Integer(tempPage), i);
            tempPage = ((Integer)sectionTotalPages.elementAt(i)).intValue();
            startPage = ((Integer)sectionStartPage.elementAt(i)).intValue();
        }
        // Fills pages in order: pages before the first group start map to themselves; at a group
        // start the next total n is taken and the n pages from there map to {1, n} through {n, n}.
        // Example: starts [1, 4], totals [3, 2] and five pages give {1,3}, {2,3}, {3,3}, {1,2},
        // {2,2}. Pages after the last group get no entry.
        pageLookup = new Hashtable();
        int start = ((Integer)sectionStartPage.elementAt(0)).intValue();
        for(int i=1; i<=this.pageCt; i++) { //1-based pagect
            if(i < start) { //first page of section is not reached yet
                pageLookup.put(new Integer(i),new int[] {i, i});
            }
            else if (i == start){ //beginning of new section
                // Entries are removed as they are consumed, so the next group's start is always at
                // index 0.
                int currTotal = ((Integer)sectionTotalPages.remove(0)).intValue(); //take out of vector to reduce load on contains
                start = ((Integer)sectionStartPage.remove(0)).intValue();
                boolean addedAnything = false;
                for(int pos=1; pos<=currTotal; pos++,i++) {
                    pageLookup.put(new Integer(i), new int[] { pos, currTotal});
                    addedAnything = true;
                }
                if(sectionTotalPages.size()>0) {
                    start = ((Integer)sectionStartPage.elementAt(0)).intValue(); //update for next section
                }
                // The inner loop leaves i one past the group's last page and the outer loop adds
                // one more, so i steps back to avoid skipping the next page.
                if(addedAnything)
                    i--; //fix "overcounting" due to for loop
            }
        }
    }
    /**
     * Create the necessary graphics context and other objects to export the pdf document.
     */
    protected void exportPDF(OutputStream stream, String userPassWord, String ownerPassWord, int permissions) throws Exception {
        // One layout pass over the whole report into stream; the counting pass and the real pass
        // both run through here.
        try {

            // Child drill-down reports with byte arrays are uploaded once, before any link is
            // written, so insertLink can refer to them by key.
            if(report.isDynamicExport() && report.currentNode != null && !this.ddBytesSentToServlet){
                for(int i=0; i<this.report.currentNode.getChildCount(); i++){
                    drilldownDynamicExport(this.report.currentNode.getChildAt(i));
                }
            }
            language = new UserLanguage().getUserLanguage();
            os = new UserLanguage().getSystemProperty ("os.name");
            // create a writer that listens to the document.
            PdfWriter writer = PdfWriter.getInstance(document, stream);

            // set encryption
            if(userPassWord != null || ownerPassWord != null)
                writer.setEncryption(false, userPassWord, ownerPassWord, permissions);

            // open the document for writing.
            document.open();


            // templates[0] draws on the PDF page directly; the other entries are full-page
            // templates for the sections to its right.
            templates = new PdfContentByte[this.totalSections];
            templates[0] = writer.getDirectContent();

            //get some background parameters and create a backgroundImage template
            ReportImage reportImage = report.getBackgroundImage();
            // A background image with zero width or height is ignored; fit-to-page sizes the
            // template to the whole page instead of to the image.
            if(reportImage != null && reportImage.getWidth() != 0f && reportImage.getHeight() != 0f){
                float imageWidth = reportImage.getWidthToPoints();
                float imageHeight = reportImage.getHeightToPoints();
                if(reportImage.getImageOption() == 1) { // fit to page
                    imageWidth = report.getPageWidthToPoints();
                    imageHeight = report.getPageHeightToPoints();
                }

                // The background image is drawn once into its own template at 0, 0 and stamped
                // into each section whenever page headers are written.
                backgroundImage_template = templates[0].createTemplate(imageWidth, imageHeight);
                writeReportImageHelper(reportImage, report.getBackgroundColor(), backgroundImage_template,
                                       0, 0, imageWidth, imageHeight);
            }

            for(int i=1 ; i<templates.length; i++){
                templates[i]= templates[0].createTemplate(document.getPageSize().width(),
                                                          document.getPageSize().height());
            }
            // Report-level formatting runs on every pass, before any table is written.
            formatTable(); // performs the formatting required to be done before the export.
            java.util.Vector tableList = report.getReportTables();
            // At least one table is required: the first formats page headers and the report
            // header, the last formats page footers and the report footer.
            if(tableList.size() <= 0)
                throw(new Exception("The report does not contain any table. Please check and try again later."));
            ReportTable tempTable = (ReportTable)tableList.elementAt(0);
            hTable =(ReportTable)tableList.elementAt(0);
            fTable =(ReportTable)tableList.elementAt(tableList.size()-1);
            //write the page headers;
            writePageSections(true);
            //write the report header.
            writeSection(report.getReportHeader(), tempTable);
            //write the report tables.
            for(int i=0; i<tableList.size(); i++){
                //make the column wrap settings before calling the writeReportTable method.
                ReportTable table = (ReportTable)tableList.elementAt(i);
                // Clearing the previous row values makes alternating colours restart with each
                // table.
                previousRowValue = null;
                //setup for repeat section
                initRepeatSection();

                // Column wrap is switched on only around each table's own writing and off again,
                // so the report header and footer are never wrapped.
                setColumnWrap();
                writeReportTable(table);
                resetColumnWrap();
            }
            //write the reportFooter;
            writeSection(report.getReportFooter(), fTable);
            //must set elementYPos to be bottom for page footer.
            elementYPos = pageHeight;

            // With elementYPos at pageHeight, getY places footer cells below the body, inside the
            // band kept free by pageFooterHeight; footers, watermark and the extra section pages
            // finish the last page.
            writePageSections(false);
            writeWaterMark(); // contains eval string.
            addAllTemplates();
        } catch(IOException e){
            // On an IOException the document is closed before rethrowing; other exceptions leave
            // without closing it.
            document.close();
            throw e;
        }

        // flush the output stream content into the stream object.
        // Closing flushes the PDF into the stream; a failure here is passed to the caller.
        document.close();
    }

    /**
     * Draws the page header with its backgrounds, or the page footer, on every horizontal section.
     * Header and footer cells never reach past pageWidth, so they all target templates[0];
     * pointing templates[0] at each section's template in turn repeats them on every section page,
     * with currentSection counting up for section formulas. templates[0], currentSection and the
     * page-section flag are restored afterwards.
     */
    private void writePageSections(boolean header) throws Exception {

        currentSection = 1;
        PdfContentByte tempTemplate = templates[0];
        float tempYPos = elementYPos;
        inPageSection = true;
        for(int i=0; i < templates.length; i++) {
            templates[0] = templates[i];
            // Each section's copy starts at the same height.
            elementYPos = tempYPos;
            if(header) {
                //fill in any default background color
                Rectangle bgRect = new Rectangle(0,0,document.getPageSize().width(), document.getPageSize().height());
                // The background colour fills the whole page first so the background image and all
                // content sit over it.
                bgRect.setBorder(0);
                bgRect.setBackgroundColor(report.getBackgroundColor());
                templates[i].rectangle(bgRect);

                // write background image on top of background color
                if(backgroundImage_template!=null) {
                    ReportImage reportImg = report.getBackgroundImage();
                    if(reportImg != null && reportImg.getWidth() != 0f && reportImg.getHeight() != 0f) {
                        if(reportImg.getImageOption() == 1) // fit to page
                            templates[i].addTemplate(backgroundImage_template, 0, 0);
                        else if(report.getBackgroundImage().getImageOption() == 2) { // tile
                            float y= report.getPageHeightToPoints();
                            // Tiling starts at the top and walks down in rows of image height and
                            // across in columns of image width; a 792-point page with a 300-point
                            // image gets rows at y 492, 192 and -108, the last partly below the
                            // page.
                            for(  float x=0; y>0; y-=reportImg.getHeightToPoints() ) {
                                for ( x=0; x < report.getPageWidthToPoints(); x+=reportImg.getWidthToPoints() )
                                    templates[i].addTemplate( backgroundImage_template, x, y-reportImg.getHeightToPoints() );
                            }
                        }
                        else { // center
                            templates[i].addTemplate(backgroundImage_template,
                                                     (report.getPageWidthToPoints()-reportImg.getWidthToPoints())/2,
                                                     (report.getPageHeightToPoints()-reportImg.getHeightToPoints())/2);
                        }
                    }
                }

                // The height is kept so pageBreak can tell when nothing but the header has been
                // written on a page.
                pageHeaderHeight = writeSection(report.getPageHeader(), hTable);
            } else {
                // Footers are written without a page break check, so drawing them never starts
                // another page.
                writeSection(report.getPageFooter(), fTable, false);
            }
            currentSection++;
        }
        templates[0] = tempTemplate;
        currentSection = 1;
        inPageSection =false;
    }

    /**
     * Add all templates to the PdfWriter one by one for multiple page in Pdf.
     */
    protected void addAllTemplates() throws DocumentException, Exception {
        // After newPage, templates[0] already writes to the new page, so each section template
        // lands on its own page right after the main page, in section order.
        for(int i=1; i<templates.length; i++) {
            document.newPage();
            if(templates[i] instanceof PdfTemplate) {
                templates[0].addTemplate((PdfTemplate)templates[i], 0, 0);
            }
        }
    }
    /**
     * After adding one template of pdf, new PDFTemplates should create again for multiple page
     * of Pdf.
     */
    protected void resetAllTemplates() {
        // Templates already stamped belong to the finished page, so each section gets a new one.
        // Background templates exist only while writeCells runs; they are recreated and stamped
        // first so row backgrounds stay beneath row content on the new page.
        for(int i=1; i<templates.length; i++) {
            templates[i] = templates[0].createTemplate(document.getPageSize().width(),
                                                       document.getPageSize().height());
        }
        //push the transparent image and gradient backgrounds onto new templates
        if (background_templates != null) {
            background_templates = new PdfTemplate[templates.length];
            for(int i=0; i < templates.length; i++) {
                background_templates[i] = (templates[0].createTemplate(document.getPageSize().width(), document.getPageSize().height()));
                templates[i].addTemplate(background_templates[i], 0, 0);
            }
        }
    }

    /**
     * Enables column wrap only for columnar and mailing label reports that define a ColumnWrap;
     * every other case switches it off.
     */
    void setColumnWrap() {
        //column wrap only applies to report types 0 and 4
        if (!(this.report.getReportType() == IReportTypeConstants.COLUMNAR || this.report.getReportType() == IReportTypeConstants.MAILINGLABELS)) {
            resetColumnWrap();
            return;
        }

        if (this.report.getColumnWrap() != null) {
            doColumnWrap = true;
            columnWrapWidth = this.report.getColumnWrap().getXToPoints();
            columnWrapCount = this.report.getColumnWrap().getWrapCount();
            // The wrap count is limited to what fits: a 612-point page with 200-point wrap columns
            // allows floor(3.06) - 1 = 2 extra columns. A negative count or one above the limit
            // takes the limit, and a wrap column wider than the page gives -1, which becomes 0
            // below.
            int numColsAllowed = ((int)Math.floor(pageWidth/columnWrapWidth))-1;
            if (columnWrapCount < 0 || columnWrapCount > numColsAllowed)
                columnWrapCount = numColsAllowed;
        } else {
            resetColumnWrap();
            return;
        }

        if (columnWrapCount < 0) {
            columnWrapCount = 0;
        }

    }

    void resetColumnWrap() {
        columnWrapWidth = (float)0;
        columnWrapCount = 0;
        doColumnWrap = false;
        resetColumnWrapTableUI();
    }

    /**
     * Only the row counters are cleared, so a new table or a new page of wraps starts counting
     * rows from 0.
     */
    void resetColumnWrapTableUI() {
        columnWrapInitialRow = 0;
        columnWrapDisplayRow = 0;
    }

    void formatTable() throws Exception {
        report.formatTable();
    }

    /**
     * Fills the element's background color across every section template.
     */
    protected void writeSectionBgColor(ReportElement element) {
        // The fill covers the element's height across all sections: section ix spans x from
        // ix*pageWidth to (ix+1)*pageWidth, and X0 holds the top y rather than an x. The
        // section-background flag sends the fill to the background template when one exists, so it
        // stays under row content. Nothing is drawn during a fit-group trial.
        if(element.getBgColor() != null && !checkFitGroupOnPage) {
            float Y0= getY(element) - element.getHeightToPoints();
            float X0= getY(element);
            for (int ix=0; ix<templates.length; ix++)
                writeFilledRectangle(ix*pageWidth, Y0, ((ix+1)*pageWidth), X0, element.getBgColor(), true);
        }
    }
    /**
     * Writes the section object on to the graphics context.
     * @param section instance of section object to be displayed.
     * @param table instance of reporttable is used to format the section.
     */
    protected void writeSection(ReportSection section, ReportTable table, java.util.Vector subList, java.util.Vector subYList) throws Exception, IOException, MalformedURLException {
        //write the main section.
        writeSectionHelper(section, table, subList, subYList);
        //write any subsections of the main section.
        for(int i=0; i< section.getSectionCount(); i++){
            // Subsections inherit the parent's repeat-on-every-page flag before they are written.
            ReportSection tempSection = section.getSection(i);
            tempSection.setRepeatOnEveryPage(section.isRepeatOnEveryPage());
            writeSectionHelper(section.getSection(i), table, subList, subYList);
        }
    }
    /**
     * Write the main cells and graphics of the section object.
     */
    protected void writeSectionHelper(ReportSection section, ReportTable table, java.util.Vector subReportList, java.util.Vector subReportYList) throws Exception, IOException, MalformedURLException {
        // Compared with the boolean variant, this one always checks page breaks, formats with
        // currentPageNumber and totalPageNumber directly instead of the reset-group lookups,
        // applies no script, records no reset group and returns no height.
        if(section != null && section.isVisible()){
            //check for reset page number.
            if(section.isResetPageNumber())
                resetPageNumber = true;
            //check page breaks here.
            if(!isWriteRepeatSection && printOnNewPage(section))
                pageBreak(section);

            if(hasNoData(section)) return;

            ReportSection newSection = resizeSection(reportGraphics, section, table); // check the extra formatted cells etc.
            ReportCell cells[] = newSection.sortCell(1,true);


            float[] sectionOffsets = new float[cells.length];
            float startElementXPos=elementXPos;

            // sectionOffsets[ix] is the shift sectionBreak adds to keep cell ix inside one
            // horizontal section; lines and grids get 0. Because sectionBreak changes elementXPos,
            // each offset is a delta on top of the earlier ones, and the drawing loops add them up
            // in this same sorted order.
            for(int ix=0; ix<cells.length; ix++){
                if( (cells[ix] instanceof ReportLine) || ( cells[ix] instanceof ReportGrid) )
                    sectionOffsets[ix]= (float)0;
                else {

                    float currentXOff= elementXPos;
                    sectionBreak(cells[ix].getXToPoints(), cells[ix].getWidthToPoints()) ;
                    sectionOffsets[ix]=elementXPos-currentXOff;
                }
            }
            //reset back to the original
            elementXPos = startElementXPos;

            //write page breaks
            pageBreak(newSection.getHeightToPoints(), section);

            //draw the background color if exists
            writeSectionBgColor(newSection);

            // Bottom of the section; a finished resize-to-fit subreport that ends lower pushes it
            // further down.
            float neededHeight =elementYPos+newSection.getHeightToPoints();
            java.util.Vector sublist = new java.util.Vector();

            //loop for column wrap.
            int localColumnWrapCount = columnWrapCount;
            // Page headers and footers are drawn once, not per wrap column, and doColumnWrap is
            // cleared for them so skipCell does not clip them to the wrap width; it is restored
            // after the loop.
            boolean localDoColumnWrap = doColumnWrap;
            //decide if we should skip repetitive column wrapping here
            if (section == report.getPageHeader() || section == report.getPageFooter()) {
                localColumnWrapCount = 0;
                doColumnWrap = false;
            }

            //use a local variable for the count
            for(int ctr=0; ctr<=localColumnWrapCount; ctr++) {
                // Each wrap column repeats the section shifted right: with 200-point wrap columns,
                // column 2 starts at x 400.
                float xoff = (float)ctr*columnWrapWidth;
                elementXPos = xoff;
                //write non-line, non-report grid elements that are not out of bounds, but skip
                //the others off page
                for(int j=0; j < cells.length; j++) {
                    // Text, images and subreports are drawn first; lines and grids follow in a
                    // second loop so they lie on top.
                    if ( (cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportLine)
                         || ( cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportGrid ) )
                        continue;

                    if(skipCell(cells[j]))
                        continue;
                    elementXPos += sectionOffsets[j];

                    //if is report page header or page footer, then we should not print contents
                    //out of bounds.
                    if ((section == report.getPageHeader()) || (section == report.getPageFooter())) {
                        // In page headers and footers a cell ending past pageWidth is skipped
                        // rather than spilling into another section; x 500 with width 150 on a
                        // 612-point page is skipped.
                        if ( cells[j].getXToPoints() + cells[j].getWidthToPoints() > pageWidth )
                            continue;
                    }

                    ReportElement formattedCell = table.formatCell(cells[j], currentPageNumber, currentSection, totalPageNumber, totalSections, report);
                    // Subreports and rich text objects run on worker threads that draw one page at
                    // a time; an unfinished one goes to the front of sublist to be continued after
                    // page breaks.
                    if (formattedCell instanceof SubReportObject || formattedCell instanceof ReportRTFObject) {
                        //repeated sections and page header/footer don't resize to fit the content
                        if (newSection.isRepeatOnEveryPage() || section == report.getPageHeader() || section == report.getPageFooter()) {
                            // Content in repeated sections and page sections must keep its
                            // designed size, since it is drawn again on every page.
                            formattedCell.setResizeToFitContent(false);
                        }

                        // During the counting pass or a fit-group trial only resize-to-fit
                        // subreports run, because only their length changes pagination.
                        if ((!checkTotalPageNumber && !checkFitGroupOnPage) || formattedCell.isResizeToFitContent() ) {
                            PDFSubReport subR = null;
                            if (formattedCell instanceof SubReportObject) {
                                subR = writeSubReport((SubReportObject)formattedCell, table);
                            } else if (formattedCell instanceof ReportRTFObject) {
                                subR = writeRTFObject((ReportRTFObject)formattedCell, table);
                            }
                            if(subR == null || !subR.isFinished()) {
                                if (subR != null) {
                                    sublist.insertElementAt(subR, 0);
                                }
                            }
                            else {
                                //increment the pos based on the subreport.
                                if(subR.elementYPos > neededHeight && formattedCell.isResizeToFitContent())
                                    //neededHeight get bigger only when subreport's end Y is more than pre_ypos.
                                    neededHeight = subR.elementYPos;
                            }
                        }
                    } else if(checkTotalPageNumber || checkFitGroupOnPage)
                        continue;
                    else {
                        // Ordinary cells are formatted again here with the raw page counters
                        // before drawing.
                        writeTableDataElement(table.formatCell(cells[j], currentPageNumber,
                                                               currentSection, totalPageNumber, totalSections, report),
                                              table, newSection);
                    }
                }

                //write line and report grid elements
                elementXPos = xoff;
                for(int j=0; j < cells.length; j++) {
                    elementXPos += sectionOffsets[j];
                    if ( (cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportLine)
                         || ( cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportGrid ) ) {
                        if(skipCell(cells[j]))
                            continue;
                        if ((section == report.getPageHeader()) || (section == report.getPageFooter())) {
                            if ( cells[j].getXToPoints() + cells[j].getWidthToPoints() > pageWidth )
                                continue;
                        }
                        writeTableDataElement(table.formatCell(cells[j], currentPageNumber,
                                                               currentSection, totalPageNumber, totalSections, report),
                                              table, newSection);
                    }
                }
            }
            doColumnWrap = localDoColumnWrap;


            // Unfinished subreports keep breaking pages until they end, and their final y becomes
            // the position; otherwise the position moves past the section, or further to the
            // bottom of the lowest finished subreport.
            if (sublist.size() > 0)
                elementYPos = writeRemainingSubReports(sublist, section);
            else {
                elementYPos = elementYPos+newSection.getHeightToPoints();
                if (neededHeight > elementYPos)
                    elementYPos = neededHeight;
            }
            elementXPos = (float)0;

        }
    }

    /**
     * Finishes the current page and starts the next. While elementYPos is not below the page
     * header it does nothing, so a print-on-new-page section at the top of a page does not leave a
     * blank page.
     */
    protected void pageBreak(ReportSection section) throws Exception {
        if(elementYPos <= pageHeaderHeight) {
            return;
        }
        elementXPos = 0;
        // Footers are drawn at the bottom with elementYPos at pageHeight, then the watermark.
        elementYPos = pageHeight;
        writePageSections(false);
        writeWaterMark();
        // add the contentbyte to the document and reset the contentbyte.

        if(!checkFitGroupOnPage) {
            // During a fit-group trial no page is emitted, but the counters below still advance so
            // the trial can count its breaks.
            addAllTemplates();
            // go to next page.
            document.newPage();
        }
        // page number increased.
        currentPageNumber++;
        pageCt++;
        pagebreaks++;
        // A section that resets numbering restarts currentPageNumber at 1 and records the physical
        // page where its group began.
        if(section != null && section.isResetPageNumber()) {
            // reset the page number.
            currentPageNumber = 1;
            savedStartPage = pageCt;
        }
        //reset the contentbyte for the current page.
        resetAllTemplates();
        elementXPos = 0;
        elementYPos = 0;
        writePageSections(true);
        // The new page gets its headers and backgrounds first, then any stacked
        // repeat-on-every-page headers.
        writeRepeatSection(section);
    }
    /**
     * This method is used for the page breaks of each section.
     */
    protected void pageBreak(float yheight, ReportSection section) throws Exception {
        // Breaks only when the space left is less than the height needed: with pageHeight 670 and
        // elementYPos 620, a 60-point section breaks and a 50-point one fits.
        if (pageHeight-elementYPos >= yheight) {
            return;
        }
        pageBreak(section);
    }
    /**
     @return returns the 3 element array
     index 0: current total wrap  [0..columnWrapCount]
     index 1: height of row before wrap on next page
     index 2: height of row in data before wrap on next page
     */
    protected float[] pageBreak(float yheight, float[] ht, int dataRow, int totalRow) throws Exception {
        // ht[0] is the current wrap column, ht[1] the y at which wrap columns on this page start,
        // ht[2] the lowest y reached in a filled column. A row that does not fit moves to the next
        // wrap column at ht[1]; once every column is used, a real page break follows and all three
        // restart at the top.
        if (pageHeight-elementYPos >= yheight) { // no more need for page-break
            return ht;
        }

        if (ht[0] >= columnWrapCount) { // go to new page
            pageBreak(null);
            ht[0] = 0;
            ht[1] = elementYPos;
            ht[2] = elementYPos; //default value if no wrap at all
            // The rows shown on the finished page are added so row numbering continues on the next
            // page.
            columnWrapInitialRow += columnWrapDisplayRow;
            columnWrapDisplayRow = 0;
            return ht;
        }
        //go to column wrap
        //keep track of the beginning row of data when wrapping first time
        ht[2] = elementYPos;
        elementYPos = ht[1];
        // On the first wrap of a page the rows in one column are counted. Example: 2 extra
        // columns, earlier pages holding 10 rows per column, and data row 40 not fitting give 40 -
        // 10*3 = 10.
        if (columnWrapDisplayRow == 0)
            columnWrapDisplayRow = dataRow-(columnWrapInitialRow*(columnWrapCount+1));
        ht[0]++;
        return ht;
    }

    /**
     * Repeat stacks are rebuilt for each table, so headers of an earlier table are never repeated.
     */
    protected void initRepeatSection() {
        sectionList = new java.util.Vector();
        tableList = new java.util.Vector();
    }

    protected void addRepeatSection(ReportSection section, ReportTable uiTable) {
        sectionList.addElement(section);
        tableList.addElement(uiTable);
    }

    protected void removeRepeatSection() {
        sectionList.removeElementAt(sectionList.size()-1);
        tableList.removeElementAt(tableList.size()-1);
    }

    /**
     * Redraws stacked headers, outermost first, at the top of a new page. It stops at the header
     * that caused the break, or at the header owning the subsection that caused it, because that
     * section is about to be written anyway. isWriteRepeatSection keeps a print-on-new-page header
     * from calling pageBreak again inside this page break.
     */
    protected void writeRepeatSection(ReportSection section) throws Exception {
        isWriteRepeatSection = true;
        if(sectionList != null) {
            for (int i=0; i<sectionList.size() ; i++) {
                ReportSection s = (ReportSection)sectionList.elementAt(i);
                if(s == section) {
                    isWriteRepeatSection = false;
                    return;
                }
                for(int j=0; j< s.getSectionCount(); j++) {
                    if(s.getSection(j) == section) {
                        isWriteRepeatSection = false;
                        return;
                    }
                }
                writeSection(s, (ReportTable)tableList.elementAt(i), true);
            }
        }
        isWriteRepeatSection = false;
    }

    /**
     * This method is used to write repeatOnEveryPage sections
     */

    protected float writeSection(ReportSection section, ReportTable table) throws Exception {
        // Always checks for a page break before writing; page footers use the three-argument form
        // with false.
        return writeSection(section, table, true);
    }

    /**
     * A section script may change the background colour, print-on-new-page, visibility and
     * reset-page-number values for this group; they are saved, the script is applied, the section
     * and its subsections are written, and the saved values are put back so the next group starts
     * from the design. The returned height covers the main section only.
     */
    protected float writeSection(ReportSection section, ReportTable table, boolean pageBreak) throws Exception, IOException, MalformedURLException {
        Color bgColor = null;
        boolean pno = false;
        boolean visible = false;
        boolean resetPageNo = false;
        if(section.getScriptObj() != null) {
            bgColor = section.getBgColor();
            pno = section.isPrintOnNewPage();
            visible = section.isVisible();
            resetPageNo = section.isResetPageNumber();
            section.getScriptObj().applyScript(table, currentPageNumber, currentSection, totalPageNumber, totalSections, report, section);
        }
        float usedHeight = writeSectionHelper(section, table, pageBreak);

        // Each subsection is written with the same page-break setting, inherits the repeat flag
        // and runs its own script.
        for(int i=0; i< section.getSectionCount(); i++){
            ReportSection s = section.getSection(i);
            s.setRepeatOnEveryPage(section.isRepeatOnEveryPage());
            writeSection(s, table, pageBreak);
        }
        if(section.getScriptObj() != null) {
            section.setBgColor(bgColor);
            section.setPrintOnNewPage(pno);
            section.setVisible(visible);
            section.setResetPageNumber(resetPageNo);
        }
        return usedHeight;
    }
    private boolean isFirstValue() {
        // True when every index in the group path is 0, that is the first group at every level.
        int treekeys[] = QbUtil.convertVectorToIntArray(treeStructure);
        for(int i=0; i< treekeys.length; i++) {
            if (treekeys[i] != 0) return false;
        }
        return true;
    }
    private boolean printOnNewPage(ReportSection section) {
        // Reset-page-number sections always start a new page, except when they also print on a new
        // page and skip the first value while in the first group. Other sections break only when
        // printing on a new page, and not for the first group if they skip the first value.
        if(section.isResetPageNumber()) {
            if(section.isPrintOnNewPage() && section.isSkipFirstValue() && isFirstValue())
                ;
            else
                return true;
        }
        else if(section.isPrintOnNewPage() && (!section.isSkipFirstValue() || !isFirstValue()))
            return true;
        return false;
    }
    /**
     * Write the main cells and graphics of the section object.
     */
    protected float writeSectionHelper(ReportSection section, ReportTable table, boolean pb) throws Exception, IOException, MalformedURLException {
        if(section != null && section.isVisible()){
            //check for reset page number.
            if(section.isResetPageNumber()) {
                resetPageNumber = true;
                // The group key is remembered so the group's page count is recorded only when this
                // group ends; the recording tables are created on first use.
                treeCopy = this.getTreeStringKey();
                if(sectionTotalPagesTable == null)
                    sectionTotalPagesTable = new Hashtable();
                if(sectionTotalPages == null)
                    sectionTotalPages = new java.util.Vector();
                if(sectionStartPage == null)
                    sectionStartPage = new java.util.Vector();
            }
            //check page breaks here.
            if(!isWriteRepeatSection && printOnNewPage(section))
                pageBreak(section);

            // A section with nothing drawable still takes its print-on-new-page break above but no
            // space.
            if(hasNoData(section)) return 0f ;
            ReportSection newSection = resizeSection(reportGraphics, section, table); // check the extra formatted cells etc.
            ReportCell cells[] = newSection.sortCell(1,true);
            float[] sectionOffsets = new float[cells.length];
            float startElementXPos=elementXPos;

            for(int ix=0; ix<cells.length; ix++){
                if( (cells[ix] instanceof ReportLine) || ( cells[ix] instanceof ReportGrid) )
                    sectionOffsets[ix]= (float)0;
                else {

                    float currentXOff= elementXPos;
                    sectionBreak(cells[ix].getXToPoints(), cells[ix].getWidthToPoints()) ;
                    sectionOffsets[ix]=elementXPos-currentXOff;
                }
            }
            //reset back to the original
            elementXPos = startElementXPos;
            //write page breaks
            if(pb) pageBreak(newSection.getHeightToPoints(), section);


            writeSectionBgColor(newSection);


            float neededHeight =elementYPos+newSection.getHeightToPoints();
            java.util.Vector sublist = new java.util.Vector();
            //write out the main cells of the section.

            int localColumnWrapCount = columnWrapCount;
            boolean localDoColumnWrap = doColumnWrap;
            //decide if we should skip repetitive column wrapping here
            if (section == report.getPageHeader() || section == report.getPageFooter()) {
                localColumnWrapCount = 0;
                doColumnWrap = false;
            }

            //use a local variable for the count
            for(int ctr=0; ctr<=localColumnWrapCount; ctr++) {
                float xoff = (float)ctr*columnWrapWidth;
                elementXPos = xoff;
                //write non-line elements that are not out of bounds, but skip
                //the others off page
                for(int j=0; j < cells.length; j++) {
                    if ( (cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportLine)
                         || ( cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportGrid ) )
                        continue;
                    if(skipCell(cells[j]))
                        continue;
                    elementXPos += sectionOffsets[j];
                    //if is report page header or page footer, then we should not print contents
                    //out of bounds.
                    if ((section == report.getPageHeader()) || (section == report.getPageFooter())) {
                        if ( cells[j].getXToPoints() + cells[j].getWidthToPoints() > pageWidth )
                            continue;
                    }

                    // Lookup-aware page numbers are used so reset groups print their own page
                    // numbers and totals.
                    ReportElement formattedCell = table.formatCell(cells[j], getCurrentPageNumber(), currentSection, getTotalPageNumber(), totalSections, report);
                    if (formattedCell instanceof SubReportObject || formattedCell instanceof ReportRTFObject) {
                        if (newSection.isRepeatOnEveryPage() || section == report.getPageHeader() || section == report.getPageFooter()) {
                            formattedCell.setResizeToFitContent(false);
                        }

                        if ((!checkTotalPageNumber && !checkFitGroupOnPage) || formattedCell.isResizeToFitContent() ) {
                            PDFSubReport subR = null;
                            if (formattedCell instanceof SubReportObject) {
                                subR = writeSubReport((SubReportObject)formattedCell, table);
                            } else if (formattedCell instanceof ReportRTFObject) {
                                subR = writeRTFObject((ReportRTFObject)formattedCell, table);
                            }

                            // Null means the object was hidden by its security level or failed to
                            // load; nothing is drawn for it.
                            if(subR == null)
                                continue;

                            if(subR != null && !subR.isFinished()) {
                                sublist.insertElementAt(subR, 0);
                            }
                            else {
                                //increment the pos based on the subreport.
                                if(subR.elementYPos > neededHeight && formattedCell.isResizeToFitContent())
                                    //neededHeight get bigger only when subreport's end Y is more than pre_ypos.
                                    neededHeight = subR.elementYPos;
                            }
                        }
                    } else if(checkTotalPageNumber || checkFitGroupOnPage)
                        continue;
                    else {
                        writeTableDataElement(formattedCell, table, newSection);
                    }
                }

                //write line and report grid elements
                elementXPos = xoff;
                for(int j=0; j < cells.length; j++) {
                    elementXPos += sectionOffsets[j];
                    if ( (cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportLine)
                         || ( cells[j] instanceof sellerio.reportdesigner.ReportElements.ReportGrid ) ) {
                        if(skipCell(cells[j]))
                            continue;
                        if ((section == report.getPageHeader()) || (section == report.getPageFooter())) {
                            if ( cells[j].getXToPoints() + cells[j].getWidthToPoints() > pageWidth )
                                continue;
                        }
                        writeTableDataElement(table.formatCell(cells[j], getCurrentPageNumber(),
                                                               currentSection, getTotalPageNumber(), totalSections, report),
                                              table, newSection);
                    }
                }
            }
            doColumnWrap = localDoColumnWrap;


            if (sublist.size()>0)
                elementYPos = writeRemainingSubReports(sublist, section);
            else {
                elementYPos = elementYPos+newSection.getHeightToPoints();
                if (neededHeight > elementYPos)
                    elementYPos = neededHeight;
            }

            elementXPos = (float)0;
            // The returned height is that of the resized section, even when a subreport pushed
            // elementYPos lower.
            return newSection.getHeightToPoints();
        }
        return 0f;
    }

    /**
     * Table uses to write the data inside the table.
     */


    protected void writeReportTable(ReportTable table) throws Exception {
        writeReportTable(table,0);
    }

    protected void writeReportTable(ReportTable table,int treeLevel) throws Exception {

        // Header first; a repeating header is then stacked so pageBreak can redraw it while this
        // table is written.
        writeSection(table.getHeader(), table);

        if(table.getHeader().isRepeatOnEveryPage())
            addRepeatSection(table.getHeader(), table);

        if(treeStructure == null)
            treeStructure = new java.util.Vector();
        //need to treat the breaks here.
        if(table instanceof ReportTreeTable) {
            // Grouped tables recurse per group: each subtable's index is pushed onto the group
            // path, an optional fit-group trial runs, and the subtable is written one level
            // deeper; plain tables write their rows.
            ReportTreeTable temp = (ReportTreeTable)table;
            for(int i=0, size = (temp.countSubTable()); i<size; i++) {
                treeStructure.addElement(new Integer(i));
                // indexArray, when present, gives the subtable to write at position i.
                int tempIndex = (temp.indexArray == null)? i:temp.indexArray[i];
                // A fit-group trial runs only outside another trial, when the report has a break
                // column for this level, and either that column does not skip the first value or
                // this is not the first group.
                if(!checkFitGroupOnPage && report.breakColIndex != null && report.breakColIndex.length > treeLevel &&
                   ((!report.colInfo[report.breakColIndex[treeLevel]].skipFirstValueForFitGroup()) || i> 0)) {
                    if(report.colInfo[report.breakColIndex[treeLevel]].isFitGroupOnPage()) {
                        // Trial: the group is laid out with drawing off while page breaks are
                        // counted, then position and group path are restored; exceptions in the
                        // trial are ignored. If the group broke a page, the counters roll back by
                        // that many breaks and one real break follows, so the group starts on a
                        // new page. Example: a group needing two breaks from mid-page rolls back
                        // two and takes one.
                        pagebreaks = 0;
                        float stepEle= elementXPos;
                        float stepY  = elementYPos;
                        java.util.Vector savedTree = (java.util.Vector)treeStructure.clone();
                        checkFitGroupOnPage = true;
                        try {
                            writeReportTable(temp.getSubTable(tempIndex),(treeLevel+1));
                        }catch(Exception e) {

                        }
                        checkFitGroupOnPage = false;
                        treeStructure = savedTree;
                        // return back to the same position.
                        elementXPos = stepEle;
                        elementYPos = stepY;
                        // check pagebreaks
                        if(pagebreaks > 0) {
                            // return to the same page
                            currentPageNumber = currentPageNumber - pagebreaks;
                            pageCt = pageCt - pagebreaks;
                            pageBreak(null);
                        }
                    }
                }
                // The real write of the group, after any trial.
                writeReportTable(temp.getSubTable(tempIndex),(treeLevel+1));
            }
        } else {
            writeCells(table);
        }
        writeSection(table.getFooter(), table);
        // An entry is tried both before and after the group's index is popped, so the key of the
        // ending group and that of its parent are each compared with the group that reset
        // numbering.
        addSectionTotalPagesTableEntry();
        if(treeStructure.size() > 1)
            treeStructure.removeElementAt(treeStructure.size()-1);
        else
            treeStructure.removeAllElements();
        addSectionTotalPagesTableEntry();
        // The header is popped under the same repeat check that pushed it.
        if(table.getHeader().isRepeatOnEveryPage())
            removeRepeatSection();
    }
    protected void addSectionTotalPagesTableEntry() {
        // Records the page count when the current group key equals the one that reset numbering,
        // and only during the first pass. If that key was recorded before, the last pair in each
        // vector is dropped before appending, so two calls for the same group leave one pair.
        if(sectionTotalPagesTable != null && getTreeStringKey() != null && treeCopy.equals(getTreeStringKey()) && populateTable) {
            if(sectionTotalPagesTable.containsKey(getTreeStringKey())){
                sectionTotalPages.removeElementAt(sectionTotalPages.size()-1);
                sectionStartPage.removeElementAt(sectionStartPage.size()-1);
            }
            sectionTotalPagesTable.put(getTreeStringKey(), new Integer(currentPageNumber));
            sectionTotalPages.addElement(new Integer(currentPageNumber));
            sectionStartPage.addElement(new Integer(savedStartPage));
        }
    }
    /**
     * This method uses to write the individual cells, lines and images apart from subreports.
     */
    protected void writeCells(ReportTable table) throws Exception {
        // Writes every data row of a non-grouped table: per-row resizing, page and wrap breaks,
        // floating elements once per page, the master section once, then columns, row elements,
        // lines and grids. Script changes to colour, print-on-new-page and visibility are undone
        // at the end.
        Color bgColor = null;
        boolean pno = false;
        boolean visible = false;
        if(table.getScriptObj() != null) {
            bgColor = table.getBgColor();
            pno = table.isPrintOnNewPage();
            visible = table.isVisible();
            table.getScriptObj().applyScript(table, currentPageNumber, currentSection, totalPageNumber, totalSections, report, table);
        }

        // A table hidden by its script is skipped after its saved values are restored.
        if(!table.isVisible()) {
            if(table.getScriptObj() != null) {
                table.setBgColor(bgColor);
                table.setPrintOnNewPage(pno);
                table.setVisible(visible);
            }
            return;
        }
        int rowcount = table.getRowCount();
        table.getSortedImages();
        table.getSortedSubReports();
        table.getSortedRTFObjects();
        java.util.Vector subVector = new java.util.Vector();
        // creates a background template for each section template.
        background_templates = new PdfTemplate[templates.length];
        // Each section template gets a background template stamped first, so row background fills
        // drawn into it stay under cells drawn later.
        for(int i=0; i < templates.length; i++) {
            background_templates[i] = (templates[0].createTemplate(document.getPageSize().width(), document.getPageSize().height()));
            templates[i].addTemplate(background_templates[i], 0, 0);
        }
        ReportElement[] xSortedVisibleElements = table.getXSortedVisibleElements();
        float[] sectionOffsets = new float[xSortedVisibleElements.length];

        // Offsets are computed as deltas in x order exactly as for sections; the row loops add
        // them up in the same order.
        for(int ix=0; ix<xSortedVisibleElements.length; ix++){
            if( (xSortedVisibleElements[ix] instanceof ReportLine) || ( xSortedVisibleElements[ix] instanceof ReportGrid) )
                sectionOffsets[ix]= (float)0;
            else {
                float currentXOff= elementXPos;
                sectionBreak(xSortedVisibleElements[ix].getXToPoints(), xSortedVisibleElements[ix].getWidthToPoints()) ;
                sectionOffsets[ix]=elementXPos-currentXOff;
            }
        }
        java.util.Vector floatingCells = new java.util.Vector();
        java.util.Vector floatingCellsYs = new java.util.Vector();
        // Images other than lines and grids, subreports and rich text objects are floating
        // elements drawn once per page rather than per row; their y offsets within the table are
        // kept in a parallel vector, both in reverse x order.
        for(int i=0; i< xSortedVisibleElements.length; i++) {
            if(xSortedVisibleElements[i] instanceof ReportImage && !(xSortedVisibleElements[i] instanceof ReportLine) &&
               !(xSortedVisibleElements[i] instanceof ReportGrid)) {
                floatingCells.insertElementAt(xSortedVisibleElements[i], 0);
                floatingCellsYs.insertElementAt(new Float(xSortedVisibleElements[i].getYToPoints()), 0);
            }
            else if(xSortedVisibleElements[i] instanceof SubReportObject) {
                floatingCells.insertElementAt(xSortedVisibleElements[i], 0);
                floatingCellsYs.insertElementAt(new Float(xSortedVisibleElements[i].getYToPoints()), 0);
            }
            else if(xSortedVisibleElements[i] instanceof ReportRTFObject) {
                floatingCells.insertElementAt(xSortedVisibleElements[i], 0);
                floatingCellsYs.insertElementAt(new Float(xSortedVisibleElements[i].getYToPoints()), 0);
            }
        }
        // Lowest y reached by floating elements or the master section, so the table never ends
        // above them.
        float oneTimeMaxY = (float)0.0; // used to keep track of the maximum Y for the one time elements which will be used to set the next writing area.
        ReportSection rs = table.getMasterSection();
        // Wrap state at the start: column 0, wrap columns beginning at the current y, and the
        // current y as the lowest point so far.
        float[] ht = {0, elementYPos, elementYPos}; //value of current column wrap, and maximum value for next wrap
        resetColumnWrapTableUI();
        ReportTable origTable = table;
        // Formatted rows of this table, looked up per row by resizeTable.
        rows = origTable.getFormattedRows();
        for(int i=0; i<rowcount; i++){
            //write the master section if it exists.
            int pos = i;
            // indexArray maps the printed position to the data row.
            if(table.indexArray != null) {
                pos = table.indexArray[i];
            }
            elementXPos = (float)0;
            // Each row uses a possibly resized copy, while origTable keeps the design for the next
            // row.
            table = resizeTable(reportGraphics, origTable, pos);
            ReportImage sortedImages1[] = table.getSortedImages();
            // A row is processed when it has formatted row elements or visible elements; the first
            // row is also processed when floating elements or a master section exist, so those are
            // placed even for a table without visible columns.
            if(rowElements != null || table.hasVisibleElements() || (i<=0 && (floatingCells.size()!=0 || !hasNoData(rs)))) {
                ReportColumn[] sortedVisibleColumns = table.getSortedVisibleColumns();
                float neededHeight = table.getHeightToPoints();
                // On the first row the master section is resized, and its bottom counts towards
                // the height that must fit.
                if(!hasNoData(rs) && i == 0) {
                    rs = resizeSection(reportGraphics, rs, table);
                    neededHeight= (rs.getHeightToPoints() + rs.getYToPoints()) > neededHeight? (rs.getHeightToPoints() + rs.getYToPoints()) : neededHeight;
                }
                //write page breaks here.
                int oldPageNumber = currentPageNumber;
                // A print-on-new-page table breaks before every row except the first; otherwise
                // the column-wrap-aware fit check decides.
                if(table.isPrintOnNewPage() && i != 0) pageBreak(null);
                else ht = pageBreak(neededHeight, ht, pos, rowcount);
                // Floating elements are placed at the first row and after every page break, so
                // background images come before the row content on each page.
                if(currentPageNumber > oldPageNumber || i == 0)	{
                    //handle the one time elements here so that background images are drawn first.
                    oneTimeMaxY = writeVisibleOneTimeElements(floatingCells, floatingCellsYs, subVector, table, xSortedVisibleElements, sectionOffsets);
                }

                if(!hasNoData(rs) && i == 0){

                    this.elementXPos = (float)0;
                    // The master section is aligned to a section boundary like any element and
                    // drawn once, at the first row.
                    sectionBreak(rs.getXToPoints(), rs.getWidthToPoints());
                    writeMasterSection(rs, table);

                    if(oneTimeMaxY < elementYPos + rs.getYPos() + rs.getHeightToPoints())
                        oneTimeMaxY = elementYPos + rs.getYPos() + rs.getHeightToPoints();
                }
                // The row starts at its wrap column: with 200-point columns, column 1 starts at x
                // 200.
                float xoff = ht[0]*columnWrapWidth;
                elementXPos = xoff;

                //draw the background color if exists for the row
                if (elementXPos == 0) {
                    // The full-width row background is drawn only in the first wrap column, where
                    // elementXPos is 0, so it does not paint over columns already filled.
                    writeSectionBgColor(table);
                }

                // Nothing is drawn in the counting pass or a fit-group trial, but elementYPos
                // still moves below so pagination matches the real pass.
                if(!checkTotalPageNumber && !checkFitGroupOnPage) {
                    // write the columns first, then the lines and grids.
                    for(int j=0; j<xSortedVisibleElements.length ; j++) {
                        elementXPos += sectionOffsets[j];
                        if ( xSortedVisibleElements[j] instanceof ReportColumn){
                            ReportColumn rc = (ReportColumn)xSortedVisibleElements[j];
                            // The x-sorted element is swapped for the resized column with the same
                            // ID so row-specific heights apply.
                            for(int iy=0; iy< sortedVisibleColumns.length; iy++){
                                if(rc.getID().equals(sortedVisibleColumns[iy].getID())){
                                    rc = sortedVisibleColumns[iy];
                                    break;
                                }
                            }

                            if(skipCell(rc))
                                continue;
                            // The row number passed for formatting subtracts rows shown in earlier
                            // wrap columns. Example: 10 rows per column, third column (ht[0] 2),
                            // first page, row 25 gives 25 - 20 - 0 = 5.
                            writeTableDataElement(table.formatCell(rc, pos, i-(columnWrapDisplayRow)*(int)ht[0]-columnWrapCount*columnWrapInitialRow,report), table, table, i);
                        }
                    }
                    //draw row elements
                    if(rowElements != null) {
                        for(int iex=0; iex<rowElements.size(); iex++) {
                            writeTableDataElement((ReportCell)rowElements.elementAt(iex), table, table, i);
                        }
                    }
                    elementXPos = xoff;
                    // now write the lines and grids
                    for(int j=0; j<xSortedVisibleElements.length ; j++) {
                        elementXPos += sectionOffsets[j];
                        // Only lines and grids are drawn per row here; other images were placed as
                        // floating elements.
                        if ( xSortedVisibleElements[j] instanceof ReportImage){
                            ReportImage rc = (ReportImage)xSortedVisibleElements[j];
                            for(int iy=0; iy< sortedImages1.length; iy++){
                                if(rc.getID().equals(sortedImages1[iy].getID())){
                                    rc = sortedImages1[iy];
                                    break;
                                }
                            }
                            if(skipCell(rc))
                                continue;

                            if ((rc instanceof sellerio.reportdesigner.ReportElements.ReportLine)
                                || ( rc instanceof sellerio.reportdesigner.ReportElements.ReportGrid ))
                                writeTableDataElement(rc, table, table, i);
                        }
                    }
                }
                // The position moves down one row height only for rows that drew something.
                if( table.hasVisibleElements() || rowElements != null )
                    elementYPos += table.getHeightToPoints();
            }
        } // end of for loop
        // Clearing the background templates sends later section fills to the templates directly
        // and stops resetAllTemplates from making new ones.
        background_templates = null;
        // Unfinished subreports and floating elements that did not fit continue on following
        // pages; otherwise the table ends at the lowest of the last row, floating elements, master
        // section and any filled wrap column.
        if(subVector.size() > 0)
            elementYPos = writeRemainingSubReports(subVector, floatingCells, floatingCellsYs, null, table, xSortedVisibleElements, sectionOffsets);
        else {
            if(elementYPos < oneTimeMaxY)
                elementYPos = oneTimeMaxY;
            if(elementYPos < ht[2]) //handle overshoot with column wraps
                elementYPos = ht[2];
        }

        elementXPos = (float)0;
        if(table.getScriptObj() != null) {
            table.setBgColor(bgColor);
            table.setPrintOnNewPage(pno);
            table.setVisible(visible);
        }
    }

    /**
     * Takes an element's x and width. Outside page sections it sets currentSection from x: x 700
     * on a 612-point page gives section 2. If the element would cross a section boundary,
     * elementXPos moves so it starts at that boundary: x 580 with width 60 moves right by 32 to
     * start at 612. An element starting exactly on a boundary is not moved.
     */
    protected void sectionBreak(float xoffset, float w) {
        if(!this.inPageSection)
            currentSection = (int)(xoffset/pageWidth) + 1; // 1 based
        if(Math.ceil( (xoffset + elementXPos+w)/pageWidth) != Math.ceil((xoffset + elementXPos)/pageWidth)) {
            if ( (xoffset + elementXPos ) % pageWidth != 0 ) {
                //move the element to the start of the next section
                elementXPos = elementXPos + pageWidth - (xoffset + elementXPos) % pageWidth;
            }
        }
    }

    protected boolean skipCell (ReportElement re) {
        // ColumnWrap markers are never drawn. While wrapping, an element ending past the wrap
        // width is skipped since it would run into the next column: x 150 with width 80 on
        // 200-point columns is skipped.
        if (re instanceof ColumnWrap)
            return true;
        if (!doColumnWrap)
            return false;
        if (re.getXToPoints() + re.getWidthToPoints() > columnWrapWidth) {
            return true;
        }
        return false;
    }


    /**
     * used to draw a bounding rectangle with the given border width and style.
     * Each side gets only one settings
     */
    protected void writeBorder(float x, float y, float w, float h, float bw, Color borderColor, String borderStyle) throws Exception{

        // The border is centred on the cell edge by reaching half the border width outward on
        // every side, with the bottom and right pulled in by one pixel. A double border adds a
        // second rectangle 2.5 border widths outside.
        float lw = bw*0.5f;
        writeRectangle(getContentByteIndex(x), x-lw, y-h-lw +pixelToPoints(1), x+w+lw -pixelToPoints(1), y+lw,
                       bw, borderColor, 15);

        if(borderStyle.equals("double")){
            writeRectangle(getContentByteIndex(x), x-5*lw, y-h-5*lw, x+w+5*lw, y+5*lw, bw, borderColor,
                           15);
        }
    }

    /**
     * Coordinates here run across all sections; getAbsoluteX later wraps them into one section.
     */
    protected float getX(ReportElement cell) {

        return cell.getXToPoints() + elementXPos;
    }

    /**
     * Turns the top-down layout into a y measured up from the bottom of the body area. Example:
     * pageHeight 670, elementYPos 100 and cell y 20 give 550, the cell's top edge.
     */
    protected float getY(ReportElement cell) {
        return pageHeight - elementYPos - cell.getYToPoints();
    }

    /**
     * Positions x relative to a chosen template: x 700 on template 1 with pageWidth 612 and a
     * 36-point left margin gives 124. An index outside the templates falls back to the modulo
     * form.
     */
    protected float getAbsoluteX(float cellX, int contentByteIndex) {
        //position according to template instead of section
        if ( contentByteIndex >= 0 && contentByteIndex < templates.length )
            return cellX - (pageWidth*contentByteIndex) + leftMargin;
        else
            return getAbsoluteX(cellX);
    }

    /**
     * Wraps x into its own section: 700 on a 612-point page gives 88, then the left margin is
     * added.
     */
    protected float getAbsoluteX(float x) {
        return (x)%pageWidth + leftMargin;
    }

    /**
     * Lifts a body y above the page footer and the bottom margin.
     */
    protected float getAbsoluteY(float y) {
        return (y) + pageFooterHeight + bottomMargin;
    }

    protected int getContentByteIndex(float cellX) {
        // Picks the template for an x; the 0.001 tolerance puts 611.9995 on a 612-point page into
        // section 1 despite rounding. Indexes outside the templates map to 0.
        int index = (int)Math.floor( (cellX+.001)/pageWidth);
        if ( index > 0 && index < templates.length )
            return index;
        return 0;
    }

    /**
     * Hook that accepts every element here; the element's own visibility is checked next to it by
     * the caller.
     */
    protected boolean isVisible(ReportElement cell) {
        return true;
    }

    protected void writeTableDataElement(ReportElement cell, ReportTable t, ReportTableElement cs) throws Exception, IOException, MalformedURLException {
        writeTableDataElement(cell, t, cs, 0);
    }
    /**
     * Dispatches one formatted element to its writer: charts, lines, grids and other images each
     * have their own, and everything else is text or a barcode. Nothing is drawn in the counting
     * pass or a fit-group trial, and only sections pass their cells to a chart.
     */
    protected void writeTableDataElement(ReportElement cell, ReportTable table, ReportTableElement container, int row) throws Exception, IOException, MalformedURLException {

        if(checkTotalPageNumber || checkFitGroupOnPage) return;

        if(isVisible(cell) && cell.isVisible()){
            Color backgroundColor = container.getBgColor();

            if(cell instanceof ReportChartObject) {
                ReportCell[] rcells = null;
                if(container instanceof ReportSection)
                    rcells = ((ReportSection)container).getData();
                writeReportChart((ReportChartObject)cell, table, rcells);
            }
            else if( cell instanceof ReportLine)
                writeReportLine((ReportLine)cell, container);
            else if(cell instanceof ReportGrid)
                writeReportGrid((ReportGrid)cell, container);
            else if(cell instanceof ReportImage && !(cell instanceof ReportLine) && !(cell instanceof ReportGrid))
                writeReportImage((ReportImage)cell, backgroundColor);
            else{
                writeText(cell, table, row);
            }
        }
    }

    /**
     * The chart is drawn into an RGB image at the cell's pixel size, JPEG-encoded at quality 99
     * and scaled to the cell's size in points.
     */
    private void writeReportChart(ReportChartObject cell, ReportTable table, ReportCell[] rcells) throws Exception, IOException {
        int w = QbUtil.toPixel(cell.getWidth());
        int h = QbUtil.toPixel(cell.getHeight());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedImage bi = new BufferedImage(w,h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();

        ChartObject.draw(g2, report, table, rcells, cell, w, h);
        g2.dispose();
        JPEGEncoder.encode(bi, bos, 99);

        Jpeg jpeg = new Jpeg(bos.toByteArray());
        // Images are positioned by their bottom-left corner, hence the height taken off the top y.
        jpeg.setAbsolutePosition(getAbsoluteX(getX(cell)), getAbsoluteY(getY(cell))- cell.getHeightToPoints());
        jpeg.scaleAbsolute(cell.getWidthToPoints(), cell.getHeightToPoints()) ;

        templates[getContentByteIndex(getX(cell))].addImage(jpeg);

        if(cell.getBorder()!=0)
            writeBorder(getX(cell), getY(cell), cell.getWidthToPoints(), cell.getHeightToPoints(), pixelToPoints(cell.getBorder()), cell.getBorderColor(), getBorderStyle(cell));
        //create a link if necessary.
        insertLink(templates[getContentByteIndex(getX(cell))], cell);

    }
    // Insert ReportImage for current Section of page of PDF.
    private void writeReportImage(ReportImage cell, Color backgroundColor) {
        // A failing border is ignored so the image is still drawn.
        try {
            if(cell.getBorder()!=0)
                writeBorder(getX(cell), getY(cell), cell.getWidthToPoints(), cell.getHeightToPoints(), pixelToPoints(cell.getBorder()), cell.getBorderColor(), getBorderStyle(cell));
        } catch(Exception e) {}
        writeReportImageHelper(cell, backgroundColor, templates[getContentByteIndex(getX(cell))],
                               getAbsoluteX(getX(cell)), getAbsoluteY(getY(cell)) - cell.getHeightToPoints(),
                               cell.getWidthToPoints(), cell.getHeightToPoints());
    }
    /**
     * Loads the image from its bytes, a database path, a URL or a file and places it at the given
     * absolute position and size on cb. Non-database images are loaded by the PDF library from the
     * path directly, and the bytes read as well serve only the fallback below. Any failure is
     * printed and the image skipped, but a link is still added.
     */
    private void writeReportImageHelper(ReportImage cell,
                                        Color backgroundColor,
                                        PdfContentByte cb, float absX, float absY, float width, float height) {
        try{
            byte imageArray[] = null;
            Image pdfImage = null;
            // White is used when the container has no background colour; it is passed along with
            // each AWT image the PDF library converts.
            if(backgroundColor == null)
                backgroundColor = Color.white;
            //Process the bytes if they exist.
            if(cell.getBytes() == null){
                String filePath=null;
                //file exists but byte are not created yet.
                if(cell.isDBImage())
                    filePath=cell.getRelativePath();
                else {
                    // file: URLs are reduced to their path so the file is opened locally.
                    if(cell.getImageURL().toString().startsWith("file:"))
                        filePath=cell.getImageURL().getFile();
                    else
                        filePath=cell.getImageURL().toString();
                }
                if(!cell.isDBImage())
                    pdfImage = Image.getInstance(filePath);
                DataInputStream dint = (new ReadDataFile()).getInputStream(filePath);
                Vector values = new Vector();
                boolean endReach = true;
                // The stream is read one byte at a time until EOF into a Vector, then copied into
                // an array.
                while(endReach){
                    try{
                        values.addElement(new Byte(dint.readByte()));
                    }catch(EOFException eof){
                        endReach = false;
                    }
                }
                imageArray = new byte[values.size()];
                for(int i=0; i < values.size(); i++)
                    imageArray[i] = ((Byte)values.elementAt(i)).byteValue();
                dint.close();
                if(pdfImage == null){
                    pdfImage = Image.getInstance(Toolkit.getDefaultToolkit().createImage(imageArray), backgroundColor);
                }
            }else{
                imageArray = cell.getBytes();
                pdfImage = Image.getInstance(Toolkit.getDefaultToolkit().createImage(imageArray), backgroundColor);

            }

            pdfImage.setAbsolutePosition(absX, absY);
            pdfImage.scaleAbsolute(width, height);

            // If the library image is rejected when added, it is rebuilt from the raw bytes
            // through AWT and added again.
            try{
                cb.addImage(pdfImage);
            }catch(DocumentException de) {
                Image tempImage = null;
                if(imageArray != null)
                    tempImage = Image.getInstance(Toolkit.getDefaultToolkit().createImage(imageArray), backgroundColor);
                if(tempImage != null){
                    tempImage.setAbsolutePosition(absX, absY);
                    tempImage.scaleAbsolute(width, height);
                    cb.addImage(tempImage);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        insertLink(cb, cell);
    }
    /**
     * Used to create a clickable link if the cell has a link.
     */
    protected void insertLink(PdfContentByte cb, ReportElement cell){
        // This overload passes no table and row 0.
        insertLink(cb, cell, null, 0);
    }
    /**
     * Used to create a clickable link if the cell has a link.
     * New overloaded method received reportTable and data row to append drilldown data params to url
     */
    protected void insertLink(PdfContentByte cb, ReportElement cell, ReportTable table, int row){
        // Two kinds of link: a drill-down link to the drill-down servlet carrying the row's mapped
        // column values, or the cell's own link text. Any failure in the drill-down branch, such
        // as no matching child node or missing data, leaves the cell without a link and does not
        // fall back to the plain link.
        if(cell.getDrillDownName() != null ) {
            try {
                DrillDownNode ddNode = null;
                DrillDownNode currentNode = this.report.currentNode;

                for(int i=0; i<currentNode.getChildCount(); i++) {
                    if(cell.getDrillDownName().equals(currentNode.getChildAt(i).getName())) {
                        ddNode = currentNode.getChildAt(i);
                        // Setting i to the count leaves the loop at the first matching child.
                        i=currentNode.getChildCount(); // force to leave for loop
                    }
                }

                int[] mapIndex = ddNode.getColumnMapping();
                // use inner-most data
                ReportTable innerTable = table;
                // Drill-down values come from the innermost table, reached by following subtable 0
                // down a grouped table.
                while (innerTable instanceof ReportTreeTable)
                    innerTable = ((ReportTreeTable)innerTable).getSubTable(0);
                String originalUrl = "";
                for(int j=0; j<mapIndex.length; j++) {
                    Object data = innerTable.getColumn(mapIndex[j]).getDrillDownData(row);
                    if(data == null)
                        throw(new Exception("No data available for drill-down."));
                    // Each mapped column adds an encoded parameter: two columns give
                    // "&PARAM0=...&PARAM1=...".
                    originalUrl = originalUrl + "&PARAM"+j+"=" + URLEncoder.encode(DataType.write(data));
                }
                // The directory is normalised to forward slashes with a leading and trailing
                // slash, so "servlet\dd" becomes "/servlet/dd/"; with none set, "/servlet/" is
                // used.
                String servletDirectory = report.getServletDirectory();
                if( servletDirectory != null){
                    // replace all back slashes with forward slashes
                    servletDirectory = servletDirectory.replace('\\', '/');
                    if(!servletDirectory.startsWith("/"))
                        servletDirectory = "/" + servletDirectory;
                    if(!servletDirectory.endsWith("/"))
                        servletDirectory = servletDirectory + "/";
                } else
                    servletDirectory = "/servlet/";

                String dynamicReportServletName = "DrillDownReportServlet";
                if(report.isForDeploy())
                    dynamicReportServletName += "Deployed?";
                else
                    dynamicReportServletName += "?";

                String key = "http://"+report.serverName+":"+ report.servletRunnerPort+ servletDirectory + dynamicReportServletName;
                // Once byte arrays have been uploaded the node's file name is sent as KEY,
                // otherwise as FILENAME.
                if(!ddBytesSentToServlet) {
                    String encodedFileName = URLEncoder.encode(ddNode.getFileName());
                    key = key + "FILENAME=" + encodedFileName;
                   } else {
                    String encodedKey = URLEncoder.encode(ddNode.getFileName());
                    key = key + "KEY=" + encodedKey;
                   }

                key = key + "&FORMAT="+2 + originalUrl;

                PdfAction ac = new PdfAction(key);
                float elementX=getX(cell);
                float elementY=getY(cell)- cell.getHeightToPoints();
                float elementX2=getX(cell) + cell.getWidthToPoints();
                float elementY2=getY(cell);
                // The clickable area is the cell's rectangle in absolute coordinates, from its
                // bottom-left to its top-right corner.
                cb.setAction(ac, getAbsoluteX(elementX), getAbsoluteY(elementY), getAbsoluteX(elementX)+Math.abs(elementX2-elementX), getAbsoluteY(elementY2));
            } catch(Exception e) {
            }
            return;
        }


        // Plain links use the trimmed link text; an empty one adds nothing and one the library
        // rejects is ignored.
        String ln = cell.getLink().trim();
        if(ln.equals("") )
            return;
        try{
            PdfAction ac = new PdfAction(ln);
            float elementX=getX(cell);
            float elementY=getY(cell)- cell.getHeightToPoints();
            float elementX2=getX(cell) + cell.getWidthToPoints();
            float elementY2=getY(cell);
            cb.setAction(ac, getAbsoluteX(elementX), getAbsoluteY(elementY), getAbsoluteX(elementX)+Math.abs(elementX2-elementX), getAbsoluteY(elementY2));
        }catch(Exception e){
        }
    }
    /**
     * Used to create a PdfDestination if the referenceCell has a bookmark.
     */
    protected void insertDestination(PdfContentByte cb, ReportElement referenceCell){
        // Places a named destination at the cell's top-left and adds an outline entry under a
        // shared root outline named "Bookmarks", created on the first bookmark.
        if(referenceCell.getBookmark()!= null){
            float elementX=getX(referenceCell);
            float elementY=getY(referenceCell)-referenceCell.getHeightToPoints();
            float elementX2=getX(referenceCell)+ referenceCell.getWidthToPoints();
            float elementY2=getY(referenceCell);
            PdfDestination destRef=new PdfDestination(0,getAbsoluteX(elementX),getAbsoluteY(elementY2),0);
            cb.localDestination(referenceCell.getBookmark(),destRef);
            if (rootOutline == null){
                PdfDestination destca=new PdfDestination(0,report.getPageWidthToPoints(),report.getPageHeightToPoints(),0);
                rootOutline=new PdfOutline(templates[0].getRootOutline(),destca,"Bookmarks");
            }
            PdfOutline firstBookmark=new PdfOutline(rootOutline,destRef,referenceCell.getBookmark());
            cb.addOutline(firstBookmark);
        }

    }
    protected void insertGoToAction(PdfContentByte cb, ReportElement referenceCell){
        // A link such as "#Sales" becomes a jump to the named destination "Sales" made by
        // insertDestination; "#" alone does nothing.
        if (referenceCell.getLink()!=null && referenceCell.getLink().startsWith("#") && referenceCell.getLink().length()>1){
            float elementX=getX(referenceCell);
            float elementY=getY(referenceCell)-referenceCell.getHeightToPoints();
            float elementX2=getX(referenceCell)+ referenceCell.getWidthToPoints();
            float elementY2=getY(referenceCell);
            cb.localGoto(referenceCell.getLink().substring(1),getAbsoluteX(elementX), getAbsoluteY(elementY), getAbsoluteX(elementX)+Math.abs(elementX2-elementX), getAbsoluteY(elementY2));
        }
    }
    /**
     * Used to write the ReportLine of the cell on the graphics context.
     */
    private void writeReportLine(ReportLine cell, ReportTableElement container) throws Exception {
        if(cell instanceof ColumnWrap) return; //not printed to pdf
        // Line thickness is the cell's size across the line minus 0.02 inch, in points; s1, half
        // of it, centres the stroke on the line's position, so horizontal lines sit at y - s1 and
        // vertical ones at x + s1.
        float w1 = cell.getWidthToPoints();
        float h1 = cell.getHeightToPoints();
        float s1 = (float)0.0;
        if(cell.isVertical()){
            w1 = toPoints(cell.getWidth()-0.02); // 0.02 for expansion factor for border
            s1 = w1*0.5f;
        }
        else {
            h1 = toPoints(cell.getHeight()-0.02); // 0.02 for expansion factor for border
            s1 = h1*0.5f;
        }
        float x = getX(cell);
        float y = getY(cell);
        int cbIndex = getContentByteIndex(x);
        if(!cell.isVertical()){   // horizontal line
            // A double line adds a second stroke four half-thicknesses, that is two thicknesses,
            // further down.
            if(getBorderStyle(cell).equals("double")){
                writeRectangle(cbIndex, x, y-s1, x+ w1, y-s1,
                               h1, cell.getBgColor(), 2);
                writeRectangle(cbIndex, x, y-5*s1, x+w1, y-5*s1, h1, cell.getBgColor(),
                               2);
            }
            else if(getBorderStyle(cell).equals("solid")){
                writeRectangle(cbIndex, x, y-s1, x+ w1, y-s1, h1, cell.getBgColor(), 2);
            }
            else{
                // Dashes of dashInterval points start every 3 * dashInterval and stop before the
                // end: a 20-point line with interval 2 gets dashes at 0, 6 and 12.
                float i = x;
                while(i < x+w1-dashInterval){
                    writeRectangle(cbIndex, i, y-s1, i+ dashInterval, y-s1, h1, cell.getBgColor(), 2);
                    i = i + 3f * dashInterval;
                }
            }
        }else{
            // A negative height means the line runs to the bottom of its container: from its own y
            // for the head node, the container's full height for the others.
            if(cell.getHeight() < 0.0) {
                if(cell.getHeadNode() == cell) {
                    h1 = toPoints(container.getHeight() - cell.getY());
                } else {
                    h1 = container.getHeightToPoints();
                }
            }
            if(getBorderStyle(cell).equals("double")){
                writeRectangle(cbIndex, x+s1, y-h1, x+s1, y, w1, cell.getBgColor(), 4);
                writeRectangle(cbIndex, x+5*s1, y-h1, x+5*s1, y,w1, cell.getBgColor(), 4);
            }
            else if(getBorderStyle(cell).equals("solid")){
                writeRectangle(cbIndex, x+s1, y-h1, x+s1, y, w1, cell.getBgColor(), 4);
            }
            else{
                float i = y;
                while(i > y-h1+dashInterval){
                    writeRectangle(cbIndex, x+s1, i-dashInterval, x+s1, i, w1, cell.getBgColor(), 4);
                    i =i - 3f*dashInterval;
                }
            }
        }
    }

    /**
     * Draws a grid cell: optional fill, then solid, double or dashed edges; a negative height
     * reaches the container bottom as for lines.
     */
    private void writeReportGrid(ReportGrid cell, ReportTableElement container) throws Exception {
        float cellX = getX(cell);
        float cellY = getY(cell);
        float bw = pixelToPoints(cell.getBorder());
        float w = cell.getWidthToPoints();
        float h = cell.getHeightToPoints();
        int cbIndex = getContentByteIndex(cellX);

        if(cell.getHeight() < 0.0) {
            if(cell.getHeadNode() == cell) {
                h = toPoints(container.getHeight() - cell.getY());
            } else {
                h = container.getHeightToPoints();
            }
        }
        if(cell.getBgColor() != null){
            writeFilledRectangle(cellX, cellY, cellX+w, cellY-h, cell.getBgColor());
        }
        // Solid and double grids use writeGrid, double adding an outer ring 2.5 border widths out.
        if(!getBorderStyle(cell).equals("dashed") ){
            writeGrid(cellX, cellY, w, h, bw, cell, 0.5f);

            if(getBorderStyle(cell).equals("double")){
                writeGrid(cellX, cellY, w, h, bw, cell, 2.5f);
            }
        }
        else{
            float s1 = bw*0.5f;
            // Dashed: the top edge only for a cell with no previous cell and the bottom only for
            // one with no next, so chained cells share edges; left and right edges are always
            // drawn. Each run ends with one shorter dash to reach the corner.
            if(cell.previous() == null){
                float i = cellX - bw;
                while(i < cellX + w +bw-dashInterval){
                    writeRectangle(cbIndex, i, cellY+s1, i+ dashInterval, cellY+s1, bw, cell.getBorderColor(), 2);
                    i = i + 3f * dashInterval;
                }
                if(i < cellX + w + bw){
                    writeRectangle(cbIndex, i, cellY+s1, cellX+w +bw, cellY+s1, bw, cell.getBorderColor(), 2);
                }
            }
            if(cell.next() == null){
                float i = cellX - bw;
                while(i < cellX + w +bw -dashInterval){
                    writeRectangle(cbIndex, i, cellY-h-s1, i+ dashInterval, cellY-h-s1, bw, cell.getBorderColor(), 2);
                    i = i+3f*dashInterval;
                }
                if(i < cellX+w+bw)
                    writeRectangle(cbIndex, i, cellY-h-s1, cellX+w +bw, cellY-h-s1, bw, cell.getBorderColor(), 2);
            }
            float i = cellY+bw;
            while(i > cellY-h-bw+dashInterval){
                writeRectangle(cbIndex, cellX-s1, i-dashInterval, cellX-s1, i, bw, cell.getBorderColor(), 4);
                i = i-3f*dashInterval;
            }
            if(i > cellY-h- bw)
                writeRectangle(cbIndex, cellX-s1, cellY-h-bw, cellX-s1, i, bw, cell.getBorderColor(), 4);
            i = cellY+bw;
            while(i > cellY-h-bw+dashInterval){
                writeRectangle(cbIndex, cellX + w + s1, i-dashInterval, cellX+w+s1, i, bw, cell.getBorderColor(), 4);
                i = i-3f*dashInterval;
            }
            if(i > cellY-h- bw)
                writeRectangle(cbIndex, cellX + w + s1, cellY-h-bw, cellX+w+s1, i, bw, cell.getBorderColor(), 4);

        }
    }
    /**
     * used to write the border grid for the cell.
     * this method means that each side has a border independent of the neighboring element
     */
    private void writeGrid(float x, float y, float width, float height, float bw, ReportGrid cell, float h) // h is 0.5 or 2.5
    {
        // h sets how far outside the cell edge the stroke is centred: 0.5 border widths for the
        // inner line, 2.5 for the outer line of a double grid. A lone cell gets one closed
        // rectangle; in a chain the first cell draws the top, the last the bottom, and the sides
        // reach half a border width past each end so corners meet.
        int cbIndex = getContentByteIndex(x);
        if((cell.previous() == null) && (cell.next() == null)){
            writeRectangle(cbIndex, x-h*bw, y-height-h*bw, x+width+h*bw, y+h*bw,
                           bw, cell.getBorderColor(), 15);
            return;
        }
        if (cell.previous() == null)
            writeRectangle(cbIndex, x-h*bw - 0.5f*bw, y+h*bw, x+width+h*bw +0.5f*bw, y+h*bw, bw, cell.getBorderColor(), 2);

        if (cell.next() == null)
            writeRectangle(cbIndex, x-h*bw - 0.5f*bw, y-height-h*bw, x+width+h*bw + 0.5f*bw, y-height-h*bw, bw, cell.getBorderColor(), 2);
        writeRectangle(cbIndex, x-h*bw, y-height-h*bw - 0.5f*bw, x-h*bw, y+h*bw + 0.5f*bw, bw, cell.getBorderColor(), 4);
        writeRectangle(cbIndex, x+width+h*bw, y-height-h*bw - 0.5f*bw, x+width+h*bw, y+h*bw + 0.5f*bw, bw, cell.getBorderColor(), 4);
    }

    /**
     * Loads the subreport for the current data, starts its writer on a new thread and waits on
     * LOCK until the worker hands control back after its first page. Returns null when the
     * security level hides it or anything fails. prev_ypos is the fixed bottom of a subreport that
     * does not resize, and -1 otherwise.
     */
    protected PDFSubReport writeSubReport(SubReportObject r, ReportTable table) {
        ReportElement linked;
        try  {
            linked = r.getSecurityLevel(this.report.getPreviewSecurityLevel());
            if(linked != null && !linked.isVisible())
                return null;
            new LoadReport();

            Report report = null;

            // A usable loaded subreport is reloaded with the current parameters instead of being
            // loaded from scratch.
            if (r.hasUsableReport()){
                report=r.reloadReportWithParameters(r.getSubReport().getReportInfo(),this.report,table);
            }
            else
                report = r.loadReport(this.report,table);
            float prev_ypos = -1;
            if(!r.isResizeToFitContent()){
                prev_ypos = r.getHeightToPoints()+elementYPos+r.getYToPoints();
            }
            PDFSubReport subR = new PDFSubReport(report, getX(r),elementYPos+ r.getYToPoints(),
                                                 r.getWidthToPoints(), prev_ypos, this);

            synchronized(subR.LOCK){
                (new Thread(subR)).start();
                try{subR.LOCK.wait();}catch(Exception ex){};
            }
            return subR;
        }catch(Exception e) {
        }
        return null;

    }
    /**
     * Like writeSubReport, but the rich text is first broken into lines at the column width by
     * ReportGraphics, and a PDFRTFObject writes them page by page.
     */
    protected PDFSubReport writeRTFObject(ReportRTFObject cell, ReportTable table) {
        ReportElement linked;
        try  {
            linked = cell.getSecurityLevel(report.getPreviewSecurityLevel());
            if(linked != null && !linked.isVisible())
                return null;

            java.util.Vector values = reportGraphics.breakRichText(cell, report, table, QbUtil.toPixel(cell.getColumnWidth()), false);
            float prev_ypos = -1;
            if(!cell.isResizeToFitContent()){
                prev_ypos = cell.getHeightToPoints()+elementYPos+cell.getYToPoints();
            }
            PDFRTFObject subR = new PDFRTFObject(cell, values, getX(cell),elementYPos+ cell.getYToPoints(),
                                                 cell.getWidthToPoints(), prev_ypos, this);

            synchronized(subR.LOCK){
                (new Thread(subR)).start();
                try{subR.LOCK.wait();}catch(Exception ex){};
            }
            return subR;
        } catch(Exception e) {
        }
        return null;

    }


    // draw text
    protected void writeText(PdfContentByte text, String txt, float x, float y, BaseFont bf, float size, Color c)
    throws DocumentException , BadElementException, IOException {

        // A null colour draws nothing; coordinates go through getAbsoluteX and getAbsoluteY, and y
        // is the text baseline.
        if(c == null)
            return;
        text.beginText();
        text.setFontAndSize(bf, size);
        text.setTextMatrix(getAbsoluteX(x), getAbsoluteY(y));
        text.setRGBColorFill(c.getRed(), c.getGreen(), c.getBlue());
        text.showText(txt);
        text.resetRGBColorFill();
        text.endText();
    }

    /**
     * Writes the evaluation watermark on every template.
     */
    protected void writeWaterMark() throws DocumentException, IOException  {
        // Only in evaluation mode: two lines of text per section template, 40 points plus the left
        // margin in from each section's left, one near the top of the page and one in the bottom
        // band, each in a random colour.
        if(ServerMessage.isEvalVersion(1)){
            BaseFont tr = BaseFont.createFont("Times-Roman",
                                              "Cp1252", false);
            for(int i=0; i<templates.length; i++){

                writeText(templates[i], evalString,
                          i*pageWidth + 40, (pageHeight+ topMargin - 20),
			  tr, 12, IOUtil.getRandomColor());
                writeText(templates[i], contactString, i*pageWidth + 40, (10- bottomMargin),
			  tr, 12, IOUtil.getRandomColor());
            }
        }
    }
    /**
     * Writes the text of a cell, or its barcode.
     */
    private void writeText(ReportElement cell, ReportTable table, int row) throws IOException, Exception {
        //create a local link is necessary.
        insertLink(templates[getContentByteIndex(getX(cell))], cell, table, row);
        //create a bookmark or destination if necessary.
        insertDestination(templates[getContentByteIndex(getX(cell))], cell);
        //create a gotoAction
        insertGoToAction(templates[getContentByteIndex(getX(cell))], cell);
        //if background color is there then fill.
        if(cell.getBgColor() != null){
            // Links, destinations and go-to actions are added first; the background fill and
            // border are drawn before the text so it lies over them.
            writeFilledRectangle(getX(cell), getY(cell)-cell.getHeightToPoints(),
                                 getX(cell)+cell.getWidthToPoints(), getY(cell), cell.getBgColor());

        }
        if(cell.getBorder()!=0)
            writeBorder(getX(cell), getY(cell), cell.getWidthToPoints(), cell.getHeightToPoints(), pixelToPoints(cell.getBorder()), cell.getBorderColor(), getBorderStyle(cell));
        // Cells with a barcode format are drawn as a barcode image instead of text.
        if(!(((ReportCell)cell).getDataFormat() instanceof BarcodeFormat)){
            // Text containing Unicode characters asks mapToPDFFont for a Unicode encoding.
            BaseFont font = mapToPDFFont(cell.getRefFont(), IOUtil.containsUnicode(cell.getText()));
            float fsize = mapFontSize(cell.getRefFont().getSize());
            int width = cell.getWidthOfElement();
            // maxYbyPages is the cell height; lines that would pass it are not drawn.
            float maxYbyPages = cell.getHeightToPoints();
            short alignCell = cell.getAlign();
            // The two-character sequence backslash-n in the text becomes a real line break.
            String text = QbUtil.replace(cell.getText(),"\\n", "\n");
            // first evaluate the width of the writing text.
            try{
                // Lines are broken with AWT metrics of the font as shown on screen, so PDF line
                // breaks follow the screen view.
                Font awtFont = cell.getRefFontToDraw(report.isAdjustFont()); // apply the font as in the on-screen view

                if (reportUI.report.getStringCustomizer() != null)
                    text = reportUI.report.getStringCustomizer().encodeString(text);

	        FontMetrics fontmetrics = getOffScreenGraphics().getFontMetrics(awtFont);
	        // Half the width of 'b' is used as padding; for alignment 1 or 2 it is taken off the
	        // wrapping width, and getTextX adds it at the left or right.
	        int spaceWidth=(fontmetrics.charWidth('b'))/2;
                float maxHeight = pixelToPoints(fontmetrics.getMaxAscent() + fontmetrics.getMaxDecent());;
                if(alignCell == 1)
                    width -=  spaceWidth;
                else if(alignCell == 2)
                    width -=  spaceWidth;
                // The width never drops below 1 pixel, so the tokenizer always has room.
                if(width < 1)
                    width = 1;
                String[] chunks = ReportGraphics.tokenizer(text,  fontmetrics, width, cell.isNoWrap());
                for(int i=0,size=chunks.length; i<size; i++) {
                    // Drawing stops at the first line that would not fit: with 14-point lines in a
                    // 30-point cell only two lines are drawn.
                    if(maxHeight*(i+1) > maxYbyPages) {
                        return;
                    }

                    // Each chunk goes to the template of the cell's section, positioned by
                    // horizontal and vertical alignment.
                    writeText(templates[getContentByteIndex(getX(cell))], chunks[i],
                              getTextX(cell, chunks[i], font, fsize, pixelToPoints(spaceWidth)), getTextY(size, getY(cell), (maxYbyPages),
                                                                                                          i,fsize, cell.getVAlign()),
                              font, fsize, cell.getFontColor());
                }
            }catch(java.lang.NullPointerException npe){
            }
        }else{
            this.writeBarcode(cell);
        }
    }
    /**
     * Draws the barcode image onto the content byte of the pdf page.
     */
    protected void writeBarcode(ReportElement cell) throws IOException, Exception {
        // An empty text draws nothing; otherwise the barcode is painted into an indexed image at
        // the cell's pixel size, scaled to the cell in points and placed after its border. Any
        // error is printed and rethrown as a general exception.
        if(cell.getText().equals(""))
            return;
        try{
            BarCode bcode = new BarCode();
            BarcodeFormat format = (BarcodeFormat)((ReportCell)cell).getDataFormat();
            bcode.barType = format.getformat();
            bcode.code = BarcodeUtil.getBarcodeString(cell, format);
            bcode.setSize(cell.getWidthOfElement(), cell.getHeightOfElement());
            bcode.setLeftMarginPixels(BarcodeUtil.getBarcodeLeftMargin(cell));
            if(format.getformat() == 4)
                bcode.N = 3.0;
            BufferedImage barcodeImage = new BufferedImage(cell.getWidthOfElement(), cell.getHeightOfElement(), BufferedImage.TYPE_BYTE_INDEXED);
            bcode.paint(barcodeImage.createGraphics());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GIFOutputStream.writeGIF(bos, barcodeImage);
            bos.close();
            bos.toByteArray();
            Image jpg2 = Image.getInstance(barcodeImage, Color.white);
            jpg2.setAbsolutePosition(getAbsoluteX(getX(cell)), getAbsoluteY(getY(cell))-cell.getHeightToPoints());
            jpg2.scaleAbsolute(cell.getWidthToPoints(), cell.getHeightToPoints());



            if(cell.getBorder()!=0)
                writeBorder(getX(cell), getY(cell), cell.getWidthToPoints(), cell.getHeightToPoints(), pixelToPoints(cell.getBorder()), cell.getBorderColor(), getBorderStyle(cell));

            templates[getContentByteIndex(getX(cell))].addImage(jpg2);

        }catch(Exception e){
            e.printStackTrace();
            throw(new Exception("An error ocurred while exporting barcode."));
        }
    }


    // get font size from font object.
    protected float mapFontSize(int size ) {
        // Export font sizes follow the report's adjust-font setting.
        return QbUtil.resizeExportFont(size, report.isAdjustFont());
    }
    protected float mapFontSize(int size, boolean adjustFont) {
        return QbUtil.resizeExportFont(size, adjustFont);
    }
    // Get the text y position for the given vertical alignment.
    private float getTextY( int lines, float elementY, float height,
                            int index, float size, short alignT) {
        float ratio = 1.5f;
        float lineGapWithinText = pixelToPoints((int)size);
        float moveY = 0;
        if(os.toUpperCase().startsWith("MAC")){
            ratio = 1.1875f;
            switch(alignT){
            case 0: // middle aligned
                moveY = (int)Math.rint((height -  lines*lineGapWithinText*ratio)/2);
                if(moveY < 0) moveY = 0;
                return (elementY - moveY-((index+1)*lineGapWithinText*ratio ));
            case 2: // aligned downwards
                moveY = height - lines*lineGapWithinText*ratio- 0.1875f*lineGapWithinText;
                if(moveY < 0) moveY = 0;
                return (elementY - moveY-((index+1)*lineGapWithinText*ratio ));
            case 1: // top aligned
                return ((elementY)-((index+1)*lineGapWithinText*ratio ));
            }
            return ((elementY)-((index+1)*lineGapWithinText*ratio));
        }
        else{
            switch(alignT){
            case 0: // middle aligned
                moveY = (int)Math.rint((height -  lines*lineGapWithinText*ratio)/2);
                if(moveY < 0) moveY = 0;
                return (elementY - moveY-((index+1)*lineGapWithinText*ratio ));
            case 2: // aligned downwards
                moveY = height - lines*lineGapWithinText*ratio- 0.5f*lineGapWithinText;
                if(moveY < 0) moveY = 0;
                return (elementY - moveY-((index+1)*lineGapWithinText*ratio ));
            case 1: // top aligned
                return ((elementY)-((index+1)*lineGapWithinText*ratio ));
            }
            return ((elementY)-((index+1)*lineGapWithinText*ratio));
        }
    }
    private float getTextX(ReportElement cell, String chunks,
                           BaseFont font, float fsize, float spaceWidth) {
        // Right: x + width - textWidth - padding; centre: x + (width - textWidth)/2; left, the
        // default: x + padding. Example: width 100, text 40 and padding 3 give x+57, x+30 and x+3.
        // Text wider than the cell starts at its left edge.
        float x2 = getX(cell);
        float width = cell.getWidthToPoints();
        float chkWidth = font.getWidthPoint(chunks, fsize);
        float xMove;
        short alignCell = cell.getAlign();
        switch(alignCell) {
        case 2: // right
            xMove = x2 + (width-chkWidth) - spaceWidth;
            break;
        case 0: // center
            xMove = x2 + (width-chkWidth)/(float)2.0;
            break;
        default:
            xMove = x2+ spaceWidth;
        }

        if(xMove < getX(cell)) xMove = getX(cell);
        return xMove;

    }

    protected void writeFilledRectangle(float x, float y, float w, float h, Color bgColor) {

        writeFilledRectangle(x,y,w,h, bgColor, false);
    }
    //section backgrounds are drawn to the background template when one exists.
    protected void writeFilledRectangle(float x, float y, float w, float h, Color bgColor, boolean isSectionBg) {


        // (x, y) and (w, h) are opposite corners, w being the right x; the template comes from x,
        // and section backgrounds go to the background template while one exists.
        Rectangle rec = new Rectangle(getAbsoluteX(x), getAbsoluteY(y), getAbsoluteX(x)+Math.abs(w-x), getAbsoluteY(h));
        rec.setBorder(0);
        rec.setBackgroundColor(bgColor);

        if ( isSectionBg && background_templates != null)
            background_templates[getContentByteIndex(x)].rectangle(rec);
        else
            templates[getContentByteIndex(x)].rectangle(rec);
    }


    /**
     * used to draw the border line with given border width.
     */
    protected void writeRectangle(int cbIndex, float x, float y, float w, float h, float bw, Color borderColor, int border) {
        // Draws the edges selected by border of the rectangle from (x, y) to (w, h) at width bw. A
        // null colour draws nothing, and an index outside the templates falls back to template 0.
        if(borderColor == null)
            return;
        //an out of range index falls back to the first template.
        if(cbIndex < 0 || cbIndex >= templates.length){
            cbIndex = 0;
        }
        Rectangle rec = new Rectangle(getAbsoluteX(x, cbIndex), getAbsoluteY(y), getAbsoluteX(x, cbIndex)+ Math.abs(w-x), getAbsoluteY(h));
        rec.setBorder(border);
        rec.setBorderWidth(bw);
        rec.setBorderColor(borderColor);
        templates[cbIndex].rectangle(rec);
    }

    /**
     * Strips the extension: "fonts/a.afm" gives "fonts/a"; a path without a dot is returned as is.
     */
    private String getAFMBaseName(String afmPath) {
        if(afmPath == null)
            return null;
        int dot = afmPath.lastIndexOf(".");
        if(dot > -1)
            return afmPath.substring(0, dot);
        return afmPath;
    }
    /**
     * Maps the java.awt.Font to the closest matching PDF font.
     */
    public BaseFont mapToPDFFont(Font font, boolean hasUnicode) throws IOException, Exception{
        // Chooses and caches a BaseFont for an AWT font. Without a mapping entry a built-in font
        // is chosen by name, then replaced by a Korean, Japanese or Chinese one when the user
        // language is one of those. A mapped .ttf is loaded from its path, or from its bytes when
        // ServerMessage.useServer is set; a mapped .afm needs a .pfb beside it. Missing files and
        // other extensions fall back as unmapped.
        String fontNameStyle = font.getName();
        // The font name plus a style word is the key into fontMapping; bold and italic together
        // give BOLDITALIC.
        if(font.getStyle() == font.BOLD)
            fontNameStyle = fontNameStyle + " BOLD";
        else if(font.getStyle() == font.ITALIC)
            fontNameStyle = fontNameStyle + " ITALIC";
        else if(font.getStyle() == font.BOLD + font.ITALIC){
            fontNameStyle = fontNameStyle + " BOLDITALIC";
        }
        else{
            fontNameStyle = fontNameStyle + " PLAIN";
        }
        // The cache key records the encoding choice too, so Unicode and non-Unicode text get
        // separate font objects.
        String cacheKey = fontNameStyle+" "+ (hasUnicode?"Identity-H":"Cp1252")+" "+true+" "+true;
        if(baseFontTable.containsKey(cacheKey))
            return (BaseFont)baseFontTable.get(cacheKey);
        if(fontMapping == null || !fontMapping.containsKey(fontNameStyle)) {
            BaseFont bf = mapToEnglishFont(font);
            if (language.equalsIgnoreCase("ko"))
                bf = mapToKoreanFont(font);
            else if (language.equalsIgnoreCase("ja"))
                bf = mapToJapaneseFont(font);
            else if (language.startsWith("zh"))
                bf = mapToChineseFont(font);
            baseFontTable.put(cacheKey, bf);
            return bf;
        }
        String pathLookup = (String)fontMapping.get(fontNameStyle);
        if (pathLookup.toLowerCase().endsWith(".ttf")) {
            // When ServerMessage.useServer is set the font file is read into memory and passed to
            // the library; otherwise the library opens the path itself.
            if (!ServerMessage.useServer) {
                if (new FileInfo(pathLookup).exists()) {
                    BaseFont bf= BaseFont.createFont(pathLookup, hasUnicode?"Identity-H":"Cp1252", true);
                    baseFontTable.put(cacheKey, bf);
                    return bf;
                } else {
                    BaseFont bf = mapToEnglishFont(font);
                    if (language.equalsIgnoreCase("ko"))
                        bf = mapToKoreanFont(font);
                    else if (language.equalsIgnoreCase("ja"))
                        bf = mapToJapaneseFont(font);
                    else if (language.startsWith("zh"))
                        bf = mapToChineseFont(font);
                    baseFontTable.put(cacheKey, bf);
                    return bf;
                }
            } else {
                if (new FileInfo(pathLookup).exists()) {
                    DataInputStream dis = (new ReadDataFile()).getInputStream(pathLookup);
                    byte[] b = new byte[dis.available()];
                    dis.read(b);
                    dis.close();
                    BaseFont bf= BaseFont.createFont(pathLookup, hasUnicode?"Identity-H":"Cp1252", true,
                                                     true, b, null);
                    baseFontTable.put(cacheKey, bf);
                    return bf;
                } else {
                    BaseFont bf = mapToEnglishFont(font);
                    if (language.equalsIgnoreCase("ko"))
                        bf = mapToKoreanFont(font);
                    else if (language.equalsIgnoreCase("ja"))
                        bf = mapToJapaneseFont(font);
                    else if (language.startsWith("zh"))
                        bf = mapToChineseFont(font);
                    baseFontTable.put(cacheKey, bf);
                    return bf;
                }
            }
        } else if (pathLookup.toLowerCase().endsWith(".afm")) {
            // An .afm font needs a .pfb file of the same base name; both files are read into
            // memory and passed to the library.
            if (new FileInfo(getAFMBaseName(pathLookup)+".pfb").exists()) {
                String pfbLookup = getAFMBaseName(pathLookup)+".pfb";
                DataInputStream dis = (new ReadDataFile()).getInputStream(pathLookup);
                byte[] b = new byte[dis.available()];
                dis.read(b);
                dis.close();
                dis = (new ReadDataFile()).getInputStream(pfbLookup);
                byte[] c = new byte[dis.available()];
                dis.read(c);
                dis.close();
                BaseFont bf= BaseFont.createFont(pathLookup, hasUnicode?"Identity-H":"Cp1252", true,
                                                 true, b, c);
                baseFontTable.put(cacheKey, bf);
                return bf;
            } else {
                BaseFont bf = mapToEnglishFont(font);
                if (language.equalsIgnoreCase("ko"))
                    bf = mapToKoreanFont(font);
                else if (language.equalsIgnoreCase("ja"))
                    bf = mapToJapaneseFont(font);
                else if (language.startsWith("zh"))
                    bf = mapToChineseFont(font);
                baseFontTable.put(cacheKey, bf);
                return bf;
            }
        }
        BaseFont bf = mapToEnglishFont(font);
        if (language.equalsIgnoreCase("ko"))
            bf = mapToKoreanFont(font);
        else if (language.equalsIgnoreCase("ja"))
            bf = mapToJapaneseFont(font);
        else if (language.startsWith("zh"))
            bf = mapToChineseFont(font);
        baseFontTable.put(cacheKey, bf);
        return bf;
    }
    /**
     * Picks a built-in PDF font by the start of the lowercase font name: Java logical names map to
     * Helvetica, Times or Courier in four styles with Cp1252, certain Chinese, Japanese and Korean
     * family names map to CJK fonts with their own encodings, and anything else maps to Times.
     */
    private BaseFont mapToEnglishFont(Font font) throws IOException, Exception{

        if(font.getName().toLowerCase().startsWith("dialog") || font.getName().toLowerCase().startsWith("sansserif")){
            if(font.getStyle() == font.PLAIN)
                fontName = "Helvetica";
            else if (font.getStyle() == font.BOLD)
                fontName = "Helvetica-Bold";
            else if (font.getStyle() == font.ITALIC)
                fontName = "Helvetica-Oblique";
            else if (font.getStyle() == 3)
                fontName = "Helvetica-BoldOblique";
            encoding = "Cp1252";
        }else if(font.getName().toLowerCase().startsWith("serif") ){
            if(font.getStyle() == font.PLAIN)
                fontName = "Times-Roman";
            else if (font.getStyle() == font.BOLD)
                fontName = "Times-Bold";
            else if (font.getStyle() == font.ITALIC)
                fontName = "Times-Italic";
            else if (font.getStyle() == 3)
                fontName = "Times-BoldItalic";
            encoding = "Cp1252";
        }else if(font.getName().toLowerCase().startsWith("monospaced") || font.getName().toLowerCase().startsWith("dialoginput")){
            if(font.getStyle() == font.PLAIN)
                fontName = "Courier";
            else if (font.getStyle() == font.BOLD)
                fontName = "Courier-Bold";
            else if (font.getStyle() == font.ITALIC)
                fontName = "Courier-Oblique";
            else if (font.getStyle() == 3)
                fontName = "Courier-BoldOblique";
            encoding = "Cp1252";
        }else if(font.getName().toLowerCase().startsWith("nsimsun")){
            fontName = "STSong-Light";
            encoding = "UniGB-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("simsun")){
            fontName = "MSung-Light";
            encoding = "UniCNS-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("simhei")){
            fontName = "MHei-Medium";
            encoding = "UniCNS-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("ms gothic") || font.getName().toLowerCase().startsWith("ms pgothic") || font.getName().toLowerCase().startsWith("ms ui gothic")){
            fontName = "HeiseiKakuGo-W5";
            encoding = "UniJIS-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("ms mincho") || font.getName().toLowerCase().startsWith("ms pmincho")){
            fontName = "HeiseiMin-W3";
            encoding = "UniJIS-UCS2-HW-H";
        }else if(font.getName().toLowerCase().startsWith("batang") || font.getName().toLowerCase().startsWith("dotum") || font.getName().toLowerCase().startsWith("gulim") || font.getName().toLowerCase().startsWith("gungsuh")){
            fontName = "HYGoThic-Medium";
            encoding = "UniKS-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("dotumche") || font.getName().toLowerCase().startsWith("batangche") || font.getName().toLowerCase().startsWith("gulimche") || font.getName().toLowerCase().startsWith("gungsuhche")){
            fontName = "HYSMyeongJo-Medium";
            encoding = "UniKS-UCS2-H";
        }else{
            fontName = "Times-Roman"; // default->english parser
            if(font.getStyle() == font.BOLD)
                fontName = "Times-Bold";
            else if (font.getStyle() == font.ITALIC)
                fontName = "Times-Italic";
            else if (font.getStyle() == 3)
                fontName = "Times-BoldItalic";
            encoding = "Cp1252";
        }
        return BaseFont.createFont(fontName, encoding, false);
    }
    /**
     * Korean fallback: one font name with a ",Bold", ",Italic" or ",BoldItalic" suffix by style,
     * and a fixed encoding.
     */
    private BaseFont mapToKoreanFont(Font font) throws IOException, Exception {
        if(font.getStyle() == java.awt.Font.PLAIN)
            fontName = "HYGoThic-Medium";

        else if (font.getStyle() == java.awt.Font.BOLD)
            fontName = "HYGoThic-Medium" +",Bold";

        else if (font.getStyle() == java.awt.Font.ITALIC)
            fontName = "HYGoThic-Medium" +",Italic";
        else if (font.getStyle() == 3)
            fontName = "HYGoThic-Medium" +",BoldItalic";
        encoding = "UniKS-UCS2-H";
        return BaseFont.createFont(fontName, encoding, false);
    }
    /**
     * Japanese fallback: gothic-style and mincho-style names each get their own font with a style
     * suffix; any other name gets the gothic one.
     */
    private BaseFont mapToJapaneseFont(Font font) throws IOException, Exception{
        if(font.getName().toLowerCase().startsWith("ms gothic") || font.getName().toLowerCase().startsWith("ms pgothic") || font.getName().toLowerCase().startsWith("ms ui gothic")){
            if(font.getStyle() == java.awt.Font.PLAIN)
                fontName = "HeiseiKakuGo-W5";

            else if (font.getStyle() == java.awt.Font.BOLD)
                fontName = "HeiseiKakuGo-W5" +",Bold";

            else if (font.getStyle() == java.awt.Font.ITALIC)
                fontName = "HeiseiKakuGo-W5" +",Italic";

            else if (font.getStyle() == 3)
                fontName = "HeiseiKakuGo-W5" +",BoldItalic";
            encoding = "UniJIS-UCS2-H";
        }else if(font.getName().toLowerCase().startsWith("ms mincho") || font.getName().toLowerCase().startsWith("ms pmincho")){
            if(font.getStyle() == java.awt.Font.PLAIN)
                fontName = "HeiseiMin-W3";

            else if (font.getStyle() == java.awt.Font.BOLD)
                fontName = "HeiseiMin-W3" +",Bold";

            else if (font.getStyle() == java.awt.Font.ITALIC)
                fontName = "HeiseiMin-W3" +",Italic";

            else if (font.getStyle() == 3)
                fontName = "HeiseiMin-W3" +",BoldItalic";
            encoding = "UniJIS-UCS2-HW-H";
        }else{
            if (font.getStyle() == java.awt.Font.PLAIN)
                fontName = "HeiseiKakuGo-W5";
            else if (font.getStyle() == java.awt.Font.BOLD)
                fontName = "HeiseiKakuGo-W5" +",Bold";
            else if (font.getStyle() == java.awt.Font.ITALIC)
                fontName = "HeiseiKakuGo-W5" +",Italic";
            else if (font.getStyle() == 3)
                fontName = "HeiseiKakuGo-W5" +",BoldItalic";
            encoding = "UniJIS-UCS2-H";
        }
        return BaseFont.createFont(fontName, encoding, false);
    }
    /**
     * Chinese fallback: one font with a style suffix and a fixed encoding.
     */
    private BaseFont mapToChineseFont(Font font) throws IOException, Exception{

        if(font.getStyle() == font.PLAIN)
            fontName = "MHei-Medium";

        else if (font.getStyle() == font.BOLD)
            fontName = "MHei-Medium" +",Bold";

        else if (font.getStyle() == font.ITALIC)
            fontName = "MHei-Medium" +",Italic";

        else if (font.getStyle() == 3)
            fontName = "MHei-Medium" +",BoldItalic";
        encoding = "UniCNS-UCS2-H";
        return BaseFont.createFont(fontName, encoding, false);
    }

    /**
     * Maps line and grid style constants to "solid", "double" or "dashed"; unknown styles and
     * every other element type count as solid.
     */
    private String getBorderStyle(ReportElement re){
        String bstyle="solid";
        if(re instanceof ReportLine){
            if(((ReportLine)re).getLineStyle() == ReportLine.SOLID)
                bstyle = "solid";
            else if(((ReportLine)re).getLineStyle() == ReportLine.DOUBLE)
                bstyle = "double";
            else if(((ReportLine)re).getLineStyle() == ReportLine.DASH)
                bstyle = "dashed";
            else
                bstyle = "solid";
        }else if(re instanceof ReportGrid){
            if(((ReportGrid)re).getGridStyle() == ReportGrid.SOLID)
                bstyle="solid";
            else if(((ReportGrid)re).getGridStyle() == ReportGrid.DOUBLE)
                bstyle = "double";
            else if(((ReportGrid)re).getGridStyle() == ReportGrid.DASH)
                bstyle = "dashed";
            else
                bstyle = "solid";
        }
        return bstyle;
    }
    protected boolean hasNoData(ReportSection section) {
        // A missing section counts as having no data.
        return section == null || section.hasNoDrawableData();
    }
    // used to convert the inch size to point
    protected float toPoints(double size){
        return QbUtil.toPoints(size);
    }
    protected float pixelToPoints(int i){
        return QbUtil.pixelToPoints(i);
    }

    private double pointsToInch(float points) {
        return QbUtil.pointsToInch(points);
    }

    /**
     * Draws a table's master section: fill and border, then its cells relative to its own position
     * by moving elementXPos and elementYPos temporarily and restoring them at the end. Cells
     * reaching past the section's width or height are skipped, and lines and grids come second so
     * they lie on top.
     */
    private void writeMasterSection(ReportSection rs, ReportTable table) throws Exception, IOException, MalformedURLException {
        if(hasNoData(rs)) return;
        if(rs.getBgColor() != null)
            writeFilledRectangle(getX(rs), getY(rs)-rs.getHeightToPoints(),
                                 getX(rs)+rs.getWidthToPoints(), getY(rs), rs.getBgColor());
        if(rs.getBorder() > 0)
            writeBorder(getX(rs), getY(rs), rs.getWidthToPoints(),
                        rs.getHeightToPoints(), pixelToPoints(rs.getBorder()), rs.getBorderColor(), getBorderStyle(rs));
        float tempx =elementXPos;
        float tempy = elementYPos;
        elementXPos = getX(rs);
        elementYPos += rs.getYToPoints();
        ReportCell[] cells = rs.sortCell(1, true);
        for(int i=0; i< cells.length; i++){
            if((cells[i] instanceof ReportLine) || ( cells[i] instanceof ReportGrid) ||
               skipCell(cells[i]))
                continue;
            if (cells[i].getX()+cells[i].getWidth() > rs.getWidth() ||
                cells[i].getY()+cells[i].getHeight() > rs.getHeight())
                continue;
            writeTableDataElement(table.formatCell(cells[i], getCurrentPageNumber(),
                                                   currentSection, getTotalPageNumber(), totalSections, report), table, rs);
        }
        // now write the line and report grid elements
        for(int i=0; i< cells.length; i++){
            if( ((cells[i] instanceof ReportLine) || ( cells[i] instanceof ReportGrid))
                && !skipCell(cells[i])){
                if (cells[i].getX()+cells[i].getWidth() > rs.getWidth() ||
                    cells[i].getY()+cells[i].getHeight() > rs.getHeight())
                    continue;
                writeTableDataElement(table.formatCell(cells[i], getCurrentPageNumber(), currentSection, getTotalPageNumber(), totalSections, report), table, rs);
            }
        }
        elementXPos = tempx;
        elementYPos = tempy;
    }

    protected float writeRemainingSubReports(java.util.Vector sublist, ReportSection section) throws Exception {
        return writeRemainingSubReports(sublist, null, null, section, null, null, null);
    }
    protected float writeRemainingSubReports(java.util.Vector sublist, java.util.Vector tableFloats, java.util.Vector tableFloatsYs, ReportSection section, ReportTable table) throws Exception {
        return writeRemainingSubReports(sublist, tableFloats, tableFloatsYs, section, table, null, null);
    }
    /**
     * Each round forces a new page, runs every unfinished subreport for one page and places
     * floating elements that now fit, until both lists are empty. Returns the lowest y of the last
     * round, or 0 when there was nothing to do.
     */
    protected float writeRemainingSubReports(java.util.Vector sublist, java.util.Vector tableFloats, java.util.Vector tableFloatsYs, ReportSection section, ReportTable table, ReportElement[] orderedElements, float[] oDisp) throws Exception {
        float maxSubReportY = 0.0f;
        while((sublist != null && sublist.size()>0)|| (tableFloats != null && tableFloats.size()>0)) {
            // Moving down one point puts elementYPos past the page header, so pageBreak does not
            // return early on a page holding only headers.
            elementYPos += 1.0f;
            pageBreak(section);
            maxSubReportY = writeVisibleOneTimeElements(tableFloats, tableFloatsYs, sublist, table, orderedElements, oDisp);
        }
        return maxSubReportY;

    }
    protected float writeOnePageOfSubReports(java.util.Vector sublist) {
        float maxYLoc = 0.0f;
        // Runs backwards so finished entries can be removed. Each worker gets the current y and
        // the template for its own section, then notify and wait hand control to it until it has
        // drawn one page. In a fit-group trial the template is not swapped.
        for(int i=sublist.size()-1; i>=0; i--) {
            PDFSubReport subR = (PDFSubReport)sublist.elementAt(i);
            subR.elementYPos = elementYPos;

            if(!checkFitGroupOnPage)
                subR.templates[0] = templates[subR.templateIndex];

            synchronized(subR.LOCK) {
                try{subR.LOCK.notify();}catch(Exception e1){};
                try{subR.LOCK.wait();}catch(Exception e1){};
            }
            if(subR.isFinished()){
                // increment the elementYPos based on the subreport.
                if(subR.elementYPos > maxYLoc)
                    maxYLoc = subR.elementYPos;
                // Finished workers leave the list and their end y counts towards the result;
                // unfinished ones stay for the next page.
                sublist.removeElementAt(i);
            }
        }
        return maxYLoc;
    }

    protected float writeVisibleOneTimeElements(java.util.Vector tableFloats, java.util.Vector tableFloatsYs, java.util.Vector sublist, ReportTable table) throws Exception {
        return writeVisibleOneTimeElements(tableFloats, tableFloatsYs, sublist, table, null, null);
    }
    /**
     * verify if any of the elements in the vector are visible. double visibility is avoided.
     */
    protected float writeVisibleOneTimeElements(java.util.Vector tableFloats, java.util.Vector tableFloatsYs, java.util.Vector sublist, ReportTable table, ReportElement[] orderedElements, float[] oDisp) throws Exception {
        // Runs one page of subreports, then walks the table's elements in x order, adding each
        // offset to elementXPos. A floating element whose remaining offset plus height fits below
        // elementYPos is drawn and removed; one that does not fit has its offset cut by the space
        // left, for the next page. Example: pageHeight 700, elementYPos 600, offset 150, height
        // 30: 150 - 100 = 50 below the next page's start.
        float maxYLoc = 0.0f;
        //need to draw the subreports and floating elements only if they are not out of bounds.
        if(sublist != null && sublist.size()>0) {
            maxYLoc = writeOnePageOfSubReports(sublist);
        }


        if(tableFloats == null) return maxYLoc; //nothing else to do

        for(int i=0; i<orderedElements.length; i++) {
            elementXPos += oDisp[i];
            // first verify if the table's element exists in the vector.
            int pos = -1;
            for(pos = tableFloats.size()-1; pos >=0; pos--) {
                if(((ReportElement)tableFloats.elementAt(pos)).getID().equals(orderedElements[i].getID()))
                    break;
            }
            if(pos == -1) continue;
            ReportCell reportCell = (ReportCell)tableFloats.elementAt(pos);
            float tempYPos = ((Float)tableFloatsYs.elementAt(pos)).floatValue();
            if((pageHeight - (elementYPos)) >= (tempYPos + reportCell.getHeightToPoints())) {

                // print the element normally.
                // temporarily place the cell at its remaining Y offset.
                double oldY = reportCell.getY();
                if(skipCell(reportCell))
                    continue;
                // The element's y is set to its remaining offset, converted to inches, and put
                // back after drawing so the design is unchanged.
                reportCell.setY(pointsToInch(tempYPos));
                if(reportCell instanceof SubReportObject || reportCell instanceof ReportRTFObject) {

                    if((!checkTotalPageNumber && !checkFitGroupOnPage) || reportCell.isResizeToFitContent()) {
                        PDFSubReport subR = null;
                        if (reportCell instanceof SubReportObject) {
                            subR = writeSubReport((SubReportObject)reportCell, table);
                        } else {
                            subR = writeRTFObject((ReportRTFObject)reportCell, table);
                        }

                        if(subR == null || !subR.isFinished()) {
                            if(subR != null) {
                                sublist.insertElementAt(subR, 0);
                            }
                        } else {
                            //increment the pos based on the subreport.
                            if(subR.elementYPos > maxYLoc && reportCell.isResizeToFitContent())
                                //maxYLoc get bigger only when subreport's end Y is more than elementYPos.
                                maxYLoc = subR.elementYPos;
                        }
                    }
                } else if(!checkTotalPageNumber && !checkFitGroupOnPage) {
                    writeTableDataElement(reportCell, table, table);
                }
                reportCell.setY(oldY);
                // The result covers the bottom of every element drawn.
                if(maxYLoc < (elementYPos)+ (tempYPos + reportCell.getHeightToPoints()) )
                    maxYLoc = (elementYPos) +(tempYPos +reportCell.getHeightToPoints());
                tableFloats.removeElementAt(pos);
                tableFloatsYs.removeElementAt(pos);
            } else {
                float differ = tempYPos - ((pageHeight) - (elementYPos));
                // reset the distance to the next page.
                if(differ < 0)
                    tableFloatsYs.setElementAt(new Float(0.0f), pos);
                else
                    tableFloatsYs.setElementAt(new Float(differ), pos);
            }
        }

        return maxYLoc;
    }

    /**
     * Uploads one drill-down report to the servlet as an object stream carrying the file name, the
     * byte count and the bytes, then reads one line of reply as the key, null when the reply has
     * no line. The servlet directory is normalised as in insertLink.
     */
    public String doDynamicReportExport(byte[] imageByte, String filename) throws Exception {
        String servletDirectory = report.getServletDirectory();
        if( servletDirectory != null){
            // replace all back slashes with forward slashes
            servletDirectory = servletDirectory.replace('\\', '/');
            if(!servletDirectory.startsWith("/"))
                servletDirectory = "/" + servletDirectory;
            if(!servletDirectory.endsWith("/"))
                servletDirectory = servletDirectory + "/";
        } else
            servletDirectory = "/servlet/";
        if(debugMode) System.out.println("Connecting to Servlet...");
        String servletName = servletDirectory + "DrillDownReportServlet";
        URL url = new URL("http://"+report.serverName+":"+ report.servletRunnerPort+ servletName);
        URLConnection connection = url.openConnection();
        if(debugMode) System.out.println("Connected");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        if(debugMode) System.out.println("Sending Image to servlet....");
        OutputStream out = connection.getOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(out);
            IOUtil.writeString(os, filename);
            os.writeInt(imageByte.length);
            os.write(imageByte);
            os.flush();
            os.close();
        } finally {
            out.close();
        }
        if(debugMode) System.out.println("Sent");
        String key = null;
        BufferedReader objectReceived = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        try {
            key = objectReceived.readLine();
            if(debugMode) System.out.println("KEY = " + key);
        } finally {
            objectReceived.close();
        }
        if(debugMode) System.out.println("Close");
        return key;
    }

    /**
     * Depth-first over the drill-down tree: every node with a byte array is uploaded and sets the
     * upload flag, then its children follow.
     */
    public void drilldownDynamicExport(DrillDownNode node) throws Exception {
        if(node.getByteArray() != null){
            doDynamicReportExport(node.getByteArray(), node.getFileName());
            ddBytesSentToServlet = true;
        }
        for(int i=0; i<node.getChildCount(); i++){
            drilldownDynamicExport(node.getChildAt(i));
        }
    }


    /**
     * Returns the stored graphics when set, otherwise asks IOUtil for one on every call.
     */
    protected Graphics getOffScreenGraphics() {

        if(offScreenGraphics != null)
            return offScreenGraphics;
        else {
            return IOUtil.getOffScreenGraphics();
        }

    }

}
