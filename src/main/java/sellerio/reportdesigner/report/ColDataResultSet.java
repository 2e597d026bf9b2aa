/*
 * Presents an array of ColData columns as a forward-only result set that is also its own metadata,
 * and builds such arrays from a spreadsheet model. The last array entry cannot be reached through
 * the index checks or getColumnCount. With arrays from getColData, that hides the Count column and
 * shows RowLabel, ColumnLabel and Value as columns 1 to 3.
 */
package sellerio.reportdesigner.report;

import java.sql.Types;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.ISpreadSheetModel;

public class ColDataResultSet implements IResultSet, IRSMetaData, Cloneable{

	ColData[] dataSet;
	/**
	 * Starts before the first row, so the first next() call lands on row 0.
	 */
	int cursor = -1;
	boolean isClosed = false;
	/**
	 * Taken from the first column alone; an empty array fails in the constructor on dataSet[0].
	 */
	int size;

	public int getSize(){
		return size;
	}
	public ColDataResultSet(ColData[] dataSet) {
		this.dataSet = dataSet;
		size = this.dataSet[0].getSize();
	}

	public int getCursor() {
		return cursor;
	}

	public void resetCursor() {
		cursor = -1;
	}	
	
	public final boolean next() {
		// Pre-increment: after the last row every further call keeps returning false.
		if (++cursor >= size) {
			return false;
		}
		return true;
	}

	public final void close() {
		isClosed = true;
	}
	public final IRSMetaData getMetaData() {
		return this;
	}

	public final Object getObject(int columnIndex) {
		if (columnIndex <= 0 || columnIndex > dataSet.length - 1) {
			throw new IllegalArgumentException("Invalid column index :" + columnIndex);
		}
		// A 1-based index maps to array slot columnIndex - 1, read at the current cursor row.
		return dataSet[columnIndex - 1].getData(cursor);
	}

	public final int getColumnCount() {
		return dataSet.length - 1;
	}

	public final String getColumnName(int columnIndex) {
		if (columnIndex <= 0 || columnIndex > dataSet.length - 1) {
			throw new IllegalArgumentException("Invalid column index :" + columnIndex);
		}
		return dataSet[columnIndex - 1].getName();
	}

	public final String getTableName(int columnIndex) {
		if (columnIndex <= 0 || columnIndex > dataSet.length - 1) {
			throw new IllegalArgumentException("Invalid column index :" + columnIndex);
		}
		return dataSet[columnIndex - 1].getTableName();
	}

	public final int getColumnType(int columnIndex) {
		if (columnIndex <= 0 || columnIndex > dataSet.length - 1) {
			throw new IllegalArgumentException("Invalid column index :" + columnIndex);
		}
		return dataSet[columnIndex - 1].getOriginalDataType();
	}
	
	/**
	 * Flattens the spreadsheet row by row. For 2 rows and 3 columns, six entries go in order
	 * (1,1), (1,2), (1,3), (2,1) and so on, with Count 0 to 5. Each entry repeats its row's label.
	 */
	public final static ColData[] getColData(ISpreadSheetModel spreadSheet) {

		ColData[] dataSet = new ColData[4];
		int rows = spreadSheet.getRowCount();
		int cols = spreadSheet.getColumnCount();
		int size = rows * cols;

		dataSet[0] = new ColData("RowLabel", spreadSheet.getRowLabelType(), size);
		dataSet[1] = new ColData("ColumnLabel", spreadSheet.getColumnLabelType(), size);
		dataSet[2] = new ColData("Value", spreadSheet.getValueType(), size);

		dataSet[3] = new ColData("Count", Types.INTEGER, size);

		int count = 0;

		for (int i = 1; i <= rows; ++i) {
			Object rowLabel = spreadSheet.getRowLabel(i);

			for (int j = 1; j <= cols; ++j) {
				dataSet[0].add(rowLabel);

				Object colLabel = spreadSheet.getColumnLabel(j);
				dataSet[1].add(colLabel);

				Object val = spreadSheet.getValueAt(i, j);
				dataSet[2].add(val);

				dataSet[3].add(new Integer(count++));
			}
		}
		
		return dataSet;
	}
}
