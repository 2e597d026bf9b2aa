/*
 * Renders an embedded report into RTF output as a separate Runnable that takes its margins, page
 * counters, graphics and UI from a parent RTFReport. run writes the page header, the report
 * header, each table, the report footer and the page footer, then sets the finished flag and
 * notifies LOCK. At each page break it writes the footer, flushes the templates and moves the page
 * counters on. Unless a fixed height was given, it then notifies LOCK and waits on it before
 * writing the next page header and the repeated sections. With a fixed height, the first page
 * break ends rendering through an exception that run treats as normal.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class RTFSubReport extends RTFReport implements Runnable
    {
    /**
     * True only when a non-negative height is passed to the constructor; a page break then ends
     * the subreport instead of going on to a new page.
     */
    protected boolean checkVisibility = false;
    protected boolean finish = false;
    /**
     * Monitor for the handoff with another thread: it is notified at each page break and again
     * when run ends.
     */
    public Object LOCK = new Object();

    public int templateIndex;

    /**
     * Set only after the first page header is written, so a break before that point writes neither
     * a footer nor a new header.
     */
    private boolean writePageFooter = false;

    public RTFSubReport(Report rep,int templateIndex,int elementYPos,
            int pageWidth,int pageHeight,RTFReport parent)
        {

        report = rep;
        this.templateIndex = parent.getTemplateIndex(templateIndex);
        leftMargin = parent.getAbsoluteX(templateIndex,this.templateIndex);
        topMargin = parent.topMargin;
        bottomMargin = parent.bottomMargin;
        reportGraphics = parent.reportGraphics;

        // A negative height lets the subreport span pages: it uses the parent's page height minus
        // the page footer height in twips, and reserves no footer space if sizing the footer
        // throws.
        if(pageHeight < 0)
            {
            this.pageHeight = parent.pageHeight;
            int footerHeight = 0;
            try
                {
                footerHeight =
                    (hasNoData(report.getPageFooter()) ? 0 :
                    toTwips(resizeSection(reportGraphics,report.getPageFooter(),
                    (ReportTable)report.getReportTables().
                    elementAt(report.getReportTables().size() -1)).getHeight()));
                }
            catch (Exception e){}
            this.pageHeight = this.pageHeight - footerHeight;
            }
        else
            {
            checkVisibility = true;
            this.pageHeight = pageHeight;
            // Adds the unused height to the bottom margin; e.g. a parent height of 15840, a
            // subreport height of 5000 and a margin of 1440 give 12280.
            bottomMargin =  parent.pageHeight - this.pageHeight + bottomMargin;
            }

        this.pageWidth = pageWidth;
        elementXPos = 0;
        this.elementYPos = elementYPos;

        pageHeaderHeight = parent.pageHeaderHeight;
        currentPageNumber = parent.currentPageNumber;
        totalPageNumber = parent.totalPageNumber;
        currentSection = parent.currentSection;
        totalSections = parent.totalSections;
        reportUI = parent.reportUI;
        checkTotalPageNumber = parent.checkTotalPageNumber;

        templates = new ByteArrayOutputStream[1];
        // In fit-group mode output goes to a fresh buffer; otherwise it goes to the parent's
        // template stream at the mapped index, so writes land in the parent's output.
        if(parent.checkFitGroupOnPage)
            {
            templates[0] = new ByteArrayOutputStream();
            }
        else
            {
            templates[0] = parent.templates[this.templateIndex];
            }
        }

    public void run()
        {
        try
            {
            formatTable();

            Vector reportTables = report.getReportTables();

            hTable = (ReportTable)reportTables.elementAt(0);
            fTable = (ReportTable)reportTables.
                elementAt(reportTables.size() - 1);

            initRepeatSection();

            writeSection(report.getPageHeader(),hTable);
            writePageFooter = true;
            writeSection(report.getReportHeader(),hTable);

            for(int i = 0; i < reportTables.size(); i++)
                {
                ReportTable table = (ReportTable)reportTables.elementAt(i);
                initRepeatSection();

                setColumnWrap();
                writeReportTable(table);
                resetColumnWrap();
                }
            ReportTable lTable = (ReportTable)reportTables.
                    elementAt(reportTables.size() -1);
            writeSection(report.getReportFooter(),lTable);
            // The checkVisibility flag is passed on to the final page footer write.
            writeSection(report.getPageFooter(),lTable,checkVisibility);
            }
        catch (Exception e)
            {
            String msg = e.getMessage();
            if (msg != null && msg.equals("Subreport page break."))
                {
                // normal case
                }
            else
                {
                // any other case print out stack trace.
                e.printStackTrace();
                }
            }
        catch(Error e){}

        // Set on every exit path, failures included, before LOCK is notified.
        finish = true;

        synchronized(LOCK)
            {
            try
                {
                LOCK.notify();
                }
            catch(Exception e){}
            }

        }

    protected boolean isFinished()
        {
        return finish;
        }

    protected void pageBreak(ReportSection section) throws Exception
        {
        if(checkVisibility)
            {
            // A fixed-height subreport flushes what it has written and stops; run catches this
            // message and treats it as normal.
            addAllTemplates();
            throw new Exception("Subreport page break.");
            }

        // Nothing below the page header has been written yet, so no new page is started.
        if(elementYPos <= pageHeaderHeight)
            {
            return;
            }
        if(writePageFooter)
            {
            writeSection(report.getPageFooter(),fTable,false);
            }
        addAllTemplates();
        currentPageNumber++;
        pagebreaks++;

        if(checkFitGroupOnPage)
            {
            throw new Exception(
                "stop writing because of fit group on page");
            }

        // Wakes the waiting thread, then blocks until notified back, so this thread pauses at
        // every page boundary before it writes the next page.
        synchronized(LOCK)
            {
            try
                {
                LOCK.notify();
                }
            catch(Exception e){}
            try
                {
                LOCK.wait();
                }
            catch(Exception e){}
            }

        elementXPos = 0;
            
        if(writePageFooter)
            {
            writeSection(report.getPageHeader(),hTable);
            }
        writeRepeatSection(section);
        }

    protected boolean isVisible(ReportElement element)
        {                 
        // Visible only if the element's right edge in twips, counted from elementXPos, fits in
        // pageWidth; e.g. x 1000 plus width 9000 against pageWidth 9360 is hidden.
        if(elementXPos + toTwips(element.getX()) 
            + toTwips(element.getWidth()) > pageWidth) return false;
        else return true;
        }
    }
