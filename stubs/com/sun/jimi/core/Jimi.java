// Stands in for the image decoding of the Jimi image library, which no registry serves:
// hands on to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class Jimi
{
	/** The decoded image, or null when it cannot be read. */
	public static Image getImage(URL url)
	{
		try
		{
			return ImageIO.read(url);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The decoded image, or null when it cannot be read. */
	public static Image getImage(InputStream in)
	{
		try
		{
			return ImageIO.read(in);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
