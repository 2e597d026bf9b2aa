/*
 * Holds a barcode style, one of the constants below, and shows values as plain text, with
 * FormatUtil.NULL_STRING standing in for null. getTextFormat writes the style as "6:<style>", and
 * createFormat reads that text back into a new instance. Negative styles are set to 0 wherever a
 * style is assigned.
 */
package sellerio.reportdesigner.util;

import sellerio.reportdesigner.util.internal.FormatUtil;

/** 
 * 
 * <code>BarcodeFormat</code> define barcode format information.
 * 
 */
public class BarcodeFormat implements IFormat
{

  /**
   * 39 mode
   */
  public static final int BAR39 = 0;

  /**
   * Ext 39 mode
   */
  public static final int BAR39EXT = 1;

  /**
   * 2/5 interleaved mode
   */
  public static final int INTERLEAVED25 = 2;

  /**
   * 11 mode
   */
  public static final int CODE11 = 3;

  /**
   * Codabar
   */
  public static final int CODABAR = 4;

  /**
   * MSI Mode
   */
  public static final int MSI = 5;

  /**
   * UPCA Mode
   */
  public static final int UPCA = 6;

  /**
   * Industrial 25
   */
  public static final int IND25 = 7;

  /**
   * Matrix 25
   */
  public static final int MAT25 = 8;

  /**
   * code93 mode
   */
  public static final int CODE93 = 9;

  /**
   * EAN13
   */
  public static final int EAN13 = 10;

  /**
   * EAN8
   */
  public static final int EAN8 = 11;

  /**
   * UPCE
   */
  public static final int UPCE = 12;

  /**
   * CODE128
   */
  public static final int CODE128 = 13;

  /**
   * Never negative once set; values above 13 are not rejected.
   */
  int style;

  public BarcodeFormat(int style)
  {
    setformat(style);
  }

  /**
   * The same type tag 6 opens the text from getTextFormat.
   */
  public int getFormatType()
  {
    return 6;
  }

  public String format(Object value)
  {
    if (value == null)
    {
      value = FormatUtil.NULL_STRING;
    }
    return value.toString();
  }

  public String getTextFormat()
  {
    // For example, style 13 gives "6:13".
    return "6:" + style + "";
  }

  /**
   * Parses the text after the first colon: for "6:13", headEnd is 1 and "13" is parsed. With no
   * colon, indexOf returns -1 and the whole string is parsed; text that is not a number throws
   * NumberFormatException.
   */
  public static BarcodeFormat createFormat(String textFormat) throws Exception
  {
    int headEnd = textFormat.indexOf(":");
    String alignStr = textFormat.substring(headEnd + 1);
    return new BarcodeFormat(Integer.parseInt(alignStr));
  }

  public int getformat()
  {
    return this.style;
  }

  public void setformat(int style)
  {
    // For example, -3 is stored as 0, the same value as BAR39.
    if (style < 0)
    {
      style = 0;
    }
    this.style = style;
  }
}
