package sellerio.reportdesigner.PageViewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

/**
 * Replacement for <code>java.awt.Frame</code>. Methods are added in order
 * to be compatible with <code>JFrame</code> from JFC.
 *
 */
public class CFrame extends Frame 
{
    public CFrame() 
    {
        super();
    }

    public CFrame(String sTitle) 
    {
        super(sTitle);
    }

    /**
     * Lets code written against JFrame switch this frame to a BorderLayout.
     */
    public void setBorderLayout()
    {
        this.setLayout(new BorderLayout());
    }

    /**
     * Returns the frame itself, so JFrame-style callers add children directly to it.
     */
    public Container getContentPane()
    {
        return this;
    }
}
