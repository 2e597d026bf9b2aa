// Stands in for the image encoder of the 1-D barcode component, which no registry serves:
// renders a BarCode at its size and encodes it through javax.imageio.
package sellerio.common.util.barcode.encoder;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import sellerio.common.util.barcode.BarCode;

/**
 * Encodes a barcode as an image of format ("GIF", "PNG", "JPEG") in the constructor.
 */
public class barCodeEncoder
{
	byte[] content;

	public barCodeEncoder(BarCode bc, String format)
	{
		this(bc, format, null);
	}

	/** Also writes the image to file when file is not null. */
	public barCodeEncoder(BarCode bc, String format, String file)
	{
		BufferedImage image = new BufferedImage(bc.getWidth(), bc.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		bc.paint(g);
		g.dispose();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(image, format, out))
				throw new IOException("No image writer for " + format);
			content = out.toByteArray();
			if (file != null)
				Files.write(Paths.get(file), content);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public byte[] getContent()
	{
		return content;
	}
}
