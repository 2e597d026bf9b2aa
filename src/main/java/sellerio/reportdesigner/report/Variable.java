package sellerio.reportdesigner.report;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 * A variable declared in a script. It holds the value last assigned to it, and init() resets it
 * before every run: 0 for a number, "" for a string, false for a boolean, null otherwise.
 */
public class Variable extends Operand {
	String name;
	Object value;
	Operand expression;

	public Variable(String name, int datatype) {
		this.name = name;
		this.datatype = datatype;
	}

	public String getName() {
		return name;
	}

	public void init() {
		value = datatype == NUMBER ? (Object) new Double(0) : datatype == STRING ? (Object) "" : datatype == BOOLEAN ? Boolean.FALSE : null;
	}

	public void setExpression(Operand expression) {
		this.expression = expression;
	}

	/**
	 * Evaluates the expression set last and stores its value.
	 */
	public void calculate(ReportTable table, int row, int page, int section, int totalPages, int totalSections, Report report, ReportCell cell, Object dataobj, boolean secondRound) throws Exception {
		value = expression.getValue(table, row, page, section, totalPages, totalSections, report, cell, dataobj, secondRound);
	}

	public Object getValue(ReportTable table, int row, int page, int section, int totalPages, int totalSections, Report report, ReportCell cell, Object dataobj, boolean secondRound) throws Exception {
		return value;
	}

	public String toString() {
		return name;
	}
}
