package sellerio.reportdesigner.util;

import java.util.EventObject;

/**
 * Tells a listener which cell of an ISpreadSheetModel changed. Row and column are 1-based; 0 means
 * the whole sheet may have changed.
 */
public class SpreadSheetModelEvent extends EventObject {
	int row, column;

	public SpreadSheetModelEvent(ISpreadSheetModel source, int row, int column) {
		super(source);
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
