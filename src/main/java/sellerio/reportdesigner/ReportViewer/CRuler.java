package sellerio.reportdesigner.ReportViewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;

import sellerio.common.util.internal.QbUtil;

/**
 * This class <code>CRuler</code> is the ruler which is painted on the sides of the canvas.
 * It supports both vertical and horizontal style. When resize or ZoomFactor change,
 * the properties must be reset to get consistent result.
 */
public class CRuler extends Panel {
    /**
     * Thickness in pixels of the ruler strip, across its length.
     */
    public final static int SIZE = 19;
    private boolean isVertical;
    private boolean isMetric;
    private int MAXLENGTH;
    private int pageLength;
    private double zoomFactor;
    private int frontMargin;
    private int backMargin;

    /**
     * pageLength may equal pixelSize but not exceed it.
     */
    public CRuler(boolean isVertical, boolean isMetric, int pixelSize,
        int pageLength, int frontMargin, int backMargin, double zoomFactor)
        throws IllegalArgumentException {
        super();
        this.isVertical = isVertical;
        this.isMetric = isMetric;
        MAXLENGTH = pixelSize;
        this.pageLength = pageLength;
        this.zoomFactor = zoomFactor;
        this.frontMargin = frontMargin;
        this.backMargin = backMargin;

		if(this.pageLength > MAXLENGTH) {
			throw new IllegalArgumentException (
					"Max lenght must be greater than page length.");
		}
    }

	/**
	 * This method allows the outer comp to change all properties
	 * @param isVertical true is vertical, false is horizontal
	 * @param zoomFactor
	 */
	public void update(boolean isVertical, boolean isMetric, int pixelSize,
		int pageLength, int frontMargin, int backMargin, double zoomFactor)
		throws IllegalArgumentException {
        this.isVertical = isVertical;
        this.isMetric = isMetric;
        MAXLENGTH = pixelSize;
        this.pageLength = pageLength;
        this.zoomFactor = zoomFactor;
        this.frontMargin = frontMargin;
        this.backMargin = backMargin;

		// The fields are already overwritten when this throws, and the preferred size is not
		// updated.
		if(this.pageLength > MAXLENGTH) {
			throw new IllegalArgumentException (
					"Max lenght must be greater than page length.");
		}

        if (this.isVertical) {
            setPreferredHeight(MAXLENGTH);
        } else {
            setPreferredWidth(MAXLENGTH);
        }
    }

    /**
     * Set zoom factor to new value. The other properties keep the same
     * @param zoomFactor
     */
    public void setZoomFactor(double zoomFactor) {
		// Values below 0.2 are clamped to 0.2, so the coarsest tick spacing is the smallest used.
		if( zoomFactor == this.zoomFactor )
			return;

		if( zoomFactor < 0.2 ) {
			this.zoomFactor = 0.2;
		} else {
			this.zoomFactor = zoomFactor;
		}
    }

    /*
    * Set preferred max length
    */
    void setMaxLength(int pixelSize) {
        MAXLENGTH = pixelSize;
        if (isVertical) {
            setPreferredHeight(MAXLENGTH);
        } else {
            setPreferredWidth(MAXLENGTH);
        }
    }

    public void setIsMetric(boolean isMetric){
    	this.isMetric = isMetric;
    	repaint();
	}

    public boolean isMetric(){
    	return isMetric;
    }

    /**
     * Both bodies are empty, so update and setMaxLength have no effect on size here.
     */
    public void setPreferredHeight(int maxLength) {
    }

    public void setPreferredWidth(int maxLength) {
    }

    public void paint(Graphics g) {
        paintComponent(g);
    }

    /**
     * Paint ruler
     */
    public void paintComponent(Graphics g) {
        int pageSize = 0;

		// steps are counted in twentieths of an inch (or of a cm)
		if(!isMetric)
		{
			if( zoomFactor < 0.5 ) {
				pageSize = 20; //1 inch
			} else if (zoomFactor < 0.75) {
				pageSize = 5; //1/4 inch
			} else {
				pageSize = 2; //1/10 inch
			}
		} else
		{
			if( zoomFactor < 0.5 ) {
				pageSize = 40; //2 cm
			} else if ( zoomFactor < 0.75 ) {
				pageSize = 20; //1cm
			} else {
				pageSize = 5; //.25cm
			}
		}

        Graphics2D g2d = (Graphics2D) g;

        //fill ruler
        g2d.setColor(Color.gray);

        if (!isVertical) {
            g2d.fillRect(0, 0, MAXLENGTH, SIZE);
        } else {
            g2d.fillRect(0, 0, SIZE, MAXLENGTH);
        }

        g2d.setColor(Color.white);

        //fill the page
        if (!isVertical) {
            // The page starts 50 pixels into the ruler and is scaled by the zoom; tick positions
            // use the same offset.
            g2d.fillRect(50, 0, (int)(pageLength * zoomFactor), SIZE);
        } else {
            g2d.fillRect(0, 50, SIZE, (int)(pageLength * zoomFactor));
        }

        g2d.setFont(new Font("SansSerif", Font.PLAIN, 10));
        g2d.setColor(Color.black);

        final String metricString = isMetric ? "cm":"in";

        //draw some metric string
        if (!isVertical) {
            g2d.drawString(metricString, 52, SIZE - 11);
        } else {
            g2d.drawString(metricString, 1, 59);
        }

        int delta = 0;
        double multi = 1;
        int pos;

		if (isMetric)
			multi = 2.54;

        // Page length in units, times 20. For example, a 720-pixel page with toPixel(1.0) at 72 is
        // 10 in, giving 200 steps, or 25.4 cm, giving 508 steps.
        double max = (double) pageLength / QbUtil.toPixel(1.0) * multi * 20;

        //draw the little dash marks
        for (double i = 1; i < max; i++) {
			delta = 0;

            // Turns step i back into inches (dividing cm by 2.54), applies the zoom, converts to
            // pixels and adds the 50-pixel page offset.
            pos = QbUtil.toPixel(i / 20 / multi * zoomFactor) + 50;

            String s = null;

            if ((i % pageSize) == 0) {
                // Every 20th step is a whole unit and gets a 4-pixel tick with its number. Other
                // drawn steps get a 2-pixel tick.
                if ((i % 20) == 0) {
                    delta = 4;
                    s = Integer.toString((int) i / 20);
                } else {
                    delta = 2;
                }

                if (!isVertical) {
                    //draw plot mark
					if(s != null) {
						g2d.drawString(s, pos - 3, SIZE - 11);
                    }
                    g2d.drawLine(pos, SIZE - 1, pos, SIZE - delta - 1);
                } else {
					if(s != null) {
						g2d.drawString(s, 1, pos + 3);
                    }

                    g2d.drawLine(SIZE - 1, pos, SIZE - delta - 1, pos);
                }
            }
        }
    }
}
