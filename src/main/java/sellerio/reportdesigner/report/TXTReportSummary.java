package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
 * This class is used for generating the reports in which summary table exists
 *
 */
public class TXTReportSummary extends TXTReport implements IAggregateConstants
{

    /**
     * formula parser
     */
    private FormulaParser parser;

    /**
     * variables used for Aggregation
     */
    private Vector footerAggCol;

    /**
     * Running results for the table-footer aggregates, filled together with footerAggCol and
     * updated for every row added.
     */
    private Vector footerResCol;

    /**
     * One vector per group level, indexed like table.dataHeader and table.dataFooter; this is set
     * only while writeSummaryTable runs.
     */
    private Vector[] preAggCol;

    /**
     * Running aggregate results per group level, reset to nulls after each footer.
     */
    private Vector[] resultCol;

    /**
     * data buffer used for fetching the data
     */
    private ColDataBuffer colDataBuffer;

    /**
     * Constructor
     *
     * @param report
     *            report
     */
    public TXTReportSummary(Report report)
    {
        super(report);
    }

    /**
     * empty implementation
     */
    void formatTable() throws Exception
    {
    }

    /**
     * writes the summary table together with its header and footer
     *
     * @param table
     *            summary report table
     */
    protected void writeTable(ReportTable table) throws Exception
    {
        writeSection(table.getHeader(), table);
        footerAggCol = new Vector();
        footerResCol = new Vector();
        // Collected before the summary rows so addRow can accumulate table-footer totals; both
        // fields are cleared after the footer.
        Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);
        writeSummaryTable((SummaryTable) table);
        writeSection(table.getFooter(), table, footerAggCol, footerResCol);
        footerAggCol = null;
        footerResCol = null;
        out.println();
    }

    /**
     * fetches the summary data block by block and writes the group headers,
     * rows and group footers
     *
     * @param table
     *            <code>SummaryTable</code>
     */
    private void writeSummaryTable(SummaryTable table) throws Exception
    {
        if (table == null || table.mData == null)
            return;
        Report report = table.mData.report;

        int breakColCount = report.breakColInfo.length;
        int colCount = report.colInfo.length;

        int currentRow = 0;
        int nextStartingIndex = 0;
        int RECORDS_TO_FETCH = Report.getInputDataBlockSize();
        DBInfoBasic dbInfo = report.dbInfo;

        // This uses the summary transform of the report query; the connection settings are copied
        // unchanged.
        String newQuery = TransformQuery.transform(dbInfo.getQuery(), report.colInfo);

        // Create new DBInfo for Details query
        DBInfoBasic dbInfoBasic = null;
        dbInfoBasic = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), dbInfo.getUserID(),
            dbInfo.getPassword(), newQuery);

        // Blocks are RECORDS_TO_FETCH rows long and are read back by their starting row index,
        // beginning at 0.
        colDataBuffer = new ColDataBuffer(dbInfoBasic, nextStartingIndex, RECORDS_TO_FETCH);

        colDataBuffer.start();

        // Creating blank table
        ReportTable newTable = createTable(table);
        int level = 0;
        /*
         * Create a array of vectors to hold the column numbers used for column
         * aggregation in footer
         */
        preAggCol = new Vector[table.dataHeader.length];

        /*
         * Create a array of vectors to hold the results of column aggregation
         */
        resultCol = new Vector[table.dataHeader.length];

        /*
         * Writing headers of the first table and initializing resultCol and
         * preAggCol vectors
         */
        for (int i = 0; i < table.dataHeader.length; i++)
        {
            // Unlike the master-details writer, the first group's headers are written here, before
            // any row is fetched.
            writeSection(table.dataHeader[i], newTable);
            preAggCol[i] = new Vector();
            resultCol[i] = new Vector();

            /*
             * fill columns in preAggCol which are involved in calculation of
             * aggregation
             */
            Aggregation.getAggrColumn(table.dataFooter[i], newTable, preAggCol[i], resultCol[i]);
            level++;

        }
        // end of initializing the aggr columns
        Object breakValue[] = new Object[breakColCount];
        Object breakValue_Old[] = new Object[breakColCount];
        boolean first = false;

        int counter = 0;

        int column = -1;

        while (true)
        {
            // Check for completion of data fetch
            if (colDataBuffer.isDataReady(nextStartingIndex) == false)
            {
                // Polls until the block starting at nextStartingIndex is ready; the only exit from
                // the outer loop is the break below.
                continue;
            }

            ColData[] datas = colDataBuffer.getData(nextStartingIndex);
            // The block is dropped from the buffer while datas keeps its rows.
            colDataBuffer.clearDataBuffer(nextStartingIndex);
            int size = datas[0].getSize();

            nextStartingIndex = size + nextStartingIndex;

            currentRow = 0;

            // True only for the first block: the old break values are seeded from row 0 and row 0
            // is added.
            if (first == false && size > 0)
            {
                for (int i = 0; i < breakColCount; i++)
                    breakValue_Old[i] = datas[report.breakColInfo[i].getMapping()].getData(0);

                addRow(report, datas, newTable, 0);
                first = true;
                currentRow = 1;
            }

            while (currentRow < size)
            {
                boolean found = false;

                for (int i = 0; i < breakColCount; i++)
                {

                    column = report.breakColInfo[i].getMapping();
                    breakValue[i] = datas[column].getData(currentRow);

                    // After a break, the remaining break values are still recorded for the next
                    // comparison.
                    if (found == true)
                        continue;

                    if ((breakValue_Old[i] == null && breakValue[i] == null)
                        || (breakValue_Old[i] != null && breakValue[i] != null && breakValue_Old[i].equals(breakValue[i])))
                    {
                        // A repeated group value is blanked so it prints only once per group.
                        datas[column].setData(currentRow, "");
                        continue;// Continue to the next column
                    }

                    found = true;

                    /*
                     * cell-level aggregation
                     */
                    writeCells(newTable);

                    /*
                     * write the footer
                     */

                    for (int j = table.dataFooter.length - 1; j >= i; j--)
                    {
                        // Closes footers from the innermost level down to level i. For example,
                        // with 2 levels and a break at i = 0, both footers are written and level
                        // drops from 2 to 0.
                        level--;
                        writeSection(table.dataFooter[j], newTable, preAggCol[level], resultCol[level]);
                        /*
                         * for the next set of footer- init of resultCol
                         */
                        resultCol[level] = resetResultCol(preAggCol[level]);
                    }

                    // New Table for current item
                    newTable = createTable(table);

                    // Headers are reopened right away, even when the break falls on a block's last
                    // row.
                    for (int j = i; j < table.dataHeader.length; j++)
                    {
                        writeSection(table.dataHeader[j], newTable);
                        level++;
                    }
                }// end of breakColCount

                currentRow = currentRow + 1;

                // Copy the break values
                for (int i = 0; i < breakColCount; i++)
                    breakValue_Old[i] = breakValue[i];

                // currentRow was advanced above, so this adds the row just compared.
                addRow(report, datas, newTable, currentRow - 1);
            }// end of while

            // A short block ends the loop. An exact multiple of the block size needs a following
            // empty block to stop.
            if (RECORDS_TO_FETCH != size)
            {
                out.println();

                // Write the dangling cells, if any
                writeCells(newTable);

                // Write the footer of current level
                for (int i = level - 1; i >= 0; i--)
                    writeSection(table.dataFooter[i], newTable, preAggCol[i], resultCol[i]);

                break;// While loop
            }
        }// end of while loop

        preAggCol = null;
        resultCol = null;
        // This extra blank line follows the summary body.
        out.println();
    }// END writeSummaryTable()

    /*
     * func resetResultCol() Used in initialization and resetting of resultCol
     * vector Input parameters: The column vector for which we need to use for
     * resullt
     * 
     * Output parameters: The column vector initialized with null elements;
     */
    private Vector resetResultCol(Vector resultVec)
    {
        // The result has one null per aggregated column, so the next group's aggregates start
        // empty.
        Vector vec = new Vector();
        for (int i = 0; i < resultVec.size(); i++)
        {
            vec.addElement(null);
        }

        return vec;
    }

    private ReportTable createTable(ReportTable oldTable)
    {
        ReportTable newTable = new ReportTable(oldTable);
        int ColumnCount = oldTable.getColumnCount();
        for (int i = 0; i < ColumnCount; i++)
            newTable.addColumn(new ReportColumn(oldTable.getColumn(i)));
        return newTable;
    }

    /** Format the specified row in the common data buffer */
    private void addRow(Report r, ColData[] datas, ReportTable newTable, int row) throws Exception
    {
        Object value = null;
        int column = -1;

        for (int i = 0; i < r.colInfo.length; i++)
        {
            value = null;

            // A mapping of -1 means the value comes from the column's formula object, not the
            // fetched data.
            if (r.colInfo[i].getMapping() != -1)
                value = datas[r.colInfo[i].getMapping()].getData(row);
            else
                value = r.colInfo[i].getFormulaObj().getValue(newTable, row, 1, 1, 1, 1, r, null, null);

            // The raw value feeds group and table-footer aggregates before being stored.
            Aggregation.calculateAggregation(value, i, preAggCol, resultCol);
            Aggregation.calculateAggregation(value, i, footerAggCol, footerResCol);
            newTable.getColumn(i).addData(value);

            // check whether formula exists
            String formula = r.colInfo[i].getFormula();
            if (formula != null)
            {
                int dataType = r.colInfo[i].getDataType();
                // The parser is created on first use and reused afterwards.
                if (parser == null)
                    parser = new FormulaParser(newTable, r);
                int newRow = newTable.getColumn(i).getDataCount() - 1;
                Object output = parser.parse(formula, dataType, newRow);
                // The formula result replaces the value just added at the last row of this column.
                newTable.getColumn(i).setData(newRow, output);
            }
        }// End of Loop
    }// END Of addRow()
}// End of TXTReportSummary
