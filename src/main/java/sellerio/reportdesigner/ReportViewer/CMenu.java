/*
 * AWT menu titled with the given label, adding nothing to Menu.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Menu;

public class CMenu extends Menu {

	public CMenu(String s) {
		super(s);
	}
}
