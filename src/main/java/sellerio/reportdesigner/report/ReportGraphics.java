/*
 * Paints report elements onto an AWT Graphics, converting layout positions in inches to pixels
 * through the owning ReportUI. An element is drawn only when its y falls inside the current page
 * section; its output position is its offset in that section plus the current position. drawCell
 * picks a painter by element type: chart, line, grid, image, barcode or text. Sub-reports and rich
 * text are laid out by their own UI objects, which draw back through this instance, and the page
 * section and position are restored afterwards. Without a drawing Graphics, painting calls return
 * early, while font measurement and rich-text breaking use textG instead.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.barcode.BarCode;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.IQbGraphics;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTableElement;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.BarcodeFormat;
import sellerio.reportdesigner.util.Dimension2D;
import sellerio.reportdesigner.util.internal.BarcodeUtil;
import sellerio.reportdesigner.util.internal.ImageData;
import sellerio.reportdesigner.util.rtf.RTFUtil;

public class ReportGraphics {
	/**
	 * Drawing target; while it is null, isDrawEnabled is false, so getDimension yields no position
	 * and painting is skipped.
	 */
	Graphics g;
	/**
	 * Used for font metrics and rich-text breaking whenever g is null, so heights can be measured
	 * without drawing.
	 */
	Graphics textG;
	/**
	 * Page section in inches: a y is drawable only in [pageY, pageY + pageH), and pageW bounds x
	 * the same way from pageX.
	 */
	double pageX, pageY, pageW, pageH;
	/**
	 * Output offset in inches added to an element's position within the section; getDimension adds
	 * curX and curY before any pixel conversion.
	 */
	double curX = 0;
	double curY = 0;
	ReportUI reportUI;                    
/**
 * Leaves g null, so this instance only measures text until a drawing Graphics is set.
 */
public ReportGraphics(ReportUI reportUI, Graphics textG) {
		this.reportUI = reportUI;
		this.textG = textG;
}
	/**
	 * Uses graphics both as the drawing target and as textG.
	 */
	public ReportGraphics(ReportUI reportUI, Graphics graphics, double curX, double curY, double pageX, double pageY, double pageW, double pageH) {
		this(reportUI, graphics);
		this.g = graphics;
		setCurrentPosition(curX, curY);
		setDrawablePageSection(pageX, pageY, pageW, pageH);
	}
	void setDrawablePageSection(double pageX, double pageY, double pageW, double pageH) {
		this.pageX = pageX;
		this.pageY = pageY;
		this.pageW = pageW;
		this.pageH = pageH;
	}
	void setCurrentPosition(double curX, double curY) {
		this.curX = curX;
		this.curY = curY;
	}
	/**
	 * Paints two one-inch-high bands of bold text spanning the report page width, each in a random
	 * colour: one at the section top, one starting one inch above the page bottom. Alignment 0
	 * centres horizontally and valign 1 anchors to the top.
	 */
	void drawEvalStatement() throws Exception {
		String eStr = "";
		Font f = FontTable.newFont("TimesRoman", Font.BOLD, QbUtil.getAdjustedFont(18, reportUI.report.isAdjustFont()));
		setColor(IOUtil.getRandomColor());
		g.setFont(f);
		drawText(eStr, f, toPixel(pageX), toPixel(pageY), toPixel(reportUI.report.getPageWidth()), toPixel(1), (short) 0, (short) 1, false);
		setColor(IOUtil.getRandomColor());
		drawText("", f, toPixel(pageX), toPixel(reportUI.report.getPageHeight()-1), toPixel(reportUI.report.getPageWidth()), toPixel(1), (short) 0, (short) 1, false);
	}
	public void incCurY(double v) {
		curY += v;
	}
	/**
	 * The 0.0001 tolerance rejects a y that equals the section bottom up to rounding. With pageY 2
	 * and pageH 9, a y of 10.99995 is not drawn here.
	 */
	boolean isDrawEnabled(double y) {
		return g != null && y >= pageY && y < pageH + pageY - 0.0001;
	}
	/**
	 * Returns the output point in inches, or null when y or x lies outside the section. The point
	 * is carried in the width and height fields of Dimension2D, and callers read it back through
	 * getWidth and getHeight.
	 */
	Dimension2D getDimension(double x, double y, double w, double h) {
		if (!isDrawEnabled(y)) {
			return null;
		}
		else
		{
			if(x>=pageX && x<(pageW+pageX-.001))
			{
				double X = x-pageX;
				// The vertical offset is y modulo the section height, not y minus pageY. With
				// pageH 10 and y 12.5, Y is 2.5, and curY is added to it.
				double Y = y % pageH;
				if(Math.abs(X-pageW)<0.001)
				X = 0;
				if(Math.abs(Y-pageH)<0.001)
				Y = 0;
				return new Dimension2D(X+curX, Y+curY);
				
			}
			return null;
		}
	}
	void done() {
	}
	public void setColor(Color c) {
		if (g != null) {
			g.setColor(c);
		}
	}
	/**
	 * Paints nothing when g is null or the position is outside the section.
	 */
	public void fillRect(double x, double y, double w, double h) {
		if (g == null) return;
		Dimension2D pt = getDimension(x, y, w, h);
		if (pt == null) {
			return;
		}
		g.fillRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(w), toPixel(h));
	}
	/**
	 * These overloads default the table element to the table itself and the drill-down row to 0.
	 */
	protected double drawCell(Report report, ReportTable table, ReportCell[] cells, ReportElement cell, double x, double y) throws Exception {
		return drawCell(report, table, cells, cell, table, x, y, 0);
	}
	protected double drawCell(Report report, ReportTable table, ReportCell[] cells, ReportElement cell, ReportTableElement te, 
						 double x, double y) throws Exception {
		return drawCell(report, table, cells, cell, te, x, y, 0);
	}
	double drawCell(Report report, ReportTable table, ReportCell[] cells, ReportElement cell, double x, double y, int rowNum) throws Exception {
		return drawCell(report, table, cells, cell, table, x, y, rowNum);
	}
	
	
	/**
	 * The table element te is the one after which grids and lines are drawn;
	 * usually the base table, but for hierarchical tables the parent.
	 * */
	double drawCell(Report report, ReportTable table, ReportCell[] cells, ReportElement cell, ReportTableElement te, 
					double x, double y, int rowNum) throws Exception {
		// Returns the vertical offset reported by a sub-report or rich-text layout, and 0 for
		// every other element.
		if (cell == null) {
			return 0;
		}
		if (cell instanceof ReportCell && !((ReportCell) cell).isVisible()) {
			return 0;
		}
		// The position is computed before dispatch; sub-reports and rich text do not use it,
		// because they clip through their own layout.
		Dimension2D pt = getDimension(x, y, cell.getWidth(), cell.getHeight());
		
		// With resize-to-fit, a sub-report or rich-text element is laid out even without g, so its
		// grown height can be measured.
		if (cell instanceof SubReportObject && (cell.isResizeToFitContent() || g != null) ) {
			return drawSubReport((SubReportObject)cell, x, y, table);
		}else if (cell instanceof ReportRTFObject && (cell.isResizeToFitContent() || g != null) ) {
			return drawRTF((ReportRTFObject)cell, x, y, table);
		}else{
			if (g == null) {
				return 0;
			}
			if (pt == null) {
				return 0;
			}
			// Image-map entries record the element's pixel rectangle so a click on it can be
			// resolved later.
			if(reportUI.isImageMapEnabled()){
				if(cell.getDrillDownName() != null){
					try{
						DrillDownNode child = null;
						DrillDownNode dNode = reportUI.report.currentNode;
						// Finds the drill-down child of the current node whose name matches the
						// element's drill-down name.
						for(int i=0;i<dNode.getChildCount();i++){
							if(cell.getDrillDownName().equals(dNode.getChildAt(i).getName())){
								child = dNode.getChildAt(i);
								break;
							}
						}
						int[] mapping = child.getColumnMapping();
						ReportTable stable = table;
						// A tree table keeps its columns in nested tables, so this descends
						// through sub-table 0 to the innermost table.
						while(stable instanceof ReportTreeTable)
							stable = ((ReportTreeTable)stable).getSubTable(0);
						Object[] obj = new Object[mapping.length];
						// Collects this row's drill-down value for each mapped column; a missing
						// value throws, and the empty catch drops the entry so drawing continues
						// without it.
						for(int i=0;i<mapping.length;i++){
							obj[i] = stable.getColumn(mapping[i]).getDrillDownData(rowNum);
							if(obj[i] == null){
								throw new Exception("No data available for drill-down."); 
							}
						}
						reportUI.getImageMap().addElement(new ImageMapNode(new Rectangle(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight())), 
									child.getByteArray(), 
									child.getFileName(),
									child.getUserObject(),
									obj, 
									dNode.getIndex(child)));
					}catch(Exception e){
					}
				}else if(!cell.getLink().equals("")){
					reportUI.getImageMap().addElement(new ImageMapNode(new Rectangle(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight())), 
									cell.getLink(), cell.getTarget(), cell.getHint()));
				}
			}
			if (cell instanceof ReportChartObject && IOUtil.isChartPackageExisted()) {
				drawChart(report, table, cells, cell, pt);
			}else if(cell instanceof ReportLine){
				drawLine((ReportLine)cell, pt, ((ReportLine)cell).getLineStyle(), ((ReportLine)cell).isVertical(),te);
			}else if(cell instanceof ReportGrid){
				drawGrid((ReportGrid)cell, pt, ((ReportGrid)cell).getGridStyle(), te);
			}else if (cell instanceof ReportImage) {
				drawImage((ReportImage) cell, pt);
			}else{
				drawCell(cell, pt);
			}
		}
		return 0;
	}
	/**
	 * Translates the origin to the element so the chart paints at (0,0). On failure, the
	 * translation is undone before the element is drawn as a plain cell, so later drawing keeps
	 * its coordinates.
	 */
	private void drawChart(Report report, ReportTable table, ReportCell[] cells, ReportElement cell, Dimension2D pt) throws Exception{
		g.translate(toPixel(pt.getWidth()), toPixel(pt.getHeight()));
		try {
			ChartObject.draw(g, report, table, cells, (ReportChartObject) cell, toPixel(cell.getWidth()), toPixel(cell.getHeight()));
		} catch (Exception e) {
			g.translate(-toPixel(pt.getWidth()), -toPixel(pt.getHeight()));
			drawCell(cell, pt);
			return;
		}
		g.translate(-toPixel(pt.getWidth()), -toPixel(pt.getHeight()));
		if (cell.getBorderColor() != null) {
			setColor(cell.getBorderColor());
			drawRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), cell.getBorder());
		}
	}
	/**
	 * Image bytes come from the element, or for database images from the relative path. An
	 * IQbGraphics target draws the bytes directly. Otherwise they are decoded through the Toolkit
	 * and awaited with a MediaTracker; images without bytes load from their URL.
	 */
	protected void drawImage(ReportImage image, Dimension2D pt) throws Exception {
		if (image.getBgColor() != null) {
			setColor(image.getBgColor());
			g.fillRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(image.getWidth()), toPixel(image.getHeight()));
		}
		if (image.isDBImage() || image.getBytes() != null) {
				byte[] bytes;
				if (image.getBytes() != null) {
					bytes = image.getBytes();
				}else{
					DataInputStream inputStream = new ReadDataFile().getInputStream(image.getRelativePath());
					// The buffer is sized by the stream's available() count and filled with a
					// single read call.
					int length = inputStream.available();
					bytes = new byte[length];
					inputStream.read(bytes, 0, length);
					inputStream.close();
				}
			if(g instanceof IQbGraphics){
				((IQbGraphics)g).drawImage(bytes, 1, toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(image.getWidth()), toPixel(image.getHeight()));
			}else{
				ImageData id = new ImageData(new URL("http://temp"), 1);
				Image img = Toolkit.getDefaultToolkit().createImage(bytes);
				id.setImage(img);
				MediaTracker mt = new MediaTracker(ServerMessage.getComponent());
				mt.addImage(img, 0);
				mt.waitForID(0);
				// A decode error ends the method here, so no border is drawn either.
				if(mt.isErrorID(0)) return;
				id.draw(g,  toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(image.getWidth()), toPixel(image.getHeight()), ServerMessage.getComponent());
			}
			}else{
				ImageData id = new ImageData(image.getImageURL(), 1);

				id.draw(g,  toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(image.getWidth()), toPixel(image.getHeight()), ServerMessage.getComponent());
			}
		if (image.getBorderColor() != null) {
			setColor(image.getBorderColor());
			drawRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(image.getWidth()), toPixel(image.getHeight()), image.getBorder());
		}
	}
	/**
	 * A line is a filled rectangle whose thickness is its width when vertical and its height when
	 * horizontal. Outside design mode that thickness is reduced by 0.02 inch.
	 */
	private void drawLine(ReportLine cell, Dimension2D pt, int lineStyle, boolean vertical,ReportTableElement te) throws Exception{
		int lineStyle_ = lineStyle;
		setColor(cell.getBgColor());
		double width = cell.getWidth();
		double height = cell.getHeight();
	    if(!reportUI.designMode){
	    	if(vertical)
	    		width -= 0.02;
	    	else
	    		height -= 0.02;
	    }
		int wid = toPixel(width);
	    int ht = toPixel(height);
	    // A negative height means the line spans the table element: the head node runs from its
	    // own y to the element's bottom, and other nodes take the full element height.
	    if(cell.getHeight() < 0){
	    	if(cell.getHeadNode() == cell){
		     	ht = toPixel(te.getHeight()-(cell.getY()));
	    	}
	    	else
	    		ht = toPixel(te.getHeight());
	    }
		if(cell.getBgColor() != null){
			// DOUBLE paints a second band two thicknesses further along. A horizontal 2-pixel line
			// at y 100 gets bands at 100–101 and 104–105. The final else then fills the first band
			// again.
			if(lineStyle_==ReportLine.DOUBLE){
				g.fillRect(toPixel(pt.getWidth()),
						toPixel(pt.getHeight()), wid, ht);
				if(!vertical)
				g.fillRect(toPixel(pt.getWidth()),
						toPixel(pt.getHeight())+2*ht, wid, ht);
				else
					g.fillRect(toPixel(pt.getWidth())+2*wid,
							toPixel(pt.getHeight()), wid, ht);

			}
			if(lineStyle_==ReportLine.DASH){
				drawDashLines(toPixel(pt.getWidth()),
						toPixel(pt.getHeight()), wid, ht, vertical);
			}else{
				g.fillRect(toPixel(pt.getWidth()),
						toPixel(pt.getHeight()), wid, ht);
			}
		}
	}
	/**
	 * A negative height is replaced permanently on the grid object with the span down to the table
	 * element's bottom, using the same head-node rule as lines.
	 */
	private void drawGrid(ReportGrid cell, Dimension2D pt, int gridStyle, ReportTableElement te) throws Exception{
		int gridStyle_ = gridStyle;
	    // Only the first grid in the chain gets a top edge and only the last gets a bottom edge,
	    // so stacked grids share one edge between them.
	    boolean firstLine = cell.previous() == null;
	    boolean lastLine = cell.next() == null;
	    if(cell.getHeight() < 0){
	     	if(cell.getHeadNode() == cell){
	      		cell.setHeight(te.getHeight()-(cell.getY()));

	     	}else
	      		cell.setHeight(te.getHeight());

	    }
	    if(cell.getBorderColor() != null){
		      setColor(cell.getBorderColor());
		      if(gridStyle_ == ReportGrid.SOLID){
		       	// In design mode the border is drawn 2 pixels thicker than its set thickness.
		       	if(reportUI.designMode)
		        	drawSolidGrid(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), cell.getBorder()+2, firstLine, lastLine);
		       	else
			        drawSolidGrid(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), cell.getBorder(), firstLine, lastLine);
		      }else if(gridStyle_ == ReportGrid.DOUBLE){
			   	int borderSize = cell.getBorder();
			       if(reportUI.designMode)
			       	borderSize+=2;
			       	drawSolidGrid(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), borderSize, firstLine, lastLine);
		         // The second frame sits two thicknesses outside the first and is four thicknesses
		         // larger. With thickness 1, the inner left bar covers x-1 and the outer one
		         // covers x-3, leaving a one-pixel gap.
		         drawSolidGrid(toPixel(pt.getWidth()) - 2*borderSize, toPixel(pt.getHeight()) - 2*borderSize,
					  toPixel(cell.getWidth()) + 4*borderSize, toPixel(cell.getHeight()) + 4*borderSize, borderSize, firstLine, lastLine);
			   }else if(gridStyle_ == ReportGrid.DASH){
			   	int borderSize = cell.getBorder();
			   	if(reportUI.designMode)
			    	borderSize+=2;
				drawDashRects(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), borderSize, firstLine, lastLine);
			   }
		    }
	}

	/* Solid grid is like this.
	 * ------------------------------
	 * |								|
	 * |								|
	 * |								|
	 * |								|
	 * |								|
	 * |								|
	 * |								|
	 * ------------------------------
	 * */
	private void drawSolidGrid(int x, int y, int w, int h, int thickness, boolean firstLine, boolean lastLine){
		// Edges are drawn outside the w by h area. The top and bottom bars are widened by two
		// thicknesses so they cover the corners.
		if(firstLine)
			g.fillRect(x - thickness, y - thickness, w + 2*thickness, thickness);
		if(lastLine)
			g.fillRect(x - thickness, y + h, w + 2*thickness, thickness);
		g.fillRect(x - thickness, y, thickness, h);
		g.fillRect(x + w, y, thickness, h);

	}

	/**
	 * The base class has no page numbers. Since getCurrentPage always returns -1 here, the restore
	 * steps in drawRTF and drawSubReport always reset pageY unless a subclass reports a page
	 * change.
	 */
	void setCurrentPage(int num){}
	int getCurrentPage(){return -1;}
	
	/**
	 * Saves the page section and position, then breaks the text at the column width. RTFUI draws
	 * it back through this object, and its final curY is returned as the offset for the next
	 * element. pageY is left as changed only when a PageBufferGraphics has moved to another page.
	 */
	private double drawRTF(ReportRTFObject rtfObj, double x, double y, ReportTable table) throws Exception
	{
		// saved page state, restored after drawing
		double PgX = pageX, PgY = pageY, PgW = pageW, PgH = pageH;
		double CuX = curX, CuY = curY;
		int currPageNumber = getCurrentPage();
		
		double curYoffsetForNextElement = 0;
		RTFUI rui = null;
		try{
			Vector rtfContents = breakRichText(rtfObj, reportUI.report, table, toPixel(rtfObj.getColumnWidth()), false);
			double rH = -1;
			// Keeps the modulo below from using a zero or negative divisor; with x 3, pageW
			// becomes 4 and 3 % 4 is 3.
			if(pageW <= 0)
				pageW = x +1;
			// The section is narrowed to the element's width plus its x offset within a section
			// width. With pageW 8, x 10 and width 2, pageW becomes 4.
			pageW = rtfObj.getWidth() + x % pageW;
			
			// rH of -1 lets the layout grow to fit its content; otherwise the element's set height
			// limits it.
			if(!rtfObj.isResizeToFitContent()){
				rH = rtfObj.getHeight();
			}
			
			rui = new RTFUI(rtfObj, rtfContents, x, y, rtfObj.getWidth(), rH, reportUI);
			rui.draw(this);
			curYoffsetForNextElement = rui.curY;
		}catch(Exception e){
			curX = CuX;
			curY = CuY;
			pageX = PgX;
			if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
				pageY = PgY;
			pageW = PgW;
			pageH = PgH;
			return curYoffsetForNextElement;
		}
		finally{
			curX = CuX;
			curY = CuY;
			pageX = PgX;
			if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
				pageY = PgY;
			pageW = PgW;
			pageH = PgH;
		}
		curX = CuX;
		curY = CuY;
		pageX = PgX;
		if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
			pageY = PgY;
		pageW = PgW;
		pageH = PgH;
		return curYoffsetForNextElement;
	}
	
	/**
	 * Without a border of positive thickness, the background is filled one pixel wider and taller
	 * than the converted element size.
	 */
	private void drawCell(ReportElement cell, Dimension2D pt) throws Exception {
		if (cell.getBgColor() != null) {
			setColor(cell.getBgColor());
			int diff = 1;
			if(cell.getBorderColor() != null){
				if(cell.getBorder() > 0)
				diff = 0;
			}
			g.fillRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()) + diff, toPixel(cell.getHeight()) + diff);
		}
		
	    // A barcode cell is painted as a barcode only when its barcode string can be built;
	    // otherwise it falls through to text drawing.
	    if (((ReportCell)cell).getDataFormat() instanceof BarcodeFormat && (!(((ReportCell)cell).getDataFormat() instanceof BarcodeFormat) || validBarcode(cell))) {
	    	drawBarcode(cell, pt);
			if (reportUI.isDesignMode()) {
				drawNote(cell, toPixel(pt.getWidth()), toPixel(pt.getHeight()));
			}
		}else if (cell.getFontColor() != null) {
			setColor(cell.getFontColor());
			drawText(cell.getText(), cell.getRefFontToDraw(reportUI.report.isAdjustFont()), toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), cell.getAlign(), cell.getVAlign(), cell.isNoWrap());
		if (reportUI.isDesignMode()) {
			drawNote(cell, toPixel(pt.getWidth()), toPixel(pt.getHeight()));
		}
		}
		if (cell.getBorderColor() != null) {
			setColor(cell.getBorderColor());
			drawRect(toPixel(pt.getWidth()), toPixel(pt.getHeight()), toPixel(cell.getWidth()), toPixel(cell.getHeight()), cell.getBorder());
		}
			
	}
	/**
	 * Reloads the embedded report with the current parameters when one is usable, otherwise loads
	 * it, and applies the parent's preview security level. The page section and position are saved
	 * and restored the same way as in drawRTF.
	 */
	private double drawSubReport(SubReportObject subRpt, double x, double y, ReportTable table) throws Exception
	{
		ReportUI cui = reportUI;
		// saved page state, restored after drawing
		double PgX = pageX, PgY = pageY, PgW = pageW, PgH = pageH;
		double CuX = curX, CuY = curY;
		int currPageNumber = getCurrentPage();
		
		double curYoffsetForNextElement = 0;
		SubReportUI sui = null;
		try{
			LoadReport klr = new LoadReport();
			Report subReport = null;
			if(subRpt.hasUsableReport()) {
				subReport = subRpt.reloadReportWithParameters(subRpt.getSubReport().getReportInfo(),
																			reportUI.report, table);
			}else{
				subReport = subRpt.loadReport(reportUI.report, table , true);
			} 
			subReport.setPreviewSecurityLevel(reportUI.report.getPreviewSecurityLevel());
			double rH = -1;
			if(pageW <= 0)
				pageW = x +1;
			pageW = subRpt.getWidth() + x % pageW;
			if(!subRpt.isResizeToFitContent()){
				rH = subRpt.getHeight();
			}
			sui = new SubReportUI(subReport, x, y, subRpt.getWidth(), rH, reportUI);
			// drawingSubReport stays true only while the sub-report draws through this object;
			// every exit path resets it.
			drawingSubReport = true;
			sui.draw(this);
			drawingSubReport = false;
			curYoffsetForNextElement = sui.curY;
		}catch(Exception e){
			curX = CuX;
			curY = CuY;
			pageX = PgX;
			if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
				pageY = PgY;
			pageW = PgW;
			pageH = PgH;
			drawingSubReport = false;
			return curYoffsetForNextElement;
		}
		finally{
			curX = CuX;
			curY = CuY;
			pageX = PgX;
			if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
				pageY = PgY;
			pageW = PgW;
			pageH = PgH;
			drawingSubReport = false;
		}
		curX = CuX;
		curY = CuY;
		pageX = PgX;
		if ((currPageNumber == getCurrentPage()) || !(this instanceof PageBufferGraphics))
			pageY = PgY;
		pageW = PgW;
		pageH = PgH;
		drawingSubReport = false;
		return curYoffsetForNextElement;
	}
	boolean drawingSubReport = false;
	/**
	 * Draws the border as nested one-pixel rectangles growing outward. Any rectangle that would
	 * start before 0 is clipped at 0 and shrunk by the overflow. With x 1 and thickness 3, the
	 * third pass has x1 0 and w1 w + 3.
	 */
	void drawRect(int x, int y, int w, int h, int thickness) {
		for (int i = 0; i < thickness; i++) {
			int x1 = x - i;
			int y1 = y - i;
			int h1 = h + 2 * i;
			int w1 = w + 2 * i;
			if (x1 < 0) {
				w1 = w1 + x1;
				x1 = 0;
			}
			if (y1 < 0) {
				h1 = h1 + y1;
				y1 = 0;
			}
			g.drawRect(x1, y1, w1, h1);
		}
	}
	/**
	 * Uses the same outward, clipped nesting as drawRect, but each layer is dashed and honours the
	 * top and bottom edge flags.
	 */
	void drawDashRects(int x, int y, int w, int h, int thickness, boolean fl, boolean ll){
		 for(int i=0;i<thickness;i++){
			int x1 = x -i;
			int y1 = y -i;
			int h1 = h+2*i;
			int w1 = w + 2*i;
			if(x1<0){
				w1 = w1 + x1;
				x1 = 0;
			}
			if(y1<0){
				h1 = h1 + y1;
				y1 = 0;
			}
			 drawDashRect(x1, y1, w1, h1, fl, ll);
		 }
	}
	/**
	 * Dashes are 3 pixels long every 5 pixels. fl and ll control the top and bottom edges, and
	 * both sides are always drawn.
	 */
	void drawDashRect(int x, int y, int w, int h, boolean fl, boolean ll){
		int max_width = w+x;
		int max_height = h+y;
		int ini_x = x;
		int ini_y = y;
		for(;x<max_width;x=x+5){
			if(fl)
				g.drawLine(x, y, x+2, y);
			if(ll)
				g.drawLine(x, y+h, x+2, y+h);
		}
		x = ini_x;
			for(;y<max_height;y=y+5){
				g.drawLine(x, y, x, y+2);
				g.drawLine(x+w, y, x+w, y+2);
		}
	}
	/**
	 * Draws all four dashed edges on the given Graphics without the edge flags.
	 */
	public static void drawDashRect(int x, int y, int w, int h, Graphics g){
		int max_width = w+x;
		int max_height = h+y;
		int ini_x = x;
		int ini_y = y;
		for(;x<max_width;x=x+5){
				g.drawLine(x, y, x+2, y);
				g.drawLine(x, y+h, x+2, y+h);
		}
		x = ini_x;
			for(;y<max_height;y=y+5){
				g.drawLine(x, y, x, y+2);
				g.drawLine(x+w, y, x+w, y+2);
		}
	}
	/**
	 * Repeats one dashed line for every pixel of thickness: per row for a horizontal line, per
	 * column for a vertical one.
	 */
	void drawDashLines(int x, int y, int w, int h , boolean vertical){
		int maxWid = w+x;
		int maxHt = h+y;
		if(!vertical){
			for(;y<maxHt;y++){
				drawDashLine(x, y, w, h , vertical);
			}
		}else
			for(;x<maxWid;x++){
				drawDashLine(x, y, w, h , vertical);
			}
	}
	void drawDashLine(int x, int y, int w, int h, boolean vertical){
		int maxWid = w+x;
		int maxHt = h+y;
		if(!vertical)
			for(;x<maxWid;x=x+5){
				g.drawLine(x, y, x+2, y);
			}
		else
			for(;y<maxHt;y=y+5){
				g.drawLine(x, y, x, y+2);
			}
	}
	/**
	 * Applies the same font resizing, string encoding and wrapping as drawText, so the height
	 * matches what drawText draws. One line gives one line height; n lines give n heights plus
	 * half a height. With 3 lines of 14 pixels, that is 49 pixels converted to inches.
	 */
	double getTextHeight(String s, Font f, double width, short align, boolean noWrap) throws Exception {
		int w = toPixel(width);
		f = resizeFont(f, s);
		if (reportUI.report.getStringCustomizer() != null) {
			s = reportUI.report.getStringCustomizer().encodeString(s);
		}
		FontMetrics fm = getFontMetrics(f);
		
		int ascent = fm.getMaxAscent();
		int decent = fm.getMaxDecent();
		int alignAdj = fm.charWidth('b') / 2;
		int lineHeight = ascent + decent;

		if (align == 1) {
			w -= alignAdj;
		}
		else if (align == 2) {
			w -= alignAdj;
		}

		if (w < 1) {
			w = 1;
		}

		String line[] = tokenizer(s, fm, w, noWrap);
		if (line.length == 1) {
			return toInch(lineHeight);
		}
		return toInch(lineHeight * line.length + lineHeight/2);
	}
	FontMetrics getFontMetrics(Font f) {
		if (g != null) {
			return g.getFontMetrics(f);
		}
		return textG.getFontMetrics(f);
	}
	/**
	 * Align 1 (left) shifts x right by half the width of 'b' and narrows the area by the same
	 * amount; align 2 (right) only narrows it. Lines that would pass the area's bottom are
	 * dropped, but the first line is always drawn.
	 */
	void drawText(String s, Font f, int x, int y, int width, int height, short align, short valign, boolean noWrap) throws Exception {
		f = resizeFont(f, s);
		g.setFont(f);
		if (reportUI.report.getStringCustomizer() != null) {
			s = reportUI.report.getStringCustomizer().encodeString(s);
		}
		FontMetrics fm = g.getFontMetrics(f);
		
		int ascent = fm.getMaxAscent();
		int decent = fm.getMaxDecent();
		int alignAdj = fm.charWidth('b') / 2;
		int lineHeight = ascent + decent;

		if (align == 1) {
			x = x + alignAdj;
			width -= alignAdj;
		}
		else if (align == 2) {
			width -= alignAdj;
		}
		
		if (width < 1) {
			width = 1;
		}
		
		String line[] = tokenizer(s, fm, width, noWrap);
		if (valign != 0) {
			// When the text overflows by less than half a line, it is centred instead. With a line
			// height of 10, three lines and height 33, 35 > 33 and 30 < 33, so valign becomes 0.
			// Otherwise half a line is taken off the height.
			if (line.length * lineHeight + lineHeight/2 > height && line.length * lineHeight < height) {
				valign = 0;
			}else{
				height -= lineHeight/2;
			}
		}
		for (int i = 0; i < line.length; i++) {
			if (i != 0 && lineHeight * (i+1) > height) {
				break;
			}
			g.drawString(line[i], getStringX(fm.stringWidth(line[i]), x, width, align), getStringY(line.length, y, height, i, lineHeight, valign, fm.getMaxDescent()));
		}
	}
	private static final Font NOTE_FONT = new Font("Dialog", Font.PLAIN, 8);
	/**
	 * A script gets a small check mark, and later marks shift 12 pixels right. A defined security
	 * level gets a red "S".
	 */
	void drawNote(ReportElement cell, int x, int y) {
		if (cell.getScriptName() != null) {
			g.drawLine(x, y+4, x+4, y+8);
			g.drawLine(x+4, y+8, x+8, y);
			x = x + 12;
		}
		if (cell.isSecurityLevelDefined()) {
			g.setColor(Color.red);
			g.setFont(QbUtil.resizeViewerFont(NOTE_FONT, reportUI.report.isAdjustFont()));
			g.drawString("S", x, y+8);
		}
	}
	/**
	 * A barcode is valid when building its string throws nothing.
	 */
	private boolean validBarcode(ReportElement cell){
		boolean b = true;
		try{
			BarcodeUtil.getBarcodeString(cell, (BarcodeFormat)((ReportCell)cell).getDataFormat());
		}catch(Exception e){
			return false;
		}
		return b;
	}
		
	/**
	 * Paints twice: the first, non-final paint gives the bar width needed for the alignment
	 * margin. The position is then set again before the real paint. Empty text draws no barcode.
	 */
	private void drawBarcode(ReportElement cell, Dimension2D pt) throws Exception {

		if (cell.getText().equals("")) {
			return;
		}
	    BarCode barCode = new BarCode();

		BarcodeFormat bcFormat = (BarcodeFormat)((ReportCell)cell).getDataFormat();

		barCode.barType = bcFormat.getformat();

		barCode.code = BarcodeUtil.getBarcodeString(cell, bcFormat);

	    int fontHeight = cell.getRefFont().getSize();
	    barCode.setSize(cell.getWidthOfElement(),cell.getHeightOfElement());
	    barCode.setCurrentX(toPixel(pt.getWidth()));
	    barCode.setCurrentY(toPixel(pt.getHeight()));
	    if(cell.getBgColor()!= null){
	        barCode.setBackColor(cell.getBgColor());
	    }
	    if(cell.getFontColor()!= null){
			barCode.setBarColor(cell.getFontColor());
	    }
		if(bcFormat.getformat() == 4){
			barCode.N = 3;
		}


	    // temporarily paint it to calculate the barCode Width

	    barCode.paint(g,false);

	    barCode.setLeftMarginPixels(BarcodeUtil.getLeftMarginOfBarCode(cell.getWidthOfElement(),barCode.getBarCodeWidth(),cell.getAlign()));
	    barCode.setCurrentX(toPixel(pt.getWidth()));
	    barCode.setCurrentY(toPixel(pt.getHeight()));

		if(bcFormat.getformat() == 4){
				barCode.N = 3;
		}
	    barCode.paint(g);
	}
/**
 * Scales a font to this output's horizontal resolution and caches the result per original font in
 * the report UI's font table. When this output has more pixels per inch than QbUtil's scale, the
 * font is kept. Otherwise the size drops one point at a time until the sample string fits its
 * width times the ratio, or the size reaches 1. With ratio 0.8 and a sample width of 100, the
 * target is 80 pixels.
 */
public Font resizeFont(Font f, String s) {
		
		Font cachedNewFont = (Font) reportUI.getFontTable().get(f);
		if (cachedNewFont != null) {
			return cachedNewFont;
		}
		
		String testString = "mibrelts ESa";
		double hToVRatio = (double) toPixel(1) / QbUtil.toPixel(1);
		if (hToVRatio > 1) {
			reportUI.getFontTable().put(f, f);
			return f;
		}
		int testWidth = getFontMetrics(f).stringWidth(testString);
		double drawableWidth = testWidth * hToVRatio;
		
		Font baseFont = FontTable.newFont(f.getName(), f.getStyle(), f.getSize());
		
		// shrink the font until the sample text fits the scaled width
		int drawnWidth = testWidth;
		while (drawnWidth > drawableWidth && baseFont.getSize() > 1) {
			baseFont = FontTable.newFont(baseFont.getName(), baseFont.getStyle(), baseFont.getSize() - 1);
			drawnWidth = getFontMetrics(baseFont).stringWidth(testString);
		}
		reportUI.getFontTable().put(f, baseFont);
		return baseFont;
	}
	/**
	 * Adds to v the pieces of s that fit: the first within leftW, later ones within defaultW. It
	 * breaks at the last space before the fit point, or hard at the fit point if there is none,
	 * and returns the width left on the last line. For "hello world" at 10 pixels per character
	 * and leftW 60, it adds "hello", then "world", and returns 10. If nothing fits, it adds an
	 * empty line and retries at defaultW unless defaultW is no wider.
	 */
	static int trimString(String s, FontMetrics fm, int defaultW, int leftW, Vector v) throws Exception {
		int curW = fm.stringWidth(s);
		if (leftW >= curW) {
			v.addElement(s);
			return leftW - curW;
		}else{
			int index = countDisplayChar(s, fm, leftW);
			if (index <= 0) {
				v.addElement("");
			}else{
				int index2 = s.substring(0, index).lastIndexOf(" ");
				if (index2 > 0) {
					v.addElement(s.substring(0, index2));
					return trimString(s.substring(index2 + 1), fm, defaultW, defaultW, v);
				}else{
					v.addElement(s.substring(0, index));
					return trimString(s.substring(index), fm, defaultW, defaultW, v);
				}
			}
			if (defaultW <= leftW) {
				return defaultW;
			}else{
				return trimString(s, fm, defaultW, defaultW, v);
			}
		}
	}
	/**
	 * Returns the longest prefix length whose width fits in w, or 0 if not even one character
	 * fits.
	 */
	private static int countDisplayChar(String s, FontMetrics fm, int w) {
		int h = s.length();
		while (h > 0 && w < fm.stringWidth(s.substring(0, h))) {
			h--;
		}
		return h;
	}
	/**
	 * Align 0 centres, 1 aligns left and 2 aligns right. Centring "ab" 40 pixels wide in 100
	 * pixels gives x + 30.
	 */
	int getStringX(int strWidth, int x, int width, short align) {
		switch (align) {
		case 0:
			return x + (int) Math.rint((width - strWidth) / 2.0);
		case 1:
			return x;
		case 2:
			return x + width - strWidth;
		}
		return x;

	}
	/**
	 * Returns the baseline of line index: the block's top plus (index + 1) line heights, minus the
	 * descent. valign 0 centres the block, 1 anchors it to the top and 2 to the bottom. A negative
	 * start is clamped to 0, so an overflowing block is anchored to the top.
	 */
	int getStringY(int lineNum, int y, int height, int index, int lineHeight, short valign, int decent) {
		int startY = 0;
		switch (valign) {
			case 0:
				startY = (int) Math.rint((height - lineNum * lineHeight) / 2);
				if (startY < 0) {
					startY = 0;
				}
				return y +  + startY + (index + 1) * lineHeight - decent;
			case 1:
				return y + (index + 1) * lineHeight - decent;
			case 2:
				startY = height - lineNum * lineHeight;
				if (startY < 0) {
					startY = 0;
				}
				return y + startY + (index + 1) * lineHeight - decent;
		}
		return y + (index + 1) * lineHeight - decent;
	}
	/**
	 * Splits on newlines after removing carriage returns and keeps empty lines. "a\n\nb\n" gives
	 * ["a", "", "b", ""], and null gives the single line "null".
	 */
	static String[] tokenizer(String s) {
		if (s == null) {
			return new String[] {"null"};
		}
		String s2 = "";
		s.length();
		int j = 0;
		s = QbUtil.replace(s, "\r", "");
		StringTokenizer t = new StringTokenizer(s, "\n", true);
		Vector v = new Vector();
		String last = "\n";
		while (t.hasMoreTokens()) {
			String cur = t.nextToken();
			if (last.equals("\n") && cur.equals("\n")) {
				v.addElement("");
			}else if (!cur.equals("\n")) {
				v.addElement(cur);
			}
			last = cur;
		}
		if (last.equals("\n")) {
			v.addElement("");
		}
		String[] array = new String[v.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = (String) v.elementAt(i);
		}
		return array;
	}
	static String[] tokenizer(String s, FontMetrics fm, int defaultW, boolean noWrap) throws Exception {
		return (String[]) tokenizer(s, fm, defaultW, defaultW, noWrap).elementAt(0);
	}
	/**
	 * Returns a Vector holding the line array and the width left on the last line, which is 0 when
	 * noWrap is set. leftW applies only to the first paragraph's first line; every later line gets
	 * defaultW.
	 */
	public static Vector tokenizer(String s, FontMetrics fm, int defaultW, int leftW, boolean noWrap) throws Exception {
		String[] array = tokenizer(s);
		if (noWrap) {
			Vector v = new Vector();
			v.addElement(array);
			v.addElement(new Integer(0));
			return v;
		}
		Vector v = new Vector();
		int thisWidth = leftW;
		for (int i = 0; i < array.length; i++) {
			Vector tmp = new Vector();
			thisWidth = trimString(array[i], fm, defaultW, leftW, tmp);
			leftW = defaultW;
			for (int j = 0; j < tmp.size(); j++) {
				v.addElement(tmp.elementAt(j));
			}
		}
		String[] array2 = new String[v.size()];
		for (int i = 0; i < array2.length; i++) {
			array2[i] = (String) v.elementAt(i);
		}
		Vector result = new Vector();
		result.addElement(array2);
		result.addElement(new Integer(thisWidth));
		return result;
	}
	/**
	 * Pixel and inch conversions are delegated to the report UI, so the output resolution follows
	 * its settings.
	 */
	protected int toPixel(double inch) {
		return reportUI.toPixel(inch);
	}
	protected double toInch(int pixel) {
		return reportUI.toInch(pixel);
	}
	Vector breakRichText(ReportRTFObject rtfObj, Report curRpt, ReportTable bodyTable, int width) throws Exception{
		return breakRichText(rtfObj, curRpt, bodyTable, width, false);
	}
	/**
	 * Passes this instance so RTFUtil can call back into it; the static variant passes null.
	 */
	Vector breakRichText(ReportRTFObject rtfObj, Report curRpt, ReportTable bodyTable, int width, boolean noWrap) throws Exception{
         // fall back to the text graphics when no drawing graphics is set
         Graphics g = this.g;
         if(g == null){
        	 g = textG;
         }
         return RTFUtil.breakRichText(rtfObj.getData(), rtfObj.getFormatMap(), rtfObj.getFormats(), curRpt, bodyTable, width, g, noWrap, this);
       
	}
	
	public static Vector breakRichText(ReportRTFObject rtfObj, Report curRpt, ReportTable bodyTable, int width, Graphics g, boolean noWrap) throws Exception{
        return RTFUtil.breakRichText(rtfObj.getData(), rtfObj.getFormatMap(), rtfObj.getFormats(), curRpt, bodyTable, width, g, noWrap, null);
	}
}
