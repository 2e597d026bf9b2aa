package sellerio.reportdesigner.ReportAPI;

import java.io.OutputStream;

import sellerio.reportdesigner.report.Report;

/**
 * A report produced by drill-down.  Export operations are not supported
 * for this kind of report.
 */
public class DrillDownReport extends QbReport
{
	/**
	 * For subclass only.
	 */
	protected DrillDownReport ()
	{
	}

	/**
	 * For subclass only.
	 */
	protected DrillDownReport (Report rptObj)
	{
		// Wraps an existing report object. The no-argument constructor builds the base with no
		// report object.
		super (rptObj);
	}

	/**
	 * Drill-down report does not support export operations.
	 */
	public void export(int format, String outputFileName) throws Exception
	{
		// The export overloads throw the unchecked IllegalArgumentException even though they
		// declare Exception, so every export path of a drill-down report fails at call time.
		throw new IllegalArgumentException("Export not supported for drill-down reports.");
	}

	/**
	 * Drill-down report does not support export operations.
	 */
	public void export(int format, OutputStream outStream) throws Exception
	{
		throw new IllegalArgumentException("Export not supported for drill-down reports.");
	}

	/**
	 * Drill-down report does not support export operations.
	 */
	public byte[] exportReportToByteArray()  throws Exception
	{
		throw new IllegalArgumentException("Export not supported for drill-down reports.");
	}

	/**
	 * Drill-down report does not support export operations.
	 */
	public String exportReportToString () throws Exception  
	{
		throw new IllegalArgumentException("Export not supported for drill-down reports.");
	}	
}
