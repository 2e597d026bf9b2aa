package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
 * This class handles the MD report formatting.It extends CSVReport.
 * @see      sellerio.reportdesigner.report.Report
 * @see        sellerio.reportdesigner.report.Aggregation
 */
public class CSVReportMasterDetails extends CSVReport implements IAggregateConstants {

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

    /**
     *
     * Constructor : constructs the CSVReportMasterDetails class from the Report class
     */
    public CSVReportMasterDetails(Report R) {
        super(R);
    }

    /**
     * Method to initialize the report parameters.
     */
    void formatTable() throws Exception {
    }

    /** Writes one table of the report with its header and footer.
     *
     * @param T - Instance of the TABLE whose rows,columns are to be rendered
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
        writeMasterDetailsTable((MasterDetailsTable) T);

        // writes footer
        writeSection(T.getFooter(), T, footerAggCol, footerResCol);

        // clearing the parameters
        footerAggCol = null;
        footerResCol = null;

        // works as <br> in HTML
        out.println();
        // Pushes the buffered table text to the stream before returning.
        out.flush();
    }

    /**
     * Method used to render the table rows and columns in a sellerio MD format.
     *
     * @param T - the MasterDetailsTable object
     */
    private void writeMasterDetailsTable(MasterDetailsTable T) throws Exception {
         int nBrkClm;

        // checks nullability of MD table
        if (T == null || T.mData == null) {
            // return instantly, nothing to report
            return;
        }

        Report R = T.mData.report;

        // get number of break columns
        nBrkClm = R.breakColInfo.length;


        int tblRows = R.colInfo.length;
        int startRow = 0;
        int tableCounter = 0;

        int dataRetrieveSize = Report.getInputDataBlockSize();
        DBInfoBasic dbInfoBasic = R.dbInfo;

        String sql = TransformQuery.transformMasterDetails(dbInfoBasic.getQuery(), R.colInfo);
        TableInfo tableInfo = null;

        DBInfoBasic transformDBInfo = new DBInfoBasic(dbInfoBasic.getURLString(), dbInfoBasic.getDriverName(), dbInfoBasic.getUserID(), dbInfoBasic.getPassword(), sql);
        colDataBuffer = new ColDataBuffer(transformDBInfo, startRow, dataRetrieveSize);
        colDataBuffer.start();
        ReportTable stbl = createTable(T);
        parser = null;

        preAggCol = new Vector[T.dataHeader.length];
        resultCol = new Vector[T.dataHeader.length];
        // prepare the aggregate columns of each group
        for (int m = 0; m < T.dataHeader.length; m++) {


            // in this vector there is references of such column which has some
            // aggregate operation on group footer
            preAggCol[m] = new Vector();
            resultCol[m] = new Vector();
            // get aggregate related column of footerAggCol and initializes its footer value accordingly.
            Aggregation.getAggrColumn(T.dataFooter[m], stbl, preAggCol[m],
                    resultCol[m]);
            tableCounter++;
        }

        // Break values of the previous and the current record, one slot per break column.
        Object[] oldvalue = new Object[nBrkClm];
        Object[] newvalue = new Object[nBrkClm];
				
		int nRow=0;
		boolean isFirstBlock=false;
		int recNo=0;
		// Polls until the block starting at startRow is ready; exits only after a block shorter
		// than dataRetrieveSize.
		while(true) {
			    if(colDataBuffer.isDataReady(startRow)) {		
					ColData[] ClmData=colDataBuffer.getData(startRow);
					colDataBuffer.clearDataBuffer(startRow);

					// The first column's size is taken as the row count of every column in the
					// block.
					nRow=ClmData[0].getSize();	
					startRow=startRow+nRow;
					recNo=0;

					// The first record of the data seeds oldvalue and is added without any
					// comparison. Later blocks are compared from their first record on. Group
					// headers are written only after that first row is in stbl.
					if(!isFirstBlock && nRow > 0){
						
						for (int i = 0; i < nBrkClm; i++) {
            			    int nMap = R.breakColInfo[i].getMapping();
            			    oldvalue[i] = ClmData[nMap].getData(0);
            			}
						addRow(R, ClmData, stbl,0);
						isFirstBlock=true;
						recNo++;
						
						for (int m = 0; m < T.dataHeader.length; m++) {

                   			// writes group header if exists
                   			writeSection(T.dataHeader[m], stbl);
               			} 
            		}

					while(recNo<nRow) {
						// Only the first break column that changes closes groups. Break columns
						// before it that kept their value are blanked; later ones are left as they
						// are.
						boolean flg =false;

            			for (int i = 0; i < nBrkClm; i++) {
                			int nMap = R.breakColInfo[i].getMapping();
            			    newvalue[i] = ClmData[nMap].getData(recNo);

                			if (!flg) {

                    			if ((oldvalue[i] == null && newvalue[i] == null) || (oldvalue[i] != null && newvalue[i] != null && oldvalue[i].equals(newvalue[i]))) {
								
								    // newvalue[i] already holds the real value, so the blank
								    // affects only the output, not later comparisons.
								    ClmData[nMap].setData(recNo,"");
                    			} else {
                        			flg = true;
									writeCells(stbl);
                    				// end current tables of group/s
                    				int n = T.dataFooter.length - 1;

                    				// Footers are written from the innermost level out to level i.
                    				// Example: with two levels and a change in break column 1,
                    				// only the level 1 footer is written; tableCounter goes from 2
                    				// to 1, then back to 2 once the header is reopened.
                    				for (int m = n; m >= i; m--) {
                        				--tableCounter;
                    	
										// writes group footer if exists
                        				writeSection(T.dataFooter[m], stbl,
                                    				preAggCol[tableCounter],
                                    				resultCol[tableCounter]);

                                        // Cleared so the aggregates of the next group start empty.
                                        resultCol[tableCounter] = resetResultCol(preAggCol[tableCounter]);
                                
                    				}

									stbl = createTable(T);
									parser = null;

									// The record that starts the new group is added before the
									// headers are written, as in the first block.
         							// add a row
									addRow(R, ClmData, stbl, recNo);
                                    // header
                					for (int m = i; m < T.dataHeader.length; m++) {
                    					// writes group header if exists
                    					writeSection(T.dataHeader[m], stbl);
                    					tableCounter++;
                					}
                    			}
                			}
            			}
            			for (int i = 0; i < nBrkClm; i++) {
            			    oldvalue[i] = newvalue[i];
            			}
						
         				// add a row
         				if (!flg) {
         				    addRow(R, ClmData, stbl, recNo);
         				}
						recNo++;
					}

					// A block shorter than dataRetrieveSize is the last one.
					if(dataRetrieveSize != nRow) {
						break;
					}				
        }
		}
		
        writeCells(stbl);
        // end current group/s
        int n = tableCounter - 1;
        for (int m = n; m >= 0; m--) {
            // writes group footer if exists
            writeSection(T.dataFooter[m], stbl, preAggCol[m], resultCol[m]);
        }

        // clearing the parameters
        out.println();
        preAggCol = null;
        resultCol = null;
    }

    private Vector resetResultCol(Vector preAggCol) {

        Vector resulCol1 = new Vector();
        for (int i = 0; i < preAggCol.size(); i++) {
            resulCol1.addElement(null);
        }
        return resulCol1;
    }

    private ReportTable createTable(ReportTable stbl) {

        ReportTable t = new ReportTable(stbl);
        int nClm = stbl.getColumnCount();

        for (int p = 0; p < nClm; ++p) {
            t.addColumn(new ReportColumn(stbl.getColumn(p)));
        }

        return(t);
    }

    /**
     * Adds the record at recNo to stbl and feeds each value to the group and report footer
     * aggregates. A column with mapping -1 has no data column and takes its value from its formula
     * object.
     */
    private void addRow(Report R, ColData ClmData[], ReportTable stbl,
            int recNo) throws Exception {

        Object obj = null;
        int w = -1;
        for (int i = 0; i < R.colInfo.length; i++) {

            ColInfo cInfo = R.colInfo[i];
            Object value = null;

            if (cInfo.getMapping() != -1) {

                value = ClmData[cInfo.getMapping()].getData(recNo);
            } else {
                value = cInfo.getFormulaObj().getValue(stbl, recNo, 1, 1, 1,
                        1, R, null, null);
            }

            Aggregation.calculateAggregation(value, i, preAggCol, resultCol);
            Aggregation.calculateAggregation(value, i,
                    footerAggCol, footerResCol);
            stbl.getColumn(i).addData(value);

            String formula = R.colInfo[i].getFormula();
            if (formula != null) {
                int dataType = R.colInfo[i].getDataType();
                // The parser is created on first use for each table, bound to that table, and
                // reused for its later rows.
                if (parser == null) {
                    parser = new FormulaParser(stbl, R);
                }
                // Index of the cell just added; the formula result replaces it.
                int i1 = stbl.getColumn(i).getDataCount() - 1;
                stbl.getColumn(i).setData(i1, parser.parse(formula,
                        dataType, i1));
            }
        }
    }
}
