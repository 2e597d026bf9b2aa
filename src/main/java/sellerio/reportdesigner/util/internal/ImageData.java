package sellerio.reportdesigner.util.internal;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Draws an image into a box: centred (option 0), scaled to fit (1) or tiled (2), the codes of
 * ReportImage. The image is read from the URL unless one was set.
 */
public class ImageData
{
	private URL url;
	private int option;
	private Image image;

	public ImageData(URL url, int option)
	{
		this.url = url;
		this.option = option;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}

	/**
	 * Nothing is drawn when the URL gives no readable image. Drawing is clipped to the box.
	 */
	public void draw(Graphics g, int x, int y, int w, int h, Component c) throws IOException
	{
		if (image == null)
			image = ImageIO.read(url);
		int iw = (image == null) ? -1 : image.getWidth(c);
		int ih = (image == null) ? -1 : image.getHeight(c);
		if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0)
			return;
		Graphics box = g.create(x, y, w, h);
		if (option == 1)
		{
			box.drawImage(image, 0, 0, w, h, c);
		}
		else if (option == 2)
		{
			for (int ty = 0; ty < h; ty += ih)
				for (int tx = 0; tx < w; tx += iw)
					box.drawImage(image, tx, ty, c);
		}
		else
		{
			box.drawImage(image, (w - iw) / 2, (h - ih) / 2, c);
		}
		box.dispose();
	}
}
