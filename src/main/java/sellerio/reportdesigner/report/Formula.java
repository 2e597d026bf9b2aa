package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 * A named formula: its source text and the operand tree parsed from it. The value is the value of
 * the tree for the row being evaluated.
 */
public class Formula extends Operand {
	String name;
	String text;
	Operand formula;
	/**
	 * True while the values of a formula column are still to be computed, cell by cell.
	 */
	public boolean notCalculated;

	public Formula() {
	}

	public Formula(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public Operand getFormula() {
		return formula;
	}

	public void setFormula(Operand formula) {
		this.formula = formula;
	}

	/**
	 * The type of the tree, kept for getSQLType. -1 while unknown or when the text did not parse.
	 */
	public int getDatatype(Report report) {
		if (formula != null)
			datatype = formula.getDatatype(report);
		return datatype;
	}

	public Object getValue(ReportTable table, int row, int page, int section, int totalPages, int totalSections, Report report, ReportCell cell, Object dataobj) throws Exception {
		return getValue(table, row, page, section, totalPages, totalSections, report, cell, dataobj, false);
	}

	/**
	 * Gives null when the text did not parse.
	 */
	public Object getValue(ReportTable table, int row, int page, int section, int totalPages, int totalSections, Report report, ReportCell cell, Object dataobj, boolean secondRound) throws Exception {
		if (formula == null)
			return null;
		Object value = formula.getValue(table, row, page, section, totalPages, totalSections, report, cell, dataobj, secondRound);
		datatype = formula.getDatatype(report);
		return value;
	}

	/**
	 * True if the tree refers to f, directly or through the formulas it refers to.
	 */
	public boolean formulaReferenced(Formula f) {
		return refers(formula, f);
	}

	static boolean refers(Operand op, Formula f) {
		if (op == f)
			return true;
		if (op instanceof Formula)
			return refers(((Formula) op).formula, f);
		if (op instanceof Expression)
			return refers(((Expression) op).left, f) || refers(((Expression) op).right, f);
		if (op instanceof ScriptReportElement)
			return refers(((ScriptReportElement) op).rowIndex, f);
		for (int i = 0; op instanceof Function && ((Function) op).args != null && i < ((Function) op).args.size(); i++)
			if (refers((Operand) ((Function) op).args.elementAt(i), f))
				return true;
		return false;
	}

	public void write(DataOutput out) throws IOException {
		IOUtil.writeStr(out, name);
		IOUtil.writeStr(out, text);
	}

	public void read(DataInput in, int version, Vector formulas, Vector queryParams, Vector formulaParams) throws Exception {
		name = IOUtil.readStr(in);
		text = IOUtil.readStr(in);
		parse(formulas, queryParams, formulaParams);
	}

	public void writeXML(DataOutput out) throws Exception {
		out.writeBytes("<FORMULA>\n");
		out.writeBytes("<FORMULA_NAME>" + XMLUtil.encodeCDATA(name) + "</FORMULA_NAME>\n");
		out.writeBytes("<FORMULA_TEXT>" + XMLUtil.encodeCDATA(text) + "</FORMULA_TEXT>\n");
		out.writeBytes("</FORMULA>\n");
	}

	/**
	 * FORMULA_NAME and FORMULA_TEXT are matched ignoring case.
	 */
	public void readXML(Node node, int version, Vector formulas, Vector queryParams, Vector formulaParams) throws Exception {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeName().equalsIgnoreCase("FORMULA_NAME"))
				name = LoadXMLReportHelper.readCDATA(child);
			else if (child.getNodeName().equalsIgnoreCase("FORMULA_TEXT"))
				text = LoadXMLReportHelper.readCDATA(child);
		}
		parse(formulas, queryParams, formulaParams);
	}

	/**
	 * As for scripts, a text that does not parse is only printed; the formula then has no tree.
	 */
	void parse(Vector formulas, Vector queryParams, Vector formulaParams) {
		try {
			formula = new NewFormulaParser(new ByteArrayInputStream(text.getBytes())).parse(formulas, queryParams, formulaParams, name);
		} catch (Throwable t) {
			System.out.println(text);
			System.out.println(t);
		}
	}

	public String toString() {
		return text;
	}
}
