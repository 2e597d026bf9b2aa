/*
 * Replays a page stored as a flat Vector of recorded drawing commands onto an AWT Graphics, and
 * hit-tests points against the same stream or against a list of image-map nodes. Each command is
 * an Integer id followed by its operands. The private read helpers consume them in order from
 * currentVector through the shared position cursor, so every case must read exactly the operands
 * that were recorded. Coordinates are stored as page fractions and scaled by the page width or
 * height and by propx/propy, which print mode sets from the screen resolution. update pulls the
 * selected page, data map and page facts from a ReportInfo.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.util.internal.FontTable;
import sellerio.miniutil.internal.Composite;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.util.internal.ImageData;
import sellerio.miniutil.internal.RotateText;
import sellerio.reportdesigner.report.ImageMapNode;

/**
 * A report page holding a list of recorded drawing commands and a data map.
 */
public class Report {
	String fileName;

	String fieldDrillDownLink;

	/**
	 * Image-map nodes of the current page; selectDataMap scans them for the first Rectangle
	 * holding a point.
	 */
	private Vector dataMap;

	/**
	 * Command stream being read; set by reset and shared with position by every read helper.
	 */
	private Vector currentVector;

	/**
	 * Commands of the page loaded by update; the two-argument draw replays these, while print
	 * reads its own page from ReportInfo.
	 */
	private Vector reportVector;

	// the current page size
	int width;

	int height;

	int reportType;

	/**
	 * Index of the next element to read in currentVector; each read helper advances it by one.
	 */
	private int position = 0;

	/**
	 * Offsets added to stored X and Y fractions before scaling; readW and readH ignore them.
	 */
	private float dx = 0;

	private float dy = 0;

	/**
	 * Extra scale on top of width and height: 1 on screen, 72 divided by the screen resolution
	 * while printing.
	 */
	private float propx = 1;

	private float propy = 1;

	Component component;

	boolean showReport = true;

	public static final int REPORT = 0;

	int curPage = 1;

	int curSection = 1;

	int totalSections = 1;

	int printPage = -1, printSection = -1;

	/**
	 * Cache from a requested font to the font resizeFont chose for it while printing.
	 */
	Hashtable fontTable;

	/**
	 * When true, resizeFont shrinks fonts to follow the print scale.
	 */
	boolean printing = false;

	public Report(Component c, ReportInfo reportInfo) {
		// Starts on page 1, section 1.
		this(c, reportInfo, 1, 1);
	}

	public Report(Component c, ReportInfo reportInfo, int curPage, int curSection) {
		this.curPage = curPage;
		this.curSection = curSection;
		component = c;
		fontTable = new Hashtable();

		// Fills size, commands and data map from reportInfo; an exception is only logged.
		update(reportInfo, this.curPage, this.curSection);
	}

	/**
	 * Page of a given size with no commands or data map, so draw returns at once until update
	 * supplies them.
	 */
	public Report(Component c, int width, int height) {
		this.component = c;
		this.width = width;
		this.height = height;
		System.out.println("WIDTH = " + width + ", HEIGHT = " + height);
		fontTable = new Hashtable();
	}

	boolean needToUpdate(int page, int section) {
		// Only a change of page or section requires a reload.
		if (page == curPage && section == curSection) {
			return false;
		}
		return true;
	}

	void update(ReportInfo reportInfo, int page, int section) {
		// An exception at any step is logged, and fields assigned before it keep their new values.
		try {
			reportVector = reportInfo.getSelectedPage(page, section);
			dataMap = reportInfo.getSelectedDataMap(page, section);
			curPage = page;
			curSection = section;
			fileName = reportInfo.fileName;

			fieldDrillDownLink = reportInfo.fieldDrillDownLink;

			reportType = reportInfo.reportType;
			this.width = reportInfo.width;
			this.height = reportInfo.height;
			totalSections = reportInfo.totalSections;
		} catch (Exception e) {
			System.out.println("Update error!");
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getFieldDrillDownLink() {
		return fieldDrillDownLink;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getPage() {
		return curPage;
	}

	public void setPage(int page) {
		this.curPage = page;
	}

	public int getSection() {
		return curSection;
	}

	public void setSection(int section) {
		this.curSection = section;
	}

	public int getTotalSections() {
		return totalSections;
	}

	public void setProp(float propx, float propy) {
		this.propx = propx;
		this.propy = propy;
	}

	public void resetProp() {
		this.propy = 1;
		this.propx = 1;
	}

	private void setOffset(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}

	private void resetOffset() {
		this.dy = 0;
		this.dx = 0;
	}

	/**
	 * Sets the size and page numbers but does not reload commands, so it replays whatever update
	 * last loaded, scaled to the new size.
	 */
	public void draw(ReportInfo info, Graphics g, int width, int height,
			int page, int section) throws Exception {
		setWidth(width);
		setHeight(height);
		setPage(page);
		setSection(section);
		draw(info, g);
	}

	/**
	 * Offsets are cleared before and after, and scale is reset to 1 afterwards, so a print scale
	 * set earlier does not carry into later screen draws.
	 */
	public void draw(ReportInfo info, Graphics g) throws Exception {
		// set offset 0
		resetOffset();
		draw(info, g, reportVector);
		resetProp();
		// set offset 0
		resetOffset();
	}

	/**
	 * Reads the page straight from info, draws it at print scale, then setPrintingMode(false)
	 * restores a scale of 1.
	 */
	public void print(Graphics g, ReportInfo info, int page, int section)
			throws Exception {
		Vector report;
		report = info.getSelectedPage(page, section);
		setPrintingMode(true);
		draw(info, g, report);
		setPrintingMode(false);

	}

	public void setPrintingMode(boolean printing) {
		this.printing = printing;
		if (printing) {
			// Example: at 96 dpi the factor is 72/96 = 0.75, so a width fraction of 0.5 on an
			// 800-wide page prints at rint(0.5 * 800 * 0.75) = 300.
			float f = (float) (72.0 / Toolkit.getDefaultToolkit()
					.getScreenResolution());
			setProp(f, f);
		} else {
			resetProp();
		}
	}

	/**
	 * Loops until position passes the end, reading one command id and then its operands; operands
	 * are read in the order the Graphics call lists its arguments, since Java evaluates arguments
	 * left to right.
	 */
	public void draw(ReportInfo info, Graphics g, Vector v) throws Exception {
		if (v == null || v.size() == 0) {
			return;
		}

		// Points the read helpers at v from its first element.
		reset(v);

		int methodId;

		while (position < v.size()) {
			methodId = readInt();

			switch (methodId) {
			// clearRect
			case 1:
				g.clearRect(readX(), readY(), readW(), readH());

				break;

			// drawArc
			case 2:
				g.drawArc(readX(), readY(), readW(), readH(), readInt(),
						readInt());
				break;

			// drawLine
			case 3:
				g.drawLine(readX(), readY(), readX(), readY());
				break;

			// drawOval
			case 4:
				g.drawOval(readX(), readY(), readW(), readH());
				break;

			// drawPolygon
			case 5:
				// Points are stored as a count and that many X values, a count and that many Y
				// values, then the number of points to draw.
				g.drawPolygon(readXArray(), readYArray(), readInt());
				break;

			// drawPolyline
			case 6:
				g.drawPolyline(readXArray(), readYArray(), readInt());
				break;

			// drawRect
			case 7:
				g.drawRect(readX(), readY(), readW(), readH());
				break;

			// drawRoundRect
			case 8:
				g.drawRoundRect(readX(), readY(), readW(), readH(), readW(),
						readH());
				break;

			// drawString
			case 9:
				// The text is read before its coordinates, as the stream stores it, and is passed
				// through getRunTimeValue before drawing.
				String str = info.getRunTimeValue(readString());
				g.drawString(str, readX(), readY());
				
				break;

			// fillArc
			case 10:
				g.fillArc(readX(), readY(), readW(), readH(), readInt(),
						readInt());
				break;

			// fillOval
			case 11:
				g.fillOval(readX(), readY(), readW(), readH());
				break;

			// fillPolygon
			case 12:
				g.fillPolygon(readXArray(), readYArray(), readInt());
				break;

			// fillRect
			case 13:
				g.fillRect(readX(), readY(), readW(), readH());
				break;

			// fillRoundRect
			case 14:
				g.fillRoundRect(readX(), readY(), readW(), readH(), readW(),
						readH());
				break;

			// setColor
			case 15:
				g.setColor(readColor());
				break;

			// setFont
			case 16:
				g.setFont(readFont(g));
				break;

			// translate
			case 17:
				// The translation stays on g for every later command.
				g.translate(readX(), readY());
				break;

			// draw3DRect
			case 18:
				g.draw3DRect(readX(), readY(), readW(), readH(), readBoolean());
				break;

			// fill3DRect
			case 19:
				g.fill3DRect(readX(), readY(), readW(), readH(), readBoolean());
				break;

			// rotated string
			case 20:
				// Operands in order: text, font as family, style and size, RGB, angle, then x and
				// y.
				String rstr = readString();
				Font f = readFont(g);
				Color c = readColor();
				float angle = readFloat();
				int x = readX();
				int y = readY();

				RotateText rt = new RotateText(rstr, component, angle);
				rt.setFont(f);
				rt.setColor(c);
				rt.prepareImage(g);
				rt.setPos(x, y);
				rt.draw(g);
				break;

			// image from URL
			case 21:
				String url = readString();
				// Operands: URL string, one int passed to ImageData, then x, y, w and h.
				ImageData idata = new ImageData(new URL(url),
						readInt());

				idata.draw(g, readX(), readY(), readW(), readH(), component);
				break;
			// set transparency
			case 22:
				float transparency = readFloat();
				// The float is read even without Java2D so the stream stays aligned.
				if (IOUtil.isJava2D()) {
					Composite.setCompositeSrcOver(g, transparency);
				} 
				break;
			// restore composite
			case 23:
				if (IOUtil.isJava2D()) {
					Composite.setOriginalComposite(g);
				}
				break;
				
			// image from byte array
			case 24:
				// Bytes are decoded with Toolkit, and waitForID blocks until loading ends; on a
				// load error the method returns, so no later command of this page is drawn.
				byte[] imgbyte = readBytes();
				ImageData imgdata = new ImageData(new URL("http://temp"), readInt());
				Image temp = Toolkit.getDefaultToolkit().createImage(imgbyte);
				imgdata.setImage(temp);
				MediaTracker tracker = new MediaTracker(
						component);
				tracker.addImage(temp, 0);
				
				tracker.waitForID(0);
				if (tracker.isErrorID(0)) {
					return;
				}
				imgdata.draw(g, readX(), readY(), readW(), readH(), component);
				
				break;
				
			default:
				// An unknown id consumes no operands, so the next read starts at the element right
				// after it.
				System.out.println("Report:  unknown drawing method: "
						+ methodId);
			}
		}

	}

	// //////////////////////////////////////////////////////

	public int select(Graphics g, int x, int y) throws Exception {
		return 0;
	}

	/**
	 * Walks the stream like draw but only tests bounds, skipping unneeded operands with
	 * incPosition, and returns true at the first shape whose box holds x,y.
	 */
	private boolean select(ReportInfo info, Graphics g, int x, int y, Vector v)
			throws Exception {
		if (v == null || v.size() == 0) {
			return false;
		}

		reset(v);

		int methodId;

		// Font from the last setFont command; drawString hits are measured with it and fail while
		// it is null.
		Font textFont = null;

		while (position < v.size()) {
			boolean found = false;

			methodId = readInt();
			switch (methodId) {
			// clearRect
			case 1:
				// Skips four fractions without scaling them.
				incPosition(4);
				break;

			// drawArc
			case 2:
				found = new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y);
				// Skips the start and arc angles.
				incPosition(2);
				break;

			// drawLine
			case 3: {
				int[] xPoints = new int[2];
				int[] yPoints = new int[2];
				xPoints[0] = readX();
				yPoints[0] = readY();
				xPoints[1] = readX();
				yPoints[1] = readY();
				found = new Polygon(xPoints, yPoints, 2).contains(x, y);
				break;
			}

			// drawOval
			case 4:
				found = new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y);
				break;
			// drawPolygon
			case 5:
			// fillPolygon
			case 12:
			// drawPolyline
			case 6:
				// These three commands share one operand layout, so one Polygon test serves them
				// all.
				found = new Polygon(readXArray(), readYArray(), readInt())
						.contains(x, y);
				break;

			// drawRect
			case 7:
			// fillOval
			case 11:
			// fillRect
			case 13:
				found = new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y);
				break;

			// drawRoundRect
			case 8:
			// fillRoundRect
			case 14:
			// fillArc
			case 10:
				found = new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y);
				// Skips the arc width and height, or the two arc angles for fillArc.
				incPosition(2);
				break;

			// drawString
			case 9:
				String str = info.getRunTimeValue(readString());
				found = isStringContains(str, readX(), readY(), textFont, g, x,
						y);
				break;

			// setColor
			case 15:
				readColor();
				break;
			// setFont
			case 16:
				textFont = readFont(g);
				break;
			// translate
			case 17:
				// The translation is not applied while hit-testing; its two fractions are only
				// skipped.
				incPosition(2);
				break;
			// draw3DRect
			case 18:
			// fill3DRect
			case 19:
				found = new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y);
				incPosition(1);
				break;
			// rotated string
			case 20:
				found = isRotateStringContains(readString(), readFont(g),
						readColor(), readFloat(), readX(), readY(), g, x, y);
				break;
			// image from URL
			case 21:
				// Skips the URL and its int before reading the box.
				incPosition(2);
				found = (new Rectangle(readX(), readY(), readW(), readH())
						.contains(x, y));
				break;
			// set transparency
			case 22:
				incPosition(1);
				break;
			// restore composite
			case 23:
				break;
			default:
				System.out.println("Report:  unknown select item: " + methodId);
			}

			if (found) {
				// reset offset
				resetOffset();
				return true;
			}
		}
		return false;
	}

	private boolean isStringContains(String str, int sx, int sy, Font textFont,
			Graphics g, int x, int y) {
		// The box starts at sx and is as wide as str plus two 'A' widths and as tall as max ascent
		// plus max descent plus 4, with its bottom edge on the baseline sy. Example: text 50 wide,
		// 'A' 8 wide, ascent 12 and descent 3 give a 66 by 19 box from sy-19 to sy.
		if (textFont == null || g == null) {
			return false;
		}
		FontMetrics fm = g.getFontMetrics(textFont);
		int aWidth = fm.stringWidth("A");
		// add margin to rect:
		int w = fm.stringWidth(str) + 2 * aWidth;
		int h = fm.getMaxAscent() + fm.getMaxDescent() + 2 * 2;
		// make sy at the top
		sy = sy - h;

		return (new Rectangle(sx, sy, w, h).contains(x, y));
	}

	private boolean isRotateStringContains(String str, Font textFont,
			Color color, float angle, int sx, int sy, Graphics g, int x, int y) {

		if (g == null) {
			return false;
		}

		// The box has the prepared RotateText width and height, with its corner at sx,sy.
		RotateText rt = new RotateText(str, component, angle);
		rt.setFont(textFont);
		rt.setColor(color);
		rt.prepareImage(g);

		int w = rt.getWidth();
		int h = rt.getHeight();
		return (new Rectangle(sx, sy, w, h).contains(x, y));
	}

	public ImageMapNode selectDataMap(int x, int y) throws Exception {

		// Returns the first node, in order, whose object is a Rectangle containing x,y, or null;
		// nodes holding other objects are skipped, and coordinates are compared as stored, without
		// scaling.
		if (dataMap == null) {
			return null;
		}

		reset(dataMap);

		Object o;

		ImageMapNode imapnode = null;

		int size = dataMap.size();
		boolean found = false;

		for (int i = 0; !found && i < size; i++) {

			imapnode = (ImageMapNode) dataMap.elementAt(i);
			o = imapnode.getObject();
			if (o instanceof Rectangle) {
				found = ((Rectangle) o).contains(x, y);
			}
		}

		if (!found) {
			imapnode = null;
		}

		// set offset
		resetOffset();
		resetProp();

		return imapnode;
	}

	/**
	 * Tests whether ux,uy falls in the slice centred at x,y with radii w,h between angles sta and
	 * ea in radians. Full circles first try an inscribed diamond and square, then the arc is
	 * halved recursively until its chord is under 20 pixels and the triangle from the centre is
	 * tested.
	 */
	@SuppressWarnings("unused")
	private boolean arcContains(int x, int y, int w, int h, float sta, float ea,
			int ux, int uy) {

		if ((ea >= (Math.PI * 2))) {
			// full circle: first test the inscribed diamond
			int[] xPoints = new int[4];
			int[] yPoints = new int[4];
			xPoints[0] = x - w;
			yPoints[0] = y;

			xPoints[1] = x;
			yPoints[1] = y + h;
			xPoints[2] = x + w;
			yPoints[2] = y;
			xPoints[3] = x;
			yPoints[3] = y - h;
			if (new Polygon(xPoints, yPoints, 4).contains(ux, uy)) {
				return true;
			}

			// second check: the inscribed square
			int r = (int) (w * Math.cos(Math.PI / 4));
			xPoints = new int[4];
			yPoints = new int[4];
			xPoints[0] = x - r;
			yPoints[0] = y - r;

			xPoints[1] = x + r;
			yPoints[1] = y - r;
			xPoints[2] = x + r;
			yPoints[2] = y + r;
			xPoints[3] = x - r;
			yPoints[3] = y + r;
			if (new Polygon(xPoints, yPoints, 4).contains(ux, uy)) {
				return true;
			}
		}

		int nx = x + (int) (w * Math.cos(sta));
		// Sine is subtracted because screen Y grows downward.
		int ny = y - (int) (h * Math.sin(sta));

		int nnx = x + (int) (w * Math.cos(ea));
		int nny = y - (int) (h * Math.sin(ea));

		// chord shorter than 20 pixels: test the triangle directly
		if ((ny - nny) * (ny - nny) + (nx - nnx) * (nx - nnx) < 400) {
			int[] xPoints = new int[3];
			int[] yPoints = new int[3];
			xPoints[0] = x;
			yPoints[0] = y;

			xPoints[1] = nnx;
			yPoints[1] = nny;
			xPoints[2] = nx;
			yPoints[2] = ny;
			return (new Polygon(xPoints, yPoints, 3).contains(ux, uy));
		} else {
			// split the arc in two halves and test each
			return arcContains(x, y, w, h, sta, (sta + ea) / 2, ux, uy)
					|| arcContains(x, y, w, h, (sta + ea) / 2, ea, ux, uy);
		}
	}

	// -------------------------------------------------------

	private void reset(Vector v) {
		// Later reads start at the first element of v.
		position = 0;
		this.currentVector = v;
	}

	private void incPosition(int size) {
		// Skips operands without reading them.
		position += size;

	}

	private int[] readXArray() throws Exception {
		// Reads a count, then that many scaled X values; a count of zero gives an empty array.
		int size = readInt();

		int[] xPoints = new int[size];

		for (int i = 0; i < size; i++) {
			xPoints[i] = readX();
		}

		return xPoints;
	}

	private int[] readYArray() throws Exception {
		int size = readInt();

		int[] yPoints = new int[size];

		for (int i = 0; i < size; i++) {
			yPoints[i] = readY();
		}

		return yPoints;
	}

	private String readString() throws Exception {
		String str = (String) currentVector.elementAt(position);
		position++;

		return str;
	}
	
	private byte[] readBytes() throws Exception {
		byte[] bytes = (byte[]) currentVector.elementAt(position);
		position++;

		return bytes;
	}

	private int readInt() throws Exception {
		int i = ((Integer) currentVector.elementAt(position)).intValue();
		position++;

		return i;
	}

	private float readFloat() throws Exception {
		float f = ((Float) currentVector.elementAt(position)).floatValue();
		position++;

		return f;
	}

	private boolean readBoolean() throws Exception {
		boolean b = ((Boolean) currentVector.elementAt(position))
				.booleanValue();
		position++;

		return b;
	}

	private int readX() throws Exception {
		// dx is added before scaling, so it is a page fraction. Example: stored 0.25 with dx 0,
		// width 800 and propx 1 gives rint(200.0) = 200.
		float f = ((Float) currentVector.elementAt(position)).floatValue()
				+ dx;
		position++;

		return (int) Math.rint(f * width * propx);
	}

	private int readY() throws Exception {
		float f = ((Float) currentVector.elementAt(position)).floatValue()
				+ dy;
		position++;
		return (int) Math.rint(f * height * propy);
	}

	private int readW() throws Exception {
		// Widths take no offset, only the scaling.
		float f = ((Float) currentVector.elementAt(position)).floatValue();
		position++;
		return (int) Math.rint(f * width * propx);
	}

	private int readH() throws Exception {
		float f = ((Float) currentVector.elementAt(position)).floatValue();
		position++;
		return (int) Math.rint(f * height * propy);
	}

	private Color readColor() throws Exception {
		int rgb = readInt();

		// Color(int) takes the low 24 bits as RGB with full alpha.
		return new Color(rgb);
	}

	private Font readFont(Graphics g) throws Exception {
		// Stored as family, style, size; the result goes through resizeFont for print mode.
		String family = readString();
		int style = readInt();
		int size = readInt();
		return resizeFont(g, FontTable.newFont(family, style, size));
	}

	// ------------------------------------------------

	public int intrapolate(int x0, int x1, int x, int y0, int y1) {
		// Linear interpolation at x on the line through (x0,y0) and (x1,y1); e.g. x0=0, x1=10,
		// x=5, y0=0, y1=100 gives 50.
		return y0 + (int) (((float) (x - x0) / ((float) (x1 - x0))) * (y1 - y0));
	}

	/**
	 * While printing, returns a font shrunk so that a sample text narrows by
	 * the print scale; results are cached per font.
	 */
	Font resizeFont(Graphics g, Font f){
		if (printing&& g !=null) {
			Font r =(Font)fontTable.get(f);
			if (r != null) return r;
			String samp = "mibrelts ESa";
			double targetWidth = propx;
			// A scale above 1 keeps and caches the font unchanged.
			if (targetWidth > 1) {
				fontTable.put(f, f);
				return f;
			}
			FontMetrics metrics = g.getFontMetrics(f);
			int standardWidth = metrics.stringWidth(samp);
			double goalWidth = standardWidth * targetWidth;
			java.awt.Font temp = FontTable.newFont(f.getName(),f.getStyle(), f.getSize());
			// Steps down one point at a time until the sample is no wider than its original width
			// times propx, or the size reaches 1. Example: a sample 100 wide with propx 0.75 stops
			// at the first size measuring 75 or less.
			while (standardWidth > goalWidth && temp.getSize() > 1) { //Linear search
				temp = FontTable.newFont(temp.getName(), temp.getStyle(), temp.getSize()-1);
				metrics = g.getFontMetrics(temp);
				standardWidth = metrics.stringWidth(samp);
			}
			fontTable.put(f,temp);
			return temp;
		}
		return f;
	}
}
