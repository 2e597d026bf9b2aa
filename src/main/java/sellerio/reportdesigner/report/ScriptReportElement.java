package sellerio.reportdesigner.report;

import java.sql.Time;
import java.util.Date;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;

/**
 * A reference to report data: a column by header text ({field} or {table.field}) or by index
 * (COL(n)), the current cell (THIS) or an element by ID (ID(name)). The value is taken at the row
 * being evaluated, or at the row given by setRowIndex; outside a row (row -1) the first row is
 * used.
 */
public class ScriptReportElement extends Operand {
	String table;
	String field;
	int column = -1;
	boolean isThis;
	String id;
	Operand rowIndex;
	ReportElement element;
	/**
	 * For a field that is not a column of the table: the report's data column of that name, one
	 * Vector per row holding the value.
	 */
	Vector dbColumn;

	public ScriptReportElement(String table, String field) {
		this.table = table;
		this.field = field;
	}

	public ScriptReportElement(int column) {
		this.column = column;
	}

	public ScriptReportElement(boolean isThis) {
		this.isThis = isThis;
	}

	public ScriptReportElement(String id) {
		this.id = id;
	}

	public void setRowIndex(Operand rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * The type of the current cell's value, which is known only when the script runs.
	 */
	public void setThisDataType(int datatype) {
		if (isThis)
			this.datatype = datatype;
	}

	/**
	 * The element the last getValue read from.
	 */
	public ReportElement getReportElement() {
		return element;
	}

	public Object getValue(ReportTable table, int row, int page, int section, int totalPages, int totalSections, Report report, ReportCell cell, Object dataobj, boolean secondRound) throws Exception {
		if (rowIndex != null)
			row = ((Number) rowIndex.getValue(table, row, page, section, totalPages, totalSections, report, cell, dataobj, secondRound)).intValue();
		if (row < 0)
			row = 0;
		if (table instanceof ReportTreeTable)
			table = ((ReportTreeTable) table).getFirstTable();
		Object value = null;
		if (isThis) {
			element = cell;
			value = dataobj;
		} else if (id != null) {
			element = report.getData(id);
			if (element instanceof ReportColumn)
				value = ((ReportColumn) element).getData(row);
			else if (element instanceof ReportCell)
				value = table.getValue((ReportCell) element, page, section, totalPages, totalSections, report);
		} else if (getColumnIndex(table) >= 0) {
			element = table.getColumn(getColumnIndex(table));
			value = ((ReportColumn) element).getData(row);
		} else {
			dbColumn = null;
			for (int i = 0; report.colData != null && i < report.colData.length; i++) {
				if (report.colData[i].getName().equals(field)) {
					dbColumn = new Vector();
					for (int j = 0; j < report.colData[i].getSize(); j++) {
						Vector v = new Vector();
						v.addElement(report.colData[i].getData(j));
						dbColumn.addElement(v);
					}
					// a row past the table's rows reads no data row, as one past the data does
					value = report.colData[i].getData(table.dataRows == null ? row
						: row < table.dataRows.size() ? ((Integer) table.dataRows.elementAt(row)).intValue() : -1);
					break;
				}
			}
		}
		if (value != null)
			datatype = value instanceof Number ? NUMBER : value instanceof Boolean ? BOOLEAN : value instanceof java.sql.Date ? DATE
				: value instanceof Time ? TIME : value instanceof Date ? TIMESTAMP : STRING;
		return value;
	}

	/**
	 * Before any value is read, a column's type comes from the report's column information.
	 */
	public int getDatatype(Report report) {
		if (datatype < 0 && !isThis && report != null && report.colInfo != null) {
			int index = column >= 0 ? report.getColInfoIndex(column) : -1;
			for (int i = 0; field != null && i < report.colInfo.length; i++)
				if (field.equals(report.colInfo[i].getName()) || report.colInfo[i].getMapping() >= 0 && report.colData != null
					&& field.equals(report.colData[report.colInfo[i].getMapping()].getName()))
					index = i;
			if (index >= 0 && index < report.colInfo.length)
				datatype = mapToOperandType(report.getSQLType(index));
		}
		return datatype;
	}

	/**
	 * The index of the referenced column in the table, or -1.
	 */
	public int getColumnIndex(ReportTable t) {
		if (column >= 0)
			return column < t.getColumnCount() ? column : -1;
		for (int i = 0; field != null && i < t.getColumnCount(); i++) {
			ReportColumn c = t.getColumn(i);
			if (field.equals(c.getText()) && (table == null || table.equals(c.getDBTableName())))
				return i;
		}
		return -1;
	}

	/**
	 * The header text of the referenced column, or null.
	 */
	public String getHeader(ReportTable t) {
		int i = getColumnIndex(t);
		return i < 0 ? null : t.getColumn(i).getText();
	}

	public String toString() {
		String s = isThis ? "THIS" : id != null ? "ID(" + id + ")" : column >= 0 ? "COL(" + column + ")" : table != null ? "{" + table + "." + field + "}" : "{" + field + "}";
		return rowIndex == null ? s : s + ".ROW(" + rowIndex + ")";
	}
}
