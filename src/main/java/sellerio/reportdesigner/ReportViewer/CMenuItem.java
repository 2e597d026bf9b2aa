/*
 * AWT menu item with the given label, adding nothing to MenuItem.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.MenuItem;

public class CMenuItem extends MenuItem {

	public CMenuItem(String item) {
		super(item);
	}
}
