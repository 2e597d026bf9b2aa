/*
 * Exports a report as absolutely positioned HTML, either to one stream or to a set of linked page
 * files, with table rows read block by block instead of from one preloaded table. exportDHTML
 * picks the output target, image-name base and usable page height, then exportDHTMLHelper writes
 * the head, page and report sections, each table and the tail in that order. For each table,
 * writeCells pulls row blocks from a ColDataBuffer, fills mapped and formula columns through
 * formatTable, resizes and pages each row, and feeds the footer aggregation vectors that
 * writeReportTable then prints. Unless checkVisibility is set, the block path replaces the
 * inherited table and cell writing.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.HTMLBlock;
import sellerio.reportdesigner.util.IExportConstants;

public class DHTMLReportColumnar extends DHTMLReport {
	private FormulaParser parser;
	/**
	 * Shared by writeReportTable and writeCells for one table only: the table footer's aggregate
	 * and result columns, set to null once the footer is written.
	 */
	private Vector footerAggCol, footerResCol;
	/**
	 * Created anew for each table in writeCells and read by formatTable, one block per offset.
	 */
	private ColDataBuffer colDataBuffer;
	public DHTMLReportColumnar(Report report) throws Exception {
		super(report);
	}
	public boolean exportDHTML(OutputStream os, String filen) throws Exception {
		// With no file name, images take a fixed temporary prefix, and multi-page output is
		// refused because page file names are derived from the name.
		if (filen == null) {
			imageName = "TEMPIMG_";
			if (report.isExportToMultiPages()) {
				throw new Exception("In order to export to multiple pages, you have to specify the file name");
			}
		} else {
			prefix = Report.getPrefixFileName(filen);
			originalFileName = report.getFullName(filen, IExportConstants.DHTML);
			lastFileName = report.getFullName(prefix+"_LAST", IExportConstants.DHTML);
			// The image base is the output path without its extension plus "_", so
			// "/out/report.html" gives "/out/report_".
			imageName = (new FileInfo(originalFileName)).getAbsolutePath();
			int i = imageName.lastIndexOf(".");
			if (i >= 0) {
				imageName = imageName.substring(0, i);
			}
			imageName += "_";
		}
		reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics(), false);
		reportGraphics = reportUI.getReportGraphics();
		// page height
		pageHeight = report.getPHeight()-topMargin-bottomMargin;
		// exclude the page footer
		pageHeight -= (hasNoData(report.getPageFooter()) ? 0 : resizeSection(reportGraphics, report.getPageFooter(),
				(ReportTable) report.getReportTables().elementAt(report.getReportTables().size()-1)).getHeightOfElement());
		// Single-page output and multi-page output without a file name go straight to the stream,
		// while multi-page output to files is buffered so the final page can be rewritten before
		// saving.
		if (!report.isExportToMultiPages()) {
			out = new PrintWriter(os, true);
		} else if (filen == null) {
			out = new PrintWriter(os, true);
		} else {
			out = new StringWriter();
		}
		// False here so that cells and links are actually written and not only counted.
		checkTotalPageNumber = false;
		return exportDHTML();
	}
	protected boolean exportDHTMLHelper() throws Exception {
		ReportTable firstTable = null;
		formatTable();
		Vector v = report.getReportTables();
		int numTables = v.size();
		if (numTables > 0) {
			ReportTable rt = (ReportTable) v.elementAt(0);
			// The first table supplies the header sizing and the last the footer sizing, matching
			// the page footer height taken in exportDHTML.
			hTable = (ReportTable) v.elementAt(0);
			fTable = (ReportTable) v.elementAt(numTables-1);
			writeHeadTag();
			// write water marks on the top
			writeWaterMark("EspressReport evaluation copy by Example Vendor Ltd.", true);
			if (report.isExportToMultiPages()) {
				writeLinks(true);
			}
			pageHeaderHeight = writeSection(report.getPageHeader(), rt);
			writeSection(report.getReportHeader(), rt);
			// Repeat sections and column wrapping are reset around every table so neither carries
			// into the next one.
			for (int k = 0; k < v.size(); k++) {
				rt = (ReportTable) v.elementAt(k);
				initRepeatSection();
				setColumnWrap();
				writeReportTable(rt);
				resetColumnWrap();
			}
			writeSection(report.getReportFooter(), rt);
			// write links on the bottom of the page
			if (report.isExportToMultiPages()) {
				// In multi-page mode the page footer is placed at the bottom of the usable page
				// height instead of directly after the content.
				elementYPos = pageHeight;
			}
			writeSection(report.getPageFooter(), fTable, false);
			if (report.isExportToMultiPages()) {
				writeLinks(false);
			}
			// write water marks on the bottom
			writeWaterMark("Please contact sales@vendor.example for purchasing information", false);
			if (originalFileName != null && report.isExportToMultiPages()) {
				writeTailTag();
				// Only reached when out is the StringWriter buffer, which holds the text of the
				// final page.
				byte buf[] = out.toString().getBytes();
				// The NEXT marker of the last page is rewritten, and the LAST marker as well when
				// only one page was produced.
				buf = replace(buf, ">NEXT</a> |", "NEXT |");
				if (currentPageNumber <= 1) {
					buf = replace(buf, ">LAST</a>", "LAST");
				}
				try {
					// With several pages the final page is queued as the _LAST file, and the
					// current page number's file becomes a redirect that refreshes at once to it;
					// a single page is written straight to the _FIRST file.
					if (currentPageNumber > 1) {
						String str2 = "<HTML><HEAD><META HTTP-EQUIV=\"REFRESH\" CONTENT=\"0; URL="+
							getRelativeFileName(lastFileName)+
							"\"></HEAD></HTML>";
						exportThread.queue(buf, lastFileName);
						exportThread.queue(str2.getBytes(), getFileName(prefix, currentPageNumber, IExportConstants.DHTML));
					} else {
						WriteDataFile wf = new WriteDataFile();
						wf.output(buf, report.getFullName(prefix+"_FIRST", IExportConstants.DHTML));
					}
				} catch (Exception e) {
					// The writer is closed before the failure is rethrown.
					out.close();
					throw e;
				}
				out.flush();
				out.close();
			} else {
				writeTailTag();
				out.flush();
				out.close();
			}
		} else {
			throw new Exception("The report does not contain any table. Please check and try again later.");
		}
		return true;
	}
	protected void formatTable() throws Exception {
		// Without checkVisibility nothing is formatted up front, because writeCells formats each
		// data block as it arrives.
		if (checkVisibility) super.formatTable();
	}
	protected void formatTable(ReportTable rtable, int offset, int numrows) throws Exception {
		while (!colDataBuffer.isDataReady(offset));
		ColData[] colData = colDataBuffer.getData(offset);
		colDataBuffer.clearDataBuffer(offset);
		for (int j = 0; j < report.colInfo.length; j++) {
			// A mapping is an index into the block's columns; negative means the column has no
			// source data and is left alone.
			int mapping = report.colInfo[j].getMapping();
			if (mapping >= 0) {
				rtable.getColumn(j).setData(colData[mapping].getData());
			}
		}
		FormulaParser parser = null;
		// Formula columns are computed after all mapped columns are filled so formulas can read
		// them, row by row, with one parser created lazily and shared by every formula column of
		// the block.
		for (int j = 0; j < report.colInfo.length; j++) {
			String formula = report.colInfo[j].getFormula();
			if (formula != null) {
				int colType = report.colInfo[j].getDataType();
				if (parser == null) {
					parser = new FormulaParser(rtable, report);
				}
				Object[] formulaData = new Object[rtable.getRowCount()];
				for (int k = 0; k < formulaData.length; k++) {
					formulaData[k] = parser.parse(formula, colType, k);
				}
				rtable.getColumn(j).setData(formulaData);
			}
		}
	}
	protected void writeReportTable(ReportTable rt) throws Exception {
		if (checkVisibility) {
			super.writeReportTable(rt);
			return;
		}
		// write table header
		ReportTable htable = rt;
		writeSection(rt.getHeader(), htable);
		if (rt.getHeader().isRepeatOnEveryPage()) {
			addRepeatSection(rt.getHeader(), htable);
		}
		// The aggregation vectors must exist before writeCells, which adds each written value to
		// them, and are read by the footer afterwards.
		footerAggCol = new Vector();
		footerResCol = new Vector();
		Aggregation.getAggrColumn(rt.getFooter(), rt, footerAggCol, footerResCol);
		// write cells contents
		writeCells(rt);
		// write table footer
		htable = rt;
		writeSection(rt.getFooter(), htable, footerAggCol, footerResCol);
		footerAggCol = footerResCol = null;
		if (rt.getHeader().isRepeatOnEveryPage()) {
			removeRepeatSection();
		}
	}
	protected void writeCells(ReportTable rt) throws Exception {
		if (!rt.isVisible()) return;
		if (checkVisibility) {
			super.writeCells(rt);
			return;
		}
		// offset counts rows already read and picks the next block; rowC counts written rows
		// across all blocks.
		int offset = 0, rowC = 0, rownum;
		int minrn = 0, maxrn = 0;
		int numrows = Report.getInputDataBlockSize();
		// The buffer is started here so it can fill blocks while earlier ones are written.
		colDataBuffer = new ColDataBuffer(report.dbInfo, offset, numrows);
		colDataBuffer.start();
		// the unresized table, each row is resized from it
		ReportTable newTable = rt;
		ReportImage[] iRec = rt.getSortedImages();
		ReportImage oneTimeElement;
		SubReportObject[] srec = rt.getSortedSubReports();
		SubReportObject subreport;
		ReportRTFObject[] rtrec = rt.getSortedRTFObjects();
		ReportRTFObject rtfrec;
		Vector subreports = new Vector();
		Vector oneTimeElements = new Vector();
		Vector oneTimeElementsYPos = new Vector();
		// One-time elements are images other than lines and grids, plus every subreport and RTF
		// object; each is inserted at index 0, so both vectors hold them in reverse sorted order,
		// with Y positions at matching indexes.
		for (int i = 0; i < iRec.length; i++) {
			if ((iRec[i] instanceof ReportLine) || (iRec[i] instanceof ReportGrid)) {
				// graphic element or line
			} else {
				if (!skipCell(iRec[i])) {
					oneTimeElement = iRec[i];
					oneTimeElements.insertElementAt(oneTimeElement, 0);
					oneTimeElementsYPos.insertElementAt(new Integer(oneTimeElement.getYPos()), 0);
				}
			}
		}
		for (int i = 0; i < srec.length; i++) {
			subreport = srec[i];
			oneTimeElements.insertElementAt(subreport, 0);
			oneTimeElementsYPos.insertElementAt(new Integer(subreport.getYPos()), 0);
		}
		for (int i = 0; i < rtrec.length; i++) {
			rtfrec = rtrec[i];
			oneTimeElements.insertElementAt(rtfrec, 0);
			oneTimeElementsYPos.insertElementAt(new Integer(rtfrec.getYPos()), 0);
		}
		int maxY = 0;
		int[] t;
		// t[0] is the column-wrap index used for x positions, and t[2] later bounds the final
		// elementYPos; both Y slots start at the current position.
		int[] um = {0, 0, 0};
		um[0] = 0;
		um[1] = elementYPos;
		um[2] = elementYPos;
		t = um;
		resetColumnWrapTableUI();
		// The loop stops on an empty block or after a short one: with blocks of 100 and 250 rows
		// it reads 100, 100 and 50; with exactly 200 rows the third block is empty and breaks out.
		do {
			formatTable(rt, offset, numrows);
			rownum = rt.getRowCount();
			if (rownum <= 0) break;
			offset += rownum;
			ReportColumn[] cRec;
			ReportCell rtc;
			for (int j = 0; j < rownum; j++) {
				// rowC is the dynamic row number, j is a fixed row number
				elementXPos = 0;
				// Each row is resized from the unresized table so its height fits that row's
				// content alone.
				rt = resizeTable(reportGraphics, newTable, j);
				// for the reportImage
				iRec = rt.getSortedImages();
				// for the visible columns
				cRec = rt.getSortedVisibleColumns();
				// get the current elemHeight
				int elemHeight = rt.getHeightOfElement();
				int oldpagenum = currentPageNumber;
				// rowC counts rows across all blocks, so only the very first row skips the forced
				// break.
				if (rt.isPrintOnNewPage() && (rowC != 0)) {
					// print on new page
					pageBreak(null);
				} else {
					t = pageBreak(elemHeight, t, rowC, rownum);
				}
				// One-time elements are drawn on the first row and again after every page change;
				// maxY keeps their lowest edge.
				if ((currentPageNumber > oldpagenum) || (rowC == 0)) {
					maxY = writeVisibleOneTimeElements(oneTimeElements, oneTimeElementsYPos, subreports, rt);
				}
				elementXPos = t[0] * columnWrapWidth;
				// The section background is drawn only for the first wrap column, at x 0.
				if (elementXPos == 0) {
				// write the background color box for the section
					writeSectionBgColor(rt);
				}
				if (!checkTotalPageNumber) {
					for (int i = 0; i < cRec.length; i++) {
						if (!skipCell(cRec[i])) {
		 					// The row number is shifted for column wrapping; when the wrap
		 					// counters and t[0] are zero the cell sees rowC unchanged.
		 					rtc = rt.formatCell(cRec[i], j, rowC-columnWrapCount*columnWrapInitialRow-columnWrapDisplayRow*t[0], report);
							writeTableDataElement(rtc, rt, j, rt);
							
							Aggregation.calculateAggregation(cRec[i].getData(j), i, footerAggCol, footerResCol);
						}
					}
					// Only lines and grids repeat on every row; other images were handled once as
					// one-time elements.
					for (int i = 0; i < iRec.length; i++) {
						if (skipCell(iRec[i])) continue;
						if ((iRec[i] instanceof ReportLine) || (iRec[i] instanceof ReportGrid)) {
						} else {
							continue;
						}
						writeTableDataElement(iRec[i], rt, j, rt);
					}
				}
				elementYPos += rt.getHeightOfElement();
				rowC++;
			} // for
		} while (numrows == rownum);
		// Pending subreports decide the final position; otherwise elementYPos is pushed below both
		// the one-time elements and t[2] so later content does not overlap them.
		if (subreports.size() > 0) {
			elementYPos = writeRemainingSubReports(subreports, oneTimeElements, oneTimeElementsYPos, null, rt);
		} else {
			// adjust elementYPos according to the one time element so that
			// newly added one time element won't be overwritten
			if (elementYPos < maxY) elementYPos = maxY;
			if (elementYPos < t[2]) elementYPos = t[2];
		}
		elementXPos = 0;
	}
	public void writeLinks(boolean isHeader) throws IOException {
		if (checkTotalPageNumber) return;
		// Built-in navigation is written only above the page when no links provider is set; a
		// provider supplies blocks for both top and bottom.
		if ((report.getHTMLLinksProvider() == null) && isHeader) {
			// write the links into the page
			// goto first page
			String relatedfilename;
			// The fixed 50-pixel block sits just above the current position, clamped to the page
			// top.
			linksHeight = 50;
			int tablePos = getY(null);
			tablePos -= linksHeight;
			if (tablePos < 0) tablePos = 0;
			out.write("<DIV ID=\"DivName"+divnameCount+"\""+
				" STYLE=\"position:absolute; width:100%; height:"+linksHeight+"px; "+
				"left:0px; top:"+tablePos+"px; "+
				"color:#000000; "+
				"font-family:Dialog; font-size:14px; font-style:normal; text-align:CENTER;"+
				"\" >");
			relatedfilename = getRelativeFileName(originalFileName);
			out.write("<a href=\""+relatedfilename+"\">FIRST</a> |\n");
			// goto prev page
			relatedfilename = null;
			// Page 1 is the original file, so page 2 links back to it, pages above 2 link to the
			// previous numbered file, and page 1 shows PREV as plain text.
			if (currentPageNumber > 2) {
				relatedfilename = getFileName(prefix, currentPageNumber-1, IExportConstants.DHTML);
				relatedfilename = getRelativeFileName(relatedfilename);
			} else if (currentPageNumber == 2) {
				relatedfilename = getRelativeFileName(originalFileName);
			}
			if (relatedfilename != null) {
				out.write("<a href=\""+relatedfilename+"\">PREV</a> |\n");
			} else {
				out.write("PREV |\n");
			}
			// goto next page
			relatedfilename = getFileName(prefix, currentPageNumber+1, IExportConstants.DHTML);
			relatedfilename = getRelativeFileName(relatedfilename);
			out.write("<a href=\""+relatedfilename+"\">NEXT</a> |\n");
			// goto last page
			relatedfilename = getRelativeFileName(lastFileName);
			out.write(" <a href=\""+relatedfilename+"\">LAST</a>\n");
			out.write("<br>Page "+currentPageNumber+"\n");
			out.write("</DIV>\n");
			// Every DIV gets a distinct numbered ID from this counter.
			divnameCount++;
		} else if (report.getHTMLLinksProvider() != null) {
			HTMLBlock b = report.getHTMLLinksProvider().getLinksForDHTML(currentPageNumber, -1, getRelativeFileName(prefix), isHeader);
			int tablePos = 0;
			int bh = b.getHeight();
			// A negative provider height is treated as 0; a header block sits above the current
			// position and records linksHeight, a footer block starts at it.
			if (bh < 0) bh = 0;
			if (isHeader) {
				linksHeight = bh;
				tablePos = getY(null) - bh;
			} else {
				tablePos = getY(null);
			}
			if (tablePos < 0) tablePos = 0;
			out.write("<DIV ID=\"DivName"+divnameCount+"\""+
				" STYLE=\"position:absolute; width:100%; height:"+
					bh+"px; left:0px; top:"+tablePos+"px;\" >");
			if (b.getText() != null) out.write(b.getText());
			out.write("</DIV>\n");
			divnameCount++;
		}
	}
	protected int[] pageBreak(int elemHeight, int[] t, int rowC, int rownum) throws Exception {
		// Single-page output without visibility checking never breaks pages, so the wrap state
		// comes back unchanged.
		if (!report.isExportToMultiPages() && !checkVisibility) return t;
		return super.pageBreak(elemHeight, t, rowC, rownum);
	}
}
