/*
 * Exports a report as XML by reusing the page-walking export pipeline of DHTMLReport and
 * overriding its element hooks so each piece is written as an XML element instead of HTML. The
 * parent's exportDHTML drives traversal and calls back into these overrides. Containers (REPORT,
 * SECTION, ROW, TABLE) and leaves (CELL, IMAGE, CHART, BARCODE, LINE, GRID, RICHTEXT, PAGELINK)
 * are all opened and closed through openElementTag and closeElementTag. Those methods build
 * attributes via getAttribute from a per-element list of names, and write nothing while
 * checkTotalPageNumber or checkFitGroupOnPage is set. inTable remembers the open table so page
 * breaks can close and reopen it. Subreports and rich text are rendered on a worker thread while
 * the caller waits on that worker's lock.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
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
import sellerio.reportdesigner.util.IExportConstants;

public class XMLReport extends DHTMLReport {

    /**
     * Element names written into the XML output; REPORT is both the root element and the wrapper
     * for each embedded subreport.
     */
    public static final String REPORT   = "REPORT";
    public static final String SECTION  = "SECTION";
    public static final String TABLE    = "TABLE";
    public static final String CELL     = "CELL";
    public static final String BARCODE  = "BARCODE";
    public static final String IMAGE    = "IMAGE";
    public static final String CHART    = "CHART";
    public static final String LINE     = "LINE";
    public static final String GRID     = "GRID";
    public static final String RICHTEXT = "RICHTEXT";

    /**
     * Attribute names understood by getAttribute; any other name, or one that does not apply to
     * the element's type, yields no attribute.
     */
    public static final String NAME      = "Name";
    public static final String ID        = "ID";
    public static final String FONTCOLOR = "FontColor";
    public static final String FONTTYPE  = "FontType";
    public static final String FONTSTYLE = "FontStyle";
    public static final String FONTSIZE  = "FontSize";
    public static final String BACKGROUNDCOLOR  = "BackgroundColor";
    public static final String BORDERCOLOR      = "BorderColor";
    public static final String BORDERTHICKNESS  = "BorderThickness";
    public static final String ALIGNMENT        = "Alignment";
    public static final String VALIGNMENT       = "VerticalAlignment";
    public static final String LINK      = "Link";
    public static final String HINT      = "Hint";
    public static final String TARGET    = "Target";

    public static final String WIDTH     = "Width";
    public static final String HEIGHT    = "Height";
    public static final String X         = "X";
    public static final String Y         = "Y";
    public static final String WORDWRAP         = "WordWrap";
    public static final String TOPBORDERVISIBLE      = "TopBorderVisible";
    public static final String BOTTOMBORDERVISIBLE   = "BottomBorderVisible";

    public static final String THICKNESS = "Thickness";
    public static final String COLOR = "Color";
    public static final String LENGTH = "Length";
    public static final String ORIENTATION = "Orientation";
    public static final String LINESTYLE = "LineStyle";
    public static final String ROW = "Row";

    /**
     * Child element names of the navigation block that writeLinks writes.
     */
    public static final String PAGELINK = "PAGELINK";
    public static final String FIRST = "FIRST";
    public static final String NEXT = "NEXT";
    public static final String PREVIOUS = "PREVIOUS";
    public static final String LAST = "LAST";
    public static final String CURRENTPAGE = "CURRENTPAGE";
    public static final String TOTALPAGES = "TOTALPAGES";


    /**
     * Table whose TABLE element is currently open, set only for the span of writeCells; null
     * outside a table, which pageBreak and writeRemainingSubReports use to choose between TABLE
     * and SECTION handling.
     */
    protected ReportTable inTable = null;




    public XMLReport(Report rpt) {
        super(rpt);
    }


    /**
     * Uses a null document ID; the XML itself comes from the overridden hooks that exportDHTML
     * calls.
     */
    public boolean exportXML(OutputStream o) throws Exception {
        return exportDHTML(o, null);
    }


    public boolean exportXML(OutputStream o, String docID) throws Exception {
        return exportDHTML(o, docID);
    }



    /**
     * Returns empty so the parent's positioned HTML wrappers are suppressed; position is carried
     * instead by the X and Y attributes.
     */
    protected String openDivTag(ReportElement e) {
        return "";
    }


    protected String closeDivTag() {
        return "";
    }


    /**
     * Ends the SECTION opened by writeSectionBgColor or writeRemainingSubReports.
     */
    protected void closeSectionTag() throws Exception {
        closeElementTag(SECTION);
    }


    protected void closeRowTag() throws Exception {
        closeElementTag(ROW);
    }


    /**
     * A ReportSection opens a SECTION with name, ID, colors, border and height; anything else
     * opens a ROW with height only. The matching close comes later from closeSectionTag or
     * closeRowTag. Any failure is rethrown as an IOException that keeps only the message.
     */
    protected void writeSectionBgColor(ReportElement sec) throws IOException {
        try {
            if (sec instanceof ReportSection) {
                String[] tags = { NAME, ID, BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR, HEIGHT };
                openElementTag(SECTION, sec, null, 0, tags);
            }
            else {
                String[] tags = { HEIGHT };
                openElementTag(ROW, sec, null, 0, tags);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }


    /**
     * The open TABLE is closed before the parent's page break and reopened afterwards with the
     * same ID, color and row count. This keeps each page's elements properly nested: a table
     * spanning pages 3 and 4 becomes two TABLE elements.
     */
    protected void pageBreak(ReportSection sec) throws Exception {
        if (inTable != null) {
            closeElementTag(TABLE);
        }

        super.pageBreak(sec);

        if (inTable != null) {
            String[] tags = { ID, BACKGROUNDCOLOR, ROW };
            openElementTag(TABLE, inTable, null, 0, tags);
        }
    }


    /**
     * Invisible tables write nothing. inTable is set before the parent writes the rows, so any
     * page break during them can close and reopen the TABLE element, and it is cleared once the
     * element is closed.
     */
    protected void writeCells(ReportTable row) throws Exception {
        if (!row.isVisible()) return;

        inTable = row;
        String[] tags = { ID, BACKGROUNDCOLOR, ROW };
        openElementTag(TABLE, row, null, 0, tags);

        super.writeCells(row);

        closeElementTag(TABLE);
        inTable = null;
    }


    /**
     * Builds a one-cell section named EVAL_STMT, as wide as the page and drawn in a random font
     * color, for writeWaterMark.
     */
    private ReportSection createEvalSection(String text) {
        ReportSection output = new ReportSection("EVAL_STMT");  //$NON-NLS-1$
        output.setText("Evaluation Statement");   //$NON-NLS-1$

        ReportCell message = new ReportCell(text);
        message.setWidth(report.getPageWidth());
        message.setFontColor(IOUtil.getRandomColor());

        output.addData(message);
        return output;
    }


    /**
     * The parent returns an HTML fragment. Only the text between SRC=" and the next quote is kept,
     * so for <IMG SRC="b1.gif"> the value written is b1.gif. Without SRC=" the whole fragment is
     * kept. The value goes as CDATA inside a BARCODE element, and an empty string is returned so
     * the parent emits no HTML of its own.
     */
    protected String writeBarcode(ReportElement e) throws IOException, Exception {
        String href = super.writeBarcode(e);

        if (href != null) {
            int pos = href.indexOf("SRC=\"");       //$NON-NLS-1$
            if (pos >= 0) {
                // The offset 5 skips the five characters of SRC=" itself.
                href = href.substring(pos + 5);
                pos = href.indexOf("\"");           //$NON-NLS-1$
                href = href.substring(0, pos);
            }
        }

        String[] tags = { ID, X, Y, WIDTH, HEIGHT,
            BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR,
            FONTSIZE, FONTTYPE, FONTSTYLE, FONTCOLOR,
            ALIGNMENT, VALIGNMENT,
            LINK, HINT, TARGET };
        openElementTag(BARCODE, e, null, 0, tags);
        writeCDATA(href);
        closeElementTag(BARCODE);

        return "";
    }


    /**
     * Writes a CELL whose body is the text already broken into lines. It breaks the text the way
     * it would be drawn: after the optional string customizer, ReportGraphics.tokenizer splits it
     * using off-screen font metrics, the element width and the no-wrap flag. Every line, including
     * the last, is followed by a newline, so "Hello world" broken at a narrow width gives
     * "Hello\nworld\n". The body is XML-escaped rather than wrapped in CDATA.
     */
    protected String writeText(ReportElement e, ReportTable row, int tableRow) throws Exception {
        Font font = e.getRefFont();
        String text = e.getText();

        if (reportUI.report.getStringCustomizer() != null) {
            text = reportUI.report.getStringCustomizer().encodeString(text);
        }

        FontMetrics fm = getOffScreenGraphics().getFontMetrics(font);
        String[] strings = ReportGraphics.tokenizer(text, fm, e.getWidthOfElement(), e.isNoWrap());

        String allText = "";           //$NON-NLS-1$
        int gap = fm.getMaxAscent() + fm.getMaxDecent();
        for (int i = 0; i < strings.length; ++i) {
            allText += strings[i] + "\n"; //$NON-NLS-1$
        }

        String[] tags = { ID, X, Y, WIDTH, HEIGHT,
            BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR,
            FONTSIZE, FONTTYPE, FONTSTYLE, FONTCOLOR,
            ALIGNMENT, VALIGNMENT,
            LINK, HINT, TARGET };
        // Passing the table and row index lets the LINK attribute resolve a drill-down URL for
        // this particular data row.
        openElementTag(CELL, e, row, tableRow, tags);

       	out.write(encodeXML(allText));

        closeElementTag(CELL);

        return "";
    }


    /**
     * Same SRC extraction and CDATA body as writeBarcode, but without font attributes; the table
     * and row are passed so a drill-down link can be built.
     */
    protected String writeImage(ReportImage img, ReportTable row, int tableRow) throws Exception {
        String output = super.writeImage(img, row, tableRow);

        if (output != null) {
            int pos = output.indexOf("SRC=\"");       //$NON-NLS-1$
            if (pos >= 0) {
                output = output.substring(pos + 5);
                pos = output.indexOf("\"");           //$NON-NLS-1$
                output = output.substring(0, pos);
            }
        }

        String[] tags = { ID, X, Y, WIDTH, HEIGHT,
            BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR,
            ALIGNMENT, VALIGNMENT,
            LINK, HINT, TARGET };
        openElementTag(IMAGE, img, row, tableRow, tags);
        writeCDATA(output);
        closeElementTag(IMAGE);

        return "";
    }


    /**
     * Same pattern as writeImage for charts: the image source from the parent's fragment becomes
     * the CHART element's CDATA body.
     */
    protected String writeChart(ReportChartObject chart, ReportTable row, ReportCell[] cells, int tableRow) throws Exception {
        String output = super.writeChart(chart, row, cells, tableRow);

        if (output != null) {
            int pos = output.indexOf("SRC=\"");       //$NON-NLS-1$
            if (pos >= 0) {
                output = output.substring(pos + 5);
                pos = output.indexOf("\"");           //$NON-NLS-1$
                output = output.substring(0, pos);
            }
        }

        String[] tags = { ID, X, Y, WIDTH, HEIGHT,
            BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR,
            ALIGNMENT, VALIGNMENT,
            LINK, HINT, TARGET };
        openElementTag(CHART, chart, row, tableRow, tags);
        writeCDATA(output);
        closeElementTag(CHART);

        return "";
    }


	/**
	 * Writes an empty LINE element whose geometry lives only in attributes. The parent is passed
	 * so LENGTH can use the parent's height for a stretching vertical line. Exceptions are
	 * swallowed, and the method always returns an empty string.
	 */
	protected String writeReportLine(ReportLine line, ReportTableElement parent) {
        try {
            String[] tags = { ID, X, Y, THICKNESS, LENGTH, LINESTYLE, COLOR, ORIENTATION };
            openElementTag(LINE, line, parent, 0, tags);
            closeElementTag(LINE);
        } catch (Exception e) {}
		return "";
	}


	/**
	 * Writes an empty GRID element. Its X, Y, WIDTH and HEIGHT are widened by the border, and its
	 * top and bottom border flags depend on neighbouring grids (see getAttribute). Exceptions are
	 * swallowed here too.
	 */
	protected String writeReportGrid(ReportGrid grid, ReportTableElement parent) {
        try {
            String[] tags = { ID, X, Y, WIDTH, HEIGHT, BORDERTHICKNESS, BORDERCOLOR, LINESTYLE, TOPBORDERVISIBLE, BOTTOMBORDERVISIBLE };
            openElementTag(GRID, grid, parent, 0, tags);
            closeElementTag(GRID);
        } catch (Exception e) {}
		return "";
	}


    /**
     * Skipped during the page-count and group-fit passes so the declaration and root are written
     * once. The root is left open for writeTailTag to close.
     */
    protected void writeHeadTag() throws IOException {
        if (checkTotalPageNumber || checkFitGroupOnPage) return;

       	out.write("<?xml version=\"1.0\" encoding=\"" + ServerMessage.xmlEncoding + "\"?>\n");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

        // Colors are written as the signed int from getRGB, so the white default appears as -1.
        String bgcolor = Color.white.getRGB() + ""; //$NON-NLS-1$
        if (report.getBackgroundColor() != null) {
            bgcolor = report.getBackgroundColor().getRGB() + ""; //$NON-NLS-1$
        }

        String topheader = "<" + REPORT + " name=\"" + encodeXML(report.getName()) + "\" " +   //$NON-NLS-1$//$NON-NLS-2$
            "TopMargin=\"" + topMargin + "\" BottomMargin=\"" + bottomMargin + "\" " +   //$NON-NLS-1$//$NON-NLS-2$   //$NON-NLS-3$   
            "LeftMargin=\"" + leftMargin + "\" RightMargin=\"" + rightMargin + "\" " +   //$NON-NLS-1$//$NON-NLS-2$   //$NON-NLS-3$   
            WIDTH + "=\"" + maxWidthOfSections + "\" " +   //$NON-NLS-1$//$NON-NLS-2$   //$NON-NLS-3$ //$NON-NLS-4$   
            "BackgroundColor=\"" + bgcolor + "\">"; //$NON-NLS-1$//$NON-NLS-2$   //$NON-NLS-3$
        out.write(topheader);
    }


    protected void writeTailTag() throws IOException {
        if (checkTotalPageNumber || checkFitGroupOnPage) return;

        out.write("</" + REPORT + ">");         //$NON-NLS-1$//$NON-NLS-2$
    }




    /**
     * Only when ServerMessage.isEvalVersion(1) holds does this append an extra section with a
     * fixed notice. elementYPos is saved and restored so that section does not push later content
     * down.
     */
    protected void writeWaterMark(String text, boolean main) throws Exception {
        if (ServerMessage.isEvalVersion(1)) {
            int y = elementYPos;
            writeSection(createEvalSection("EspressReport evaluation copy by Sample Software Corp."), hTable, false);   //$NON-NLS-1$
            elementYPos = y;
        }
    }



    /**
     * Writes the PAGELINK block only for the header call and only outside the counting passes.
     * Page 1 is originalFileName, the last page is lastFileName, and pages between come from
     * getFileName(prefix, n, extension). With 5 pages and current page 3, PREVIOUS is page 2's
     * file and NEXT is page 4's. On page 1 PREVIOUS is empty, and on page 5 NEXT is empty.
     */
    public void writeLinks(boolean isHeader) throws IOException {

        if (checkTotalPageNumber || checkFitGroupOnPage)
           return;

        if (!isHeader) return;


        try {
            // Zero because the navigation is data in the XML and takes no layout height on the
            // page.
            linksHeight = 0;

            openElementTag(PAGELINK, null, null, 0, null);

            openElementTag(FIRST, null, null, 0, null);
            out.write(encodeXML(getRelativeFileName(originalFileName)));
            closeElementTag(FIRST);

            String pRef = null;
            String nRef = null;

            // Page 2 links back to the original file, since page 1 has no numbered file name.
            if (currentPageNumber > 2) {
                String number = DHTMLReport.getFileName(prefix, currentPageNumber-1, getExtension());
                pRef = getRelativeFileName(number);
            } else if (currentPageNumber == 2)
                pRef = getRelativeFileName(originalFileName);

            // The page before last links forward to lastFileName rather than a numbered name; on
            // the last page neither branch applies and NEXT stays empty.
            if (currentPageNumber < totalPageNumber-1) {
                String number = DHTMLReport.getFileName(prefix, currentPageNumber+1, getExtension());
                nRef = getRelativeFileName(number);
            } else if (currentPageNumber == totalPageNumber-1)
                nRef = getRelativeFileName(lastFileName);

            openElementTag(PREVIOUS, null, null, 0, null);
            if (pRef != null) {
                out.write(encodeXML(pRef));
            }
            closeElementTag(PREVIOUS);

            openElementTag(NEXT, null, null, 0, null);
            if (nRef != null) {
                out.write(encodeXML(nRef));
            }
            closeElementTag(NEXT);

            openElementTag(LAST, null, null, 0, null);
            // A one-page report has only the original file, so LAST points there.
            if (totalPageNumber == 1) {
                out.write(encodeXML(getRelativeFileName(originalFileName)));
            } else {
                out.write(encodeXML(getRelativeFileName(lastFileName)));
            }
            closeElementTag(LAST);

            openElementTag(CURRENTPAGE, null, null, 0, null);
            out.write(currentPageNumber + "");  //$NON-NLS-1$
            closeElementTag(CURRENTPAGE);

            openElementTag(TOTALPAGES, null, null, 0, null);
            out.write(totalPageNumber + "");  //$NON-NLS-1$
            closeElementTag(TOTALPAGES);

            closeElementTag(PAGELINK);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }




    /**
     * Returns null when the security-level variant of the subreport is hidden, or when any step
     * throws, since exceptions are swallowed. An already usable report is reloaded with
     * parameters; otherwise it is loaded fresh.
     */
    protected ISubReportExport writeSubReport(SubReportObject sub, ReportTable parent) {
        try {
            ReportElement elem = sub.getSecurityLevel(report.getPreviewSecurityLevel());
            if (elem != null && !elem.isVisible())
                return null;

            Report output = null;

            new LoadReport();

            if (sub.hasUsableReport()) {
                output = sub.reloadReportWithParameters(sub.getSubReport().getReportInfo(), report, parent);
            } else {
                output = sub.loadReport(report, parent);
            }

            // -1 means no height limit when the subreport grows to fit. Otherwise it is the bottom
            // edge in page coordinates, e.g. height 200, elementYPos 1000 and offset 50 give 1250.
            int maxY = -1;
            if (!sub.isResizeToFitContent()) {
                maxY = sub.getHeightOfElement() + elementYPos + sub.getYPos();
            }

            String[] tags = { ID, X, Y, WIDTH };
            openElementTag(REPORT, sub, null, 0, tags);

            output.setExportToMultiPages(report.isExportToMultiPages());
            output.setDHTMLTopMargin(report.getDHTMLTopMargin());
            
            int x = elementXPos + sub.getXPos();
            int y = elementYPos + sub.getYPos();
            int w = sub.getWidthOfElement();
            int h = maxY;

            // The worker is started while this thread holds its lock, and wait releases that lock.
            // A notification sent under the same lock therefore cannot arrive before the wait has
            // begun, and this method blocks until the worker signals.
            ISubReportExport subreport = new XMLSubReport(output, x, y, w, h, this);
            Object lock = subreport.getLOCK();
            synchronized (lock) {
                Thread processor = new Thread(subreport);
                processor.start();
                try { lock.wait(); } catch (Exception e) {}
            }

            // image and barcode counts
            imageCount = subreport.getImageCount();
            barcodeCount = subreport.getBarcodeCount();

            return subreport;

        }
        catch (Exception ex) {}

        return null;
    }


    /**
     * Like writeSubReport, but the rich text is first broken into width-sized pieces by
     * breakRichText and handed to an XMLRTFObject worker. It returns null when hidden or on any
     * swallowed exception.
     */
    protected ISubReportExport writeRTFObject(ReportRTFObject rtf, ReportTable parent) {
        try {
            ReportElement elem = rtf.getSecurityLevel(report.getPreviewSecurityLevel());
            if (elem != null && !elem.isVisible())
                return null;

            Vector pieces = reportGraphics.breakRichText(rtf, report, parent, rtf.getWidthOfElement(), true);

            // Same limit rule as for subreports: -1 when resizing to fit, otherwise the object's
            // bottom edge on the page.
            int maxY = -1;
            if (!rtf.isResizeToFitContent()) {
                maxY = rtf.getHeightOfElement() + elementYPos + rtf.getYPos();
            }

            String[] tags = { ID, X, Y, WIDTH };
            openElementTag(RICHTEXT, rtf, null, 0, tags);

            int x = elementXPos + rtf.getXPos();
            int y = elementYPos + rtf.getYPos();
            int w = rtf.getWidthOfElement();
            int h = maxY;

            ISubReportExport rtfPrinter = new XMLRTFObject(rtf, pieces, x, y, w, h, this);
            Object lock = rtfPrinter.getLOCK();
            synchronized (lock) {
                Thread processor = new Thread(rtfPrinter);
                processor.start();
                try { lock.wait(); } catch (Exception e) {}
            }

            // image and barcode counts
            imageCount = rtfPrinter.getImageCount();
            barcodeCount = rtfPrinter.getBarcodeCount();

            return rtfPrinter;
        }
        catch (Exception ex) {}

        return null;
    }



    /**
     * Wraps the parent's output for a master section in a SECTION that also carries position and
     * width.
     */
    protected void writeMasterSection(ReportSection sec, ReportTable parent) throws Exception {
        String[] tags = { NAME, ID, X, Y, WIDTH, HEIGHT,
                            BACKGROUNDCOLOR, BORDERTHICKNESS, BORDERCOLOR };
        openElementTag(SECTION, sec, parent, 0, tags);
        super.writeMasterSection(sec, parent);
        closeElementTag(SECTION);
    }



    public static String encodeXML(String input) {
       return XMLUtil.encodeXML(input);
    }


    /**
     * Writes nothing during the counting passes or for a null or blank tag. Attributes are
     * appended in array order, and a null array gives a bare tag. With tags {ID, HEIGHT}, ID "s1"
     * and height 40, the result is <ROW ID="s1"  HEIGHT="40" > followed by a newline.
     */
    protected void openElementTag(String tag,
                            ReportElement element,
                            ReportTableElement parent,
                            int rowIndex,
                            String[] attributes) throws Exception
    {
       	if (checkTotalPageNumber || tag == null || tag.trim().equals("") || checkFitGroupOnPage)    return;      //$NON-NLS-1$

        // open a new tag
        String openTag = "<" + tag.trim();              //$NON-NLS-1$

        if (attributes != null) {
            for (int t = 0; t < attributes.length; t++) {
                // LINK is special-cased only when the parent is a ReportTable, so drill-down links
                // can use the row index; every other case goes through getAttribute.
                if (attributes[t] != null && attributes[t].equals(LINK) && (parent instanceof ReportTable)) {
                    openTag += " " + LINK + "=\"" + encodeXML(getLink(element, (ReportTable) parent, rowIndex)) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    openTag += getAttribute(element, attributes[t], parent);
                }
            }
        }
        openTag += ">\n";                               //$NON-NLS-1$

        // write opening tag
        out.write(openTag);
    }


    /**
     * Same skip conditions as openElementTag, so opens and closes stay paired in every pass.
     */
    protected void closeElementTag(String tag) throws Exception {
       	if (checkTotalPageNumber || tag == null || tag.trim().equals("") || checkFitGroupOnPage)    return;      //$NON-NLS-1$

        out.write("</" + encodeXML(tag.trim()) + ">\n");        //$NON-NLS-1$
    }



    /**
     * Two-character backslash-n sequences are turned into real newlines before the text is wrapped
     * as CDATA.
     */
    private void writeCDATA(String outTxt) throws Exception {
        outTxt = QbUtil.replace(outTxt, "\\n", "\n");      //$NON-NLS-1$//$NON-NLS-2$
        out.write(XMLUtil.encodeCDATA(outTxt));
    }


    /**
     * Returns one attribute as a fragment with a space on each side, or an empty string when elem
     * is null or the name does not apply. Branches that test the element type fall through to that
     * empty result for other types.
     */
    private String getAttribute(ReportElement elem, String attr, ReportTableElement parent) {
        if (elem != null) {
            if (attr.equals(FONTCOLOR)) {
                // An element with no font color is reported as white.
                Color col = elem.getFontColor() != null ? elem.getFontColor() : Color.white;
                return " " + FONTCOLOR + "=\"" + col.getRGB() + "\" ";              //$NON-NLS-1$  //$NON-NLS-2$//$NON-NLS-3$
            }
            else if ( attr.equals(FONTTYPE) ) {
                return " " + FONTTYPE + "=\"" + encodeXML(elem.getRefFont().getName()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if ( attr.equals(FONTSTYLE) ) {
                if (elem.getRefFont() == null) {
                   return " " + FONTSTYLE + "=\"" + null + "\" ";              //$NON-NLS-1$//$NON-NLS-2$   //$NON-NLS-3$
                }
                else if (elem.getRefFont().getStyle() == 1) {
                    return " " + FONTSTYLE + "=\"bold\" ";                      //$NON-NLS-1$//$NON-NLS-2$
                }
                else if (elem.getRefFont().getStyle() == 2) {
                    return " " + FONTSTYLE + "=\"italic\" ";                    //$NON-NLS-1$//$NON-NLS-2$
                }
                else if (elem.getRefFont().getStyle() == 3) {
                    return " " + FONTSTYLE + "=\"italic_bold\" ";               //$NON-NLS-1$//$NON-NLS-2$
                }
                else {
                    return " " + FONTSTYLE + "=\"plain\" ";                     //$NON-NLS-1$//$NON-NLS-2$
                }
            }
            else if (attr.equals(FONTSIZE)) {
                return " " + FONTSIZE + "=\"" + encodeXML(Integer.toString(elem.getRefFont().getSize())) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(BACKGROUNDCOLOR)) {
                return (elem.getBgColor() != null) ? (" " + BACKGROUNDCOLOR + "=\"" + elem.getBgColor().getRGB() + "\" ") :
                    (" " + BACKGROUNDCOLOR + "=\"" + null + "\" ");                 //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
            }
            else if (attr.equals(BORDERCOLOR)) {
                return (elem.getBorderColor() != null) ? (" " + BORDERCOLOR + "=\"" + elem.getBorderColor().getRGB() + "\" ") :
                    (BORDERCOLOR + "=\"" + null + "\" ");                           //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
            }
            else if (attr.equals(BORDERTHICKNESS)) {
                return " " + BORDERTHICKNESS + "=\"" + elem.getBorder() + "\" ";       //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(ALIGNMENT) && elem.getAlign() >= 0 && elem.getAlign() < ALIGN.length) {
                return " " + ALIGNMENT + "=\"" + ALIGN[elem.getAlign()] + "\" ";      //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(VALIGNMENT) && elem.getVAlign() >= 0 && elem.getVAlign() < VALIGN.length) {
                return " " + VALIGNMENT + "=\"" + VALIGN[elem.getVAlign()] + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(WIDTH)) {
                // A grid's box is widened by its border on each side, three borders per side for
                // the double style. Width 100 with border 2 gives 112 for double and 104
                // otherwise, and X shifts left by 6 or 2 to match.
                if (elem instanceof ReportGrid) {
                    ReportGrid grid = (ReportGrid)elem;
                    if (grid.getGridStyle() == ReportGrid.DOUBLE) {
                        return " " + WIDTH + "=\"" + (grid.getWidthOfElement()+grid.getBorder()*3*2) + "\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else {
                        return " " + WIDTH + "=\"" + (grid.getWidthOfElement()+grid.getBorder()*2) + "\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                } else {
                    return " " + WIDTH + "=\"" + elem.getWidthOfElement() + "\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(HEIGHT)) {
                if (elem instanceof ReportGrid) {
                    ReportGrid grid = (ReportGrid)elem;
                    // A grid with negative height stretches to the parent's height, which is why
                    // getAttribute needs the parent.
                    if (grid.getHeight() < 0) {
            		    return " " + HEIGHT + "=\"" + parent.getHeightOfElement() + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else if (grid.getGridStyle() == ReportGrid.DOUBLE) {
                        return " " + HEIGHT + "=\"" + (elem.getHeightOfElement()+grid.getBorder()*3*2) + "\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else {
                        return " " + HEIGHT + "=\"" + (elem.getHeightOfElement()+grid.getBorder()*2) + "\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                } else {
                    return " " + HEIGHT + "=\"" + elem.getHeightOfElement() + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(X)) {
                if (elem instanceof ReportGrid) {
                    ReportGrid grid = (ReportGrid)elem;
                    if (grid.getGridStyle() == ReportGrid.DOUBLE) {
                        return " " + X + "=\"" + (getX(grid)-grid.getBorder()*3) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else {
                        return " " + X + "=\"" + (getX(grid)-grid.getBorder()) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                } else {
                    return " " + X + "=\"" + getX(elem) + "\" ";          //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(Y)) {
                if (elem instanceof ReportGrid) {
                    ReportGrid grid = (ReportGrid)elem;
                    if (grid.getGridStyle() == ReportGrid.DOUBLE) {
                        return " " + Y + "=\"" + (getY(grid)-grid.getBorder()*3) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else {
                        return " " + Y + "=\"" + (getY(grid)-grid.getBorder()) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                } else {
                    return " " + Y + "=\"" + getY(elem) + "\" ";          //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(ID)) {
                // Null or blank IDs are written as an empty attribute rather than omitted, so
                // consumers always see the attribute.
                if (elem.getID() == null || elem.getID().trim().equals("")) {   //$NON-NLS-1$
                    return " " + ID + "=\"\" ";                                  //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    return " " + ID + "=\"" + encodeXML(elem.getID()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(NAME)) {
                // NAME is taken from the element's text, not from any separate name property.
                if (elem.getText() == null || elem.getText().trim().equals("")) {   //$NON-NLS-1$
                    return " " + NAME + "=\"\" ";                                    //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    return " " + NAME + "=\"" + encodeXML(elem.getText()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(LINK)) {
                if (elem.getLink() == null || elem.getLink().trim().equals("")) {   //$NON-NLS-1$
                    return " " + LINK + "=\"\" ";                                    //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    return " " + LINK + "=\"" + encodeXML(elem.getLink().trim()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(HINT)) {
                if (elem.getHint() == null || elem.getHint().trim().equals("")) {   //$NON-NLS-1$
                    return " " + HINT + "=\"\" ";                                    //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    return " " + HINT + "=\"" + encodeXML(elem.getHint().trim()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(TARGET)) {
                if (elem.getTarget() == null || elem.getTarget().trim().equals("")) {   //$NON-NLS-1$
                    return " " + TARGET + "=\"\" ";                                      //$NON-NLS-1$//$NON-NLS-2$
                } else {
                    return " " + TARGET + "=\"" + encodeXML(elem.getTarget().trim()) + "\" ";   //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(THICKNESS) && elem instanceof ReportLine) {
                ReportLine line = (ReportLine)elem;
    		    if (line.isVertical()) {
                    return " " + THICKNESS + "=\"" + (line.getWidthOfElement()-2) + "\" "; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                } else {
                    return " " + THICKNESS + "=\"" + (line.getHeightOfElement()-2) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(LENGTH) && elem instanceof ReportLine) {
                ReportLine line = (ReportLine)elem;
    		    if (line.isVertical()) {
                    int len = line.getHeightOfElement();
                    // A vertical line with negative height spans the parent, so its length is the
                    // parent's height.
                    if (line.getHeight() < 0) {
                        len = parent.getHeightOfElement();
                    }
                    return " " + LENGTH + "=\"" + len + "\" ";     //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                } else {
                    return " " + LENGTH + "=\"" + line.getWidthOfElement() + "\" "; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(ORIENTATION) && elem instanceof ReportLine) {
                if (((ReportLine)elem).isVertical()) {
                    return " " + ORIENTATION + "=\"vertical\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                } else {
                    return " " + ORIENTATION + "=\"horizontal\" ";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                }
            }
            else if (attr.equals(LINESTYLE)) {
                // Only lines and grids get a style; both map DOUBLE and DASH and treat every other
                // value as solid.
                if (elem instanceof ReportLine) {
                    ReportLine line = (ReportLine)elem;
        		    if (line.getLineStyle() == ReportLine.DOUBLE) {
                        return " " + LINESTYLE + "=\"double\" ";         //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    } else if (line.getLineStyle() == ReportLine.DASH) {
                        return " " + LINESTYLE + "=\"dash\" ";           //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        		    } else {
                        return " " + LINESTYLE + "=\"solid\" ";          //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                } else if (elem instanceof ReportGrid) {
                    ReportGrid grid = (ReportGrid)elem;
                    if (grid.getGridStyle() == ReportGrid.DOUBLE) {
                        return " " + LINESTYLE + "=\"double\" ";         //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        		    } else if (grid.getGridStyle() == ReportGrid.DASH) {
                        return " " + LINESTYLE + "=\"dash\" ";           //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                	} else {
                        return " " + LINESTYLE + "=\"solid\" ";          //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                    }
                }
            }
            else if (attr.equals(WORDWRAP)) {
                return " " + WORDWRAP + "=\"" + !elem.isNoWrap() + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(ROW) && elem instanceof ReportTable) {
                return " " + ROW + "=\"" + ((ReportTable)elem).getRowCount() + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(TOPBORDERVISIBLE) && (elem instanceof ReportGrid)) {
                ReportGrid grid = (ReportGrid)elem;
                return " " + TOPBORDERVISIBLE + "=\"" + (grid.previous() == null) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            else if (attr.equals(BOTTOMBORDERVISIBLE) && (elem instanceof ReportGrid)) {
                ReportGrid grid = (ReportGrid)elem;
                return " " + BOTTOMBORDERVISIBLE + "=\"" + (grid.next() == null) + "\" ";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
        }

        return "";      //$NON-NLS-1$
    }




    /**
     * Without a drill-down name this is the element's trimmed link, or an empty string. Otherwise
     * it builds a servlet URL and returns an empty string if any step fails, including a missing
     * drill-down value.
     */
    private String getLink(ReportElement ele, ReportTable row, int tableRow) {
        if (ele.getDrillDownName() == null) {
            return ele.getLink() == null ? "" : ele.getLink().trim();          //$NON-NLS-1$
        }
        else {
            try {
                // find the drill-down child node matching this element
                DrillDownNode node = null;
                DrillDownNode currentNode = report.currentNode;
                // Setting i to the child count ends the loop at the first child whose name
                // matches.
                for (int i = 0; i < currentNode.getChildCount(); i++) {
                    if (ele.getDrillDownName().equals(currentNode.getChildAt(i).getName())) {
                        node = currentNode.getChildAt(i);
                        i = currentNode.getChildCount();
                    }
                }

                int[] map = node.getColumnMapping();
                ReportTable tree = row;
                // Tree tables are descended through their first subtable until a plain table is
                // reached, since that is where the column data is read.
                while (tree instanceof ReportTreeTable)
                    tree = ((ReportTreeTable)tree).getSubTable(0);

                String column = "";         //$NON-NLS-1$
                // Each mapped column's value for this row becomes a numbered parameter, e.g.
                // &PARAM0=...&PARAM1=..., serialized by DataType.write and URL-encoded.
                for (int i = 0; i < map.length; i++) {
                    Object obj = tree.getColumn(map[i]).getDrillDownData(tableRow);
                    if (obj == null)
                        throw new Exception("No data available for drill-down.");   //$NON-NLS-1$
                    column += ("&PARAM" + i + "=" + URLEncoder.encode(DataType.write(obj)));  //$NON-NLS-1$//$NON-NLS-2$
                }

                ServerMessage.getApplet();
                String servlet = report.getServletDirectory();
                String directory = "/servlet/";                                 //$NON-NLS-1$
                // The servlet directory is normalized to forward slashes with a leading and
                // trailing slash, so servlets\app becomes /servlets/app/.
                if (servlet != null) {
            		directory = servlet.replace('\\', '/');
                    if (!directory.startsWith("/")) //$NON-NLS-1$
                  		directory = "/" + directory;  //$NON-NLS-1$
                    if (!directory.endsWith("/"))   //$NON-NLS-1$
                  		directory += "/";           //$NON-NLS-1$
                }
                String url = "http://" + report.serverName + ":" + report.servletRunnerPort + directory + "DrillDownReportServlet?";    //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$  //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

                return (url + "FILENAME=" + URLEncoder.encode(node.getFileName())          //$NON-NLS-1$
                      + "&FORMAT=" + getExtension() + column);      //$NON-NLS-1$

            } catch (Exception e) {}

            return "";		//$NON-NLS-1$
        }
    }


    /**
     * The XML format constant is used both in the FORMAT drill-down parameter and in the numbered
     * page file names.
     */
    protected int getExtension() {
        return IExportConstants.XML_DATA_AND_FORMAT;
    }


    /**
     * Keeps breaking pages until the subreport vector is empty. Each pass closes the current
     * SECTION, or, inside a table, lets pageBreak close the TABLE. It then opens a bare SECTION on
     * the new page and writes one page of subreports. The loop ends only once
     * writeOnePageOfSubReports has emptied the vector. It returns the last page's result, or 0
     * when there was nothing to write.
     */
    protected int writeRemainingSubReports(Vector subReports, ReportSection sec) throws Exception {
        int output = 0;
        while (subReports != null && subReports.size() > 0) { 
            if (inTable == null) {
                closeSectionTag();
            }

            elementYPos += 1;
            pageBreak(sec);

            if (inTable == null) {
                openElementTag(SECTION, null, null, 0, null);
            }
            output = writeOnePageOfSubReports(subReports);
        }

        return output;
    }

}
