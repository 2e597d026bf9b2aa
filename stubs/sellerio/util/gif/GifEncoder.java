// Stands in for the GIF encoder of the outside image library, which no registry serves:
// hands on to javax.imageio.
package sellerio.util.gif;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Encodes the part (x, y, cw, ch) of an image, scaled to w x h on the background colour bgRGB,
 * as one GIF.
 */
public class GifEncoder
{
	Image image;
	int w, h, x, y, cw, ch, bgRGB;
	OutputStream out;
	Color transparent;

	public GifEncoder(Image image, int w, int h, int x, int y, int cw, int ch, int bgRGB, OutputStream out)
	{
		this.image = image;
		this.w = w;
		this.h = h;
		this.x = x;
		this.y = y;
		this.cw = cw;
		this.ch = ch;
		this.bgRGB = bgRGB;
		this.out = out;
	}

	/** Pixels of this colour become transparent. */
	public void setTransparentColor(Color c)
	{
		transparent = c;
	}

	public void encode() throws IOException
	{
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		g.drawImage(new ImageIcon(image).getImage(), 0, 0, w, h, x, y, x + cw, y + ch, new Color(bgRGB), null);
		g.dispose();
		if (transparent != null)
		{
			for (int i = 0; i < w; i++)
				for (int j = 0; j < h; j++)
					if ((bi.getRGB(i, j) & 0xffffff) == (transparent.getRGB() & 0xffffff))
						bi.setRGB(i, j, 0);
		}
		ImageIO.write(bi, "gif", out);
	}
}
