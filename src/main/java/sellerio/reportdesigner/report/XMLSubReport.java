package sellerio.reportdesigner.report;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 * This class is used to print the subreport, using XML format
 *
 */
public class XMLSubReport extends XMLReport implements ISubReportExport {
	//class properties
	//flag whether the subreport is finished
	protected boolean finish = false;
	//lock object for synchronization
	private Object LOCK = new Object();
	//whether to write page footer
    private boolean writePageFooter = false;
	
	//Constructor
	public XMLSubReport(Report report, int xOffset, int y, int width, int maxHeight,
		XMLReport parent) {
		super(report);
		
		// The counters are copied from the parent. The parent reads them back through the getters
		// below after the subreport has run.
		imageCount = parent.imageCount;
		imageName = parent.imageName;
		barcodeCount = parent.barcodeCount;

        //synch the left width of a report
        leftMargin = parent.leftMargin + xOffset;
        topMargin = parent.topMargin;
        linksHeight = parent.linksHeight;

		reportGraphics = parent.reportGraphics;

		//a negative maxHeight means the parent's page height is used
		if(maxHeight < 0) {
			//using all space
            this.pageHeight = parent.pageHeight;
		
			// If sizing the footer fails, its height stays 0 and no space is reserved for it.
			int footerHeight = 0;
			try {
				//resize page footer
				footerHeight = hasNoData(this.report.getPageFooter()) ? 0 : resizeSection(reportGraphics, this.report.getPageFooter(), (ReportTable)this.report.getReportTables().elementAt(this.report.getReportTables().size() - 1)).getHeightOfElement();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			//reserve the height of the page footer
			this.pageHeight = this.pageHeight - footerHeight;
		}//end of if
		else {
			// For a fixed-height subreport any page break ends the run with an exception instead
			// of starting a new page.
			checkVisibility = true;
            this.pageHeight = maxHeight;
		}
		
		pageHeaderHeight = parent.pageHeaderHeight;	
		maxWidthOfSections  = width;
		//set initial elementXPos and elementYPos
		elementYPos = y;
		elementXPos = 0;
		FONTFRACTION = parent.FONTFRACTION;
	
		//set page number
		currentPageNumber = parent.currentPageNumber;	
		totalPageNumber = parent.totalPageNumber;		
		reportUI = parent.reportUI;
		
		// misc
		if (parent.checkFitGroupOnPage) {
			// While checking whether a group fits on a page, output goes to a separate
			// StringWriter, so nothing reaches the parent's writer.
			out = new StringWriter();
		} 
		else {
			out = parent.out;
		}
	
		checkTotalPageNumber = parent.checkTotalPageNumber;
		exportThread = parent.exportThread;
	}
    
	
	/**
	 * Start export subreport
	 */
	public void run() {
		try {	
			//format the table
			formatTable();
		
			int totalTables;
			ReportTable reportTable;
			Vector reportTables = this.report.getReportTables();
			
			//get the page header 
			reportTable = (ReportTable)reportTables.elementAt(0);
			hTable = reportTable;
			reportTable = (ReportTable)reportTables.elementAt(reportTables.size() - 1);
			fTable = reportTable;
	
			initRepeatSection();
	
			writeSection(this.report.getPageHeader(),hTable);
			// Set only after the page header is written, so a break before this point writes
			// neither footer nor repeated header.
			writePageFooter = true;
			
			//write report header
			writeSection(this.report.getReportHeader(),hTable);
	
			for(totalTables = 0; totalTables < reportTables.size(); totalTables++) {
				reportTable = (ReportTable)reportTables.elementAt(totalTables);	
				initRepeatSection();			
				setColumnWrap();			
				writeReportTable(reportTable);	
				resetColumnWrap();				
			}
		
			reportTable = (ReportTable)reportTables.elementAt(reportTables.size() - 1);
			writeSection(this.report.getReportFooter(),reportTable);
			writeSection(this.report.getPageFooter(),reportTable,checkVisibility);
		}
		//exception handling
		catch(Exception e) {
			// This message is the expected end of a fixed-height subreport, so it is not printed.
			if(!(new String("Subreport page break.")).equals(e.getMessage())) {
				e.printStackTrace();
			}
		}catch(Error e){
			
		}finally {
			//close report tag
			try {closeElementTag("REPORT");} catch(Exception e){}	
			finish = true;			
			// finish is set before notifying, so a woken parent that checks isFinished sees the
			// subreport as done.
			synchronized(LOCK) {
				//wake the super thread
				try {LOCK.notify();} catch(Exception e){}
			}				
		}
	}	//end of Run
	
	
	/**
	 * method to decide whether the subreport is finished
	 */
	public boolean isFinished() {
		return finish;
	}
	
	
	/**
	 * get the current maximum width
	 */
	protected double getPageWidth() {
		return QbUtil.toInch(maxWidthOfSections);
	}	
	

	/**
	 * Page Break
	 */
	protected void pageBreak(ReportSection rs) throws Exception {
		
		if(checkVisibility) {
			//consider several parallel subreports
			//close the table first
			if(inTable != null) {
				// The open TABLE is closed before throwing, so the output written so far has no
				// unclosed table.
				closeElementTag("TABLE");
			}
			
			throw new Exception("Subreport page break.");
		}//end of if	
		else {
			if(elementYPos <= pageHeaderHeight) {
				return;
			}
			else if(report.isExportToMultiPages()) {
			
				try {
					
					if(inTable != null) {
						closeElementTag("TABLE");
					}
					
					//write page footer before the break
					if(writePageFooter) {
						writeSection(this.report.getPageFooter(), fTable, false);
					}

					//close REPORT tag
					closeElementTag("REPORT");
				}
				catch(Exception e) {
				}
	
				//after closing all related tags, increment page number
				currentPageNumber++;
				pagebreaks++;
				if (checkFitGroupOnPage) {
					// In fit-group checking, the first break stops the export after the page
					// counters have been advanced.
					throw new Exception("stop writing because of fit group on page");
				}
				
				// notify and wait run under one hold of LOCK, so the parent can answer only after
				// this thread is waiting, and its notify is not lost.
				synchronized(LOCK) {
					//wake the super thread
					try {LOCK.notify();} catch(Exception e){}
					//go to sleep
					try {LOCK.wait();} catch(Exception e){}
				}
				
				ReportCell rc = new ReportCell();				
				rc.setWidth(maxWidthOfSections);
				
				String[] settings = {
					"X", "Y", "Width" 
				};
				
				try {
					
					//write report tag after wake up
					openElementTag("REPORT", rc, null, 0, settings);
					
					if(writePageFooter) {
						writeSection(this.report.getPageHeader(), hTable);
					}
					
					// Repeat sections for rs are written again at the top of the new page.
					writeRepeatSection(rs);
					
					if(inTable != null) {
						//write table tag
						String[] tag= {
							"ID", "BackgroundColor", "Row"	
						};
						
						// The table that was open at the break is reopened, so its remaining rows
						// continue inside a TABLE.
						openElementTag("TABLE", inTable, null, 0, tag);
					}
				}
			
				catch(Exception e) {
				}
				
				elementXPos = 0;			
			}//end of else if	
		}
	}//end of pageBreak
	
	
	/**
	 * whether the element is visible, return true or false
	 */
	protected boolean isVisible(ReportElement re) {
		
		//no problem with super elements horizontal border
		if(elementXPos + re.getXPos() + re.getWidthOfElement() > maxWidthOfSections) {
			return false;
		}
		else {
			return true;
		}
	}
	

	/**
	 * get the lock of the subreport, used for synchronization
	 */
	public Object getLOCK() {
		return LOCK;
	}
	
	
	/**
	 * get the current y
	 */
	public int getY() {
		return elementYPos;
	}


    public void setY(int y) {
        this.elementYPos = y;
    }

	
	/**
	 * set the out stream
	 */
	public void setOut(Writer out) {
		this.out = out;
	}
	
	

	/**
	 * divnameCount set/get methods
	 */
	public void setDivnameCount(int divnameCount) {
		this.divnameCount = divnameCount;
	}
	
	public int getDivnameCount() {
		return divnameCount;
	}
	
	
	/**
	 * imageCount
	 */
	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}	
	
	public int getImageCount() {
		return imageCount;
	}
	
	
	/**
	 * barcodeCount
	 */
	public void setBarcodeCount(int barcodeCount) {
		this.barcodeCount = barcodeCount;
	}
	
	
	public int getBarcodeCount() {
		return barcodeCount;
	}
}//end of class
