/*
 * Builds sub-reports attached to a parent QbReport and disables, on the sub-report itself, the
 * operations that only a top-level report supports. Every static factory follows the same path: it
 * rejects a parent that is itself a sub-report, then builds a temporary QbReport from the given
 * data source under ServerMessage.getParent() and takes its Report. It wraps that Report in a
 * SubReport, wraps that in a SubReportObject, and appends the result to the parent's subReports.
 * It then calls setSubReports on the new sub-report. The instance overrides throw
 * IllegalArgumentException for export, drill-down and sub-report listing, and isSubReport answers
 * true, so these factories stop nesting at one level.
 */
package sellerio.reportdesigner.ReportAPI;

import java.io.OutputStream;
import java.util.Properties;

import sellerio.common.client.ServerMessage;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IDatabaseInfo;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.ISpreadSheetModel;
import sellerio.reportdesigner.util.ISubReport;

/**
 * A QbReport whose isSubReport answer is true, which is the value every createSubReport factory
 * tests on its parent before building anything.
 */
public class SubReport extends QbReport implements ISubReport {


	/**
	 * Builds a sub-report fed from the database described by dbinfo, using the given column array
	 * and parameter string; the temporary QbReport only serves to produce the Report that the
	 * SubReport wraps.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			IDatabaseInfo dbinfo, ColInfo columns[], String parameters)
			throws Exception {

		// The check runs before anything is built, so a nested parent gets an exception and its
		// subReports list is left unchanged.
		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");

		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				dbinfo, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);

		SubReportObject subReportObject = new SubReportObject(subReport);
		// The new object is appended at the end, so its position in the parent's list follows the
		// order of the createSubReport calls.
		parent.subReports.addElement(subReportObject);
		// Runs only after the object is attached to the parent; it passes the sub-report's own
		// report info with a null second argument, as every factory here does.
		subReport.setSubReports(subReport.getReportInfo(), null);

		return subReportObject;
	}

	/**
	 * Same steps as the database overload, but the temporary QbReport is built from a file path.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			String filePath, ColInfo columns[], String parameters)
			throws Exception {

		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");

		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				filePath, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);

		return subReportObject;
	}

	/**
	 * Passes dataSetType together with path to the QbReport constructor; the rest matches the
	 * other factories.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			int dataSetType, String path, ColInfo columns[], String parameters)
			throws Exception {

		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");

		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				dataSetType, path, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);
		return subReportObject;
	}

	/**
	 * Same steps, with the data taken from an IResultSet.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			IResultSet rs, ColInfo columns[], String parameters)
			throws Exception {

		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");

		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				rs, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);
		return subReportObject;
	}

	/**
	 * Same steps, with the data taken from a spreadsheet model.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			ISpreadSheetModel sheet, ColInfo columns[], String parameters)
			throws Exception {

		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");

		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				sheet, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);
		return subReportObject;
	}

	/**
	 * Same steps, with the data taken from an array of DataSheet objects.
	 */
	public static SubReportObject createSubReport(QbReport parent, int layoutType,
			DataSheet sheets[], ColInfo columns[], String parameters)
			throws Exception {
		if (parent.isSubReport())
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");
		Report report = (new QbReport(ServerMessage.getParent(), layoutType,
				sheets, columns, parameters)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);
		return subReportObject;
	}



	/**
	 * Delegates with no extra properties, passing null for moreParms.
	 */
	public static SubReportObject createSubReport(QbReport parent, byte[] parameters) throws Exception {
		return createSubReport(parent, parameters, null);
	}
	
	/**
	 * Builds the sub-report from a byte array of parameters plus optional extra Properties; the
	 * nesting check and the attach steps match the other factories.
	 */
	public static SubReportObject createSubReport(QbReport parent, byte[] parameters, Properties moreParms) throws Exception {

		if (parent.isSubReport()) {
			throw new IllegalArgumentException(
					"Parent report cannot be a sub-report.");
		}
		Report report = (new QbReport(ServerMessage.getParent(), parameters, moreParms)).getReportObj();
		SubReport subReport = new SubReport(report);
		SubReportObject subReportObject = new SubReportObject(subReport);
		parent.subReports.addElement(subReportObject);
		subReport.setSubReports(subReport.getReportInfo(), null);
		return subReportObject;
	}
	
	protected SubReport() {
	}

	public SubReport(Report report) {
		super(report);
	}

	/**
	 * All four export overloads throw IllegalArgumentException every time, whatever the format or
	 * target.
	 */
	public void export(int exportFormat, String path) throws Exception {
		throw new IllegalArgumentException(
				"Export not supported for sub-reports.");
	}

	public void export(int exportFormat, OutputStream stream) throws Exception {
		throw new IllegalArgumentException(
				"Export not supported for sub-reports.");
	}

	public byte[] exportReportToByteArray() throws Exception {
		throw new IllegalArgumentException(
				"Export not supported for sub-reports.");
	}

	public String exportReportToString() throws Exception {
		throw new IllegalArgumentException(
				"Export not supported for sub-reports.");
	}


	/**
	 * Even the count query throws instead of returning 0, so a caller has to test isSubReport
	 * before walking drill-down reports.
	 */
	public int getDrillDownReportCount() {
		throw new IllegalArgumentException(
				"Method not supported for sub-reports.");
	}

	public DrillDownReport getDrillDownReportAt(int index) throws Exception {
		throw new IllegalArgumentException(
				"Method not supported for sub-reports.");
	}

	public DrillDownReport getDrillDownReport(String reportName)
			throws Exception {
		throw new IllegalArgumentException(
				"Method not supported for sub-reports.");
	}

	public DrillDownReport createDrillDownReport(String reportName,
			int layoutType, IDatabaseInfo dbinfo, ColInfo mappings[],
			String parameters, int drillDownColumnIndices[],
			boolean insertDrillDownLinksAutomatically) throws Exception {
		throw new IllegalArgumentException(
				"Method not supported for sub-reports.");
	}

	/**
	 * The factories read this answer on a parent, so any SubReport passed as a parent is rejected.
	 */
	public boolean isSubReport() {
		return true;
	}
	/**
	 * Like the drill-down methods, listing, fetching and removing sub-reports all throw rather
	 * than returning an empty result.
	 */
	public int getSubReportCount() {
		throw new IllegalArgumentException("Method not supported for sub-reports.");
	}


	public SubReportObject getSubReportAt(int other) {
		throw new IllegalArgumentException("Method not supported for sub-reports.");
	}


	public void removeSubReportAt(int i) {
		throw new IllegalArgumentException("Method not supported for sub-reports.");	
	}

}
