package sellerio.miniutil.internal;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Sets and restores the transparency of drawing on a Graphics2D (opcodes 22 and 23 of the page
 * view).
 */
public class Composite
{
	/** Later drawing is blended over what is there with the given alpha, 0 to 1. */
	public static void setCompositeSrcOver(Graphics g, float alpha)
	{
		((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	}

	/** Back to the default composite of a Graphics2D, opaque source over. */
	public static void setOriginalComposite(Graphics g)
	{
		((Graphics2D)g).setComposite(AlphaComposite.SrcOver);
	}
}
