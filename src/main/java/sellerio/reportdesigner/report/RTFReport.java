/*
 * Exports a Report as RTF by laying out its sections, tables, images, lines, grids, charts,
 * barcodes and sub reports as absolutely positioned RTF frames measured in twips.
 * exportRTF(OutputStream) runs the whole layout twice. The first pass only paginates, to learn the
 * total page count and the page counts of sections that restart numbering. The second pass writes,
 * using those counts for page-number fields. Output goes into one buffer per horizontal page
 * slice, chosen from each element's x position, and at every page break the slices are appended to
 * the first buffer, which holds the document. The shared cursor fields elementXPos and elementYPos
 * carry the position through all writers, and sub reports run on their own threads, resumed one
 * page at a time.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.barcode.BarCode;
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
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.BarcodeUtil;
import sellerio.util.internal.PNGJimiEncoder;

public class RTFReport {
    /**
     * Palette written in this order as the RTF color table by writeHeadTag, so an array index is
     * the \cf or \cfpat number that getColorIndex returns. getColorIndex can find every triple
     * built from 0 and 128 and every triple built from 0 and 255 here, and returns the grey at
     * index 14 for mid-light colors.
     */
    private Color[] DEFAULT_COLORS = new Color[] {
        new Color(0,   0,     0  ), // index = 0
        new Color(0,   0,   255  ), // index = 1
        new Color(0,   255, 255  ), // index = 2
        new Color(0,   255, 0    ), // index = 3
        new Color(255, 0,   255  ), // index = 4
        new Color(255, 0,   0    ), // index = 5
        new Color(255, 255, 0    ), // index = 6
        new Color(0,   0,   128  ), // index = 7
        new Color(0,   128, 128  ), // index = 8
        new Color(0,   128, 0    ), // index = 9
        new Color(128, 0,   128  ), // index = 10
        new Color(128, 0,   0    ), // index = 11
        new Color(128, 128, 0    ), // index = 12
        new Color(128, 128, 128  ), // index = 13
        new Color(192, 192, 192  ), // index = 14 // only when the rgb values of the color fall in 
                                                 //      range: (160<=v<208, 160<=v<208, 160<=v<208)
        new Color(255, 255, 255  ) // index = 15
    };

    /**
     * Each row is {font name, RTF font family, charset, pitch} and is written in this order as the
     * RTF font table, so a row's position is the \f number returned by getFontIndex. Some names
     * occur twice with different charsets; getFontIndex returns the first row whose name matches.
     */
    private String[][] FONT_TABLE = new String[][] {
        {"Times New Roman", "roman", "0", "2"},
        {"Arial", "swiss", "0", "2"},
        {"Courier New", "modern", "0", "1"},
        {"Symbol", "roman", "2", "2"},
        {"Wingdings", "nil", "2", "2"},
        {"Tahoma", "swiss", "0", "2"},
        {"Marlett", "nil", "2", "2"},
        {"Lucida Console", "modern", "0", "1"},
        {"Lucida Sans Unicode", "swiss", "0", "2"},
        {"Verdana", "swiss", "0", "2"},
        {"Arial Black", "swiss", "0", "2"},
        {"Comic Sans MS", "script", "0", "2"},
        {"Impact", "swiss", "0", "2"},
        {"Georgia", "roman", "0", "2"},
        {"Palatino Linotype", "roman", "0", "2"},
        {"Trebuchet MS", "swiss", "0", "2"},
        {"Webdings", "roman", "2", "2"},
        {"Microsoft Sans Serif", "swiss", "0", "2"},
        {"MS Mincho", "modern", "128", "1"},
        {"MS PMincho", "roman", "128", "2"},
        {"MS Gothic", "modern", "128", "1"},
        {"MS PGothic", "swiss", "128", "2"},
        {"MS UI Gothic", "swiss", "128", "2"},
        {"MingLiU", "modern", "136", "1"},
        {"PMingLiU", "roman", "136", "2"},
        {"Haettenschweiler", "swiss", "0", "2"},
        {"Arial Narrow", "swiss", "0", "2"},
        {"Bookman Old Style", "roman", "0", "2"},
        {"Garamond", "roman", "0", "2"},
        {"Bookshelf Symbol 1", "swiss", "0", "2"},
        {"Bookshelf Symbol 3", "roman", "2", "2"},
        {"SimSun", "nil", "134", "2"},
        {"NSimSun", "modern", "134", "1"},
        {"SimHei", "nil", "134", "2"},
        {"Times New Roman CE", "roman", "238", "2"},
        {"Times New Roman Cyr", "roman", "204", "2"},
        {"Times New Roman Greek", "roman", "161", "2"},
        {"Times New Roman Tur", "roman", "162", "2"},
        {"Times New Roman Baltic", "roman", "186", "2"},
        {"Arial CE", "swiss", "238", "2"},
        {"Arial Cyr", "swiss", "204", "2"},
        {"Arial Greek", "swiss", "161", "2"},
        {"Arial Tur", "swiss", "162", "2"},
        {"Arial Baltic", "swiss", "186", "2"},
        {"Courier New CE", "modern", "238", "1"},
        {"Courier New Cyr", "modern", "204", "1"},
        {"Courier New Greek", "modern", "161", "1"},
        {"Courier New Tur", "modern", "162", "1"},
        {"Courier New Baltic", "modern", "186", "1"},
        {"Tahoma CE", "swiss", "238", "2"},
        {"Tahoma Cyr", "swiss", "204", "2"},
        {"Tahoma Greek", "swiss", "161", "2"},
        {"Tahoma Tur", "swiss", "162", "2"},
        {"Tahoma Baltic", "swiss", "186", "2"},
        {"Lucida Console CE", "modern", "238", "1"},
        {"Lucida Console Cyr", "modern", "204", "1"},
        {"Lucida Console Greek", "modern", "161", "1"},
        {"Lucida Console Tur", "modern", "162", "1"},
        {"Lucida Sans Unicode CE", "swiss", "238", "2"},
        {"Lucida Sans Unicode Cyr", "swiss", "204", "2"},
        {"Lucida Sans Unicode Greek", "swiss", "161", "2"},
        {"Lucida Sans Unicode Tur", "swiss", "162", "2"},
        {"Verdana CE", "swiss", "238", "2"},
        {"Verdana Cyr", "swiss", "204", "2"},
        {"Verdana Greek", "swiss", "161", "2"},
        {"Verdana Tur", "swiss", "162", "2"},
        {"Verdana Baltic", "swiss", "186", "2"},
        {"Arial Black CE", "swiss", "238", "2"},
        {"Arial Black Cyr", "swiss", "204", "2"},
        {"Arial Black Greek", "swiss", "161", "2"},
        {"Arial Black Tur", "swiss", "162", "2"},
        {"Arial Black Baltic", "swiss", "186", "2"},
        {"Comic Sans MS CE", "script", "238", "2"},
        {"Comic Sans MS Cyr", "script", "204", "2"},
        {"Comic Sans MS Greek", "script", "161", "2"},
        {"Comic Sans MS Tur", "script", "162", "2"},
        {"Comic Sans MS Baltic", "script", "186", "2"},
        {"Impact CE", "swiss", "238", "2"},
        {"Impact Cyr", "swiss", "204", "2"},
        {"Impact Greek", "swiss", "161", "2"},
        {"Impact Tur", "swiss", "162", "2"},
        {"Impact Baltic", "swiss", "186", "2"},
        {"Georgia CE", "roman", "238", "2"},
        {"Georgia Cyr", "roman", "204", "2"},
        {"Georgia Greek", "roman", "161", "2"},
        {"Georgia Tur", "roman", "162", "2"},
        {"Georgia Baltic", "roman", "186", "2"},
        {"Palatino Linotype CE", "roman", "238", "2"},
        {"Palatino Linotype Cyr", "roman", "204", "2"},
        {"Palatino Linotype Greek", "roman", "161", "2"},
        {"Palatino Linotype Tur", "roman", "162", "2"},
        {"Palatino Linotype Baltic", "roman", "186", "2"},
        {"Trebuchet MS CE", "swiss", "238", "2"},
        {"Trebuchet MS Tur", "swiss", "162", "2"},
        {"Microsoft Sans Serif CE", "swiss", "238", "2"},
        {"Microsoft Sans Serif Cyr", "swiss", "204", "2"},
        {"Microsoft Sans Serif Greek", "swiss", "161", "2"},
        {"Microsoft Sans Serif Tur", "swiss", "162", "2"},
        {"Microsoft Sans Serif Baltic", "swiss", "186", "2"},
        {"MS Mincho", "modern", "0", "1"},
        {"MS Mincho CE", "modern", "238", "1"},
        {"MS Mincho Cyr", "modern", "204", "1"},
        {"MS Mincho Greek", "modern", "161", "1"},
        {"MS Mincho Tur", "modern", "162", "1"},
        {"MS Mincho Baltic", "modern", "186", "1"},
        {"MS PMincho", "roman", "0", "2"},
        {"MS PMincho CE", "roman", "238", "2"},
        {"MS PMincho Cyr", "roman", "204", "2"},
        {"MS PMincho Greek", "roman", "161", "2"},
        {"MS PMincho Tur", "roman", "162", "2"},
        {"MS PMincho Baltic", "roman", "186", "2"},
        {"MS Gothic", "modern", "0", "1"},
        {"MS Gothic CE", "modern", "238", "1"},
        {"MS Gothic Cyr", "modern", "204", "1"},
        {"MS Gothic Greek", "modern", "161", "1"},
        {"MS Gothic Tur", "modern", "162", "1"},
        {"MS Gothic Baltic", "modern", "186", "1"},
        {"MS PGothic", "swiss", "0", "2"},
        {"MS PGothic CE", "swiss", "238", "2"},
        {"MS PGothic Cyr", "swiss", "204", "2"},
        {"MS PGothic Greek", "swiss", "161", "2"},
        {"MS PGothic Tur", "swiss", "162", "2"},
        {"MS PGothic Baltic", "swiss", "186", "2"},
        {"MS UI Gothic", "swiss", "0", "2"},
        {"MS UI Gothic CE", "swiss", "238", "2"},
        {"MS UI Gothic Cyr", "swiss", "204", "2"},
        {"MS UI Gothic Greek", "swiss", "161", "2"},
        {"MS UI Gothic Tur", "swiss", "162", "2"},
        {"MS UI Gothic Baltic", "swiss", "186", "2"},
        {"MingLiU", "modern", "0", "1"},
        {"PMingLiU", "roman", "0", "2"},
        {"Arial Narrow CE", "swiss", "238", "2"},
        {"Arial Narrow Cyr", "swiss", "204", "2"},
        {"Arial Narrow Greek", "swiss", "161", "2"},
        {"Arial Narrow Tur", "swiss", "162", "2"},
        {"Arial Narrow Baltic", "swiss", "186", "2"},
        {"Bookman Old Style CE", "roman", "238", "2"},
        {"Bookman Old Style Cyr", "roman", "204", "2"},
        {"Bookman Old Style Greek", "roman", "161", "2"},
        {"Bookman Old Style Tur", "roman", "162", "2"},
        {"Bookman Old Style Baltic", "roman", "186", "2"},
        {"Garamond CE", "roman", "238", "2"},
        {"Garamond Cyr", "roman", "204", "2"},
        {"Garamond Greek", "roman", "161", "2"},
        {"Garamond Tur", "roman", "162", "2"},
        {"Garamond Baltic", "roman", "186", "2"},
        {"SimSun", "nil", "0", "2"},
        {"NSimSun", "modern", "0", "1"}
    };

    /**
     * Left Margin, <i>in TWIPS</i>
     */
    protected int leftMargin = 0;

    /**
     * Top Margin, <i>in TWIPS</i>
     */
    protected int topMargin = 0;

    /**
     * Bottom Margin, <i>in TWIPS</i>
     */
    protected int bottomMargin = 0;

    /**
     * Height of each page, <i>in TWIPS</i>
     */
    protected int pageHeight = 0;

    /**
     * Width of each page, <i>in TWIPS</i>
     */
    protected int pageWidth = 0;

    /**
     * Height of page header, <i>in TWIPS</i>
     */
    protected int pageHeaderHeight = 0;

    /**
     * Current X position for the report element, <i>in TWIPS</i>
     */
    protected int elementXPos = 0;

    /**
     * Current Y position for the report element, <i>in TWIPS</i>
     */
    protected int elementYPos = 0;

    /**
     * Report that needs to be exported
     */
    protected Report report = null;

    /**
     * Vector for keeping track of all report sections
     */
    private Vector sectionList = null;
    
    /**
     * Vector for keeping track of all tables
     */
    private Vector tableList = null;
    
    /**
     * Current page number
     */
    protected int currentPageNumber = 1;

    /**
     * Total number of pages
     */
    protected int totalPageNumber = 1;

    /**
     * Current section number
     */
    protected int currentSection = 1;

    /**
     * Total number of sections
     */
    protected int totalSections = 1;

    /**
     * First table of the report, used for the page header
     */
    protected ReportTable hTable = null;

    /**
     * Last table of the report, used for the report and page footer
     */
    protected ReportTable fTable = null;

    /**
     * Text that is displayed on evaluation version
     */
    protected static final String evalText = "EspressReport evaluation copy by Example Software Ltd.";

    /**
     * Text that is displayed on evaluation version
     */
    protected static final String contactText = "Please contact sales@vendor.example for purchasing information.";

    /**
     * Number of custom columns to wrap for the current report.
     */
    protected int columnWrapCount = 0;

    /**
     * Initial row on when we reach a column wrap
     */
    protected int columnWrapInitialRow = 0;

    /**
     * Number of rows in the initial column wrap
     */
    protected int columnWrapDisplayRow = 0;

    /**
     * Real width of a column wrap
     */
    protected int columnWrapWidth = 0;

    /**
     * <code>true</code> if the report implements a column wrap.
     */
    protected boolean doColumnWrap = false;

    /**
     * Layout helper created for each export; it supplies the ReportGraphics used for text
     * measurement and the number of horizontal page slices, which sizes the templates array.
     */
    protected ReportUI reportUI = null;
    
    /**
     * Measures text heights for resize-to-fit cells and columns, and breaks rich text into lines
     * for RTF objects.
     */
    protected ReportGraphics reportGraphics = null;

    /**
     * True during the first, counting pass of exportRTF. Writers then emit nothing, but page
     * breaks still happen, so pageCt ends at the total page count and section page totals get
     * recorded.
     */
    protected boolean checkTotalPageNumber = false;
    
    /**
     * Path through nested tree tables, one Integer subtable index per level, pushed and popped by
     * writeReportTable. It keys formatted cells, formatted rows and the per-section page totals.
     */
    protected Vector treeStructure = null;
    
    /**
     * Extra elements of the current row, taken from the formatted row found by resizeTable, and
     * null when the row has none; writeCells draws them after the row's cells.
     */
    protected Vector rowElements = null;
    
    /**
     * Formatted rows of the table being written, keyed by FormattedRowKey (row plus tree level)
     * and read by resizeTable for each row.
     */
    protected Hashtable rows = null;
    
    //keep track of num of page breaks write by writeReportTable
    //this is to handle fit On One Page
    protected int pagebreaks = 0;
    
    /**
     * True while writeReportTable dry-runs a group to see whether it fits on the current page.
     * During the dry run, element output, section background colors and the page break marker are
     * suppressed, and pagebreaks counts the breaks.
     */
    protected boolean checkFitGroupOnPage = false;
    
    /**
     * Turned on once a visible section that resets page numbers is written. From then on the
     * page-number getters look values up in pageLookup instead of using the running counters.
     */
    protected boolean resetPageNumber = false;
    
    protected int pageCt = 1;//pageCt keeps updates even when page num is reset to 1
    
    /**
     * Maps the tree key of a page-resetting section to its page count. A key that is already
     * present makes addSectionTotalPagesTableEntry replace the last vector entries rather than
     * append.
     */
    protected Hashtable sectionTotalPagesTable = null;
    
    /**
     * Tree key of the most recent page-resetting section. Only entries for this key are recorded
     * by addSectionTotalPagesTableEntry.
     */
    protected String treeCopy = "";
    
    /**
     * Entries are recorded only in the counting pass. The writing pass sets this to false, so the
     * vectors that populatePageLookupTable consumed are not rebuilt.
     */
    protected boolean populateTable = true;
    
    /**
     * Absolute page number (pageCt) on which the current page-numbering section started; stored
     * with each section total.
     */
    protected int savedStartPage = 1;
    
    /**
     * Page counts of page-resetting sections, kept parallel to sectionStartPage.
     * populatePageLookupTable consumes both by removing entries.
     */
    protected Vector sectionTotalPages = null;
    
   /**
    * Absolute start page for each entry of sectionTotalPages, at the same index.
    */
   protected  Vector sectionStartPage = null;
    
    /**
     * Maps each absolute page number to {page within its section, total pages of that section};
     * built between the two passes.
     */
    protected Hashtable pageLookup = null;

    // values of the previous row and the alternate background color state per column,
    // used for the dual row color of repeated groups
    Object[] previousRowValue;
    /**
     * Per-column toggle for the second background color. A column flips it whenever one of its
     * dual-color key columns changes value from the previous row.
     */
    boolean[] previousRowIsBGColor2;
    /**
     * Set at the end of each exportRTF() pass. The second pass therefore keeps the dual-color
     * states stored on the columns during the counting pass instead of recomputing them.
     */
    boolean calculated = false;
    
    /**
     * One buffer per horizontal page slice. Index 0 also accumulates the finished document,
     * because addAllTemplates appends the other slices to it at each page break.
     */
    protected ByteArrayOutputStream[] templates = null;
    
    /*
     * Holds the section background output of each page template while a table is written.
     * It is inserted into the templates at background_offset so that it lies below the table content.
     */
    protected ByteArrayOutputStream[] background_templates = null;
    
    /**
     * Size of each template when background collection began. insertBackgroundTemplates splices
     * background output in at these byte positions.
     */
    protected int[] background_offset = null;
    
    public static final String BACKGROUND_TEXTSTRING = " BACKGROUND ";
    
    public static final String COLORTABLE_TEXTSTRING = "*S#D%V$%)KME#COLORTABLE^HNBF#^(KG$^G#";
    
    /**
     * When true, progress and timing are printed to standard output.
     */
    private boolean debug = false;

    /**
     * Never assigned in this class, so getOffScreenGraphics always falls back to
     * IOUtil.getOffScreenGraphics().
     */
    private Graphics offScreenGraphics = null;
    
    /**
     * Leaves report null. init and exportRTF both dereference report, so neither can run until it
     * is set.
     */
    public RTFReport()
    {
    }
    
    public RTFReport(Report rpt)
    {
        report = rpt;
        
        // Margins and page width are read from the report here. pageHeight is set later, in
        // exportRTF, because it depends on the resized page footer.
        init();
    }

    /**
     * Resets the cursor, the page counters and the tree path, so that the writing pass of
     * exportRTF starts from the same state as the counting pass. Margins and page width are
     * converted from inches to twips.
     */
    public void init()
    {
        leftMargin = toTwips(report.getLeftMargin());
        topMargin = toTwips(report.getTopMargin());
        bottomMargin = toTwips(report.getBottomMargin());

        elementYPos = 0;
        elementXPos = 0;

        // The actual page width marks where one horizontal page slice ends and the next begins,
        // both in getTemplateIndex and in sectionBreak.
        pageWidth = toTwips(report.getActualPageWidth());
        currentPageNumber = 1;
        
        treeCopy = "";
        
        pageCt = 1;
        
        savedStartPage = 1;
        
        treeStructure = new Vector();
    }
    
    /**
     * Runs two complete layout passes and writes only the result of the second. Both passes share
     * pageHeight, which is computed once below.
     */
    public void exportRTF(OutputStream out) throws Exception
    {
        if (debug)
            System.out.println("EXPORT....");
        
        long time = System.currentTimeMillis();
        
        reportUI = new ReportUI(report, getOffScreenGraphics(), false);
        // The number of horizontal slices must be known before exportRTF() sizes the templates
        // array and writePageSections numbers the slices.
        reportUI.preCalcTotalSections();
        reportGraphics = reportUI.getReportGraphics();
        
        // The usable page height set next excludes the page footer, resized with the last table.
        // For example, an 11-inch page with a 0.5-inch footer gives toTwips(10.5) = 15120 twips,
        // so content breaks before reaching the footer area.
        this.totalSections = reportUI.getTotalSections();
        
        //use last section's footer to calc page footer size
        pageHeight = toTwips(report.getActualPageHeight() - (hasNoData(report.getPageFooter()) ? 0 : resizeSection(reportGraphics, report.getPageFooter(), (ReportTable)report.getReportTables().elementAt(report.getReportTables().size() - 1)).getHeight()));

        long tm = System.currentTimeMillis();
        
        // Counting pass: writers emit nothing, but every page break advances pageCt and sections
        // that reset numbering record their page totals.
        checkTotalPageNumber = true;
        
        exportRTF();
        
        // After the counting pass pageCt is the last page reached, which is the total; it is not
        // reset by sections that restart the page numbers.
        totalPageNumber = pageCt;
        
        // Converts the recorded section totals into pageLookup before the writing pass needs page
        // numbers and page totals.
        this.populatePageLookupTable();

        if (debug)
            System.out.println("CAL TOTAL PAGES TIME = " + ((System.currentTimeMillis() - tm) / 1000.0));

        if (debug)
            System.out.println("TOTAL PAGES = " + totalPageNumber);
        
        // init resets the cursor and counters but leaves pageHeight, totalPageNumber and
        // pageLookup alone, and the writing pass needs all three.
        init();
        
        checkTotalPageNumber = false;
        
        // Stops the writing pass from appending section totals again to the vectors
        // populatePageLookupTable has already consumed.
        this.populateTable = false;
        
        exportRTF();

        // Only templates[0] is sent out. By now it holds every appended slice and the closing
        // brace.
        out.write(this.templates[0].toByteArray());
        
        if (debug)
            System.out.println("TOTAL TIME = " + ((System.currentTimeMillis() - time) / 1000.0));
    }
    
    /*
     * Populates a look up table for Page Start and End dynamically
     */
    private void populatePageLookupTable()
    {
        // Nothing is built unless page-resetting sections were recorded as two vectors of equal,
        // nonzero length. Otherwise pageLookup stays null and the page-number getters fall back to
        // the running counters.
        if (this.sectionTotalPages == null ||
                this.sectionStartPage == null)
            return;
        
        if (this.sectionTotalPages.size() != this.sectionStartPage.size())
            return;
        
        if (this.sectionTotalPages.size() == 0)
            return;
        
        int size = this.sectionTotalPages.size();
        int currentTotal = ((Integer) this.sectionTotalPages.elementAt(size - 1)).intValue();
        int currentStart = ((Integer) this.sectionStartPage.elementAt(size - 1)).intValue();
        
        // Walking backwards, an entry whose start page equals the next entry's start page takes
        // over that later total. All entries that share a start page therefore report the final
        // page count of that section.
        for (int i=size-2; i>=0; i--)
        {
            if (((Integer) this.sectionStartPage.elementAt(i)).intValue() == currentStart)
            {
                this.sectionTotalPages.setElementAt(new Integer(currentTotal), i);
            }
            
            currentTotal = ((Integer) this.sectionTotalPages.elementAt(i)).intValue();
            currentStart = ((Integer) this.sectionStartPage.elementAt(i)).intValue();
        }
        
        this.pageLookup = new Hashtable();
        
        int startPage = ((Integer) sectionStartPage.elementAt(0)).intValue();
        int totalPg = ((Integer) this.sectionTotalPages.elementAt(0)).intValue();

        // A page before the next recorded start maps to itself. At a start page, the section's
        // pages get {1..total, total}. Example: 5 pages with starts [2,4] and totals [2,2] give
        // 1→{1,1}, 2→{1,2}, 3→{2,2}, 4→{1,2}, 5→{2,2}. Pages after the last recorded section meet
        // neither branch and get no entry.
        for (int i=1; i<=this.totalPageNumber; i++)
        {
            if (i < startPage)
            {
                this.pageLookup.put(new Integer(i), new int[]{i, i});
            }
            else if (i == startPage)
            {
                // Entries are removed as they are used, so both vectors are empty once the lookup
                // is built.
                totalPg = ((Integer) this.sectionTotalPages.remove(0)).intValue();
                startPage = ((Integer) this.sectionStartPage.remove(0)).intValue();

                boolean keepCurrent = false;
                
                // This inner loop also advances the outer index past the section's pages.
                for (int j=1; j<=totalPg; j++, i++)
                {
                    this.pageLookup.put(new Integer(i), new int[]{j, totalPg});
                    keepCurrent = true;
                }
                
                if (this.sectionTotalPages.size() > 0)
                {
                    totalPg = ((Integer) this.sectionTotalPages.elementAt(0)).intValue();
                    startPage = ((Integer) this.sectionStartPage.elementAt(0)).intValue();
                }
                
                // Undoes the inner loop's extra increment, so the outer loop's own increment lands
                // on the first page after the section. For a section on pages 2..3, i leaves the
                // inner loop at 4, is decremented to 3, and the outer loop resumes at 4.
                if (keepCurrent)
                    i--;
            }
        }
    }
    
    /**
     * Export the report
     */
    protected void exportRTF() throws Exception {
        
        // New buffers are allocated on each pass, so anything written during the counting pass is
        // discarded.
        templates = new ByteArrayOutputStream[totalSections];
        
        for (int i=0; i<templates.length; i++)
            templates[i] = new ByteArrayOutputStream();
        
        StringBuffer rtf = null;

        formatTable();
        
        Vector tbls = report.getReportTables();
        if (tbls.size() > 0) {
            ReportTable tbl = (ReportTable) tbls.elementAt(0);
            // hTable formats the page header; fTable formats the report footer and the page
            // footers.
            hTable = (ReportTable) tbls.elementAt(0);
            fTable = (ReportTable) tbls.elementAt(tbls.size() - 1);

            // The output order is: the RTF header with its font and color tables, then the first
            // page's background and page header, then the report header, each table, and the
            // report footer.
            writeHeadTag();
            writePageSections(true);

            writeSection(this.report.getReportHeader(), tbl);

            for (int i=0; i<tbls.size(); i++)
            {
                ReportTable t = (ReportTable) tbls.elementAt(i);

                // Repeating headers and column-wrap settings apply to a single table, so they are
                // reset before each table is written.
                this.initRepeatSection();
                
                setColumnWrap();
                
                writeReportTable(t);
                
                resetColumnWrap();
            }

            writeSection(this.report.getReportFooter(), fTable);

            // Setting y to the page height puts the last page footer at the same position that
            // pageBreak uses for every other footer.
            this.elementYPos = pageHeight;
            
            writePageSections(false);

            writeWaterMark();
            
            addAllTemplates();
            
            // Closes the group that writeHeadTag opened with {\rtf1.
            this.templates[0].write(new String("}").getBytes());
            this.templates[0].flush();
            
            // From now on resizeTable skips dual-color tracking and keeps the states computed in
            // this pass.
            this.calculated = true;
        } else {
            throw new Exception("The report does not contain any table. Please check and try again later.");
        }
    }
    
    /*
     * Functionality to write headers pageheader and pagerfooter from the respective tables
     */
    private void writePageSections(boolean header) throws Exception
    {
        // Writes the page header, with the page background, or the page footer once for each
        // horizontal slice. Each slice is placed in templates[0] for the duration, because writers
        // pick templates[idx] from an element's x, and header and footer elements start at x 0.
        // currentSection gives each slice its own number in formatCell.
        this.currentSection = 1;
        
        ByteArrayOutputStream original = this.templates[0];
        
        int origElementYPos = this.elementYPos;
        
        for (int i=0; i<this.templates.length; i++)
        {
            this.templates[0] = this.templates[i];
            
            // Every slice's copy starts at the same y, so headers line up across slices.
            this.elementYPos = origElementYPos;
            
            if (header)
            {
                // create background color if it exists
                if (report.getBackgroundColor() != null) {
                        // A solid frame the size of the paper, at the page origin, shaded fully
                        // with the report's background color.
                        StringBuffer background = null;
                        background = new StringBuffer(200);


                        // background color dimension
                        background.append("\\absw").append(toTwips(report.getPageWidth())).append("\\absh")
                        .append(toTwips(report.getPageHeight())).append("\\phpg\\posx0\\pvpg\\posy0")
                        .append("\\shading10000\\cfpat").append(getColorIndex(report.getBackgroundColor()));
                        
                        background.append("\\par\\pard\n");

                         templates[i].write(background.toString().getBytes());
                }

                ReportImage rptBGimg = report.getBackgroundImage();
                if (rptBGimg != null) {
                        // option 2: tile the image over the page
                        if (rptBGimg.getImageOption() == 2) {
                                for (double yp = 0; yp < report.getPageHeight(); yp=yp+rptBGimg.getHeight()) {
                                        for (double xp = 0; xp < report.getPageWidth(); xp=xp+rptBGimg.getWidth()) {

                                                this.writeReportImageHelper(rptBGimg, toTwips(xp),
                                                        toTwips(yp), templates[i]);
                                        }
                                }
                        // option 1: stretch the image over the page
                        } else if (rptBGimg.getImageOption() == 1) {
                                // Stretch: the image is sized to the page less 0.5 inch and placed
                                // 0.25 inch in from each side. Its original size is restored
                                // afterwards because the same ReportImage is drawn again on every
                                // page.
                                double origWidth = rptBGimg.getWidth();
                                double origHeight = rptBGimg.getHeight();
 
                                // resize current report image to the page size
                                rptBGimg.setWidth(report.getPageWidth()-0.5);
                                rptBGimg.setHeight(report.getPageHeight()-0.5); 
 
                                this.writeReportImageHelper(rptBGimg, toTwips(0.25),
                                    toTwips(0.25), templates[i]);
 
                                // set bg image size to original size
                                rptBGimg.setWidth(origWidth);
                                rptBGimg.setHeight(origHeight);
                        } else {
                                 // Otherwise the image is centered. It is shrunk to the page only
                                 // when both its width and its height exceed the page less 0.5
                                 // inch.
                                 double origWidth = rptBGimg.getWidth();
                                 double origHeight = rptBGimg.getHeight();
 
                                if (rptBGimg.getWidth()>report.getPageWidth()-0.5
                                    && rptBGimg.getHeight()>report.getPageHeight()-0.5) {
                                        // shrink the image to the page size if it is larger than the page
                                        rptBGimg.setWidth(report.getPageWidth()-0.5);
                                        rptBGimg.setHeight(report.getPageHeight()-0.5);
                                }
 
                                this.writeReportImageHelper(rptBGimg,
                                        toTwips((float)((report.getPageWidth()-rptBGimg.getWidth())/2)),
                                        toTwips((float)((report.getPageHeight()-rptBGimg.getHeight())/2)),
                                        templates[i]);
 
                                 // set bg image size to original size
                                rptBGimg.setWidth(origWidth);
                                rptBGimg.setHeight(origHeight);
                         }
                }
                
                // Height of the page header as written in the last slice. pageBreak compares y
                // against it to spot a page that has nothing below its header.
                this.pageHeaderHeight = writeSection(report.getPageHeader(), this.hTable);
            }
            else
            {
                // pbreak is false: the footer goes at the bottom position already set and must not
                // trigger another page break.
                this.writeSection(report.getPageFooter(), fTable, false);                    
            }
            
            this.currentSection += 1;
        }

        // Puts the document buffer back in slot 0 after the per-slice swapping.
        this.templates[0] = original;
        
        this.currentSection = 1;
    }
    
    /**
     * Backgrounds are spliced in first so each slice is complete. Then slices 1..n are appended to
     * slice 0, each preceded by a page break, so each horizontal slice becomes its own RTF page.
     */
    protected void addAllTemplates() throws Exception
    {
        this.insertBackgroundTemplates();
        
        for (int i=1; i<templates.length; i++)
        {
            this.templates[0].write(new String("\\pagebb\\par\\pard\n").getBytes());
            this.templates[0].write(templates[i].toByteArray());
        }        
    }
    
    /*
     * This method inserts all the Page Background information into the Main Template, if there is any
     */
    private void insertBackgroundTemplates() throws Exception
    {
        // Rebuilds each template as: content before the offset, then the background output, then
        // the remaining content. The background frames therefore come before, and lie below, the
        // table content written after the offset.
        if (this.background_templates == null)
            return;
        
        for (int i=0; i<this.templates.length; i++)
        {
            byte[] content = this.templates[i].toByteArray();
            this.templates[i].reset();
            this.templates[i].write(content, 0, this.background_offset[i]);
            this.templates[i].write(this.background_templates[i].toByteArray());
            
            this.templates[i].write(content, this.background_offset[i], content.length - this.background_offset[i]);
        }
    }
    
    /**
     * Template 0 is kept because it holds the document so far; slices 1..n are emptied for the
     * next page. Background offsets move to the current template ends, so the next page's
     * backgrounds are spliced after what is already there.
     */
    protected void resetAllTemplates() throws Exception
    {
        for (int i=1; i<templates.length; i++)
        {
                if (templates[i] != null)
                    templates[i].close();
                
                templates[i].reset();
        }
        
        if (background_templates != null)
        {
            for (int i=0; i < background_templates.length; i++)
            {
                background_templates[i].reset();
                this.background_offset[i] = this.templates[i].size();
            }
        }
    }
    
    /**
     * Fresh lists for the repeating table headers of the next table; writeReportTable pushes and
     * pops entries in matching order.
     */
    protected void initRepeatSection()
    {
        this.sectionList = new Vector();
        this.tableList = new Vector();
    }
    
    /**
     * Column wrap applies only to columnar and mailing-label reports that define a ColumnWrap. The
     * wrap count is limited to what fits on the page. Example: pageWidth 12240 and wrap width 3600
     * give floor(3.4) - 1 = 2 extra columns. A negative or larger request is replaced by this
     * limit, and a negative result becomes 0.
     */
    void setColumnWrap() 
    {
        if (report.getReportType() != IReportTypeConstants.COLUMNAR && report.getReportType() != IReportTypeConstants.MAILINGLABELS)
        {
            resetColumnWrap();
        }
        else
        {
            
            if (report.getColumnWrap() != null) 
            {
                doColumnWrap = true;
                columnWrapWidth = toTwips(report.getColumnWrap().getX());
                
                columnWrapCount = report.getColumnWrap().getWrapCount();
                // check to calculate max number of columns per page given page size
                int autoColWrapCount = (int) Math.floor(pageWidth / columnWrapWidth) - 1;
                if (columnWrapCount < 0 || columnWrapCount > autoColWrapCount) {
                    columnWrapCount = autoColWrapCount;
                }
                if (columnWrapCount < 0) {
                    columnWrapCount = 0;
                }
            } 
            else 
            {
                resetColumnWrap();
            }
        }
    }

    /**
     * Turns column wrap off and clears its row counters, so skipCell stops dropping cells beyond
     * the wrap width.
     */
    void resetColumnWrap() 
    {
        columnWrapCount = 0;
        columnWrapWidth = 0;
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
     * Before any page-resetting section, the running counter is returned. After one, the page
     * within its section is looked up by pageCt, the absolute page, because currentPageNumber
     * restarts at 1 at each such section. In the counting pass pageLookup is still null.
     */
    protected int getCurrentPageNumber()
    {
        if (!this.resetPageNumber)
            return currentPageNumber;

        //look up by pageCt, which keeps counting when the page number is reset
        
        if (this.pageLookup != null && this.pageLookup.containsKey(new Integer(pageCt)))
        {
            int[] ipage = (int[]) this.pageLookup.get(new Integer(pageCt));
            
            if (ipage != null && ipage.length == 2)
                return ipage[0];
            else
                return currentPageNumber;
        }
        else
        {
            return currentPageNumber;
        }
    }
    
    /**
     * Same lookup as getCurrentPageNumber, but returns the second value, the page count of the
     * section that contains the current absolute page.
     */
    protected int getTotalPageNumber()
    {
        if (!this.resetPageNumber)
                    return totalPageNumber;

        //look up by pageCt, which keeps counting when the page number is reset

        if (this.pageLookup != null && this.pageLookup.containsKey(new Integer(pageCt)))
        {
            int[] ipage = (int[]) this.pageLookup.get(new Integer(pageCt));

            if (ipage != null && ipage.length == 2)
                return ipage[1];
            else
                return currentPageNumber;
        }
        else
        {
            return currentPageNumber;
        }
    }
    
    /**
     * Recreates and returns a copy of a ReportSection with all section's data resized.
     * 
     * @param data the ReportSection that needs to be resized
     * @return a copy of the ReportSection with resized content, or the section itself if nothing changed
     */
    protected ReportSection resizeSection(ReportGraphics reportGraphics,
            ReportSection data, ReportTable tbl) throws Exception {
            // Builds a deep copy at most once, tracked by copy, so the design section is never
            // altered. Changes that depend on the current tree path come first: formatted cells
            // replace cells by index, extra section cells are added, and a height override for the
            // path is applied.
            Report rpt = this.report;
        boolean resized = false;
            ReportSection rc = new ReportSection();
        
        boolean change = false;
        boolean copy = false;
        
        if (this.treeStructure != null)
        {
            if (data.hasFormattedCell(this.treeStructure))
            {
                if (!copy)
                    rc.deepCopy(data);
                
                copy = true;
                
                Hashtable fmtCells = rc.getFormattedCells(this.treeStructure);
                
                ReportCell[] dataArray = rc.getCells();
                
                for (int j=0; j<dataArray.length; j++)
                {
                    if (fmtCells.containsKey(new Integer(j)))
                        dataArray[j] = (ReportCell) fmtCells.get(new Integer(j));
                }
                
                change = true;
                resized = true;
            }
            
            if (data.hasSectionCells(this.treeStructure))
            {
                Vector vCell = data.getSectionCells(this.treeStructure);
                
                if (!copy)
                    rc.deepCopy(data);
                
                copy = true;
                
                if (vCell != null)
                {
                    for (int k=0; k<vCell.size(); k++)
                        rc.addData((ReportCell) vCell.elementAt(k));
                }
                
                change = true;
                resized = true;
            }
            
            if (data.getHeight(this.treeStructure) > 0)
            {
                if (!copy)
                    rc.deepCopy(data);
                
                copy = true;
                
                rc.setHeight(data.getHeight(this.treeStructure));
                
                change = true;
                resized = true;
            }
        }
        
        // Resize-to-fit cells trigger a copy only when no tree-dependent change has made one
        // already; the loop stops at the first such visible cell.
        for (int i = 0; i < data.getCellCount() && !change; i++) {
            if (data.getData(i).isVisible()
                    && data.getData(i).isResizeToFitContent()) {
                if (!copy)
                    rc.deepCopy(data);
                
                copy = true;
                change = true;
            }
        }

        Vector vDataToPimp = new Vector();

        // Fixed-size cells whose class is exactly ReportCell (the name test excludes subclasses),
        // plus grids, are collected for proportional scaling. Each resize-to-fit cell is formatted
        // with the current page numbers, and if its text needs more height,
        // resizeVerticallyAndShift grows it and moves the elements below it down.
        if (change) {
                    for (int i = 0; i < rc.getCellCount(); i++) {
                            ReportCell rc2 = rc.getData(i);
                            if (!rc2.isResizeToFitContent()) {
                    // add every element that needs to be resized to the vector
                    // if ReportCell or grid
                    if (rc2.getClass().getName().equalsIgnoreCase("sellerio.reportdesigner.ReportElements.ReportCell")) {
                        vDataToPimp.addElement(rc2);
                    } else if (rc2 instanceof ReportGrid) {
                        vDataToPimp.addElement(rc2);
                    }
                            } else {
                                    ReportCell formattedCell = tbl
                                                    .formatCell(rc2, this.getCurrentPageNumber(), this.currentSection,
                                                                                    this.getTotalPageNumber(), this.totalSections, rpt);
                                    
                                double cellH = reportGraphics.getTextHeight(formattedCell
                                                    .getText(), formattedCell.getRefFontToDraw(report.isAdjustFont()), formattedCell
                                                    .getWidth(), formattedCell.getAlign(), formattedCell.isNoWrap());
                                    if (cellH > formattedCell.getHeight()) {
                                    resized = true;
                                    ReportSection.resizeVerticallyAndShift(rc2, rc, (cellH - formattedCell
                                                            .getHeight()));
                                    }
                            }
                    }
        }
            
        // If the result is shorter than its minimum height and the section resizes to fit, the
        // collected elements are scaled by minHeight/height. For example, height 1.0 and minHeight
        // 1.5 give a factor of 1.5, so a 0.4-inch cell becomes 0.6 inches. The minimum height is
        // then read again and applied to the section.
        if (resized) {
            double minHeight = rc.getMinHeight();
            if (rc.getHeight() < minHeight) {
                if (rc.isResizeToFitContent()) {
                    double percentage = (minHeight - rc.getHeight())
                            / rc.getHeight() + 1;
                    for (int i = 0; i < vDataToPimp.size(); i++) {
                                            ReportElement re = (ReportElement) vDataToPimp
                                                            .elementAt(i);
                        re.setHeight(re.getHeight() * percentage);
                    }
                                        minHeight = rc.getMinHeight();
                }
                rc.setHeight(minHeight);
            }
            return rc;
        }

        // The original object is returned when nothing grew, so callers must not modify the
        // result.
        return data;
    }

    /**
     * Recreates and returns a copy of a <code>ReportTable</code> with all visible
     * columns resized.
     * 
     * @param tbl the <code>ReportTable</code> that needs to be resized
     * @return a copy of the <code>ReportTable</code> with all visible columns resize
     *         to fit content
     */
    protected ReportTable resizeTable(ReportGraphics reportGraphics, ReportTable tbl, int row) throws Exception {
        // Returns a version of the table for this row: a copy sized from the formatted row for
        // this row and tree path when one exists, a copy with resize-to-fit columns grown to their
        // text, or the table itself. rowElements is cleared first so a previous row's extra
        // elements never carry over.
        Report rpt = this.report;
        boolean change = false;
            ReportTable rux = new ReportTable();
        
        boolean copy = false;
        rowElements = null;
        double hKBfmt = 0.0;
        if (rows != null)
        {
    	    FormattedRowKey key;
        	// Tree tables key formatted rows by row and tree path; flat tables use a null path.
        	if (treeStructure == null || treeStructure.size() == 0) {
        		key = new FormattedRowKey(row, (int[]) null);
        	} else {
        		key = new FormattedRowKey(row, this.getTreeLevel());
        	}
        	
        	if (rows.containsKey(key)) {
    	    	FormattedRow fmtRow = (FormattedRow) rows.get(key);
        		if (fmtRow != null) {        		
        		    hKBfmt = fmtRow.getRowHeight();	
        		    rowElements = fmtRow.getRowElements();
        		    for (int i=0; i< tbl.getColumnCount(); i++) {
        		    	rux.addColumn(new ReportColumn());
        		    }
        		    rux.deepCopy(tbl);
        		    rux.setHeight(hKBfmt);        		    
        		    copy = true;
        		    change = true;
        		}        		
        	}        	
        }

        // Dual-color tracking runs only in the counting pass. The first call just stores the row's
        // values. Each later call flips a column's state when any of its key columns differs from
        // the previous row (a change to an empty string does not count) and stores the state on
        // the column for this row. After a first row A, the values A, B, B, C give false, true,
        // true, false.
        if (!calculated) {
                    if (previousRowValue == null) {
                            previousRowValue = new Object[tbl.getColumnCount()];
                            previousRowIsBGColor2 = new boolean[tbl.getColumnCount()];

                            for (int i = 0; i < tbl.getColumnCount(); i++) {
                                    previousRowValue[i] = tbl.getColumn(i).getData(row);
                                    previousRowIsBGColor2[i] = false;
                            }
                    } else {
                            for (int i = 0; i < tbl.getColumnCount(); i++) {
                                    int[] indexes = tbl.getColumn(i).getDualColorColInfoIndex();

                                    if (indexes != null) {
                                            boolean changed = false;

                                            for (int j = 0; j < indexes.length; j++) {
                                                    if ((previousRowValue[indexes[j]] == null && tbl
                                                                    .getColumn(indexes[j]).getData(row) != null)
                                                                    || (previousRowValue[indexes[j]] != null
                                                                                    && !previousRowValue[indexes[j]].equals(tbl
                                                                                    .getColumn(indexes[j]).getData(row))
                                                                                    && !new String("").equals(tbl.getColumn(
                                                                                                    indexes[j]).getData(row)))) {
                                                            changed = true;
                                                            break;
                                                    }
                                            }

                                            if (changed) {
                                                    previousRowIsBGColor2[i] = !previousRowIsBGColor2[i];
                                            }

                                            tbl.getColumn(i).setIsBGColor2(row, previousRowIsBGColor2[i]);
                                    }
                            }
                    }

                    // re-init previousRowValue
                    for (int i = 0; i < tbl.getColumnCount(); i++) {
                            previousRowValue[i] = tbl.getColumn(i).getData(row);
                    }
            }

        // A visible resize-to-fit column triggers a position copy, unless a formatted-row copy
        // already exists.
        for (int i = 0; i < tbl.getColumnCount() && !copy; i++) {
            if (tbl.getColumn(i).isVisible()
                    && tbl.getColumn(i).isResizeToFitContent()) {
                    rux.positionCopy(tbl);    
                copy = true;
            }
        }

        Vector vDataToPimp = new Vector();

        // Fixed columns are collected for scaling. Each resize-to-fit column is formatted for this
        // row, and when its text needs more height it grows and the columns below it shift down.
        if (copy) {
                for (int i = 0; i < rux.getColumnCount(); i++) {
                    if (!rux.getColumn(i).isResizeToFitContent()) {
                        vDataToPimp.addElement(rux.getColumn(i));
                } else {
                        ReportCell formattedCell = rux.formatCell(rux.getColumn(i), row, rpt);
                    double cellH = reportGraphics.getTextHeight(formattedCell
                            .getText(), formattedCell.getRefFontToDraw(report.isAdjustFont()), formattedCell
                            .getWidth(), formattedCell.getAlign(), formattedCell.isNoWrap());
                        if (cellH > formattedCell.getHeight()) {
                            change = true;
                            ReportTable.resizeVerticallyAndShift(rux.getColumn(i),
                                rux, (cellH - formattedCell
                                            .getHeight()));
                    }
                }
                }
        }

        // Grids with non-negative height join the scaled elements. The minimum-height scaling uses
        // the same arithmetic as in resizeSection.
        if (change) {
                for (int i = 0; i < rux.getImageCount(); i++) {
                    ReportImage rImg = rux.getImage(i);
                    if (rImg instanceof ReportGrid
                            && ((ReportGrid) rImg).getHeight() >= 0) {
                        vDataToPimp.addElement(rImg);
                    }
                }

                double minHeight = rux.getMinHeight();
                if (rux.getHeight() < minHeight) {
                    if (rux.isResizeToFitContent()) {
                        double percentage = (minHeight - rux.getHeight())
                                / rux.getHeight() + 1;
                        for (int i = 0; i < vDataToPimp.size(); i++) {
                                Object obj = vDataToPimp.elementAt(i);
                                ReportElement re = (ReportElement)obj;
                                re.setHeight(re.getHeight() * percentage);
                        }
                        minHeight = rux.getMinHeight();
                    }
                    rux.setHeight(minHeight);
                }

            return rux;
        }

        return tbl;
    }
    
    /**
     * Tree path as an int array for FormattedRowKey, or null outside any tree table.
     */
    protected int[] getTreeLevel()
    {
        if (treeStructure != null && treeStructure.size() > 0)
        {
            int[] ret = new int[treeStructure.size()];
            
            for (int i=0; i<treeStructure.size(); i++)
                ret[i] = ((Integer) this.treeStructure.elementAt(i)).intValue();
            
            return ret;
        }
        
        return null;
    }
    
    /**
     * Builds a key from the tree path, for example [0,2,1] gives "Tree_0_2_1". Returns null
     * outside a tree table, which also blocks addSectionTotalPagesTableEntry.
     */
    protected String getTreeStringKey()
    {
        if (treeStructure != null && treeStructure.size() > 0)
        {
            String ret = "Tree_";

            int size = treeStructure.size();
            
            for (int i=0; i<size-1; i++)
                ret += (((Integer) this.treeStructure.elementAt(i)).intValue() + "_");

            ret += ((Integer) this.treeStructure.elementAt(size-1));
            
            return ret;
        }
        
        return null;
    }

    /**
     * Index of the innermost subtable on the current path, or 0 outside a tree table.
     */
    protected int getCurrentSectionID()
    {
        if (treeStructure != null && treeStructure.size() > 0)
        {
            int size = treeStructure.size();
            
            return ((Integer) this.treeStructure.elementAt(size-1)).intValue();
        }
        
        return 0;
    }
    
    /**
     * Rewrites the registered repeating headers at the top of a new page, in registration order.
     * It stops at the section that caused the break, or at a section containing it, so neither
     * that section nor any header registered after it is written twice.
     */
    protected void writeRepeatSection(ReportSection rs) throws Exception 
    {
        if (sectionList != null)
        {
            for (int i=0; i<sectionList.size(); i++)
            {
                ReportSection inner = (ReportSection) sectionList.elementAt(i);
                
                if (inner == rs)
                    return;
                else
                {
                    //check to see if rs is a child of inner
                    for (int j=0; j<inner.getSectionCount(); j++)
                    {
                        if (inner.getSection(j) == rs)
                            return;
                    }
                    
                    this.writeSection(inner, (ReportTable) tableList.elementAt(i), true);
                }
            }                
        }
    }
    
    /**
     * Paired with removeRepeatSection inside writeReportTable, so the two lists act as parallel
     * stacks of open table headers and their tables.
     */
    protected void addRepeatSection(ReportSection rs, ReportTable tbl) 
    {
        sectionList.addElement(rs);
        tableList.addElement(tbl);
    }

    /**
     * Pops the most recent header and its table.
     */
    protected void removeRepeatSection() 
    {
        sectionList.removeElementAt(sectionList.size() - 1);
        tableList.removeElementAt(tableList.size() - 1);
    }

    /**
     * ColumnWrap markers are never drawn. With column wrap on, a cell whose right edge is beyond
     * the wrap width is dropped. For example, with a wrap width of 3600 twips, a cell at 2 inches
     * that is 1 inch wide ends at 4320 and is skipped.
     */
    protected boolean skipCell(ReportElement cell) 
    {
        if (cell instanceof ColumnWrap) {
            return true;
        }else if (!doColumnWrap) {
            return false;
        } else {
            if (toTwips(cell.getX() + cell.getWidth()) > columnWrapWidth) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Ends the current page and starts the next one: footer, watermark, merged slices, then
     * counters, header and repeating headers.
     */
    protected void pageBreak(ReportSection rs) throws Exception {
        
        // Nothing has been written below the page header yet, so breaking would leave an empty
        // page; for example, two consecutive sections that each start a new page.
        if (this.elementYPos <= this.pageHeaderHeight)
            return;
        
        elementXPos = 0;

        // y is set to the page height so the footer sits right below the usable area, the same as
        // for the final page.
        elementYPos = pageHeight;

        writePageSections(false);
        
        writeWaterMark();
        
        addAllTemplates();
        
        // During a fit dry run no page break marker is written, but the counters still advance so
        // pagebreaks can be rolled back.
        if (!checkFitGroupOnPage)
            this.templates[0].write(new String("\\pagebb\\par\\pard\n").getBytes());

        // currentPageNumber can be reset for a section, while pageCt always counts absolute pages;
        // pageCt is the key into pageLookup.
        currentPageNumber++;
        this.pageCt++;
        
        if (debug)
            System.out.println("CURRENT PAGE # = " + currentPageNumber);
        //we are using pagebreaks to keep track of the num of pagebreaks when doing fitInOnePage
            pagebreaks++;
        // A section that resets numbering makes the new page number 1, and the absolute page is
        // recorded as that section's start.
        if (rs != null && rs.isResetPageNumber())
        {
            this.currentPageNumber = 1;
            //saved page count
            this.savedStartPage = this.pageCt;
        }

        // Empties slices 1..n only after addAllTemplates has copied them into slice 0.
        resetAllTemplates();
        
        this.elementXPos = 0;
        this.elementYPos = 0;

        writePageSections(true);

        writeRepeatSection(rs);
    }
    
    /**
     * Breaks only when the remaining space is smaller than addY. For example, pageHeight 15000, y
     * 14000 and addY 1200 leave 1000 < 1200, so a break occurs.
     */
    protected void pageBreak(int addY, ReportSection rs) throws Exception {
        
        if ((pageHeight - elementYPos) >= addY) {
            // do nothing
        } else {
            pageBreak(rs);
        }
    }
    
    /**
     * Column-wrap-aware break. The array holds: [0] the current wrap column, [1] the y where the
     * wrap columns start, [2] how far down the last filled column reached. It returns the same
     * array, updated.
     */
    protected int[] pageBreak(int addY, int[] columnWrapCountAndCurX, int currentRow, int totalDataRowCount)
            throws Exception
    {
        if ((pageHeight - elementYPos) >= addY)
        {
            ;
        }
        else
        {
            // Wrap columns remain: rather than breaking the page, this column's y is saved in [2],
            // and y jumps back to the top of the wrap area for the next column.
            if (columnWrapCountAndCurX[0] < columnWrapCount)
            {
                columnWrapCountAndCurX[2] = elementYPos;
                elementYPos = columnWrapCountAndCurX[1];

                // Rows per column are captured at the first wrap on a page. With columnWrapCount 2
                // and columnWrapInitialRow 0, a wrap at row 20 gives columnWrapDisplayRow = 20 - 0
                // * 3 = 20.
                if (this.columnWrapDisplayRow == 0)
                {
                    this.columnWrapDisplayRow = currentRow
                            - this.columnWrapInitialRow * (columnWrapCount + 1);
                }

                columnWrapCountAndCurX[0]++;
            }
            else
            {
                // All wrap columns are full, so the page breaks for real: the wrap area restarts
                // at the new page's y, and the initial row accumulates the rows of the first
                // column.
                pageBreak(null);
                columnWrapCountAndCurX[0] = 0;
                columnWrapCountAndCurX[1] = this.elementYPos;
                
                columnWrapCountAndCurX[2] = this.elementYPos;
                
                this.columnWrapInitialRow = this.columnWrapDisplayRow
                        + this.columnWrapInitialRow;
                this.columnWrapDisplayRow = 0;
            }
        }
        return columnWrapCountAndCurX;
    }

    protected int writeSection(ReportSection rs, ReportTable tbl) throws Exception {
        return writeSection(rs, tbl, true);
    }
    
    /**
     * Writes a section and its child sections; only the parent's height, in twips, is returned.
     */
    protected int writeSection(ReportSection rs, ReportTable tbl, boolean pbreak) throws Exception {
        int ret = 0;
        
        //store original values
        Color bgColor = null;
        boolean pageBreak = false;
        boolean visible = false;
        boolean reset = false;
        
        // A script may change the background color, new-page flag, visibility and page reset for
        // this occurrence. The originals are saved here and restored below, so the next occurrence
        // starts from the design values.
        if (rs.getScriptObj() != null)
        {
             bgColor = rs.getBgColor();
             pageBreak= rs.isPrintOnNewPage();
             visible = rs.isVisible();
             reset = rs.isResetPageNumber();
            
             //apply changes in the script to this ReportSection
             rs.getScriptObj().applyScript(tbl, this.getCurrentPageNumber(), 
                                           this.currentSection, 
                                           this.getTotalPageNumber(), 
                                           this.totalSections, this.report, rs);
        }
        
        ret = writeSectionHelper(rs, tbl, pbreak);
        
        // Child sections inherit the parent's repeat-on-every-page flag and are written right
        // after it, using the same table.
        for (int i=0; i < rs.getSectionCount(); i++)
        {
            ReportSection tmp = rs.getSection(i);
            tmp.setRepeatOnEveryPage(rs.isRepeatOnEveryPage());
            writeSectionHelper(tmp, tbl, pbreak);
        }
        
        //restore ReportSection values to their original state
        if (rs.getScriptObj() != null)
        {
            rs.setBgColor(bgColor);
            rs.setPrintOnNewPage(pageBreak);
            rs.setVisible(visible);
            rs.setResetPageNumber(reset);
        }
        
        return ret;
    }

	/**
	 * True when every level of the tree path is 0, meaning the current group is the first at each
	 * level; an empty path also gives true.
	 */
	private boolean isFirstValue()
    {
        int[] levels = QbUtil.convertVectorToIntArray(this.treeStructure);
        
        for (int i=0; i<levels.length; i++)
        {
            if (levels[i] != 0)
                return false;
        }
        
        return true;
    }
    
    /**
     * A section that resets page numbers always starts a new page, except when it prints on a new
     * page, skips the first value, and this is the first value. Any other section starts a new
     * page only if it prints on a new page and is not a skipped first value.
     */
    private boolean printOnNewPage(ReportSection rs)
    {
        if (rs.isResetPageNumber())
        {
            if (rs.isPrintOnNewPage() && rs.isSkipFirstValue() && isFirstValue())
            {
                // do nothing
            }
            else
            {
                //a section that resets the page number starts on a new page
                return true;
            }
        }
        else
        {
            if (!rs.isPrintOnNewPage())
            {
                //do nothing
            }
            else
            {
            	if(rs.isSkipFirstValue() && isFirstValue())
            	{
            		// do nothing
            	}            	
            	else 
            	{
                    return true;
            	}
            }
        }        
        return false;
    }
    
    /**
     * Writes one section at the cursor and advances y past it. Empty sections return 0 without
     * moving, but can still cause a page break.
     */
    protected int writeSectionHelper(ReportSection rs, ReportTable tbl, boolean pbreak) throws Exception {
        int ret = 0;

        if (rs != null) {
            if (rs.isVisible()) {
                
                // The first page-resetting section creates the tracking tables and records its
                // tree key, so addSectionTotalPagesTableEntry can match it later.
                if (rs.isResetPageNumber())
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
                
                // The forced page break happens before the emptiness check, so a section with no
                // drawable data can still start a new page.
                if (this.printOnNewPage(rs))
                    pageBreak(rs);

                if (hasNoData(rs)) {
                    return 0;
                }

                // The resized copy determines the height used for the fit check, the background
                // color band and the advance.
                ReportSection rsCopy = resizeSection(reportGraphics, rs, tbl);
                
                // Header and table sections break the page if their resized height does not fit;
                // page footers pass false.
                if (pbreak)
                    pageBreak(toTwips(rsCopy.getHeight()), rs);

                // print background color
                writeSectionBgColor(rsCopy);

                ReportCell[] rc = rsCopy.sortCell(1, true);
                // Bottom of the section; finished resize-to-fit sub reports that reach lower raise
                // it.
                int totalY = elementYPos + toTwips(rsCopy.getHeight());
                
                // sub reports that could not be written completely on the current page
                Vector allOneTimeRTFSubReportsLeft = new Vector();

                // Page headers and footers never column-wrap. doColumnWrap is switched off while
                // they are written so skipCell keeps their wide cells, and it is restored after
                // the loop.
                int colWrapCount = columnWrapCount;
                boolean doColWrap = doColumnWrap;
                if( rs==report.getPageHeader() || rs==report.getPageFooter() ) {
                        colWrapCount = 0;
                        doColumnWrap = false;
                }

                // The section content is drawn once for each wrap column, each copy shifted right
                // by columnWrapWidth. Without column wrap the loop runs once, at x 0.
                for( int w=0; w<=colWrapCount; w++ ) {

                        int x = w * columnWrapWidth;

                        elementXPos = x ;

                        for (int i = 0; i < rc.length; i++) {
                                if (!(rc[i] instanceof ReportLine)
                                                && !(rc[i] instanceof ReportGrid)) {
                                        if( !skipCell(rc[i]) ) {

                                                // check to overflow to next line
                                                sectionBreak(toTwips(rc[i].getX()), toTwips(rc[i].getWidth()));

                                                // Page header and footer elements that end beyond
                                                // the page width are dropped. Other sections'
                                                // elements can move into later slices through
                                                // sectionBreak.
                                                if( !(rs==report.getPageHeader() || rs==report.getPageFooter())
                                                        || (toTwips(rc[i].getX()+rc[i].getWidth()) <= pageWidth) ) {

                                                    ReportElement reportElement = tbl.formatCell(rc[i], this.getCurrentPageNumber(), this.currentSection, 
                                                                                    this.getTotalPageNumber(), this.totalSections, this.report);
                                                    if( reportElement instanceof SubReportObject 
                                                    ||  reportElement instanceof ReportRTFObject ) {                
                                                        // Sub reports in repeating sections or in the page
                                                        // header or footer are not resized to fit, so their
                                                        // yLimit cuts them at their own height.
                                                        if( rsCopy.isRepeatOnEveryPage() 
                                                        ||  (rs == report.getPageHeader() || rs == report.getPageFooter()) ) {
                                                                //sub reports in repeated sections and page header/footer are not auto-sized
                                                                reportElement.setResizeToFitContent(false);
                                                        }

                                                            //when checking for FitOnGroup...don't show any reports..
                                                        if( (!this.checkTotalPageNumber && !this.checkFitGroupOnPage) || reportElement.isResizeToFitContent() ) {
                                                                RTFSubReport rpt=null;
                                                                if( reportElement instanceof SubReportObject )
                                                                    rpt = writeSubReport((SubReportObject)reportElement, tbl);
                                                                else
                                                                        //must be RTFObject
                                                                    rpt = writeRTFObject((ReportRTFObject)reportElement, tbl);

                                                                // A finished resize-to-fit sub report can push
                                                                // totalY down. An unfinished one is queued so it can
                                                                // continue on the following pages.
                                                                if( rpt!=null && rpt.isFinished() ) {
                                                                        if(( rpt.elementYPos > totalY) && reportElement.isResizeToFitContent()) 
                                                                                totalY = rpt.elementYPos;
                                                                }                                                                        
                                                            else {
                                                                if( rpt!=null )
                                                                    allOneTimeRTFSubReportsLeft.insertElementAt(rpt, 0);   
                                                            }
                                                        }
                                                    }
                                                    else if (!this.checkTotalPageNumber && !this.checkFitGroupOnPage)
                                                        writeTableDataElement(reportElement, tbl, rsCopy);
                                                }
                                        }
                                }
                        }

                    /* Iterate over the cells again for lines and grids 
                    *  so that they are drawn after the other elements
                    */
                        elementXPos = x;
                        for (int i = 0; i < rc.length; i++) {

                                if ((rc[i] instanceof ReportLine) || (rc[i] instanceof ReportGrid)) {

                                        if( !skipCell(rc[i]) ) {

                                                // check to overflow to next line
                                                sectionBreak(toTwips(rc[i].getX()), toTwips(rc[i].getWidth()));

                                                if( !(rs==report.getPageHeader() || rs==report.getPageFooter())
                                                        || (toTwips(rc[i].getX()+rc[i].getWidth()) <= pageWidth) ) {

                                                    ReportElement reportElement = tbl.formatCell(rc[i], this.getCurrentPageNumber(), this.currentSection, 
                                                                                    this.getTotalPageNumber(), this.totalSections, this.report);
                                                    writeTableDataElement(reportElement, tbl, rsCopy);
                                                }
                                        }
                                }
                        }

                }
                
                this.doColumnWrap = doColWrap;

                // With unfinished sub reports, the following pages are written now and y becomes
                // the lowest finished bottom. Otherwise y advances by the section height, or to
                // totalY if that is lower on the page.
                if( allOneTimeRTFSubReportsLeft.size() > 0 )
                    elementYPos = writeRemainingSubReports(allOneTimeRTFSubReportsLeft, rs); 
                else {
                        elementYPos += (toTwips(rsCopy.getHeight()));
                    if (totalY > elementYPos) {
                        elementYPos = totalY;
                    }
                }

                elementXPos = 0;
                // Only the resized section height is returned; overflow from sub reports is not
                // included.
                ret = toTwips(rsCopy.getHeight());
            }
        }

        return ret;
    }
    
    /**
     * Top-level tables start at break level 0.
     */
    protected void writeReportTable(ReportTable tbl) throws Exception {
        writeReportTable(tbl, 0);
    }
    
    //added level for tracking current breaklevel
    protected void writeReportTable(ReportTable tbl, int level) throws Exception {
        // level indexes report.breakColIndex, so each nested subtable checks the fit-group
        // settings of its own break column.
        writeSection(tbl.getHeader(), tbl);
        //if header section should repeat at every page break, then put the tbl in the global list
        if (tbl.getHeader().isRepeatOnEveryPage())
            addRepeatSection(tbl.getHeader(), tbl);
        
        if (this.treeStructure == null)
            this.treeStructure = new Vector();
        
        if (tbl instanceof ReportTreeTable) {

            ReportTreeTable rtbl = (ReportTreeTable) tbl;

            // Each subtable's index is pushed onto the tree path here and popped at the end of the
            // recursive call, after that subtable's footer.
            for (int i = 0; i < rtbl.countSubTable(); i++) {
            
                this.treeStructure.addElement(new Integer(i));
                
                // indexArray, when present, maps the display position to the subtable to write.
                int index = rtbl.indexArray == null? i: rtbl.indexArray[i];

                //do not start fit on one page possiblity check for the column/group 
                //wherein fit on one page and skip first value for fgr is not checked

                //if fit group on page then temporarily store sectionYPos
                if (!this.checkFitGroupOnPage && report.breakColIndex!=null && report.breakColIndex.length > level 
                        && (!(report.colInfo[report.breakColIndex[level]].skipFirstValueForFitGroup()) || i > 0)
                        && report.colInfo[report.breakColIndex[level]].isFitGroupOnPage()) {
                    //do fitting calculation and then start writing
                    //reset pagebreak variable
                    pagebreaks = 0;
                    // Fit group on page: the group is written once as a dry run that counts page
                    // breaks, then positions and the tree path are restored. If the dry run broke
                    // pages, the counters roll back and one real break is made, so the group
                    // starts on a fresh page. Example: on page 3, a dry run that reaches page 5
                    // (pagebreaks 2) rolls back to 3 and then breaks to 4.
                    int sectionXPos = elementXPos;
                    int sectionYPos = elementYPos;
                    
                    // The dry run pops the tree path; it is restored afterwards for the real write.
                    Vector savedTree = (Vector) this.treeStructure.clone();
                    
                    //calculate 
                    checkFitGroupOnPage = true;
                    // An exception during the dry run is ignored; the breaks counted up to that
                    // point decide.
                    try {
                    writeReportTable(rtbl.getSubTable(index), level+1);
                    }
                    catch (Exception e) {
                        
                    }

                    checkFitGroupOnPage = false;
                    
                    // The dry run pops path entries, so the saved copy is put back before the real
                    // write.
                    this.treeStructure = savedTree;
                    
                    //reset
                    elementXPos = sectionXPos;
                    elementYPos = sectionYPos;
                    
                    //if writing to this group causes a page break then do a pagebreak
                    if (pagebreaks > 0) {
                        
                        currentPageNumber = currentPageNumber - pagebreaks;
                        this.pageCt = this.pageCt - pagebreaks;
                        pageBreak(null);
                    }
                }                
                
               // Real write of the group, with output enabled.
               writeReportTable(rtbl.getSubTable(index), level+1);
            }

        } else {

            // A leaf table: its rows are written directly.
            this.writeCells(tbl);
        }

        writeSection(tbl.getFooter(), tbl);
        
        // The entry is attempted both before and after popping the tree path. A page-resetting
        // section registered with this level's key or with the enclosing level's key therefore
        // gets its page count updated.
        this.addSectionTotalPagesTableEntry();

        // Pops this level; at the outermost level the path is cleared completely.
        if (this.treeStructure.size() > 1)
                this.treeStructure.removeElementAt(this.treeStructure.size() - 1);
        else
            this.treeStructure.removeAllElements();

        this.addSectionTotalPagesTableEntry();
        
        if (tbl.getHeader().isRepeatOnEveryPage())
            removeRepeatSection();
    }
    
    /*
     * Functionality to add an entry to the Hashtable mapping current TreeString ID 
     * to the current page number
     */
    protected void addSectionTotalPagesTableEntry()
    {
        // Records the number of pages since the reset (currentPageNumber) together with the
        // section's start page. Only the matching key is recorded, and only in the counting pass.
        // For a key already present, the last vector entries are removed first, on the assumption
        // that they belong to this key.
        if (this.sectionTotalPagesTable != null &&
                this.getTreeStringKey() != null &&
                this.treeCopy.equals(this.getTreeStringKey()) &&
                this.populateTable)
        {
            if (this.sectionTotalPagesTable.containsKey(this.getTreeStringKey()))
            {
                this.sectionTotalPages.removeElementAt(this.sectionTotalPages.size() - 1);
                this.sectionStartPage.removeElementAt(this.sectionStartPage.size() - 1);
            }
            this.sectionTotalPagesTable.put(this.getTreeStringKey(), new Integer(currentPageNumber));
            this.sectionTotalPages.addElement(new Integer(currentPageNumber));
            this.sectionStartPage.addElement(new Integer(this.savedStartPage));
        }
    }
    
    /**
     * Writes a table's rows: it paginates with column wrap, places one-time elements, writes the
     * master section on the first row, and draws cells, extra row elements, lines and grids for
     * each row.
     */
    protected void writeCells(ReportTable currentTable) throws Exception {
        if (!currentTable.isVisible())
        {
            return;
        }
        
        int totalRow = currentTable.getRowCount();
        
        ReportImage[] unitary = currentTable.getSortedImages();

        SubReportObject[] subReports = currentTable.getSortedSubReports();

        ReportRTFObject[] rtfObjs = currentTable.getSortedRTFObjects();
        
        // sub reports that could not be written completely on the current page
        Vector allOneTimeRTFSubReportsLeft = new Vector();
        
        //initialize the background_template objects here
        
        this.background_templates = new ByteArrayOutputStream[templates.length];
        // Section background colors written while this table is laid out are collected per slice.
        // They are spliced in at each slice's current size, below the row content.
        this.background_offset = new int[templates.length];

        for (int i=0; i<this.templates.length; i++)
        {
            this.background_templates[i] = new ByteArrayOutputStream();
            this.background_offset[i] = templates[i].size();
        }
        
        // One-time elements are images (not lines or grids), sub reports and RTF objects. Each is
        // drawn once and can carry over to later pages, with its y offset tracked in the parallel
        // vector.
        Vector oneTimeCells = new Vector();//vector of ReportCells that break accross page
        Vector oneTimeZPositions = new Vector();//vector of y location of the broken cells

        // Elements are inserted at the front and consumed from the end, so they are processed in
        // sorted order: images, then sub reports, then RTF objects.
        for (int i = 0; i < unitary.length; i++) {
            if (!(unitary[i] instanceof ReportLine)
                    && !(unitary[i] instanceof ReportGrid)) {
                if( !skipCell(unitary[i]) ) {
                    //add all 'one-time' image objects to the list
                    oneTimeCells.insertElementAt(unitary[i], 0);
                    oneTimeZPositions.insertElementAt(new Integer(toTwips(unitary[i].getY())), 0);
                }
            }
        }

        for (int i = 0; i < subReports.length; i++) {
            //add all 'one-time' RTFSubReport objects to the list
            oneTimeCells.insertElementAt(subReports[i], 0);
            oneTimeZPositions.insertElementAt(new Integer(toTwips(subReports[i].getY())), 0);
        }
        
        for( int i=0; i<rtfObjs.length; i++ ) {
            //add all 'one-time' RTFObject objects to the list
            oneTimeCells.insertElementAt(rtfObjs[i], 0);
            oneTimeZPositions.insertElementAt(new Integer(toTwips(rtfObjs[i].getY())), 0);
        }

        int totalOneYPos = 0;

        // The master section is resized and written only on the first row, and its bottom counts
        // toward the first row's page-fit height.
        ReportSection master = currentTable.getMasterSection();

        /*
         * [0] current column wrap, [1] y position where the column wraps start,
         * [2] y position reached before the last wrap
         */
        int[] columnWrapCountAndCurX = { 0, this.elementYPos, this.elementYPos };

            //reset colwrap values for table
            this.resetColumnWrapTableUI();
            ReportTable originalTbl = currentTable;
            ReportTable tbl = currentTable;

            // Formatted rows come from the unresized table and are read by resizeTable for each
            // row.
            rows = originalTbl.getFormattedRows();
        	
            for (int row = 0; row < totalRow; row++) {
                int dataRow = row;
                if (tbl.indexArray != null)
                    dataRow = tbl.indexArray[row];

                elementXPos = 0;

                // Each row gets its own resized table. Images are fetched again because a resized
                // copy has its own image list.
                tbl = resizeTable(reportGraphics, originalTbl, dataRow);

                // reinit Images in case of resize
                unitary = tbl.getSortedImages();
                
                // A row with no visible elements and no extra row elements is skipped, except for
                // the first row when one-time elements still have to be placed.
                if (rowElements == null && !tbl.hasVisibleElements() && (row > 0 || oneTimeCells.size() == 0))
                {
                	continue;
                }

                ReportColumn[] cells = tbl.getSortedVisibleColumns();

                // page break required?
                int curTableHeight = toTwips(tbl.getHeight());

                // On the first row, the page-fit height becomes the larger of the row height and
                // the master section's bottom.
                if (!hasNoData(master) && row == 0) {
                    master = resizeSection(reportGraphics, master, tbl);
                    curTableHeight = toTwips(master.getHeight() + master.getY()) > curTableHeight ? toTwips(master.getHeight() + master.getY()) : curTableHeight;
                }

                int lastPageNumber = currentPageNumber;
                
                // A table that prints on a new page breaks before every row except the first;
                // otherwise the column-wrap-aware check decides.
                if (tbl.isPrintOnNewPage() && row!= 0)
                    pageBreak(null);
                else
                    columnWrapCountAndCurX = pageBreak(curTableHeight, columnWrapCountAndCurX, dataRow, totalRow);

                // one-time elements are written on the first row and on every new page
                if (currentPageNumber > lastPageNumber || row==0)
                    totalOneYPos = writeVisibleOneTimeElements(oneTimeCells, oneTimeZPositions, allOneTimeRTFSubReportsLeft, tbl);
                
                if (!hasNoData(master) && row == 0) {
                    elementXPos = 0;
                    sectionBreak(toTwips(master.getX()), toTwips(master
                    .getWidth()));

                    writeMasterSection(master, tbl);
                    if (totalOneYPos < elementYPos + toTwips(master.getY()) + toTwips(master.getHeight()) ) {
                        totalOneYPos  = elementYPos + toTwips(master.getY()) + toTwips(master.getHeight());
                    }
                }

                // The row's x offset is the wrap column times the wrap width. The background band
                // spans the whole page width, so it is drawn only for the first column.
                int wrapX = columnWrapCountAndCurX[0] * columnWrapWidth;
                elementXPos = wrapX;
                if (wrapX == 0)
                    writeSectionBgColor(tbl);

                if(!this.checkTotalPageNumber && !this.checkFitGroupOnPage) 
                {
                		for (int i = 0; i < cells.length; i++) {
                			// colum wrap
                			if (skipCell(cells[i])) {
                			    continue;
                			}
                			// The row index passed to formatCell is row - columnWrapDisplayRow *
                			// wrap column - columnWrapCount * columnWrapInitialRow. With count 2,
                			// initial row 0 and 20 rows per column, row 25 in wrap column 1 gives
                			// 25 - 20 - 0 = 5.
                			ReportCell current = tbl.formatCell(cells[i], dataRow,
        							row - this.columnWrapDisplayRow
        									* columnWrapCountAndCurX[0]
                					- columnWrapCount
        							* this.columnWrapInitialRow, report);
                			sectionBreak(toTwips(current.getX()), toTwips(current
                    				.getWidth()));
                			
                			writeTableDataElement(current, tbl, tbl);
                		}
        	
        			if(rowElements != null)            
        			{            	
        				for (int i = 0; i < rowElements.size(); i++) {
        					writeTableDataElement((ReportCell)rowElements.elementAt(i), tbl, tbl);
        				} 
        			}
        	
        	        /* Iterate over the images again for lines and grids 
        	         *  so that they are drawn after the cell backgrounds
        	         */
                		elementXPos = wrapX;
                		for (int i = 0; i < unitary.length; i++) {
                				// colum wrap
                				if(skipCell(unitary[i])) {
                					continue;
                				}
                				sectionBreak(toTwips(unitary[i].getX()), toTwips(unitary[i].getWidth()));
                				
                				if (unitary[i] instanceof ReportLine || unitary[i] instanceof ReportGrid) {
    								writeTableDataElement(unitary[i], tbl, tbl);
                				}
                		}
                }
                
                // y advances only when the row drew something.
                if (tbl.hasVisibleElements() || rowElements != null) {
                    elementYPos += toTwips(tbl.getHeight());
                }
            }
            
            // Backgrounds are spliced now. Clearing the buffers makes later section colors go
            // straight into the templates.
            this.insertBackgroundTemplates();
            this.background_templates = null;
            this.background_offset = null;
        
            // Remaining sub reports and one-time elements continue on the following pages, and y
            // becomes the last bottom they reach.
            if (allOneTimeRTFSubReportsLeft.size() > 0) {
                this.elementYPos = writeRemainingSubReports(allOneTimeRTFSubReportsLeft, oneTimeCells, oneTimeZPositions, null, tbl);
            } else {
            	if (elementYPos < totalOneYPos )
                {
                    elementYPos = totalOneYPos;
                }
                // With column wrap, y must be at least as low as the deepest wrap column filled.
                if (elementYPos < columnWrapCountAndCurX[2]) {
                    elementYPos = columnWrapCountAndCurX[2];
                }                
            }
            
            elementXPos = 0;
    }

    /**
     * Moves elementXPos to the start of the next page width if an element at the given
     * x position and width would cross a page width boundary.
     * 
     * @param x the x position of the element, in twips
     * @param width the width of the element, in twips
     */
    protected void sectionBreak(int x, int width) {
        // Moves an element that would straddle a slice boundary so it starts at the next slice;
        // the shift stays in elementXPos for the rest of the row. Example: pageWidth 12240 with x
        // 11000 and width 2000 gives ceil(13000/12240) = 2 against ceil(11000/12240) = 1, so
        // elementXPos grows by 1240 and the element starts at 12240. An element that ends exactly
        // on the boundary is not moved.
        if (Math.ceil((double) (x + elementXPos + width) / pageWidth) != Math.ceil((double) (x + elementXPos) / pageWidth)
                && (x + elementXPos) % pageWidth != 0) {
            elementXPos = elementXPos + pageWidth - (x + elementXPos) % pageWidth;
        }
    }

    /**
     * Returns the x position of an element relative to the current x position, in twips.
     * 
     * @param re the report element
     * @return x position for an element
     */
    protected int getX(ReportElement re) {
            // x within the whole unbounded layout, in twips; getAbsoluteX later converts it to a
            // position on a slice.
            return toTwips(re.getX()) + this.elementXPos;
    }

    /**
     * Returns the y position of an element relative to the current y position, in twips.
     * 
     * @param re the report element
     * @return y position for an element
     */
    protected int getY(ReportElement re) {
            return elementYPos + toTwips(re.getY());
    }
    
    /*
     * This method returns the x value relative to the current template as these x values we get are relative to the entire Infinite Template
     */
    protected int getAbsoluteX(int x, int idx)
    {
        // Converts a layout x into a page position for slice idx. For example, x 15000 with
        // pageWidth 12240 and idx 1 gives 2760 plus the left margin. Out-of-range indexes use the
        // remainder instead.
        if (idx < 0 || idx >= this.templates.length)
        {
                return (x % this.pageWidth) + this.leftMargin;
        }
        int newx = x - this.pageWidth * idx;
        return newx + this.leftMargin;
    }
    
    /*
     * In RTF the y position is relative to the page and only needs the top margin.
     */
    protected int getAbsoluteY(int y)
    {
        // Paper margins are set to 0 in the RTF header, so the top margin is added to every
        // frame's y here.
        return y + this.topMargin;
    }
    
    protected int getTemplateIndex(int x)
    {
        // Integer division picks the slice. For example, x 15000 with width 12240 gives 1.
        // Negative or too-large indexes fall back to slice 0.
        int idx = (int) Math.floor(x / this.pageWidth);

        if (idx > 0 && idx < this.templates.length)
            return idx;
        else
            return 0;
    }

    /**
     * Always true here; writeTableDataElement also checks the element's own visibility flag.
     */
    protected boolean isVisible(ReportElement re) {
            return true;
    }

    /**
     * Writes a report element to the current template.
     * 
     * @throws Exception
     */
    protected void writeTableDataElement(ReportElement elem, ReportTable reportTable, ReportTableElement rte) throws Exception {
        // write only if not in the middle of checking for total page numbers
        if (!this.checkTotalPageNumber && !this.checkFitGroupOnPage)
        {
        	// write only if visible
        	if (this.isVisible(elem) && elem.isVisible())
        	{
        		// Dispatches by element type. Lines and grids are tested before images, and
        		// anything left over, including barcode cells, goes to writeText.
        		if (elem instanceof ReportChartObject)
        		{
        			ReportCell[] rcArray = null;
        			
        			if (rte instanceof ReportSection)
        			    rcArray = ((ReportSection) rte).getData();
        			
                    this.writeReportChart((ReportChartObject) elem, reportTable, rcArray);
        		}
                else if (elem instanceof ReportLine)
                {
                	this.writeReportLine((ReportLine) elem, rte);
                }
                else if (elem instanceof ReportGrid)
                {
                	this.writeReportGrid((ReportGrid) elem, rte);
                }

                // image
                else if (elem instanceof ReportImage
                                && !(elem instanceof ReportLine)
                                && !(elem instanceof ReportGrid))
                {
                	this.writeReportImage((ReportImage) elem);
                }
                else
                {
                    // cell
                    this.writeText(elem);
                }
        	}
        }
    }

    /*
     * Writes Report Charts if any
     */
    private void writeReportChart(ReportChartObject rChObj, ReportTable rptTbl, ReportCell[] rcArray) throws Exception
    {
        // The chart is exported and buff[0] is embedded as PNG data with \pngblip and \bin, sized
        // to the element in twips.
        byte[][] buff = ChartObject.export(10, this.report, rptTbl, rcArray, rChObj, QbUtil.toPixel(rChObj.getWidth()), QbUtil.toPixel(rChObj.getHeight()));

        int width = toTwips(rChObj.getWidth());
        
        int height = toTwips(rChObj.getHeight());
        
        int x = this.getX(rChObj);
        
        int idx = this.getTemplateIndex(x);
        
        int new_x = this.getAbsoluteX(x, idx);
        
        int y = this.getAbsoluteY(this.getY(rChObj));
        
        StringBuffer border = new StringBuffer(200);

        if (rChObj.getBorder() > 0 && rChObj.getBorderColor() != null) {
            // The border is 20 twips per border unit, capped at 75. The frame moves out by that
            // amount and grows by twice it. With border 2, the frame moves 40 twips left and up
            // and grows 80 wider and taller.
            int boarderWidth = rChObj.getBorder() * 20;

            // don't allow border to exceed 75 twips
            if (boarderWidth > 75) {
                boarderWidth = 75;
            }
            new_x = new_x - boarderWidth;
            y = y - boarderWidth;
            width += 2*boarderWidth;
            height += 2*boarderWidth;
            
            border.append("\\box\\brdrw").append(boarderWidth).append("\\brdrcf").append(getColorIndex(rChObj.getBorderColor()));

        }

        
        // Written into the slice that owns the chart's x position.
        ByteArrayOutputStream old = this.templates[idx];
        
        StringBuffer template = new StringBuffer(200);
        
        template.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx").append(new_x).append("\\pvpg\\posy").append(y).append("\\f0\\fs2").append(" {\\pict").append(border).append("\\pngblip\\bin").append(buff[0].length).append(" ");
        
        old.write(template.toString().getBytes());
        
        old.write(buff[0]);
        
        old.write(new String("}\\par\\pard\n").getBytes());
    }
    
    /**
     * Chooses the slice from x and writes the image at the slice-relative position.
     */
    private void writeReportImage(ReportImage rpt_img) 
    {
        int x = this.getX(rpt_img);
        
        int idx = this.getTemplateIndex(x);
        
        int new_x = this.getAbsoluteX(x, idx);
        
        this.writeReportImageHelper(rpt_img, new_x, this.getAbsoluteY(this.getY(rpt_img)), this.templates[idx]);
    }
    
    private void writeReportImageHelper(ReportImage rpt_img, int x, int y, ByteArrayOutputStream baos)
    {
            try
            {
            // Without stored bytes, the image is read from the database relative path, from a file
            // URL's path, or from the URL string, depending on the source.
            byte[] ba = null;
            if(rpt_img.getBytes() == null) {
            	String filename = "";
                if( rpt_img.isDBImage() )
                    filename = rpt_img.getRelativePath();
                else if (rpt_img.getImageURL().toString().startsWith("file:")) {
                	filename = rpt_img.getImageURL().getFile();
                } else {
                        filename = rpt_img.getImageURL().toString();
                }
                ReadDataFile rd1 = new ReadDataFile();
                DataInputStream dis = rd1.getInputStream(filename);
                Vector vctFileStream = new Vector();
                boolean boolLoop = true;
                ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                // Reads one byte at a time until EOFException signals the end of the stream.
                while (boolLoop)
                {
                        try {
                                byte b = dis.readByte();
                                baos1.write(b);

                        }
                        catch (EOFException eof)
                        {
                                boolLoop = false;
                        }
                }
                ba = baos1.toByteArray();
                baos1.close();
                dis.close();
            }
            else 
                ba = rpt_img.getBytes();
            // The image is always re-encoded as PNG, whatever its source format, so it can be
            // embedded with \pngblip.
            Image image = Toolkit.getDefaultToolkit().createImage(ba);  
            ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
            if( !IOUtil.isJimiIncluded() ) 
                throw new Exception("Please include ExportLib.jar in your classpath.");

            PNGJimiEncoder.createPNGImage(image, baosTemp, 0);
            baosTemp.close();
            ba = baosTemp.toByteArray();

            // scale the picture to the size of the element
            int imageScalex = 100;
            int imageScaley = 100;
            try {
                MediaTracker tracker = new MediaTracker(ServerMessage.getComponent());
                tracker.addImage(image, 0);
                tracker.waitForID(0);

                if (tracker.isErrorID(0)) {
                    throw new Exception("Failed to retrieve default size for image.");
                }

                // The scale is the element size divided by the image's natural size, as a
                // percentage. A 200-pixel element with a 100-pixel image gives 200. If the size
                // cannot be read, 100 is kept.
                imageScalex = (int) Math.rint((double) rpt_img.getWidthOfElement() / image.getWidth(null) * 100);
                imageScaley = (int) Math.rint((double) rpt_img.getHeightOfElement() / image.getHeight(null) * 100);                    
            } catch (Exception e) {
                //use default 100
                
            }
                    int width = toTwips(rpt_img.getWidth());
                    int height = toTwips(rpt_img.getHeight());
                    StringBuffer border = new StringBuffer(200);
    
                    // Same border rule as for charts: 20 twips per unit, capped at 75, with the
                    // frame expanded outward.
                    if (rpt_img.getBorder() > 0 && rpt_img.getBorderColor() != null) {
                            int boarderWidth = rpt_img.getBorder() * 20;
    
                            // don't allow border to exceed 75 twips
                            if (boarderWidth > 75) {
                                    boarderWidth = 75;
                            }
                            x = x - boarderWidth;
                            y = y - boarderWidth;
                            width = width + 2 * boarderWidth;
                            height = height + 2 * boarderWidth;
    
                            border.append("\\box\\brdrw").append(boarderWidth).append("\\brdrcf").append(getColorIndex(
                                            rpt_img.getBorderColor()));
                    }
    
                    StringBuffer sbHeader = new StringBuffer(200);
                    sbHeader.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx")
                    .append(x).append("\\pvpg\\posy").append(y).append("\\f0\\fs2").append(" {\\pict").append(border)
                    .append("\\pngblip\\picscalex").append(imageScalex).append("\\picscaley").append(imageScaley);
                    sbHeader.append("\\bin").append(ba.length).append(" ");
                    baos.write(sbHeader.toString().getBytes());
                    baos.write(ba);
                    baos.write(new String("}\\par\\pard ").getBytes());
            } catch (Exception ex)
            {
                    ex.printStackTrace();
            }
    }
    
    /**
     * Draws a line as a frame with a single border. Nothing is drawn without a line color, and
     * ColumnWrap markers are never drawn.
     */
    private void writeReportLine(ReportLine line, ReportTableElement rte) throws Exception
    {
    	//don't print out vertical column data
    	if (line instanceof ColumnWrap)
    		return;
    	
    	if (line.getBgColor() != null)
    	{
    		int width = toTwips(line.getWidth());
    		
    		int height = toTwips(line.getHeight());
    		
    		int bw = 0;
    		
    		String lineType = "\\brdrt"; 
    		
    		String doubleLineType = ""; 
    		
    		String dashLineType = ""; 
    		
    		int x = this.getX(line);

            int idx = this.getTemplateIndex(x);
    		
    		int new_x = this.getAbsoluteX(x, idx);
    		
    		int y = this.getAbsoluteY(this.getY(line));

                // Vertical line: a negative height makes it span the table element, measured from
                // its own y when it is its own head node. It uses a left border of width bw inside
                // a frame 2*bw+20 twips wide, shifted right by bw+25 twips.
                if (line.isVertical()) {
    			// a negative height means the line spans the whole table element
    			if (line.getHeight() < 0) {
    				height = toTwips(rte.getHeight());
    				if (line.getHeadNode()==line) {
    					height = toTwips(rte.getHeight()-line.getY());
    				}
    			}

    			lineType = "\\brdrl";
    			bw = toTwips(line.getWidth()-0.02);
                            if (bw > 75) {
                                    bw = 75;
                            }
    			width = 2*bw+20;

    			new_x += bw+25;
    		} else {
    			// fix to support single point line height
    			bw = toTwips(line.getHeight()-0.02);

                        if (bw > 75) {
                                bw = 75;
                        }
    			height = 2*bw+20;
    		}
    		
    		if (line.getLineStyle() == ReportLine.DOUBLE)
    		{
    			doubleLineType = "\\brdrdb";
    		}
    		else if (line.getLineStyle() == ReportLine.DASH)
    		{
    			dashLineType = "\\brdrdash";
    		}

                StringBuffer rtf = new StringBuffer(200);
                rtf.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx")
                   .append(new_x).append("\\pvpg\\posy").append(y).append(lineType).append(doubleLineType)
                   .append(dashLineType).append("\\brdrw").append(bw).append("\\brdrcf")
                   .append(getColorIndex(line.getBgColor()));
	        rtf.append("\\f0\\fs2\\par\\pard\n");
                ByteArrayOutputStream old = this.templates[idx];
                old.write(rtf.toString().getBytes());
    	}
    }
    
    /**
     * Draws a grid as a boxed frame, only when it has a border width and a border color; a
     * negative height spans the table element, as for lines.
     */
    private void writeReportGrid(ReportGrid grid, ReportTableElement rte) throws Exception
    {
    	if (grid.getBorderColor() != null && grid.getBorder() > 0)
    	{
    		int width = toTwips(grid.getWidth());
    		
    		int height = toTwips(grid.getHeight());
    		
    		String doubleLine = "";
    		
    		int x = this.getX(grid);
    		
            int idx = this.getTemplateIndex(x);
            
            int new_x = this.getAbsoluteX(x, idx);
    		
    		int y = this.getAbsoluteY(this.getY(grid));

                if (grid.getHeight()<0) {
    			height = toTwips(rte.getHeight());
    			if (grid.getHeadNode()==grid) {
    				height = toTwips(rte.getHeight()-grid.getY());
    			}
    		}

    		// The frame is 50 twips narrower and moved 25 right, the same inset as bordered text
    		// cells, and grows by bw above and below. With border 2, bw is 40, so a 720-twip grid
    		// becomes 800 high. Double style grows it by 4*bw more and moves it up by 2*bw more.
    		int bw = grid.getBorder() * 20;
    		
		if (bw > 75) {
			bw = 75;
		}

		int newWidth = width-50;
		
		int newX = new_x+25;
		
		int newY = y-bw;
		
		int newHeight = height+bw*2;
		
    		if (grid.getGridStyle()== ReportGrid.DOUBLE)
    		{
    			doubleLine = "\\brdrdb";
    			newHeight = newHeight + 4*bw;
    			newY = newY - 2*bw;
		} else if (grid.getGridStyle() == ReportGrid.DASH) {
			doubleLine = "\\brdrdash";

    		}

           StringBuffer r = new StringBuffer(200);
               r.append("\\absw").append(newWidth).append("\\absh").append(newHeight).append("\\phpg\\posx")
               .append(newX).append("\\pvpg\\posy").append(newY)
               .append("\\box").append(doubleLine)
               .append("\\brdrw").append(bw).append("\\brdrcf")
               .append(getColorIndex(grid.getBorderColor()));
              r.append("\\f0\\fs2\\par\\pard\n");
              ByteArrayOutputStream old = this.templates[idx];
              old.write(r.toString().getBytes());
    	}    	
    }
    
    /**
     * Writes watermark to the page.
     * 
     * @throws Exception
     */
    protected void writeWaterMark() throws Exception
    {
        // When ServerMessage.isEvalVersion(1) is true, two centered text lines are written on
        // every slice: one at the top margin and one 400 twips above the bottom margin, never
        // above the page top.
        if (ServerMessage.isEvalVersion(1)) {
            int yload = toTwips(report.getPageHeight()) - bottomMargin - 400;

            if (yload < 0) {
                yload = 0;
            }
            
            // With 16 palette entries this yields indexes 1 through 14, so neither index 0 nor the
            // last entry is used.
            int idx1 = (int)Math.floor(Math.random() * (DEFAULT_COLORS.length - 2)) + 1;
            int idx2 = (int)Math.floor(Math.random() * (DEFAULT_COLORS.length - 2)) + 1;
            
            for (int i=0; i<this.templates.length; i++)
            {
                // upper line
                this.templates[i].write(new StringBuffer(200).append("\\absw").append(pageWidth).append("\\absh400\\phpg\\posx")
                        .append(leftMargin).append("\\pvpg\\posy").append(topMargin).append("\\qc\\f1\\fs24\\cf")
                        .append(idx1).append(" ").append(evalText).append("\\par\\pard\n").toString()
                        .getBytes());

                // contact line
                this.templates[i].write(new StringBuffer(200).append("\\absw").append(pageWidth).append("\\absh400\\phpg\\posx")
                        .append(leftMargin).append("\\pvpg\\posy").append(yload).append("\\qc\\f1\\fs24\\cf")
                        .append(idx2).append(" ").append(contactText).append("\\par\\pard\n").toString()
                        .getBytes());                
            }            
        }
    }
    
    /**
     * Writes a text cell as a positioned RTF frame, or a barcode if the cell has a barcode format.
     * 
     * @param cell
     * @throws Exception
     */
    private void writeText(ReportElement cell) throws Exception {
            
            // Writes a text cell as a positioned frame: shading, border, alignment, line spacing,
            // font, size, color and style, then one paragraph per wrapped line.
            String sbgColor = "";
            String sbdrColor = "";
            int borderWidth = 0;

            if (cell.getBgColor() != null)
            {
            	sbgColor = "\\shading10000\\cfpat" + getColorIndex(cell.getBgColor());
            }

            if (cell.getBorder() > 0 && cell.getBorderColor() != null) {
                    int boarderWidth = cell.getBorder() * 20;
                    // don't allow border to exceed 75 twips
                    if (boarderWidth > 75) {
                            boarderWidth = 75;
                    }
                    borderWidth = boarderWidth;
                    
                    sbdrColor = "\\box\\brdrw" + boarderWidth + "\\brdrcf"
                    + getColorIndex(cell.getBorderColor());
            }

            // Cells with a barcode format are drawn as images by writeBarcode instead of as text.
            if (!(((ReportCell) cell).getDataFormat() instanceof BarcodeFormat))
            {
            // paint text
            String te = cell.getText();
            if (reportUI.report.getStringCustomizer()!=null) {
    			te = reportUI.report.getStringCustomizer().encodeString(te);
    		}
            
            // The two-character sequence backslash-n in the cell text becomes a real line break
            // before tokenizing.
            te = QbUtil.replace(te, "\\n", "\n");

            String align = "";
            // Alignment 0 centers and 2 aligns right; any other value keeps the RTF default, left.
            if( cell.getAlign() == 0 ) {
                    align = "\\qc";
            } else if( cell.getAlign() == 2 ) {
                    align = "\\qr";
            }

            int width = toTwips(cell.getWidth());
            int height = toTwips(cell.getHeight());
            int x = this.getX(cell);
            int idx = this.getTemplateIndex(x);
            int new_x = this.getAbsoluteX(x, idx);
            int new_y = this.getAbsoluteY(this.getY(cell));

	        boolean adjustFont = report.isAdjustFont();
	    	Font fd = cell.getRefFontToDraw(adjustFont);
            FontMetrics fm = getOffScreenGraphics().getFontMetrics(fd);
            // bh is the RTF font size in half points from mapFontSize; fh is the font's maximum
            // ascent plus maximum descent, in pixels.
            int bh = mapFontSize(fd.getSize());
            int fh = fm.getMaxAscent() + fm.getMaxDecent();
            
            double h = cell.getHeightOfElement();

            String b = fd.isBold() ? "\\b" : "\\b0"; 
            String style = fd.isItalic() ? b + "\\i" : b +  "\\i0";
            
            // Half the width of 'b' is taken from the wrap width for alignments 1 and 2, and the
            // width never drops below 1.
            int leftRight = fm.charWidth('b') / 2;

            int w = cell.getWidthOfElement();
            if( cell.getAlign() == 1 ) {
                    w -= leftRight;
            } else if( cell.getAlign() == 2 ) {
                    w -= leftRight;
            }
            if( w<1 ) w=1;
            
	    // A bordered cell's frame is 50 twips narrower and moved 25 right, and grows by the border
	    // width above and below so the border surrounds the text.
	    if (borderWidth > 0)
             {
 			   new_x += 25;
 			   new_y -= borderWidth;
 			   width -= 50;
 			   height += 2 * borderWidth;
             }
            
            // Splits the text into lines that fit width w with these font metrics, unless the cell
            // does not wrap.
            String[] tokens = ReportGraphics.tokenizer(te, fm, w, cell.isNoWrap());
            
            if (tokens.length > 0) {
            	ByteArrayOutputStream old = this.templates[idx];
            	 
                StringBuffer pnf = new StringBuffer(200);
                pnf.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx")
                   .append(new_x).append("\\pvpg\\posy").append(new_y)
                   .append(sbgColor).append(sbdrColor).append(align)
                   .append("\\sl").append(mapLineHeight(fh, fd.getSize())).append("\\f").append(this.getFontIndex(fd))
                   .append("\\fs").append(bh).append("\\cf").append(getColorIndex(cell.getFontColor())).append(style)
                   .append("\\ul0 ");

                old.write(pnf.toString().getBytes());

                for (int i = 0; i < tokens.length; i++) {
                    // stop when the next line would not fit in the cell
                    if (fh * (i + 1) > h) {
                            break;
                    }

                    // rtf escapes
                    tokens[i] = QbUtil.replace(tokens[i], "\\", "\\\\");
                    tokens[i] = QbUtil.replace(tokens[i], "{", "\\{");
                    tokens[i] = QbUtil.replace(tokens[i], "}", "\\}");
                    
                    old.write((new String(tokens[i] + "\\par\n")).getBytes());
                }
                
                old.write(new String("\\pard\n").getBytes());
            }
            }
            else
            {
                // handle bar codes
                this.writeBarcode(cell);
            }
    }
    
    /**
     * Method responsible for writting barcodes to RTF file.
     * The barcode is drawn to an image and written as a PNG picture.
     * 
     * @param element ReportCell containing barcode
     * @throws Exception if anything goes wrong.
     */
    protected void writeBarcode(ReportElement element) throws Exception
    {
          // Draws the barcode into an indexed image the size of the element, encodes it as PNG and
          // embeds it as a bordered picture frame. Any failure is rethrown as a general export
          // error.
          try
            {
                BarCode b=new BarCode();
                int format=((BarcodeFormat)((ReportCell)element).getDataFormat()).getformat();
                b.barType=format;
                b.code=BarcodeUtil.getBarcodeString(element,(BarcodeFormat)((ReportCell)element).getDataFormat());
                b.setSize(element.getWidthOfElement(),element.getHeightOfElement());
                b.setLeftMarginPixels(BarcodeUtil.getBarcodeLeftMargin(element));
                if (format==4)
                {
                    b.N=3;
                }
        // The image size comes from the element's own size getters, the same values the barcode
        // was sized with.
        BufferedImage hi = new BufferedImage(element.getWidthOfElement(), element.getHeightOfElement(), BufferedImage.TYPE_BYTE_INDEXED);
                    
        Graphics barg = hi.createGraphics();
        b.paint(barg);

        ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
            if( !IOUtil.isJimiIncluded() ) 
                throw new Exception("Please include ExportLib.jar in your classpath.");
                
            PNGJimiEncoder.createPNGImage(hi, baosTemp, 0);
        
        baosTemp.close();
        
        byte[] imgBytes = baosTemp.toByteArray();
        
                int width = toTwips(element.getWidth());
                int height = toTwips(element.getHeight());
                int x = this.getX(element);
                
                int idx = this.getTemplateIndex(x);
                
                int new_x = this.getAbsoluteX(x, idx);
                
                int y = this.getAbsoluteY(this.getY(element));
                
                StringBuffer border = new StringBuffer();

                if (element.getBorder() > 0 && element.getBorderColor() != null) {
                        int boarderWidth = element.getBorder() * 20;

                        // don't allow border to exceed 75 twips
                        if (boarderWidth > 75) {
                                boarderWidth = 75;
                        }
                        
                        border.append("\\box\\brdrw").append(boarderWidth).append("\\brdrcf").append(getColorIndex(element.getBorderColor()));
                        
                        new_x = new_x - boarderWidth;
                        y = y - boarderWidth;
                        width += 2*boarderWidth;
                        height += 2*boarderWidth;
                }
                
                ByteArrayOutputStream old = this.templates[idx];
                                
                StringBuffer sbHeader = new StringBuffer(200);
                sbHeader.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx")
                .append(new_x).append("\\pvpg\\posy").append(y).append("\\f0\\fs2").append(" {\\pict").append(border)
                .append("\\pngblip\\bin").append(imgBytes.length).append(" ");
                old.write(sbHeader.toString().getBytes());
                old.write(imgBytes);         
                
                old.write(new String("}\\par\\pard\n").getBytes());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                throw new Exception("An error ocurred while exporting barcode.");
            }
    }
    
    /**
     * Loads the sub report, reusing an existing report reloaded with parameters when one is
     * usable, and starts its RTF writer on its own thread. It returns null if the security level
     * hides it or any step fails.
     */
    protected RTFSubReport writeSubReport(SubReportObject subrpt, ReportTable rtbl) {
        try {
            ReportElement re = subrpt.getSecurityLevel(report.getPreviewSecurityLevel());
            
            if (re != null && !re.isVisible())
                return null;
            
            LoadReport lr = new LoadReport();

            Report subreport = null;
            if (subrpt.hasUsableReport()) {
                subreport = subrpt.reloadReportWithParameters(subrpt.getSubReport()
                        .getReportInfo(), report, rtbl);
            } else {
                subreport = subrpt.loadReport(report, rtbl);
            }
            
            //the yLimit restricts a sub report that is not resized to its own height
            int yLimit = -1; 
            // A fixed-size sub report is cut at its own bottom in twips; -1 means no limit.
            if( !subrpt.isResizeToFitContent() ) 
                    yLimit = toTwips(subrpt.getHeight()) + getY(subrpt); 

            RTFSubReport draw = new RTFSubReport(subreport, getX(subrpt), getY(subrpt), toTwips(subrpt.getWidth()), yLimit, this);

            // This thread waits on LOCK until the writer notifies it, after the writer has filled
            // a page or finished. writeOnePageOfSubReports resumes it later using the same
            // handshake.
            synchronized (draw.LOCK) {
                Thread th = new Thread(draw);
                th.start();
                try {
                    draw.LOCK.wait();
                } catch (Exception ex) {
                }
            }
            
            return draw;
            
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * Writes a rich-text object using the same threaded, page-by-page writer as sub reports, fed
     * with text lines broken at the column width.
     */
    protected RTFSubReport writeRTFObject(ReportRTFObject rtfObject, ReportTable rtbl ) {
        try {
            ReportElement re = rtfObject.getSecurityLevel(report.getPreviewSecurityLevel());
            
            if (re!=null && !re.isVisible())
                return null;
            
            // Rich text is broken into lines at the column width converted to pixels.
            Vector breakLines = reportGraphics.breakRichText
                (rtfObject, report, rtbl, 
                 QbUtil.toPixel(rtfObject.getColumnWidth()), false);
            
            //the yLimit restricts an object that is not resized to its own height
            int yLimit = -1; 
            if( !rtfObject.isResizeToFitContent() ) 
                    yLimit = toTwips(rtfObject.getHeight()) + getY(rtfObject); 
            
            RTFSubReport draw = new RTFRTFObject(rtfObject, breakLines, 
                                getX(rtfObject), getY(rtfObject), toTwips(rtfObject.getWidth()), 
                                yLimit, this);
            
            synchronized (draw.LOCK) {
                Thread th = new Thread(draw);
                th.start();
                try {
                    draw.LOCK.wait();
                } catch (Exception ex) {
                }
            }
            return draw;
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Opens the RTF group and writes the font table from FONT_TABLE and the color table from
     * DEFAULT_COLORS, so their array positions become the \f and \cf numbers used everywhere else.
     * Nothing is written in dry runs.
     */
    protected void writeHeadTag() throws Exception {
        
        if (this.checkTotalPageNumber || this.checkFitGroupOnPage)
                return;

        templates[0].write(new StringBuffer(100).append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang1033\\deflangfe1033").toString().
        		getBytes());
        
        //system fonts
        templates[0].write(new String("{\\fonttbl").getBytes());
        StringBuffer sbFont = new StringBuffer(500);
        for (int i = 0; i < FONT_TABLE.length; i++)
        {
        	String sif = new StringBuffer("{\\f").append(i).append("\\f").append(FONT_TABLE[i][1]).append("\\fcharset").append(
        			FONT_TABLE[i][2]).append("\\fprq").append(FONT_TABLE[i][3]).append(" ").append(FONT_TABLE[i][0]).append(";}").toString();
            sbFont.append(sif);
        }
        templates[0].write(sbFont.toString().getBytes());
        templates[0].write(new String("}").getBytes());
        templates[0].write(new String("{\\colortbl").getBytes());
        
        StringBuffer sbColor = new StringBuffer(500);

        for (int i=0; i<DEFAULT_COLORS.length; i++)
        {
            Color color = DEFAULT_COLORS[i];
            sbColor.append("\\red").append(color.getRed()).append("\\green").append(color.getGreen()).append("\\blue").append(color.getBlue()).append(";");
        }
        templates[0].write(sbColor.toString().getBytes());
        templates[0].write(new String("}").getBytes());

        
        // The paper size comes from the report. The margins are 0 because every frame adds the
        // left and top margins to its position itself.
        templates[0].write(new StringBuffer(200).append("\\viewkind1\\viewscale100\\uc1\\paperw").append(toTwips(report.getPageWidth())).append("\\paperh").append(toTwips(report.getPageHeight())).append("\\margl0\\margr0\\margt0\\margb0\\pard\n").toString().
        		getBytes());
            
    }
    
    /**
     * Draws a band the width of the page, as tall as the element, at the current y, shaded with
     * the element's color; it is skipped during fit dry runs. While a table is being written, it
     * goes into the background buffers so it sits below the rows.
     */
    protected void writeSectionBgColor(ReportElement data) throws Exception {
    	if ((data.getBgColor() == null) || this.checkFitGroupOnPage)
        {
            return;
        }
    	else
    	{
            ByteArrayOutputStream[] template = this.templates;
            if (this.background_templates != null)
                    template = this.background_templates;
            
            for (int i=0; i<template.length; i++)
            {
                // One twip above the cursor, and written into every slice, so the band covers the
                // full width of the layout.
                template[i].write(new StringBuffer(200).append("\\absw").append(this.pageWidth).append("\\absh").append(toTwips(data.getHeight()))
                        .append("\\phpg\\posx").append(this.leftMargin).append("\\pvpg\\posy").append(this.getAbsoluteY(this.elementYPos) - 1).append("\\shading10000\\cfpat")
                        .append(getColorIndex(data.getBgColor())).append("\\f0\\fs2\\par\\pard\n").toString().getBytes());
            }
    	}    	
    }
    
    /**
     * A null section counts as having no data.
     */
    protected boolean hasNoData(ReportSection col) {
            if (col != null) {
                    return col.hasNoDrawableData();
            }

            return true;
    }
    
    /**
     * Converts inches to twips
     * 
     * @param inches
     *            the value in inches that needs to be converted
     * @return the equivalent twips
     */
    protected int toTwips(double inches) {
            // 72 points per inch times 20 twips per point, rounded. For example, 8.5 inches gives
            // 12240 twips and 0.25 inch gives 360.
            return (int) Math.rint((inches * 72 * 20));
    }

    /**
     * Converts twips to inches
     * 
     * @param twips
     *            the value in twips that needs to be converted
     * @return the equivalent inches
     */
    protected double toInch(int twips) {
            // Inverse of toTwips without rounding; for example, 1440 twips gives 1.0 inch.
            return ((double)twips / 20.0 / 72.0);
    }
    
    /**
     * Null fonts map to table row 1, the logical monospaced fonts to row 2 and Serif to row 0. Any
     * other font is found by case-insensitive name match, and an unknown name gets row 1.
     */
    protected int getFontIndex(Font f)
    {
        String fName = f == null ? "" : f.getName();

        if( f==null ) return 1;
        else if( f.getName().equalsIgnoreCase("Monospaced") || f.getName().equalsIgnoreCase("DialogInput") ) { 
                return 2;
        } else if( f.getName().equalsIgnoreCase("Serif") ) {
                return 0;
        } 
        for( int i=0; i<FONT_TABLE.length; i++ ) {
                if( FONT_TABLE[i][0].equalsIgnoreCase(fName) ) return i;
        }
        return 1;
    }

    /**
     * Draws the master section: a frame for its background and border, when either is set, then
     * its cells relative to the section origin, and then its lines and grids on top.
     */
    private void writeMasterSection(ReportSection master, ReportTable tbl) throws Exception {

            if (hasNoData(master)) {
                    return;
            }

            String bgColor = "";
            StringBuffer borderColor = new StringBuffer(200);

            if (master.getBgColor() != null) {
                    bgColor = "\\shading10000\\cfpat" + getColorIndex(master.getBgColor());
            }            

            if (master.getBorder() > 0 && master.getBorderColor() != null) {
                    String thrw = "";
                    int boarderWidth = master.getBorder() * 20;

                    // Border widths over 75 twips are drawn thick. Up to 150 twips they are
                    // halved, and above that they are capped at 75. Border 5 gives 100, drawn as
                    // 50 thick; border 10 gives 200, drawn as 75 thick.
                    if (boarderWidth > 75) {
                            if (boarderWidth > 150)
                                    boarderWidth = 75;
                            else
                                    boarderWidth = boarderWidth / 2;

                            thrw = "\\brdrth";
                    }

                    borderColor.append("\\box\\brdrw").append(boarderWidth).append(thrw).append("\\brdrcf")
                    .append(getColorIndex(master.getBorderColor()));
            }
            
            
            int width = toTwips(master.getWidth());
            int height = toTwips(master.getHeight());
            int x = getX(master);
            int idx = this.getTemplateIndex(x);
            int new_x = this.getAbsoluteX(x, idx);                    
            int y = this.getAbsoluteY(this.getY(master));
            
            StringBuffer rtf = new StringBuffer(200);
            
            rtf.append("\\absw").append(width).append("\\absh").append(height).append("\\phpg\\posx")
                    .append(new_x).append("\\pvpg\\posy").append(y).append(bgColor)
                            .append(borderColor).append("\\f0\\fs2\\par\\pard\n");
            
            // The frame is written only if it has a background or a border, so an undecorated
            // master section produces no empty frame.
            if (!bgColor.equals("") || borderColor.length() > 0)
            {
            	ByteArrayOutputStream old = this.templates[idx];            	
            	old.write(rtf.toString().getBytes());
            }

            int savedX = elementXPos;
            int savedY = elementYPos;


            // The cursor temporarily moves to the master's origin so its cells are placed relative
            // to it; it is restored at the end.
            elementXPos = getX(master);
            elementYPos = getY(master);

            ReportCell[] rc = master.sortCell(1, true);

            for (int i = 0; i < rc.length; i++) {
                    if (!(rc[i] instanceof ReportLine)
                                    && !(rc[i] instanceof ReportGrid)) {
                            if( skipCell(rc[i]) ) continue;
                            // Cells that extend past the master section's width or height are not
                            // drawn.
                            if( rc[i].getX()+rc[i].getWidth() > master.getWidth()
                             || rc[i].getY()+rc[i].getHeight() > master.getHeight() ) 
                                    continue;

                            writeTableDataElement(tbl.formatCell(rc[i], this.getCurrentPageNumber(), this.currentSection, 
                                            this.getTotalPageNumber(), this.totalSections, this.report), tbl, master);
                    }
            }
            
            // second part of the loop to draw lines & grid with lines
            for (int i = 0; i < rc.length; i++) {
                if (rc[i] instanceof ReportLine
                                || rc[i] instanceof ReportGrid) {
                        if( skipCell(rc[i]) ) continue;
                        if( rc[i].getX()+rc[i].getWidth() > master.getWidth()
                         || rc[i].getY()+rc[i].getHeight() > master.getHeight() ) 
                                continue;
                        writeTableDataElement(tbl.formatCell(rc[i], this.getCurrentPageNumber(), this.currentSection, 
                            this.getTotalPageNumber(), this.totalSections, this.report), tbl, master);
                }
            }

            elementXPos = savedX;
            elementYPos = savedY;
    }

    /**
     * Converts a point size to half points after scaling by 0.7. Size 10 gives rint(7.0)*2 = 14
     * and size 12 gives rint(8.4)*2 = 16.
     */
    protected static int mapFontSize(int size) {
            return (int) Math.rint(size * 0.7) * 2;
    }

    /**
     * Returns the rtf line height according to the font height.
     * 
     * @param fh plain java font height
     * @param size font size
     * @return mapped rtf line height
     */
    protected int mapLineHeight(int fh, int size) {
            // Converts pixel font height to an RTF line spacing in twips. fh 16 at size 12 gives
            // rint(12.0)*20 = 240; fh 25 at size 20 uses 0.72, giving rint(18.0)*20 = 360.
            if (size < 15) {
                    return ((int)Math.rint(fh * 0.75)*20);
            } else {
                    return ((int)Math.rint(fh * 0.72)*20);
            }
                    
    }
    
    /**
     * Writes all the remaining subReports, page by page, until all of them are written.
     * 
     * @param allOneTimeRTFSubReportsLeft the sub reports that still have to be written
     * @return return the YPosition of the last element
     * @throws Exception write exception
     */
    protected int writeRemainingSubReports(Vector allOneTimeRTFSubReportsLeft, ReportSection section) throws Exception {
        return writeRemainingSubReports(allOneTimeRTFSubReportsLeft, null, null, section, null);
    }
    
    /**
     * Breaks pages until every pending sub report and one-time element is written, returning the y
     * reached by the last page's elements.
     */
    protected int writeRemainingSubReports(Vector allOneTimeRTFSubReportsLeft, Vector oneTimeCells, Vector oneTimeCellZPositions, ReportSection section, ReportTable rtbl) throws Exception {
    	int tmpTotalYPos = 0;
    	while ((allOneTimeRTFSubReportsLeft != null && allOneTimeRTFSubReportsLeft.size() > 0) || 
    			(oneTimeCells!=null && oneTimeCells.size() > 0 )) {
    		// move below the page header so that the page break is not skipped
			elementYPos += 20;
			// The 20-twip nudge just before this call lifts y above the page header height when
			// the previous page held only its header. Without it, pageBreak would return without
			// breaking and the loop would repeat on the same page.
			pageBreak(section);
			tmpTotalYPos = writeVisibleOneTimeElements(oneTimeCells, oneTimeCellZPositions, allOneTimeRTFSubReportsLeft, rtbl);
		}
    	
    	return tmpTotalYPos;
    }

    
    /**
     * Continues every pending subReport for one page and removes those that are finished.
     * 
     * @param allOneTimeRTFSubReportsLeft vector with RTFSubReports to write on one page (if possible)
     * @return returns the YPosition of the lowest finished RTFSubReport.
     */
    protected int writeOnePageOfSubReports(Vector allOneTimeRTFSubReportsLeft) {
    	// Resumes each pending writer for one page and removes those that finish, returning the
    	// lowest finished bottom on this page.
    	int tmpTotalYPos = 0;
 
    	for (int j= allOneTimeRTFSubReportsLeft.size()-1; j>=0; j--) {
            RTFSubReport rtfsr1 = ((RTFSubReport) allOneTimeRTFSubReportsLeft.elementAt(j));
            
            //update the elementYPos as this can have been changed by writing some 
            //other report in the page..it is used to check for page break
            rtfsr1.elementYPos = elementYPos;

            // Outside dry runs, the writer's output buffer is pointed at the current buffer of its
            // slice, because the templates are emptied and refilled at every page.
            if (!checkFitGroupOnPage)
                rtfsr1.templates[0] = this.templates[rtfsr1.templateIndex];
            
            //continue generation of the RTF
            synchronized (rtfsr1.LOCK) {
                // The notify resumes the writer's thread, and the wait returns once the writer has
                // filled this page or finished.
                try {
                    rtfsr1.LOCK.notify();
                } catch (Exception ex) {
                }
                
                try {
                    rtfsr1.LOCK.wait();
                } catch (Exception ex) {
                }
            }

            if (rtfsr1.isFinished()) {
            	if (rtfsr1.elementYPos > tmpTotalYPos) {
            		tmpTotalYPos = rtfsr1.elementYPos;
            	}
            	allOneTimeRTFSubReportsLeft.removeElementAt(j);
            }
    	}
    	
    	return tmpTotalYPos;
    }
    
    /**
     * Writes all the visible ReportCells that should be rendered at the current page. This is used by "one time" cells that break accross
     * pages - "removed" from the list as they are drawn.
     * 
     * @param oneTimeCells vector with ReportCells to be written if visible (might not have enough space)
     * @param oneTimeCellZPositions vector with ReportCells Y positions
     * @param allOneTimeRTFSubReportsLeft vector with RTFSubReports to be written if visible (might not have enough space)
     * @param rtbl Report Table that contains columns corresponding to "one time cells"
     * @return returns the YPosition of the final written ReportCell/RTFSubReport.
     * @throws Exception write exception
     */
    protected int writeVisibleOneTimeElements(Vector oneTimeCells, Vector oneTimeCellZPositions, Vector allOneTimeRTFSubReportsLeft, ReportTable rtbl) throws Exception {
        // Places one-time elements that fit in the space left on this page and carries the rest
        // over. Pending sub reports are resumed first.
        int tmpTotalYPos = 0;

    	if (allOneTimeRTFSubReportsLeft != null && allOneTimeRTFSubReportsLeft.size()>0)
    	{
    		tmpTotalYPos = writeOnePageOfSubReports(allOneTimeRTFSubReportsLeft);
    	}
    	
    	if (oneTimeCells==null) {
    		return tmpTotalYPos;
    	}
    	
    	for (int j= oneTimeCells.size()-1; j>=0; j--) {
    		ReportCell reportCell = (ReportCell) oneTimeCells.elementAt(j);
    		int yPos = ((Integer) oneTimeCellZPositions.elementAt(j)).intValue();
    		
    		// An element fits when its offset plus height is within the space left. For example,
    		// with pageHeight 15000 and y 10000, an element at offset 7000 that is 1000 high does
    		// not fit, because 5000 < 8000.
    		if (pageHeight - elementYPos >= yPos + toTwips(reportCell.getHeight())) {
    			double originalY = reportCell.getY();
    			if (skipCell(reportCell)) {
    				continue;
    			}
    					
    			// The element's y is set temporarily to its remaining offset in inches, so writers
    			// place it correctly on this page, and is restored after it is written.
    			reportCell.setY(toInch(yPos));
    			
    			// check to overflow to the next line
                sectionBreak(toTwips(reportCell.getX()), toTwips(reportCell.getWidth()));

                if (reportCell instanceof SubReportObject || reportCell instanceof ReportRTFObject) {
    				
    			// if fit in on one page then do not write 
    			if (!checkTotalPageNumber && !checkFitGroupOnPage || reportCell.isResizeToFitContent())
    			{				
    				RTFSubReport rpt = null;
    				if( reportCell instanceof SubReportObject )
    					rpt = writeSubReport((SubReportObject)reportCell, rtbl);
    				else 
    					rpt = writeRTFObject((ReportRTFObject)reportCell, rtbl);
    				
    				if (rpt != null && rpt.isFinished()) {						
    					if (rpt.elementYPos > tmpTotalYPos && reportCell.isResizeToFitContent()) {
    						tmpTotalYPos = rpt.elementYPos;
    					}
    				} else if (rpt != null) {
    					allOneTimeRTFSubReportsLeft.insertElementAt(rpt, 0);
    				}
    			}
    			
    		} else {
    			if (!checkTotalPageNumber && !checkFitGroupOnPage) {
    				writeTableDataElement(reportCell, rtbl, rtbl);
    			} 
    		}
	            
    		reportCell.setY(originalY);

    		// The bottom of each written element raises the returned y, so the caller can move the
    		// cursor below it.
    		if (tmpTotalYPos < elementYPos + yPos + toTwips(reportCell.getHeight())) {
    			tmpTotalYPos = elementYPos + yPos + toTwips(reportCell.getHeight());
    		}

    		oneTimeCells.removeElementAt(j);
			oneTimeCellZPositions.removeElementAt(j);
    		
    	} else {
    		// the part that does not fit moves to the top of the next page
    		int newPos = yPos - (pageHeight - elementYPos);
    		if (newPos < 0) {
    			oneTimeCellZPositions.setElementAt(new Integer(0), j);
    		} else {
    			oneTimeCellZPositions.setElementAt(new Integer(newPos), j);  			
    		}
    	}
    }
	return tmpTotalYPos;
    }
    
    //the rgb values of the color falls in range: (160<=v<208, 160<=v<208, 160<=v<208), grey will be used
    protected int getColorIndex(Color color) 
    {
            // Maps any color to the nearest palette index. Null gives 0. If each component is from
            // 160 up to 207, the result is grey, 14. If all components are below 160, each of red
            // and green becomes 128 when it is 108 or more (else 0) and blue becomes 0, so
            // (100,120,60) gives index 9. If all are below 208, each component becomes 128 when it
            // is 160 or more (else 0), so (120,50,200) gives 7. Otherwise each becomes 255 when it
            // is 208 or more (else 0), so (255,100,0) gives 5.
            if (color == null) return 0;
            int r = color.getRed();
            int g = color.getGreen();
            int b = color.getBlue();
            if( 160<=r && r<208 && 160<=g && g<208 && 160<=b && b<208 )
                    return 14;
            int ri = 0; int gi = 0; int bi = 0;
            if( r<160 && g<160 && b<160 ) {
                    //case 1:
                    if( r>=108 ) ri = 128;
                    if( g>=108 ) gi = 128;
                    if( b>=180 ) bi = 128;
                    for( int i=0; i<DEFAULT_COLORS.length; i++ )
                            if( DEFAULT_COLORS[i].getRed()==ri 
                             && DEFAULT_COLORS[i].getGreen()==gi
                             && DEFAULT_COLORS[i].getBlue()==bi )
                                return i;
            } 

            if( r<208 && g<208 && b<208 ) {
                    //case 2:
                    if( r>=160 ) ri = 128;
                    if( g>=160 ) gi = 128;
                    if( b>=160 ) bi = 128;
                    for( int i=0; i<DEFAULT_COLORS.length; i++ )
                            if( DEFAULT_COLORS[i].getRed()==ri 
                             && DEFAULT_COLORS[i].getGreen()==gi
                             && DEFAULT_COLORS[i].getBlue()==bi ) 
                                return i;
            }

            //case 3:
            if( r>=208 ) ri = 255;
            if( g>=208 ) gi = 255;
            if( b>=208 ) bi = 255;
            for( int i=0; i<DEFAULT_COLORS.length; i++ )
                    if( DEFAULT_COLORS[i].getRed()==ri 
                     && DEFAULT_COLORS[i].getGreen()==gi 
                     && DEFAULT_COLORS[i].getBlue()==bi )
                            return i;

            return 0;
    }

    /**
     * Returns the cached graphics when set, otherwise the shared off-screen graphics from IOUtil,
     * which is used for font metrics.
     */
    private Graphics getOffScreenGraphics(){
        if(offScreenGraphics != null)
            return offScreenGraphics;
        
        return IOUtil.getOffScreenGraphics();
    }
}
