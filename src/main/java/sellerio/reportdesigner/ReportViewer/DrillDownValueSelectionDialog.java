/*
 * Modal dialog for choosing the values of a multi-value drill-down parameter before the child
 * report opens. init accepts only a current node whose single child is a multi-value parameter,
 * and builds one titled list of distinct column values for each mapped column. On OK, every list
 * needs at least one selection; the selections are wrapped into a parameter list, the child report
 * is loaded from file into the canvas, and the previous report is added to the canvas link
 * history. isModified tells the caller whether that switch happened.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.LanguageEncoder;
import sellerio.reportdesigner.report.DrillDownNode;
import sellerio.reportdesigner.report.LoadReport;
import sellerio.reportdesigner.report.Report;

public class DrillDownValueSelectionDialog extends CDialog implements ActionListener
{
	ReportCanvas canvas;
	Report report;
	/**
	 * Parallel to title: index i holds the JList for the i-th mapped column, in getColumnMapping
	 * order.
	 */
	Vector list = new Vector();
	Vector title = new Vector();
	JButton okBtn, cancelBtn;
	boolean modified;

	public DrillDownValueSelectionDialog(ReportCanvas rc) throws Exception{
		super(ServerMessage.getFrame(), LanguageEncoder.getText("Drill-Down Value Selection Dialog"), true);
		canvas = rc;
		report = rc.getReport();

		init();
		setPosition();
	}
	/**
	 * Centres the dialog at its packed preferred size; for example, 500x300 on a 1280x1024 screen
	 * is placed at (390, 362).
	 */
	public void setPosition() {
        pack();
        Dimension dim  = getToolkit().getScreenSize();
        Dimension size = getPreferredSize();
        setBounds((dim.width - size.width)/2, (dim.height - size.height)/2, size.width, size.height);
        setSize(size);
	}

	public void init() throws Exception
	{
		setBackground(Color.lightGray);

		CPanel main = new CPanel();

		main.setLayout(new BorderLayout());

		CPanel jpLabel = new CPanel();
		jpLabel.setLayout(new GridLayout(1,0));

		CPanel jpList = new CPanel();
		jpList.setLayout(new GridLayout(1,0));

		// only a single drill-down child based on a multiple value parameter is accepted
		boolean mutiValueParameter = false;
		DrillDownNode child = null;
		Enumeration children = report.currentNode.children();
		if (children.hasMoreElements()) {
			child = (DrillDownNode)children.nextElement();
			if (child.isMultiValueParameter() && !children.hasMoreElements())
				mutiValueParameter = true;
		}
		if (!mutiValueParameter)
		{
			throw new Exception("Cannot select multiple drill-down values! The report either doesn't contain a drilldown report\n or the drill-down report is not based on a multiple value parameter");
		}

		// Each mapping entry indexes colInfo, and its getMapping indexes colData; for example,
		// entry 2 reads the name and distinct values of colData[colInfo[2].getMapping()].
		int colMaps[] = child.getColumnMapping();
		for (int i= 0; i<colMaps.length; i++)
		{
			title.addElement(report.colData[report.colInfo[colMaps[i]].getMapping()].getName());
			Vector vt = report.colData[report.colInfo[colMaps[i]].getMapping()].getDistinctValue();
			list.addElement(new JList(vt));
		}

		for (int i = 0; i< list.size(); i++)
		{
			jpLabel.add(new JLabel((String)title.elementAt(i)));
			jpList.add(new JScrollPane((JList)list.elementAt(i)));
		}

		CPanel jpBtn = new CPanel();
		jpBtn.setLayout(new FlowLayout(FlowLayout.RIGHT));
		jpBtn.add(okBtn = new JButton(LanguageEncoder.getText("OK")));
		jpBtn.add(cancelBtn = new JButton(LanguageEncoder.getText("Cancel")));

		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);

		main.add("Center", jpLabel);
		main.add("South", jpList);


		// Goes through CDialog, which ignores the component and sets this dialog's layout.
		setLayout(this, new BorderLayout());
		add("Center", main);
		add("South", jpBtn);
	}
	public void actionPerformed(ActionEvent evn)
	{
		if (evn.getSource() == okBtn)
		{
			try
			{
				Vector parameterList = new Vector();
				// resultSet[i] receives the Vector of values selected in list i, and the whole
				// array becomes the single element of parameterList.
				Object[] resultSet = new Object[list.size()];
				for (int i=0; i<list.size(); i++)
				{
					java.lang.Object[] values = ((JList)list.elementAt(i)).getSelectedValues();
					// Any list with no selection shows a warning and returns early, which skips
					// the close at the end, so the dialog stays open.
					if (values == null || values.length==0)
					{
						String ms = "no value is selected";
						ms = LanguageEncoder.getText(ms);
						CMessageDialog.showWarning(ServerMessage.getFrame(),true,ms);
						return;
					}
					Vector column = new Vector();
					for (int j=0; j<values.length; j++)
					{
						column.addElement(values[j]);
					}
					resultSet[i] = column;
				}
				parameterList.addElement(resultSet);
				LoadReport lr = new LoadReport();
				if ( report != null )
					lr.setSecurityLevel(report.getPreviewSecurityLevel());
				// Loads the file of the first child, which init made sure is the only one. The new
				// report's current node is then set to that child, so later drill-downs start from
				// there.
				Report r = lr.loadReportFromFile(((DrillDownNode)report.currentNode.children().nextElement()).getFileName(), parameterList);
				r.currentNode = report.currentNode.getChildAt(0);
				canvas.setReport(r);
				canvas.repaint();
				modified = true;
				canvas.linkHistory.addElement(report);
			}
			catch(Exception e)
			{
				// A failure is printed and reported to the user, and the dialog still closes below.
				e.printStackTrace();
				CMessageDialog.showWarning(ServerMessage.getFrame(), true, LanguageEncoder.getText("Cannot load the drill-down report"));
			}
		}
		// Reached on Cancel as well as after OK; Cancel leaves modified false.
		setVisible( false );
		dispose();
	}

	/**
	 * True only after OK has loaded the drill-down report into the canvas.
	 */
	public boolean isModified()
	{return modified;}
}
