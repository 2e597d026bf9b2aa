/*
 * A single method that returns a Report; nothing else is required of implementers.
 */
package sellerio.reportdesigner.util;

import sellerio.reportdesigner.report.Report;

public interface ISubReport{
	Report getReportInfo();
}
