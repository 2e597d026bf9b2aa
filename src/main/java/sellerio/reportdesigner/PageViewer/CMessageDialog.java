/*
 * Static helpers that show error, warning and Yes/No dialogs through MessageDialog. Each kind has
 * a Component overload, which first searches the component's parent chain for an enclosing Frame,
 * and a Frame overload that uses the given frame directly. Both overloads then build or call
 * MessageDialog in the same way.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Component;
import java.awt.Frame;

import sellerio.awt.MessageDialog;

/**
 * This utility class is used to display a dialog with certain information.
 *
 */
public class CMessageDialog 
{
    public static void showError(Component parent,
                          boolean isCentered,
                          String message)
    {
        Frame f = findFrame(parent);
        MessageDialog.showError(f, isCentered, message);
    }
    
    public static void showWarning(Component parent,
                          boolean isCentered,
                          String message)
    {
        Frame f = findFrame(parent);
        // Modal warning titled "Warning"; null is passed where the Yes/No variant passes its
        // button labels.
        MessageDialog d = new MessageDialog(f, "Warning", isCentered, true, null);
        d.show(message);
    }
    
    public static boolean showYesNoDialog(Component parent,
                          boolean isCentered,
                          String title,
                          String message)
    {
        Frame f = findFrame(parent);
        MessageDialog d = new MessageDialog(f, title, isCentered, true, "Yes,No");
        d.show(message);
        // Only the "Yes" command counts as true; any other last action, such as "No", gives false.
        return d.getLastActionCommand().equals("Yes") ? true : false;
    }
    
    public static void showError(Frame parent,
                          boolean isCentered,
                          String message)
    {
        MessageDialog.showError(parent, isCentered, message);
    }
    
    public static void showWarning(Frame parent,
                          boolean isCentered,
                          String message)
    {
        MessageDialog d = new MessageDialog(parent, "Warning", isCentered, true, null);
        d.show(message);
    }
    
    public static boolean showYesNoDialog(Frame parent,
                          boolean isCentered,
                          String title,
                          String message)
    {
        MessageDialog d = new MessageDialog(parent, title, isCentered, true, "Yes,No");
        d.show(message);
        return d.getLastActionCommand().equals("Yes") ? true : false;
    }
    
    /**
     * Returns the component itself if it is a Frame, else the nearest Frame among its parents;
     * returns null when the chain ends without one or comp is null.
     */
    private static Frame findFrame(Component comp) 
    {
        while (comp != null) 
        {
            if (comp instanceof Frame) 
            {
                return (Frame)comp;
            }
            comp = comp.getParent();
        }
        return null;
    }
}
