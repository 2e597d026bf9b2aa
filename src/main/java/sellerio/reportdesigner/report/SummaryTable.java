/*
 * Builds a grouped, multi-level table from a Report by splitting its rows on the report's break
 * columns. The constructors copy the report's columns and precompute a MultiDimData grouping of
 * row indexes. They also create the header and footer sections for the grouping levels.
 * formatTable then builds the tree of sub-tables in one of two ways: recursively from that
 * grouping, or, when the report's column data is already sorted, in a single pass over the rows.
 * Afterwards it applies top-N trimming, table numbers, saved formatting and the previous sort
 * state. write emits the current tree and then rebuilds it.
 */
package sellerio.reportdesigner.report;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.FormattedCell;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IAggregateConstants;

public class SummaryTable extends ReportMultiSectionTable
{
    /**
     * Grouping of the report's row indexes by break-column values. It is built once per
     * constructor and reused by every formatTable call, and its report field is the source report
     * for all later lookups.
     */
    MultiDimData mData;
    
    //Constructor
    public SummaryTable(Report inputReport)
    {
	// Creates one column per report column, keeping each column's visibility, and groups the rows
	// once. No sub-tables exist until formatTable runs.
	super(inputReport.getLocale(), inputReport.getTimeZone());
	setWidth(inputReport.getActualPageWidth());
	//Create the columns based on the report passed in
	for(int j = 0; j<inputReport.colInfo.length; j++)
	{
	    ReportColumn newCol = inputReport.createColumn(j);
	    newCol.setVisible(inputReport.colInfo[j].isVisible());
	    addColumn(newCol);
	}
	formatColumn();
	// Get the possible values for the multi dimensional data
	mData =createMultiDimData(inputReport);
	int level = 0, i = 0;
	if(inputReport.isAggregationOn())
	    level = 1;
	
	// With aggregation on, the deepest break level gets no section, e.g. three break columns give
	// three sections without aggregation and two with it. The builders attach a section only when
	// the level index falls within this length.
	dataHeader = new ReportSection[inputReport.breakColInfo.length - level];
	dataFooter = new ReportSection[inputReport.breakColInfo.length - level];
	for(i = 0; i< dataHeader.length; i++)
	{
	    dataHeader[i] = new ReportSection(this);
	    dataFooter[i] = new ReportSection(this);
	}
    }
    
    /**
     * Same as the first constructor, except each new column also receives the formatted-cells
     * table of the matching column in the first table of inRep, so cell formatting from inRep
     * carries over.
     */
    public SummaryTable(Report inputReport, Report inRep)
    {
	super(inputReport.getLocale(), inputReport.getTimeZone());
	setWidth(inputReport.getActualPageWidth());
	//Create the columns based on the report passed in
	for(int j = 0; j < inputReport.colInfo.length; j++)
	{
	    ReportColumn newCol = inputReport.createColumn(j,(((ReportTable)inRep.getReportTables().elementAt(0)).getColumn(j)).getFormattedCellsTable());
	    newCol.setVisible(inputReport.colInfo[j].isVisible());
	    addColumn(newCol);
	}
	formatColumn();
	// Get the possible values for the multi dimensional data
	mData = createMultiDimData(inputReport);
	int level = 0, i = 0;
	if(inputReport.isAggregationOn())
	    level = 1;
	dataHeader = new ReportSection[inputReport.breakColInfo.length - level];
	dataFooter = new ReportSection[inputReport.breakColInfo.length - level];
	for(i = 0; i < dataHeader.length; i++)
	{
	    dataHeader[i] = new ReportSection(this);
	    dataFooter[i] = new ReportSection(this);
	}
    }
    
    /**
     * Adds each row index to the grouping under a key that holds, for each break column, the value
     * that column's data maps the row to. When the report says its column data is sorted, no rows
     * are added, because createTable then uses the single-pass builder instead.
     */
    MultiDimData createMultiDimData(Report inputReport)
    {
	MultiDimData mtData = new MultiDimData(inputReport);
	//if inputData is sorted return the empty multidimdata
	if(inputReport.isColDataSorted() == false)
	{
	    //Create the key
	    int[] key = new int[inputReport.breakColInfo.length];
	    // The row count comes from the first column's data, and the mapped break columns are read
	    // at the same indexes.
	    int iLen = inputReport.colData[0].getSize();
	    //For each row in the input data add the key compute from the table
	    for(int i = 0; i< iLen; i++)
	    {
		int mapping = 0;
		boolean validRow = true;
		for(int j = 0; j < inputReport.breakColInfo.length; j++)
		{
		    mapping = inputReport.colData[inputReport.breakColInfo[j].getMapping()].mapHashTable(i);
		    key[j] = mapping;
		    // A mapping of -999 in any break column drops the whole row from the grouping, so the
		    // row appears in no sub-table.
		    if(mapping == -999)
		    {
			validRow = false;
			break;
		    }
		}
		if(validRow == true)
		    mtData.add(key, i);
	    }
	    return mtData;
	}
	else
	    return mtData;
    }
    
    public void formatTable() throws Exception
    {
	// Rebuilds the whole tree, and the order of steps matters. The old sub-tables are captured
	// before reformat, and the tree is filled before top-N and numbering. Formatting is reapplied
	// before the old sorting info and numbers are copied by position.
	Vector oldVec = null;
	Vector newVec = null;
	oldVec = getSubTable();
	reformat();
	createTable(mData, this);
	// Top-N trimming runs only for a positive limit and starts at break level 0 of the root.
	if(mData.report.getTopN() > 0 )
	    topN(this, mData.report, 0);
	//Set the TableNumber for each table in SummaryTable
	setTableNumber(this);
	copyFormattedInfo(this);
	newVec = getSubTable();
	// Sorting info and table numbers are carried over by position only when the rebuild yields the
	// same number of sub-tables. Otherwise they are left as set above.
	if(oldVec.size() == newVec.size())
	for(int i=0; i<oldVec.size(); i++)
	{
	    ReportTable oldTable = (ReportTable)oldVec.elementAt(i);
	    ReportTable tmpTable = (ReportTable)newVec.elementAt(i);
	    tmpTable.copySortingInfo(oldTable,0,false,mData.report);
	    tmpTable.setTableNumber(oldTable.getTableNumber());
	}
	//Set the TableID now
	setTableID();
    }
    
    /**
     * Recursively turns one grouping node into a table. Inner nodes become ReportTreeTables with
     * one sub-table per non-empty child, and leaves become ReportTables with one column per report
     * column. Null is returned for a node without rows, so empty groups vanish from their parent.
     */
    private ReportTable createTable(MultiDimData mData, ReportTreeTable table) throws Exception
    {
	int level = 0;
	if(mData == null)
	    return null;
	if(mData.report.isColDataSorted())
	    return createTableFromSortedData(mData, table);
	// level here is the report's column count; it is used as the width of child tree tables and as
	// the column loop bound in the leaf branch.
	level = mData.report.colInfo.length;
	if(mData.multiData != null)
	{
	    // For each possible value of the dimension create the sub-table
	    for(int i = 0; i<mData.multiData.length; i++)
	    {
		ReportTable newTable =null;
		if(mData.multiData[i] != null)
		    newTable =createTable(mData.multiData[i], new ReportTreeTable(this, level));
		if(newTable != null)
		    table.addSubTable(newTable);
	    }
	    // A node whose children all returned null is dropped as well.
	    if(table.countSubTable() == 0)
		return null;
	    //Add header and footer if any.
	    if(mData.level <= dataHeader.length && mData.level > 0)
	    {
		table.setHeader(dataHeader[mData.level - 1]);
		table.setFooter(dataFooter[mData.level - 1]);
		ReportTable dummyTable = table.getFirstTable();
		//Let's fill the value for the colum in which break field occurs
		ReportColumn newCol = dummyTable.getColumn(mData.report.breakColIndex[mData.level -1]);
		newCol.setData(0, mData.getFieldName());
		//This is added to include for hyperlink at the level of breaking row
		table.setDrillDownData(mData.report.breakColIndex[mData.level -
								 1],
				       mData.getFieldName());
		if(mData.report.colInfo[mData.report.breakColIndex[mData.level -1]].isRepeatBreakField())
		    setRepeatBreakField(table, mData.report.breakColIndex[mData.level-1],mData.getFieldName());
	    }
	    return table;
       }
	else if(mData.plotData.isEmpty())
	    return null;
	else
	{   //This is a leaf table
	    int size = mData.getValueCount();
	    int k = 0;
	    //Create the Report Table
	    ReportTable resultTable = new ReportTable(this, false);
	    resultTable.dataRows = mData.plotData.rows;
	    for(int i = 0; i<level; i++)
	    {
 		Object[] colData = new Object[size];
		Object drillDownData = null;
 		Vector actualData = new Vector<Object>();
		//If it is a break column put the name of the break column
		if(mData.report.colInfo[i].isRowBreak())
		{
		    for(int j =0;j<size;j++)
			colData[j] = new String("");
		    // Only the break column of this node's level shows the group label, in row 0, or in
		    // every row when repeat is set; break columns of other levels stay blank.
		    if(i == mData.report.breakColIndex[mData.level -1])
		    {
			colData[0] = mData.getFieldName();
			drillDownData = colData[0];
			if( mData.report.colInfo[i].isRepeatBreakField())
			{
			    for(int j = 1; j < size; j++)
				colData[j] = mData.getFieldName();
			}
		    }
		}
		else
		{
		    //Calculate the column only if its not cacluated type
		    if(mData.report.colInfo[i].getFormula() == null)
		    {
			for(int j = 0; j< size;j++)
			    colData[j] = mData.getValue(j,k);
			mData.getValueList(k, actualData);
			k++;
		    }
		}
		//Create the column with proper data
		ReportColumn newCol = new ReportColumn(getColumn(i));
		newCol.setData(colData);
		Object[] actualDataArr = QbUtil.toArray(actualData);
		if(actualDataArr.length > 0)
		    newCol.setActualData(actualDataArr);
		newCol.setDrillDownData(drillDownData);
		//Add the column to interal table
		resultTable.addColumn(newCol);
	    }
	    // Formula columns are computed after all data columns exist, since formulas read other
	    // columns of resultTable. One parser is created lazily and shared by every string formula
	    // of this leaf.
	    FormulaParser ufp = null;
	    //Compute the colum for which formula is defined
	    for(int i =0;i<level;i++)
	    {
		if(mData.report.colInfo[i].getFormulaObj()==null)
		{		
		    //Calculate the column only if its not null
		    String formula = mData.report.colInfo[i].getFormula();
		    if(formula != null)
		    {
			//Calculate the formula
			int type = mData.report.colInfo[i].getDataType();
			if(ufp == null)
			    ufp = new FormulaParser(resultTable, mData.report);
			Object[] temp = new Object[size];
			for(int j = 0 ; j< temp.length; j++)
			    temp[j] = ufp.parse(formula, type, j);
			resultTable.getColumn(i).setData(temp);
		    }
		}
		else
		{
		    Formula fObj = mData.report.colInfo[i].getFormulaObj();
		    //Calculate the column only if its not null
		    if(fObj != null)
		    {
			fObj.getSQLType();
			Object[] temp = new Object[size];
			for(int j = 0 ; j< temp.length; j++)
			{
			    // A row whose formula evaluation throws gets a null cell instead of ending the
			    // build.
			    try
			    {						
				temp[j] = fObj.getValue(resultTable,j,1,1,1,1, mData.report, null, null);
			    }
			    catch(Exception ex)
			    {
				temp[j] = null;
			    }
			}
			resultTable.getColumn(i).setData(temp);
		    }
		}
	    }
	    //Add header and footer if any.
	    if(mData.level <= dataHeader.length && mData.level > 0)
	    {
		resultTable.setHeader(dataHeader[mData.level -1]);
		resultTable.setFooter(dataFooter[mData.level -1]);	
	    }
	    return resultTable;
	}
    }
    
    /**
     * Builds the tree in one pass over rows ordered by the break columns, returning null when
     * there are no rows. tempTableArr holds the open table at each break depth: tree tables above,
     * and a leaf ReportTable at depth breaks-1. nodeVector[d] queues tables of depth d until they
     * are moved under their parent. tempValues and colLen collect the current leaf's values and
     * row count, and lastData keeps each column's last seeded value.
     */
    private ReportTreeTable createTableFromSortedData(MultiDimData mData, ReportTreeTable rootTreeTable) throws Exception {
		Report report;
		int breaks, rowCount = 0, colCount = 0, colLen = 0;
		ReportTable[] tempTableArr;
		Vector[] nodeVector;
		Object nodeValue;
		Object previousValue;
		ReportColumn newCol;
		Formula fObj;
		Object[] temp ;
		FormulaParser ufp;
		Vector[] tempValues;
		Object[] lastData ;
		Object drillDownData,drillDownFieldName; //drill down data of the break field
		if(mData == null || rootTreeTable == null)
			return null;

		report = mData.report;
		breaks = report.breakColInfo.length;
		rowCount = report.colData[0].getSize();
		colCount = report.colInfo.length;

		tempTableArr = new ReportTable[breaks];
		nodeVector = new Vector[breaks];
		tempValues = new Vector[colCount];
		lastData = new Object[colCount];

		if(rowCount == 0)
			return null;
		for(int i = 0; i < breaks; i++) {
			if(i < breaks - 1) {
				tempTableArr[i] = new ReportTreeTable(this, colCount);
			} else {
				//Create table for Data
				tempTableArr[i] = new ReportTable(this, false);

				// Before the scan, the leaf is seeded with row 0 for every column without a
				// formula, break columns included, so colLen starts at 1.
				for(int j = 0; j < colCount; j++) {
					tempValues[j] = new Vector();
					// only if formula is not defined
					// for a column add the first value to vector of temporary values
					if(report.colInfo[j].getFormula() == null) {
						tempValues[j].addElement(report.colData[report.colInfo[j].getMapping()].getData(0));
						lastData[j] = report.colData[report.colInfo[j].getMapping()].getData(0);
					}
				}
				colLen = 1;
			}
			//Adding Header and Footer - Start
			if(i < dataHeader.length && i >= 0) {
				tempTableArr[i].setHeader(dataHeader[i]);
				tempTableArr[i].setFooter(dataFooter[i]);
			}
			//Adding Header and Footer - End
			nodeVector[i] = new Vector();
		}

		// Each row k is compared with row k-1 on the break columns in order. i ends as the first
		// depth whose value changed, or as breaks when all values match.
		for(int k = 1; k < rowCount; k++) {
			int i = 0;
			// for breaking
			for(i = 0; i < breaks; i++) {
				int pos = report.breakColInfo[i].getMapping();

				nodeValue = report.colData[pos].getData(k - 1);
				previousValue = report.colData[pos].getData(k);

				// Two nulls count as equal, while a null beside a value, or two unequal values,
				// start a new group. E.g. with two break columns, rows (East, A) then (East, B)
				// stop at i = 1, so only the leaf closes while the depth-0 group stays open.
				if((previousValue != null || nodeValue != null) && !(nodeValue != null && previousValue != null  &&  nodeValue.equals(previousValue)))
					break;

				// Reached only when every break value matched. Row k joins the current leaf, but
				// only its non-break, non-formula columns are collected, so break columns keep
				// just their seeded value.
				if(i == breaks - 1) {
					for(int j = 0; j < colCount; j++) {
						if(!report.colInfo[j].isRowBreak() && report.colInfo[j].getFormula() == null) {
							tempValues[j].addElement(report.colData[report.colInfo[j].getMapping()].getData(k));
						}
					}
					colLen++;
				}
			}

			// Every open table from the changed depth down is closed. Each closed table is queued
			// in its depth's nodeVector, and queued children are moved under their parent before a
			// fresh parent is opened. The leaf is filled last; because tables are held by
			// reference, a child moved before it is filled still gets its later columns.
			if(i < breaks) {
				for(int j = i; j < breaks; j++) {
					if(j == i) {
						nodeVector[j].addElement(tempTableArr[j]);
					}

					if(j < breaks - 1) {
						nodeVector[j + 1].addElement(tempTableArr[j + 1]);

						Vector subTable = nodeVector[j + 1];

						for(int l = 0; l < subTable.size(); l++) {
							ReportTable newTab = (ReportTable)subTable.elementAt(l);
							((ReportTreeTable)tempTableArr[j]).addSubTable(newTab);
						}
						subTable.removeAllElements();
						tempTableArr[j] = new ReportTreeTable(this, colCount);
					} else {
						for(int l = 0; l < colCount; l++) {
							Object[] cellData;
							// If the column is break column, we need to fill data for whole column

							drillDownData= drillDownFieldName= null;

							// Without aggregation the leaf column has colLen rows. Rows beyond the
							// collected values, which for break columns means every row after the
							// first, take the column's last value when repeat is set and an empty
							// string otherwise. The drill-down value becomes the first collected
							// value, or the last value if none was collected.
							if(!report.isAggregationOn()) {
								cellData = new Object[colLen];
								for(int m = 0; m < colLen; m++) {
									if(tempValues[l].size() > m) {
										cellData[m] = tempValues[l].elementAt(m);
									} else {
										if(report.colInfo[l].isRepeatBreakField()) {
											cellData[m] = lastData[l];

										} else {
											cellData[m] = new String("");
										}

										if(tempValues[l].size() > 0) {
											drillDownFieldName = tempValues[l].elementAt(0);
										} else {
											drillDownFieldName = lastData[l];
										}
									}
								}
							} else {
								// With aggregation each leaf column has a single cell. Data
								// columns get the aggregate of all collected values, while break
								// and formula columns keep the first collected value or the same
								// fallback.
								cellData = new Object[1];
								if((!report.colInfo[l].isRowBreak()) &&  (report.colInfo[l].getFormula() == null))
								{
									cellData[0] = Aggregation.getComputedValue(report.colInfo[l].getAggregation(),QbUtil.toArray(tempValues[l]));
								} else {
									if(tempValues[l].size() > 0) {
										cellData[0] =  tempValues[l].elementAt(0);
									} else {
										if(report.colInfo[l].isRepeatBreakField()) {
											cellData[0] = lastData[l];
										} else {
											cellData[0] = new String("");
										}
										drillDownFieldName = lastData[l];
									}
								}
							}
							newCol = new ReportColumn(getColumn(l));
							newCol.setData(cellData);
							newCol.setActualData(QbUtil.toArray(tempValues[l]));
							newCol.setDrillDownData(drillDownFieldName);

							// Values are cleared only after being copied into the column's actual
							// data, and then the next leaf is seeded with row k.
							tempValues[l].removeAllElements();
							tempTableArr[j].addColumn(newCol);

							// Seeding covers non-break columns and break columns whose index is at
							// least breakColIndex[i], the column of the changed depth. Other break
							// columns start the new leaf empty and fall back to lastData or a
							// blank string.
							if((!report.colInfo[l].isRowBreak() || l >= report.breakColIndex[i])  && report.colInfo[l].getFormula() == null) {
								tempValues[l].addElement(report.colData[report.colInfo[l].getMapping()].getData(k));
								lastData[l] = report.colData[report.colInfo[l].getMapping()].getData(k);
							}
						}

						ufp = null;
						//compute the colum for which formula is defined
						for(int l = 0; l < colCount; l++) {
							if(report.colInfo[l].getFormulaObj() == null) {
								//Calculate the column only if its not null
								String formula = report.colInfo[l].getFormula();
								if(formula != null) {
									//Calculate the formula
									int type = report.colInfo[l].getDataType();
									if(ufp == null)
										ufp = new FormulaParser(tempTableArr[j], report);
									// With aggregation the formula is evaluated for one row only,
									// matching the one-cell columns.
									if(report.isAggregationOn())
										colLen = 1;
									temp = new Object[colLen];
									for(int m = 0 ; m < temp.length; m++) {
										temp[m] = ufp.parse(formula, type, m);
									}
									tempTableArr[j].getColumn(l).setData(temp);
								}
							} else {
								fObj = report.colInfo[l].getFormulaObj();
								//Calculate the column only if its not null
								if(fObj != null) {
									fObj.getSQLType();
									if(report.isAggregationOn())
										colLen = 1;
									temp = new Object[colLen];
									for(int m = 0 ; m < temp.length; m++) {
										try {
											temp[m] = fObj.getValue(tempTableArr[j],m,1,1,1,1	,report, null, null);
										} catch(Exception ex) {
											temp[m] = null;
										}
									}
									tempTableArr[j].getColumn(l).setData(temp);
								}
							}
						}
						// The next leaf already holds row k, hence colLen restarts at 1.
						colLen = 1;
						tempTableArr[j] = new ReportTable(this, false);
					}

					//Adding Header and Footer - Start
					if(j < dataHeader.length && j >= 0) {
						tempTableArr[j].setHeader(dataHeader[j]);
						tempTableArr[j].setFooter(dataFooter[j]);
					}
					//Adding Header and Footer - End

				}
			}
		}

		// After the last row, the open tables are closed from the leaf upward. The leaf is queued
		// and filled first; then each depth queues its open table and takes the queued children of
		// the depth below. At j = -1 the depth-0 tables are attached to rootTreeTable.
		for(int j = breaks - 1; j >= -1; j--)
		{
			if(j > -1) {
				nodeVector[j].addElement(tempTableArr[j]);
			}
			// Not a leaf node table
			if(j < breaks - 1) {
				ReportTreeTable parenTree = null;

				if(j <= -1) {
					parenTree = rootTreeTable;
				}
				else
					parenTree = (ReportTreeTable)tempTableArr[j];

				Vector subTable = nodeVector[j + 1];
				for(int l = 0; l < subTable.size(); l++) {
					ReportTable newTab = (ReportTable)subTable.elementAt(l);
					parenTree.addSubTable(newTab);
				}
				subTable.removeAllElements();
			}
			// Leaf Table
			else {
				for(int l = 0; l < colCount; l++) {
					Object[] cellData;
					drillDownData= drillDownFieldName= null;
					if(!report.isAggregationOn()) {
						cellData = new Object[colLen];
						for(int m = 0; m < colLen; m++) {
							if(tempValues[l].size() > m) {
								cellData[m] = tempValues[l].elementAt(m);
							} else {
								if(report.colInfo[l].isRepeatBreakField()) {
									cellData[m] = lastData[l];
								} else {
									cellData[m] = new String("");
								}
								if(tempValues[l].size() > 0) {
									drillDownFieldName = tempValues[l].elementAt(0);
								} else {
									drillDownFieldName = lastData[l];
								}
							}
						}
					} else {
						cellData = new Object[1];
						if((!report.colInfo[l].isRowBreak()) &&	 (report.colInfo[l].getFormula() == null)) {
							cellData[0] = Aggregation.getComputedValue(report.colInfo[l].getAggregation(),QbUtil.toArray(tempValues[l]));
						} else {
							if(tempValues[l].size() > 0) {
								cellData[0] =  tempValues[l].elementAt(0);
							} else {
								if(report.colInfo[l].isRepeatBreakField())
									cellData[0] = lastData[l];
								else
									cellData[0] = new String("");
								drillDownFieldName = lastData[l];
							}
						}
					}
					newCol = new ReportColumn(getColumn(l));
					newCol.setData(cellData);
					newCol.setDrillDownData(drillDownFieldName);
					newCol.setActualData(QbUtil.toArray(tempValues[l]));
					tempValues[l].removeAllElements();
					tempTableArr[j].addColumn(newCol);
				}
				ufp = null; //To calculate calculated field
				//Compute the column for which formula is defined
				for(int l = 0; l < colCount; l++) {
					if(report.colInfo[l].getFormulaObj() == null) {
						//Calculate the column only if its not null
						String formula = report.colInfo[l].getFormula();
						if(formula != null) 
						{
							//Calculate the formula
							int type = report.colInfo[l].getDataType();
							if(ufp == null)
								ufp = new FormulaParser(tempTableArr[j], report);
							if(report.isAggregationOn())
								colLen = 1;
							temp = new Object[colLen];
							for(int m = 0 ; m < temp.length; m++) {
								temp[m] = ufp.parse(formula, type, m);
							}
							tempTableArr[j].getColumn(l).setData(temp);
						}
					} else {
						fObj = report.colInfo[l].getFormulaObj();
						//Calculate the column only if its not null
						if(fObj != null) {
							fObj.getSQLType();
							if(report.isAggregationOn())
								colLen = 1;
							temp = new Object[colLen];
							for(int m = 0 ; m < temp.length; m++) {
								try 
								{
									temp[m] = fObj.getValue(tempTableArr[j],m,1,1,1,1	,report, null, null);
								} 
								catch(Exception ex) 
								{
									temp[m] = null;
								}
							}
							tempTableArr[j].getColumn(l).setData(temp);
						}
					}
				}
			}
		}

		return rootTreeTable;
	}

    private void setTableNumber(ReportTreeTable rootTable)
    {
	// Numbers only the root's direct sub-tables 0, 1, 2 and so on in their current order; deeper
	// tables keep their numbers.
	for(int i=0;i<rootTable.getSubTable().size();i++)
	    rootTable.getSubTable(i).setTableNumber(i);
    }

    private void setRepeatBreakField(ReportTable rootTable, int breakCol, Object 		dispValue)
    {
	// Walks down through tree tables and, in each plain ReportTable reached, writes dispValue into
	// every row of column breakCol.
	if(rootTable instanceof ReportTreeTable)
	{
	    ReportTreeTable inTable = (ReportTreeTable)rootTable;
	    for(int i=0;i<inTable.getSubTable().size(); i++)
	    {
		setRepeatBreakField((ReportTable)inTable.getSubTable().elementAt(i), breakCol, dispValue);
	    }
	}
	else
	{
	    ReportColumn repeatCol = rootTable.getColumn(breakCol);
	    for(int i=0; i<repeatCol.getDataCount(); i++)
		repeatCol.setData(i, dispValue);
	}
    }

    private ReportTreeTable copyFormattedInfo(ReportTreeTable inputSummaryTable)
    {
	// Reapplies stored formatting to the rebuilt tree. Each formatted cell's tree structure is a
	// path of sub-table indexes from the root; steps that are out of range or hit a plain table
	// are skipped, leaving the walk in place. The cell is then added to column i of the table
	// reached, e.g. path [1, 0] ends at sub-table 0 of sub-table 1.
	for(int i=0; i< inputSummaryTable.getColumnCount(); i++)
	{ 
	    Hashtable formattedCellsTable = inputSummaryTable.getColumn(i).getFormattedCellsTable();
	    if(formattedCellsTable != null)
	    {
		Enumeration enumTreeStructure  = formattedCellsTable.keys();
		while(enumTreeStructure.hasMoreElements())
		{
		    FormattedRowKey formattedRowKey = (FormattedRowKey) enumTreeStructure.nextElement();
		    int[] treeStructure = formattedRowKey.getTreeStructure();
		    //Follow the treeSTructure
		    FormattedCell formattedCell = (FormattedCell)formattedCellsTable.get(formattedRowKey);
		    ReportTable dummyTable = inputSummaryTable;
		    if(treeStructure != null && formattedCell != null)
		    {
			for(int j=0; j<treeStructure.length; j++)
			{
			    if(dummyTable instanceof ReportTreeTable && treeStructure[j] >= 0 && treeStructure[j] <(((ReportTreeTable)dummyTable).countSubTable()))
			    {
				dummyTable = ((ReportTreeTable)dummyTable).getSubTable(treeStructure[j]);
			    }
			}
			dummyTable.getColumn(i).addFormattedCell(formattedCell);	
		    }
		}
	    }
	}
	if(inputSummaryTable.getFormattedRows() != null)
	{
	    int[] treeStructure = null;
	    Enumeration formattedRowKeyEnum = inputSummaryTable.getFormattedRows().keys();
	    //In a loop consider the row number
	    while(formattedRowKeyEnum.hasMoreElements())
	    {
		FormattedRowKey formattedRowKey = (FormattedRowKey)formattedRowKeyEnum.nextElement();
		formattedRowKey.getRowIndex();
		treeStructure = formattedRowKey.getTreeStructure();
		//For each row go to follow the proper tree structure
		if( treeStructure != null)
		{
		    ReportTable dummyTable = inputSummaryTable;
		    for(int i=0;i < treeStructure.length - 1;i++)
		    {
		    }
		    // Unlike cells, a formatted row is added to every sub-table along its path, not only
		    // to the last one reached.
		    for(int i = 0; i < treeStructure.length;i++)
		    {
			//Walk down the tree tables and set the formatted row on each sub-table on the path
			if(dummyTable instanceof ReportTreeTable)
			{
			    ReportTreeTable dummyTreeTable = (ReportTreeTable)dummyTable;
			    if(treeStructure[i] >=0 && treeStructure[i] < dummyTreeTable.countSubTable())
			    {
				dummyTable = ((ReportTreeTable)dummyTable).getSubTable(treeStructure[i]);
				dummyTable.addFormattedRow(formattedRowKey, (FormattedRow)inputSummaryTable.getFormattedRows().get(formattedRowKey));
			    }
			    
			}
		    }
		}
	    }
	}
	return inputSummaryTable;
    }
  
    // Writes the table, then rebuilds it
    public void write(DataOutput dout) throws IOException
    {	
	
	
	reformat();
	super.write(dout);

	// An exception from the rebuild does not propagate, so write only reports IOException from
	// super.write.
	try
	{
	    formatTable();
	}
	catch (Exception e)
	{

	}

    }

    /**
     * Applies the report's top-N limit, recursing through tree tables with level as the break
     * depth. At the first depth whose break column is flagged, the sub-tables are sorted on that
     * column and only the first min(limit, count) indexes are kept. If no break along the path is
     * flagged, each leaf is sorted on its top-N column and the same limit is applied to every
     * column.
     */
    public void topN(ReportTable tempTable, Report report, int level)
    {
	//Go down till we got to column that contains TopN attribute
	if(tempTable instanceof ReportTreeTable)
	{
	    Vector tempVec = ((ReportTreeTable)tempTable).getSubTable();
	    if(report.breakColInfo[level].isTopN())
	    {
		// colIndex is the last column identical to this break's column info, and stays 0 if none
		// matches.
		int colIndex = 0;
		for(int i = 0; i < report.colInfo.length; i++)
		{
		    if(report.colInfo[i] == report.breakColInfo[level])
			colIndex = i;
		}
		// sort the sub-tables by the topN column
		int[] sortIndex = ((ReportTreeTable)tempTable).sort(colIndex, true);

		// E.g. a limit of 3 keeps 3 of 5 sub-table indexes, but keeps both when there are only 2.
		int newSize = report.getTopN()<sortIndex.length?report.getTopN():sortIndex.length ;

		int[] tempArray = new int[newSize];
		for(int i = 0; i < tempArray.length; i++)
		{
		    tempArray[i] = sortIndex[i];
		}
		((ReportTreeTable)tempTable).setTopNTable(tempArray);
	    }
	    else
	    {
		for(int i = 0; i < tempVec.size(); i++)
		{
		    topN((ReportTable)tempVec.elementAt(i),report,level+1);
		}
	    }
	}
	else
	{
	    //found the column report table

	    int intIndex = 0;
	    // The sort column is the last column flagged top-N, or column 0 if none is.
	    for(int i=0; i < report.colInfo.length; i++)
	    {
		if(report.colInfo[i].isTopN())
		    intIndex = i;
	    }

	    ReportColumn colObj = tempTable.getColumn(intIndex);
	    int[] sortIndex;

	    Object[] rowValues = null;
	    // Aggregated leaves use sortActualdata and plain leaves use sort, both in the report's
	    // ascending order setting.
	    if(!report.isAggregationOn())
	    {
		sortIndex = colObj.sort(report.isAscending());
	    }

	    else
		sortIndex = colObj.sortActualdata(report.isAscending());
	    int len = report.getTopN()<sortIndex.length?report.getTopN():sortIndex.length;

	    int[] newArray = new int[len];
	    for(int i = 0; i <newArray.length; i++)
	    {
		newArray[i] =sortIndex[i];

	    }

	    // Every column gets the same kept indexes so the rows stay aligned; aggregated columns
	    // also pass their aggregation type, while the others pass NONE.
	    for(int i=0;i<tempTable.getColumnCount();i++)
	    {
		short agType	= IAggregateConstants.NONE;
		if(report.colInfo[i].isAggregatedColumn())
		    agType = report.colInfo[i].getAggregation();
		colObj = tempTable.getColumn(i);
		//After sorting replicate actual data in the same way
		colObj.setTopNData(newArray, report.colInfo[i].isRowBreak(), agType);
	    }
	}
    }
}
