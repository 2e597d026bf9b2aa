package sellerio.reportdesigner.util.internal;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import sellerio.common.util.barcode.BarCode;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.util.BarcodeFormat;
import sellerio.reportdesigner.util.IAlignConstants;

/**
 * Checks the text of barcode cells and places the symbol in its cell.
 */
public final class BarcodeUtil
{
	/**
	 * Characters each symbology accepts, indexed by the BarcodeFormat style.
	 */
	private static final String[] VALID = {
		"[0-9A-Z \\-.$/+%]+",				// Code 39
		"[\\x00-\\x7F]+",					// Code 39 extended
		"([0-9][0-9])+",					// interleaved 2 of 5, digits in pairs
		"[0-9\\-]+",						// Code 11
		"([A-D][0-9\\-$:/.+]+[A-D])|[0-9\\-$:/.+]+",	// Codabar, start and stop both or neither
		"[0-9]+",							// MSI
		"[0-9]{11,12}",						// UPC-A
		"[0-9]+",							// industrial 2 of 5
		"[0-9]+",							// matrix 2 of 5
		"[0-9A-Z \\-.$/+%]+",				// Code 93
		"[0-9]{12,13}",						// EAN-13
		"[0-9]{7,8}",						// EAN-8
		"[01][0-9]{6,7}",					// UPC-E, number system 0 or 1
		"[\\x20-\\x7E]+"					// Code 128, printable ASCII
	};

	/**
	 * The cell's text, when the barcode style can encode it; otherwise an Exception.
	 */
	public static String getBarcodeString(ReportElement cell, BarcodeFormat format) throws Exception
	{
		String text = cell.getText();
		int style = format.getformat();
		if (text == null || style >= VALID.length || !text.matches(VALID[style]) || !checkDigitMatches(text, style))
			throw new Exception("Invalid barcode: " + text);
		return text;
	}

	/**
	 * False when an EAN-13, EAN-8, UPC-A or UPC-E value ends in a wrong check digit. UPC-E is checked
	 * in its UPC-A form; a value without its check digit passes.
	 */
	private static boolean checkDigitMatches(String text, int style)
	{
		if (style == BarcodeFormat.UPCE && text.length() == 8)
		{
			String d = text.substring(1, 7);
			char last = d.charAt(5);
			text = text.charAt(0) + (last < '3' ? d.substring(0, 2) + last + "0000" + d.substring(2, 5)
				: last == '3' ? d.substring(0, 3) + "00000" + d.substring(3, 5)
				: last == '4' ? d.substring(0, 4) + "00000" + d.charAt(4) : d.substring(0, 5) + "0000" + last) + text.charAt(7);
		}
		else if (text.length() != (style == BarcodeFormat.EAN13 ? 13 : style == BarcodeFormat.EAN8 ? 8 : style == BarcodeFormat.UPCA ? 12 : -1))
			return true;
		int sum = 0;
		for (int i = 0; i < text.length(); i++)
			sum += (text.charAt(text.length() - 1 - i) - '0') * (i % 2 == 0 ? 1 : 3);
		return sum % 10 == 0;
	}

	/**
	 * Left margin in pixels that aligns the cell's barcode as the cell's text would be aligned.
	 */
	public static int getBarcodeLeftMargin(ReportElement cell) throws Exception
	{
		BarcodeFormat format = (BarcodeFormat) ((ReportCell) cell).getDataFormat();
		BarCode b = new BarCode();
		b.barType = format.getformat();
		b.code = getBarcodeString(cell, format);
		b.setSize(cell.getWidthOfElement(), cell.getHeightOfElement());
		if (b.barType == 4)
			b.N = 3;
		// Painted off screen only to learn the symbol width.
		Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
		b.paint(g, false);
		g.dispose();
		return getLeftMarginOfBarCode(cell.getWidthOfElement(), b.getBarCodeWidth(), cell.getAlign());
	}

	public static int getLeftMarginOfBarCode(double elemWidth, int barcodeWidth, short align)
	{
		double space = elemWidth - barcodeWidth;
		if (space <= 0 || align == IAlignConstants.ALIGN_LEFT)
			return 0;
		return (int) (align == IAlignConstants.ALIGN_RIGHT ? space : space / 2);
	}
}
