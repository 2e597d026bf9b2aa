/*
 * Lays out a nested report inside a parent PDF report's page, on a thread of its own that shares
 * the parent's document, fonts and page counters. The constructor copies the parent's layout state
 * and picks the content layer to draw on. run then writes the page and report headers, each table
 * and the footers. At each page break the thread notifies LOCK and waits on it until notified
 * again, so another thread can work before this one resumes. finish and the final notify signal
 * the end of the run.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import com.lowagie.text.pdf.PdfContentByte;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class PDFSubReport extends PDFReport implements Runnable{


    /**
     * True when a fixed height is given; a page break then ends the subreport instead of moving it
     * to a new page.
     */
    protected boolean checkVisibility = false;

    /**
     * Set in run's finally block, so it becomes true however the run ends.
     */
    protected boolean finish = false;


	/**
	 * Monitor for the page-break handshake between this thread and the thread that waits on it.
	 */
	public Object LOCK = new Object() ;

	public int templateIndex;

    /**
     * Stays false until the page header has been written, so pageBreak writes no page footer or
     * header before that.
     */
    private boolean writePageFooter = false;

    /**
     *Constructor for a PDFSubReport for a specific SubReport. Needed to
     * initialise a few fields from the parent PDFReport
     */
    public PDFSubReport(Report report,float xPos,float elementYPos, float pageWidth, float pageHeight, PDFReport parent){

        this.report = report;

	this.leftMargin = parent.getAbsoluteX(xPos);
        this.rightMargin = parent.rightMargin;

	this.topMargin = parent.topMargin;
        this.bottomMargin = parent.bottomMargin;
        this.reportGraphics = parent.reportGraphics;
        this.pageFooterHeight = parent.pageFooterHeight;

        // A negative height means use the parent's page height, less this subreport's own page
        // footer; a failure while sizing that footer leaves its height at 0.
        if (pageHeight < 0){
        	this.pageHeight = parent.pageHeight;
	        float footerHeight = 0;
            try{
                footerHeight = hasNoData(report.getPageFooter()) ? 0 :
		    resizeSection(reportGraphics,
		                  report.getPageFooter(),
		                  (ReportTable)report.getReportTables().elementAt(report.getReportTables().size() - 1)).getHeightToPoints();	    
	    }catch(Exception rte){}
	    
            this.pageHeight = this.pageHeight - footerHeight;
            this.pageFooterHeight += footerHeight;

        }else{
        	// The bottom margin grows by the part of the parent page below the given height: with
        	// parent height 700, height 200 and bottom margin 36 it becomes 536.
        	checkVisibility = true;
        	this.pageHeight = pageHeight;
        	this.bottomMargin = parent.pageHeight - pageHeight+parent.bottomMargin;
        }

	this.pageWidth = pageWidth;

        this.elementXPos = 0;
        this.elementYPos = elementYPos;
	this.pageHeaderHeight = parent.pageHeaderHeight;

        this.currentPageNumber = parent.currentPageNumber;
        this.totalPageNumber = parent.totalPageNumber;
        this.currentSection = parent.currentSection;
        this.totalSections = parent.totalSections;
        this.fontMapping = parent.fontMapping;
        this.reportUI = parent.reportUI;
        this.checkTotalPageNumber = parent.checkTotalPageNumber;

        this.templates = new PdfContentByte[1];

        templateIndex = parent.getContentByteIndex(xPos);

        // With fit-group-on-page set, drawing goes to a fresh page-sized template made from the
        // parent's first layer, not to the parent's layer at this x position.
        if (parent.checkFitGroupOnPage){
        	templates[0] = parent.templates[0].createTemplate(parent.document.getPageSize().width(),parent.document.getPageSize().height());
        }
        else templates[0] = parent.templates[templateIndex];

        this.document = parent.document;
        this.language = parent.language;
    }

    /**
     * Writes a SubReport. It is very similar with PDFReport.exportPDF() but
     * without exporting the PDF itself.
     */
    public void run(){

	// A page break in a fixed-height subreport throws an exception with a known message, which is
	// ignored here; other exceptions are printed and errors are ignored.
	try{
                formatTable();

       	        Vector reportTables = report.getReportTables();

               	ReportTable hTable = (ReportTable)reportTables.elementAt(0);
            	ReportTable fTable = (ReportTable)reportTables.elementAt(reportTables.size() - 1);

		        this.hTable = hTable;
		        this.fTable = fTable;


    			//init repeat section
            	initRepeatSection();

			// do the subreport page header
            	writeSection(report.getPageHeader(),hTable);
                writePageFooter = true;

                writeSection(report.getReportHeader(),hTable);

                for(int k=0;k<reportTables.size();k++){

                    ReportTable table = (ReportTable)reportTables.elementAt(k);

                    //init repeat section
                   	initRepeatSection();

                   	// set wrapping columns informations
                   	setColumnWrap();

                    writeReportTable(table);

                   	// reset wrapping columns
                   	resetColumnWrap();
			}

            	ReportTable table = (ReportTable)reportTables.elementAt(reportTables.size() - 1);
            	writeSection(report.getReportFooter(),table);

            	writeSection(report.getPageFooter(),table,checkVisibility);


        }catch(Exception e){
        	//if the exception is the one fired from pageBreak we do nothing
        	if (new String("Subreport page break.").equals(e.getMessage()))
        		;//do nothing
        	else e.printStackTrace();
        }catch(Error err){
        	//do nothing
        }finally{
        	// Runs on every exit, so a thread waiting on LOCK is woken even when writing failed.
        	finish = true;
            synchronized(LOCK){
                try{
                    LOCK.notify();
                }catch(Exception e){}
	    		}
		}
    }

    protected boolean isFinished(){
        return finish;
    }

	protected void pageBreak(ReportSection section) throws Exception {

		if (checkVisibility)
			throw new Exception("Subreport page break.");
		
		
		// Nothing has been written below the page header yet, so a break would only leave an empty
		// page.
		if(elementYPos <= pageHeaderHeight) {
                return;
            }

		if (writePageFooter) writeSection(report.getPageFooter(),fTable,false);

		currentPageNumber++;
		pagebreaks++;

		// Ends the run through run's catch when the group is being fitted on one page.
		if(checkFitGroupOnPage){
			throw new Exception("stop writing because of fit group on page");
		}
		
		// hand control back to the waiting writer and wait for the next page
		synchronized(LOCK){
                // notify wakes the waiting thread, and wait then releases LOCK until that thread
                // notifies back; both calls need the monitor, hence the synchronized block.
                try{
                    LOCK.notify();
                }catch(Exception e){

		}
		
		 try{
                LOCK.wait();
            }catch(Exception e){

		    }
		}

		// The new page starts at the left edge, then the page header and repeating sections are
		// written again.
		elementXPos = 0f;
		
		
		if (writePageFooter) writeSection(report.getPageHeader(),hTable);
		
		
		
		writeRepeatSection(section);
	}

	protected boolean isVisible(ReportElement element){
		// An element fits only if its right edge stays within pageWidth: from position 0, x 400
		// plus width 200 gives 600, which exceeds 500, so it is not visible.
		if (elementXPos + element.getXToPoints() + element.getWidthToPoints() > pageWidth) {
			return false;
		}

		return true;
	}

}
