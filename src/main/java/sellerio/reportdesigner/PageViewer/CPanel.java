package sellerio.reportdesigner.PageViewer;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Replacement for <code>java.awt.Panel</code>. Extends
 * <code>java.awt.Panel</code> to provide compatibility with
 * <code>JPanel</code> from JFC.
 */
public class CPanel extends Panel 
{
    public CPanel()
    {
        // Defaults to BorderLayout, so callers can add with region names such as "North" and
        // "South".
        super(new BorderLayout());
    }

    public CPanel(LayoutManager layout)
    {
        super(layout);
    }     
}
