/*
 * Extends ScrollPane with scroll-bar constants and methods shaped like a Swing-style scroll pane,
 * each mapped onto plain AWT behaviour.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ScrollPane;

/**
 * Replacement for <code>java.awt.ScrollPane</code>. Implemented by extension of
 * original class, and add methods are added in order to be compatible with 
 * <code>JScrollPane</code> from JFC.
 */
public class CScrollPane extends ScrollPane 
{
    public static final int AS_NEEDED = 0;
    public static final int ALWAYS = 1;
    public static final int NEVER = 2;

    public CScrollPane(Component c)
    {
        this.add(c);
    }

    /**
     * AS_NEEDED and ALWAYS map to the matching AWT policy; any other value, NEVER included, gives
     * SCROLLBARS_NEVER.
     */
    public CScrollPane(int scrollBarFlag)
    {
        super(scrollBarFlag == AS_NEEDED ? SCROLLBARS_AS_NEEDED : 
              (scrollBarFlag == ALWAYS ? SCROLLBARS_ALWAYS : SCROLLBARS_NEVER));
    }

    public CScrollPane(Component c, int scrollBarFlag)
    {
        super(scrollBarFlag == AS_NEEDED ? SCROLLBARS_AS_NEEDED : 
              (scrollBarFlag == ALWAYS ? SCROLLBARS_ALWAYS : SCROLLBARS_NEVER));
        this.add(c);
    }

    /**
     * Returns g unchanged, with no extra clipping applied.
     */
    public Graphics getClippedGraphics(Graphics g)
    {
        return g;
    }

    public Dimension getViewSize()
    {
        return getViewportSize();
    }

    /**
     * Enables or disables the whole pane, not only its scrolling.
     */
    public void setScrollingEnabled(boolean isEnabled)
    {
        setEnabled(isEnabled);
    }
}
