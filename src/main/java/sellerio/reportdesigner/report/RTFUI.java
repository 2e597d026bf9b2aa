/*
 * Lays out and paints a rich-text field from pre-split lines of text runs and images, one baseline
 * at a time, inside a box of fixed or page-spanning height. Each line is a Vector of Object
 * arrays: a text run holds its string, font metrics, color and underline flag, and an image holds
 * the image, its width and its height. draw measures each line, passes its height to the inherited
 * pageBreak, then paints the background, the border and the runs. setPrintOnNewPage chooses
 * between moving to the next column, throwing for a fixed-height field, or starting a new page
 * with closed borders and the parent's repeat sections. The two methods share curY, bottomY,
 * pageTopY and currentColumnCount.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.IQbGraphics;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.util.Dimension2D;
import sellerio.reportdesigner.util.internal.ImageData;
import sellerio.util.internal.PNGJimiEncoder;

public class RTFUI extends SubReportUI
    {
    private Vector lines;
    private ReportRTFObject rtfObject = null;
    /**
     * True until the first line has been painted; it decides whether a page-spanning field draws
     * its top border and whether a break closes the frame.
     */
    private boolean firstLine = true;
    /**
     * The column being filled, counted from 1; it goes back to 1 on each new page and at the start
     * of draw.
     */
    private int currentColumnCount = 1;
    /**
     * The curY where the current page's columns start; each new column restarts here.
     */
    private double pageTopY = 0.0;
    /**
     * Lowest point reached by the columns already filled; later columns extend the frame below it,
     * and the field's final curY is at least this.
     */
    private double bottomY = 0.0;
    /**
     * The curY before the current line was placed.
     */
    private double trueCurY = 0.0;
    private boolean isAdjustFont = true;
    
    public RTFUI(ReportRTFObject rtf, Vector lines,double curX, double curY,
            double pageWidth,double pageHeight,ReportUI parent)
            throws Exception
        {
        super(null,curX, curY, pageWidth,pageHeight,parent);
        // A negative height marks a page-spanning field: it uses the parent's page height and sets
        // multiPage.
        if(pageHeight < 0)
            {
            this.pageHeight = parent.pageHeight;
            multiPage = true;
            }
        else
            {
            this.pageHeight = pageHeight;
            }
        // Parent repeat-section data, used when a new page redraws the parent's repeated sections.
        parentSectionList = parent.sectionList;    
        parentTableList = parent.tableList;    
        parentTreeStructure = parent.treeStructure;
        pageSize = new Dimension2D(pageWidth,this.pageHeight);
        isAdjustFont = parent.report.isAdjustFont();
        
        rtfObject = rtf;
        this.curX = curX;
        // offsetY and pageTopY both start at the field's top.
        this.curY = offsetY = curY;
        pageTopY = offsetY;
        this.lines = lines;

        }

    public void draw(ReportGraphics graphics) throws Exception
        {
        // Holds the result of the previous line's break check.
        boolean pageBreak = false;

        currentColumnCount = 1;
        for(int lineNo = 0; lineNo < lines.size(); lineNo++ )
            {
            Vector theLine = (Vector)lines.elementAt(lineNo);
            // The ascent comes from the font with the largest ascent, and the descent from that
            // same font rather than the largest descent; an image's height counts as ascent only.
            int currentMaxAscent = 0, currentMaxDescent = 0, fontMaxAscent = 0;
            for (int strNo = 0; strNo < theLine.size(); strNo++)
                {
                Object[] field = (Object[])theLine.elementAt(strNo);
                if (field[0] == null || !(field[0] instanceof Image))
                    {
                    FontMetrics fontMetrics = getViewerFontMetrics((FontMetrics)field[1],graphics);
                    if (fontMetrics.getMaxAscent() > fontMaxAscent)
                        {
                        fontMaxAscent = fontMetrics.getMaxAscent();
                        currentMaxDescent = fontMetrics.getMaxDescent();
                        }
                    if (fontMaxAscent > currentMaxAscent)
                        {
                        currentMaxAscent = fontMaxAscent;
                        }
                    }
                else
                    {
                    int imgHeight = ((Integer)field[2]).intValue();
                    if (imgHeight > currentMaxAscent)
                        {
                        currentMaxAscent = imgHeight;
                        }
                    }
                }
            trueCurY = curY;
            if(pageBreak)
                {
                // Applied only when the previous line's check returned true: curY moves up by half
                // of this line's height before the next check.
                curY = curY - toInch(currentMaxAscent + currentMaxDescent) / 2;
                }
            // The full line height in inches is checked; curY then advances to the baseline.
            pageBreak = pageBreak(graphics,toInch(currentMaxAscent + currentMaxDescent),null);
            curY += toInch(currentMaxAscent);
            // Maps the baseline to page coordinates; a null result skips painting this line.
            Dimension2D dim = graphics.getDimension(curX,curY,0f,0f);
            if (dim != null)
                {
                int x = toPixel(dim.getWidth());
                int y = toPixel(dim.getHeight());                               
                // Page-spanning field in its first column: the background and side borders are
                // painted one line strip at a time, and the top border only above the first line,
                // stacked upward by the border width.
                if(multiPage && currentColumnCount==1)
		            {
		            if (rtfObject.getBgColor() != null)
		                {
		                graphics.g.setColor(rtfObject.getBgColor());
		                graphics.g.fillRect(x, y - currentMaxAscent, toPixel(pageSize.getWidth()), currentMaxAscent + currentMaxDescent);
		                }
		            if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
		                {
		                int border = rtfObject.getBorder();
		                if(firstLine)
		                    {
		                    for(int i=0; i < border; i++)
		                        {
								graphics.g.setColor(rtfObject.getBorderColor());
				                graphics.g.drawLine(x - border, y-currentMaxAscent - i, x + toPixel(pageSize.getWidth()) + border - 1, y - currentMaxAscent - i);
		                        }
		                    }
				        
				        for (int i = 1; i <= border; i++)
				            {
							graphics.g.setColor(rtfObject.getBorderColor());		                    
				            graphics.g.drawLine(x - i, y - currentMaxAscent, x - i, y + currentMaxDescent);
				            graphics.g.drawLine(x + toPixel(pageSize.getWidth()) + i - 1, y - currentMaxAscent, x + toPixel(pageSize.getWidth()) + i - 1, y + currentMaxDescent);
				            }
		                }
		            }
                else if(multiPage && currentColumnCount > 1 && (toPixel(bottomY)
		                < (toPixel(curY) + currentMaxDescent)))
			        {
                    Dimension2D dim2 = graphics.getDimension(curX, bottomY, 0, 0);
                    int x2 = toPixel(dim2.getWidth());
                    int y2 = toPixel(dim2.getHeight());
    
                    if (rtfObject.getBgColor() != null)
		                {
		                graphics.g.setColor(rtfObject.getBgColor());
		                graphics.g.fillRect(x2, y2, toPixel(pageSize.getWidth()), toPixel(curY) + currentMaxDescent - toPixel(bottomY));
		                }
		            if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
		                {
		                int border = rtfObject.getBorder();
				        for (int i=1; i <= border; i++)
				            {
							graphics.g.setColor(rtfObject.getBorderColor());
				            graphics.g.drawLine(x2 - i, y2, x2 - i, y2 + toPixel(curY) + currentMaxDescent - toPixel(bottomY));
				            graphics.g.drawLine(x2 + toPixel(pageSize.getWidth()) + i - 1, y2, x2 + toPixel(pageSize.getWidth()) + i - 1, y2 + toPixel(curY) + currentMaxDescent - toPixel(bottomY));
				            }
		                }		                    		                    
                    }
                else if(lineNo==0)
                    {
                    if (rtfObject.getBgColor() != null)
		                {
		                graphics.g.setColor(rtfObject.getBgColor());
		                graphics.g.fillRect(x, y - currentMaxAscent, toPixel(pageSize.getWidth()), toPixel(pageHeight));
		                }

                    if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
                        {
						graphics.g.setColor(rtfObject.getBorderColor());
                        graphics.drawRect(x,y - currentMaxAscent,toPixel(pageSize.getWidth()), toPixel(pageHeight),rtfObject.getBorder());
                        }
                    }

                // Shifts x to the current column; e.g. column width 2.0, spacing 0.25 and column 3
                // give a shift of toPixel(4.5).
                x += toPixel((rtfObject.getColumnWidth() + rtfObject.getColumnSpacing()) * (currentColumnCount - 1));

                for (int strNo=0; strNo < theLine.size(); strNo++)
                    {
                    Object[] field = (Object[])theLine.elementAt(strNo);

                    if (field[0] != null && field[0] instanceof Image)
                        {
                        int width = ((Integer)field[1]).intValue();
                        int height = ((Integer)field[2]).intValue();

                        // Graphics implementing IQbGraphics take PNG bytes; when the Jimi encoder
                        // is not included, the image is not drawn there.
                        if(graphics.g instanceof IQbGraphics)
                            {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            if(IOUtil.isJimiIncluded())
                                {
                                PNGJimiEncoder.createPNGImage((Image)field[0],baos,0);
                                byte[] imageData = baos.toByteArray();
                                ((IQbGraphics)graphics.g).drawImage(imageData,1,x,y-height,width,height);
                                }
                            baos.close();
                            }
                        else
                            {
                            // Other graphics draw through ImageData after a MediaTracker waits for
                            // the image to load; an image that fails to load is not drawn.
                            ImageData imageData = new ImageData(new URL("http://temp"),1);
                            imageData.setImage((Image)field[0]);
                            MediaTracker mt = new MediaTracker(ServerMessage.getComponent());
                            mt.addImage((Image)field[0],0);
                            mt.waitForID(0);
                            if (!mt.isErrorID(0))
                                {
                                imageData.draw(graphics.g,x,y-height,width,height,ServerMessage.getComponent());
                                }
                            }

                        // Images sit on the baseline, with their bottom at y, and move x on by
                        // their width.
                        x += width;
                        }
                    else
                        {
                        FontMetrics fontMetrics = getViewerFontMetrics((FontMetrics)field[1],graphics);
                        String str = (String)field[0];
                        graphics.g.setFont(fontMetrics.getFont());
                        graphics.g.setColor((Color)field[2]);
                        // Text goes on the baseline; the underline runs one pixel below it, as
                        // wide as the string's measured bounds.
                        graphics.g.drawString(str,x,y);

                        int width = (int)fontMetrics.getStringBounds(str,graphics.g).getWidth();
                        if(((Boolean)field[3]).booleanValue())
                            graphics.g.drawLine(x,y + 1,x + width,y + 1);

                        x += width;
                        }
                    }
                }
            firstLine = false;
            // Moves curY from the baseline to the bottom of the line.
            curY = curY + toInch(currentMaxDescent);
            }

        // With several columns, the field ends at its lowest column.
        if(bottomY > curY)
            {
            curY = bottomY;
            }
        
        Dimension2D dim = graphics.getDimension(curX,curY,0.0f,0.0f); 
        
             
        if (dim != null)
            {
            // The closing bottom border is drawn downward from curY, into the space reserved below.
            if(multiPage && rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
                {
                int x = toPixel(dim.getWidth());
                int y = toPixel(dim.getHeight());    
                int border = rtfObject.getBorder();
                for (int i=0; i < border; i++)
                    {
					graphics.g.setColor(rtfObject.getBorderColor());
                    graphics.g.drawLine(x - border, y+i, x + toPixel(pageSize.getWidth()) + border - 1, y+i);
                    }
                }               
            }
            // Every bordered field reserves the border's thickness below curY, converted from
            // pixels to inches.
            if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
            	{
            	int border = rtfObject.getBorder();
            	curY = curY + toInch(border);         
            	}
        }

    protected double getDrawablePageHeight()
        {

        // Either the fixed field height or, for a page-spanning field, the parent's page height.
        return pageHeight;
        }

    protected void setPrintOnNewPage(ReportGraphics graphics, ReportSection section) throws Exception
        {
        double thePageHeight = pageSize.getHeight();
        double val = curY % thePageHeight;
        // A curY within 0.001 of a multiple of the page height counts as already being at a page
        // top.
        if (val > (thePageHeight - 0.001) || val < 0.001)
            {
            // already start from a new page, don't do anything
            }
        else if (currentColumnCount < rtfObject.getActualColumnCount())
            {
            if (curY > bottomY) 
                {
                bottomY = curY;
                }
            curY = pageTopY;
     		currentColumnCount++;
            }
        else if (!multiPage)
            {
            if(curY < bottomY)
                {
                curY = bottomY;
                }
            if(curY < trueCurY)
                {
                curY = trueCurY;
                }
            throw new Exception("Rich text field page break. "+curY);
            }
        else
            {
            // Closes the frame on the old page with a bottom border drawn downward from the larger
            // of trueCurY and bottomY; this is skipped before the first line.
            if ( !(firstLine) && rtfObject.isBorderClosed())
                {
                Dimension2D dim = graphics.getDimension(curX, trueCurY > bottomY ? trueCurY : bottomY, 0.0f, 0.0f);
                if (dim != null)
                    {
                    int x = toPixel(dim.getWidth());
                    int y = toPixel(dim.getHeight());

                    if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
                        {
                        int border = rtfObject.getBorder();
                        for (int i=0; i < border; i++)
                            {
							graphics.g.setColor(rtfObject.getBorderColor());
                            graphics.g.drawLine(x - border, y+i, x + toPixel(pageSize.getWidth()) + border - 1, y+i);
                            }
                        }
                    }
                }

            // Jumps to the next page boundary; e.g. page height 11.0 and curY 25.5 give a
            // remainder of 3.5, a step of 7.5, and a curY of 33.0.
            val = curY % thePageHeight;
            if (!(val > (thePageHeight - 0.001) || val < 0.001)) 
                {
                incCurY(thePageHeight - val);
                }

            // The new page becomes the restart point for columns.
            pageTopY = curY;
            currentColumnCount = 1;

            // The parent's repeat sections are drawn at the top of the new page before the field
            // goes on.
            if ( !(parentSectionList == null) && parentSectionList.size() > 0 )
                {
                drawParentRepeatSection(graphics, section);
                }

            // Reopens the frame on the new page with a top border stacked upward from curY.
            if ( !(firstLine) && rtfObject.isBorderClosed())
                {
                Dimension2D dim = graphics.getDimension(curX, curY, 0.0f, 0.0f);
                if (dim != null)
                    {
                    int x = toPixel(dim.getWidth());
                    int y = toPixel(dim.getHeight());

                    if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null)
                        {
                        int border = rtfObject.getBorder();
                        for (int i=1; i <= border; i++)
                            {
							graphics.g.setColor(rtfObject.getBorderColor());
                            graphics.g.drawLine(x - border, y-i, x + toPixel(pageSize.getWidth()) + border - 1, y-i);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Measuring and drawing in draw both use these resized metrics, so line heights match the
     * painted text.
     */
    private FontMetrics getViewerFontMetrics(FontMetrics f, ReportGraphics g)
        {
        Font baseFont = f.getFont();
        return g.textG.getFontMetrics(QbUtil.resizeViewerFont(baseFont, isAdjustFont));
        }
    }
