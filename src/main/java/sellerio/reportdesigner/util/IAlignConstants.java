package sellerio.reportdesigner.util;

/** The alignment constants interface. Implements this interface can directly
 * reference to the constants of alignment type.
 */
public interface IAlignConstants {
	/**
	 * Horizontal and vertical codes reuse the values 0 to 2.
	 */
	short ALIGN_CENTER = 0;
	short ALIGN_LEFT = 1;
	short ALIGN_RIGHT = 2;
	
	short VALIGN_MIDDLE = 0;
	short VALIGN_TOP = 1;
	short VALIGN_BOTTOM = 2;
	short VALIGN_BASELINE = 3;
}
