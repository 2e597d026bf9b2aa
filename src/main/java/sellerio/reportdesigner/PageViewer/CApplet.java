package sellerio.reportdesigner.PageViewer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;

/**
 * Replacement for <code>java.awt.Applet</code>. Methods are added in order
 * to be compatible with <code>JApplet</code> from JFC.
 */
public class CApplet extends Applet 
{
    /**
     * Lets code written against JApplet switch this applet to a BorderLayout.
     */
    public void setBorderLayout()
    {
        this.setLayout(new BorderLayout());
    }

    /**
     * Returns the applet itself, so JApplet-style callers add children directly to it.
     */
    public Container getContentPane()
    {
        return this;
    }
}
