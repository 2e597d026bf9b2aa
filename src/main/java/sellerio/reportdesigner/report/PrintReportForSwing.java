package sellerio.reportdesigner.report;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.PageViewer.ReportInfo;

/**
 * This class is used to print a report through the Java print API.
 * <br>This class is not thread safe.
 * <br>Inner Classes used - PrintPage
 */

public class PrintReportForSwing {
	private int  PIXEL_PER_INCH = -1;
	ReportUI printUI;
	boolean printingInit = false;
	static int fileCount = 0;
	ReportInfo reportInfo;
	sellerio.reportdesigner.PageViewer.Report pageReport;
	long abortTime = 2000;	// MILLISECONDS
	private final long baseAbortTime = abortTime;
	boolean debug = false;
	/**
	 * The default constructor for the create PrintReport object.
	 * @param RUI ReportUI object containing the details of the report design
	 */
	 public PrintReportForSwing(ReportUI RUI)
	 {
	 	super();
	 	printUI = (ReportUI) RUI.clone();
		printUI.resetFontTable();
	 }

	 /**
	 * Prints all the pages of the report.This is a blocking call. It will return after the entire report has been sent for printing.	
	 * @exception Exception For any error that occurs while printing the report
	 */
	public void print() throws Exception
	{
		print(new Boolean(true),new Integer(1),new Integer(-1),null);
	}
	
	 /**
	 * Prints all/some pages of the report.This is a blocking call. It will return after the entire report has been sent for printing.	
	 * @param showDlgFlag Whether the page and print dialogs are shown
	 * @param startPage Starting page of print out
	 * @param endPage Last page of print out
	 * @exception Exception For any error that occurs while printing the report
	 */
	public void print(Boolean showDlgFlag,Integer startPage,Integer endPage) throws Exception
	{
		print(showDlgFlag,startPage,endPage,null);
	}
	
	/**
	 * Prints all/some pages of the report.This is a blocking call. It will return after the entire report has been sent for printing.	
	 * @param showDlgFlag Whether the page and print dialogs are shown
	 * @param startPage Starting page of print out
	 * @param endPage Last page of print out
	 * @param printerName printer name to be supplied
	 * @exception Exception For any error that occurs while printing the report
	 */
	public void print(Boolean showDlgFlag,Integer startPage,Integer endPage,String printerName) throws Exception
	{
		boolean showDialog = showDlgFlag.booleanValue();
		int startPageNo = startPage.intValue();
		int endPageNo = endPage.intValue();
		
		PrinterJob printJob = PrinterJob.getPrinterJob();
		if (printerName != null && IOUtil.isJava14() ) {
			PrintUtil.setPrinter(printJob,printerName);
		}
		
		PageFormat pageFormat = printJob.defaultPage();
		if(printUI.report.getOrientation()==1)
		{
			int orientation = PageFormat.LANDSCAPE;
			pageFormat.setOrientation(orientation);
		}
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);
		

		if(showDialog) {	
			pageFormat = printJob.pageDialog(pageFormat);
		}

		paper = pageFormat.getPaper();
		// the whole sheet: the report draws from the page origin
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);
			

		Book book = new Book();
		int noPages = printUI.getTotalPages();
		int noSections = printUI.getTotalSections();
		abortTime = baseAbortTime * noPages * noSections;

		if(debug)
			System.out.println("ABORT TIME = "+abortTime);
		
		if(startPageNo<1)
		{
			startPageNo=1;
		}
		if((endPageNo<1)||(endPageNo>noPages))
		{
			endPageNo=noPages;
		}

		String rptName="PRINT_" + System.currentTimeMillis()+fileCount;
		fileCount++;
		if (fileCount > 200) fileCount =0;
		reportInfo =new ReportInfo(rptName, printUI.getTotalPages(),printUI.getTotalSections());


		for(int i=startPageNo;i<=endPageNo;i++)
		{
			for(int k=1;k<=noSections;k++)
			{
				PrintPage pp= new PrintPage(i,k);
				book.append(pp, pageFormat);
			}
		}
		printJob.setPageable(book);
		boolean doPrint = true;   
		Exception printError = null;
		if (showDialog) {
			doPrint = printJob.printDialog();
		}
		if (doPrint) {
			try
			{	
				if(debug)
					System.out.println("EXPORTING.... "+rptName);
				new PageReport(printUI.report).exportPages(printUI,rptName);		
				pageReport=new sellerio.reportdesigner.PageViewer.Report(IOUtil.getOffScreenComponent(),1,1);
				if(debug)
					System.out.println("PRINTING....");
				pageReport.setPrintingMode(true);
				printJob.print();
			}catch (Exception ex){
				ex.printStackTrace();
				printError = ex;
			}
		} 
	 	if(debug)	
		 	System.out.println("CLEANUP");
		PageReport.deleteAllPages(rptName);
	 	if(debug)	
	 		System.out.println("DONE");
		if (printError != null)
			throw printError;
	}	 	



	class PrintPage implements Printable
	{
		int page;
		int section;
		boolean abort = false;
		PrintPage(int page,int section)
		{
			this.page=page;
			this.section=section;
		}

		public int print(Graphics pg, PageFormat pageFormat, int pageIndex) throws PrinterException
		{
			if(abort)
			return NO_SUCH_PAGE;

			long startTime = System.currentTimeMillis();
			if(debug)
				System.out.println();
			do {
				if (!reportInfo.isPageAvailable(page,section)) {
					if(debug)
						System.out.print(".");
					// give up once the abort time has passed
					if( (System.currentTimeMillis() - startTime) > abortTime ) {
						if(debug)
							System.out.println("\nPRINTJOB ABORT...");
						abort = true;
						return NO_SUCH_PAGE;
					}
				} else {
					if(debug)
						System.out.println();
					break;
				}
			} while(true);	

			int pageNumb=page;
			try
			{
			if(debug)
				System.out.println("PRINT - PAGE : "+ page);
			Vector v=reportInfo.getSelectedPage(pageNumb,section);
			if(debug)
				System.out.println("VECTOR SIZE = "+ v.size());
			pageReport.draw(reportInfo,pg,v);
			}catch(Exception ex){
				ex.printStackTrace();
				PrinterException pe = new PrinterException(ex.toString());
				pe.initCause(ex);
				throw pe;
			}
			return Printable.PAGE_EXISTS;
		}
	}
}
