/*
 * A grid of values addressed by row and column, with a label per row and per column, type codes
 * for labels and values, and listener registration.
 */
package sellerio.reportdesigner.util;

public interface ISpreadSheetModel{
	public int getColumnCount();
	public int getRowCount();
	
	public int getColumnLabelType();
	public int getRowLabelType();
	public int getValueType();
	
	public Object getRowLabel(int row);
	public Object getColumnLabel(int column);
	
	public Object getValueAt(int row,int column);	
	
	public void addSpreadSheetModelListener(ISpreadSheetModelListener l);
	public void removeSpreadSheetModelListener(ISpreadSheetModelListener l);
}
