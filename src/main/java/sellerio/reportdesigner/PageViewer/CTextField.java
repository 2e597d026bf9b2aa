package sellerio.reportdesigner.PageViewer;

import java.awt.TextField;

/**
 * Replacement for <code>java.awt.TextField</code>. Implemented by extension of
 * original class.
 * Replacement for <code>JTextField<code> (from JFC). 
 */
public class CTextField extends TextField 
{
    /**
     * Sets the preferred width in character columns, as TextField does.
     */
    public CTextField(int columns)
    {
        super(columns);
    }

    public CTextField(String text, int columns)
    {
        super(text, columns);
    }    
}
