/*
 * AWT ScrollPane with a small set of scroll-pane style methods. getClippedGraphics returns its
 * argument unchanged, getViewSize returns the viewport size, and the header and corner setters
 * have empty bodies.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.ScrollPane;

public class CScrollPane extends ScrollPane {

    /**
     * Policy codes for the int constructors: 0 maps to SCROLLBARS_AS_NEEDED, 1 to
     * SCROLLBARS_ALWAYS, and any other value to SCROLLBARS_NEVER.
     */
    public final static int AS_NEEDED = 0;
    public final static int ALWAYS = 1;
    public final static int NEVER = 2;

    /**
     * Uses ScrollPane's default scrollbar policy.
     */
    public CScrollPane(Component comp) {
        super();
        add(comp);
    }

    public CScrollPane(int show) {
        super(show == 0 ? ScrollPane.SCROLLBARS_AS_NEEDED :
            (show == 1 ? ScrollPane.SCROLLBARS_ALWAYS
            : ScrollPane.SCROLLBARS_NEVER));
    }

    public CScrollPane(Component comp, int show) {
        super(show == 0 ? ScrollPane.SCROLLBARS_AS_NEEDED :
            (show == 1 ? ScrollPane.SCROLLBARS_ALWAYS
            : ScrollPane.SCROLLBARS_NEVER));
        add(comp);
    }

    public Graphics getClippedGraphics(Graphics g) {
        return g;
    }

    public Dimension getViewSize() {
        return super.getViewportSize();
    }

    /**
     * Enables or disables the whole pane, including its child, not only the scrolling.
     */
    public void setScrollingEnabled(boolean b) {
        setEnabled(b);
    }

    public void setColumnHeaderView(Component c) {
    }

    public void setRowHeaderView(Component c) {
    }

    public void setCorner(String s, Component c) {
    }

    public Point getScrollPosition() {
        return super.getScrollPosition();
    }
}
