/*
 * Lays out prepared lines of text runs and images as RTF positioned frames, running as the
 * formatting thread started by its parent. run measures each line, writes its RTF into a content
 * buffer and, when the page or column fills, flushes that content through writeRichText into
 * buffer before calling pageBreak. pageBreak either moves to the next column or, after drawBorder,
 * hands the page to the parent over LOCK and waits. drawBorder writes border and shading frames to
 * templates[0], then the buffered text frames.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.util.internal.PNGJimiEncoder;

/**
 * This class formats the RichTextFormat Object as per its coordinates.
 * <br>This class is not thread safe.
 * 
 * <p><b>Details of threading</b><br>
 * The formatting runs in its own thread. Whenever a page is full, the formatting thread notifies LOCK and waits, so that the parent thread can proceed.
 */
public class RTFRTFObject extends RTFSubReport {

	/**
	 * Each element is a Vector of row arrays: row[0] is a String (or null) with FontMetrics, Color
	 * and underline Boolean, or an Image with Integer width and height.
	 */
	private Vector lines = null;
	private ReportRTFObject rtfObject = null;
	private int currentColumnCount = 0;
	/**
	 * Lowest elementYPos reached by a finished column, so content after the last column resumes
	 * below the tallest one.
	 */
	private int bottomY = 0;
	private int pageTopY = 0;
	private boolean drawTop = true;
	private boolean drawBottom = false;
	private boolean started = false;
	/**
	 * Holds positioned text frames until drawBorder writes them after the page's border and
	 * shading frames.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
	public RTFRTFObject(ReportRTFObject oref,Vector vec,int xPos,int yPos,int taxPos,int tayPos,RTFReport pRTFReport) {
		super(pRTFReport.report,xPos,yPos,taxPos,tayPos,pRTFReport);
		// A negative tayPos means the object flows across report pages; otherwise its height is
		// fixed and checkVisibility makes any overflow end the run.
		if (tayPos < 0) {
			pageHeight = pRTFReport.pageHeight;
		} else {
			checkVisibility = true;
			pageHeight = tayPos;
		}
		pageTopY = yPos;
		rtfObject = oref;
		lines = vec;		
	}
	
	public void run() {
		ByteArrayOutputStream content = null;
		int drawHeight = 0;		
   	try {
   	content = new ByteArrayOutputStream();
   
	for (int i=0;i < lines.size();i++) {
		Vector v = (Vector) lines.elementAt(i);		
		
		int maxHeight = 0;
		int rDescent = 0;
		int lHeight = 0;
		int fontHeight = 0;
		
		for (int j=0;j < v.size();j++) {
			
			Object row[] = (Object[]) v.elementAt(j);
			
			// Line height is the tallest image height or the largest font ascent; the descent
			// added later comes from the font with that ascent.
			if (row[0] != null && row[0] instanceof Image) {
				int height = ((Integer)row[2]).intValue();	
				if (height > maxHeight) {		
					maxHeight = height;
				}	
			} else {
				FontMetrics fMetrics = QbUtil.getViewerFontMetrics((FontMetrics) row[1],report.isAdjustFont());
				if ((fMetrics.getMaxAscent()) > fontHeight){
					fontHeight = fMetrics.getMaxAscent();
					rDescent = fMetrics.getMaxDescent();
				}
				if (fontHeight > maxHeight)
					maxHeight = fontHeight;
			}	
		} 	
		
		// If the room left below elementYPos cannot hold the lines gathered so far plus this one,
		// those lines are flushed as one frame and a column or page break follows. When i is 0,
		// nothing has been gathered, so nothing is written.
		if ((pageHeight-elementYPos) < (pixelToTwips(drawHeight+maxHeight+rDescent))) {
			if (i > 0) writeRichText(content,pixelToTwips(drawHeight));	
			elementYPos = elementYPos + pixelToTwips(drawHeight);
			drawHeight = 0;
			pageBreak(null);
			content.reset();
		}
		drawHeight = drawHeight + maxHeight + rDescent;				
		// RTF line spacing for this line, derived from its pixel height.
		content.write(new String("\\sl"+mapLineHeight(maxHeight+rDescent,lHeight)).getBytes());		
		
		for (int j=0;j < v.size();j++) {
			Object row[] = (Object[]) v.elementAt(j);
			if (row[0] == null || !(row[0] instanceof Image)) {
				FontMetrics fm = (FontMetrics) row[1];
			
				String xRef = (String)row[0];
				// Backslashes are escaped first; doing it after the braces would double the
				// backslashes just added for them.
				xRef = QbUtil.replace(xRef,"\\","\\\\");
				xRef = QbUtil.replace(xRef,"{","\\{");
				xRef = QbUtil.replace(xRef,"}","\\}");
				String xRefInsert = "";			
				for (int m=0;m < xRef.length();m++) {
					char cc = xRef.charAt(m);
					if (cc > 127) {
						int ii = cc;
						xRefInsert = xRefInsert + "\\u"+ii+"  ";
					} else {
						xRefInsert = xRefInsert + cc;
					}
				}		
				
				xRef = xRefInsert;
			
				Font font = fm.getFont();
				
				String bHead = "\\ul0";
				if (((Boolean) row[3]).booleanValue()) bHead = "\\ul";
			
				// Bold, italic and underline are each switched off explicitly when absent, so a
				// run never inherits the previous run's styling.
				String cStr = "\\f"+getFontIndex(font)+"\\fs"+RTFReport.mapFontSize(QbUtil.resizeViewerFont(font.getSize(),report.isAdjustFont()))+"\\cf"+getColorIndex((Color)row[2])+((font.isBold())?"\\b":"\\b0")+((font.isItalic())?"\\i":"\\i0")+bHead+
					 " " + xRef;												
					 
				content.write(cStr.getBytes());
			} else {
				int ww = ((Integer) row[1]).intValue();
				int hh =  ((Integer) row[2]).intValue();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Without the Jimi encoder the image is left out, while its height still counts
				// toward the line.
				if (IOUtil.isJimiIncluded()) {
					PNGJimiEncoder.createPNGImage((Image)row[0],bos,0);
					byte imageData[] = bos.toByteArray();
					// \bin is followed by the exact byte count, so the raw PNG bytes that follow
					// can be embedded unescaped.
					content.write((new String("{\\pict\\pngblip\\picscalex100\\picscaley100\\bin"+imageData.length+" ")).getBytes());
					content.write(imageData);
					content.write('}');
				}
				bos.close();	
			}	
		}   	
		content.write(new String("\\par\n").getBytes());
	}
	
	if (content.size() > 0) writeRichText(content,pixelToTwips(drawHeight));	
	elementYPos = elementYPos + pixelToTwips(drawHeight);
	
	// With several columns, the object ends below whichever column reached lowest.
	if (bottomY > elementYPos) elementYPos = bottomY;
	
	drawBottom = true;
	drawBorder();
	
	if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
		// 20 twips per border unit, capped at 75: border 3 gives 60, border 5 gives 75.
		int borderTwips = rtfObject.getBorder()*20;
		if (borderTwips > 75) {
			borderTwips = 75;
		} 
		elementYPos = elementYPos+borderTwips;	
	}	
	} catch (Exception e) {
		// The fixed-height page-break exception only ends the run; other exceptions are printed.
		if (new String("Subreport page break.").equals(e.getMessage()) == false) {
			e.printStackTrace();	
		}	
	} catch (Error e) {
	} finally {
		// Set even on failure, so the parent waiting on LOCK is always released.
		finish = true;
		synchronized(LOCK) {
			try {
			LOCK.notify(); 			
			} catch (Exception e) {
			}
		}
	}
	}
	
	private void writeRichText(ByteArrayOutputStream content,int height) throws Exception {
		
		started = true;
		int xx = getAbsoluteX(0,0);
		int yy = getAbsoluteY(elementYPos);
		int ww = pageWidth;
		int hh = height;
		
		// A fixed-height object always uses its full design height for the frame.
		if (checkVisibility) hh = toTwips(rtfObject.getHeight());
				
		// Each column shifts right by column width plus spacing, times the column index.
		xx = xx + toTwips(rtfObject.getColumnWidth()+rtfObject.getColumnSpacing())*currentColumnCount;
		String header = "";
		
		header = "\\absw"+ww+"\\absh"+hh+"\\phpg\\posx"+xx+"\\pvpg\\posy"+yy;
	
		buffer.write(header.getBytes());
		buffer.write(content.toByteArray());	
		buffer.write(new String("\\pard\n").getBytes());
	}	
		
	private int pixelToTwips(int pixel) {
		return toTwips(QbUtil.toInch(pixel));	
	}
	
	protected void pageBreak(ReportSection refSec) throws Exception {
		
		// Returns without any change while elementYPos is still within the page header height.
		if (elementYPos <= pageHeaderHeight) return;
		
		// Columns are filled before pages: the next column restarts at this page's top Y.
		if (currentColumnCount < (rtfObject.getActualColumnCount()-1)) {
			if (elementYPos > bottomY) bottomY = elementYPos;	
			elementYPos = pageTopY;
			currentColumnCount++;
			return;
		}
		
		if (bottomY > elementYPos) elementYPos = bottomY;
		
		drawBorder();
		
		// A fixed-height object cannot continue on another page, so run is ended via the caught
		// exception.
		if (checkVisibility) {
			throw new Exception("Subreport page break.");
		}
		
		// Wakes the parent to emit this page, then blocks until the parent notifies LOCK again.
		currentPageNumber++;
		synchronized(LOCK) {
			try {
			LOCK.notify();
			} catch (Exception e) {
			}
			try {
			LOCK.wait();
			} catch (Exception e) {
			}
		}
		
		// Starts the next page in the first column from the current Y.
		currentColumnCount = 0;
		pageTopY = elementYPos;
		elementXPos = 0;
		bottomY = 0;
	}

	private void drawBorder() throws Exception {
		
		if (started == false) return;

		int xx = getAbsoluteX(0,0);
		// Absolute Y of the top of this page's part of the object.
		int yy = getAbsoluteY(elementYPos)-(elementYPos-pageTopY);
		int ww = pageWidth;
		int hh = elementYPos - pageTopY;
		if (checkVisibility) hh = toTwips(rtfObject.getHeight());
		
		if ((rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) || rtfObject.getBgColor() != null) {
			String border = "";
			if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
				int borderTwips = rtfObject.getBorder()*20;
				if (borderTwips > 75) {
					borderTwips = 75;
				} 
		
				// One closed box is used when required or when both top and bottom edges fall on
				// this page; otherwise separate edges are drawn, the top only on the first page
				// and the bottom only at the end.
				if (rtfObject.isBorderClosed() || (drawTop && (drawBottom  || checkVisibility)) ) {
					border = "\\box\\brdrw"+borderTwips+"\\brdrcf"+getColorIndex(rtfObject.getBorderColor());
					xx = xx+25;
					yy = yy-borderTwips;
					ww = ww - 50;
					hh = hh + borderTwips*2;			
				} else {
					templates[0].write((new String("\\absw"+(20+2*borderTwips)+"\\absh"+hh+"\\phpg\\posx"+(xx+25)+"\\pvpg\\posy"+yy+"\\brdrl\\brdrw"+borderTwips+"\\brdrcf"+getColorIndex(rtfObject.getBorderColor())+"\\f0\\fs2\\par\\pard\n")).getBytes());
					templates[0].write((new String("\\absw"+(20+2*borderTwips)+"\\absh"+hh+"\\phpg\\posx"+(xx+ww+borderTwips+25)+"\\pvpg\\posy"+yy+"\\brdrl\\brdrw"+borderTwips+"\\brdrcf"+getColorIndex(rtfObject.getBorderColor())+"\\f0\\fs2\\par\\pard\n")).getBytes());
					if (drawTop) templates[0].write((new String("\\absw"+(ww+2*borderTwips)+"\\absh"+(20+2*borderTwips)+"\\phpg\\posx"+(xx-borderTwips)+"\\pvpg\\posy"+(yy-borderTwips)+"\\brdrt\\brdrw"+borderTwips+"\\brdrcf"+getColorIndex(rtfObject.getBorderColor())+"\\f0\\fs2\\par\\pard\n")).getBytes());
					if (drawBottom || checkVisibility)	{
						templates[0].write((new String("\\absw"+(ww+2*borderTwips)+"\\absh"+(20+2*borderTwips)+"\\phpg\\posx"+(xx-borderTwips)+"\\pvpg\\posy"+(yy+hh)+"\\brdrt\\brdrw"+borderTwips+"\\brdrcf"+getColorIndex(rtfObject.getBorderColor())+"\\f0\\fs2\\par\\pard\n")).getBytes());							
					}		
				}
						
			}
			if (border.equals("")) yy = yy - 1;

			String shading = "";
			if (rtfObject.getBgColor() != null) {
				shading = "\\shading10000\\cfpat"+getColorIndex(rtfObject.getBgColor()); 
			}					
		
			String img = "\\absw"+ww+"\\absh"+hh+"\\phpg\\posx"+xx+"\\pvpg\\posy"+yy+border+shading+"\\f0\\fs2\\par\\pard\n";
			templates[0].write(img.getBytes());			
		}
				
		// Text frames follow the background frame in templates[0].
		templates[0].write(buffer.toByteArray());
		buffer.reset();
		
		// Later pages never draw the top edge.
		if (drawTop) drawTop = false;
	}
}
