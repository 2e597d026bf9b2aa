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
 * Renders a summary table in row blocks. Unlike the master/details report, all data headers are
 * opened before any data is read.
 */
public class PDFReportSummary extends PDFReport {

  private FormulaParser parser;
  private Vector footerAggCol;
  private Vector footerResCol;
  private Vector [] preAggCol;
  private Vector [] resultCol;
  private ColDataBuffer colDataBuffer;
  
  /**
   * Constructor for PDFReportSummary
   */
  public PDFReportSummary(Report report) throws IOException, 
    DocumentException, Exception {
    super(report);
  }
    
  /**
   * Method to export a Report to the specified OutputStream in PDF
   * file format, contains one Report within current PDFReportSummary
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
 
    reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics());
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
    
    // The caller's stream is always closed here.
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
    // Footer aggregates must be ready before rows are added, since addRow feeds every value into
    // them.
    footerAggCol = new Vector();
    footerResCol = new Vector();
    Aggregation.getAggrColumn(table.getFooter(),table,footerAggCol,footerResCol);
    writeSummaryTable( (SummaryTable) table);
    writeSection(table.getFooter(),table,footerAggCol,footerResCol);
    footerAggCol = null;
    footerResCol = null;
    if(table.getHeader().isRepeatOnEveryPage())
      removeRepeatSection();
  }

  /**
   * The section count tracks how many group levels are open, and it indexes the per-level
   * aggregation vectors.
   */
  private void writeSummaryTable(SummaryTable table) throws Exception {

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

    String query = TransformQuery.transform(dbInfo.getQuery(),report.colInfo);

    int size = 0;
    DBInfoBasic dbInfoBasic = null;
    dbInfoBasic = new DBInfoBasic(
        dbInfo.getURLString(), dbInfo.getDriverName(),
        dbInfo.getUserID(), dbInfo.getPassword(),
        query );

    colDataBuffer = new ColDataBuffer( dbInfoBasic,blockIndex,blockSize);
    colDataBuffer.start();

    Object lastBreakColVals [] = new Object[sCols];
    Object breakColVals [] = new Object[sCols];
    ReportTable currentTable = createTable(table);     

    boolean datafound = false;
    int count = 0;
    int sectionCount = 0;

    preAggCol = new Vector[table.dataHeader.length];
    resultCol = new Vector[table.dataHeader.length];
    // Every level's header is written up front, before the first block arrives.
    for( int i = 0; i < table.dataHeader.length; i++ ) {
      writeSection(table.dataHeader[i],currentTable);
      if(table.dataHeader[i].isRepeatOnEveryPage()) {
        addRepeatSection(table.dataHeader[i],currentTable);//for that section to repeat on each page
      }
      preAggCol[i] = new Vector();
      resultCol[i] = new Vector();
      Aggregation.getAggrColumn(table.dataFooter[i],currentTable,preAggCol[i],resultCol[i]);
      sectionCount++;
    }

    // This polls until the block at blockIndex is ready. Only a block shorter than blockSize ends
    // the loop, e.g. 50, 50 and 20 rows for 120.
    while(true) {

      // get the next block of records from the buffer;
      // a block smaller than the block size is the last one
      if (colDataBuffer.isDataReady(blockIndex)){
        ColData[] colData =  colDataBuffer.getData(blockIndex);
        colDataBuffer.clearDataBuffer(blockIndex);
        size = colData[0].getSize();
        // blockIndex is the offset of the next row to fetch.
        blockIndex = blockIndex + size;
        count = 0;

        // Only the first row seeds the comparison values; headers are already open.
        if (!datafound && size > 0) {
          // put the necessary column values to be able to compare
          for (int jj = 0; jj < sCols; jj++) {
            lastBreakColVals[jj] = colData[report.breakColInfo[jj].getMapping()].getData(0);
          }
          // add the row and set some of the flags
          addRow(report,colData,currentTable,count);
          datafound = true;
          count = 1;
        }

        for (int k = count ; k < size; k++) {
          boolean diff = false;
          for (int j = 0; j < sCols; j++) {

            // compare each break column with the previous row;
            // unchanged values are blanked out
            int mapping = report.breakColInfo[j].getMapping();
            breakColVals[j] = colData[mapping].getData(k);

             if (!diff) {

              // Nulls match each other; null against a value is a change. Matching break values
              // are blanked so a repeated group value prints once.
              if ( (lastBreakColVals [j] == null && breakColVals[j] == null) ||
                       (!(lastBreakColVals[j] == null || breakColVals[j] == null) &&
                        lastBreakColVals[j].equals(breakColVals[j]))) {
                colData[mapping].setData(k,"");
              }
              else {
                // A change at level j closes levels from the innermost down to j, emitting and
                // then clearing their aggregates. The headers from j inward are then reopened on a
                // fresh table copy.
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
                currentTable = createTable(table);

                // for the remainder of sections
                for( int ij = j; ij < table.dataHeader.length; ij++ ) {
                  writeSection(table.dataHeader[ij],currentTable);
                  if(table.dataHeader[ij].isRepeatOnEveryPage()) {
                    addRepeatSection(table.dataHeader[ij],currentTable);//for that section to repeat on each page
                    sectionCount++;
                  } else {
                    sectionCount++;
                  }
                }
              }
            }
          }
          // remember the break column values of this row
          for (int jj = 0; jj < sCols; jj++) {
            lastBreakColVals[jj] = breakColVals[jj];
          }
          addRow(report,colData,currentTable,k);
        }       

        // A short block is the last one: flush the rows and close all open levels, innermost
        // first.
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
   * This gives the next group empty results, one null per aggregation.
   */
  private Vector resetResultCol(Vector preAggCol){

    Vector resetRes = new Vector();
    for( int ij = 0; ij < preAggCol.size(); ij++) {
      resetRes.addElement(null);
    }

    return resetRes;
  }

  /**
   * This is a copy of the table with copied columns, so each group holds only its own rows.
   */
  private ReportTable createTable( ReportTable table ) {

    ReportTable returnTable = new ReportTable(table);
    parser = null;
    int colCount = table.getColumnCount();
    for(int k=0;k<colCount;k++)
      returnTable.addColumn(new ReportColumn(table.getColumn(k)));

    return returnTable;
  }

  /**
   * Each value goes to both group and table-footer aggregations. Formula columns are then
   * recomputed for the row just added using a parser created once per table.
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
