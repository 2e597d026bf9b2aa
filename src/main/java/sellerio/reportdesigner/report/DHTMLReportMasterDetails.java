/*
 * Exports a master-details report as DHTML. It writes the page header, report header, each table,
 * report footer and page footer in that order through the inherited section writers. For a
 * master-details table, rows stream in blocks from a ColDataBuffer, and the break columns are
 * compared row by row to find group changes; group footers and headers are written around each
 * group's detail cells. addRow feeds the aggregation vectors (table footer and per group level),
 * and the footer writes read them, so those vectors must exist before rows are stored.
 * exportDHTML(OutputStream, String) sets up names, page height and the writer before handing off
 * to the inherited exportDHTML().
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

public class DHTMLReportMasterDetails extends DHTMLReport implements
		IAggregateConstants {

	/** The formula parser used to do calculations.
     */
    private FormulaParser parser;
    /**
     * The table the current parser was built for; addRow builds a new parser when the row goes
     * into a different table.
     */
    private ReportTable parserTable;
    /**
     * Aggregate definitions and results for the footer of the table being written; they are null
     * outside writeReportTable's non-visibility branch.
     */
    private Vector footerAggCol, footerResCol;
    /**
     * Indexed by group level, which is the dataHeader index. preAggCol holds the aggregate
     * definitions and resultCol the running results, which are replaced with nulls after each
     * group footer.
     */
    private Vector[] preAggCol, resultCol;
    /**
     * Loads the mapped query's rows in blocks, addressed by the row offset at which each block
     * starts.
     */
    private ColDataBuffer colDataBuffer;

    public DHTMLReportMasterDetails(Report report) {
    	super(report);
    }

    public boolean exportDHTML(OutputStream out, String fullPath) throws Exception {
        if (fullPath == null) {
            // Without a file name, images get a temporary prefix, and multi-page output is refused
            // because page files cannot be named.
            imageName = "TEMPIMG_";
            if (report.isExportToMultiPages())
                throw new Exception("In order to export to multiple pages, you have to specify the file name");
        }
        else {
            prefix = Report.getPrefixFileName(fullPath);
            originalFileName = Report.getFullName(fullPath, IExportConstants.DHTML);
            lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.DHTML);
            FileInfo tmpfInfo = new FileInfo ( originalFileName);
            imageName = tmpfInfo.getAbsolutePath();
            // Image names are the absolute output path without its extension plus "_", so a path
            // ending "report.html" gives names starting "report_"; with no dot the whole path is
            // kept.
            int offset = imageName.lastIndexOf( "." );
            if ( offset >= 0)
                imageName = imageName.substring( 0, offset );
            imageName = imageName + "_" ;
        }
        reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics(), false);
        reportGraphics = reportUI.getReportGraphics();
        // The page footer is sized against the last table and its height is reserved. For example,
        // page height 800, margins 20 and 20, and a footer of 40 leave 720.
        int footerHeight = hasNoData(report.getPageFooter()) ? 0
                : resizeSection(reportGraphics, report.getPageFooter(),
                        (ReportTable) report.getReportTables().elementAt(report.getReportTables().size() - 1))
                        .getHeightOfElement();
        pageHeight = report.getPHeight() - topMargin - bottomMargin - footerHeight;
        // Multi-page export to a file collects text in a StringWriter so exportDHTMLHelper can
        // rewrite it as bytes before saving; every other case prints straight to the stream with
        // autoflush.
        if(! report.isExportToMultiPages())
            this.out = new PrintWriter(out, true);
        else {
            if(fullPath == null)
        		this.out = new PrintWriter(out, true);
        	else
        		this.out = new StringWriter();
        }
        // Keeps writeLinks from returning early, so navigation links are written.
        checkTotalPageNumber = false;
        return this.exportDHTML();
   }

    protected boolean exportDHTMLHelper() throws Exception {
        formatTable();
        Vector rt = report.getReportTables();
        if (rt.size() > 0) {
        	ReportTable table = (ReportTable) rt.elementAt(0);
        	// hTable is the first table and fTable the last; the page footer is written against
        	// fTable, as in the height computed in exportDHTML.
        	hTable = (ReportTable) rt.elementAt(0);
            fTable = (ReportTable) rt.elementAt(rt.size() - 1);
            writeHeadTag();
            // One watermark goes at the top (true) and one at the end (false).
            writeWaterMark("EspressReport evaluation copy by Northwind Labs", true);
            if(report.isExportToMultiPages()) 
                writeLinks(true);
        	pageHeaderHeight = writeSection(report.getPageHeader(), table);
        	writeSection(report.getReportHeader(), table);
            for (int i = 0; i < rt.size(); i++) {
            	table = (ReportTable) rt.elementAt(i);
                initRepeatSection();
                // Column wrapping is set before each table is written and reset after it, and
                // repeat sections are reinitialised per table.
                setColumnWrap();
                writeReportTable(table);
                resetColumnWrap();
            }
            // After the loop, table refers to the last table, the same one as fTable.
            writeSection(report.getReportFooter(), table);
            if(report.isExportToMultiPages())
                elementYPos = pageHeight;
            writeSection(report.getPageFooter(), fTable, false);
            if(report.isExportToMultiPages())
                writeLinks(false);
        	writeWaterMark("Please contact sales@northwind-labs.example for purchasing information", false);
            // The buffered text is the final page. Its NEXT link markup is rewritten, and its LAST
            // link markup is also rewritten when only one page exists.
            if (originalFileName != null && report.isExportToMultiPages()) {
            	writeTailTag();
            	byte[] data = out.toString().getBytes();
            	data = DHTMLReport.replace(data, ">NEXT</a> |", "NEXT |");
            	if (currentPageNumber <= 1) {
            		data = DHTMLReport.replace(data, ">LAST</a>", "LAST");
            	}
            	try {
            		// With more than one page, the data is queued as the last file, and a refresh
            		// page is queued under this page's numbered name so that links to the number
            		// reach the last file. A single page is written at once as the "_FIRST" file.
            		if (currentPageNumber > 1) {
            			String redirect = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL=" +
						getRelativeFileName(lastFileName) + "\"></HEAD></HTML>";
            			exportThread.queue(data, lastFileName);
            			exportThread.queue(redirect.getBytes(), DHTMLReport.getFileName(prefix, currentPageNumber, IExportConstants.DHTML));
            		}
            		else {
            			(new WriteDataFile()).output(data, Report.getFullName(prefix + "_FIRST", IExportConstants.DHTML));
            		}
            	}
            	catch (Exception e) {
            		// The writer is closed before the failure is rethrown.
            		out.close();
            		throw e;
            	}
            	out.flush();
            	out.close();
            }
            else {
            	writeTailTag();
            	out.flush();
            	out.close();
            }
            return true;
        }
        else
            throw new Exception("The report does not contain any table. Please check and try again later.");
   }
    
    protected void formatTable() throws Exception {
        if(checkVisibility)
            super.formatTable();
    }
    /**
     * If checkVisibility is false, the table header is written first, then footer aggregates are
     * collected, the grouped body is written, and the footer is written with those aggregates. The
     * vectors are cleared after use so later rows stop feeding them. The cast requires a
     * MasterDetailsTable here.
     */
    protected void writeReportTable(ReportTable aTable) throws Exception {
        if(checkVisibility)
            super.writeReportTable(aTable);
        else {
            writeSection(aTable.getHeader(), aTable);
            // A repeated header is registered after it is written and removed only after the table
            // footer.
            if(aTable.getHeader().isRepeatOnEveryPage()) {
                addRepeatSection(aTable.getHeader(), aTable);
            }
            footerAggCol = new Vector();
            footerResCol = new Vector();
            Aggregation.getAggrColumn(aTable.getFooter(), aTable, footerAggCol, footerResCol);
            writeMasterDetailsTable((MasterDetailsTable)aTable);
            writeSection(aTable.getFooter(), aTable, footerAggCol, footerResCol);
            footerAggCol = null;
            footerResCol = null;
            if(aTable.getHeader().isRepeatOnEveryPage()) {
                removeRepeatSection();
            }
        }
    }

    private void writeMasterDetailsTable(MasterDetailsTable aTable) throws
    Exception {
        if (aTable != null && aTable.mData != null) {
        	Report report = aTable.mData.report;
            int breakCount = report.breakColInfo.length;
            int colCount = report.colInfo.length;
            ColData[] datas;
            int i = 0, j, k, count = 0;
            boolean breakOccured, firstTime = false;
            int inputdatablocksize = Report.getInputDataBlockSize();
            DBInfoBasic dbi = report.dbInfo;
            // The query is rewritten against the column info and paired with the same connection
            // details in a new DBInfoBasic.
            String mappedQuery = TransformQuery.transformMasterDetails(dbi.getQuery(), report.colInfo);
	    	dbi = new DBInfoBasic(dbi.getURLString(), dbi.getDriverName(), dbi.getUserID(), dbi.getPassword(), mappedQuery);
	    	// count is the row offset of the next block to fetch, starting at 0.
	    	colDataBuffer = new ColDataBuffer(dbi, count, inputdatablocksize);
	    	colDataBuffer.start();
                ReportTable nTable = createTable(aTable);
                int outCounter = 0;
                // Each group level gets one aggregation slot. outCounter counts the open levels
                // and equals dataHeader.length once setup ends.
                preAggCol = new Vector[aTable.dataHeader.length];
                resultCol = new Vector[aTable.dataHeader.length];
                for (int ii = 0; ii < aTable.dataHeader.length; ii++) {
        	        preAggCol[ii] = new Vector();
        	        resultCol[ii] = new Vector();
                    Aggregation.getAggrColumn(aTable.dataFooter[ii], nTable, preAggCol[ii], resultCol[ii]);
                    outCounter++;
                }
                Object[] previousRow = new Object[breakCount];
                Object[] currentRow = new Object[breakCount];
                // reads data blocks until a block shorter than the block size marks the end
                while (true) {
        	    	// The loop spins until the block at offset count is ready, then clears that
        	    	// block from the buffer after taking it.
        	    	if (colDataBuffer.isDataReady(count)) {
        	    		datas = colDataBuffer.getData(count);
        	    		colDataBuffer.clearDataBuffer(count);
        	    	}
        	    	else
        	    		continue;
        			// The size of the first column is taken as the number of rows in the block.
        			int dataSize = datas[0].getSize();
        			count += dataSize;
        			i = 0;
                    // The first non-empty block's first row seeds previousRow and is stored, then
                    // every group header is written; scanning continues from row 1.
                    if (firstTime == false && dataSize > 0) {
                        for (j = 0; j < breakCount; j++) {
                            previousRow[j] = datas[report.breakColInfo[j].getMapping()].getData(0);
                        }
                        addRow(report, datas, nTable, i);
        	        firstTime = true;
        	        i = 1;
        	        for (j = 0; j < aTable.dataHeader.length; j++) {
        	            writeSection(aTable.dataHeader[j], nTable);

        	            if (aTable.dataHeader[j].isRepeatOnEveryPage()) {
        	                addRepeatSection(aTable.dataHeader[j], nTable);
        	            }

        	        }
                    }
                    for (; i < dataSize; i++) {
                        breakOccured = false;
                        for (j = 0; j < breakCount; j++) {
                            int breakColCounter = report.breakColInfo[j].getMapping();
                            currentRow[j] = datas[breakColCounter].getData(i);
                            if (breakOccured == false) {
                        	// Two nulls count as equal, and one null against a value counts as a
                        	// change. For example, previous "A" and current "B" at level j start a
                        	// new group at that level.
                        	if ((previousRow[j] != null || currentRow[j] != null) && (previousRow[j] == null || currentRow[j] == null || !previousRow[j].equals(currentRow[j]))) {
                            	    breakOccured = true;
                                    // The finished group's cells are written, then footers run
                                    // from the innermost level down to j. With 3 levels and a
                                    // break at j=1, footers 2 and 1 are written and outCounter
                                    // goes from 3 to 1; headers 1 and 2 then bring it back to 3.
                                    writeCells(nTable);
                                    for (k = aTable.dataFooter.length - 1; j <= k; k--) {
                                        outCounter--;
                                        writeSection(aTable.dataFooter[k], nTable, preAggCol[outCounter], resultCol[outCounter]);
                                        
                                        if (aTable.dataHeader[k].isRepeatOnEveryPage()) {
                                            removeRepeatSection();
                                        }
                                        // A fresh list of nulls of the same length restarts this
                                        // level's results.
                                        resultCol[outCounter] = resetResultCol(preAggCol[outCounter]);
                                    }
                                    nTable = createTable(aTable);
                                    // The changed row opens the new group and the headers for
                                    // levels j and below are written again after it is stored,
                                    // each adding one back to outCounter.
                                    addRow(report, datas, nTable, i);
                                    for (k = j; k < aTable.dataHeader.length; k++) {
                                        writeSection(aTable.dataHeader[k], nTable);
                                        if (aTable.dataHeader[k].isRepeatOnEveryPage()) {
                                            addRepeatSection(aTable.dataHeader[k], nTable);
                                        }
                                        outCounter++;
                                    }
                                } else datas[breakColCounter].setData(i, "");
                            }
                        }
                        // currentRow still holds the raw values read before any blanking, so
                        // comparisons use the true group keys.
                        for (j = 0; j < breakCount; j++) {
                            previousRow[j] = currentRow[j];
                        }
                        // A row that caused a break was already stored by the break handling.
                        if (!breakOccured)
                            addRow(report, datas, nTable, i);
                    }
                    out.flush();
                    // A block shorter than the block size ends reading. When the row total is an
                    // exact multiple, the empty block that follows ends it.
                    if (inputdatablocksize != dataSize)
                    	break;
                }
                // The last group's cells are written, then footers for all open levels from the
                // innermost out; this also happens when the result is empty.
                writeCells(nTable);
		        for (i = outCounter - 1; i >= 0; i--) {
		            writeSection(aTable.dataFooter[i], nTable, preAggCol[i], resultCol[i]);
		            if (aTable.dataHeader[i].isRepeatOnEveryPage()) {
		                removeRepeatSection();
		            }
	            } 
                preAggCol = null;
                resultCol = null;
        }
    }
    
    /**
     * Returns a list of nulls as long as v; for example, 3 aggregates give [null, null, null].
     */
    private Vector resetResultCol(Vector v) {
    	Vector result = new Vector();
    	for (int k = 0; k < v.size(); k++) {
    		result.addElement(null);
    	}
		return result;
    }
    
    /**
     * Creates a copy of the given table with copies of its columns.
     */
    private ReportTable createTable(ReportTable mTable) {
    	ReportTable nTable = new ReportTable(mTable);
        int count = mTable.getColumnCount();
        for (int i = 0; i < count; i++) {
        	nTable.addColumn(new ReportColumn(mTable.getColumn(i)));
        }
        return nTable;
    }

    /*
     * Store a row data to nTable.
     */
    private void addRow(Report report, ColData[] datas, ReportTable nTable, int offset) throws Exception {
        // Mapped columns read the block value at offset, and unmapped columns evaluate their
        // formula object against nTable. Each value feeds the group and table-footer aggregations
        // before it is stored. Columns with a formula string then have their stored value replaced
        // by the parser's result.
        Object o = null;
        int index = -1;
        Object value;
        for (int j = 0; j < report.colInfo.length; j++) {
        	value = null;
        	if (report.colInfo[j].getMapping() != -1) {
        		o = datas[report.colInfo[j].getMapping()].getData(offset);
        	}
        	else
        		o = report.colInfo[j].getFormulaObj().getValue(nTable, offset, 1, 1, 1, 1, report, null, null);
            Aggregation.calculateAggregation(o, j, preAggCol, resultCol);
            Aggregation.calculateAggregation(o, j, footerAggCol, footerResCol);
            nTable.getColumn(j).addData(o);
            String formula = report.colInfo[j].getFormula();
            if (formula != null ) {
                int dataType = report.colInfo[j].getDataType();
                // The parser is built once per table and reused for later rows of that table.
                if (parser == null || parserTable != nTable) {
                    parser = new FormulaParser(nTable, report);
                    parserTable = nTable;
                }
                // ii is the index of the value just added to this column.
                int ii = nTable.getColumn(j).getDataCount() - 1;
                nTable.getColumn(j).setData(ii,
                                           parser.parse(formula, dataType, ii));
            }
        }
    }
    
    public void writeLinks(boolean top) throws IOException {
        // While total pages are being counted, no links are written.
        if (checkTotalPageNumber)
            return;
        // Without a links provider, only the top bar is drawn: 50px high, placed just above the
        // current y and clamped at 0. PREV points to the original file on page 2, to the numbered
        // previous page from page 3, and is plain text on page 1.
        if (report.getHTMLLinksProvider() == null && top) {
            int height = 50;
            linksHeight = height;
            int yOffset = getY(null) - height;
            if(yOffset < 0)
                yOffset = 0;
            out.write("<DIV ID=\"DivName" + divnameCount + "\" STYLE=\"position:absolute; " +
            "width:100%; " +
            "height:" + height + "px; "
            + "left:" + 0 + "px; "
            + "top:" + yOffset + "px; "
            + "color:#000000; "
            + "font-family:Dialog; "
            + "font-size:14px; "
            + "font-style:normal; "
            + "text-align:CENTER;"
	        + "\" >");
            out.write("<a href=\"" + getRelativeFileName(originalFileName)+ "\">FIRST</a> |\n");
            String link = null;
            if(currentPageNumber > 2)
                link = getRelativeFileName(DHTMLReport.getFileName(prefix, currentPageNumber - 1, IExportConstants.DHTML));
            else if(currentPageNumber == 2)
                link = getRelativeFileName(originalFileName);
            if(link != null) 
                out.write("<a href=\"" + link + "\">PREV</a> |\n");
            else 
                out.write("PREV |\n");
            out.write("<a href=\"" + getRelativeFileName(DHTMLReport.getFileName(prefix, currentPageNumber + 1, IExportConstants.DHTML)) + "\">NEXT</a> |\n");
            out.write(" <a href=\"" + getRelativeFileName(lastFileName) + "\">LAST</a>\n");
            out.write("<br>Page " + currentPageNumber + "\n");
            out.write("</DIV>\n");
            // The counter keeps each DIV ID unique within the output.
            divnameCount++;
        }
        else {
            if (report.getHTMLLinksProvider() != null) {
            	int height = 0;
                // The provider's block height is clamped at 0. Top links sit above the current y
                // and record linksHeight; bottom links start at the current y.
                HTMLBlock block = report.getHTMLLinksProvider().getLinksForDHTML(currentPageNumber, -1, getRelativeFileName(prefix), top);
                height = block.getHeight();
                if (height < 0)
                    height = 0;
                int yOffset;
                if(top) {
                    linksHeight = height;
                    yOffset = getY(null) - height;
                }
                else
                    yOffset = getY(null);
                if(yOffset < 0)
                    yOffset = 0;
                out.write("<DIV ID=\"DivName" + divnameCount + "\" STYLE=\"position:absolute; " +
                "width:100%; " +
                "height:" + height + "px; "
                + "left:" + 0 + "px; "
                + "top:" + yOffset + "px;"
                + "\" >");
                if(block.getText() != null) 
                    out.write(block.getText());
                out.write("</DIV>\n");
                divnameCount++;
            }
        }
    }
}
