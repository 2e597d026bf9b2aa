/*
 * Modal dialog that lets the user type a page number and, when the report has more than one
 * section, a section number, then moves the shared ReportCanvas there. The constructor builds the
 * fields from the canvas's current page and section, then packs and centers the dialog. On OK,
 * actionPerformed parses both fields and clamps them to 1 and to the known totals. It then either
 * warns and keeps the dialog open, or sets page and section and repaints; a successful OK or
 * Cancel hides and disposes the dialog.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class GoToDialog extends CDialog
	implements ActionListener
{

	CTextField pageField;
	CTextField sectionField;

	CButton okButton;
	CButton cancelButton;

	ReportCanvas canvas;

	public GoToDialog(Object parent, ReportCanvas canvas)
	{
		super(parent, "Go To ...", true);

		this.canvas = canvas;

		// init reads the canvas, so canvas must be assigned first, and setPosition needs the size
		// that init's pack produces.
		init();
		setPosition();
	}

	void setPosition()
	{
		pack();

		Dimension screenSize = getToolkit().getScreenSize();
		Dimension dlgSize = getPreferredSize();
		// Centers on screen, e.g. a 1024x768 screen and a 200x100 dialog give x = 412, y = 334.
		setBounds((screenSize.width - dlgSize.width)/2,
				  (screenSize.height - dlgSize.height)/2,
				  dlgSize.width, dlgSize.height);

		setSize(dlgSize);
	}

	void init()
	{
		setBackground(Color.lightGray);

		CPanel centerPanel = new CPanel();
		centerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		centerPanel.add(new CLabel(" Page "));
		pageField = new CTextField(canvas.getPage() + "", 3);
		centerPanel.add(pageField);

		// The section field is always created, even when hidden, so actionPerformed can parse it;
		// hidden, it holds the current section.
		sectionField = new CTextField(canvas.getSection() + "", 3);
		if(canvas.getTotalSections() > 1)
		{
			centerPanel.add(new CLabel(" Section "));
			centerPanel.add(sectionField);
		}

		okButton = new CButton("OK");
		okButton.addActionListener(this);
		cancelButton = new CButton("Cancel");
		cancelButton.addActionListener(this);

		CPanel southPanel = new CPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(okButton);
		southPanel.add(cancelButton);

		add("Center", centerPanel);
		add("South", southPanel);

		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == okButton)
		{
			// obtain page & section
			int page = canvas.getPage();
			int section = canvas.getSection();
			String msg = null;

			try
			{
				page = Integer.parseInt(pageField.getText());

				if(page < 1)
				{
					page = 1;
				}

				// The upper clamp applies only once the total page count is known, e.g. 12 pages
				// and input 40 give 12; input -3 gives 1 either way.
				if(canvas.isTotalPagesReady() == true &&
					page > canvas.getTotalPages())
				{
					page = canvas.getTotalPages();
				}
			}
			catch(Exception ex)
			{
				msg = "Page Field : Invalid Input!";
			}

			try
			{
				section = Integer.parseInt(sectionField.getText());

				if(section < 1)
				{
					section = 1;
				}

				if(section > canvas.getTotalSections())
				{
					section = canvas.getTotalSections();
				}
			}
			catch(Exception ex)
			{
				// Assigned after the page message, so when both fields are invalid only this one
				// is shown.
				msg = "Section Field : Invalid Input!";
			}

			// Returning here skips the hide and dispose below, leaving the dialog open for
			// correction.
			if(msg != null)
			{
				CMessageDialog.showWarning(this,
									true,
									msg);

				return;
			}

			// success : go to page & section
			canvas.setPage(page);
			canvas.setSection(section);
			canvas.repaint();
		}
		else if(e.getSource() == cancelButton)
		{

		}

		// common code
		setVisible(false);
		dispose();
	}

}
