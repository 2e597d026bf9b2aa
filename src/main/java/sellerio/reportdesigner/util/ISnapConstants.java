/*
 * Snap alignment codes; the vertical codes reuse the horizontal values, TOP=LEFT=1 and
 * BOTTOM=RIGHT=3, with no vertical MIDLINE.
 */
package sellerio.reportdesigner.util;

public interface ISnapConstants{
	public static final short LEFT=1;
	public static final short MIDLINE=2;
	public static final short RIGHT=3;
	public static final short LEFT_RIGHT=4;
	
	public static final short TOP=1;
	public static final short BOTTOM=3;
	public static final short TOP_BOTTOM=4;
}
