package sellerio.common.util.internal;

import com.iv.flash.api.AlphaColor;
import com.iv.flash.api.FlashFile;
import com.iv.flash.api.Frame;
import com.iv.flash.api.Instance;
import com.iv.flash.api.Matrix;
import com.iv.flash.api.Rect;
import com.iv.flash.api.Script;
import com.iv.flash.api.image.Bitmap;
import com.iv.flash.api.shape.FillStyle;
import com.iv.flash.api.shape.LineStyle;
import com.iv.flash.api.shape.Shape;
import com.iv.flash.api.text.Font;
import com.iv.flash.api.text.FontDef;
import com.iv.flash.api.text.Text;
import com.iv.flash.api.text.TextItem;
import com.iv.flash.util.FlashBuffer;
import com.iv.flash.util.FlashOutput;
import com.iv.flash.util.IVException;
import com.iv.flash.util.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;

import sellerio.util.gif.GifEncoder;

/**
 * This class extends java.awt.Graphics in order to allow a user to take an
 * existing application written to work with AWT Graphics and generate a
 * Flash movie instead.
 */
public class FlashGraphics extends Graphics implements IFlashGraphics {

     /**
      * Every drawing call adds a new instance to the single frame below; nothing already added is
      * removed, so later calls only paint over earlier ones.
      */
     FlashFile file; // flash movie file
     Frame frame; // main frame of that movie
     /**
      * Stays null until setFont is called, and drawString passes it on as it is.
      */
     Font font; // current font
     /**
      * The size actually used for text, which setFont may set two points below the AWT font size.
      */
     int fontSize = 12; // fontsize
     AlphaColor color; // current drawing color
     /**
      * Every coordinate and size goes through num(), so 10 drawing units become 170 movie units.
      */
     final int PT_RATIO = 17; // scaling factor from drawing units to movie units
     /**
      * Used by drawCurve: the control point sits 92 percent of the way along one axis and 8
      * percent along the other, near the outer corner of each quarter ellipse.
      */
     final double CONT_RATIO = 0.92; // control points for a quadratic
						// bezier curve
     int depth = 1; // depth in that frame
     /**
      * Every shape and text gets the whole movie area as its bounds, not its own extent.
      */
     Rect boundingBox; // Bounds
     java.awt.Font awtFont;
     Color awtColor;
     /**
      * Null means images are encoded with no transparent color.
      */
     Color transparentColor;

	/**
	 * Constructor.
	 * @param width int -- width of movie
	 * @param height int -- height of movie
	 */
	public FlashGraphics(int width, int height) {
		file = FlashFile.newFlashFile();
		// The main script holds the one frame that every drawing method adds to.
		Script mainScript = new Script(1);
		mainScript.setMain();
		file.setMainScript(mainScript);
		frame = mainScript.newFrame();
		// Starts in opaque black, with the Flash and AWT color fields kept in step as setColor
		// does.
		color = new AlphaColor(0, 0, 0);
		awtColor = new Color(0,0,0);
		// Stored in movie units: a 400 by 300 movie gives a rectangle from (0,0) to (6800,5100).
		boundingBox = new Rect( num(0), num(0), num(width), num(height) );
	}


	/**
	* Draws the outline of the specified rectangle. The left and right edges
	* of the rectangle are at x and x + width. The top and bottom edges are
	* at y and y + height. The rectangle is drawn using the graphics context's
	* current color.
	* @param x the x coordinate of the rectangle to be drawn.
	* @param y the y coordinate of the rectangle to be drawn.
	* @param width the width of the rectangle to be drawn.
	* @param height the height of the rectangle to be drawn.
	*/
	public void drawRect(int x, int y, int width, int height) {
		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		shape.rectangle( new Rect( num(x), num(y), num(x+width), num(y+height) ) );
		shape.setBounds(boundingBox);
		// getDepth gives each shape its own depth, so shapes drawn later stack above earlier ones.
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}

	/**
	* Draws the outline of the specified rectangle. No 3-D highlighting is
	* applied; the rectangle is drawn like drawRect.
	* @param x the x coordinate of the rectangle to be drawn
	* @param y the y coordinate of the rectangle to be drawn
	* @param width the width of the rectangle to be drawn
	* @param height the height of the rectangle to be drawn
	* @param raised ignored
	*/
	public void draw3DRect(int x, int y, int width, int height,
							boolean raised)   {
		// raised is ignored, so both variants give the same plain outline.
		drawRect(x, y, width, height);
	}   // draw3DRect


	/**
	 * Draws an outlined round-cornered rectangle using this graphics context's current color.
	 * @param x The x coordinate of the rectangle to be drawn.
	 * @param y The y coordinate of the rectangle to be drawn.
	 * @param width The width of the rectangle to be drawn.
	 * @param height The height of the rectangle to be drawn.
	 * @param arcWidth The horizontal diameter of the arc at the four corners.
	 * @param arcHeight The vertical diameter of the arc at the four corners.
	 */
	public void drawRoundRect(int x, int y, int width, int height,
							  int arcWidth, int arcHeight) {

		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		// Each corner spans half the arc diameter, rounded half up: arcWidth 10 gives 5, arcWidth
		// 5 gives 3.
		int arcW = (int) Math.round(arcWidth/2.0);
		int arcH = (int) Math.round(arcHeight/2.0);
		// top line
		shape.moveTo(num(x+arcW), num(y));
		// Each corner is one quadratic curve whose control point is the rectangle corner itself;
		// the path ends at its start, so the outline is closed.
		shape.lineTo(num(x+width-arcW), num(y));
		// top-right curve
		shape.curveTo(num(x+width), num(y), num(x+width), num(y+arcH));
		// right line
		shape.lineTo(num(x+width), num(y+height-arcH));
		// bottom-right curve
		shape.curveTo(num(x+width), num(y+height), num(x+width-arcW), num(y+height));
		// bottom line
		shape.lineTo(num(x+arcW), num(y+height));
		// bottom-left curve
		shape.curveTo(num(x), num(y+height), num(x), num(y+height-arcH));
		// left line
		shape.lineTo(num(x), num(y+arcH));
		// top-left curve
		shape.curveTo(num(x), num(y), num(x+arcW), num(y));

		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	* Draws the outline of an oval. The result is a circle or ellipse that
	* fits within the rectangle specified by the x, y, width, and height
	* arguments.
	* @param x the x coordinate of the rectangle in which to draw the oval.
	* @param y the y coordinate of the rectangle in which to draw the oval.
	* @param width the width of the rectangle in which to draw the oval.
	* @param height The height of the rectangle in which to draw the oval.
	*/
	public void drawOval(int x, int y, int width, int height) {
		// handle circles
		if (width==height) {
			// A 0..360 sweep in drawArc gives 361 points joined by 360 straight segments.
			drawArc(x, y, width, height, 0, 360);
			return;
		}
		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		// The four curves run clockwise on screen from the top middle through the right, bottom
		// and left middles back to the top.
		int widthHalf = (int) Math.round(width/2.0);
		int heightHalf = (int) Math.round(height/2.0);
		// east
		shape.moveTo(num(x+widthHalf), num(y));
		// Each drawCurve call must start where the previous one ended, since curveTo receives only
		// the control and end points.
		drawCurve(shape, num(x+widthHalf), num(y), num(widthHalf), num(heightHalf));
		// south
		drawCurve(shape, num(x+width), num(y+heightHalf), num(-widthHalf), num(heightHalf));
		// west
		drawCurve(shape, num(x+widthHalf), num(y+height), num(-widthHalf), num(-heightHalf));
		// north
		drawCurve(shape, num(x), num(y+heightHalf), num(widthHalf), num(-heightHalf));

		// setBounds
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}

	/**
	* Fills the specified rectangle. The left and right edges of the
	* rectangle are at x and x + width. The top and bottom edges are
	* at y and y + height. The rectangle is filled
	* using the graphics context's current color.
	* @param x the x coordinate of the rectangle to be filled.
	* @param y the y coordinate of the rectangle to be filled.
	* @param width the width of the rectangle to be filled.
	* @param height the height of the rectangle to be filled.
	*/
	public void fillRect(int x, int y, int width, int height) {
		Shape shape = new Shape();
		shape.setFillStyle0(FillStyle.newSolid(color));
		shape.rectangle( new Rect( num(x), num(y), num(x+width), num(y+height) ) );
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	* Fills the specified rectangle with the current color. No 3-D
	* highlighting is applied.
	* @param x the x coordinate of the rectangle to be filled
	* @param y the y coordinate of the rectangle to be filled
	* @param width the width of the rectangle to be filled
	* @param height the height of the rectangle to be filled
	* @param raised ignored
	*/
	public void fill3DRect(int x, int y, int width, int height, boolean raised)   {
		// same as fillRect
		fillRect(x, y, width, height);
	}   // fill3DRect

	/**
	 * Fills the specified rounded corner rectangle with the current color.
	 * @param x The x coordinate of the rectangle to be filled.
	 * @param y The y coordinate of the rectangle to be filled.
	 * @param width The width of the rectangle to be filled.
	 * @param height The height of the rectangle to be filled.
	 * @param arcWidth The width of the arc to be used in rounding the corners.
	 * @param arcHeight The height of the arc to be used in rounding the corners.
	 */
	public void fillRoundRect(int x, int y, int width, int height,
							   int arcWidth, int arcHeight) {

		Shape shape = new Shape();
		shape.setFillStyle0(FillStyle.newSolid(color));
		// The path ends at its starting point, which closes the filled area.
		int arcW = (int) Math.round(arcWidth/2.0);
		int arcH = (int) Math.round(arcHeight/2.0);
		// top line
		shape.moveTo(num(x+arcW), num(y));
		shape.lineTo(num(x+width-arcW), num(y));
		// top-right curve
		shape.curveTo(num(x+width), num(y), num(x+width), num(y+arcH));
		// right line
		shape.lineTo(num(x+width), num(y+height-arcH));
		// bottom-right curve
		shape.curveTo(num(x+width), num(y+height), num(x+width-arcW), num(y+height));
		// bottom line
		shape.lineTo(num(x+arcW), num(y+height));
		// bottom-left curve
		shape.curveTo(num(x), num(y+height), num(x), num(y+height-arcH));
		// left line
		shape.lineTo(num(x), num(y+arcH));
		// top-left curve
		shape.curveTo(num(x), num(y), num(x+arcW), num(y));

		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}

	/**
	* Fills the specified oval with the current color. The oval is filled within the rectangle specified by the x, y,
	* width, and height arguments.
	* @param x the x coordinate of the rectangle in which to draw the oval.
	* @param y the y coordinate of the rectangle in which to draw the oval.
	* @param width the width of the rectangle in which to draw the oval.
	* @param height the height of the rectangle in which to draw the oval.
	*/
	public void fillOval(int x, int y, int width, int height) {
		// handle circles
		if (width==height) {
			// fillArc starts and ends a full sweep on the rim, so no radius line appears.
			fillArc(x, y, width, height, 0, 360);
			return;
		}
		Shape shape = new Shape();
		shape.setFillStyle0(FillStyle.newSolid(color));
		int widthHalf = (int) Math.round(width/2.0);
		int heightHalf = (int) Math.round(height/2.0);
		// east
		shape.moveTo(num(x+widthHalf), num(y));
		drawCurve(shape, num(x+widthHalf), num(y), num(widthHalf), num(heightHalf));
		// south
		drawCurve(shape, num(x+width), num(y+heightHalf), num(-widthHalf), num(heightHalf));
		// west
		drawCurve(shape, num(x+widthHalf), num(y+height), num(-widthHalf), num(-heightHalf));
		// north
		drawCurve(shape, num(x), num(y+heightHalf), num(widthHalf), num(-heightHalf));
		// setBounds
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}

	/**
	 * Draw a sequence of connected lines ending at the last point, but doesn't close the polyline.
	 * @param xPoints int[] the x corrdinates for each point
	 * @param yPoints int[] the y corrdinates for each point
	 * @param nPoints int the total number of points
	 */
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		// Element 0 is read before nPoints is looked at, so at least one point is required; empty
		// arrays throw ArrayIndexOutOfBoundsException.
		shape.moveTo(num(xPoints[0]), num(yPoints[0]));
		// Stops at nPoints or the length of xPoints, whichever is smaller; with one point only the
		// move is made.
		for (int i=1; i<Math.min(nPoints, xPoints.length); i++) {
			shape.lineTo(num(xPoints[i]), num(yPoints[i]));
		}
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	* Draws a closed polygon defined by arrays of x and y coordinates.
	* Each pair of (x, y) coordinates defines a point.
	* The figure is closed by a line back to the first point.
	* @param xPoints A an array of x points
	* @param yPoints A an array of y points
	* @param nPoints The total number of points.
	*/
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// must close shape for draw
		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		// As in drawPolyline, element 0 is read unconditionally, so at least one point is
		// required.
		shape.moveTo(num(xPoints[0]), num(yPoints[0]));
		for (int i=1; i<nPoints; i++) {
			shape.lineTo(num(xPoints[i]), num(yPoints[i]));
		}
		// close shape
		shape.lineTo(num(xPoints[0]), num(yPoints[0]));
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	 * Draws an unfilled arc within the rectangle whose topleft coord is at (x,y).
	 * Only circular arcs are supported; the radius is taken from the width.
	 * @param x Topleft x coord of rectangle enclosing arc.
	 * @param y Topleft y coord of rectangle enclosing arc.
	 * @param width Width of arc.
	 * @param height Height of arc.
	 * @param startAngle The angle (in degrees) at which the arc will start (0 is East).
	 * @param arcAngle The number of degrees the arc will extend from its starting point,
	 * its size normalized into 0..360, drawn counter-clockwise, or clockwise when negative.
	 */
	public void drawArc(int x, int y, int width, int height,
						int startAngle, int arcAngle) {
		// Only the width sets the radius; an unequal height is reported on standard output and
		// otherwise ignored.
		if (width!=height) {
			System.out.println("FLASH GRAPHICS: drawArc(...)");
		}
		// convert to positive
		startAngle = absAngle(arcAngle < 0 ? startAngle+arcAngle : startAngle);
		// Both angles are mapped into 0..360: a negative sweep is drawn counter-clockwise from its
		// end point, so 0 with -90 covers 270..360, and 720 becomes 360.
		arcAngle = absAngle(Math.abs(arcAngle));
		double radius = (double) width/2;
		// The center is offset by the radius truncated to an int: width 7 gives radius 3.5 and a
		// center 3 units from x.
		int xw = x+(int) Math.abs(radius);
		int yw = y+(int) Math.abs(radius);
		Shape shape = new Shape();
		shape.setLineStyle(new LineStyle(1, color));
		// One point per degree with both ends included: a 90 degree sweep gives 91 points; a sweep
		// of 0 gives only the starting move.
		for (double ang=0; ang<=arcAngle; ang+=1) {
			int xp = (num( (Math.cos(toRadians(startAngle+ang))*radius) +xw) );
			// Sine is subtracted because y grows downward, so increasing angles run
			// counter-clockwise on screen, with 0 at East.
			int yp = (num( yw-(Math.sin(toRadians(startAngle+ang))*radius) ));
			if (ang==0) {
				shape.moveTo(xp, yp);
			} else {
				shape.lineTo(xp, yp);
			}
		}
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}



	/**
	 * Fills an arc within the rectangle whose topleft coord is at (x,y).
	 * Only circular arcs are supported; the radius is taken from the width.
	 * @param x Topleft x coord of rectangle enclosing arc.
	 * @param y Topleft y coord of rectangle enclosing arc.
	 * @param width Width of arc.
	 * @param height Height of arc.
	 * @param startAngle The angle (in degrees) at which the arc will start (0 is East).
	 * @param arcAngle The number of degrees the arc will extend from its starting point,
	 * its size normalized into 0..360, drawn counter-clockwise, or clockwise when negative.
	 */
	public void fillArc(int x, int y, int width, int height,
						int startAngle, int arcAngle) {
		if (width!=height) {
			System.out.println("FLASH GRAPHICS: fillArc(...)");
		}

		startAngle = absAngle(arcAngle < 0 ? startAngle+arcAngle : startAngle);
		arcAngle = absAngle(Math.abs(arcAngle));

		double radius = (double) width/2;
		int xw = x+Math.abs((int) radius);
		int yw = y+Math.abs((int) radius);

		Shape shape = new Shape();
		shape.setFillStyle0(FillStyle.newSolid(color));
		// a full circle starts at the rightmost point instead of the center
		if (arcAngle >= 360) {
			// A full circle starts on the rim so no radius line is drawn; any smaller sweep starts
			// at the center, giving a pie wedge.
			shape.moveTo(num(x+width), num(yw));
		} else {
			shape.moveTo(num(xw), num(yw));
		}

		// Unlike drawArc, every arc point is a lineTo, joining the starting point to the first
		// point on the rim.
		for (double ang=0; ang<=arcAngle; ang+=1) {
			shape.lineTo( num( (Math.cos(toRadians(startAngle+ang))*radius) +xw),
					num( yw-(Math.sin(toRadians(startAngle+ang))*radius) ) );
		}
		// close shape at the same point it started from
		if (arcAngle >= 360) {
                // Returning to the starting point closes the fill region.
                shape.lineTo(num(x + width), num(yw));
            } else {
                shape.lineTo(num(xw), num(yw));
            }
            shape.setBounds(boundingBox);
            frame.addInstance(shape, getDepth(), new Matrix(), null);
        }


	/**
	 * converts degree to radian.
	 * @param degrees double
	 */
	private double toRadians(double degrees)
	{
	  return (degrees * Math.PI)/180.0;
	}


	/**
	 * Fills a closed polygon that is defined by x,y coordinates.
	 * Each pair of (x,y) coordinates defines a point.
	 * The current color is used to fill the polygon.
	 * @param xPoints A an array of x points
	 * @param yPoints A an array of y points
	 * @param nPoints The total number of points.
	 */
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {

		Shape shape = new Shape();
		shape.setFillStyle0(FillStyle.newSolid(color));
		shape.moveTo(num(xPoints[0]), num(yPoints[0]));
		for (int i=1; i<nPoints; i++) {
			shape.lineTo(num(xPoints[i]), num(yPoints[i]));
		}
		shape.lineTo(num(xPoints[0]), num(yPoints[0]));
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	* Draws a line between the specified (x,y) coordinates.
	* @param x1 the first point's x coordinate.
	* @param y1 the first point's y coordinate.
	* @param x2 the second point's x coordinate.
	* @param y2 the second point's y coordinate.
	*/
	public void drawLine(int x1, int y1, int x2, int y2) {
		Shape shape = new Shape();
		shape.setLineStyle( new LineStyle(1, color));
		shape.line( num(x1), num(y1), num(x2), num(y2) );
		shape.setBounds(boundingBox);
		frame.addInstance(shape, getDepth(), new Matrix(), null);
	}


	/**
	 * Draws the text given by the specified string, using this graphics
	 * context's current font and color. The text is placed so that its
	 * top is one font size above y.
	 * @param text The string to be drawn.
	 * @param x x coordinate of string to be drawn.
	 * @param y y coordinate of string to be drawn.
	 */
	public void drawString(String text, int x, int y) {
		Text txt = Text.newText();
		// Font and size come from the last setFont; before any setFont the font is null and the
		// size is 12.
		txt.addTextItem(new TextItem(text, font, num(fontSize), color));
		txt.setBounds(boundingBox);

		Matrix m = new Matrix();
		m.translateX(num(x));
		// The top edge is placed fontSize units above y: with fontSize 10 and y 100 the
		// translation is num(90), which is 1530.
		m.translateY(num(y-fontSize));
		frame.addInstance( txt, getDepth(), m, null);
	}


	/**
	* Not supported; only prints a message.
	* @param iterator the iterator whose text is to be rendered.
	* @param x the x coordinate.
	* @param y the y coordinate.
	*/
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		System.err.println("drawString(java.text.AttributedCharacterIterator,..) not supported");
	}



	/**
	* Rotation is not supported; prints a message and draws the string
	* unrotated at (x,y) with the current font and color.
	* @param s String Specified string to draw.
	* @param font ignored
	* @param color ignored
	* @param iTheta float ignored
	* @param x int X coordinate.
	* @param y int y coordinate.
	*/
	public void drawRotateString(String s, Font font, com.iv.flash.api.Color color,
								float iTheta, int x, int y) {
		// The font, color and angle arguments are ignored; the current font and color are used.
		System.out.println("FLASH GRAPHICS: drawRotateString(...)");
		drawString(s, x, y);
	}


	/**
	* Sets this graphics context's current color to the specified color.
	* All subsequent graphics operations using this graphics context use
	* this specified color. A null color is ignored.
	* @param color the new rendering color.
	*/
	public void setColor(Color color) {
		if (color == null) return;
		this.awtColor = color;
		// Only red, green and blue are copied, so alpha does not reach the movie; getColor still
		// returns the AWT color as given.
		this.color = new AlphaColor(color.getRed(), color.getGreen(), color.getBlue());
	}



	/**
	 * Sets this graphics context's font to the specified font. All subsequent
	 * text operations using this graphics context use this font.
	 * @param font the font.
	 */
	public void setFont(java.awt.Font font) {
		awtFont = font;
		// A null font throws a NullPointerException from mapFont.
		this.font = mapFont(font);
		fontSize = (font.getSize());
		// make fonts visible
		if (fontSize > 6) {
			// Sizes above 6 are drawn two points smaller: 12 becomes 10, while 6 and below stay as
			// given.
			fontSize = (fontSize-2);
		}
	}


	@Override
        public boolean drawImage(Image img, int x, int y, Color bgcolor,ImageObserver observer) {
            // AWT reports -1 for a size that is not yet known, and that value is passed on
            // unchanged.
            return  drawImage(img,x,y,
                    img.getWidth(observer),img.getHeight(observer),
                    bgcolor,observer);
	}

      public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
       return  drawImage(img,x,y,
              img.getWidth(observer),img.getHeight(observer),observer);
      }

      /**
         * Sets the color that is written as transparent when images are encoded.
         * @param transparentColor the transparent color, or null for none
         */
	public void setTransparentColor(Color transparentColor) {
        this.transparentColor = transparentColor;
	}

        public boolean drawImage(Image img, int x, int y,
                       int width, int height,
                       Color bgcolor,
                       ImageObserver observer) {
		return drawImage(img, x, y, x+width, y+height, 0, 0,
			img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
	}

        /**
                 * Draws the image with its top-left corner at (<i>x</i>,&nbsp;<i>y</i>)
                 * into a rectangle of the given size.
                 * @param     img        the specified image to be drawn.
                 * @param     x the <i>x</i> coordinate.
                 * @param     y the <i>y</i> coordinate.
                 * @param     width         the width of the rectangle.
                 * @param     height        the height of the rectangle.
                 * @param     observer      object used to query the image size.
                 * @see       java.awt.Image
                 * @see       java.awt.image.ImageObserver
                 */
	public boolean drawImage(Image img, int x, int y,
							int width, int height,
							ImageObserver observer) {
		return drawImage(img, x, y, x+width, y+height, 0, 0,
			img.getWidth(observer), img.getHeight(observer), observer);
	}


       /**
                          * Draws the image into the destination rectangle without a
                          * background color.
                          * @see       java.awt.Image
                          * @see       java.awt.image.ImageObserver
                          */
            public boolean drawImage(Image img,
                         int dx1, int dy1, int dx2, int dy2,
                         int sx1, int sy1, int sx2, int sy2,
                         ImageObserver observer){
            return   drawImage(img, dx1,  dy1,  dx2,  dy2, sx1,  sy1,  sx2,  sy2,
                        null, observer);
           }

          	/**
                         * Encodes the image as a GIF sized to the destination rectangle
                         * and places it as a bitmap at the first corner of that rectangle.
                         * The source rectangle and the background color are ignored.
                         * @param     img        the specified image to be drawn.
                         * @param     x1 the <i>x</i> coordinate of the first corner of the
                         *            destination rectangle.
                         * @param     y1 the <i>y</i> coordinate of the first corner of the
                         *            destination rectangle.
                         * @param     x2 the <i>x</i> coordinate of the second corner of the
                         *            destination rectangle.
                         * @param     y2 the <i>y</i> coordinate of the second corner of the
                         *            destination rectangle.
                         * @return    true if the image was added, false if encoding failed
                         * @see       java.awt.Image
                         * @see       java.awt.image.ImageObserver
                         */
	    public boolean drawImage(Image img,
                         int x1, int y1, int x2, int y2,
                         int sx1, int sy1, int sx2, int sy2, Color bgColor,
                         ImageObserver observer){

			try {
			// Only the destination size is used; the source rectangle and bgColor play no part.
			int width = x2-x1;
			int height = y2-y1;
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			GifEncoder ge = new GifEncoder(img,
				width, height, 0,0, width, height, Color.white.getRGB(),
				os);
                        // Transparency is set only when a color was given through
                        // setTransparentColor.
                        if (transparentColor != null) {
                            ge.setTransparentColor(transparentColor);
                        }
			ge.encode();
			os.flush();
			os.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// encoded data.
			Instance instImg = Bitmap.newBitmap( new FlashBuffer(os.toByteArray()) ).newInstance();
			// Only x1 and y1 position the bitmap; x2 and y2 only set its size.
			instImg.matrix.translate(num(x1),num(y1));
			frame.addInstance(instImg, getDepth());
			return true;
			} catch (Exception ex) {
				// Any failure, including one from the encoder, is printed and returned as false;
				// no instance is added and no depth is used, because adding comes last.
				ex.printStackTrace();
				return false;
			}
    }


      /**
	* Draws a quadratic curve, used to draw ellipses
	* <br>Draw a curve (starting from) x , y to
	* x+dx, y+dy, with a control point derived from
	* the deltas and CONT_RATIO.
	* @param shape the shape to draw into
	*/
	private void drawCurve(Shape shape, int x, int y, int dx, int dy) {
		// desired anchor point
		int x2 = x+dx;
		// Arguments are already in movie units, and (x, y) must be the current pen position.
		int y2 = y+dy;
		// calculate control point
		int cx = 0;
		int cy = 0;
		// quandrant 1 : +,+
		if ( (dx>0) && (dy>0) ) {
			// Near the corner (x+dx, y): for x=0, y=0, dx=100, dy=50 the control point is (92, 4).
			cx = (int) Math.round(x+CONT_RATIO*dx);
			cy = (int) Math.round((y+dy)-(dy*CONT_RATIO));
		// quandrant 2 : -,+
		} else if ( (dx<0) && (dy>0) ) {
			// Near the corner (x, y+dy): the x offset is 8 percent of dx and the y offset 92
			// percent of dy.
			cx = (int) Math.round( (x+dx)-(dx*CONT_RATIO) );
			cy = (int) Math.round( (y+CONT_RATIO*dy) );
		// quandrant 3 : -,-
		} else if ( (dx<0) && (dy<0) ) {
			// Same formula as the first quadrant, again near (x+dx, y), now with negative deltas.
			cx = (int) Math.round(x+CONT_RATIO*dx);
			cy = (int) Math.round((y+dy)-(dy*CONT_RATIO));
		// quandrant 4 : +,-
		} else if ( (dx>0) && (dy<0) ) {
			// Same formula as the second quadrant, again near (x, y+dy).
			cx = (int) Math.round( (x+dx)-(dx*CONT_RATIO) );
			cy = (int) Math.round( (y+CONT_RATIO*dy) );
		}
		// draw curve
		shape.curveTo(cx, cy, x2, y2);
	}


	/**
	* returns angle in proper format
	* @param angle the angle in degrees
	*/
	private int absAngle(int angle) {
		// make sure angle is positive
		while (angle < 0) {
			// Loops rather than using %, so 360 stays 360 and a full sweep is kept; -360 becomes
			// 0.
			angle = angle+360;
		}
		// make sure angle is not more than 360
		while (angle > 360) {
			angle = angle-360;
		}
		return angle;
	}


	public void clearRect(int x, int y, int width, int height) {
		Color whiteColor = new Color(255,255,255);
		// Always clears to white; both color fields are saved and restored directly because
		// setColor replaces both.
		AlphaColor old = color;
		Color oldAwtColor = awtColor;
		setColor(whiteColor);
		fillRect(x, y, width, height);
		color = old;
		awtColor = oldAwtColor;
	}


	public void clipRect(int x, int y, int width, int height) {
		// Clipping is ignored, so later drawing is never clipped.
		System.err.println("clipRect not supported");
	}


	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		System.err.println("copyArea not supported");
	}


	public Graphics create() {
		System.err.println("create not supported");
		// Callers that derive a new context get null.
		return null;
	}


	public Graphics create(int x, int y, int width, int height) {
		System.err.println("create not supported");
		return null;
	}


	/**
	 * Does nothing, so drawing and export still work afterwards.
	 */
	public void dispose() {
		// do nothing
	}

	public java.awt.Shape getClip() {
		System.err.println("getClip not supported");
		return null;
	}


	public Rectangle getClipRect() {
		System.err.println("getClipRect not supported");
		return null;
	}


	public Rectangle getClipBounds() {
		System.err.println("getClipBounds not supported");
		return null;
	}


	public java.awt.Font getFont() {
		// Null until setFont is first called.
		return this.awtFont;
	}


	public Color getColor() {
        return awtColor;
	}


	public FontMetrics getFontMetrics(java.awt.Font font) {
		// Metrics reflect the AWT font at its full size, not the smaller fontSize used when text
		// is drawn.
		return (Toolkit.getDefaultToolkit()).getFontMetrics(font);
	}

	public void setClip(int x, int y, int width, int height) {
		System.err.println("setClip not supported");

	}


	public void setClip(java.awt.Shape shape) {
		System.err.println("setClip not supported");
	}


	public void setPaintMode() {
		System.err.println("setPaintMode not supported");
	}


	public void setXORMode(Color color) {
		System.err.println("setXORMode not supported");
	}


	public void translate(int x, int y) {
		// Translation is ignored, so coordinates always stay relative to the movie origin.
		System.err.println("translate not supported");
	}

	/**
	 * Scales number
	 * @param n int an unscaled number
	 * @return int a scaled number
	 */
	private int num(int n) {
		// Exact integer scaling: 10 becomes 170.
		return n*PT_RATIO;
	}


	/**
	 * Scales number
	 * @param n double an unscaled number
	 * @return int a scaled number
	 */
	private int num(double n) {
		// Rounds half up: 2.5 becomes round(42.5), which is 43.
		return (int) Math.round(n*PT_RATIO);
	}


	/**
	 * Returns next depth.
	 */
	private int getDepth() {
		// Post-increment: the first shape gets depth 1, the next 2; depths are never reused.
		return depth++;
	}


	/**
	 * Initializes the Flash generator library.
	 */
	private static void init() {
		Util.init();
	}



    public void export(OutputStream ps) {
        try {
            FlashOutput flashOut = file.generate();
            BufferedOutputStream bos = new BufferedOutputStream(ps);
            bos.write(flashOut.getBuf(), 0, flashOut.getSize());
            // Closing the buffered stream also closes the caller's stream.
            bos.close();
        }
        catch (IVException iex) {
            // Failures are printed, not thrown, so callers cannot tell whether export succeeded.
            iex.printStackTrace();
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }
        catch(RuntimeException e) {
            e.printStackTrace();
         }
    }


    /**
    * maps java.awt.Font to com.iv.flash.api.text.Font
    */
   public Font mapFont(java.awt.Font f){
     // Any name other than the logical AWT names below, matched case-insensitively, falls back to
     // Arial.
     String font = "Arial";
     String fn = f.getName().toLowerCase();

     if(fn.equals("dialog") || fn.equals("sansserif")){
      font = "Arial";
     }else if (fn.equals("serif")){
     font = "TimesGNewGRoman";
     }else if (fn.equals("monospaced") || fn.equals("dialoginput")){
      font = "CourierGNew";
     }
     if (f.isItalic()) font = "I" + font;
     // The bold prefix is added last and so comes first: a bold italic serif font loads
     // FlashFont/BITimesGNewGRoman.fft.
     if (f.isBold()) font = "B" + font;
     return FontDef.load("FlashFont/" + font + ".fft", file);

   }

}
