/*
 * Writes an image as JPEG through the first writer ImageIO returns for the name "jpeg", with the
 * compression quality set explicitly.
 */
package sellerio.util.internal;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGEncoder
{
	/** Writes image to out as a baseline JFIF at quality 0..100. */
	public static void encode(BufferedImage image, OutputStream out, int quality) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// The writer takes quality in the range 0 to 1, so 75 becomes 0.75f.
		param.setCompressionQuality(quality / 100f);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
			ios.flush();
		}
		finally
		{
			// The writer is disposed and the stream closed even when writing fails.
			writer.dispose();
			ios.close();
		}
	}
}
