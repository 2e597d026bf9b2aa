// Stands in for the chart of the outside chart engine, which no registry serves. It draws a
// plain bar chart: one bar per row of the first numeric column, named by the first other
// column (else by the row number), and exports it through javax.imageio with an optional
// HTML image map of the bars.
package sellerio.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import sellerio.util.internal.JPEGEncoder;

/**
 * A bar chart of column data. Image types: 1, 6 and 9 GIF; 4 and 7 JPEG; 10 PNG.
 */
public class Chart
{
	static final Color[] COLORS = {Color.blue, Color.red, Color.green.darker(), Color.orange, Color.magenta, Color.cyan.darker()};

	/** Where the data comes from; the report sets 0. */
	public int sourceData;
	ColData[] data;
	boolean transparent;
	/** Indexes of the drawn value and label columns, set by paint; -1 for none. */
	int value, label;

	public Chart(ColData[] data)
	{
		this.data = data;
	}

	/**
	 * Binds data and returns this chart; null keeps the data.
	 */
	public Chart setNewData(ColData[] data)
	{
		if (data != null)
			this.data = data;
		return this;
	}

	/** Leaves the background unpainted, so exported GIF and PNG images show through it. */
	public void setBackgroundTransparent(boolean b)
	{
		transparent = b;
	}

	/** Paints the chart at the origin in w x h pixels. */
	public void draw(Graphics g, Component c, int w, int h)
	{
		paint(g, w, h);
	}

	/**
	 * Writes the image to imgPath plus its extension and, when exportMap, the image map to
	 * mapPath + ".map", named after the file name of mapPath.
	 */
	public void get_directExport(String imgPath, String mapPath, int imageType, int w, int h,
		Component c, boolean exportMap, int q) throws Exception
	{
		OutputStream img = new FileOutputStream(imgPath + "." + format(imageType));
		OutputStream map = exportMap ? new FileOutputStream(mapPath + ".map") : null;
		try
		{
			String name = mapPath.substring(Math.max(mapPath.lastIndexOf('/'), mapPath.lastIndexOf('\\')) + 1);
			get_directExport(img, map, name, imageType, w, h, c, exportMap, q);
		}
		finally
		{
			img.close();
			if (map != null)
				map.close();
		}
	}

	/**
	 * Writes the image to img and, when exportMap, a &lt;MAP&gt; of the bars to map, named name
	 * or CHART when name is null. q is the JPEG quality (0-100); PNG and GIF are written with
	 * the default compression of javax.imageio.
	 */
	public void get_directExport(OutputStream img, OutputStream map, String name, int imageType,
		int w, int h, Component c, boolean exportMap, int q) throws Exception
	{
		String format = format(imageType);
		BufferedImage bi = new BufferedImage(w, h, transparent && !format.equals("jpg")
			? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.createGraphics();
		Rectangle[] bars = paint(g, w, h);
		g.dispose();
		if (format.equals("jpg"))
			JPEGEncoder.encode(bi, img, q);
		else
			ImageIO.write(bi, format, img);
		if (!exportMap)
			return;
		StringBuffer b = new StringBuffer("<MAP NAME=\"" + (name == null ? "CHART" : name) + "\">\n");
		for (int i = 0; i < bars.length; i++)
		{
			Rectangle r = bars[i];
			Object v = data[value].getVec().elementAt(i);
			String title = (label(i) + ": " + (v == null ? "" : v)).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			b.append("<AREA SHAPE=\"RECT\" COORDS=\"" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height)
				+ "\" TITLE=\"" + title + "\" ALT=\"" + title + "\">\n");
		}
		b.append("</MAP>\n");
		map.write(b.toString().getBytes());
	}

	static String format(int imageType) throws Exception
	{
		switch (imageType)
		{
			case 1: case 6: case 9:
				return "gif";
			case 4: case 7:
				return "jpg";
			case 10:
				return "png";
		}
		throw new Exception("Image type " + imageType + " is not supported");
	}

	/**
	 * Paints the bars with their labels under them and the value column name above, and
	 * returns the bar rectangles.
	 */
	Rectangle[] paint(Graphics g, int w, int h)
	{
		if (!transparent)
		{
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
		}
		value = -1;
		label = -1;
		for (int i = 0; data != null && i < data.length; i++)
		{
			if (data[i] == null)
				continue;
			if (data[i].isNumeric() && value < 0)
				value = i;
			else if (!data[i].isNumeric() && label < 0)
				label = i;
		}
		int n = value < 0 ? 0 : data[value].getVec().size();
		double[] v = new double[n];
		double min = 0, max = 0;
		for (int i = 0; i < n; i++)
		{
			Object o = data[value].getVec().elementAt(i);
			v[i] = o instanceof Number ? ((Number) o).doubleValue() : o == null ? 0 : Double.parseDouble(o.toString());
			min = Math.min(min, v[i]);
			max = Math.max(max, v[i]);
		}
		FontMetrics fm = g.getFontMetrics();
		int top = fm.getHeight() + 5, bottom = h - fm.getHeight() - 5;
		double scale = max > min ? (bottom - top) / (max - min) : 0;
		int zero = top + (int) Math.round(max * scale);
		g.setColor(Color.black);
		if (n > 0)
			g.drawString(data[value].getName(), 5, fm.getAscent() + 2);
		g.drawLine(5, zero, w - 5, zero);
		Rectangle[] bars = new Rectangle[n];
		int slot = n == 0 ? 0 : (w - 10) / n;
		for (int i = 0; i < n; i++)
		{
			int y = zero - (int) Math.round(v[i] * scale);
			bars[i] = new Rectangle(5 + i * slot + slot / 8, Math.min(y, zero), Math.max(1, slot * 3 / 4), Math.abs(zero - y));
			g.setColor(COLORS[i % COLORS.length]);
			g.fillRect(bars[i].x, bars[i].y, bars[i].width, bars[i].height);
			String s = label(i);
			g.setColor(Color.black);
			g.drawString(s, 5 + i * slot + (slot - fm.stringWidth(s)) / 2, h - 5 - fm.getDescent());
		}
		return bars;
	}

	String label(int row)
	{
		Object o = label < 0 || row >= data[label].getVec().size() ? null : data[label].getVec().elementAt(row);
		return o == null ? String.valueOf(row + 1) : o.toString();
	}
}
