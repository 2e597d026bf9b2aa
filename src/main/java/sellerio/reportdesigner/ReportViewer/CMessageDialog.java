/*
 * Static helpers that show error, warning and yes/no messages through MessageDialog. Each comes in
 * two forms: one takes any component and climbs its parents to the nearest Frame, which may be
 * null; the other takes the Frame directly. Warnings and questions build a MessageDialog with the
 * given title and button list, while errors go through MessageDialog.showError.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Component;
import java.awt.Frame;

import sellerio.awt.MessageDialog;

public class CMessageDialog {

	public static void showError( Component comp, boolean modal, String msg ) {
		MessageDialog.showError( findFrame(comp), modal, msg );		
	}
	

	public static void showWarning( Component comp, boolean modal, String msg ) {
		new MessageDialog( findFrame(comp), "Warning", modal, true, null ).show(msg);		
	}
	
	/**
	 * Returns true only when the dialog's last action command equals "Yes" exactly.
	 */
	public static boolean showYesNoDialog( Component comp, boolean modal, String title, String msg ) {
		MessageDialog md = new MessageDialog( findFrame(comp), title, modal, true, "Yes,No" );
		md.show( msg );
		if ( md.getLastActionCommand().equals("Yes") )
			return true;
		else
			return false;

	}

	
    public static void showError( Frame parent, boolean modal, String msg ) {
        MessageDialog.showError(parent, modal, msg);
    }

    public static void showWarning(Frame parent, boolean modal, String msg ) {
        MessageDialog md = new MessageDialog(parent, "Warning", modal, true, null );
        md.show(msg);        
    }

    public static boolean showYesNoDialog( Frame parent, boolean modal, String title, String msg ) {
        MessageDialog md = new MessageDialog(parent, title, modal, true, "Yes,No" );
        md.show(msg);
        if( md.getLastActionCommand().equals("Yes") )
            return true;
        else
            return false;
    }


	/**
	 * Returns the nearest enclosing frame of the component, or null if there is none.
	 */
	private static Frame findFrame(Component comp) {
		while ( comp != null ) {
			if ( comp instanceof java.awt.Frame )
				return (java.awt.Frame)comp;

			// Walks up one parent at a time until it reaches a Frame or runs out of parents.
			comp = comp.getParent();
		}
		
		return null;
	}
}
