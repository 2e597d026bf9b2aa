/*
 * A callback that receives a SpreadSheetModelEvent when a spreadsheet model it is registered with
 * changes.
 */
package sellerio.reportdesigner.util;

import java.util.EventListener;

public interface ISpreadSheetModelListener extends EventListener{
	public void spreadSheetChanged(SpreadSheetModelEvent spreadSheet);
}
