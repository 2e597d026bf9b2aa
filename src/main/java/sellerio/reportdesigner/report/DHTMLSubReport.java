package sellerio.reportdesigner.report;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 *	This class is to process each Group which needs to fit on one page.
 */

public class DHTMLSubReport
	extends DHTMLReport
	implements ISubReportExport {
    
	protected boolean finish = false;
	private Object LOCK = new Object();
	private boolean writePageFooter = false;
	
	/**
	 * Any exception ends the run. The finally block always marks it finished and wakes whoever
	 * waits on LOCK.
	 */
	public void run(){
		try{
			//-----------------------------------
			formatTable();
			Vector tables = report.getReportTables();
			ReportTable table = null;
			hTable = (ReportTable) tables.elementAt(0);
			fTable = (ReportTable) tables.elementAt(tables.size() - 1);
			//-----------------------------------
			initRepeatSection();
			
			writeSection(report.getPageHeader(), hTable);
			// This flag is set only after the page header is written, so page breaks before then
			// add no footer.
			writePageFooter = true;
			writeSection(report.getReportHeader(), hTable);
			
			for (int tIndex = 0; tIndex < tables.size(); tIndex++) {
				table = (ReportTable) tables.elementAt(tIndex);
				initRepeatSection();
				setColumnWrap();
				writeReportTable(table);
				resetColumnWrap();
			}
			
			table = (ReportTable) tables.elementAt(tables.size() - 1);
			writeSection(report.getReportFooter(), table);
			writeSection(report.getPageFooter(), table, checkVisibility);
		}catch(Exception e){
			// a page break inside a height-restricted subreport just ends the run
			if(!new String("Subreport page break.").equals(e.getMessage())){
				e.printStackTrace();
			}
		}catch(Error e){
			e.printStackTrace();
		}finally{
			// finish is set before the notify so a woken waiter sees it.
			finish = true;
			synchronized(LOCK){
				try{
					LOCK.notify();
				}catch(Exception e){
				}
			}
		}
	}
	
	public boolean isFinished(){
		return finish;
	}
	
	/**
	 * Counters are copied from the parent so generated names continue the parent's numbering. They
	 * are read back through the getters.
	 */
	public DHTMLSubReport(
		Report report,
		
		// positions and sizes of the actual rendering area of this subreport
		int left,
		int top,
		int subReportWidth,
		int subReportHeight,
		
		DHTMLReport parent) {
		super(report);
		
		//	1. count variables
		imageCount = parent.imageCount;
		imageName = parent.imageName;
		divnameCount = parent.divnameCount;
		barcodeCount = parent.barcodeCount;
		
		//	2. the current position
		leftMargin = parent.leftMargin + left;
		topMargin = parent.topMargin;
		
		linksHeight = parent.linksHeight;
		reportGraphics = parent.reportGraphics;
		
		// if subReportHeight parameter is negative, tells that the actual rendering
		// height is not restricted (can exceed parent's pageHeight)
		if (subReportHeight < 0) {
			pageHeight = parent.pageHeight;
			ReportSection pageFooter = this.report.getPageFooter();
			int pageFooterHeight = 0;
			try {
				pageFooterHeight =
					hasNoData(pageFooter)
						? 0
						: resizeSection(
							reportGraphics,
							pageFooter,
							(ReportTable) this.report.getReportTables().elementAt(
								this.report.getReportTables().size() - 1))
						.getHeightOfElement();
			} catch (Exception ignored) {
			}
			pageHeight -= pageFooterHeight;
		} else { // parent's height restricts us
			// set to true so that no page breaks are generated for subreports
			checkVisibility = true;
			pageHeight = subReportHeight;
		}
		
		pageHeaderHeight = parent.pageHeaderHeight;
		
		// maximum width that can be used by any contents of this subreport
		maxWidthOfSections = subReportWidth;
		
		//	3. report sections
		elementYPos = top;
		elementXPos = 0;
		
		//	4. other
		FONTFRACTION = parent.FONTFRACTION;
		
		currentPageNumber = parent.currentPageNumber;
		totalPageNumber = parent.totalPageNumber;
		
		//	5. report out
		reportUI = parent.reportUI;
		// The fit-group check writes into a throwaway buffer so the parent's output is untouched.
		if(parent.checkFitGroupOnPage){
			out = new StringWriter(); // OUT
		}else{
			out = parent.out;
		}
		
		checkTotalPageNumber = parent.checkTotalPageNumber;
		exportThread = parent.exportThread;
	}

	protected double getPageWidth() {
		return QbUtil.toInch(maxWidthOfSections);
	}

	protected void pageBreak(ReportSection repeatSection) throws Exception {
		if (checkVisibility) {
			// do not generate page breaks
			throw new Exception("Subreport page break.");
		} else {
			// generate page breaks, writing extra page header/page footer etc. if required
			if (elementYPos <= pageHeaderHeight) {
				return;
			}

			if (report.isExportToMultiPages()) {
				if(writePageFooter){
					writeSection(report.getPageFooter(), fTable, false);
				}
				currentPageNumber++;
				pagebreaks++;
				
				if(checkFitGroupOnPage){
					// In fit-group mode the run is aborted so the group can be handled as not
					// fitting.
					throw new Exception("stop writing because of fit group on page");
				}else{
					synchronized(LOCK){
						// hand control back to the waiting side
						try{
							// Control goes to the side waiting on LOCK, and this side blocks until
							// notified again.
							LOCK.notify();
						}catch(Exception e){
						}
						
						// wait until this subreport is resumed
						try{
							LOCK.wait();
						}catch(Exception e){
						}
					}
				
					elementXPos = 0;

					// write the page header again
					if(writePageFooter){
						writeSection(report.getPageHeader(), hTable);
					}
					// then repeatSection header.
					writeRepeatSection(repeatSection);
				}
			} 
		}
	}

	protected boolean isVisible(ReportElement reportElement) {
		// Only the horizontal extent is checked. For example, x 300 and width 250 against a width
		// of 500 is hidden.
		if (elementXPos + reportElement.getXPos() + reportElement.getWidthOfElement()
			> maxWidthOfSections) {
			return false;
		} else {
			return true;
		}
	}
	
	public Object getLOCK(){
		return LOCK;
	}
	
	// the current elementYPos
	public int getY(){
		return elementYPos;
	}
	
	// the current elementYPos
	public void setY(int pos){
		elementYPos = pos;
	}
	
	public void setOut(Writer out){
		this.out = out;
	}
	
	public void setDivnameCount(int divnameCount) {
		this.divnameCount = divnameCount;
	}
	
	public int getDivnameCount() {
		return divnameCount;
	}
	
	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}
	
	public int getImageCount() {
		return imageCount;
	}
	
	public void setBarcodeCount(int barcodeCount){
		this.barcodeCount = barcodeCount;
	}
	
	public int getBarcodeCount(){
		return barcodeCount;
	}
}
