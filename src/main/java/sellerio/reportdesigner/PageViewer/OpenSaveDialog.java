/*
 * Modal dialog that asks for a file name, prefilled from defaultString, with Browse, OK and Cancel
 * buttons. Browse fills the text field from a local file chooser or, when ServerMessage.useServer
 * is set, from a server browse dialog, and leaves the dialog open. OK, or Enter in the field,
 * stores a non-empty name as selectedFile and closes; Cancel sets selectedFile to null and closes.
 * Callers read the outcome through getSelectedFile once the dialog has closed.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sellerio.common.client.ServerMessage;

public class OpenSaveDialog extends CDialog
	implements ActionListener
{
	CTextField tf;

	CButton browseButton;
	CButton okButton;
	CButton cancelButton;

	CFileChooser fileChooser;
	CBrowseDialog browseDialog;

	Object frame;

	String selectedFile = "";

	public OpenSaveDialog(Object parent, String title, String defaultString)
	{
		super(parent, title, true);

		this.selectedFile = defaultString;

		frame = getFrame();

		init();
		setPosition();
	}

	void setPosition()
	{
		pack();

		Dimension screenSize = getToolkit().getScreenSize();
		Dimension dlgSize = getPreferredSize();
		setBounds((screenSize.width - dlgSize.width)/2,
				  (screenSize.height - dlgSize.height)/2,
				  dlgSize.width, dlgSize.height);

		setSize(dlgSize);
	}

	void init()
	{
		setBackground(Color.lightGray);

		// A null default gives an empty 25-column field instead of passing null to the field.
		if(selectedFile!=null)
			tf = new CTextField(selectedFile, 25);
		else
			tf = new CTextField(25);

		// Enter in the field fires an action from the field itself, handled like OK.
		tf.addActionListener(this);

		CPanel centerPanel = new CPanel();
		centerPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		centerPanel.add(new CLabel("Name "));
		centerPanel.add(tf);

		browseButton = new CButton("Browse...");
		browseButton.addActionListener(this);
		okButton = new CButton("OK");
		okButton.addActionListener(this);
		cancelButton = new CButton("Cancel");
		cancelButton.addActionListener(this);

		CPanel southPanel = new CPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(browseButton);
		southPanel.add(okButton);
		southPanel.add(cancelButton);

		add("Center", centerPanel);
		add("South", southPanel);

		pack();

		tf.requestFocus();
	}

	private String loadFile()
	{
		if(ServerMessage.useServer == false)
		{
			// Each chooser is created on first Browse and reused afterwards; the local one starts
			// in the JVM's working directory.
			if(fileChooser == null)
			{
				fileChooser = new CFileChooser(frame, "Select file");
				fileChooser.setDirectory(System.getProperty("user.dir"));
			}

			fileChooser.show();

			// A null file name means the chooser closed without a selection, so null is returned
			// and the text field stays unchanged.
			if(fileChooser.getFile() == null)
			{
				return null;
			}

			return fileChooser.getDirectory() + fileChooser.getFile();
		}
		else
		{
			if(browseDialog ==  null)
			{
				browseDialog = new CBrowseDialog(frame, null, null);
			}

			browseDialog.show();

			return browseDialog.getSelectedFile();
		}
	}

	public String getSelectedFile()
	{
		return selectedFile;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Read before branching so the OK and Enter paths both use the text as typed.
		String filename = tf.getText();

		if(e.getSource() == browseButton)
		{
			// pop up file selection dialog
			String s = loadFile();
			if(s != null)
			{
				tf.setText(s);
			}

			// Browse returns early, skipping hide and dispose, so the user can still edit or
			// confirm the chosen name.
			return;
		}
		else if(e.getSource() == okButton || e.getSource() == tf)
		{
			// An empty name is ignored and the dialog stays open; selectedFile keeps its previous
			// value.
			if(filename == null || filename.equals(""))
			{
				return;
			}

			selectedFile = filename;
		}
		else if(e.getSource() == cancelButton)
		{
			// null tells the caller that the user cancelled, as opposed to the default name being
			// kept.
			selectedFile = null;
		}

		// common code
		setVisible(false);
		dispose();
	}
}
