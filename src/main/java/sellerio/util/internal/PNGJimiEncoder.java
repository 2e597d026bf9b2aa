package sellerio.util.internal;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class PNGJimiEncoder
{
	/**
	 * Waits for image to load and writes it to out as PNG. The compression is left to the
	 * writer.
	 */
	public static void createPNGImage(Image image, OutputStream out, int compression) throws IOException
	{
		image = new ImageIcon(image).getImage();
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		ImageIO.write(bi, "png", out);
	}
}
