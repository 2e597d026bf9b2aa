package sellerio.reportdesigner.PageViewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
This class is used to print the reportinfo report object.
This is invoked from sellerio.reportdesigner.PageViewer.PrintReport class if it finds swing to be available.
**/

public class PrintReportForSwing
{
	private int PIXEL_PER_INCH = -1;

	ReportInfo printInfo;
	Report report;

	public PrintReportForSwing(Component component, ReportInfo reportInfo)
	{
		this.printInfo = reportInfo;
		report = new Report(component, reportInfo);
	}

	public void print()
		throws Exception
	{
		PrinterJob printJob = PrinterJob.getPrinterJob();
		PageFormat pageFormat = printJob.defaultPage();

		// orientation 1 selects landscape
		if(printInfo.orientation == 1)
		{
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
		}

		Paper paper = pageFormat.getPaper();

		double xPos = 0;
		double yPos = 0;
		double wid = paper.getWidth();
		double hei = paper.getHeight();

		// The imageable area is set to the whole page before the page dialog, so the user starts
		// from zero margins.
		paper.setImageableArea(xPos, yPos, wid, hei);
		pageFormat.setPaper(paper);

		pageFormat = printJob.pageDialog(pageFormat);

		paper = pageFormat.getPaper();

		wid = paper.getWidth();
		hei = paper.getHeight();

		// After the dialog, the imageable area is the whole sheet, because the report draws from
		// the page origin and margins would only clip it.
		paper.setImageableArea(xPos, yPos, wid, hei);
		pageFormat.setPaper(paper);

		Book book = new Book();

		int totalPages = printInfo.getAllAvailPages();
		int totalSections = printInfo.totalSections;

		for(int pgno = 1;pgno <= totalPages; pgno++)
		{
			for(int c=1; c<=totalSections; c++)
			{
				// One book entry per page and section pair, in the same page-first order as
				// PrintReport.
				book.append(new PrintPage(pgno, c), pageFormat);
			}
		}

		printJob.setPageable(book);

		// Printing happens only if the user confirms the print dialog. Failures are logged and
		// thrown.
		if(printJob.printDialog())
		{
			try
			{
				printJob.print();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	class PrintPage implements Printable
	{
		int page;
		int section;

		PrintPage(int page, int section)
		{
			this.page = page;
			this.section = section;
		}

		public int print(Graphics g, PageFormat pf, int pageIndex)
			throws PrinterException
		{
			try
			{
				report.print(g, printInfo, page, section);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				PrinterException pe = new PrinterException(e.toString());
				pe.initCause(e);
				throw pe;
			}

			// Reports the page as existing once it has rendered. The Book fixes the
			// page count, so pageIndex is not used.
			return Printable.PAGE_EXISTS;
		}
	}
}
