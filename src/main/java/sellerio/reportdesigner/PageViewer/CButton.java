package sellerio.reportdesigner.PageViewer;

import java.awt.Button;

/**
 * Replacement for <code>java.awt.Button</code>. Implemented as class
 * extension in order to provide compatibility with <code>JButton</code> 
 * from JFC.
 */
public class CButton extends Button 
{
    /**
     * Only passes the label to java.awt.Button and adds no behavior.
     */
    public CButton(String sLabel)
    {
        super(sLabel);
    }
}
