package sellerio.reportdesigner.PageViewer;

import java.awt.Label;

/**
 * Replacement for <code>java.awt.Label</code>. Extends
 * <code>java.awt.Label</code> to provide compatibility with
 * <code>JLabel</code> from JFC.
 */
public class CLabel extends Label 
{
    /**
     * Repeats Label's alignment constants so JLabel-style callers can write CLabel.LEFT and
     * similar.
     */
    public static final int LEFT = Label.LEFT;
    public static final int CENTER = Label.CENTER;
    public static final int RIGHT = Label.RIGHT;

    public CLabel() 
    {
        super();
    }

    public CLabel(String sText) 
    {
        super(sText);
    }

    public CLabel(String sText, int alignment) 
    {
        super(sText, alignment);
    }    
}
