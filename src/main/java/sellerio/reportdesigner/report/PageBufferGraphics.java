/*
 * Renders a report into in-memory page buffers, one per side-by-side page section, and hands the
 * finished data to a background thread that writes it out as files. Drawing code asks getDimension
 * for each item's position. That call moves to a new page through isDrawEnabled once the item's
 * cumulative y passes the current page bottom, and it picks the section buffer from the item's x.
 * Each finished page is appended, section by section, to a shared buffer that is queued as one
 * file per ten pages, and the first finished page is also stored on the PageReport and queued on
 * its own. closeFile must run at the end to flush the page in progress and the last open file,
 * plus a marker holding the final page number when done has been called.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.QbGraphics;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.Dimension2D;

public class PageBufferGraphics extends ReportGraphics
{
    /**
     * Number of side-by-side page sections, taken from reportUI; it sizes the four per-section
     * arrays below.
     */
    int totalSections;

    /**
     * Parallel arrays indexed by section number minus one: a byte buffer, the stream writing into
     * it, the QbGraphics drawing into that stream, and the image map nodes collected for links.
     * All four are replaced for every new page.
     */
    ByteArrayOutputStream[] bstream;
    DataOutputStream[] dsout;
    QbGraphics[] qbGraphics;
    Vector[] mapFiles;

    /**
     * Version ints written first in each ten-page file and first-page buffer, and in the last-page
     * marker.
     */
    static int PAGE_VERSION = 2;
    static int LAST_VERSION = 1;

    /**
     * Incremented in isDrawEnabled before the finished page is written, so the number written with
     * a page record is that page's 1-based number.
     */
    int curPage=0;  //starts from 0
    String baseFile;
    ExportThread exportThread;
    boolean debug=false;
    PageReport pageReport;
    /**
     * Set by done(); it is written as the trailing flag of each page record and makes the next
     * newPage close everything instead of opening a page.
     */
    boolean done=false;
    /**
     * Buffer and stream for the file currently collecting page records; replaced every ten pages.
     */
    ByteArrayOutputStream fbout;
    DataOutputStream fdout;
    /**
     * Start time of the current file, recorded and printed only when debug is on.
     */
    long time=0;


    public PageBufferGraphics(ReportUI reportUI, String baseFile, PageReport pageReport)
    {
        // The null graphics is replaced at the end of the constructor by the first section's
        // QbGraphics, once newPage has created it.
        super(reportUI, null);
        this.pageReport = pageReport;
        totalSections = reportUI.getTotalSections();
        // Body drawing starts below the top margin plus the page header height.
        setCurrentPosition(reportUI.report.getLeftMargin(), reportUI.report.getTopMargin()+reportUI.pageHeaderH);
        setDrawablePageSection(0,0,reportUI.pageSize.getWidth(), reportUI.pageSize.getHeight());
        this.baseFile = baseFile;
        bstream = new ByteArrayOutputStream[totalSections];
        dsout = new DataOutputStream[totalSections];
        qbGraphics = new QbGraphics[totalSections];
        mapFiles = new Vector[totalSections];
        exportThread = new ExportThread(this);
        exportThread.start();
        try
        {
            // With no QbGraphics yet, this only opens the first file buffer and the per-section
            // buffers with their page headers for page 1. A failure is printed and leaves
            // qbGraphics[0] null, which makes closeFile return at once.
            newPage();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        g = qbGraphics[0];
        textG = reportUI.textGraphics;
    }

   
    //every 10 pages are buffered into one file
    void newFile() throws IOException
    {
        // Only page counts that are multiples of ten start a file. Example: when page 10 finishes,
        // curPage is 10 and its record is already in the old buffer, so the buffer holding pages 1
        // to 10 is queued as baseFile_0.page and a new one is opened for pages 11 to 20.
        if(curPage % 10 == 0)
        {
            if(fbout!=null)
            {
                fdout.close();
                fbout.close();
                if(debug)System.out.println("CLOSE 1 : "+getFileName(baseFile,curPage/10 -1, "page"));
                if(debug) System.out.println("TIME = "+((System.currentTimeMillis() - time)/1000.0));
                exportThread.queue(fbout.toByteArray(), getFileName(baseFile, curPage/10 -1, "page"));
                if (done)
                {
                    exportThread.queue(writeLastPage(curPage), getFileName(baseFile, "LAST", "page"));
                }
            }
            if(debug) time = System.currentTimeMillis();
            fbout  = new ByteArrayOutputStream(1024);
            fdout = new DataOutputStream(fbout);
            // Each file begins with the version int, followed by records from writePage.
            fdout.writeInt(PAGE_VERSION);
        }
    }

    /**
     * Marks the report as complete, so the next newPage or closeFile writes the last-page marker.
     */
    void done()
    {
        done = true;
    }

    /**
     * Finishes the current page, queues the remaining buffered data
     * for export and stops the export thread.
     */
    public void closeFile() throws Exception
    {
        // There is nothing to flush when no page was opened, or when newPage already closed
        // everything and cleared this entry; a repeated call therefore does nothing.
        if(qbGraphics[0]==null)
            return;

        // Each section of the page in progress gets its footer and is written as page curPage + 1,
        // because curPage only advances when a page is left.
        for(int i=0; i<totalSections; i++)
        {
            drawPageFooter(qbGraphics[i], i+1);
            qbGraphics[i].done();
            dsout[i].close();
            bstream[i].close();
            writePage(curPage + 1, i, bstream[i].toByteArray(), mapFiles[i]);
        }
        fdout.close();
        fbout.close();

        // If no page was finished before, this one also becomes the first page; notifying LOCK
        // wakes a thread waiting on it for firstPage.
        if(pageReport!=null && pageReport.firstPage==null)
        {
            pageReport.firstPage=writeFirstPage(curPage+1);
            if(pageReport.LOCK!=null)
            {
                synchronized (pageReport.LOCK)
                {
                    try
                    {
                        pageReport.LOCK.notify();
                    }catch(Exception ex)
                    {

                    }
                }
            }
            exportThread.queue(pageReport.firstPage, getFileName(baseFile, "FIRST", "page"));
        }

        if(debug) System.out.println("CLOSE 2 : "+getFileName(baseFile,curPage/10, "page"));
        if(debug) System.out.println("TIME = "+((System.currentTimeMillis() - time)/1000.0));
        // The open file is queued under curPage / 10, which matches the numbering in newFile. For
        // example, page 11 with curPage 10 goes to baseFile_1.page.
        exportThread.queue(fbout.toByteArray(), getFileName(baseFile, curPage/10, "page"));
        if (done)
        {
            exportThread.queue(writeLastPage(curPage+1), getFileName(baseFile, "LAST", "page"));
        }
        // finish lets the export thread drain everything queued above before it ends.
        exportThread.finish();
    }

    void newPage() throws Exception
    {
        // qbGraphics[0] is null only before the first page or after closing, so the first call
        // skips the writing step.
        if(qbGraphics[0]!=null)
        {
            for(int i=0; i<totalSections; i++)
            {
                // Footers are drawn after all body content. Closing a ByteArrayOutputStream keeps
                // its bytes readable, which writeFirstPage relies on below.
                drawPageFooter(qbGraphics[i], i+1);
                qbGraphics[i].done();
                dsout[i].close();
                bstream[i].close();
                writePage(curPage, i, bstream[i].toByteArray(), mapFiles[i]);
            }
            if(pageReport!=null && pageReport.firstPage==null)
            {
                pageReport.firstPage = writeFirstPage(curPage);
                if(pageReport.LOCK!=null)
                {
                    synchronized (pageReport.LOCK)
                    {
                        try
                        {
                            pageReport.LOCK.notify();
                        }catch(Exception ex)
                        {

                        }
                    }
                }
                exportThread.queue(pageReport.firstPage, getFileName(baseFile, "FIRST", "page"));
            }
        }

        // Once done is set, no new page is opened. closeFile flushes the rest, and clearing
        // qbGraphics[0] makes later closeFile calls return early.
        if(done)
        {
            if(debug) System.out.println("LAST PAGE....");
            closeFile();
            qbGraphics[0] = null;
            return;
        }

        // This must follow the previous page's records going into fdout, so a ten-page file is
        // queued only with all of its pages.
        newFile();
        if(debug) System.out.println("NEW PAGE...."+(curPage+1));

        // reportUI counts pages from 1, while curPage counts finished pages from 0.
        reportUI.setPage(curPage+1);
        for(int i=0; i<totalSections; i++)
        {
            bstream[i] = new ByteArrayOutputStream(1024);
            dsout[i] = new DataOutputStream(bstream[i]);
            qbGraphics[i] = new QbGraphics(reportUI.report.getPWidth(), reportUI.report.getPHeight(), dsout[i]);
            // Each section gets fresh buffers for the page, with the page header drawn into them
            // before any body content.
            mapFiles[i] = new Vector<Object>();
            drawPageHeader(qbGraphics[i], i+1);
        }
    }

    void writePage(int pageNo, int sectionNo, byte bytes[], Vector maps) throws Exception
    {
        // Appends a page record to the current ten-page file buffer.
        writePage(fdout, pageNo, sectionNo, bytes, maps);
    }

    /**
     * This is the first page written
     */
    private byte[] writeFirstPage(int pageNo) throws Exception
    {
        // Builds a standalone buffer for one page: the version int and every section's record,
        // laid out like a ten-page file that holds a single page.
        ByteArrayOutputStream lbstream = new ByteArrayOutputStream(1024);
        DataOutputStream ldout = new DataOutputStream(lbstream);
        ldout.writeInt(PAGE_VERSION);
        for(int i=0; i<totalSections; i++)
        {
            writePage(ldout, pageNo, i, bstream[i].toByteArray(), mapFiles[i]);
        }
        ldout.close();
        lbstream.close();
        return lbstream.toByteArray();
    }

    private void writePage(DataOutputStream dout, int pageNo, int sectionNo, byte bytes[], Vector maps) throws Exception
    {
        // Record layout: page number, section number, the section's drawing bytes with no length
        // written before them, the link count, each ImageMapNode, then the done flag.
        dout.writeInt(pageNo);
        dout.writeInt(sectionNo);
        dout.write(bytes, 0, bytes.length);
        int linkCount = maps.size();
        dout.writeInt(linkCount);
        ImageMapNode lmap;
        for(int i=0; i<linkCount; i++)
        {
            lmap = (ImageMapNode)maps.elementAt(i);
            lmap.write(dout);
        }
        dout.writeBoolean(done);
    }


    byte[] writeLastPage(int lastPage) throws IOException
    {
        // Builds the small last-page marker: LAST_VERSION followed by the page number passed in.
        ByteArrayOutputStream lbstream = new ByteArrayOutputStream(1024);
        DataOutputStream ldsout = new DataOutputStream(lbstream);
        ldsout.writeInt(LAST_VERSION);
        ldsout.writeInt(lastPage);
        if(debug) System.out.println("LAST PAGE = "+lastPage);
        ldsout.close();
        lbstream.close();
        return lbstream.toByteArray();
    }    


    void drawPageHeader(QbGraphics qbGraphics, int secNo) throws Exception
    {
        // Draws the page background and then the report's page header for one section, passing the
        // first report table if there is one.
        Report report = reportUI.report;
        reportUI.setPageSection(secNo);
        PageGraphics pageG = new PageGraphics(reportUI, qbGraphics, report.getLeftMargin(), report.getTopMargin());
        pageG.drawPage(report.getPageWidth(), report.getPageHeight());

        Vector tables = reportUI.report.getReportTables();
        ReportTable table = tables.size() > 0 ? (ReportTable)tables.elementAt(0) : null;
        // drawPageSection moves reportUI's layout position. Saving and restoring maxX and curY
        // keeps header drawing from shifting the body content.
        double tmaxX = reportUI.maxX;
        double tcurY = reportUI.curY;
        reportUI.drawPageSection(pageG, report.getPageHeader(), table);
        reportUI.maxX = tmaxX;
        reportUI.curY = tcurY;
        // -1 clears the page section set at the start of this method.
        reportUI.setPageSection(-1);
    }

    void drawPageFooter(QbGraphics qbGraphics, int secNo) throws Exception
    {
        Report report = reportUI.report;
        reportUI.setPageSection(secNo);
        PageGraphics pageG = new PageGraphics(reportUI, qbGraphics, report.getLeftMargin(), report.getTopMargin());

        // The footer sits below the header height plus the body height pageH, both measured from
        // the top margin.
        pageG.incCurY(reportUI.pageHeaderH);
        pageG.incCurY(pageH);

        Vector tables = reportUI.report.getReportTables();
        ReportTable table = tables.size() > 0 ? (ReportTable)tables.elementAt(0) : null;
        double tmaxX = reportUI.maxX;
        double tcurY = reportUI.curY;
        reportUI.drawPageSection(pageG, report.getPageFooter(), table);
        reportUI.maxX = tmaxX;
        reportUI.curY = tcurY;
        reportUI.setPageSection(-1);
        // An evaluation statement is added when ServerMessage.isDownloadVersion(1) is true.
        if(ServerMessage.isDownloadVersion(1))
        {
            pageG.drawEvalStatement();
        }
    }


    //all section cumulative, does not include curX
    boolean isDrawEnabled(double y)
    {
        boolean newPage= false;
        // A y within 0.0001 of the page bottom already counts as the next page. Example: pageY 0,
        // pageH 10 and y 10 move curPage to 1 and pageY to 10. Only one page is advanced per call.
        if(y >= pageY+pageH-0.0001)
        {
            curPage++;
            newPage=true;
            pageY = pageY + pageH;
        }
        try
        {
            if(newPage)newPage();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Returns true in every case: content past the bottom goes to the next page rather than
        // being clipped.
        return true;
    }

    void setCurrentPage(int currentPage)
    {
        this.curPage = currentPage;
    }

    int getCurrentPage()
    {
        return curPage;
    }


    //maps a cumulative position onto the page section it falls in
    Dimension2D getDimension(double itemX, double itemY, double maxX, double h)
    {
        // Page switching happens before the section lookup, so the buffers chosen below belong to
        // the page containing itemY.
        isDrawEnabled(itemY);

        // The section index comes from the cumulative x, and itemX must stay below totalSections
        // times pageW for the array lookups. Example: pageW 8 and itemX 17 give section 2, pageX
        // 16 and a local x of 1.
        int curSection = (int)Math.floor((itemX)/pageW);
        pageX = curSection * pageW;

        // Drawing, link collection and reportUI's section number all switch to the chosen section.
        g = qbGraphics[curSection];
        reportUI.imageMap = mapFiles[curSection];
        reportUI.setSection(curSection+1);

        double tmpX = itemX - pageX;
        // The remainder gives y within the page, which matches pageY as long as it stays a
        // multiple of pageH, as isDrawEnabled advances it.
        double tmpY = itemY % pageH;

        //a position on the page boundary starts at the beginning of the section
        if(Math.abs(tmpX - pageW) < .001)
            tmpX = 0;

        if(Math.abs(tmpY - pageH) < .001)
            tmpY = 0;

        return new Dimension2D(tmpX + curX, tmpY + curY);
    }

    protected static String getFileName(String root, int count, String ext)
    {
        // Builds names like base_3.page; the String overload gives base_FIRST.page or
        // base_LAST.page.
        return root+"_"+count+"."+ext;
    }

    protected static String getFileName(String root, String count, String ext)
    {
        return root + "_"+count+"."+ext;
    }

    /**
     * Writes queued byte arrays to named files off the drawing thread, in queue order.
     */
    protected static class ExportThread extends Thread
    {
        private boolean stop;
        /**
         * content and location are parallel queues: entry i of location names the file for entry i
         * of content.
         */
        private Vector content;
        private Vector location;
        private Object lock;
        private final PageBufferGraphics pageBuffer;

        public ExportThread(PageBufferGraphics pbuffer)
        {
            pageBuffer = pbuffer;
            stop = false;
            content = new Vector();
            location = new Vector();
            lock = new Object();
        }

        public void run()
        {
            // Drains the queue, then waits on lock until queue, finish or kill notifies it. The
            // emptiness check runs under lock, so a notify sent after it still wakes the wait.
            while(!stop)
            {
                export();
                if(!stop)
                {
                    synchronized(lock)
                    {
                        try
                        {
                            if(!stop && content.size() == 0)
                                lock.wait();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // A final drain after stop writes anything queued before finish; after kill the queues
            // are already empty.
            export();
        }

        public void queue(Object obj, Object loc)
        {
            // location is added first, so once export sees an entry in content, its file name is
            // already present.
            location.addElement(loc);
            content.addElement(obj);
            synchronized(lock)
            {
                lock.notify();
            }
        }

        public void finish()
        {
            stop = true;
            synchronized(lock)
            {
                lock.notify();
            }
        }

        private void export()
        {
	    // Each pass writes the non-null entries and clears them, then removes exactly the
	    // processed prefix from the back. Entries appended in the meantime stay queued for the
	    // next pass. A failed write is printed and dropped, not retried.
	    while(content.size() > 0)
      	    {
            	int cnt = 0;
        	for(; cnt < content.size(); cnt++)
        	{
            	    Object obj = content.elementAt(cnt);
            	    if(obj == null)
                        continue;
            	    try
            	    {
                        byte cont[] = (byte[])obj;
                        new WriteDataFile().output(cont, (String)location.elementAt(cnt));
            	    }
                    catch(Exception ex)
                    {
                        System.out.println(ex.toString());
                    }
            	    content.setElementAt(null, cnt);
            	    location.setElementAt(null, cnt);
        	}
         	for(int cnt1 = cnt - 1; cnt1 >= 0; cnt1--)
         	{
             	    content.removeElementAt(cnt1);
             	    location.removeElementAt(cnt1);
         	}
	    }
        }

        public void kill()
        {
            // Stops without writing pending entries; they are discarded.
            content.removeAllElements();
            location.removeAllElements();
            stop = true;
            synchronized(lock)
            {
                lock.notify();
            }
        }
    }
}
