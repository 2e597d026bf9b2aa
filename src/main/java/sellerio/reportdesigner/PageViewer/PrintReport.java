/*
 * Prints a report through the AWT PrintJob API, or hands off by reflection to a Swing-based
 * printer class. The two-argument constructor requests a PrintJob from the toolkit of the
 * application frame, of a given Frame component or of a new Frame. print then renders each page
 * and section pair onto its own graphics page and ends the job. A null PrintJob, as Toolkit
 * returns when the print dialog is cancelled, makes print do nothing. printUsingSwing loads
 * PrintReportForSwing from one of two packages, constructs it with the component and report info,
 * and calls its no-argument print.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import sellerio.common.client.ServerMessage;

/**
This class is used to print the reportinfo report object.
**/
public class PrintReport extends Report
{
	private int PIXEL_PER_INCH = -1;
	private PrintJob printJob;

	private Component component;
	private ReportInfo reportInfo;

	public PrintReport(Component component, ReportInfo reportInfo)
		throws Exception
	{
		// getPrintJob is static, so it can run inside this() before the superclass is built; the
		// print dialog therefore appears during construction.
		this(component, reportInfo, getPrintJob(component));
	}

	/**
	Creates a report that prints through the given PrintJob.
	@param component is the container.
	@param reportInfo is the reportInfo object.
	@param printJob is the PrintJob used for the printout.
	**/
	public PrintReport(Component component, ReportInfo reportInfo,
								PrintJob printJob)
		throws Exception
	{
		super(component, reportInfo);

		this.reportInfo = reportInfo;
		this.component = component;
		this.printJob = printJob;
	}

	/**
	This method is used to print the contents of the report through the PrintJob.
	@throws Exception
	**/
	public void print() throws Exception
	{
		if(reportInfo.getParent() == null)
		{
			new Frame();
		}

		if(printJob == null)
		{
			return;
		}

		// Pages form the outer loop and sections the inner, so 3 pages with 2 sections print 6
		// sheets in the order p1s1, p1s2, p2s1, and so on.
		for(int pgno = 1;pgno <= reportInfo.getAllAvailPages(); pgno++)
		{
			for(int c=1; c<=getTotalSections(); c++)
			{
				Graphics g = printJob.getGraphics();
				this.print(g, reportInfo,pgno,c);
				// With AWT PrintJob, disposing the page's Graphics sends that page to the printer,
				// so each pair must be disposed before the next getGraphics.
				g.dispose();
			}
		}

		// Ends the job after the last page; nothing is printed until the job is ended.
		printJob.end();
	}

	static PrintJob getPrintJob(Component component)
	{
		Frame frm = ServerMessage.getFrame();

		if(frm == null)
		{
			// Falls back to the component itself when it is a Frame, otherwise to a fresh Frame as
			// the dialog owner.
			frm = (component instanceof Frame) ? (Frame) component : new Frame();
		}

		Toolkit toolkit = frm.getToolkit();
		PrintJob printJob = toolkit.getPrintJob(frm,"report", null);

		return printJob;
	}

	/**
	 * Cached Class objects, filled on first use by the conditional expressions in printUsingSwing
	 * and reused on later calls.
	 */
	static Class componentClass;
	static Class reportInfoClass;

	/**
	This method is used when Swing is available.
	**/
	public static void printUsingSwing(Component component, ReportInfo reportInfo)
		throws Exception
	{
		Class claz = null;
		Constructor constructor = null;
		try
		{
			// Tries this package first; any failure there falls back to the swing subpackage, and
			// if that also fails the exception reaches the caller.
			claz = Class.forName("sellerio.reportdesigner.PageViewer.PrintReportForSwing");
			constructor = claz.getConstructor(new Class[]
									{
										(componentClass == null)
											? (componentClass
												= classForName("java.awt.Component"))
											: componentClass,
										(reportInfoClass == null)
											? (reportInfoClass
												= classForName("sellerio.reportdesigner.PageViewer.ReportInfo"))
											: reportInfoClass,
									});
		}
		catch(Exception e)
		{
			claz = Class.forName("sellerio.reportdesigner.PageViewer.swing.PrintReportForSwing");
			constructor = claz.getConstructor(new Class[]
									{
										(componentClass == null)
											? (componentClass
												= classForName("java.awt.Component"))
											: componentClass,
										(reportInfoClass == null)
											? (reportInfoClass
												= classForName("sellerio.reportdesigner.PageViewer.ReportInfo"))
											: reportInfoClass,
									});
		}

		Object object = constructor.newInstance(new Object[]
							{
								component,
								reportInfo
							});

		// Looked up by name with no parameter types, matching a public no-argument print method.
		Method method = claz.getMethod("print", new Class[]{});
		method.invoke(object, new Object[]{});
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// Turns the checked exception into an Error so the method can be called inside the
			// conditional expressions above.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
