package sellerio.reportdesigner.report;

import java.awt.Color;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;

/**
 * Renders on its own thread and hands pages back and forth with the parent through LOCK.
 */
public class HTMLSubReport extends HTMLReport implements Runnable
{
	/**
	 * Set in finally, so completion is reported even when rendering stops with an exception.
	 */
	protected boolean finish = false; //tell if we have finished writing all the data
	public Object LOCK = new Object();
	private boolean writePageFooter = false;
	private Color bgColor = null;
	private SubReportObject subReport = null;

	public HTMLSubReport(Report report, int ypos, int maxWidth, int pageHeight, HTMLReport parent) 
	{
		super(report);
		//get parents images count
		imageCount = parent.imageCount;
		imageName = parent.imageName;
		
		barcodeCount = parent.barcodeCount;
		
		//the pageHeight is relative to new subreport	
		if (pageHeight < 0)
		{
			this.pageHeight = parent.pageHeight;
			int k = 0;
			try
			{
				k = (hasNoData(this.report.getPageFooter()) ? 0 :
						this.report.getPageFooter().getHeightOfElement());
			}
			catch (Exception ignore){};
			this.pageHeight -= k;		
		}
		else
		{
			// An explicit height confines the subreport; pageBreak then stops rendering at the
			// first break.
			checkVisibility = true;
			this.pageHeight = pageHeight;		
		}
			
		this.pageHeaderHeight = parent.pageHeaderHeight;
		
		//stores the max width available for the section.
		this.maxWidthOfSections = maxWidth;
		this.elementYPos = ypos;
		this.FONTFRACTION = parent.FONTFRACTION;
		currentPageNumber = parent.currentPageNumber;
		totalPageNumber = parent.totalPageNumber;
		
		// While the parent checks whether a group fits on the page, output goes to a private
		// buffer rather than the parent's writer.
		if (parent.checkFitGroupOnPage)
			out = new StringWriter();
		else	
			out = parent.out;
			
		this.checkTotalPageNumber = parent.checkTotalPageNumber;
	}
	 
	public void run() 
	{				
		try
		{	 	 				 
	 	    ReportTable table;
	 		Vector reportTables;
	 		
	 		formatTable();				
			reportTables = report.getReportTables();
			table = (ReportTable)reportTables.elementAt(0);
			hTable = (ReportTable)reportTables.elementAt(0);
			fTable = (ReportTable)reportTables.elementAt(reportTables.size() - 1);
			
			initRepeatSection();
			writeSection(report.getPageHeader(), table);
			writePageFooter = true;
			writeSection(report.getReportHeader(), table);		
				
			//write all the tables:
			for (int i = 0; i < reportTables.size(); i++)
			{
				table = (ReportTable)reportTables.elementAt(i);				
				initRepeatSection();
				setColumnWrap();
				writeTable(table);
				resetColumnWrap();
			}
	
			table = (ReportTable)reportTables.elementAt(reportTables.size() - 1);
			writeSection(report.getReportFooter(), table);
			writeSection(report.getPageFooter(), table, checkVisibility);
		}
		catch(Exception e)
		{
			// The "Subreport page break." exception is the normal way to stop early, so it is not
			// printed.
			if (!(new String("Subreport page break.")).equals(e.getMessage()))
			{
				e.printStackTrace();		
			}
		}	
		finally
		{
			// The parent waiting on LOCK is woken once rendering ends, however it ends.
			finish = true;
			synchronized(LOCK)
			{
				try
				{
					LOCK.notify();
				}
				catch(Exception e1){}
			}
		}
			
	}

	//return if finish writing subreport
	protected boolean isFinished()
	{
		return finish;
	}

	//overrides pageBreak in HTMLReport to do what we need for subreport
	protected void pageBreak(ReportSection ps) throws Exception
	{	
		if (elementYPos <= pageHeaderHeight)
		//ignore the page break if it is at the beginning of the page
		//otherwise, we encounter dead-lock for notifying between 
		//parent thread and subreport subreport rendering thread	
		{
			return;
		}
		
		//just for subreport that has pos 0 and height 0 (in other words - the entire page)
		//we stop rendering the subreport after first page break
		if (checkVisibility)
		{
			throw new Exception("Subreport page break.");
		}
		
		if (this.report.isExportToMultiPages())
		{					
			// A page footer is written only once the page header has been written in run.
			if (writePageFooter)
				writeSection(report.getPageFooter(), this.fTable, false);
			
			currentPageNumber++;
			pagebreaks ++;
			
			//if we need to stop writing for this subreport
			if (checkFitGroupOnPage)
			{
				throw new Exception("stop writing because of fit group on page");
			}
			
			//notify the parent thread we have done one page for subreport 
			synchronized(LOCK)
			{
				try
				{
					LOCK.notify();
				}
				catch(Exception e1){}
				
				//wait until the parent has notify us to proceed 
				try
				{
					LOCK.wait();					
				}
				catch(Exception e1){}				
			}
											
			if (writePageFooter)
				writeSection(report.getPageHeader(), this.hTable);
							
            writeRepeatSection(ps);
            
            // The open table is started again on the new page.
            if (currentTable != null)
            {
				getXYPositions(currentTable, currentTable);
				out.write(openTable(this.currentTable));
			}	
		}		
	}
	
	//check if the current section can be visible in HTML
	//overide isVisible in HTMLReport for subreport
	protected boolean isVisible(ReportElement e)
	{
		// An element is hidden when its right edge passes the available width, e.g. x 400 plus
		// width 300 against a maximum of 600.
		if ((e.getXPos() + e.getWidthOfElement()) > this.maxWidthOfSections)
			return false;
		return true;
	}

	void setBgColor(Color color)
	{
		bgColor = color;
	}
	
	Color getBgColor()
	{
		return this.bgColor;
	}

	public void setSubReportObject(SubReportObject obj)
	{
		this.subReport = obj;
	}

	public SubReportObject getSubReportObject()
	{
		return this.subReport;
	}
}
