package sellerio.reportdesigner.PageViewer;

import java.awt.PopupMenu;

/**
 * Replacement for <code>java.awt.PopupMenu</code>. Implemented as class
 * extension.
 */
public class CPopupMenu extends PopupMenu 
{
}
