package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
 * This class handles the summary report formatting
 * @see sellerio.reportdesigner.report.Report
 * @see sellerio.reportdesigner.report.Aggregation
 */
public class CSVReportSummary extends CSVReport implements IAggregateConstants {

    // Parser for parsing formula in report
    private FormulaParser parser;
    // Table the parser is currently bound to.
    private ReportTable parserTable;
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
     * Constructs the CSVReportSummary class from report
     */
    public CSVReportSummary(Report R) {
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

        writeSummaryTable((SummaryTable) T);

        // writes footer
        writeSection(T.getFooter(), T, footerAggCol, footerResCol);

        // clearing the parameters
        footerAggCol = null;
        footerResCol = null;

        out.println();
    }

    /**
     *
     * call to write the summary table
     * @param T - SummaryTable object
     */
    private void writeSummaryTable(SummaryTable T) throws Exception {

        // checks nullability of summary table
        if (T == null || T.mData == null) {
            // return instantly, nothing to report
            return;
        }

        Report R = T.mData.report;
        int nBrkClm = R.breakColInfo.length;
        int nColumn = R.colInfo.length;
        int startRow = 0;

        int dataRetrieveSize = Report.getInputDataBlockSize();
        DBInfoBasic dbInfoBasic = R.dbInfo;

        String sql = TransformQuery.transform(dbInfoBasic.getQuery(), R.colInfo);
        TableInfo tableInfo = null;

        DBInfoBasic transformDBInfo = new DBInfoBasic(dbInfoBasic.getURLString(), dbInfoBasic.getDriverName(), dbInfoBasic.getUserID(), dbInfoBasic.getPassword(), sql);
        colDataBuffer = new ColDataBuffer(transformDBInfo, startRow,
                dataRetrieveSize);

        colDataBuffer.start();
        ReportTable stbl = createTable(T);
        int tableCounter = 0;

        // Slot m holds the aggregates of group level m. tableCounter counts the open levels, so
        // after a decrement preAggCol[tableCounter] is the level being closed.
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
            Aggregation.getAggrColumn(T.dataFooter[m], stbl, preAggCol[m],
                    resultCol[m]);
            tableCounter++;
        }

        Object[] oldvalue = new Object[nBrkClm];
        Object[] newvalue = new Object[nBrkClm];
        int nRow = 0;
        boolean isFirstBlock = false;
        int recNo = 0;
        // Polls until the block starting at startRow is ready; exits only after a block shorter
        // than dataRetrieveSize.
        while (true) {
            if (colDataBuffer.isDataReady(startRow)) {
                ColData[] ClmData = colDataBuffer.getData(startRow);
                colDataBuffer.clearDataBuffer(startRow);

                // The first column's size is taken as the row count of every column in the block.
                nRow = ClmData[0].getSize();
                startRow = startRow + nRow;
                recNo = 0;

                // The first record seeds oldvalue and is added without comparison, so it never
                // closes a group.
                if (!isFirstBlock && nRow > 0) {

                    for (int i = 0; i < nBrkClm; i++) {
                        int nMap = R.breakColInfo[i].getMapping();
                        oldvalue[i] = ClmData[nMap].getData(0);
                    }
                    addRow(R, ClmData, stbl, 0);
                    isFirstBlock = true;
                    recNo++;
                }

                while (recNo < nRow) {
                    boolean flg = false;
                    // All break values are read before any comparison, so oldvalue receives the
                    // whole row even when the scan below stops early.
                    for (int i = 0; i < nBrkClm; i++) {
                        int nMap = R.breakColInfo[i].getMapping();


                        newvalue[i] = ClmData[nMap].getData(recNo);



                    }


                    // Break columns before the first changed one are blanked so repeated values
                    // print once; the scan stops at the first change.
                    for (int i = 0; i < nBrkClm; i++) {
                        int nMap = R.breakColInfo[i].getMapping();



                        if (!flg) {






                            if ((oldvalue[i] == null && newvalue[i] == null) ||
                                    (oldvalue[i] != null && newvalue[i] != null && oldvalue[i].equals(newvalue[i]))) {


                                // newvalue[i] already holds the real value, so the blank affects
                                // only the output.
                                ClmData[nMap].setData(recNo, "");
                            } else {
                                flg = true;
                            }




                        }

                        if (flg) {
                            writeCells(stbl);
                            // end current tables of group/s
                            int n = T.dataFooter.length - 1;

                            // Footers are written from the innermost level out to level i.
                            // Example: with two levels and a change at i = 0, both footers are
                            // written and tableCounter drops from 2 to 0, then returns to 2 as
                            // both headers are reopened.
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
                            // header
                            for (int m = i; m < T.dataHeader.length; m++) {
                                // writes group header if exists
                                writeSection(T.dataHeader[m], stbl);
                                tableCounter++;
                            }
                            // Levels from i inwards are already closed and reopened, so the
                            // remaining break columns need no check.
                            break;
                        }
                    }

                    for (int i = 0; i < nBrkClm; i++) {
                        oldvalue[i] = newvalue[i];
                    }
                    // add a row

                    addRow(R, ClmData, stbl, recNo);
                    recNo++;
                }

                // A block shorter than dataRetrieveSize is the last one.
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
        out.println();
        preAggCol = null;
        resultCol = null;
    }

    /*
     * Creates a result vector holding one null entry for each entry of the
     * given aggregate column vector.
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

        return(t);
    }

    /**
     * Adds the record at recNo to stbl and feeds each value to the group and report footer
     * aggregates. A column with mapping -1 takes its value from its formula object.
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
                // The parser is bound to the table passed on that call, and recreated when rows
                // go to a new table.
                if (parser == null || parserTable != stbl) {
                    parser = new FormulaParser(stbl, R);
                    parserTable = stbl;
                }
                // Index of the cell just added; the formula result replaces it.
                int i1 = stbl.getColumn(i).getDataCount() - 1;
                stbl.getColumn(i).setData(i1, parser.parse(formula,
                        dataType, i1));
            }
        }
    }
}
