package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.FormattedCell;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Object representing a Crosstabbed table. A cross tab table has one or more
 * column breaks.
 */
public class CrossTabTable extends ReportMultiSectionTable {
	MultiDimData mData;
	private int[] fieldsCount;
	private Vector headerCells;

	public CrossTabTable(Report r)
	{
		super(r.getLocale(), r.getTimeZone());

		boolean setupColumns = true;
		setWidth(r.getActualPageWidth());
		// set columns
		String prefix = "";

		// Must exist before recursiveSetupColumns, which adds the break header cells to it.
		headerCells = new Vector();

		// set sort order of the sorted columns' data
		for (int i = 0; i < r.colInfo.length; i++) {
			if (r.colInfo[i].isSorted()) {
				r.colData[r.colInfo[i].getMapping()].setSortOrder(r.colInfo[i]
						.isAsc());
			}//end if
		}//end for int i

		for (int i = 0; i < r.colInfo.length; i++) {
			if (r.colInfo[i].isColumnBreak()) {
				if (setupColumns) {
					// find out for each field, how many columns it has
					fieldsCount = new int[r.getColumnBreakCount()];
					// One call lays out every column-break column, so this runs only for the first
					// column-break column.
					recursiveSetupColumns(r, 0, prefix, 0);

					setupColumns = false;
				}//end if
				continue;
			}//end if
			ReportColumn col = r.createColumn(i);
			col.setVisible(r.colInfo[i].isVisible());
			addColumn(col);

		}//end for i

		mData = createMultiDimData(r);
		formatColumn();
		// One section per row-break level below the root, with column-break levels excluded.
		dataHeader = new ReportSection[r.breakColInfo.length - 1 - r.getColumnBreakCount()];
		dataFooter = new ReportSection[r.breakColInfo.length - 1 - r.getColumnBreakCount()];
		for (int i = 0; i < dataFooter.length; i++) {
			dataHeader[i] = new ReportSection(this);
			dataFooter[i] = new ReportSection(this);
		}
	}//end CrossTabTable

	MultiDimData createMultiDimData(Report r) {
		MultiDimData mData = new MultiDimData(r);

		if (!r.isColDataSorted()) {
			int[] data = new int[r.breakColInfo.length];

			for (int i = 0, n = r.colData[0].getSize(); i < n; i++) {
				boolean addToTree = true;
				for (int k = 0; k < r.breakColInfo.length; k++) {
					data[k] = r.colData[r.breakColInfo[k].getMapping()]
							.mapHashTable(i);
					// -999 marks a value without a hash index
					if (data[k] == -999) {
						addToTree = false;
						break;
					}//end if
				}//end for k

				if (addToTree)
					mData.add(data, i);

			}//end for i
		}//end if

		return mData;
	}//end createMultiDimData

	/**
	 * format information table (table containing all high-level information)
	 */
	public void formatTable() throws Exception {
		// Captured before reformat so sort settings and table numbers can be copied to the rebuilt
		// sub tables by position.
		Vector oldTable = getSubTable();
		reformat();
		createTable(mData, this); // add information table

		setTableNumber(this);

		Vector newTable = getSubTable();

		// the old and new sub tables cannot be synced, but the new ones still get their IDs
		if (oldTable.size() != newTable.size()) {
			setTableID();
			return;
		}

		for (int i = 0; i < oldTable.size(); i++) {
			ReportTable oldSubTable = (ReportTable) oldTable.elementAt(i);
			ReportTable newSubTable = (ReportTable) newTable.elementAt(i);
			newSubTable.copySortingInfo(oldSubTable, 0, false, mData.report);
			newSubTable.setTableNumber(oldSubTable.getTableNumber());
		}//end for int i

		setTableID();
	}//end formatTable

	/**
	 * return the start column index of this cross table
	 */
	public int getStartOfColumnBreakColumn() {
		// Needs fieldsCount, which is only set when the report has a column-break column.
		int col = mData.report.breakColIndex[mData.report.breakColIndex.length
				- fieldsCount.length];
		return col;
	}//end getStartOfColumnBreakColumn

	/**
	 * return the end column index of this cross table
	 */
	public int getEndOfColumnBreakColumn() {
		// The end index is inclusive. With no break columns it equals the start.
		if (getColumnBreakColumnCount() <= 0)
			return getStartOfColumnBreakColumn();

		return (getStartOfColumnBreakColumn() + getColumnBreakColumnCount() - 1);

	} //end getEndOfColumnBreakColumn

	/**
	 * return number of columns in this cross table
	 */
	public int getColumnBreakColumnCount() {
		int fieldColumnCount = 1;
		for (int i = fieldsCount.length - 1; i >= 0; i--) {
			// Each level's width is its child count times the next level's width, plus one summary
			// slot; the extra 1 of the top level is taken off below. With fieldsCount {2, 3} this
			// gives 1, then 1*3+1 = 4, then 4*2+1 = 9, so 8 columns per value column.
			fieldColumnCount = fieldColumnCount * fieldsCount[i] + 1;
		}//end for int i

		return (mData.report.getColumnBreakValueCount() * (fieldColumnCount - 1));
	}//end getColumnBreakColumnCount

	private ReportTable createTable(MultiDimData multiData, ReportTreeTable parentTable)
			throws Exception {
		int n = multiData.report.colInfo.length;

		// Levels below this bound are row breaks and become tree tables. The rest build a leaf
		// table holding one row of values.
		if (multiData.level < multiData.report.breakColInfo.length
				- multiData.report.getColumnBreakCount()) { //current is still a data column break
			ReportTreeTable table = parentTable;

			for (int i = 0; i < multiData.multiData.length; i++) {
				if (multiData.multiData[i] == null) {
					continue;
				}//end if

				ReportTable subTable = createTable(multiData.multiData[i],
						new ReportTreeTable(this, table.getColumnCount()));

				if (subTable == null)
					continue;

				table.addSubTable(subTable);
			}//end for i

			// if all the tables are null, do not bother creating this table
			if (table.countSubTable() == 0)
				return null;

			// Level 0 is the root and gets no header or footer. Deeper levels use section level -
			// 1.
			if (multiData.level <= dataHeader.length && multiData.level > 0) {
				table.setHeader(dataHeader[multiData.level - 1]);
				table.setFooter(dataFooter[multiData.level - 1]);

				table.getFirstTable().getColumn(
						getFormatColumnIndex(multiData)).setData(0,
						multiData.getFieldName());
				table.setDrillDownData(getFormatColumnIndex(multiData),
						multiData.getFieldName());

			}//end if	

			// This runs after the sub tables are attached, because the formatted cells and rows
			// are routed by their tree paths into those sub tables.
			table = copyFormattedInfo(table);

			return table;

		}//end if
		else //create all value column-level table (with value fields equal to number of column break * rowbreak * value field)
		{
			int valueCount = multiData.report.getColumnBreakValueCount();
			ReportTable table = new ReportTable(this);
			boolean isFirst = true;
			int columnCount = 0;
			//create column break column
			for (int i = 0; i < n; i++) {
				java.lang.Object key = null;
				if (multiData.report.colInfo[i].isRowBreak()) {
					// Only the row-break column of the current level shows the group name. The
					// other row-break columns stay blank.
					if (i == multiData.report.breakColIndex[multiData.level - 1]) {
						key = multiData.getFieldName();
					}//end if
					else {
						key = new String("");
					}//end else
					table.addColumn(createColumn(columnCount++, key));
				}//end if

				else if (multiData.report.colInfo[i].isColumnBreak()) { //create value

					if (isFirst) {
						// All column-break columns are added together on the first such column,
						// and later column-break entries are skipped.
						int col = addColumnBreakColumns(multiData, table,
								fieldsCount.length, columnCount);
						if (col >= 0)
							columnCount = col;
						else
							return null;

						isFirst = false;
					}//end if			
				}//end else if

				else {
					// if it is a formula column, leave it for the moment
					if (multiData.report.colInfo[i].getFormula() == null) {
						// Value columns are numbered after the column-break value columns, so the
						// index starts at getColumnBreakValueCount().
						key = multiData.getComputedValue(valueCount);
						ReportColumn col = createColumn(columnCount++, key);

						// add formula vector as the column formula
						Vector formulaVec = new Vector();
						multiData.getValueList(valueCount, formulaVec);

						col.setActualData(QbUtil.toArray(formulaVec));
						valueCount++;
						table.addColumn(col);
					}//end if
					else {
						// Formula columns get a null placeholder here and are filled in the second
						// pass, once every other column of the table exists.
						table.addColumn(createColumn(columnCount++, key));
					}//end else

				}//end else
			}//end for i

			//now render all formula columns
			for (int i = 0; i < n; i++) {
				Formula formula = null;
				if (multiData.report.colInfo[i].getFormulaObj() == null) {
					String formulaText = multiData.report.colInfo[i]
							.getFormula();

					if (formulaText == null)
						continue;

					formula = new Formula(formulaText, formulaText);

					ByteArrayInputStream bs = new ByteArrayInputStream(
							formulaText.getBytes());
					NewFormulaParser parser = new NewFormulaParser(bs);

					formula.setFormula(parser.parse(new Vector(), //user def formula objects
							multiData.report.getQueryParameters(),
							multiData.report.getFormulaParameters(), null));

				}//end if
				else {
					formula = multiData.report.colInfo[i].getFormulaObj();
					if (formula == null)
						continue;
				}//end else

				java.lang.Object data = null;
				// A failing formula leaves its column holding null.
				try {
					data = formula.getValue(table, 0, 1, 1, 1, 1,
							multiData.report, null, null);
				} catch (Exception e) {
				}//end catch

				//update table's column with the calculated data	   
				table.getColumn(getFormatColumnIndex(i)).setData(
						new java.lang.Object[] { data });
			} //end for i

			if (multiData.level <= dataHeader.length && multiData.level > 0) {
				table.setHeader(dataHeader[multiData.level - 1]);
				table.setFooter(dataFooter[multiData.level - 1]);
			}//end if

			return table;
		}//end else
	}//end createTable

	private ReportTreeTable copyFormattedInfo(ReportTreeTable table) {
		//copy all formatted information to table
		for (int i = 0; i < table.getColumnCount(); i++) {
			Hashtable cellFormat = table.getColumn(i).getFormattedCellsTable();
			//add formatted info to column
			if (cellFormat != null) {
				Enumeration keys = cellFormat.keys();

				while (keys.hasMoreElements()) {
					FormattedRowKey rowKey = (FormattedRowKey) keys
							.nextElement();
					int[] key = rowKey.getTreeStructure();
					FormattedCell fc = (FormattedCell) cellFormat.get(rowKey);

					// now use the key to narrow down to its specific column
					ReportTable t = table;

					for (int k = 0; k < key.length; k++) {
						if (t instanceof ReportTreeTable)
							t = ((ReportTreeTable) t).getSubTable(key[k]);
					}//end for k

					// now t is pointing to table where the formatted cell should be applied
					t.getColumn(i).addFormattedCell(fc);
				}//end while
			}//end if
		}//end for i

		//now copy formatted row info
		if (table.getFormattedRows() != null) {
			Enumeration keys = table.getFormattedRows().keys();
			while (keys.hasMoreElements()) {
				FormattedRowKey rowKey = (FormattedRowKey) keys.nextElement();
				int key = rowKey.getRowIndex();
				int[] treePath = rowKey.getTreeStructure();
				if (treePath == null)
					continue; //skip rows without a tree path
				ReportTable t = table;

				for (int k = 0; k < treePath.length - 1; k++)
					;

				for (int k = 0; k < treePath.length; k++) {
					if (t instanceof ReportTreeTable)
						t = ((ReportTreeTable) t).getSubTable(treePath[k]);
				}//end for k

				t.addFormattedRow(rowKey, (FormattedRow) (table
						.getFormattedRows().get(rowKey)));

			}//end while
		}//end if

		return table;
	}//end copyFormattedInfo

	private ReportColumn createColumn(int col, java.lang.Object data) {
		ReportColumn c = new ReportColumn(getColumn(col));
		c.setData(new java.lang.Object[] { data });

		return c;
	}//end createColumn

	private int getFormatColumnIndex(MultiDimData data) {
		return getFormatColumnIndex(data.report.breakColIndex[data.level - 1]);
	}//end getFormatColumnIndex

	//convert the column from mapping to formated column
	private int getFormatColumnIndex(int col) {
		int startCICol = getStartOfColumnBreakColumn();

		// Maps a colInfo index to its laid-out column. Columns up to the start keep their index,
		// every column-break column maps to the start, and later columns are shifted past the
		// break block.
		if (col <= startCICol) //column before the column break columns
			return col;

		if (mData.report.colInfo[col].isColumnBreak())
			return startCICol;

		//count how many columns between the start and col are not column break columns
		int count = 0;
		for (int i = col - 1; i > startCICol; i--) {
			if (!mData.report.colInfo[i].isColumnBreak())
				count++;
		}//end for i

		// With start 2, 8 break columns and one non-break column strictly between the start and
		// col, this returns 2 + 8 + 1 = 11.
		return startCICol + getColumnBreakColumnCount() + count;
	}//end getFormatColumnIndex

	/**
	 * write this table to DataOutput r
	 */
	public void write(DataOutput r) throws IOException {
		// reformat runs before the base write, and the sub tables are rebuilt afterwards. Errors
		// from that rebuild are ignored.
		reformat();
		super.write(r);

		try {
			formatTable();
		} catch (Exception e) {
		}//end catch

	}//end write

	/** used by recursive createColumn routine */
	private int addColumnBreakColumns(MultiDimData multiData,
			ReportTable table, int depth, int colCount) {
		boolean nonEmpty = false;
		//add current multidimdata value column
		for (int i = 0; i < multiData.multiData.length; i++) {
			// At the innermost break level, one column per value column is added for every child,
			// even a missing or empty one, so all leaf tables keep the same column layout.
			if (depth <= 1) //if it is the last column break column, create value column directly
			{
				for (int j = 0; j < multiData.report.getColumnBreakValueCount(); j++) {
					java.lang.Object val = null;
					if (multiData.multiData[i] != null
							&& !multiData.multiData[i].plotData.isEmpty()) {
						val = multiData.multiData[i].getValue(0, j);
						nonEmpty = true;
					}//end if

					ReportColumn rc = createColumn(colCount++, val);

					if (multiData.multiData[i] != null)
						rc.setActualData(multiData.multiData[i].plotData
								.getColumnValue(j));

					table.addColumn(rc);
				}//end for 
			}//end if
			else //create the corresponding column breaks and add to the list
			{
				if (multiData.multiData[i] != null) {
					colCount = addColumnBreakColumns(multiData.multiData[i],
							table, depth - 1, colCount);
					if (colCount > 0)
						nonEmpty = true;
					else
						//a negative count means the added columns were all empty
						colCount = -colCount;
				}//end if
				else {
					//insert N empty columns
					colCount = insertEmptyColumns(fieldsCount.length - depth + 1,
							table, colCount);
				}//end else
			}//end else
		}//end for i

		//now insert the value column for current level except for the last one column level
		if (depth != fieldsCount.length) {
			for (int j = 0; j < multiData.report.getColumnBreakValueCount(); j++) {
				java.lang.Object header = multiData.getComputedValue(j);
				ReportColumn rc = createColumn(colCount++, header);

				//add formula vector as the column formula
				Vector formulaVec = new Vector();
				multiData.getValueList(j, formulaVec);

				rc.setActualData(QbUtil.toArray(formulaVec));

				table.addColumn(rc);
			}//end for
		}//end if

		// The returned next column index is negated when no child had data; the caller drops the
		// table on a negative result.
		if (nonEmpty)
			return colCount;
		else
			return -colCount;
	}//end addColumnBreakColumns

	/**
	 * Lay out the column header, including the column break header cells.
	 */
	public void formatColumn() {
		super.formatColumn();
		ReportSection colHeader = getHeader();
		ReportCell[] cells = colHeader.getData();
		int counter = 0;

		// With more than one value column, the break header takes one extra row for the cells that
		// span those columns.
		if (mData.report.getColumnBreakValueCount() > 1)
			counter = 1;

		for (int i = 0; i < cells.length; i++) {
			// Existing header cells move down by the rows the break header cells take, at 0.3 per
			// row.
			cells[i].setY((fieldsCount.length - 1 + counter) * .3
					+ cells[i].getY());
		}//end for i

		int sumOfvisible = 0;
		for (int i = 0; i < getStartOfColumnBreakColumn(); i++) {
			if (getColumn(i).isVisible())
				sumOfvisible++;
		}//end for i

		for (int i = 0; i < headerCells.size(); i++) {
			// register header cells to the main report table
			// set up x correctly from sumOfVisible

			// now add header cells
			ReportCell c = (ReportCell) headerCells.elementAt(i);
			// Break header x values start at 0, so they are offset by the count of visible columns
			// before the break block.
			c.setX(sumOfvisible + c.getX());

			if (c.getWidth() > 1) {
				//set center
				c.setX(c.getX() + c.getWidth() / 2 - .5);
				c.setWidth(1); // set min width 1
			}//end if			
			colHeader.addData(c);

		}//end for i

		colHeader
				.setHeight((fieldsCount.length + counter)
						* .3);
	}//end formatColumn

	/**
	 *  Set up the column break columns and header cells from the given level on
	 */
	private double recursiveSetupColumns(Report r, int level,
			String prefix, double currentWidth) {
		double width = 0;

		// Column-break fields are the last fieldsCount.length entries of breakColInfo, so level is
		// offset into that tail.
		int adjLevel = r.breakColInfo.length - fieldsCount.length + level;

		ColData cd = r.colData[r.breakColInfo[adjLevel].getMapping()];
		java.lang.Object c[] = cd.getFieldName();
		fieldsCount[level] = c.length;
		String fieldName = "";

		if (level == fieldsCount.length - 1) {
			//add columns first
			for (int i = 0; i < c.length; i++) // for each data
			{
				String temp = FormatUtil.formatLabel(c[i], cd.dataFormat);

				//more than one value column: add a header cell spanning them
				if (r.getColumnBreakValueCount() != 1) {
					ReportCell cell = new ReportCell(temp);
					//set x/y/width for this cell
					cell.setY(level * .3);
					cell.setX(currentWidth
							+ i * r.getColumnBreakValueCount());
					cell.setWidth(1 * r.getColumnBreakValueCount());

					headerCells.addElement(cell);

					// add columns to the main table
					for (int j = 0; j < r.getColumnBreakValueCount(); j++) {
						ReportColumn col = r.createColumn(r.breakColValueIndex[j]);
						col
								.setVisible(r.breakColInfo[r.breakColInfo.length - fieldsCount.length]
										.isVisible());
						addColumn(col);
						width += 1;
					}//end for j

				}//end if	
				else {
					ReportColumn col = new ReportColumn(temp, r.getDataFormat(r.breakColIndex[adjLevel]));
					col.setVisible(r.breakColInfo[r.breakColInfo.length - fieldsCount.length].isVisible());
					addColumn(col);
					width += 1;
				}//end else
			}//end for i

			if (level != 0) // add summary columns
			{
				width = addSummaryColumns(r, adjLevel, prefix, width);
			}//end if level

			return width;
		}//end if

		{
			//recurse all children
			for (int i = 0; i < c.length; i++) {
				String temp = FormatUtil.formatLabel(c[i], cd.dataFormat);

				if (prefix != null && !prefix.trim().equals(""))
					fieldName = prefix + " : " + temp;
				else
					fieldName = temp;

				double w = recursiveSetupColumns(r, level + 1, fieldName, currentWidth + width);
				width += w;

				ReportCell cell = new ReportCell(temp);
				cell.setY(level * .3);

				// x is the start of the current child's columns
				cell.setX(width - width / (i + 1) + currentWidth);

				cell.setWidth(width / (i + 1));
				headerCells.addElement(cell);

			}//end for i

			if (level != 0) // add plot data columns
			{
				// now add one summary column per value column
				width = addSummaryColumns(r, adjLevel, prefix, width);
			}//end if level
			return width;
		}
	} //end recursiveSetupColumns

	/**
	 *  Add one summary column per value column and return width plus the columns added
	 */
	private double addSummaryColumns(Report r, int adjLevel, String prefix, double width) {
		for (int k = 0; k < r.getColumnBreakValueCount(); k++) {
			ReportColumn col = new ReportColumn(
					IAggregateConstants.AGGR[r.valColInfo[k].getAggregation()]
							+ " (" + prefix + ")", r.getDataFormat(r.breakColIndex[adjLevel]));
			col.setVisible(r.breakColInfo[r.breakColInfo.length - fieldsCount.length].isVisible());
			addColumn(col);
			width += 1;
		}//end for k
		return width;
	}

	private int insertEmptyColumns(int level, ReportTable arg, int cn) {
		// Adds exactly as many columns as a real subtree at this level would take: each child's
		// columns, then one summary per value column. Returns the next column index.
		if (level == fieldsCount.length - 1) {
			for (int j = 0; j < fieldsCount[level]; j++) {
				for (int k = 0; k < mData.report.getColumnBreakValueCount(); k++)
					arg.addColumn(createColumn(cn++, null));
			}//end for j

			//insert the value column
			for (int j = 0; j < mData.report.getColumnBreakValueCount(); j++) {
				arg.addColumn(createColumn(cn++, null));
			}//end for j

			return cn;
		}//end if

		for (int j = 0; j < fieldsCount[level]; j++) {
			cn = insertEmptyColumns(level + 1, arg, cn);
		}//end for j

		//insert the value column
		for (int j = 0; j < mData.report.getColumnBreakValueCount(); j++) {
			arg.addColumn(createColumn(cn++, null));
		}//end for j

		return cn;
	}//end insertEmptyColumns

	/**
	 * number the sub tables of t by their position
	 */
	private void setTableNumber(ReportTreeTable t) {
		for (int i = 0; i < t.getSubTable().size(); i++) {
			t.getSubTable(i).setTableNumber(i);
		}//end for
	}//end setTableNumber

}//end class CrossTabTable
