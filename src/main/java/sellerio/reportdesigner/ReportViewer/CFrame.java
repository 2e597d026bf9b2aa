/*
 * AWT frame that serves as its own content pane, so getContentPane returns the frame itself, and
 * setBorderLayout applies a BorderLayout to it.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

public class CFrame extends Frame {

	public CFrame() {
		super();
	}

	public CFrame(String title) {
		super(title);
	}

	public void setBorderLayout() {
		setLayout(new BorderLayout());
	}

	public Container getContentPane() {
		return this;
	}
}
