package sellerio.reportdesigner.PageViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

import sellerio.common.awt.BorderPanel;

/**
 * Replacement for <code>java.awt.Dialog</code>. Methods are added in order
 * to be compatible with <code>BorderPanel</code>.
 *
 */
public class CDialog extends Dialog
{
    /**
     * Once setBorder creates this panel, both add methods put components into it instead of the
     * dialog.
     */
    BorderPanel borderPanel;
    Object dialogFrame;
    
    public CDialog(Object f, String sTitle, boolean bModal)
    {
        // a missing owner is replaced by a new frame, which is then kept as the dialog frame
        super(f == null ? (Frame)(f = new Frame()) : (Frame)f, sTitle, bModal);
        dialogFrame = f;
    }

    public Object getFrame() 
    {
        return dialogFrame;
    }

    public Component add(Component comp)
    {
        if (borderPanel == null)
        {
            return super.add(comp);
        }
        return borderPanel.add(comp);
    }

    public Component add(String name, Component comp)
    {
        if (borderPanel == null)
        {
            return super.add(name, comp);
        }
        return borderPanel.add(name, comp);
    }
    
    /**
     * Set a <code>BorderPanel</code> to be used in the
     * dialog. 
     *
     * @param label_name the label displayed on top of the titled
     *                  border in the <code>BorderPanel</code>.
     */
    void setBorder(String label_name)
    {
        // Call before adding components; anything added earlier stays outside the bordered panel.
        borderPanel = new BorderPanel(label_name);
        borderPanel.setLayout(new BorderLayout());
        // super.add bypasses the redirect, so the panel is not added into itself.
        super.add("Center", borderPanel);
    }    
}
