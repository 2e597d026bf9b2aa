/*
 * Turns raw image bytes into a URL string through its one method.
 */
package sellerio.reportdesigner.util;

public interface IDynamicImageURLGenerator {
	public String generateImageURL(byte[] bytes);
}
