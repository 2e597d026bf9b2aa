/*
 * Native AWT file dialog whose owner is passed as an Object and cast to Frame.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.FileDialog;
import java.awt.Frame;

public class CFileChooser extends FileDialog {

	public CFileChooser(Object frm, String title) {
		super((Frame)frm, title);
	}
}
