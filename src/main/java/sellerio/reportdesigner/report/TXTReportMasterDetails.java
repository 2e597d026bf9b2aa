package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.IAggregateConstants;

/**
 * This class is used for generating the reports in which MasterDetails table
 * exists
 *
 */
public class TXTReportMasterDetails extends TXTReport implements IAggregateConstants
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
     * Running results for the table-footer aggregates, filled by getAggrColumn alongside
     * footerAggCol and updated by addRow for every row.
     */
    private Vector footerResCol;

    /**
     * One vector per group level, indexed like table.dataHeader and table.dataFooter, holding the
     * columns that level's footer aggregates. These are set only while writeMasterDetailsTable
     * runs.
     */
    private Vector[] preAggCol;

    /**
     * Running aggregate results per group level; each entry is replaced with nulls after its
     * footer is written.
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
    public TXTReportMasterDetails(Report report)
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
     * writes the master details table together with its header and footer
     *
     * @param table
     *            Master details report table
     */
    protected void writeTable(ReportTable table) throws Exception
    {
        writeSection(table.getHeader(), table);
        footerAggCol = new Vector();
        footerResCol = new Vector();
        // Collected before the details are written so addRow can add every row to the table-footer
        // totals; both fields are cleared again once the footer is out.
        Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);
        writeMasterDetailsTable((MasterDetailsTable) table);
        writeSection(table.getFooter(), table, footerAggCol, footerResCol);
        footerAggCol = null;
        footerResCol = null;
        out.println();
        out.flush();
    }

    /**
     * fetches the details data block by block and writes the group headers,
     * rows and group footers
     *
     * @param table
     *            <code>MasterDetailsTable</code>
     */
    private void writeMasterDetailsTable(MasterDetailsTable table) throws Exception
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

        // The details query replaces the report query; the connection settings are copied
        // unchanged into the new DBInfoBasic below.
        String newQuery = TransformQuery.transformMasterDetails(dbInfo.getQuery(), report.colInfo);

        // Create new DBInfo for Details query
        DBInfoBasic dbInfoBasic = null;
        dbInfoBasic = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), dbInfo.getUserID(),
            dbInfo.getPassword(), newQuery);

        // Blocks are RECORDS_TO_FETCH rows long and are read back by the row index they start at,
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
         * Initializing resultCol and preAggCol vectors
         */
        for (int i = 0; i < table.dataHeader.length; i++)
        {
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

        // The only exit is the break after a short final block.
        while (true)
        {
            // Check for completion of data fetch
            if (colDataBuffer.isDataReady(nextStartingIndex) == false)
            {
                // Polls again until the block starting at nextStartingIndex is ready.
                continue;
            }

            ColData[] datas = colDataBuffer.getData(nextStartingIndex);
            // The block is dropped from the buffer, but datas still holds its rows for this pass.
            colDataBuffer.clearDataBuffer(nextStartingIndex);
            // The row count is taken from the first column, so every column is read with the same
            // length.
            int size = datas[0].getSize();

            // For example, with blocks of 100 rows the second block is requested at index 100.
            nextStartingIndex = size + nextStartingIndex;

            currentRow = 0;

            // True only at the start: the old break values are
            // seeded from row 0, row 0 is added and all group headers are written.
            if (first == false && size > 0)
            {
                for (int i = 0; i < breakColCount; i++)
                    breakValue_Old[i] = datas[report.breakColInfo[i].getMapping()].getData(0);

                addRow(report, datas, newTable, 0);
                first = true;
                currentRow = 1;

                // Write the header
                for (int i = 0; i < table.dataHeader.length; i++)
                    writeSection(table.dataHeader[i], newTable);
            }

            while (currentRow < size)
            {
                boolean found = false;

                for (int i = 0; i < breakColCount; i++)
                {

                    column = report.breakColInfo[i].getMapping();
                    breakValue[i] = datas[column].getData(currentRow);

                    // Once a break is found, the remaining break values are still recorded so the
                    // next comparison uses current values.
                    if (found == true)
                        continue;

                    // Two nulls, or two equal non-null values, mean the group continues at this
                    // level.
                    if ((breakValue_Old[i] == null && breakValue[i] == null)
                        || (breakValue_Old[i] != null && breakValue[i] != null && breakValue_Old[i].equals(breakValue[i])))
                    {
                        // A repeated group value is blanked so it prints only on the group's first
                        // row.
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
                        // Footers close from the innermost level down to the level that broke.
                        // With 3 levels and a break at i = 1, footers 2 and 1 are written and
                        // level drops from 3 to 1; the headers below bring it back to 3.
                        level--;
                        writeSection(table.dataFooter[j], newTable, preAggCol[level], resultCol[level]);
                        /*
                         * for the next set of footer- init of resultCol
                         */
                        resultCol[level] = resetResultCol(preAggCol[level]);
                    }

                    // New Table for current item
                    newTable = createTable(table);

                    // The break row is added to the new table before its headers, so the add
                    // after this loop skips it; this holds on the block's last row as well.
                    addRow(report, datas, newTable, currentRow);

                    // write the header
                    for (int j = i; j < table.dataHeader.length; j++)
                    {
                        writeSection(table.dataHeader[j], newTable);
                        level++;
                    }

                }// end of breakColCount

                // currentRow is advanced before the add, so the row added below is the one at
                // currentRow - 1.
                currentRow = currentRow + 1;

                // Copy the break values
                for (int i = 0; i < breakColCount; i++)
                    breakValue_Old[i] = breakValue[i];

                if (found == false)
                    addRow(report, datas, newTable, currentRow - 1);
            }// end of while

            // A block shorter than RECORDS_TO_FETCH is taken as the last one. When the row count
            // is an exact multiple of the block size, only a following empty block ends the loop.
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

        // The per-level vectors live only for this table.
        preAggCol = null;
        resultCol = null;
    }// END writeMasterDetailsTable()

    /*
     * func resetResultCol() Used in initialization and resetting of resultCol
     * vector Input parameters: The column vector for which we need to use for
     * resullt
     * 
     * Output parameters: The column vector initialized with null elements;
     */
    private Vector resetResultCol(Vector resultVec)
    {
        // The result has one null per aggregated column. For example, 3 columns give [null, null,
        // null], so the next group's aggregates start empty.
        Vector vec = new Vector();
        for (int i = 0; i < resultVec.size(); i++)
        {
            vec.addElement(null);
        }

        return vec;
    }

    private ReportTable createTable(ReportTable oldTable)
    {
        // A new table and column set are built from the template for each group.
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

            // A mapping of -1 marks a column computed by its formula object instead of read from
            // the fetched data.
            if (r.colInfo[i].getMapping() != -1)
                value = datas[r.colInfo[i].getMapping()].getData(row);
            else
                value = r.colInfo[i].getFormulaObj().getValue(newTable, row, 1, 1, 1, 1, r, null, null);

            // The raw value feeds both the group aggregates and the table-footer aggregates before
            // it is stored.
            Aggregation.calculateAggregation(value, i, preAggCol, resultCol);
            Aggregation.calculateAggregation(value, i, footerAggCol, footerResCol);
            newTable.getColumn(i).addData(value);

            // check whether formula exists
            String formula = r.colInfo[i].getFormula();
            if (formula != null)
            {
                int dataType = r.colInfo[i].getDataType();
                // The parser is created once, on first use, and reused for all later rows and
                // tables.
                if (parser == null)
                    parser = new FormulaParser(newTable, r);
                // This is the index of the value just added for this column.
                int newRow = newTable.getColumn(i).getDataCount() - 1;
                Object output = parser.parse(formula, dataType, newRow);
                // The parsed formula result replaces the value stored for this row.
                newTable.getColumn(i).setData(newRow, output);
            }
        }// End of Loop
    }// END Of addRow()
}// End of TXTReportMasterDetails
