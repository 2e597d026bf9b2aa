/*
 * An Operand holding a fixed value. Every getValue overload ignores its table, row, page and cell
 * arguments and returns that value, which setValue can replace. toString returns the text the
 * constant was built from, or null when the two-argument constructor was used.
 */
package sellerio.reportdesigner.report;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class Constant extends Operand {
	Object value;

	String originalText;

	public Constant(int datatype, Object value) {
		this.datatype = datatype;
		this.value = value;
	}

	public Constant(int datatype, String txt, Object value) {
		this.datatype = datatype;
		this.originalText = txt;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object val) {
		value = val;
	}

	public Object getValue(ReportTable rt, int rowIndex, int colIndex, int availableWidth, int availableHeight, int pageNo, Report report, ReportCell sourceCellObject, Object sourceValue) throws Exception{
		return value;
	}

	public Object getValue(ReportTable rt, int rowIndex, int colIndex, int availableWidth, int availableHeight, int pageNo, Report report, ReportCell sourceCellObject, Object sourceValue, boolean supportsFloatingPoint ) throws Exception {
		return value;
	}

	public String toString(){
		return originalText;
	}

}
