/*
 * Builds a report table with one column per report.colInfo entry. formatTable fills each column
 * from its mapped report.colData column and then fills formula columns by evaluating each formula
 * row by row, handing it this table. Data columns are therefore set before any formula runs. When
 * the report sets a top N, the rows are then cut to that many.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.IAggregateConstants;

public class ColumnarTable extends ReportTable {

	Report report;

	protected ColumnarTable(Report report, boolean setColumn) {
		super(report.getLocale(), report.getTimeZone());
		setWidth(report.getActualPageWidth());
		this.report = report;
	}

	public ColumnarTable(Report report) {
		this(report, false);
		for (int i = 0; i < report.colInfo.length; ++i) {
			ReportColumn column = report.createColumn(i);
			column.setAlternateRow(5);
			column.setVisible(report.colInfo[i].isVisible());
			addColumn(column);
		}
		formatColumn();
	}

	public void formatTable() throws Exception{
		// Clears any earlier top-N row selection before the data is reloaded.
		dataRows = null;
		for (int i = 0; i < report.colInfo.length; ++i) {
			int iColData = report.colInfo[i].getMapping();
			// A negative mapping means the column has no source data column.
			if (iColData >= 0) {
				getColumn(i).setData(report.colData[iColData].getData());
			}
		}
		for (int i = 0; i < report.colInfo.length; ++i) {
			Formula formula = report.colInfo[i].getFormulaObj();
			if (formula != null) {
				formula.getSQLType();
				Object[] obj = new Object[getRowCount()];
				for (int k = 0; k < obj.length; k++) {
					try {
						obj[k] = formula.getValue(this, k, 1, 1, 1, 1, report, null,null);
					} catch (Exception e) {
						obj[k] = null;
					}
				}
				getColumn(i).setData(obj);
			}
		}
		if( report.getTopN() > 0 ) 
			topN();

	}

	public void topN() {
		// Skipped when report.colDataSorted is set.
		if (!report.colDataSorted) {
			int topNcol = 0;
			// The last column flagged isTopN wins; if none is flagged, column 0 is used.
			for (int i = 0; i < report.colInfo.length; ++i) {
				if (report.colInfo[i].isTopN()) {
					topNcol = i;
				}
			}
			int tablerows[] = getColumn(topNcol).sort(report.isAscending());
			// Keeps min(topN, rows): topN 3 over 10 rows keeps 3, and topN 5 over 2 rows keeps 2.
			int actualRows = report.getTopN() < tablerows.length ? report.getTopN() : tablerows.length;
			int[] rowsToSort = new int[actualRows];
			// dataRows records the kept row indices in sorted order, and every column is then cut
			// to those rows.
			dataRows = new Vector();
			for (int i = 0; i < actualRows; ++i) {
				rowsToSort[i] = tablerows[i];
				dataRows.addElement(new Integer(tablerows[i]));
			}
			for (int i = 0; i < getColumnCount(); ++i) {
				getColumn(i).setTopNData(rowsToSort, false, IAggregateConstants.NONE);
			}
		}

	}

}
