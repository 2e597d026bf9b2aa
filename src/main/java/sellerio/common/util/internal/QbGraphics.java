package sellerio.common.util.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.DataOutputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

/**
 * Class QbGraphics. This class implements
 * Graphics but all the methods which are to draw are written in binary form to an output stream.
 * 
 * To use this class, the outputstream should be set on which the data is written.
 * 
 */

public class QbGraphics extends Graphics implements IQbGraphics {


    /**
     * Each drawing call writes a 16-bit opcode followed by its arguments in a fixed order; the
     * reader depends on that order, so arguments must not be reordered or retyped.
     */
    DataOutputStream out;
    int winWidth;
    int winHeight;

    Color foreground;
    /**
     * Returned by getFont until setFont is called; this default is never written to the stream.
     */
    Font font = new Font("Helvetica", Font.PLAIN, 12);

    final String[] tab = {"OTHERS", "CHART", "LEGEND", "TABLE"};

    boolean[] update = new boolean[4];

    /**
     * These indexes select both the tab name in tab and the flag in update.
     */
    final int OTHERS = 0;
    final int CHART = 1;
    final int LEGEND = 2;
    final int TABLE = 3;

    Vector currentTab;


    /**
     * Constructor of QbGraphics.
     * 
     * @param winWidth
     * @param winHeight
     * @param out
     * @param update
     */

    public QbGraphics(int winWidth, int winHeight, DataOutputStream out, boolean[] update) {
        this.out = out;
        // Keeps the caller's array itself, so later changes to its flags take effect on the next
        // drawing call. skip() reads indexes 0 to 3, so the array needs at least four entries.
        this.update = update;
        this.winWidth = winWidth;
        this.winHeight = winHeight;
        this.currentTab = new Vector();
        currentTab.insertElementAt(tab[0], 0);

    }


    /**
     * Constructor of QbGraphics.
     * 
     * @param winWidth
     * @param winHeight
     * @param out
     */
    public QbGraphics(int winWidth, int winHeight, DataOutputStream out) {
        this.out = out;
        this.winWidth = winWidth;
        this.winHeight = winHeight;
        // With no tab stack the update flags are never read. Every drawing call is written
        // whenever a stream is set, and the tab methods return without writing markers.
        this.currentTab = null;

    }


    /**
     * Drawing is suppressed when there is no stream; with no tab stack (three-argument
     * constructor) every call is written; otherwise the tab on top of the stack picks the update
     * flag, and any tab other than chart, legend or table falls back to the OTHERS flag.
     */
    private boolean skip() {
        if (out == null) return true;
        if (currentTab == null) return false;
        if (((String) currentTab.elementAt(0)).equals(tab[CHART])) return !update[CHART];
        else if (((String) currentTab.elementAt(0)).equals(tab[LEGEND])) return !update[LEGEND];
        else if (((String) currentTab.elementAt(0)).equals(tab[TABLE])) return !update[TABLE];
        else return !update[OTHERS];
    }

    /**
     * DataOutputStream.writeShort keeps only the low 16 bits, so coordinates and sizes outside
     * -32768..32767 wrap: 40000 is read back as -25536.
     */
    private void writeShort(int i) throws Exception {
        if (out == null) return;
        out.writeShort(i);
    }

    private double getX(int i) {
        return ((double) i) / winWidth;
    }

    private double getY(int i) {
        return ((double) i) / winHeight;
    }


    /**
     * A null array is written as length 0, just like an empty one. The full array length is
     * written, not nPoints, so the reader gets every element even when nPoints is smaller. Write
     * errors are printed here rather than passed to the caller.
     */
    private void writeArray(int[] pts) {
        try {
            if (pts == null) {
                out.writeShort(0);
                return;
            }
            out.writeShort(pts.length);
            for (int i = 0; i < pts.length; i++) {
                out.writeShort(pts[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Call this function when all the drawing is done on a particular panel.
     */
    public void done() throws Exception {
        // A zero opcode ends the panel's command list; drawing opcodes run from 1 to 24 and tab
        // markers are 101, 102, 103 and -1, so zero is never mistaken for a command.
        writeShort(0);
    }

    /**
     * Call this function to set Chart Tab when user is displaying chart
     */
    public void setChartTab() {
        if (currentTab == null) return;
        // Pushes onto the front of the vector, so element 0 is always the innermost tab. The tab
        // marker below is written even when this tab's drawing will be skipped, so the reader
        // still sees every section boundary.
        currentTab.insertElementAt(tab[CHART], 0);
        try {
            writeShort(101);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call this function to set Table Tab when user is displaying table
     */
    public void setTableTab() {
        if (currentTab == null) return;
        currentTab.insertElementAt(tab[TABLE], 0);
        try {
            writeShort(102);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call this function to set Legend Tab when user is displaying legend
     */
    public void setLegendTab() {
        if (currentTab == null) return;
        currentTab.insertElementAt(tab[LEGEND], 0);
        try {
            writeShort(103);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Call this function to set End Tab
     */
    public void setEndTab() {
        if (currentTab == null) return;
        // Pops the tab pushed by the matching set...Tab call, so start and end calls must stay
        // balanced. One extra end call removes the base OTHERS entry, and the next skip() then
        // throws when it reads element 0 of an empty vector.
        currentTab.removeElementAt(0);
        try {
            writeShort(-1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * clears the specified rectangle by filling it with the background color of the current drawing surface.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void clearRect(int x, int y, int width, int height) {
        // As in every drawing method, stream errors are printed and never rethrown, so paint code
        // keeps running after a failed write.
        if (skip()) return;
        try {
            writeShort(1);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not supported.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void clipRect(int x, int y, int width, int height) {
        // Unsupported calls only log to standard error and write nothing, so the reader never sees
        // a clip.
        System.err.println("clipRect not supported");
    }

    /**
     * Not supported.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param dx
     * @param dy
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        System.err.println("copyArea not supported");
    }

    /**
     * Not supported; returns null.
     */
    public Graphics create() {
        // Callers that rely on a derived context get null and must handle it.
        System.err.println("create not supported");
        return null;
    }

    /**
     * Not supported; returns null.
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public Graphics create(int x1, int y1, int x2, int y2) {
        System.err.println("create not supported");
        return null;
    }

    /**
     * Does nothing.
     */
    public void dispose() {
    }

    /**
     * Draws the outline of a circular or elliptical arc covering the specified rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param startAngle
     * @param arcAngle
     */
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (skip()) return;
        try {
            writeShort(2);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(startAngle);
            out.writeShort(arcAngle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the image at the specified URL.
     * 
     * @param url
     * @param x
     * @param y
     * @param width
     * @param height
     * @param flags
     */
    public void drawImage(URL url, int x, int y, int width, int height, int flags) {
        if (skip()) return;
        try {
            writeShort(21);
            IOUtil.writeString(out, url.toString());
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(flags);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void drawImage(byte[] data, int flags, int x, int y, int width, int height) {
        if (skip()) return;
        try {
            System.out.println("DRAW IMAGE: DATA");
            writeShort(24);
            // The byte count is written as a 4-byte int, not a short, so images longer than 32767
            // bytes keep their correct length.
            out.writeInt(data.length);
            out.write(data, 0, data.length);
            out.writeShort(flags);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws as much of the specified image as is currently available.
     * 
     * @param image
     * @param x
     * @param y
     * @param bgcolor
     * @param imageobserver
     */
    public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver imageobserver) {
        // Width and height come from the observer and are -1 while not yet known. This chain ends
        // in the ten- and eleven-argument overloads, which write nothing, so Image objects never
        // reach the stream.
        return drawImage(image, x, y, image.getWidth(imageobserver), image.getHeight(imageobserver), bgcolor, imageobserver);

    }

    /**
     * Draws as much of the specified image as is currently available.
     * 
     * @param image
     * @param x
     * @param y
     * @param imageObserver
     */
    public boolean drawImage(Image image, int x, int y, ImageObserver imageObserver) {
        return drawImage(image, x, y, image.getWidth(imageObserver), image.getHeight(imageObserver), imageObserver);

    }

    /**
     * Draws as much of the specified image as has currently been loaded.
     * 
     * @param image
     * @param x
     * @param y
     * @param width
     * @param height
     * @param bgcolor
     * @param imageobserver
     */
    public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver imageobserver) {
        return drawImage(image, x, y, x + width, y + height, 0, 0, image.getWidth(imageobserver), image.getHeight(imageobserver), bgcolor, imageobserver);
    }

    /**
     * Draws as much of the specified image as has currently been loaded.
     * 
     * @param image
     * @param x
     * @param y
     * @param width
     * @param height
     * @param imageobserver
     */
    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver imageobserver) {
        return drawImage(image, x, y, x + width, y + height, 0, 0, image.getWidth(imageobserver), image.getHeight(imageobserver), imageobserver);
    }

    /**
     * Writes nothing; always returns true.
     * 
     * @param image
     * @param dx1
     * @param dy1
     * @param dx2
     * @param dy2
     * @param sx1
     * @param sy1
     * @param sx2
     * @param sy2
     * @param bgcolor
     * @param imageobserver
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver imageobserver) {
        // Returns true, which tells callers the image is fully drawn, so no observer callback is
        // expected.
        return true;
    }

    /**
     * Writes nothing; always returns true.
     * 
     * @param image
     * @param dx1
     * @param dy1
     * @param dx2
     * @param dy2
     * @param sx1
     * @param sy1
     * @param sx2
     * @param sy2
     * @param imageobserver
     */
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver imageobserver) {
        return true;

    }

    public void setCompositeSrcOver(float alpha) {
        if (skip()) return;
        try {
            writeShort(22);
            // Alpha is written as a 4-byte float.
            out.writeFloat(alpha);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setOriginalComposite() {
        if (skip()) return;
        try {
            // Opcode only, with no arguments.
            writeShort(23);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a line, using the current color, between the points
     * 
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        if (skip()) return;
        try {
            writeShort(3);
            out.writeShort(x1);
            out.writeShort(y1);
            out.writeShort(x2);
            out.writeShort(y2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the outline of an oval.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void drawOval(int x, int y, int width, int height) {
        if (skip()) return;
        try {
            writeShort(4);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the outline of a polygon defined by the specified coordinate arrays.
     * This method draws the outline of a polygon defined by n coordinates pairs, where the first pair is (xPoints[0], yPoints[0]), the second pair is (xPoints[1], yPoints[1]), etc.
     * 
     * @param xPoints
     * @param yPoints
     * @param nPoints
     */
    public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
        if (skip()) return;
        try {
            writeShort(5);
            writeArray(xPoints);
            writeArray(yPoints);
            // The point count follows both arrays and is sent separately from their lengths.
            out.writeShort(nPoints);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a sequence of connected lines defined by arrays of x and y coordinates.
     * 
     * @param xPoints
     * @param yPoints
     * @param nPoints
     */
    public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
        if (skip()) return;
        
        try {
            writeShort(6);
            writeArray(xPoints);
            writeArray(yPoints);
            out.writeShort(nPoints);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the outline of the specified rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void drawRect(int x, int y, int width, int height) {
        if (skip()) return;

        try {
            writeShort(7);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 3-D highlighted outline of the specified rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param flag
     */
    public void draw3DRect(int x, int y, int width, int height, boolean flag) {
        if (skip()) return;

        try {
            writeShort(18);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            // The flag is written as a single byte.
            out.writeBoolean(flag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the outline of the specified rounded corner rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param arcWidth
     * @param arcHeight
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (skip()) return;

        try {
            writeShort(8);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(arcWidth);
            out.writeShort(arcHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the text given by the specified string, using this graphics context's current font and color.
     * 
     * @param s
     * @param x
     * @param y
     */
    public void drawString(String s, int x, int y) {
        if (skip()) return;

        try {
            writeShort(9);
            IOUtil.writeString(out, s);
            out.writeShort(x);
            out.writeShort(y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draw rotate string.
     * 
     * @param s
     * @param font
     * @param color
     * @param angle
     * @param x
     * @param y
     */
    public void drawRotateString(String s, Font font, Color color, float angle, int x, int y) {
        // Font and colour are sent inline with the text and do not change the current font or
        // foreground fields.
        if (skip()) return;

        try {
            writeShort(20);
            IOUtil.writeString(out, s);
            IOUtil.writeString(out, font.getName());
            out.writeShort(font.getStyle());
            out.writeShort(font.getSize());
            out.writeInt(color.getRGB());

            out.writeFloat(angle);

            out.writeShort(x);
            out.writeShort(y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not supported.
     * 
     * @param attributedcharacteriterator
     * @param x
     * @param y
     */
    public void drawString(AttributedCharacterIterator attributedcharacteriterator, int x, int y) {
        System.err.println("drawString(java.text.AttributedCharacterIterator,..) not supported");
    }

    /**
     * Fills a circular or elliptical arc covering the specified rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param startAngle
     * @param arcAngle
     */
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (skip()) return;

        try {
            writeShort(10);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(startAngle);
            out.writeShort(arcAngle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void fillOval(int x, int y, int width, int height) {
        if (skip()) return;

        try {
            writeShort(11);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills a closed polygon defined by arrays of x and y coordinates.
     * This method fills a polygon defined by n coordinates pairs, where the first pair is (xPoints[0], yPoints[0]), the second pair is (xPoints[1], yPoints[1]), etc.
     * 
     * @param xPoints
     * @param yPoints
     * @param nPoints
     */
    public void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
        if (skip()) return;

        try {
            writeShort(12);
            writeArray(xPoints);
            writeArray(yPoints);
            out.writeShort(nPoints);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the specified rectangle.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void fillRect(int x, int y, int width, int height) {
        if (skip()) return;

        try {
            writeShort(13);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paints a 3-D highlighted rectangle filled with the current color.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param flag
     */
    public void fill3DRect(int x, int y, int width, int height, boolean flag) {
        if (skip()) return;

        try {
            writeShort(19);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeBoolean(flag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the specified rounded corner rectangle with the current color.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param arcWidth
     * @param arcHeight
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (skip()) return;

        try {
            writeShort(14);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(arcWidth);
            out.writeShort(arcHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Not supported; returns null.
     */
    public Shape getClip() {
        System.err.println("getClip not supported");
        return null;
    }

    /**
     * Not supported; returns null.
     */
    public Rectangle getClipRect() {
        System.err.println("getClipRect not supported");
        return null;
    }

    /**
     * Not supported; returns null.
     */
    public Rectangle getClipBounds() {
        System.err.println("getClipBounds not supported");
        return null;
    }

    /**
     * Gets this graphics context's current color.
     */
    public Color getColor() {
        return foreground;
    }

    /**
     * Gets the current font.
     */
    public Font getFont() {
        return this.font;
    }

    /**
     * Gets the font metrics for the specified font.
     * 
     * @param f
     */
    public FontMetrics getFontMetrics(Font f) {
        // Text is measured with the local toolkit, not through the stream, so layout does not
        // depend on the reader.
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    /**
     * Not supported.
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setClip(int x, int y, int width, int height) {
        System.err.println("setClip not supported");
    }

    /**
     * Not supported.
     * 
     * @param shape
     */
    public void setClip(Shape shape) {
        System.err.println("setClip not supported");
    }

    /**
     * Sets this graphics context's current color to the specified color.
     * 
     * @param c
     */
    public void setColor(Color c) {
        // The colour is stored before the skip check so getColor reflects it even while drawing is
        // suppressed.
        foreground = c;
        if (skip()) return;
        try {
            writeShort(15);
            // getRGB packs alpha in the top byte: opaque red is sent as 0xFFFF0000.
            out.writeInt(c.getRGB());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the font for all subsequent text rendering operations.
     * 
     * @param f
     */
    public void setFont(Font f) {
        // The font is stored before the skip check so getFont and text layout use it even when
        // nothing is written.
        if (f == null) return;
        font = f;
        if (skip()) return;
        try {
            writeShort(16);
            IOUtil.writeString(out, f.getName());
            out.writeShort(f.getStyle());
            out.writeShort(f.getSize());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setPaintMode() {
        System.err.println("setPaintMode not supported");
    }

    /**
     * Not supported.
     * 
     * @param c
     */
    public void setXORMode(Color c) {
        System.err.println("setXORMode not supported");
    }

    /**
     * Translates the origin of the graphics context to the point (x, y) in the current coordinate system.
     * 
     * @param x
     * @param y
     */
    public void translate(int x, int y) {
        // Only the offset is sent. The origin is not tracked here, so repeated calls add up on the
        // reader's side.
        if (skip()) return;

        try {
            writeShort(17);
            out.writeShort(x);
            out.writeShort(y);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
