package sellerio.reportdesigner.util;

import sellerio.common.util.internal.DataType;

/**
 * A fixed grid of values with row and column labels. Rows and columns are 1-based, as
 * ISpreadSheetModel callers use them; label and value types are SQL types taken from the first
 * entries.
 */
public class SimpleSpreadSheet implements ISpreadSheetModel {
	Object[] rowLabels, colLabels;
	Object[][] data;

	/**
	 * data is row major: data[row][column].
	 */
	public SimpleSpreadSheet(Object[] rowLabels, Object[] colLabels, Object[][] data) {
		this.rowLabels = rowLabels;
		this.colLabels = colLabels;
		this.data = data;
	}

	public int getColumnCount() {
		return colLabels.length;
	}

	public int getRowCount() {
		return rowLabels.length;
	}

	public int getColumnLabelType() {
		return typeOf(colLabels.length > 0 ? colLabels[0] : null);
	}

	public int getRowLabelType() {
		return typeOf(rowLabels.length > 0 ? rowLabels[0] : null);
	}

	public int getValueType() {
		return typeOf(data.length > 0 && data[0].length > 0 ? data[0][0] : null);
	}

	public Object getRowLabel(int row) {
		return rowLabels[row - 1];
	}

	public Object getColumnLabel(int column) {
		return colLabels[column - 1];
	}

	public Object getValueAt(int row, int column) {
		return data[row - 1][column - 1];
	}

	/**
	 * The grid never changes, so there is nothing to tell a listener.
	 */
	public void addSpreadSheetModelListener(ISpreadSheetModelListener l) {
	}

	public void removeSpreadSheetModelListener(ISpreadSheetModelListener l) {
	}

	private static int typeOf(Object o) {
		return o == null ? java.sql.Types.VARCHAR : DataType.findType(o);
	}
}
