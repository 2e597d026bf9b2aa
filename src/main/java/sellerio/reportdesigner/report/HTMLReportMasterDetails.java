/*
 * Exports a report built from master-details tables to HTML, streaming rows of a rewritten query
 * in blocks and writing group headers, detail rows and group footers whenever the break-column
 * values change. The public exportHTML sets up file and image names, the usable page height and
 * the writer, then the no-argument exportHTML writes the page and report sections around each
 * table in turn. writeTable wraps writeMasterDetailsTable with the table header and footer, and
 * addRow feeds every row into both the per-level and the table-footer aggregations and evaluates
 * formula columns. The aggregation vectors exist only while their table or group pass runs, and
 * createTable clears the parser so each group table gets its own. In multi-page mode all output is
 * buffered in a StringWriter and written to files at the end.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

/**
 * HTML export that handles Master Details tables.
 */
public class HTMLReportMasterDetails extends HTMLReport implements IAggregateConstants{
    /**
     * Built lazily by addRow on the first formula column of a group table and cleared by
     * createTable, so it always parses against the current group table.
     */
    private FormulaParser parser;
    /**
     * Aggregation inputs and results for the table footer; filled in writeTable before the rows
     * are read and set back to null once the footer is written.
     */
    private Vector footerAggCol;
    private Vector footerResCol;
    /**
     * Per-detail-level aggregation, indexed by level, which matches the index into dataHeader and
     * dataFooter.
     */
    private Vector[] preAggCol;
    private Vector[] resultCol;
 
   /**
    * Delivers query results in blocks keyed by the absolute row offset of each block's first row.
    */
   private ColDataBuffer colDataBuffer;


    /** Creates a new instance of HTMLReportMasterDetails */
    public HTMLReportMasterDetails(Report report) {
        super(report);
    }

    /**
     * A null file name sends output straight to the stream, using TEMPIMG_ as the image prefix,
     * and is refused for multi-page export because page files need a base name. Otherwise the
     * image prefix is the absolute output path with its last extension replaced by an underscore,
     * so /out/rep.html gives /out/rep_.
     */
    public boolean exportHTML(OutputStream os, String fileName1) throws Exception {
        if (fileName1 == null) {
            imageName = "TEMPIMG_";
            if (report.isExportToMultiPages()) {
                throw new Exception("In order to export to multiple pages, you have to specify the file name");
            }
        } else {
            prefix = Report.getPrefixFileName(fileName1);
            originalFileName = Report.getFullName(fileName1, IExportConstants.HTML);
            lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.HTML);
            imageName = new FileInfo(originalFileName).getAbsolutePath();

            int i = imageName.lastIndexOf(".");
            if (i >= 0)
                imageName = imageName.substring(0, i);
            imageName += "_";
        }

        // Usable height is the page height minus both margins and, if the page footer holds data,
        // its height; e.g. 800 - 40 - 40 - 60 = 660.
        pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin() -
                ((!hasNoData(report.getPageFooter()))
                ? report.getPageFooter().getHeightOfElement() : 0);

        // Only export multiple pages when it's multiple pages and the output is a file..
        if (report.isExportToMultiPages() && fileName1 != null) {
            // Buffering lets the finished page be edited and written to the page files after the
            // whole export.
            out = new StringWriter();
        } else {
            out = new PrintWriter(os, true);
        }

        // With this flag false, writeLinks actually writes the navigation links.
        checkTotalPageNumber = false;

        return exportHTML();
    }

    /**
     * Headers are written against the first table and the report footer against the last; after
     * the loop tbl is also the last table, so the page footer uses it too. A report with no tables
     * raises an exception.
     */
    protected boolean exportHTML() throws Exception {
        formatTable();

        Vector tables = report.getReportTables();

        if (tables.size() > 0) {
            ReportTable tbl = (ReportTable)tables.elementAt(0);

            hTable = (ReportTable)tables.elementAt(0);
            fTable = (ReportTable)tables.elementAt(tables.size()-1);
            writeHeadTag();
            writeWaterMark(HTMLReport.evalText);
            writeLinks(true);
            writeSection(report.getPageHeader(), tbl);
            writeSection(report.getReportHeader(), tbl);

            for (int i=0; i< tables.size(); i++) {
                tbl = (ReportTable)tables.elementAt(i);
                                                 
                // Each table starts with fresh repeat sections and its own column-wrap settings,
                // which are restored after it is written.
                initRepeatSection();
                setColumnWrap();
                writeTable(tbl);
                resetColumnWrap();
            }

            writeSection(report.getReportFooter(), fTable);
            writeSection(report.getPageFooter(), tbl);

            writeLinks(false);
            writeWaterMark(HTMLReport.contactText);
            writeTailTag();

            if ((originalFileName != null) && (report.isExportToMultiPages())) {
                // The buffered page is the last page, so the link text of its NEXT link is
                // replaced.
                byte[] content = out.toString().getBytes();

                content = DHTMLReport.replace(content, ">NEXT</a> |","NEXT |");

                // With only one page, the LAST link text is replaced as well.
                if (currentPageNumber <= 1)
                    content = DHTMLReport.replace(content, ">LAST</a>", "LAST");

                try {
                    // With several pages the content goes to the _LAST file and the page-numbered
                    // file becomes a redirect to it; a single page is written as the _FIRST file.
                    if (currentPageNumber > 1) {
                        String redirector = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=" + getRelativeFileName(lastFileName) + "\"></HEAD></HTML>";

                        new WriteDataFile().output(content, lastFileName);
                        new WriteDataFile().output(redirector.getBytes(), HTMLReport.getFileName(prefix, currentPageNumber, IExportConstants.HTML));
                    } else {
                       new WriteDataFile().output(content, Report.getFullName(prefix + "_FIRST", IExportConstants.HTML));
                    }
                } catch (Exception e) {
                    // The writer is closed before the write failure is rethrown.
                    out.close();
                    throw e;
                }

                out.flush();
                out.close();
            } else {
                out.flush();
                out.close();
            }

            return true;
        } else
            throw new Exception("The report does not contain any table. Please check and try again later.");
    }

    /**
     * Empty hook run before any output is written.
     */
    void formatTable() throws Exception {
    }

    protected void writeTable(ReportTable tbl) throws Exception {
        writeSection(tbl.getHeader(), tbl);
        if (tbl.getHeader().isRepeatOnEveryPage())
            addRepeatSection(tbl.getHeader(), tbl);

        // The footer aggregation must exist before the rows are added, because addRow accumulates
        // into it for every row of the table.
        footerAggCol = new Vector();
        footerResCol = new Vector();
        Aggregation.getAggrColumn(tbl.getFooter(), tbl, footerAggCol, footerResCol);

        writeMasterDetailsTable((MasterDetailsTable)tbl);

        writeSection(tbl.getFooter(), tbl, footerAggCol, footerResCol);
        footerAggCol = null;
        footerResCol = null;

        if (tbl.getHeader().isRepeatOnEveryPage())
            removeRepeatSection();
    }

    /**
     * Reads the rewritten query block by block; rows are expected sorted by the break columns, and
     * break column i is treated as detail level i. A key change at column i closes footers from
     * the deepest level back to i and opens headers from i down again. level counts the currently
     * open groups and drives the final footers.
     */
    private void writeMasterDetailsTable(MasterDetailsTable mTable) throws Exception {
        // Do nothing if it's invalid...
        if (mTable == null || mTable.mData == null)
            return;

         Report aReport = mTable.mData.report;
         int len = aReport.breakColInfo.length;
         int colLen = aReport.colInfo.length;
           ReportTable aReportTable = null;
           int level = 0;
           int currentPointer = 0;
           int inputDataBlockSize = Report.getInputDataBlockSize();
           DBInfoBasic dbInfo = aReport.dbInfo;

           Object[] curKeys = null;
           // The report's query is rewritten from its column info and run on the same connection
           // settings, starting at row 0 with the configured block size.
           String masterTableSql = TransformQuery.transformMasterDetails(dbInfo.getQuery(), aReport.colInfo);
           DBInfoBasic new_dbInfo = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), dbInfo.getUserID(), dbInfo.getPassword(), masterTableSql);
           colDataBuffer = new ColDataBuffer(new_dbInfo, 0, inputDataBlockSize);
           colDataBuffer.start();

           // Create an empty table to collect the rows
         aReportTable = createTable(mTable);

         // Init aggregation for each detail level
         preAggCol = new Vector[mTable.dataHeader.length];
         resultCol = new Vector[mTable.dataHeader.length];
         int x = 0;
         for (int i = 0; i < mTable.dataHeader.length; i ++) {
             preAggCol[i] = new Vector();
             resultCol[i] = new Vector();
             Aggregation.getAggrColumn(mTable.dataFooter[i], aReportTable, preAggCol[i], resultCol[i]);
             level ++;
         }

         // objs holds the previous row's break keys and curObjs the current row's; button marks
         // that the first row and the opening headers are done.
         Object[] objs = new Object[len];
         Object[] curObjs = new Object[len];
         boolean button = false;
         int current = 0;
         while (true) {
             // The loop keeps polling until the block starting at currentPointer is ready.
             if (colDataBuffer.isDataReady(currentPointer)) {
                 ColData[] colEachData = colDataBuffer.getData(currentPointer);
                 // The block is released from the buffer once its data has been taken.
                 colDataBuffer.clearDataBuffer(currentPointer);

                 int rowSize = colEachData[0].getSize();
                 // An empty master query opens no group, so no detail footer is written.
                 if (rowSize == 0 && currentPointer == 0) {
                     // Setting level to 0 makes the closing loop write no detail footers.
                     level = 0;
                     break;
                 }
                 // currentPointer moves to the absolute offset of the next block.
                 currentPointer += rowSize;

                 // Pre-condition: results are sorted by the break columns.

                 // First time setting key values...
                 int row = 0;
                 // Only on the first block: take the keys from row 0, add that row and write the
                 // detail headers.
                 if (!button) {
                     for (int i = 0; i < len; i ++) {
                         objs[i] = colEachData[aReport.breakColInfo[i].getMapping()].getData(0);
                     }

                     // Copy first rows...
                     addRow(aReport, colEachData, aReportTable, row);
                     button = true;
                     row = 1;

                     // Write Table Header
                     int i = 0;
                     while (i < mTable.dataHeader.length) {
                         writeSection(mTable.dataHeader[i], aReportTable);
                         if (mTable.dataHeader[i].isRepeatOnEveryPage())
                             addRepeatSection(mTable.dataHeader[i], aReportTable);
                         i ++;
                     }
                 }

                 // Example with three levels and a change at break column 1: footers 2 and 1 are
                 // written as level goes from 3 to 1, then headers 1 and 2 bring it back to 3.
                 // Columns after the first change are not compared or blanked.
                 for (int row1 = row; row1 < rowSize; row1 ++) {
                     boolean isNewPage = false;
                     boolean rowAdded = false;
                     for (int i = 0; i < len; i ++) {
                         int mapping = aReport.breakColInfo[i].getMapping();
                         curObjs[i] = colEachData[mapping].getData(row1);

                         if (!isNewPage) {
                             // Null-aware comparison: two nulls count as equal, and exactly one
                             // null counts as a change.
                             boolean changed = (objs[i] != null || curObjs[i] != null)
                                     && (objs[i] == null || curObjs[i] == null || !objs[i].equals(curObjs[i]));

                             if (changed) {
                                 isNewPage = true;

                                 //... export the current ReportTable contents to the output...
                                 // Write rows first
                                 writeCells(aReportTable);

                                 // write out all the footers
                                 for (int j = mTable.dataFooter.length - 1; j >= i; j--) {
                                     level --;
                                     // Write the footer of the previous one
                                     writeSection(mTable.dataFooter[j], aReportTable, preAggCol[level], resultCol[level]);

                                     if (mTable.dataHeader[j].isRepeatOnEveryPage())
                                         removeRepeatSection();

                                     // Clears the level's results to nulls, one per aggregated
                                     // column, so the next group starts from empty totals.
                                     resultCol[level] = resetResultCol(preAggCol[level]);
                                 }

                                // A fresh table, and with it a fresh parser, holds the rows of the
                                // new group.
                                aReportTable = createTable(mTable);

                                // The row that starts the new group goes into the fresh table
                                // before its headers are written, as on the first block, also on
                                // the block's last row, so the next block is compared with it.
                                addRow(aReport, colEachData, aReportTable, row1);
                                rowAdded = true;
                                for (int j = i; j < mTable.dataHeader.length; j ++) {
                                    writeSection(mTable.dataHeader[j], aReportTable);
                                    if (mTable.dataHeader[j].isRepeatOnEveryPage()) {
                                        addRepeatSection(mTable.dataHeader[j], aReportTable);
                                    }

                                    level ++;
                                }
                             } else {
                                 // Same key as the previous row: blank out the repeated value
                                 colEachData[mapping].setData(row1, "");
                             }
                         }
                     }

                     // The current keys become the reference for the next row, including across
                     // blocks.
                     for (int i = 0; i < len; i ++) {
                          objs[i] = curObjs[i];
                     }

                     // Add data first.
                     if (!rowAdded)
                         addRow(aReport, colEachData, aReportTable, row1);
                 }

                 // While we are in this loop, we may need to flush some data out...
                 out.flush();

                 // A block shorter than the block size means the data is exhausted; e.g. with
                 // blocks of 500 a block of 320 ends the loop. If the row count is an exact
                 // multiple, the following empty block ends it.
                 if (inputDataBlockSize != rowSize)
                     break;
             }
         }

         // Writes the last group's rows and closes every level still open, deepest first.
         writeCells(aReportTable);

         // write out all the footers
         for (int j = level - 1; j >= 0; j--) {
             // Write the footer of the previous one
             writeSection(mTable.dataFooter[j], aReportTable, preAggCol[j], resultCol[j]);
             if (mTable.dataHeader[j].isRepeatOnEveryPage())
                 removeRepeatSection();
         }
         
         preAggCol = null;
         resultCol = null;
     }

    /**
     * Returns a vector of nulls the same size as preAgg.
     */
    private Vector resetResultCol(final Vector preAgg) {
        Vector rtn = new Vector();
        for (int i = 0; i < preAgg.size(); i ++) {
            rtn.addElement(null);
        }
        
        return rtn;
    }

    /**
     * Copies the reference table and each of its columns into a new, empty group table.
     */
    private ReportTable createTable(ReportTable refTable) {
        ReportTable aReportTable = new ReportTable(refTable);
        int totalCols = refTable.getColumnCount();
        parser = null;

        for (int i = 0; i < totalCols; i ++)
            aReportTable.addColumn(new ReportColumn(refTable.getColumn(i)));

         return aReportTable;
     }

    /**
     * For each report column, takes the value from its mapped query column, or evaluates its
     * formula object at the current row count. It feeds that value to both aggregations and
     * appends it. When the column also has formula text, the appended value is then replaced by
     * the parser's result for that row.
     */
    private void addRow(Report report, ColData[] colEachData, ReportTable aReportTable, int row) throws Exception {
        Object data = null;
        int dColumn = -1;
        int dDataType = -1;
        int colTotal = report.colInfo.length;

        // Add a row from this new object...
        for (int i = 0; i < colTotal; i ++) {
            data = null;

            // A mapping of -1 marks a derived (formula) column
            if (report.colInfo[i].getMapping() != -1)
                data = colEachData[report.colInfo[i].getMapping()].getData(row);
            else {
                data = report.colInfo[i].getFormulaObj().getValue(aReportTable, aReportTable.getColumn(i).getDataCount(), 1, 1, 1, 1, report, null, null);
            }

            Aggregation.calculateAggregation(data, i, preAggCol, resultCol);
            Aggregation.calculateAggregation(data, i, footerAggCol, footerResCol);

            aReportTable.getColumn(i).addData(data);

            if (report.colInfo[i].getFormula() != null) {
                dColumn = i;
                dDataType = report.colInfo[i].getDataType();

                // The parser is built on the first formula column met for each group table, and
                // reused afterwards.
                if (parser == null) {
                    parser = new FormulaParser(aReportTable, report);
                }

                int lastRow = aReportTable.getColumn(dColumn).getDataCount() - 1;
                aReportTable.getColumn(dColumn).setData(lastRow, parser.parse(report.colInfo[i].getFormula(), dDataType, lastRow));
            }
        }
    }

    /**
     * Writes nothing unless the report exports to multiple pages. Built-in FIRST/PREV/NEXT/LAST
     * links appear only at the top and only without a links provider; a provider is asked at both
     * top and bottom. PREV points to the previous numbered file from page 3 on, to the original
     * file on page 2, and is plain text on page 1.
     */
    public void writeLinks(boolean top) throws IOException {
        if (report.isExportToMultiPages() && !checkTotalPageNumber) {
            if (report.getHTMLLinksProvider() == null && top) {
                    out.write("\n<CENTER>\n");
                    out.write("<a href=\"" + getRelativeFileName(originalFileName) + "\">FIRST</a> |\n");

                    String link = null;

                    if (currentPageNumber > 2) {
                        link = getRelativeFileName(getFileName(prefix, currentPageNumber - 1, IExportConstants.HTML));
                    } else if (currentPageNumber == 2) {
                        link = getRelativeFileName(originalFileName);
                    }

                    if (link != null)
                        out.write("<a href=\"" + link + "\">PREV</a> |\n");
                    else
                        out.write("PREV |\n");

                    out.write("<a href=\"" + getRelativeFileName(getFileName(prefix, currentPageNumber+1, IExportConstants.HTML)) + "\">NEXT</a> |\n");
                    out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">LAST</a>\n");
                    out.write("<br>Page " + currentPageNumber + "\n");
                    out.write("</CENTER>\n");
            } else if (report.getHTMLLinksProvider() != null) {
                HTMLBlock block = report.getHTMLLinksProvider().getLinksForHTML(currentPageNumber, -1, getRelativeFileName(prefix), true);

                if (block.getText() != null)
                    out.write(block.getText());
            }
        }
    }
}
