// Stands in for the GIF writer of the 1-D barcode component, which no registry serves:
// hands on to javax.imageio.
package sellerio.common.util.barcode.encoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class GIFOutputStream
{
	/** Writes image to out as one GIF. */
	public static void writeGIF(OutputStream out, BufferedImage image) throws IOException
	{
		ImageIO.write(image, "gif", out);
	}
}
