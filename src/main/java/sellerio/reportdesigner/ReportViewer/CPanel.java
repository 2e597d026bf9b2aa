/*
 * AWT panel that defaults to a BorderLayout when no layout manager is given.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.Panel;

public class CPanel extends Panel {

	public CPanel() {
		super(new BorderLayout());
	}

	public CPanel(LayoutManager mr) {
		super(mr);
	}
}
