package sellerio.reportdesigner.PageViewer;

import java.awt.Canvas;

/**
 * Replacement for <code>java.awt.Canvas</code>. Implemented by extension of
 * original class.
 */
public class CCanvas extends Canvas
{
}
