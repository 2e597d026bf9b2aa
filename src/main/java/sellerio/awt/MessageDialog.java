package sellerio.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

/**
 * A dialog that shows a message with a row of buttons. The label of the button pressed is kept
 * as the last action command.
 */
public class MessageDialog extends Dialog implements ActionListener
{
	boolean centered;
	Panel messagePanel = new Panel();
	String lastActionCommand = "";

	/**
	 * @param buttons button labels separated by commas, such as "Yes,No"; null gives one OK
	 *		button
	 */
	public MessageDialog(Frame owner, String title, boolean centered, boolean modal, String buttons) {
		super(owner, title, modal);
		this.centered = centered;
		setLayout(new BorderLayout());
		add("Center", messagePanel);
		Panel buttonPanel = new Panel(new FlowLayout());
		StringTokenizer st = new StringTokenizer(buttons == null ? "OK" : buttons, ",");
		while (st.hasMoreTokens()) {
			Button b = new Button(st.nextToken().trim());
			b.addActionListener(this);
			buttonPanel.add(b);
		}
		add("South", buttonPanel);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	/**
	 * Shows the message, one label a line; blocks until closed when modal.
	 */
	public void show(String msg) {
		messagePanel.removeAll();
		StringTokenizer st = new StringTokenizer(msg == null ? "" : msg, "\n");
		messagePanel.setLayout(new GridLayout(0, 1));
		while (st.hasMoreTokens())
			messagePanel.add(new Label(st.nextToken()));
		pack();
		if (centered)
			setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/**
	 * The label of the button last pressed; "" when none was.
	 */
	public String getLastActionCommand() {
		return lastActionCommand;
	}

	public void actionPerformed(ActionEvent e) {
		lastActionCommand = e.getActionCommand();
		dispose();
	}

	public static void showError(Frame owner, boolean centered, String msg) {
		new MessageDialog(owner, "Error", centered, true, null).show(msg);
	}
}
