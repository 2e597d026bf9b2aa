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
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IExportConstants;

/**
 * Writes a summary table report as DHTML. Rows are fetched block by block from a ColDataBuffer,
 * and changes in the break columns close and reopen the data footer and header levels.
 */
public class DHTMLReportSummary
	extends DHTMLReport
	implements IAggregateConstants {

	private FormulaParser parser;

	private Vector footerAggCol;
	private Vector footerResCol;
	private Vector[] preAggCol;
	private Vector[] resultCol;

	private ColDataBuffer colDataBuffer;

	public DHTMLReportSummary(Report report) {
		super(report);
	}

	/**
	 * @param fileName 	not null if you want to save the file to disk.
	 *					null if you want to show the image back to user directly such as servlet.
	 */
	public boolean exportDHTML(OutputStream data, String fileName) throws Exception {
		// Without a file name, images get the fixed "TEMPIMG_" prefix. Multi-page export is
		// refused because the page files are named from the file name.
		if (fileName == null) {
			imageName = "TEMPIMG_";

			if (report.isExportToMultiPages())
				throw new Exception("In order to export to multiple pages, you have to specify the file name");
		} else {
			prefix = Report.getPrefixFileName(fileName);
			originalFileName = Report.getFullName(fileName, IExportConstants.DHTML);
			lastFileName = Report.getFullName(prefix + "_LAST", IExportConstants.DHTML);

			// Image names are derived from the absolute path with everything after the last dot
			// dropped, e.g. "/r/out.html" gives "/r/out_".
			imageName = new FileInfo(originalFileName).getAbsolutePath();
			int index = imageName.lastIndexOf(".");
			if (index >= 0) {
				imageName = imageName.substring(0, index);
			}
			imageName += "_";
		}

		//	init
		reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics(), false);
		reportGraphics = reportUI.getReportGraphics();

		ReportSection pageFooter = report.getPageFooter();
		// The page footer is sized against the last table and taken out of the usable height, e.g.
		// height 1100, margins 50 and 50, footer 100 gives 900.
		int pageFooterHeight =
			hasNoData(pageFooter)
				? 0
				: resizeSection(
					reportGraphics,
					pageFooter,
					(ReportTable) report.getReportTables().elementAt(
						report.getReportTables().size() - 1))
				.getHeightOfElement();
		pageHeight = report.getPHeight() - topMargin - bottomMargin - pageFooterHeight;

		// Multi-page output to files is buffered so the link text can be patched once the page
		// count is known.
		if (!report.isExportToMultiPages())
			out = new PrintWriter(data, true);
		else if (fileName == null)
			out = new PrintWriter(data, true);
		else
			// multi-page output is buffered and split into files afterwards
			out = new StringWriter();

		checkTotalPageNumber = false;
		return exportDHTML();
	}

	protected boolean exportDHTMLHelper() throws Exception {

		Object DH_lock = null;

		//	format all objects in report
		formatTable();

		Vector tables = report.getReportTables();
		ReportTable table = null;
		if (tables.size() > 0) {
			hTable = (ReportTable) tables.elementAt(0);
			fTable = (ReportTable) tables.elementAt(tables.size() - 1);
		} else
			throw new Exception(
				"The report does not contain any table. Please check and try again later.");

		writeHeadTag();

		writeWaterMark(
			"EspressReport evaluation copy by Sample Vendor Inc.",
			true);
		if (report.isExportToMultiPages())
			writeLinks(true); //	pre links

		// write page header and report header once only.
		table = (ReportTable) tables.elementAt(0);

		// write pageHeader
		pageHeaderHeight = writeSection(report.getPageHeader(), table);

		// write report header
		writeSection(report.getReportHeader(), table);

		for (int tIndex = 0; tIndex < tables.size(); tIndex++) {
			table = (ReportTable) tables.elementAt(tIndex);

			// init sections first
			initRepeatSection();
			setColumnWrap();

			//////////////////////////////////////////////
			writeReportTable(table);
			//////////////////////////////////////////////

			// remove wrap
			resetColumnWrap();
		}

		// write report footer
		ReportSection reportFooter = report.getReportFooter();
		writeSection(reportFooter, table);

		// write page footer at the bottom of the page
		if (report.isExportToMultiPages())

			elementYPos = pageHeight;
		// This runs in every mode. Only the position change above is limited to multi-page export.
		writeSection(report.getPageFooter(), fTable, false);

		if (report.isExportToMultiPages())
			writeLinks(false); //	post link

		writeWaterMark("Please contact sales@vendor.example for purchasing information", false);

		// In this branch out is the StringWriter created in exportDHTML.
		if (originalFileName != null && report.isExportToMultiPages()) {

			writeTailTag();

			// Now we know how many pagebreaks we got
			byte[] b = out.toString().getBytes();
			// There is no page after this one, so its NEXT link is reduced to plain text.
			b = DHTMLReport.replace(b, ">NEXT</a> |", "NEXT |");
			// If there is only one page, the LAST link is removed
			if (currentPageNumber <= 1) {
				b = DHTMLReport.replace(b, ">LAST</a>", "LAST");
			}

			try {
				// The buffer goes to the _LAST file. The numbered file for this page only
				// redirects to it, because the previous page's NEXT link points at that number.
				if (currentPageNumber > 1) {
					String content =
						"<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL="
							+ getRelativeFileName(lastFileName)
							+ "\"></HEAD></HTML>";
					exportThread.queue(b, lastFileName);

					String fileName = DHTMLReport.getFileName(prefix, currentPageNumber, IExportConstants.DHTML);
					exportThread.queue(content.getBytes(), fileName);
				} else {
					// A single page is written directly as the _FIRST file, not through the export
					// queue.
					WriteDataFile wf = new WriteDataFile();
					String fileName = Report.getFullName(prefix + "_FIRST", IExportConstants.DHTML);
					wf.output(b, fileName);
				}
			} catch (Exception ee) {
				// The writer is closed before rethrowing so it is not left open on failure.
				out.close();
				throw ee;
			}

			out.flush();
			out.close();
		} else {
			writeTailTag();
			out.flush();
			out.close();
		}

		return true;
	}

	/**
	 * We need to override formatTable() because we need to skip this.
	 */
	protected void formatTable() throws Exception {
		if (checkVisibility) {
			super.formatTable();
		}
	}

	/**
	 * Writes a summary table: table header, summary rows and table footer.
	 */
	protected void writeReportTable(ReportTable table) throws Exception {

		// In visibility-check mode the base table layout is used instead of the summary layout.
		if (checkVisibility) {
			super.writeReportTable(table);
			return;
		}

		writeSection(table.getHeader(), table);

		if (table.getHeader().isRepeatOnEveryPage()) {
			addRepeatSection(table.getHeader(), table);
		}

		// Table footer aggregates exist only while this table is written. addRow feeds them for
		// every row.
		footerAggCol = new Vector();
		footerResCol = new Vector();

		// we are not calling writeTable() instead we call writeSummaryTable().
		Aggregation.getAggrColumn(table.getFooter(), table, footerAggCol, footerResCol);

		writeSummaryTable((SummaryTable) table);

		writeSection(table.getFooter(), table, footerAggCol, footerResCol);
		footerAggCol = null;
		footerResCol = null;

		if (table.getHeader().isRepeatOnEveryPage()) {
			removeRepeatSection();
		}
	}

	private void writeSummaryTable(SummaryTable mTable) throws Exception {

		if (mTable == null || mTable.mData == null)
			return;

		Report mData = mTable.mData.report;

		int numBreakCol = mData.breakColInfo.length;
		int numColumn = mData.colInfo.length;

		// index of the next record to fetch
		int option = 0;
		// This is the index of the first record of the next block. It advances by each block's row
		// count.
		int ent = 0;

		int INPUT_DATA_BLOCK_SIZE = Report.getInputDataBlockSize();

		DBInfoBasic db1 = mData.dbInfo;
		String query1 = db1.getQuery();
		query1 = TransformQuery.transform(query1, mData.colInfo);

		Object DH_lock = null;

		DBInfoBasic dbInfo =
			new DBInfoBasic(
				db1.getURLString(),
				db1.getDriverName(),
				db1.getUserID(),
				db1.getPassword(),
				query1);

		colDataBuffer =
			new ColDataBuffer(
				dbInfo,
				ent,
				INPUT_DATA_BLOCK_SIZE);
		colDataBuffer.start();

		// init table. created variable (i.e. tableCol), these are needed for writing cells only.
		ReportTable table = createTable(mTable);

		int numDataHeader =
			0;
		// Each data header level gets its own pair of aggregation vectors, and the data footer of
		// the same index uses them.
		preAggCol = new Vector[mTable.dataHeader.length];
		resultCol = new Vector[mTable.dataHeader.length];

		// ****************************************
		// pre init for data header and data footer
		// ****************************************
		for (int h = 0; h < mTable.dataHeader.length; h++) {

			// write data header
			writeSection(mTable.dataHeader[h], table);

			if (mTable.dataHeader[h].isRepeatOnEveryPage()) {
				addRepeatSection(mTable.dataHeader[h], table);
			}

			//	data footer
			preAggCol[h] = new Vector();
			resultCol[h] = new Vector();

			// init result array and preAggCol...
			// data footer aggregations
			Aggregation.getAggrColumn(
				mTable.dataFooter[h],
				table,
				preAggCol[h],
				resultCol[h]);

			// This counts the group levels that are open. After this loop it equals
			// dataHeader.length.
			numDataHeader++;
		}
		// ****************************************

		//	for breaks
		Object[] oldCols = new Object[numBreakCol];
		Object[] newCols = new Object[numBreakCol];

		int mapping = 0;

		boolean first = true;

		while (true) {

			// wait until the data buffer is ready here.
			if (!colDataBuffer.isDataReady(ent)) {
				continue;
			}

			ColData[] cols = colDataBuffer.getData(ent);
			// now delete the one that got read.
			colDataBuffer.clearDataBuffer(ent);

			// number of rows in this block
			int rsetCount = cols[0].getSize();
			ent = ent + rsetCount;

			for (int i = 0; i < rsetCount; i++) {

				// The first row only records the break values; there is nothing to compare yet.
				if (first) {
					for (int j = 0; j < numBreakCol; j++) {
						mapping = mData.breakColInfo[j].getMapping();
						oldCols[j] = cols[mapping].getData(i);
					}

					//	write the first cell here
					addRow(mData, cols, table, i);
					first = false;
					continue;
				}

				boolean control_break = false; // add on for footer.

				for (int j = 0; j < numBreakCol; j++) {
					mapping = mData.breakColInfo[j].getMapping();
					newCols[j] = cols[mapping].getData(i);

					if (control_break) {
						continue;
					}

					// if value changed...or the previous value is null but now not null.
					if (!(oldCols[j] == null && newCols[j] == null)
						&& (oldCols[j] == null
							|| newCols[j] == null
							|| !(oldCols[j].equals(newCols[j])))) {

						// Later break columns are no longer compared but are still read, so
						// oldCols is fully replaced below.
						control_break = true;

						// The finished group's cells are written before its footers.
						writeCells(table);

						// Footers close from the innermost level down to the break level. For
						// example, with 3 levels and a break at j=1, footers 2 and 1 are written
						// and numDataHeader goes from 3 to 1.
						for (int k = mTable.dataFooter.length - 1; j <= k; k--) {
							numDataHeader--;

							writeSection(
								mTable.dataFooter[k],
								table,
								preAggCol[numDataHeader],
								resultCol[numDataHeader]);

							if (mTable.dataHeader[k].isRepeatOnEveryPage()) {
								removeRepeatSection();
							}

							// Aggregates are cleared so the next group starts from empty results.
							resultCol[numDataHeader] =
								resetResultCol(preAggCol[numDataHeader]);

						}

						// init table. created variable (i.e. tableCol), these are needed for
						// writing cells only.
						table = createTable(mTable);

						// Headers reopen from the break level inward, restoring numDataHeader to
						// the full depth.
						for (int k = j; k < mTable.dataHeader.length; k++) {
							writeSection(mTable.dataHeader[k], table);
							if (mTable.dataHeader[k].isRepeatOnEveryPage()) {
								addRepeatSection(mTable.dataHeader[k], table);
							}

							numDataHeader++;
						}

						// remaining break columns are still read but no longer compared
						continue;

					} else {
						// repeated break value is blanked out
						cols[mapping].setData(i, "");
					}
				}

				// Now that oldCols are consistant.
				// put it back here.
				for (int j = 0; j < numBreakCol; j++) {
					oldCols[j] = newCols[j];
				}

				//	write other cells here
				addRow(mData, cols, table, i);
			}

			out.flush();

			// a short block means the end of the data
			if (INPUT_DATA_BLOCK_SIZE != rsetCount) {
				break;
			}

		} // end of while.

		// write the last cells here
		writeCells(table);

		// Groups still open at the end are closed innermost first. These footers are written
		// with their aggregation vectors.
		for (int k = numDataHeader - 1; k >= 0; k--) {

			writeSection(mTable.dataFooter[k], table, preAggCol[k], resultCol[k]);

			if (mTable.dataHeader[k].isRepeatOnEveryPage()) {
				removeRepeatSection();
			}
		}

		/*	release the aggregation buffers	*/
		preAggCol = null;
		resultCol = null;
	}

	/**
	 * Builds an all-null result list the same size as the aggregate list, e.g. 3 aggregates give
	 * [null, null, null].
	 */
	private Vector resetResultCol(Vector preAggCol) {
		Vector resultCol = new Vector();
		for (int i = 0; i < preAggCol.size(); i++) {
			resultCol.addElement(null);
		}
		return resultCol;
	}

	/**
	 * Copies the table and each of its columns so cells can be collected per group.
	 */
	private ReportTable createTable(ReportTable mTable) {

		ReportTable table = new ReportTable(mTable);
		parser = null;

		int numColumn = mTable.getColumnCount();
		for (int i = 0; i < numColumn; i++) {
			table.addColumn(new ReportColumn(mTable.getColumn(i)));
		}

		return table;
	}

	/**
	 * Each value comes from its mapped data column, or from the column formula when the mapping is
	 * -1. It feeds the group and footer aggregates before being stored. Formula columns then
	 * overwrite the stored value with the parsed result.
	 */
	private void addRow(
		Report mData,
		ColData[] cols,
		ReportTable table,
		int StartIndex)
		throws Exception {

		Object tt = null;
		int formulaMapping = -1;

		for (int k = 0; k < mData.colInfo.length; k++) {

			tt = null;
			if (mData.colInfo[k].getMapping() != -1) {

				tt = cols[mData.colInfo[k].getMapping()].getData(StartIndex);

			} else {

				tt =
					mData.colInfo[k].getFormulaObj().getValue(
						table,
						StartIndex,
						1,
						1,
						1,
						1,
						mData,
						null,
						null);
			}

			Aggregation.calculateAggregation(tt, k, preAggCol, resultCol);
			Aggregation.calculateAggregation(tt, k, footerAggCol, footerResCol);

			table.getColumn(k).addData(tt);

			String formula = mData.colInfo[k].getFormula();
			if (formula != null) {
				int dataType = mData.colInfo[k].getDataType();
				if (parser == null) {
					parser = new FormulaParser(table, mData);
				}
				// This is the index of the value just added.
				int row = table.getColumn(k).getDataCount() - 1;
				table.getColumn(k).setData(
					row,
					parser.parse(formula, dataType, row));
			}
		}
	}

	/**
	 *	writes the page navigation links
	 */
	public void writeLinks(boolean writePostLinks) throws IOException {

		// Links are skipped during the page-counting pass.
		if (checkTotalPageNumber)
			return;

		// Default links sit in a fixed 50px band ending at the current y position, clamped to the
		// top.
		if (report.getHTMLLinksProvider() == null && writePostLinks) {
			linksHeight = 50;
			int yQbLinks = getY(null);
			yQbLinks -= 50;
			if (yQbLinks < 0)
				yQbLinks = 0;
			out.write(
				"<DIV ID=\"DivName"
					+ divnameCount
					+ "\" STYLE=\"position:absolute; width:100%; height:50px; "
					+ "left:0px; top:"
					+ yQbLinks
					+ "px; "
					+ "color:#000000; "
					+ "font-family:Dialog; font-size:14px; font-style:normal; "
					+ "text-align:CENTER;\" >");

			// First Page Link
			String strHref = getRelativeFileName(originalFileName);
			out.write("<a href=\"" + strHref + "\">FIRST</a> |\n");
			strHref = null;
			String fileName = null;

			// Previous Page Link
			if (currentPageNumber > 2)
				fileName = DHTMLReport.getFileName(prefix, currentPageNumber - 1, IExportConstants.DHTML);
			else if (currentPageNumber == 2)
				fileName = originalFileName;

			if (fileName != null) {
				fileName = getRelativeFileName(fileName);
				out.write("<a href=\"" + fileName + "\">PREV</a> |\n");
				fileName = null;
			} else
				out.write("PREV |\n");

			// Next Page Link is mandatory. Cannot be NULL
			fileName = DHTMLReport.getFileName(prefix, currentPageNumber + 1, IExportConstants.DHTML);
			fileName = getRelativeFileName(fileName);
			out.write("<a href=\"" + fileName + "\">NEXT</a> |\n");
			fileName = null;

			// Last Page Link
			fileName = getRelativeFileName(lastFileName);
			out.write(" <a href=\"" + fileName + "\">LAST</a>\n");
			fileName = null;

			// What is the current page
			out.write("<br>Page " + currentPageNumber + "\n");

			out.write("</DIV>\n");
			divnameCount++;
		} else {
			//	user-defined link creation
			if (report.getHTMLLinksProvider() == null)
				return;
			HTMLBlock block =
				report.getHTMLLinksProvider().getLinksForDHTML(
					currentPageNumber,
					-1,
					getRelativeFileName(prefix),
				writePostLinks);

			int left = 0;
			int top = 0;
			int ht = block.getHeight();
			// A negative block height is treated as zero.
			if (ht < 0)
				ht = 0;

			// Links written after the content sit above the current y position, and links written
			// before it sit at that position.
			if (writePostLinks) {
				linksHeight = ht;
				top = getY(null) - ht;
			} else
				top = getY(null);
			if (top < 0)
				top = 0;

			out.write(
				"<DIV ID=\"DivName"
					+ divnameCount
					+ "\" STYLE=\"position:absolute; width:100%; height:"
					+ ht
					+ "px; "
					+ "left:"
					+ left
					+ "px; top:"
					+ top
					+ "px;\" >");
			if (block.getText() != null) {
				out.write(block.getText());
			}
			out.write("</DIV>\n");

			divnameCount++;
		}
	}

}
