/*
 * Lets a script rework each report cell, given its row number, the cell, its raw value and format.
 */
package sellerio.reportdesigner.util;

import java.io.Serializable;

import sellerio.reportdesigner.ReportElements.ReportCell;

public interface ICellScript extends Serializable {
	public ReportCell formatCell(int currRowNumber, ReportCell currRow, Object value, IFormat format) throws Exception;
}
