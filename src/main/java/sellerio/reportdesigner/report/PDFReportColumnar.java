/*
 * Renders a report table as a PDF, one section per record, reading the records in fixed-size
 * blocks from a ColDataBuffer. exportPDF measures the usable page height, delegates to the
 * inherited export, and then closes the stream. writeReportTable writes the table header, builds
 * the footer aggregation vectors and calls writeCells. writeCells starts the buffer and loads each
 * block into the table through formatTable. It then lays out every row with page breaks,
 * column-wrap tiles, one-time images and subreports, and per-row lines and grids. footerAggCol and
 * footerResCol are shared between writeCells and the footer write, and they exist only while
 * writeReportTable runs.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfTemplate;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;

public class PDFReportColumnar extends PDFReport
{
	private  FormulaParser parser;
	private Vector footerAggCol;
	private Vector footerResCol;

	private ColDataBuffer colDataBuffer;

   public PDFReportColumnar(Report report) throws IOException,
                                                            DocumentException, Exception{
   super(report);
  }

/**
	this method is used in export method, which is responsible for writing PDF data into OutputStream
	@param out   OutputStream to write into
*/
public void exportPDF(OutputStream out, String fontsDefined, String fontNames, String fontEncodings, int fontStyle) throws Exception
{
	// The report UI is built on off-screen graphics so that section heights can be measured before
	// any page exists; the pageHeight calculation below depends on reportGraphics.
	reportUI=new ReportUI(report,IOUtil.getOffScreenGraphics());
	totalSections = reportUI.getTotalSections();
	reportGraphics = reportUI.getReportGraphics();

	//---------------------------------------------------------------
	//Calculate page height
	//---------------------------------------------------------
	pageHeight=report.getPageHeightToPoints() - topMargin - bottomMargin - ( hasNoData(report.getPageFooter())?0:resizeSection(reportGraphics,report.getPageFooter(),(ReportTable)report.getReportTables().elementAt(report.getReportTables().size()-1)).getHeightToPoints());


	// With this flag false, writeCells writes cell contents and per-row lines and grids.
	checkTotalPageNumber = false;

	exportPDF(out, fontNames, fontEncodings,fontStyle);

	// The stream is closed here, so callers cannot write to it after the export.
	out.flush();out.close();
}


       void formatTable() throws Exception{
       }
       void formatTable(ReportTable rTable, int firstRecNo, int numRows) throws Exception {
       	// wait until the data block starting at firstRecNo has been read
       	while(!colDataBuffer.isDataReady(firstRecNo)) {}
       	ColData[] colDatas =  colDataBuffer.getData(firstRecNo);

		// The block is released from the buffer as soon as it is taken, because the table columns
		// now hold its data.
		colDataBuffer.clearDataBuffer(firstRecNo);
		for(int i=0;i< report.colInfo.length;i++){
			int map = report.colInfo[i].getMapping();
			// A negative mapping means the column has no source field, so its data is not replaced
			// here; formula columns are filled below.
			if (map >= 0) {
				rTable.getColumn(i).setData(colDatas[map].getData());
			}
		}
		// Formulas are evaluated only after every mapped column is loaded, because the parser
		// reads rTable row by row. One parser is created lazily and reused for every formula
		// column in this block.
		FormulaParser formula_parser = null;
		for(int i=0;i<report.colInfo.length;i++)
		{
			String formula = report.colInfo[i].getFormula();
			if (formula != null)
			{
				int datatype = report.colInfo[i].getDataType();
				if (formula_parser == null)
				{
					formula_parser = new FormulaParser(rTable,report);
				}
				Object[] data = new Object[rTable.getRowCount()];
				for(int j=0;j<data.length;j++)
				{
					data[j] = formula_parser.parse(formula,datatype,j);
				}
				rTable.getColumn(i).setData(data);
			}
		}
       }

    protected void writeReportTable(ReportTable table)throws Exception
	{
		writeSection(table.getHeader(),table);
		if(table.getHeader().isRepeatOnEveryPage())
		{
			addRepeatSection(table.getHeader(),table);
		}

		// Fresh vectors are created for each table: writeCells adds each cell value to them, the
		// footer write reads them, and then they are cleared.
		footerAggCol=new Vector();
		footerResCol=new Vector();
		Aggregation.getAggrColumn(table.getFooter(),table,footerAggCol,footerResCol);


		writeCells(table);

		writeSection(table.getFooter(),table,footerAggCol,footerResCol);
		footerAggCol=null;
		footerResCol=null;

		if(table.getHeader().isRepeatOnEveryPage())
			removeRepeatSection();

	}

	protected void writeCells(ReportTable table) throws Exception
	{
		if(!table.isVisible())
			return;
		int i,j,k,m,r;
		int recNo = 0;
		int blockSize = Report.getInputDataBlockSize();
		int dataBlockSize;
		// Every page template gets its own full-page background layer, created from the first
		// template and placed at the origin.
		background_templates=new PdfTemplate[templates.length];
		for(i=0;i<templates.length;i++)
		{
			background_templates[i]=templates[0].createTemplate(document.getPageSize().width(),document.getPageSize().height());
			templates[i].addTemplate(background_templates[i],0,0);
		}
		ReportImage[] rImages;
		ReportColumn[] columnList ;

		// The buffer starts reading at record 0 before the loop, so formatTable can wait for each
		// block as it becomes ready.
		colDataBuffer = new ColDataBuffer(report.dbInfo, recNo,blockSize);
		colDataBuffer.start();
		rImages=table.getSortedImages();
		SubReportObject[] pendingSubreports = table.getSortedSubReports();

		Vector vSubRep = new Vector();
		Vector vImages = new Vector();
		Vector vYPos = new Vector();

		for(k=0;k<rImages.length;k++) // Collect one-time images, lines and grids are written per row
       	 {
         	if((rImages[k] instanceof ReportLine)
         	  || (rImages[k] instanceof ReportGrid)
         	  || skipCell(rImages[k]))
            	continue;
			// Inserting at index 0 keeps vImages and vYPos parallel but in reverse sorted order;
			// subreports are pushed afterwards, so they come first.
			vImages.insertElementAt((Object)rImages[k],0);
			Float fValue=new Float( rImages[k].getYPos());
			vYPos.insertElementAt((Object)fValue, 0);
       	 }

		for(k=0;k<pendingSubreports.length;k++)
       	 {
			vImages.insertElementAt((Object)pendingSubreports[k],0);
			Float fValue=new Float( pendingSubreports[k].getYPos());
			vYPos.insertElementAt((Object)fValue, 0);
       	 }

		float yStart = 0;
         	// limits[0] is the wrap tile index, used for the x offset and the row shift; limits[2]
         	// later acts as a lower bound for the final elementYPos.
         	float[] limits = new float[3];
               	limits[0] = 0;
               	limits[1] = elementYPos;
               	limits[2] = elementYPos;
		resetColumnWrapTableUI();
		int rowCnt=0;
		ReportTable baseTable = table;
		do{
			// Each pass loads the next block. A block with fewer rows than blockSize is the last
			// one, and a block with zero rows ends the loop at once. For example, a blockSize of
			// 100 with 250 records gives blocks of 100, 100 and 50.
			formatTable(baseTable,recNo,blockSize);
         		dataBlockSize = baseTable.getRowCount();
         		if(dataBlockSize <=0)
            			break;
			recNo+=dataBlockSize;
			for(j=0;j<dataBlockSize;j++)
			{
				elementXPos = 0;

				// Row j is measured by resizeTable, and the resulting height drives the page-break
				// decision.
				table = resizeTable(reportGraphics,baseTable,j);
				rImages = table.getSortedImages();
				columnList = table.getSortedVisibleColumns();
				float sectionHeight = table.getHeightToPoints();
				int pageNo = currentPageNumber;
				// rowCnt counts rows across all blocks, so only the very first row goes
				// through the normal page break.
				if(table.isPrintOnNewPage() && rowCnt!=0) // Every row after the first starts on a new page
				{
					pageBreak(null);
				}
				else
				{
					limits = pageBreak(sectionHeight,limits,rowCnt,dataBlockSize);
				}
				// One-time images and subreports are written before the first row and again on
				// every new page; yStart keeps their returned position for the final y check.
				if(currentPageNumber > pageNo || rowCnt == 0 )
				{
					yStart = writeVisibleOneTimeElements(vImages,vYPos,vSubRep,table);
				}
				// The tile index times columnWrapWidth gives the horizontal offset, so only tile 0
				// starts at the left edge and gets the section background.
				elementXPos = limits[0] * columnWrapWidth;
				if(elementXPos == 0 ) // New Tile is being written
					writeSectionBgColor(table);
				if(!checkTotalPageNumber){

				for(m=0;m<columnList.length;m++)
            		{
            			  if(skipCell(columnList[m]))
                  				continue;
                  			// The row index is shifted back by the rows shown in earlier tiles and
                  			// wrap passes. For example, rowCnt 25 on tile 1 with
                  			// columnWrapDisplayRow 20 and no initial row gives index 5.
                  			ReportCell rCell = table.formatCell(columnList[m],j,rowCnt-(int)limits[0]*columnWrapDisplayRow - columnWrapInitialRow*columnWrapCount,report);
                  			sectionBreak(rCell.getXToPoints(),rCell.getWidthToPoints());
						writeTableDataElement(rCell,table,table);
						// The footer aggregates receive the raw column value for row j, not the
						// formatted cell.
						Aggregation.calculateAggregation(columnList[m].getData(j),m,footerAggCol,footerResCol);
				}
				for(r=0;r<rImages.length;r++)
            			{
					if(skipCell(rImages[r]))
                  				continue;
                  			ReportImage rImage = rImages[r];
                  			if((rImage instanceof ReportLine) || (rImage instanceof ReportGrid))
						writeTableDataElement(rImages[r],table,table);
				}
				}
				elementYPos = elementYPos + table.getHeightToPoints();
				rowCnt ++;

			}

	    }while(blockSize == dataBlockSize);

	    // Remaining subreports set the final position; otherwise elementYPos is raised to at least
	    // yStart and limits[2], so later content starts below everything already drawn.
	    if(vSubRep.size() > 0)
		elementYPos = writeRemainingSubReports(vSubRep,vImages,vYPos,null,table);
	    else{
                     if(elementYPos < yStart)
		     	elementYPos = yStart;
		     if(elementYPos < limits[2])
		     	elementYPos = limits[2];
            }
	    elementXPos = 0;
	}



}
