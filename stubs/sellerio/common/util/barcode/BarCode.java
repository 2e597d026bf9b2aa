// Stands in for the 1-D barcode component (a Canvas that draws one barcode), which no registry
// serves. The symbol is encoded by com.google.zxing:core. barType follows
// sellerio.reportdesigner.util. zxing has no writer for Code 11, MSI, Industrial 2 of 5 or
// Matrix 2 of 5: those are encoded from the symbologies' tables here; unknown types are drawn
// as Code 39.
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
 * Draws the bars of code at (currentX + left margin, currentY) over the height of the component,
 * after the symbology's quiet zone. The narrow bar is the widest whole number of pixels that lets
 * the symbol and its quiet zones fit the width left of the margin. In the codes of two bar widths a
 * wide element is N narrow ones.
 */
public class BarCode extends Canvas
{
	public String code;
	public int barType;
	public double N = 2.0;

	// the barType codes (as in sellerio.reportdesigner.util.BarcodeFormat) that have writers of their own
	static final int INTERLEAVED25 = 2, CODABAR = 4, UPCA = 6, CODE93 = 9, EAN13 = 10, EAN8 = 11, UPCE = 12, CODE128 = 13;
	// and those encoded here
	static final int CODE11 = 3, MSI = 5, IND25 = 7, MAT25 = 8;

	// wide (1) and narrow (0) elements of the digits in the 2 of 5 codes, and of 0-9, '-' and start/stop in Code 11
	static final String TWO_OF_FIVE = "00110100010100111000001011010001100000111001001010";
	static final String CODE_11 = "000011000101001110000010110100011000001110010100000010000110";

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

	/** Width in pixels of the drawn symbol with its quiet zones, without the margin. */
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
		int x = currentX + leftMargin + quiet() * m;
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
		case CODE11: case MSI: case IND25: case MAT25: return modules(widths());
		default: writer = new Code39Writer(); // also extended 39: zxing switches to full ASCII itself
		}
		return writer.encode(text);
	}

	/**
	 * Widths of bar and space in turn (1 narrow, 2 wide) in the codes encoded here. Code 11 adds its
	 * check digit C, and K after 10 or more characters; MSI its modulo 10 check digit.
	 */
	String widths()
	{
		StringBuffer w = new StringBuffer();
		if (barType == MSI)
		{
			String s = code + msiCheck(code);
			w.append("21");
			for (int i = 0; i < s.length(); i++)
				for (int bit = 8; bit > 0; bit >>= 1)
					w.append(((s.charAt(i) - '0') & bit) != 0 ? "21" : "12");
			return w.append("121").toString();
		}
		String s = code;
		if (barType == CODE11)
		{
			s += code11Check(s, 10);
			if (code.length() >= 10)
				s += code11Check(s, 9);
		}
		// the 2 of 5 codes: start, digits and stop as 5 bars (industrial) or 5 elements (matrix, Code 11)
		StringBuffer nw = new StringBuffer(barType == IND25 ? "110" : barType == MAT25 ? "10000" : "00110");
		for (int i = 0; i < s.length(); i++)
		{
			int d = s.charAt(i) == '-' ? 10 : s.charAt(i) - '0';
			nw.append((barType == CODE11 ? CODE_11 : TWO_OF_FIVE).substring(5 * d, 5 * d + 5));
		}
		nw.append(barType == IND25 ? "101" : barType == MAT25 ? "10000" : "00110");
		// a narrow space after each industrial bar and after each character of the others
		for (int i = 0; i < nw.length(); i++)
		{
			w.append(nw.charAt(i) == '1' ? '2' : '1');
			if (barType == IND25 || i % 5 == 4)
				w.append('1');
		}
		return w.substring(0, w.length() - 1);
	}

	static char code11Check(String s, int maxWeight)
	{
		int sum = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(s.length() - 1 - i);
			sum += (i % maxWeight + 1) * (c == '-' ? 10 : c - '0');
		}
		return "0123456789-".charAt(sum % 11);
	}

	/** Luhn: every other digit from the last doubled, digits summed. */
	static int msiCheck(String s)
	{
		int sum = 0;
		for (int i = 0; i < s.length(); i++)
		{
			int d = (s.charAt(s.length() - 1 - i) - '0') * (i % 2 == 0 ? 2 : 1);
			sum += d / 10 + d % 10;
		}
		return (10 - sum % 10) % 10;
	}

	/** Modules of the given widths, bar and space in turn from a bar. */
	static boolean[] modules(String widths)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < widths.length(); i++)
			for (int j = widths.charAt(i) - '0'; j > 0; j--)
				b.append(i % 2 == 0 ? '1' : '0');
		boolean[] bars = new boolean[b.length()];
		for (int i = 0; i < bars.length; i++)
			bars[i] = b.charAt(i) == '1';
		return bars;
	}

	/** The widest narrow bar with which the symbol fits, at least one pixel. */
	int module(boolean[] bars)
	{
		int m = 1;
		while (width(bars, m + 1) <= getWidth() - leftMargin)
			m++;
		return m;
	}

	/** Quiet zone on each side in narrow bars: as EAN and UPC define it, 10 in the other codes. */
	int quiet()
	{
		return barType == EAN13 ? 11 : barType == EAN8 ? 7 : barType == UPCA || barType == UPCE ? 9 : 10;
	}

	int width(boolean[] bars, int m)
	{
		int w = 2 * quiet() * m;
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
