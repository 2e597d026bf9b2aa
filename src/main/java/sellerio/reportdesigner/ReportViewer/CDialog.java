/*
 * Base AWT dialog that takes its owner as an Object, casts it to Frame and keeps it for getFrame.
 * After setBorder, both add methods place children in a labelled BorderPanel at the dialog's
 * centre rather than in the dialog itself.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.LayoutManager;

import sellerio.common.awt.BorderPanel;

public class CDialog extends Dialog {
	Object dialogFrame;

    // a missing owner is replaced by a new frame, which is then kept as the dialog's frame
    public CDialog(Object owner, String title, boolean modal) {
    	super(owner == null?(Frame)(owner = new Frame()):(Frame)owner, title, modal);
    	dialogFrame = owner;
    }


    public Object getFrame() {
    	return dialogFrame;
    }

	public Component add(Component c) {
		if(borderPanel == null) {
			return super.add(c);
		}
		else {
			return borderPanel.add(c);
		}
	}

	public Component add(String s, Component c) {
		if(borderPanel == null) {
			return super.add(s, c);
		}
		else {
			return borderPanel.add(s, c);
		}
	}


	BorderPanel borderPanel;
	/**
	 * Children added before this call stay on the dialog, and only later adds go into the bordered
	 * panel.
	 */
	void setBorder(String lbl) {
		borderPanel = new BorderPanel(lbl);
		borderPanel.setLayout(new BorderLayout());
		super.add("Center", borderPanel);
	}

	/**
	 * Ignores the component and sets this dialog's own layout.
	 */
	public void setLayout(Component c, LayoutManager l) {
		setLayout(l);
	}
}
