/*
 * Draws laid-out RTF content into a PDF report line by line, flowing it down as many columns as
 * the element allows and then onto new pages. run makes two passes over each line, first to find
 * its ascent and descent, then to write its images and text. Background and border strips are
 * drawn around each line depending on the column and the visibility-check state. pageBreak either
 * returns to the top of the next column or, after the last column, hands control over through a
 * LOCK notify/wait and resumes on a new page. When run ends, finish is set and LOCK is notified.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import com.lowagie.text.pdf.BaseFont;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;

/**
 * RTF Object element rendered into a PDF report
 *
 */
public class PDFRTFObject extends PDFSubReport{

	
	/**
	 * Each line is a Vector of Object[] cells. An image cell holds the Image, then its width and
	 * height as Integers; a text cell holds the String, its FontMetrics, its Color and a Boolean
	 * underline flag.
	 */
	private Vector lines = null;
	
	private ReportRTFObject rtfObject = null;
	
	/**
	 * true until the first line has been drawn
	 */
	private boolean firstLine = true;
	
	/**
	 * used to hold the top and bottom
	 * position of the rtf element in the form of
	 * number of points
	 */
	private float pageTopY = (float)0.0;
	/**
	 * Lowest Y reached by earlier columns on this page, reset to zero by a page break; run
	 * continues below it once all lines are drawn.
	 */
	private float bottomY = (float)0.0;
	
	/**
	 * number of columns to which the element is currently in
	 */
	private int currentColumnCount = 1;
	
	/**
	 * Copied from the report; decides how font metrics and font sizes are adjusted.
	 */
	private boolean isAdjustFont = true;
	
	public PDFRTFObject(ReportRTFObject reportElmt,Vector lines, float elmtXPos , float elmtYPos , float actualDrawingWidth , float actualDrawingHeight , PDFReport parentReport){
		super(null, elmtXPos , elmtYPos , actualDrawingWidth , actualDrawingHeight , parentReport);
		
		if(actualDrawingHeight <0.0f)
			this.pageHeight = parentReport.pageHeight;
		
		this.isAdjustFont = parentReport.report.isAdjustFont();
		
		this.rtfObject = reportElmt;
		this.lines = lines;
		
		/**
		 * assigning the top y Position of the rtf element
		 */
		this.pageTopY = this.elementYPos;
	}
	
	/**
	 * draws the rtf lines, breaking into columns
	 * and pages as needed
	 */
	public void run() {
		try{
			for (int index = 0; index < lines.size(); index++) {
	
				Vector line = (Vector)lines.elementAt(index);
				int ascent = 0; 
				int descent = 0;
				int fontAscent = 0;
				// Ascent is the tallest image height or the largest font max-ascent. Descent comes
				// only from the font with the largest ascent, and images add none. Example: a 20
				// px image and a font with ascent 12 and descent 3 give ascent 20, descent 3, a 23
				// px line.
				for (int cellIndex = 0; cellIndex < line.size(); cellIndex++) {
					Object cell[] = (Object[])line.elementAt(cellIndex);
					if (cell[0] != null && cell[0] instanceof Image) { 
						if (((Integer)cell[2]).intValue() > ascent)
							ascent = ((Integer)cell[2]).intValue();
					} else { 
						FontMetrics adjustedFont = QbUtil.getViewerFontMetrics((FontMetrics)cell[1], isAdjustFont);
						if (adjustedFont.getMaxAscent() > fontAscent) {
							fontAscent = adjustedFont.getMaxAscent();
							descent = adjustedFont.getMaxDescent();
						}
						if (fontAscent > ascent)
							ascent = fontAscent;
					}
				}
				
				// Room for the whole line is requested before the baseline moves down by the
				// ascent, so any break happens before part of the line is drawn.
				pageBreak(pixelToPoints(ascent +descent),null);
				elementYPos += pixelToPoints(ascent);


				float xPos = 0;
				
				// PDF Y grows upward, so each Y here is pageHeight minus the top-down position. In
				// the first column each line gets its own background strip and side borders, and
				// only the first line gets the top border.
				if(!checkVisibility && currentColumnCount == 1){
					if (rtfObject.getBgColor() != null) {
						writeFilledRectangle(xPos, (pageHeight-(elementYPos + pixelToPoints(descent))), xPos + pageWidth, 
								pageHeight-(elementYPos - pixelToPoints(ascent)), rtfObject.getBgColor(), false);
					}

					if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
						float y1 = pageHeight - (elementYPos - pixelToPoints(ascent));
						float y2 = pageHeight - (elementYPos + pixelToPoints(descent));
						float size = pixelToPoints(rtfObject.getBorder());
						//top border
						if(firstLine)
							writeRectangle(0, xPos - size, y1 + (float).5*size, xPos + pageWidth + size, y1 + (float).5*size, size, rtfObject.getBorderColor(), 2);

						//left border
						writeRectangle(0, xPos - (float).5*size, y2 , xPos - (float).5*size, y1, size, rtfObject.getBorderColor(), 4);

						//right border
						writeRectangle(0, xPos + pageWidth + (float).5*size, y2, xPos + pageWidth + (float).5*size, y1, size, rtfObject.getBorderColor(), 4);
					}
				}else if(!checkVisibility && currentColumnCount > 1 
							&& (bottomY < elementYPos + pixelToPoints(descent))){
						
					// In later columns only the part of the line below bottomY, which earlier
					// columns already cover, is filled and bordered.
					if (rtfObject.getBgColor() != null) {
						writeFilledRectangle(xPos, (pageHeight-(elementYPos + pixelToPoints(descent))), xPos + pageWidth, 
								pageHeight-(bottomY), rtfObject.getBgColor(), false);
					}

					if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
						float y1 = pageHeight - bottomY;
						float y2 = pageHeight - (elementYPos + pixelToPoints(descent));
						float size = pixelToPoints(rtfObject.getBorder());
						//left border
						writeRectangle(0, xPos - (float).5*size, y2 , xPos - (float).5*size, y1, size, rtfObject.getBorderColor(), 4);

						//right border
						writeRectangle(0, xPos + pageWidth + (float).5*size, y2, xPos + pageWidth + (float).5*size, y1, size, rtfObject.getBorderColor(), 4);
					}
				}else if(index == 0){
					// Reached on the first line during a visibility check, or in a later column
					// that stays above bottomY. It draws the background and border for the
					// element's full configured height in one step.
					if (rtfObject.getBgColor() != null) {
						writeFilledRectangle( xPos, pageHeight - (elementYPos - pixelToPoints(ascent) 
								+ rtfObject.getHeightToPoints()), xPos + pageWidth , 
								pageHeight - (elementYPos - pixelToPoints(ascent)), rtfObject.getBgColor(), false);
					}

					if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
						this.writeBorder(xPos, pageHeight - (elementYPos - pixelToPoints(ascent)), this.pageWidth,
									rtfObject.getHeightToPoints(),this.pixelToPoints(rtfObject.getBorder()),
									rtfObject.getBorderColor(),"solid");
					}
				}
				//x position of the current column
				float currentxPos = xPos + toPoints((rtfObject.getColumnWidth() + rtfObject.getColumnSpacing())
						* (currentColumnCount - 1));
				// Cells start at the current column's offset, (columnWidth + columnSpacing) ×
				// (column − 1) converted by toPoints. With width 200 and spacing 20, column 3
				// starts 440 units in. Each cell then moves X on by its own width.
				for (int cellIndex = 0; cellIndex < line.size(); cellIndex++) {
					Object cell[] = (Object[])line.elementAt(cellIndex);
					if (cell[0] != null && cell[0] instanceof Image) {
						int width = ((Integer)cell[1]).intValue();
						int imgHeight = ((Integer)cell[2]).intValue();
						// The background colour, or white when there is none, is passed as the
						// transparent colour. An image that cannot be added is skipped, but its
						// width is still reserved.
						try {
							Color transparentColor = Color.white;
							if(rtfObject.getBgColor()!=null){
								transparentColor = rtfObject.getBgColor();
							}
							
							com.lowagie.text.Image img = com.lowagie.text.Image.getInstance((Image)cell[0],transparentColor);
							img.setAbsolutePosition(getAbsoluteX(currentxPos), getAbsoluteY(pageHeight - elementYPos));
							img.scaleAbsolute(pixelToPoints(width), pixelToPoints(imgHeight));
							templates[0].addImage(img);
						} catch (Exception ex) {
						}
						currentxPos += pixelToPoints(width);
					} else {
						FontMetrics adjustedFont = (FontMetrics)cell[1];
						String text = (String)cell[0];
		                Color color = (Color)cell[2];
						// The PDF font is chosen with a flag for Unicode text. Its point width for
						// the text moves X along for the next cell.
						BaseFont font = mapToPDFFont(adjustedFont.getFont(), IOUtil.containsUnicode(text));
						float textSize = mapFontSize(adjustedFont.getFont().getSize(), isAdjustFont);
						this.writeText(templates[0], text, currentxPos , pageHeight - elementYPos , font, textSize, color);
						float textWidth = font.getWidthPoint(text, textSize);
						// The underline is a line of thickness 1, drawn 1.5 points below the
						// baseline and as wide as the text.
						if(((Boolean)cell[3]).booleanValue()) {
							float lineXpos = currentxPos ;
							float htOfUnderLine = pageHeight - (elementYPos) - (float)(1.5);
							writeRectangle(0, lineXpos, htOfUnderLine, 
									lineXpos + textWidth, htOfUnderLine, 1,color, 2);
						}
						
						currentxPos += textWidth;
					}
				}
				
				firstLine = false;
				elementYPos += pixelToPoints(descent);			
			}
			
			/**
			 * if the lowest y value reached in an earlier column
			 * is below the current position, continue from there
			 */
			if(this.bottomY > this.elementYPos)
				this.elementYPos = this.bottomY;
			
			/**
			 * now adding the bottom line....
			 */
			if(!checkVisibility && rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null){
				// Closes the border with a bottom edge at the final position; the position is then
				// moved past the border's thickness.
				float xPos = 0.0f;
				float size = pixelToPoints(rtfObject.getBorder());
				float yVal = pageHeight-this.elementYPos-(float).5*size;
				writeRectangle(0, xPos - size, yVal, 
						xPos + pageWidth + size, yVal, size,rtfObject. getBorderColor(), 2);
			}
				
			if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
				elementYPos += pixelToPoints(rtfObject.getBorder());
			}
		} catch (Exception e) {
			//a page break raised while checking visibility is expected
			if(!new String("Subreport page break.").equals(e.getMessage()))
				e.printStackTrace();
		} finally {
			// Marks completion and wakes the thread waiting on LOCK, whether drawing ended
			// normally or with an error.
			finish = true;
			synchronized (LOCK) {
				try {
					LOCK.notify();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * overriding the super classes corresponding method
	 * to move to the next column or the next page
	 * @throws Exception thrown on a page break while checking visibility
	 */
	protected void pageBreak(ReportSection rs)throws Exception{
		// While columns remain, the break only records the lowest Y reached, returns to this
		// page's top Y and moves to the next column; no page is started.
		if(currentColumnCount < rtfObject.getActualColumnCount()){
			/**
			 * firstly setting the lower y boundary
			 */
			if(this.elementYPos > this.bottomY)
				this.bottomY = elementYPos;
			
			/**
			 * now setting the top Y position for the next column
			 */
			this.elementYPos = this.pageTopY;
			
			/**
			 * moving to the next column
			 */
			currentColumnCount++;
			return;
		}
		
		// During a visibility check a real page break aborts run with this message, which run
		// treats as expected.
		if(checkVisibility)
			throw new Exception(new String("Subreport page break."));
		
		// If a line has been drawn and the border is closed across pages, a bottom edge ends the
		// border on the old page.
		if(!firstLine && rtfObject.isBorderClosed()){
			float xPos = 0.0f;
			float size = pixelToPoints(rtfObject.getBorder());
			float yVal = pageHeight-elementYPos-(float).5*size;
			writeRectangle(0, xPos - size, yVal, 
					xPos + pageWidth + size, yVal, size,rtfObject. getBorderColor(), 2);
		}
		this.currentPageNumber +=1;
		// Wakes the thread waiting on LOCK, then blocks until it is notified back.
		synchronized (LOCK) {
			try {
				LOCK.notify();
	        } catch(Exception e){
	        }
			try {
	            LOCK.wait();
	        } catch(Exception e){
	        }
		}
		this.elementXPos = 0.0f;
		
		/**
		 * resetting the bottom y position
		 * and the page top y position
		 */
		this.bottomY = 0.0f;
		// The value elementYPos holds after waking becomes the top of the first column on the new
		// page.
		this.pageTopY = this.elementYPos;
		
		/**
		 * and column number would also be set to 1
		 */
		this.currentColumnCount = 1;
		
		// The matching top edge sits half a border width above the new start, so the border
		// reopens on the new page.
		if(!firstLine && rtfObject.isBorderClosed()){
			float xPos = 0.0f;
			float size = pixelToPoints(rtfObject.getBorder());
			float yVal = pageHeight-elementYPos+(float).5*size;
			writeRectangle(0, xPos - size, yVal, 
					xPos + pageWidth + size, yVal, size,rtfObject.getBorderColor(), 2);
		}
	}
	
}
