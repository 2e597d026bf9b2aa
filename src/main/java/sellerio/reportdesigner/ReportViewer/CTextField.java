/*
 * AWT text field sized by a column count, optionally with starting text.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.TextField;

public class CTextField extends TextField {

	public CTextField(int col) {
		super(col);
	}

	public CTextField(String text, int col) {
		super(text, col);
	}
}
