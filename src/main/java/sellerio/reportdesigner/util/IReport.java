/*
 * Supplies a Report, with or without a dataRequired flag, and a ReportElement by string id.
 */
package sellerio.reportdesigner.util;

import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.report.Report;

public interface IReport{
	public Report getReportInfo();
	public ReportElement getData(String bytecodeId);
	public Report getReportInfo(boolean dataRequired);
}
