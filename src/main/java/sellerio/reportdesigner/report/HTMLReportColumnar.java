/*
 * Exports a report as columnar HTML, streaming table rows in data blocks that a background column
 * buffer delivers. The public exportHTML sets up file and image names, the usable page height and
 * the writer. The no-argument exportHTML then writes the head, watermark, navigation links, page
 * and report headers, every table, the footers and the tail. writeTable wraps writeCells with the
 * table header and with footer aggregation. writeCells loads blocks through formatTable(table,
 * index, blockSize) and emits HTML rows while advancing elementYPos and bottomYOfSection.
 * Multi-page output is buffered so that NEXT/LAST links can be rewritten before the text is saved
 * to the _LAST or _FIRST file.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.BarcodeFormat;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IExportConstants;

public class HTMLReportColumnar extends HTMLReport
{
   private FormulaParser parser;
   /**
    * Aggregation columns of the current table's footer; filled in writeTable, fed each written
    * column value in writeCells, and null outside writeTable.
    */
   private Vector footerAggCol;
   /**
    * Aggregation results paired with footerAggCol, passed to the footer section after the rows are
    * written.
    */
   private Vector footerResCol;
   /**
    * Created on the first writeCells call and kept afterwards, so later calls continue reading
    * from the buffer already started instead of restarting at offset 0.
    */
   private ColDataBuffer colDataBuffer = null;
   /**
    * Offset of the loaded block within the whole data set, advanced by the rows consumed each time
    * a new block is requested; with 100-row blocks it goes 0, 100, 200.
    */
   private int absoluteIndex = 0;
   
   
   
   public HTMLReportColumnar(Report report) {
      super(report);
   }

   
   /**
    * A null fileName gets a fixed image prefix and is rejected for multi-page export, because page
    * files and links need a base name. Otherwise the image prefix is the absolute file name with
    * its extension cut off plus an underscore, so a name ending in report.html gives a prefix
    * ending in report_.
    */
   public boolean exportHTML(OutputStream os, String fileName) throws Exception {      
      if (fileName == null) {
         imageName = "TEMPIMG_";
         if (report.isExportToMultiPages()) {
            throw new Exception("In order to export to multiple pages, you have to specify the file name");
         }         
      } else {
         prefix = Report.getPrefixFileName(fileName);
         originalFileName = Report.getFullName(fileName, IExportConstants.HTML);
         lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.HTML);
         imageName = new FileInfo(originalFileName).getAbsolutePath();
         int ind = imageName.lastIndexOf(".");
         if (ind >= 0) {
            imageName = imageName.substring(0, ind);
         }
         imageName += "_";            
      }  
      // Usable height is page height minus both margins minus the page footer when it has data,
      // e.g. 1100 - 50 - 50 - 40 = 960.
      pageHeight = report.getPHeight() - report.getTMargin() - report.getBMargin() - 
                   (hasNoData(report.getPageFooter()) ? 0 : report.getPageFooter().getHeightOfElement());
      // Multi-page output goes to a StringWriter so the text can be post-processed; otherwise it
      // goes straight to the stream with auto-flush.
      if (report.isExportToMultiPages() && fileName != null) {
         out = new StringWriter();
      } else {
         out = new PrintWriter(os, true);
      }
      // Many writes below are guarded by checkTotalPageNumber, so clearing it makes this pass
      // produce real output.
      checkTotalPageNumber = false;
      return exportHTML();
   }
    
   
   /**
    * At least one table is required. The first table is the context for page and report headers,
    * and the last one is the context for the report footer and, after the loop, the page footer.
    */
   protected boolean exportHTML() throws Exception {
      ReportTable table = null;  
      formatTable();
      Vector tables = report.getReportTables();
      if (tables.size() > 0) {
         table = (ReportTable)tables.elementAt(0);
         hTable = (ReportTable)tables.elementAt(0);
         fTable = (ReportTable)tables.elementAt(tables.size() - 1);
         writeHeadTag();
         writeWaterMark(evalText);
         writeLinks(true);
         writeSection(report.getPageHeader(), table);
         writeSection(report.getReportHeader(), table);
         for (int i = 0; i < tables.size(); i++) {
            table = (ReportTable)tables.elementAt(i);
            // Each table starts with fresh repeating sections, and its writeTable call is
            // bracketed by setColumnWrap and resetColumnWrap.
            initRepeatSection();
            setColumnWrap();
            writeTable(table);
            resetColumnWrap();
         }
         writeSection(report.getReportFooter(), fTable);
         writeSection(report.getPageFooter(), table);
         writeLinks(false);
         writeWaterMark(contactText);
         writeTailTag();
         if (originalFileName == null || !report.isExportToMultiPages()) {
            out.flush();
            out.close();
         } else {
            // we need  to post-process the HTML for linking pages.
            byte[] b = out.toString().getBytes();            
            // The buffered text holds the final page, so its NEXT link text is made plain; with
            // only one page the LAST link is made plain as well.
            b = DHTMLReport.replace(b, ">NEXT</a> |", "NEXT |");
            if (currentPageNumber <= 1) {
               b = DHTMLReport.replace(b, ">LAST</a>", "LAST");
            }
            try {
               // With several pages the buffer becomes the _LAST file, and the numbered file that
               // the previous page's NEXT link targets gets a meta refresh to it. A single page is
               // saved as the _FIRST file.
               if (currentPageNumber > 1) {
                  String htmlLastFile = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=" + getRelativeFileName(lastFileName) + "\"></HEAD></HTML>";
                  new WriteDataFile().output(b, lastFileName);
                  new WriteDataFile().output(htmlLastFile.getBytes(), getFileName(prefix, currentPageNumber, IExportConstants.HTML));
               } else {
                  new WriteDataFile().output(b, Report.getFullName(prefix + "_FIRST", IExportConstants.HTML));
               }
            } catch (Exception e) {
               // The writer is closed before the write failure is rethrown.
               out.close();
               throw e;
            } 
            out.flush();
            out.close();
         } 
      } else {
         throw new Exception("The report does not contain any table. Please check and try again later.");
      }       
      return true;
   }   
   
 
   /**
    * The no-argument form does nothing here; column data is loaded per block by the three-argument
    * formatTable.
    */
   void formatTable() throws Exception {
      return;
   }
   
   
   /**
    * The header is written first and, when flagged to repeat, registered as a repeating section
    * that is removed once the table is done.
    */
   protected void writeTable(ReportTable table) throws Exception {
      // write table header
      writeSection(table.getHeader(), table);
      if (table.getHeader().isRepeatOnEveryPage()) {
         addRepeatSection(table.getHeader(), table);
      }
      // Fresh aggregation vectors are needed before writeCells, because each written column value
      // is accumulated into them for the footer.
      footerAggCol = new Vector();
      footerResCol = new Vector();
      Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);
      writeCells(table);
      writeSection(table.getFooter(), table, footerAggCol, footerResCol);
      footerAggCol = null;
      footerResCol = null;
      if (table.getHeader().isRepeatOnEveryPage()) {
         removeRepeatSection();
      }
   }
   
   /**
    * Loads the block starting at index into the table's columns. It loops until the buffer reports
    * the block ready, takes it and clears its slot.
    */
   void formatTable(ReportTable table, int index, int blockSize) throws Exception{
      // wait until the data block is loaded
      while (!colDataBuffer.isDataReady(index)) {
      }
      ColData[] colData = colDataBuffer.getData(index);
      colDataBuffer.clearDataBuffer(index);
      // A mapping of 0 or more selects the ColData entry feeding column i; a negative mapping
      // leaves that column untouched.
      for(int i = 0; i < report.colInfo.length; i++) {
         int mapping = report.colInfo[i].getMapping();
         if (mapping >= 0) {
            table.getColumn(i).setData(colData[mapping].getData());
         }
      }
      // parse the formulas
      FormulaParser parser = null;
      // Formula columns are filled after the mapped data, so each formula sees the new block. One
      // parser is created on the first formula and reused, and every row j of the block is
      // evaluated.
      for (int i = 0; i < report.colInfo.length; i++) {
         String formula = report.colInfo[i].getFormula();
         if (formula != null) {
            int dataType = report.colInfo[i].getDataType();
            if (parser == null) {
               parser = new FormulaParser(table, report);
            }            
            Object[] val = new Object[table.getRowCount()];
            for (int j = 0; j < val.length; j++) {
               val[j] = parser.parse(formula, dataType, j);                  
            }
            table.getColumn(i).setData(val);
         }
      }  
        
   }
   
   
   /**
    * Counts whole rows that fit below elementYPos, e.g. floor((960 - 600) / 20) = 18.
    */
   protected int getDrawableRows(ReportTable table) {
      int rowCount = (int)Math.floor((double)(pageHeight - elementYPos) / table.getHeightOfElement());
      if (rowCount > 0) {
         // A table printed on a new page gets one row per call when any row fits.
         if (table.isPrintOnNewPage()) {
            rowCount = 1;
         }
      }
      // -1 means no limit, which writeCells treats as unlimited through maxRows < 0.
      if (!report.isExportToMultiPages() && !checkVisibility) {
         rowCount = -1;
      }
      return rowCount;
   }
   
   
   /**
    * Writes data rows from rowCounter until maxRows rows are written (a negative value means no
    * limit) or the data ends. It returns the row index to resume from within the current block, or
    * -1 once a block smaller than blockSize has been fully written. A full block is taken to mean
    * more data may follow.
    */
   protected int writeCells(ReportTable table, Vector rows, int maxRows, int rowCounter) throws Exception {
      if (!table.isVisible()) {
         return 0;
      }
      Hashtable formattedRows = table.getFormattedRows();
      Vector formattedRow = null;
      int rowSpan = 0;
      int blockSize = Report.getInputDataBlockSize();  
      int rowsWritten = 0;
      // write a row
      if (colDataBuffer == null) {
         // The buffer starts at offset 0, and the first block is loaded before any row is written.
         colDataBuffer = new ColDataBuffer(report.dbInfo, 0, blockSize);
         colDataBuffer.start();
         formatTable(table, 0, blockSize);         
      }
      do {
         // When the block is used up, absoluteIndex moves past the consumed rows, the next block
         // is loaded and reading restarts at row 0.
         if (rowCounter >= table.getRowCount() ) {
            absoluteIndex += rowCounter;
            formatTable(table, absoluteIndex, blockSize);
            rowCounter = 0;
         }
         System.out.println(table.getRowCount() + " " + maxRows + " " + blockSize);
         // Counts the HTML rows emitted in this pass, so writeEmptyRows can insert filler rows up
         // to each cell's row index.
         int displayRow = 0;
         while (rowCounter < table.getRowCount() &&
            (rowsWritten < maxRows || maxRows < 0) ) {
            calculateDualColor(table, rowCounter);
            // A data row may span several layout rows, and each becomes one HTML TR.
            for (int k = 0; k < rows.size(); k++) {
               ReportElement[] cells = (ReportElement[])rows.elementAt(k);
               if (!checkTotalPageNumber) {
                  out.write("\n" + openTableRow() + "\n");
               }
               // HTML column where the previous cell ended, used to pad gaps with empty columns.
               int _lcol = 0;
               // first pass, write the controls
               for (int i = 0; i < cells.length; i++) {
                  if (skipCell(cells[i])) {
                     continue;
                  }
                  int newColIndex = 0, rowIndex = 0;
                  newColIndex =  getHTMLColumnIndex(cells[i].getXPos());
                  int colIndex = getHTMLColumnIndex(cells[i].getXPos() +  cells[i].getWidthOfElement());
                  rowIndex = getHTMLRowIndex(cells[i].getYPos());
                  rowSpan = getHTMLRowSpan(cells[i].getYPos(), cells[i].getHeightOfElement());    
                  // One-time elements get a row span measured against the whole table on the first
                  // data row, and that span is stored in rowSpans for every column they cover.
                  if (rowCounter == 0 && isOneTimeEltOnly(cells[i])) {
                     rowSpan = getHTMLRowSpan(cells[i].getYPos(), cells[i].getHeightOfElement(), true, table);
                  }  
                  for (int index = newColIndex; index < colIndex; index++) {
                     if (rowCounter == 0 && isOneTimeEltOnly(cells[i])) {
                        rowSpans[index] = rowSpan;
                    }
                  }
                  displayRow = writeEmptyRows(rowIndex, displayRow);
                  int currentCol = writeEmptyCols(newColIndex, _lcol);
                  // Span comes from the xPositions entries at the end and start columns, e.g. 9 -
                  // 4 = 5.
                  int colSpan = xPositions[colIndex] - xPositions[newColIndex];
                  // After the first data row, an element drawn only once already spans downward,
                  // so only the column position is advanced.
                  if (rowCounter != 0 && isOneTimeEltOnly(cells[i])) {
                     // do nothing just move the column;
                     writeEmptyCols(colIndex, currentCol);    
                  } else if (rowCounter == 0 && cells[i] instanceof ReportImage &&
                     !(cells[i] instanceof ReportLine) && !(cells[i] instanceof ReportGrid)) {
                        ReportImage img = (ReportImage)cells[i];
                        if (pageHeight - elementYPos >= img.getHeightOfElement()) {
                           if (!checkTotalPageNumber && !checkFitGroupOnPage) {
                              out.write(openTableData(img, 0.0, colSpan, rowSpan));
                              out.write(writeTableDataElement(img, table, null, 0));
                              out.write("</TD>\n");
                           }
                           if (this.bottomYOfSection < img.getYPos() + img.getHeightOfElement()) {
                              this.bottomYOfSection = elementYPos
                                 + img.getYPos() + img.getHeightOfElement();
                           }
                        }                        
                  } else if (rowCounter == 0 && 
                             ((cells[i] instanceof SubReportObject) || (cells[i] instanceof ReportRTFObject))){
                     ReportElement mytable = cells[i];
                     // Subreports and RTF objects are drawn on single-file output or when they
                     // fit. Resizable ones are written even during measuring passes, so a finished
                     // one that grew can push bottomYOfSection to its end position.
                     if (!report.isExportToMultiPages() ||  (pageHeight - elementYPos >= mytable.getHeightOfElement()) ) {
                        HTMLSubReport htsr = null;                     
                        if (!checkTotalPageNumber && !checkFitGroupOnPage || mytable.isResizeToFitContent()) {
                           out.write(openTableData(cells[i], 0.0, colSpan, rowSpan));
                           if (mytable instanceof SubReportObject) {
                              htsr = writeSubReport(((SubReportObject)mytable), table);
                           } else if (mytable instanceof ReportRTFObject) {
                              htsr = writeRTFObject(((ReportRTFObject)mytable), table);
                           }
                           out.write("</TD>\n");
                           if (htsr != null && htsr.isFinished()) {
                              if (htsr.elementYPos > bottomYOfSection && mytable.isResizeToFitContent()) {
                                 bottomYOfSection = htsr.elementYPos;
                              }
                              htsr = null;
                           }
                        }
                        if (this.bottomYOfSection < mytable.getYPos() + mytable.getHeightOfElement()) {
                           this.bottomYOfSection = elementYPos
                              + mytable.getYPos() + mytable.getHeightOfElement();
                        }
                     }
                  } else if (rowCounter == 0 && cells[i] instanceof ReportSection) {
                     ReportSection section = (ReportSection) cells[i];
                     if (!checkTotalPageNumber && !checkFitGroupOnPage) {
                        out.write(openTableData(cells[i], 0.0, colSpan, rowSpan));
                        writeMasterSection(section, table);
                        out.write("</TD>\n");
                     }
                     if (this.bottomYOfSection < section.getYPos() + section.getHeightOfElement()) {
                        this.bottomYOfSection = elementYPos
                           + section.getYPos() + section.getHeightOfElement();
                     }
                  } else if (cells[i] instanceof ReportColumn) { 
                     if (!checkTotalPageNumber) {
                        if (!(((ReportColumn) cells[i]).getDataFormat() instanceof BarcodeFormat)) {
                           out.write(writeTableData(table.formatCell(
                              (ReportColumn) cells[i], rowCounter, (rowsWritten + columnWrapDisplayRow), report),
                              getSpace(cells, i, false), table, null, rowCounter, colSpan, rowSpan)  + "\n");
                           Aggregation.calculateAggregation(((ReportColumn) cells[i]).getData(rowCounter), 
                                       i, footerAggCol, footerResCol);   
                        } else {
                           writeBarcode(table.formatCell(((ReportColumn)cells[i]), rowCounter, report));
                        }
                     }
                  } else if (cells[i] instanceof ReportLine || cells[i] instanceof ReportGrid) {
                     if (!checkTotalPageNumber) {
                        out.write(writeTableData(cells[i], getSpace(cells, i, false), table, null, 0, colSpan, rowSpan)  + "\n");
                     }
                  } else {                     
                     // Any other element is copied into a zero-height ReportCell, so the layout
                     // element itself is not altered.
                     ReportCell cell = new ReportCell();
                     cell.copy(cells[i]);
                     cell.setHeight(0);                   
                     if (!checkTotalPageNumber) {
                        out.write(openTableData(cell, getSpace(cells, i, false)) + closeTableData());
                     }
                  }
                  _lcol = colIndex;                 
                  // After the last cell, the rest of the row is padded with empty columns.
                  if (i == cells.length - 1) {
                     writeRemainingEmptyCols(_lcol);                                         
                  }
               }
               // Formatted rows are looked up by row index, plus the tree level when a tree
               // structure is present. A match adds its cells to the same TR after the layout
               // cells.
               if (formattedRows != null) {
                  FormattedRowKey key = null;
                  if (treeStructure != null &&  treeStructure.size() != 0) {
                      key = new FormattedRowKey(rowCounter, getTreeLevel());
                  } else {
                     key = new FormattedRowKey(rowCounter, null);
                  }
                  if (formattedRows.containsKey(key)) {
                     FormattedRow tempRow = (FormattedRow)formattedRows.get(key);
                     if (tempRow != null) {
                        formattedRow = tempRow.getRowElements();
                     }
                  }
               }  
               if (formattedRow != null) {
                  // The array lets getSpace see the neighbouring formatted cells.
                  ReportElement[] cs = new ReportElement[formattedRow.size()];
                  for (int j = 0; j < formattedRow.size(); j++) {
                     cs[j] = (ReportCell)formattedRow.elementAt(j);
                  }
                  for (int l = 0; l < formattedRow.size(); l++) {
                     ReportCell cell = (ReportCell)formattedRow.elementAt(l);
                     if (!checkTotalPageNumber) {
                        out.write(writeTableData(cell, getSpace(cs, l, false), table, null)  + "\n");
                     }
                  }         
               }            
               // Cleared so the next layout row does not repeat these cells.
               formattedRow = null;            
               if (!checkTotalPageNumber) {
                  out.write(closeTableRow());
                  displayRow++;   
                  // After the last layout row of a data row, trailing empty rows are written.
                  if (k == rows.size() - 1) {
                     int adjstData = 0;
                     writeRemainingEmptyRows(displayRow);                   
                  }
               }
            } // end of for (k = 0; k < rows.size(); k++)
            rowCounter++;
            rowsWritten++;
            // Each data row advances elementYPos by the table's row height, which getDrawableRows
            // uses to size the next call.
            elementYPos += table.getHeightOfElement();
         }  // end of while (rowCounter < table.getRowCount())   
      } while (blockSize == table.getRowCount() && (rowsWritten < maxRows || maxRows < 0));
      // A short final block that is fully written returns -1; otherwise the caller gets the row to
      // resume from.
      if (blockSize != table.getRowCount()) {
         if (rowCounter >= table.getRowCount()) {
            return -1;   
         }
      }
      return rowCounter;               
   }

   
   
   /**
    * Links appear only on multi-page output and never during page counting. Without a provider,
    * the header gets FIRST, PREV, NEXT and LAST plus the page number. With a provider, its block
    * is written for both header and footer calls.
    */
   public void writeLinks(boolean isHeader) throws IOException {
      if (report.isExportToMultiPages() && !this.checkTotalPageNumber) {
         if (report.getHTMLLinksProvider() == null && isHeader) {
            out.write("\n<CENTER>\n");
            out.write("<a href=\"" +  getRelativeFileName(originalFileName) + "\">FIRST</a> |\n");
            String str = null;
            // Page 1 is the original file, so page 2 links PREV there, page 3 links it to the
            // numbered file for page 2, and page 1 shows plain text.
            if (currentPageNumber > 2) {
               str = getRelativeFileName(getFileName(prefix, currentPageNumber - 1, IExportConstants.HTML));
            } else if (currentPageNumber == 2) {
               str = getRelativeFileName(originalFileName);
            }
            if (str != null) {
               out.write("<a href=\"" + str + "\">PREV</a> |\n");
            } else {
               out.write("PREV |\n");
            }           
            // NEXT always targets the next numbered file; the final page's link is made plain
            // later in exportHTML.
            out.write("<a href=\"" + getRelativeFileName(getFileName(prefix, currentPageNumber + 1, IExportConstants.HTML)) + "\">NEXT</a> |\n");
            out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">LAST</a>\n");
            out.write("<br>Page " + currentPageNumber + "\n");
            out.write("</CENTER>\n");
         } else if (report.getHTMLLinksProvider() != null) {
            HTMLBlock links = report.getHTMLLinksProvider().getLinksForHTML(currentPageNumber, 
                              -1, getRelativeFileName(prefix), true);
            if (links.getText() != null) {
               out.write(links.getText());
            }
         }
      }      
   }
   
   
}
