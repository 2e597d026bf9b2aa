package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
* This class handles the Cross tab report formatting i.e. on any change of any break it
* displays the new slice of data. It extends CSVReport class.
* @see      sellerio.reportdesigner.report.Report
* @see        sellerio.reportdesigner.report.Aggregation
* @see        sellerio.reportdesigner.report.FormulaParser
*/
public class CSVReportCrossTab extends CSVReport implements IAggregateConstants {

    // Parser for parsing formula in report
    private FormulaParser parser;


    // Vector for getting the aggregate column related to footer of report as
    // whole.
    private Vector footerAggCol;

    // Vector for holding aggregated result of footer of report as whole.
    private Vector footerResCol;


    // Vector for getting the aggregate column related to each table of report.
    private Vector preAggCol[];

    // Vector for holding aggregated result of each table of report.
    private Vector resultCol[];

    private ColDataBuffer colDataBuffer;

    private ReportTable stbl = null;

    private int recNo = 0;
    private int numBreakCol = 0;
    private int nRow = 0;

    /**
     * Break values of the previous and the current row, for the first numBreakCol - 1 break
     * columns only. addRow reads and replaces them, so they are kept as fields.
     */
    Object[] oldvalue = null;
    Object[] newvalue = null;
    /**
     * Aggregation code for the row total column; -1 means no aggregated column was found.
     */
    private short aggr = -1;


    public CSVReportCrossTab(Report R) {
        super(R);
    }

    /**
     * Method to initialize the report parameters.
     */
    void formatTable() throws Exception {
    }

    /**
     *      This method writes any one table of report
     */
    protected void writeTable(ReportTable T) throws Exception {


        // writes the table header if exists
        writeSection(T.getHeader(), T);

        // in this vector there is references of such column which has some
        // aggregate operation on footer
        footerAggCol = new Vector();
        footerResCol = new Vector();

        // get aggregate related column of footerAggCol and initializes its footer value accordingly.
        Aggregation.getAggrColumn(T.getFooter(), T, footerAggCol, footerResCol);

        writeCrossTabTable((CrossTabTable) T);

        // writes footer
        writeSection(T.getFooter(), T, footerAggCol, footerResCol);

        // clearing the parameters
        footerAggCol = null;
        footerResCol = null;

        out.println();
    }

    private void writeCrossTabTable(CrossTabTable T) throws Exception {

        // checks nullability of CrossTabTable
        if (T == null || T.mData == null)
            // nothing to report
            return;
 
        Report R = T.mData.report;
        numBreakCol = R.breakColInfo.length;

	    int nColumn=R.colInfo.length;
	    ColInfo[] colInfo = R.colInfo;
        // loop through the columns to find the aggregation of the column break value
	    aggr=-1;
        // If several columns are aggregated, the last one wins, since each match overwrites aggr.
        for (int i = 0; i < nColumn; i++) {

            // take the aggregation of the aggregated column
            if (colInfo[i] != null && colInfo[i].isAggregatedColumn()) {
                aggr = colInfo[i].getAggregation();
            }
        }

        if (aggr == -1) {
            throw new Exception("No Column Break Value Aggregation is given");
		}

        nRow = 0;
        int startRow = 0;
        // Rows arrive in blocks of this size; a block with fewer rows marks the end of the data.
        int dataRetrieveSize = Report.getInputDataBlockSize();
        DBInfoBasic dbInfoBasic = R.dbInfo;
        String sql = TransformQuery.transformCrossTab(dbInfoBasic.getQuery(), R.colInfo);
        TableInfo tableInfo = null;
        DBInfoBasic transformDBInfo = new DBInfoBasic(dbInfoBasic.getURLString(), dbInfoBasic.getDriverName(), dbInfoBasic.getUserID(), dbInfoBasic.getPassword(), sql);

        colDataBuffer = new ColDataBuffer(transformDBInfo, startRow, dataRetrieveSize);
        colDataBuffer.start();

        stbl = createTable(T);

        int tableCounter = 0;
         // Slot m holds the aggregates of group level m. tableCounter counts the open levels, so
         // after a decrement preAggCol[tableCounter] is the level being closed. dataHeader and
         // dataFooter must have equal lengths.
         preAggCol = new Vector[T.dataHeader.length];
         resultCol = new Vector[T.dataHeader.length];
        // write each table of group of (some) record(s) and all tables of groups
        for (int m = 0; m < T.dataHeader.length; m++) {

            // writes group header if exists
            writeSection(T.dataHeader[m], stbl);
            // in this vector there is references of such column which has some
            // aggregate operation on group footer
            preAggCol[m] = new Vector();
            resultCol[m] = new Vector();
            // get aggregate related column of footerAggCol and initializes its footer value accordingly.
            Aggregation.getAggrColumn(T.dataFooter[m], stbl, preAggCol[m], resultCol[m]);

            tableCounter++;
        }

        oldvalue = new Object[numBreakCol - 1];
		    newvalue = new Object[numBreakCol - 1];
            boolean isFirstBlock = false;
            recNo = 0;
        // Polls until the block starting at startRow is ready; exits only after a block shorter
        // than dataRetrieveSize.
        while (true) {
            if (colDataBuffer.isDataReady(startRow)) {
                ColData[] ClmData = colDataBuffer.getData(startRow);
                // ClmData already holds the block, so the buffer can release it before the rows
                // are processed.
                colDataBuffer.clearDataBuffer(startRow);

                // The first column's size is taken as the row count of every column in the block.
                nRow = ClmData[0].getSize();
                startRow = startRow + nRow;
                recNo = 0;
                // Seeding both arrays from row 0 makes the first comparison see no change, so
                // addRow starts the first crosstab row without closing any group.
                if (!isFirstBlock && nRow > 0) {
                    for (int i = 0; i < (numBreakCol - 1); i++) {
                        int pos = R.breakColInfo[i].getMapping();
                        oldvalue[i] = ClmData[pos].getData(0);
						newvalue[i] = ClmData[pos].getData(0);
                    }
                    addRow(R, ClmData, stbl);
                    isFirstBlock = true;
                }
                if (recNo > nRow) {
                    break;
                }
				// Each pass handles one crosstab row; addRow advances recNo past every record that
				// shares the same row break values.
				while(recNo < nRow) {                 

					for (int i = 0; i < (numBreakCol-1); i++) {
                    	int pos = R.breakColInfo[i].getMapping();
                    	newvalue[i] = ClmData[pos].getData(recNo);
                	}

					for (int i = 0; i < (numBreakCol-1); i++) {
                    	int pos = R.breakColInfo[i].getMapping();
						// The break is handled only when compareRowBreakVal finds a break column that changed
						// its value.
						if (!compareRowBreakVal(oldvalue,newvalue)) {							
                            if ((oldvalue[i] == null && newvalue[i] == null) ||
                                    (oldvalue[i] != null && newvalue[i] != null &&
                                            oldvalue[i].equals(newvalue[i]))) {

								// newvalue already holds the real value, so blanking the cell only
								// changes the output, not later comparisons.
								ClmData[pos].setData(recNo, "");
                            } else {
                    	        // This goes to standard output, not to the report stream out.
                    	        System.out.println("recNo, " + recNo + " SWAP!");
						        // Cells of the finished table must be written before its group
						        // footers.
						        writeCells(stbl);
						        // end current tables of group/s
	                            int n = T.dataFooter.length - 1;
                    	        // Footers close from the innermost level outwards down to level i.
                    	        // Example: with two levels and a change at i = 1, only the level 1
                    	        // footer is written and tableCounter goes from 2 to 1, then back
                    	        // to 2 when the header is reopened.
                    	        for (int m = n; m >= i; m--) {
	                                --tableCounter;
	                                    writeSection(T.dataFooter[m], stbl, preAggCol[tableCounter],resultCol[tableCounter]);
	                                    // Cleared so the aggregates of the next group start empty.
	                                    resultCol[tableCounter] = resetResultCol(preAggCol[tableCounter]);
                    	        }

                    	        // A fresh table with the same columns, so the next group starts
                    	        // with no rows.
                    	        stbl = createTable(T);
                    	        // header
                    	        for (int m = i; m < T.dataHeader.length; m++) {
	                                    // writes group header if exists
	                                    writeSection(T.dataHeader[m], stbl);
	                                    tableCounter++;
                    	        }
                    	        break;
                            }
                        }
					}

                    // Copied element by element; addRow replaces newvalue with a new array, and
                    // the two arrays must stay separate.
                    for (int i = 0; i < (numBreakCol - 1); i++) {
                        oldvalue[i] = newvalue[i];
                    }
					
                 	addRow(R, ClmData, stbl);

                }
                if (dataRetrieveSize != nRow) {
                    break;
                }
            }
        }


        // end current group/s
        writeCells(stbl);
        int n = tableCounter - 1;
        for (int m = n; m >= 0; m--) {
            // writes group footer if exists
            writeSection(T.dataFooter[m], stbl, preAggCol[m], resultCol[m]);
        }

        // clearing the parameters
        preAggCol = null;
        resultCol = null;
    }

    // This method is used to add row in each group
    private void addRow(Report R, ColData[] dt, ReportTable T) throws Exception {

        Object obj;
        int w = 1;
	    boolean flg1 = true, c1;
        Vector fieldPosition = new Vector();
        Object[] exBreakColName = null;
        int exBreakColNumber = -1;
        Vector colVal = new Vector();

		int tempW=-1;
        while (true) {

            // Value of the column break value column for this record; null if there is none.
            obj = getCurrentValue(R, dt);
			c1 = compareRowBreakVal(oldvalue, newvalue);

            if (!(c1)) {
                break;
            }
			// The last column holds the row total.
			tempW=T.getColumnCount();
            // getting all columns information
            for (int i = 0; i < R.colInfo.length; i++) {

                ColInfo colInfo = R.colInfo[i];
				
                Object value = dt[colInfo.getMapping()].getData(recNo);

                // run aggregation functions for the value
                if (colInfo.isColumnBreak() || colInfo.isColumnBreakValue()) {

                    if (colInfo.isColumnBreak()) {

                        exBreakColNumber = i;
                        exBreakColName = R.colData[R.colInfo[i].getMapping()].getFieldName(); // returns complete field name

						Aggregation.calculateAggregation(value, i, preAggCol, resultCol);
                    	Aggregation.calculateAggregation(value, i, footerAggCol, footerResCol);

                        // A record's value goes to column i + j, where j is the position of its
                        // column break value among the field names. Example: at i = 2 with field
                        // names Q1, Q2, Q3, a record with Q2 fills column 3, and columns 2 and 4
                        // are later padded with "Null".
                        for (int j = 0; j < exBreakColName.length; j++) {

                            if (value == null ? exBreakColName[j] == null : value.equals(exBreakColName[j])) {
					        	Aggregation.calculateAggregation(obj, i + j, preAggCol, resultCol);
                            	Aggregation.calculateAggregation(obj, i + j, footerAggCol, footerResCol);

                        	    T.getColumn(i + j).addData(obj);
                                colVal.addElement(obj);
                                fieldPosition.addElement(new Integer(j));
                            }
                        }
                    } else if (colInfo.isColumnBreakValue()) {
					   Aggregation.calculateAggregation(obj, tempW-1, preAggCol, resultCol);
                       Aggregation.calculateAggregation(obj, tempW-1, footerAggCol, footerResCol);
                    }
                } else {       
				   	Aggregation.calculateAggregation(value, i, preAggCol, resultCol);
                    Aggregation.calculateAggregation(value, i, footerAggCol, footerResCol);

                    // Plain columns are written only for the first record of the row, but are
                    // aggregated for every record.
                    if (flg1) {
                	    T.getColumn(i).addData(value);
                    }
                }   
                
            }

            if (flg1) {
                flg1 = false;
            }

            recNo++;
 
			if(recNo < nRow){
				// Read only while records remain, so getData never goes past the block.
				newvalue = getCurrentRowBreakVal(R, dt);
            }

			if(!(c1 && recNo < nRow)) { 
				break;
			}
        
		}
        // The row total uses aggr, except that aggregation code 4 is replaced with 1.
        if (aggr != COUNT) {
            T.getColumn(tempW - 1).addData(Aggregation.getComputedValue(aggr, colVal.toArray()));
        } else {
            T.getColumn(tempW - 1).addData(Aggregation.getComputedValue(SUM, colVal.toArray()));
        }
        // Every field column that no record filled gets the string "Null", so each row has one
        // cell per field name.
        for (int i = 0; i < exBreakColName.length; i++) {

            boolean isFound = true;
            for (int j = 0; j < fieldPosition.size(); j++) {
                int k = ((Integer) fieldPosition.elementAt(j)).intValue();

                if (i == k) {
                    isFound = false;
                    break;
                }

            }
            if (isFound) {
                T.getColumn(exBreakColNumber + i).addData("Null");
            }
        }
    }

    /**
     * One null per aggregate entry, so the result vector keeps the length of preAggCol.
     */
    private Vector resetResultCol(Vector preAggCol) {

        Vector resulCol1 = new Vector();
        for (int i = 0; i < preAggCol.size(); i++) {
            resulCol1.addElement(null);
        }
        return resulCol1;
    }

    /**
     * Builds an empty table with a new column built from each column of the given table.
     */
    private ReportTable createTable(ReportTable stbl) {

        ReportTable t = new ReportTable(stbl);
        int nClm = stbl.getColumnCount();

        for (int p = 0; p < nClm; ++p) {
            t.addColumn(new ReportColumn(stbl.getColumn(p)));
        }
        return t;
    }

    /**
     * Row break values of the record at recNo, in colInfo order. The array has numBreakCol - 1
     * slots, so there must be no more row break columns than that.
     */
    private Object[] getCurrentRowBreakVal(Report R, ColData[] ClmData) {

        Object retData[] = new Object[numBreakCol - 1];  
        int indx = 0;
        for (int i = 0; i < R.colInfo.length; i++) {

            ColInfo CI = R.colInfo[i];
            if (CI.isRowBreak()) {

                Object data = ClmData[CI.getMapping()].getData(recNo);

                retData[indx] = data;

                indx++;
            }
        }
        return retData;
    }

    /**
     * Value at recNo of the last column break value column, or null if no column has that role.
     */
    private Object getCurrentValue(Report R, ColData[] ClmData) {

        Object retData = null;

        for (int i = 0; i < R.colInfo.length; i++) {

            ColInfo CI = R.colInfo[i];

            if (CI.isColumnBreakValue()) {
                Object data = ClmData[CI.getMapping()].getData(recNo);
                retData = data;
            }
        }
        return retData;
    }


    /**
     * True only if every row break value is unchanged; with no row break columns it is always
     * true.
     */
    private boolean compareRowBreakVal(Object old[],
            Object nw[]) {

        for (int j = 0; j < numBreakCol - 1; j++) {

            if (nw[j] == null ? old[j] != null : !nw[j].equals(old[j])) {
                return false;
            }
        }
        return true;
    }
}
