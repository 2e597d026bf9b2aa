package sellerio.reportdesigner.util.internal;

import java.sql.Types;

import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

/**
 * Turns chosen columns into rows. Kept columns stay in order; each transposed column of a row
 * becomes one row holding the kept values, the column name (ColumnLabel, VARCHAR) and its value
 * (Value). For example, columns Name, Q1, Q2 with Q1 and Q2 transposed give the rows
 * (Name, "Q1", q1) and (Name, "Q2", q2) for each input row.
 */
public class TransposeRS {

	/**
	 * Reads the whole result set and closes it. A null flag array means the default. Transposed
	 * columns must share one SQL type, otherwise IllegalArgumentException is thrown.
	 */
	public static IResultSet doTranspose(IResultSet rs, boolean[] transposeCol) throws Exception {
		IRSMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		if (transposeCol == null)
			transposeCol = getDefaultTransposeColumn(n);
		int[] trans = getTransposeIndex(transposeCol);
		int kept = 0;
		int[] keep = new int[n];
		// -5 is the Value type when no column is transposed, as in ColMetaData
		int valueType = -5;
		for (int i = 0; i < n; i++) {
			if (i < transposeCol.length && transposeCol[i]) {
				int type = md.getColumnType(i + 1);
				if (i == trans[0])
					valueType = type;
				else if (type != valueType) {
					rs.close();
					throw new IllegalArgumentException("Cannot transpose data");
				}
			} else {
				keep[kept++] = i;
			}
		}
		ColData[] cols = new ColData[kept + 3];
		for (int i = 0; i < kept; i++)
			cols[i] = new ColData(md.getColumnName(keep[i] + 1), md.getTableName(keep[i] + 1), md.getColumnType(keep[i] + 1));
		cols[kept] = new ColData("ColumnLabel", Types.VARCHAR);
		cols[kept + 1] = new ColData("Value", valueType);
		cols[kept + 2] = new ColData("Count", Types.INTEGER);
		int count = 0;
		while (rs.next()) {
			for (int j = 0; j < trans.length && trans[j] < n; j++) {
				for (int i = 0; i < kept; i++)
					cols[i].add(rs.getObject(keep[i] + 1));
				cols[kept].add(md.getColumnName(trans[j] + 1));
				cols[kept + 1].add(rs.getObject(trans[j] + 1));
				cols[kept + 2].add(new Integer(count++));
			}
		}
		rs.close();
		return ColData.getResultSet(cols);
	}

	/**
	 * Chart columns as a result set, transposed as above.
	 */
	public static IResultSet doTranspose(sellerio.chart.ColData[] chartCols, boolean[] transposeCol) throws Exception {
		ColData[] cols = new ColData[chartCols.length];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = new ColData(chartCols[i].getName(), chartCols[i].getDataType());
			for (int j = 0; j < chartCols[i].getVec().size(); j++)
				cols[i].add(chartCols[i].getVec().elementAt(j));
		}
		return doTranspose(ColData.getResultSet(cols), transposeCol);
	}

	/**
	 * All columns but the first, which keeps the row label.
	 */
	public static boolean[] getDefaultTransposeColumn(int n) {
		boolean[] b = new boolean[n];
		for (int i = 1; i < n; i++)
			b[i] = true;
		return b;
	}

	/**
	 * Column indexes (0-based) to flags; null stays null.
	 */
	public static boolean[] getTransposeColumn(int[] index) {
		if (index == null)
			return null;
		int max = -1;
		for (int i = 0; i < index.length; i++)
			max = Math.max(max, index[i]);
		boolean[] b = new boolean[max + 1];
		for (int i = 0; i < index.length; i++)
			b[index[i]] = true;
		return b;
	}

	/**
	 * Flags to the indexes of the set flags; null stays null.
	 */
	public static int[] getTransposeIndex(boolean[] transposeCol) {
		if (transposeCol == null)
			return null;
		int k = 0;
		for (int i = 0; i < transposeCol.length; i++)
			if (transposeCol[i])
				k++;
		int[] index = new int[k];
		k = 0;
		for (int i = 0; i < transposeCol.length; i++)
			if (transposeCol[i])
				index[k++] = i;
		return index;
	}
}
