package sellerio.reportdesigner.PageViewer;

import java.awt.MenuItem;

/**
 * Replacement for <code>java.awt.MenuItem</code>. Implemented by extension of
 * original class.
 */
public class CMenuItem extends MenuItem 
{

    /**
     * Only passes the label to java.awt.MenuItem.
     */
    public CMenuItem(String s)
    {
        super(s);
    }
}
