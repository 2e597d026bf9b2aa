/*
 * Draws page-level content for one page: the background colour or image, plus the page header and
 * footer sections that PageBufferGraphics draws through it. It never moves content to another
 * page, and positions are only offset by its start point, with no section mapping.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Graphics;

import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.util.Dimension2D;

/**
 * PageGraphics
 */
public class PageGraphics extends ReportGraphics
{
    /**
     * White unless the report sets a colour; the image stays null when the report has none.
     */
    private Color backgroundColor;
    private ReportImage backgroundImage;

    public PageGraphics(ReportUI reportUI, Graphics g, double startX, double startY)
    {
        super(reportUI, g, startX, startY, 0,0,0,0); //we dont need page section for pageG
        backgroundColor = Color.white;
        backgroundImage = null;
        if(reportUI.report.getBackgroundColor()!=null)
            backgroundColor = reportUI.report.getBackgroundColor();
        if(reportUI.report.getBackgroundImage()!=null)
            backgroundImage = reportUI.report.getBackgroundImage();
    }

    boolean isDrawEnabled(double y)
    {
        return true;
    }


    Dimension2D getDimension(double itemX, double itemY, double maxX, double h)
    {
        //pageG is used for drawing page only
        if(drawingSubReport && itemX >=pageW)
            return null;
        return new Dimension2D(itemX + curX, itemY + curY);
    }


    void drawPage(double width, double height)
    {
        // Without a graphics context nothing is drawn. The fill covers the full page in pixels
        // before the image, so the image lies on top.
        if(g==null)
            return;
        setColor(backgroundColor);
        g.fillRect(0,0,toPixel(width), toPixel(height));
        drawBackgroundImage(width, height);
    }


    private void drawBackgroundImage(double width, double height)
    {
        if(backgroundImage == null) return;
        // Option 1 stretches the image to the page by setting its size temporarily. The original
        // size is restored afterwards, even when drawing fails, so the report element keeps its
        // own size.
        if(backgroundImage.getImageOption() == 1)
        {
            double oldW = backgroundImage.getWidth();
            double oldH = backgroundImage.getHeight();
            backgroundImage.setWidth(width);
            backgroundImage.setHeight(height);
            try
            {
                drawImage(backgroundImage, new Dimension2D(0,0));
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
            backgroundImage.setWidth(oldW);
            backgroundImage.setHeight(oldH);
            return;
        }
        else if(backgroundImage.getImageOption() == 2)
        {
            // Option 2 tiles from the top-left corner. A tile is drawn while its corner is inside
            // the page, so edge tiles may extend past it.
            double itemX=0, itemY=0;
            for(; itemY < height; itemY += backgroundImage.getHeight())
            {
                for(itemX=0; itemX < width; itemX += backgroundImage.getWidth())
                {
                    try
                    {
                        drawImage(backgroundImage, new Dimension2D(itemX, itemY));
                    }catch(Exception ex){ex.printStackTrace();}
                }
            }
            return;
        }
        //any other option centers the image on the page
        double x = (width - backgroundImage.getWidth())/2.0;
        // Example: a page width of 8.5 and an image width of 2.5 give x 3. An image larger than
        // the page gets a negative offset.
        double y = (height - backgroundImage.getHeight())/2.0;
        try
        {
            drawImage(backgroundImage, new Dimension2D(x, y));
        }catch(Exception ex){ex.printStackTrace();}
    }
}
