package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import com.lowagie.text.DocumentException;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 * Renders a master/details table in blocks of rows fetched by a ColDataBuffer. Data headers open
 * lazily on the first row, and group footers close whenever a break column changes.
 */
public class PDFReportMasterDetails extends PDFReport {

  private FormulaParser parser;
  private Vector footerAggCol;
  private Vector footerResCol;
  private Vector [] preAggCol;
  private Vector [] resultCol;
  private ColDataBuffer colDataBuffer;

  /**
   * Constructor for PDFReportMasterDetails
   */
  public PDFReportMasterDetails(Report report) throws IOException, 
    DocumentException, Exception {
    super(report);
  }
    
  /**
   * Method to export a Report to the specified OutputStream in PDF
   * file format, contains one Report within current PDFReportMasterDetails
   * object.
   * NOTE: the outputStream is closed by this method.
   * (@see sellerio.reportdesigner.report.PDFReport#exportPDF)
   *
   * @param outputStream-output PDF document
   * @param selectedPages-comma-delimited string, the pages to be printed.
   * @param userPassword-user password required to 'open' document
   * @param ownerPassword-owner password required to use all privileges on document
   * @param priviledges-document priviledges
   */
  public void exportPDF( OutputStream outputStream,
                         String selectedPages,
                         String userPassword,
                         String ownerPassword,
                         int priviledges) throws Exception {

    // The third argument, false, is the difference from the ReportUI built for summary export.
    reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics(), false);
    totalSections = reportUI.getTotalSections();
    reportGraphics = reportUI.getReportGraphics();

    // calculate the pageHeight
    pageHeight = report.getPageHeightToPoints()
      - topMargin - bottomMargin
      - (hasNoData(report.getPageFooter()) ? 0 :
         resizeSection(reportGraphics,
         report.getPageFooter(),
         (ReportTable)report.getReportTables().elementAt(report.getReportTables().size() - 1)).getHeightToPoints());

    checkTotalPageNumber = false;

    exportPDF(outputStream,userPassword,ownerPassword,priviledges);
    
    // The caller's stream is always closed here, so it cannot be written to afterwards.
    outputStream.flush();
    outputStream.close();
  }

  void formatTable() throws Exception {
  }
 
  /**
   * Writes the report table
   *
   * @param table-the report table to write
   */
  protected void writeReportTable(ReportTable table) throws Exception {
    writeSection(table.getHeader(),table);
    if(table.getHeader().isRepeatOnEveryPage())
      addRepeatSection(table.getHeader(),table);//for that section to repeat on each page
    // These must exist before the rows are written, because addRow accumulates every value into
    // them. They are nulled afterwards so the next table starts with fresh footer aggregates.
    footerAggCol = new Vector();
    footerResCol = new Vector();
    Aggregation.getAggrColumn(table.getFooter(),table,footerAggCol,footerResCol);
    writeMasterDetailsTable( (MasterDetailsTable) table);
    writeSection(table.getFooter(),table,footerAggCol,footerResCol);
    footerAggCol = null;
    footerResCol = null;
    if(table.getHeader().isRepeatOnEveryPage())
      removeRepeatSection();
  }

  /**
   * sectionCount counts the open group levels; footers are indexed by it as levels close. This
   * returns without output when there is no table or no data model.
   */
  private void writeMasterDetailsTable(MasterDetailsTable table) throws Exception {

    if (table == null) return;

    if (table.mData == null) return;

    Report report = table.mData.report;
    int sCols = report.breakColInfo.length;
    int nCols = report.colInfo.length;
    int currentIndex = 0;
    int blockIndex = 0;
    int blockSize = 50;

    blockSize = Report.getInputDataBlockSize();

    // get the DBInfo to build the query for the data buffer
    DBInfoBasic dbInfo = report.dbInfo;

    // This uses the master/details transformation, not the plain one used by the summary report.
    String query = TransformQuery.transformMasterDetails(dbInfo.getQuery(),report.colInfo);

    int size = 0;
    DBInfoBasic dbInfoBasic = null;
    dbInfoBasic = new DBInfoBasic(
        dbInfo.getURLString(), dbInfo.getDriverName(),
        dbInfo.getUserID(), dbInfo.getPassword(),
        query );

    // blockIndex is a row offset, not a block number: it advances by each block's row count (0,
    // 50, 100 for blocks of 50).
    colDataBuffer = new ColDataBuffer( dbInfoBasic,blockIndex,blockSize);
    colDataBuffer.start();

    Object lastBreakColVals [] = new Object[sCols];
    Object breakColVals [] = new Object[sCols];
    ReportTable currentTable = createTable(table);     

    boolean datafound = false;
    int count = 0;
    int sectionCount = 0;

    // One pair of aggregation vectors per group level. Only the aggregations are set up here; the
    // headers are written when the first row arrives.
    preAggCol = new Vector[table.dataHeader.length];
    resultCol = new Vector[table.dataHeader.length];
    for( int i = 0; i < table.dataHeader.length; i++ ) {
      preAggCol[i] = new Vector();
      resultCol[i] = new Vector();
      Aggregation.getAggrColumn(table.dataFooter[i],currentTable,preAggCol[i],resultCol[i]);
      sectionCount++;
    }

    // This polls isDataReady until the block at blockIndex is available. The loop exits only after
    // a block shorter than blockSize, e.g. blocks of 50, 50 and 20 for 120 rows.
    while(true) {

      // get the next block of records from the buffer;
      // a block smaller than the block size is the last one
      if (colDataBuffer.isDataReady(blockIndex)){
        ColData[] colData =  colDataBuffer.getData(blockIndex);
        colDataBuffer.clearDataBuffer(blockIndex);
        size = colData[0].getSize();
        blockIndex = blockIndex + size;
        count = 0;

        // This runs only for the very first row of the data. Row 0 seeds the comparison values
        // and opens every header.
        if (!datafound && size > 0) {
          // put the necessary column values to be able to compare
          for (int jj = 0; jj < sCols; jj++) {
            lastBreakColVals[jj] = colData[report.breakColInfo[jj].getMapping()].getData(0);
          }
          // add the row and set some of the flags
          addRow(report,colData,currentTable,count);
          datafound = true;
          count = 1;
          // write the data headers of the first group
          for( int ii = 0; ii < table.dataHeader.length; ii++ ) {
            writeSection(table.dataHeader[ii],currentTable);
            if(table.dataHeader[ii].isRepeatOnEveryPage()) {
              addRepeatSection(table.dataHeader[ii],currentTable);//for that section to repeat on each page
            }
          }
        }

        // Row 0 was already added when count is 1.
        for (int k = count ; k < size; k++) {
          boolean diff = false;
          for (int j = 0; j < sCols; j++) {

            // compare each break column with the previous row;
            // unchanged values are blanked out
            int mapping = report.breakColInfo[j].getMapping();
            breakColVals[j] = colData[mapping].getData(k);

             if (!diff) {

              // Two nulls count as equal; a null against a value counts as a change.
              if ( (lastBreakColVals [j] == null && breakColVals[j] == null) ||
                       (!(lastBreakColVals[j] == null || breakColVals[j] == null) &&
                        lastBreakColVals[j].equals(breakColVals[j]))) {
                colData[mapping].setData(k,"");
              }
              else {
                // A change at level j closes every level from the innermost down to j. Aggregates
                // are emitted before resetResultCol clears them for the next group.
                diff = true;
                writeCells(currentTable);
                for(int ii = table.dataFooter.length - 1; ii >= j; ii--) {
                  sectionCount--;
                  writeSection(table.dataFooter[ii],currentTable,preAggCol[sectionCount],resultCol[sectionCount]);
                  // Check if we have any repeating sections.
                  if(table.dataHeader[ii].isRepeatOnEveryPage()) {
                    removeRepeatSection();
                  }
                  resultCol[sectionCount] = resetResultCol(preAggCol[sectionCount]);
                }
                // Each new group gets its own copy of the table so its rows are written
                // separately.
                currentTable = createTable(table);
                // add the row before the new group's headers, which show its values;
                // the add after the comparison skips it
                addRow(report,colData,currentTable,k);

                // for the remainder of sections, also when the break hit the block's last row, so
                // the next block's first row is compared against this one
                for( int ij = j; ij < table.dataHeader.length; ij++ ) {
                  writeSection(table.dataHeader[ij],currentTable);
                  if(table.dataHeader[ij].isRepeatOnEveryPage()) {
                    addRepeatSection(table.dataHeader[ij],currentTable);//for that section to repeat on each page
                  }
                  sectionCount++;
                }
              }
            }
          }
          // remember the break column values of this row
          for (int jj = 0; jj < sCols; jj++) {
            lastBreakColVals[jj] = breakColVals[jj];
          }
          if (!diff)
            addRow(report,colData,currentTable,k);
        }       

        // A short block is the last one. Flush the remaining rows and close every still-open
        // level, innermost first.
        if (blockSize != size ) {
          writeCells(currentTable);
          // for all open brackets e.g. section footers
          for( int ii = sectionCount-1; ii >= 0; ii-- ) {
            writeSection(table.dataFooter[ii],currentTable,preAggCol[ii],resultCol[ii]);
            // Check if we have any repeating sections.
            if(table.dataHeader[ii].isRepeatOnEveryPage()) {
              removeRepeatSection();
            }
          }
          break;
        }
      }
    }
    preAggCol =null;
    resultCol = null;
  }

  /**
   * This returns a result vector of nulls, the same length as the aggregation list, so the next
   * group's totals start empty.
   */
  private Vector resetResultCol(Vector preAggCol){

    Vector resetRes = new Vector();
    for( int ij = 0; ij < preAggCol.size(); ij++) {
      resetRes.addElement(null);
    }

    return resetRes;
  }

  /**
   * This copies the table and each of its columns so rows added here do not go into the template
   * table.
   */
  private ReportTable createTable( ReportTable table ) {

    ReportTable returnTable = new ReportTable(table);
    // the formula parser is bound to a table, so a new table gets a new parser
    parser = null;
    int colCount = table.getColumnCount();
    for(int k=0;k<colCount;k++)
      returnTable.addColumn(new ReportColumn(table.getColumn(k)));

    return returnTable;
  }

  /**
   * Each value feeds both the current group aggregates and the table footer aggregates. A formula
   * column is then re-evaluated against the row just added. The parser is created again whenever
   * the table changes, and reused otherwise.
   */
  private void addRow(Report report,ColData[] colData,ReportTable table, int k) throws Exception {

    Object nextColVal = null;
    int rowCount = -1;

    for (int i = 0; i < report.colInfo.length; i++) {

      nextColVal = null;

      // take the value from the mapped data column,
      // otherwise evaluate the column's formula object
      if (report.colInfo[i].getMapping() != -1) {
        nextColVal = colData[report.colInfo[i].getMapping()].getData(k);
      } else {
        nextColVal = report.colInfo[i].getFormulaObj().
            getValue(table,k,1,1,1,1,report, null,null);
      }

      Aggregation.calculateAggregation(nextColVal,i,preAggCol,resultCol);
      Aggregation.calculateAggregation(nextColVal,i,footerAggCol,footerResCol);
      table.getColumn(i).addData(nextColVal);

      String formula = report.colInfo[i].getFormula();
      if(formula != null){
        int type = report.colInfo[i].getDataType();
        if(parser == null)
          parser = new FormulaParser(table,report);
        rowCount = table.getColumn(i).getDataCount() -1;
        table.getColumn(i).setData(rowCount,
            parser.parse(formula,type,rowCount));
      }
    }
  }
}
