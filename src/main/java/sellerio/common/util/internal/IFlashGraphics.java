/*
 * Lets callers set the transparent color used for images and write the generated movie to a
 * stream.
 */
package sellerio.common.util.internal;

import java.awt.Color;
import java.io.OutputStream;

public interface IFlashGraphics {

    public void setTransparentColor(Color c);
    public void export(OutputStream ps);

}
