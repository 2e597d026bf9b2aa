/*
 * Draws an etched frame with its title set into the top edge, and makes room for the children
 * through getInsets, which gives a 24-pixel top and 12 pixels on each other side.
 */
package sellerio.common.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A panel framed by an etched border with a title at its top.
 */
public class BorderPanel extends Panel
{
	String label;

	public BorderPanel(String label) {
		this.label = label;
	}

	public Insets getInsets() {
		return new Insets(24, 12, 12, 12);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		FontMetrics fm = g.getFontMetrics();
		// The frame's top line passes through the middle of the title text.
		int top = 4 + fm.getHeight() / 2;
		g.setColor(Color.gray);
		g.drawRect(4, top, d.width - 10, d.height - top - 6);
		g.setColor(Color.white);
		g.drawRect(5, top + 1, d.width - 10, d.height - top - 6);
		if (label != null && label.length() > 0) {
			g.setColor(getBackground());
			// Blanks the frame behind the title, with 4 pixels of margin on each side of the text,
			// which starts at x=14.
			g.fillRect(10, 4, fm.stringWidth(label) + 8, fm.getHeight());
			g.setColor(getForeground());
			g.drawString(label, 14, 4 + fm.getAscent());
		}
		super.paint(g);
	}
}
