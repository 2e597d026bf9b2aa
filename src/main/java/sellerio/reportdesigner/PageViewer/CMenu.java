package sellerio.reportdesigner.PageViewer;

import java.awt.Menu;

/**
 * Replacement for <code>java.awt.Menu</code>. Implemented by extension of
 * original class.
 */
public class CMenu extends Menu 
{
    /**
     * Only passes the label to java.awt.Menu.
     */
    public CMenu(String label)
    {
        super(label);
    }
}
