// Stands in for the 1-D barcode component (a Canvas that draws one barcode), which no registry
// serves. The symbol is encoded by com.google.zxing:core. barType follows
// sellerio.reportdesigner.util. zxing has no writer for Code 11, MSI,
// Industrial 2 of 5 or Matrix 2 of 5: those types, and unknown ones, are drawn as Code 39,
// the nearest discrete code that holds all their characters (digits and '-') unchanged.
package sellerio.common.util.barcode;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;

/**
 * Draws the bars of code at (currentX + left margin, currentY) over the height of the component.
 * The narrow bar is the widest whole number of pixels that lets the symbol fit the width left of
 * the margin. In the codes of two bar widths a wide element is N narrow ones.
 */
public class BarCode extends Canvas
{
	public String code;
	public int barType;
	public double N = 2.0;

	// the barType codes (as in sellerio.reportdesigner.util.BarcodeFormat) that have writers of their own
	static final int INTERLEAVED25 = 2, CODABAR = 4, UPCA = 6, CODE93 = 9, EAN13 = 10, EAN8 = 11, UPCE = 12, CODE128 = 13;

	int leftMargin, currentX, currentY;
	Color barColor = Color.black, backColor = Color.white;

	public void setLeftMarginPixels(int margin)
	{
		leftMargin = margin;
	}

	public void setCurrentX(int x)
	{
		currentX = x;
	}

	public void setCurrentY(int y)
	{
		currentY = y;
	}

	public void setBarColor(Color c)
	{
		barColor = c;
	}

	public void setBackColor(Color c)
	{
		backColor = c;
	}

	/** Width in pixels of the drawn symbol, without the margin. */
	public int getBarCodeWidth()
	{
		boolean[] bars = encode();
		return width(bars, module(bars));
	}

	public void paint(Graphics g)
	{
		paint(g, true);
	}

	/** Fills the background and draws the bars; with draw false it draws nothing. */
	public void paint(Graphics g, boolean draw)
	{
		if (!draw)
			return;
		boolean[] bars = encode();
		int m = module(bars);
		g.setColor(backColor);
		g.fillRect(currentX, currentY, getWidth(), getHeight());
		g.setColor(barColor);
		int x = currentX + leftMargin;
		for (int i = 0; i < bars.length; i += run(bars, i))
		{
			int w = element(run(bars, i), m);
			if (bars[i])
				g.fillRect(x, currentY, w, getHeight());
			x += w;
		}
	}

	boolean[] encode()
	{
		OneDimensionalCodeWriter writer;
		String text = code;
		switch (barType)
		{
		case INTERLEAVED25: writer = new ITFWriter(); break;
		case CODABAR: writer = new CodaBarWriter(); break;
		case UPCA: writer = new EAN13Writer(); text = "0" + code; break; // UPC-A is EAN-13 led by 0
		case CODE93: writer = new Code93Writer(); break;
		case EAN13: writer = new EAN13Writer(); break;
		case EAN8: writer = new EAN8Writer(); break;
		case UPCE: writer = new UPCEWriter(); break;
		case CODE128: writer = new Code128Writer(); break;
		default: writer = new Code39Writer(); // also extended 39: zxing switches to full ASCII itself
		}
		return writer.encode(text);
	}

	/** The widest narrow bar with which the symbol fits, at least one pixel. */
	int module(boolean[] bars)
	{
		int m = 1;
		while (width(bars, m + 1) <= getWidth() - leftMargin)
			m++;
		return m;
	}

	int width(boolean[] bars, int m)
	{
		int w = 0;
		for (int i = 0; i < bars.length; i += run(bars, i))
			w += element(run(bars, i), m);
		return w;
	}

	/** Pixel width of an element of run modules. */
	int element(int run, int m)
	{
		boolean twoWidths = barType != UPCA && barType != CODE93 && barType != EAN13
			&& barType != EAN8 && barType != UPCE && barType != CODE128;
		return twoWidths && run > 1 ? (int)Math.round(N * m) : run * m;
	}

	static int run(boolean[] bars, int i)
	{
		int j = i + 1;
		while (j < bars.length && bars[j] == bars[i])
			j++;
		return j - i;
	}
}
