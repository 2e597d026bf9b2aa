/*
 * AWT file dialog whose untyped owner is cast to Frame; other owner types throw.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.FileDialog;
import java.awt.Frame;

/**
 * Replacement for <code>java.awt.FileDialog</code>.
 */
public class CFileChooser extends FileDialog 
{
    public CFileChooser(Object f, String sTitle)
    {
        super((Frame)f, sTitle);
    }
}
