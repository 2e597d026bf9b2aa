package sellerio.miniutil.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A string turned by an angle in degrees, counter-clockwise. prepareImage draws it into an image
 * as large as the bounding box of the turned text; draw puts that image with its top left corner
 * at the position.
 */
public class RotateText
{
	String text;
	Component component;
	float angle;
	Font font;
	Color color;
	int x, y;
	BufferedImage image;

	public RotateText(String text, Component component, float angle)
	{
		this.text = text;
		this.component = component;
		this.angle = angle;
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public void setPos(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Measures the text with the font on g and draws it turned into the image. */
	public void prepareImage(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics(font);
		int w = fm.stringWidth(text);
		int h = fm.getAscent() + fm.getDescent();
		double a = Math.toRadians(angle);
		double cos = Math.abs(Math.cos(a));
		double sin = Math.abs(Math.sin(a));
		image = new BufferedImage(Math.max(1, (int)Math.ceil(w * cos + h * sin)), Math.max(1, (int)Math.ceil(w * sin + h * cos)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = image.createGraphics();
		ig.translate(image.getWidth() / 2.0, image.getHeight() / 2.0);
		ig.rotate(-a);
		ig.setFont(font);
		ig.setColor(color);
		ig.drawString(text, -w / 2f, fm.getAscent() - h / 2f);
		ig.dispose();
	}

	public void draw(Graphics g)
	{
		g.drawImage(image, x, y, component);
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}
}
