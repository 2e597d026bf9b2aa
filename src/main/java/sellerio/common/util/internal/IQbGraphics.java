package sellerio.common.util.internal;

/**
 * A Graphics that records drawing into a page file.
 */
public interface IQbGraphics {

	/**
	 * Records encoded image bytes drawn at x, y with size w, h.
	 */
	public void drawImage(byte[] data, int flags, int x, int y, int w, int h);
}
