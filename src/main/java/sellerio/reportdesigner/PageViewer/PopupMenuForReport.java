/*
 * Context menu for the report canvas, filled by addMenu from the canvas's state at construction.
 * addMenu snapshots page availability, then appends section, page, output, refresh, back, go-to,
 * sort, drill-down, print and toolbar entries, each only when the canvas state or server mode
 * allows it. Every entry passes through the add overloads, which drop any label found in the
 * canvas's invisible menu item list. actionPerformed dispatches on the action command to the
 * matching canvas call and then repaints. isReady makes it ignore events until building has
 * finished.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sellerio.common.client.ServerMessage;
import sellerio.reportdesigner.util.IExportConstants;

class PopupMenuForReport extends CPopupMenu
	implements ActionListener
{
	ReportCanvas reportCanvas;

	CMenu pageMenu;
	CMenu sectionMenu;
	CMenu sortMenu;
	CMenu sortMenu2;
	CMenu outputMenu;

	/**
	 * Stays false while addMenu runs, so actionPerformed ignores any event fired before the menu
	 * is complete.
	 */
	private boolean isReady = false;
	private Report report;

	private boolean isNextPageEnabled = false;
	private boolean isTotalPagesReady = false;

	public PopupMenuForReport(ReportCanvas canvas)
	{
		this.reportCanvas = canvas;
		addMenu();
	}

	public void addMenu()
	{

		isTotalPagesReady = reportCanvas.isTotalPagesReady();

		// While the total page count is unknown, a next page is assumed possible; afterwards the
		// canvas decides.
		if(isTotalPagesReady == false)
		{
			isNextPageEnabled = true;
		}
		else
		{
			isNextPageEnabled = reportCanvas.isNextPageEnabled();
		}

		isReady = false;

		addSectionMenu();
		addPageMenu();

		if(ServerMessage.useServer && reportCanvas.isExportEnabled())
		{
			addOutputMenu();
		}

		if(ServerMessage.useServer && reportCanvas.isRefreshEnabled())
		{
			addRefreshMenuItem();
		}
		addBackMenuItem();
		addGoToMenuItem();

		if(ServerMessage.useServer && reportCanvas.reportInfo.sortingEnabled())
		{
			addSortMenu();
		}

		if(ServerMessage.useServer &&
			reportCanvas.reportInfo.showMultiDrillDownSelectionOption())
		{
			addMultiDrillDownMenuItem();
		}

		// Print is offered only when no applet is registered.
		if(ServerMessage.getApplet() == null)
		{
			addSeparator();
			add(newMenuItem("Print"));
		}

		if(reportCanvas.getToolbarContainer() != null)
		{
			addSeparator();

			String showHide = null;
			String str = " Report Toolbar";

			// The label follows the current toolbar state, so one entry toggles it;
			// actionPerformed matches both the Hide and Show labels.
			if(reportCanvas.isReportToolBarVisible())
			{
				showHide = "Hide" + str;
			}
			else
			{
				showHide = "Show" + str;
			}

			add(newMenuItem(showHide));
		}

		isReady = true;
	}

	void addPageMenu()
	{
		// The whole Page submenu is omitted when neither direction is possible; otherwise its
		// items are added but individually disabled.
		if(reportCanvas.isPrevPageEnabled() == false &&
			isNextPageEnabled == false)
		{
			return;
		}

		pageMenu = new CMenu("Page");

		CMenuItem menuItem = newMenuItem("First Page");
		menuItem.setEnabled(reportCanvas.isPrevPageEnabled());
		add(pageMenu, menuItem);

		menuItem = newMenuItem("Previous Page");
		menuItem.setEnabled(reportCanvas.isPrevPageEnabled());
		add(pageMenu, menuItem);

		menuItem = newMenuItem("Next Page");
		// Next Page also needs the canvas's first file to be available.
		menuItem.setEnabled(reportCanvas.isFirstFileAvail() &&
								isNextPageEnabled);
		add(pageMenu, menuItem);

		menuItem = newMenuItem("Last Page");
		// Last Page needs the total page count, since it jumps straight to the end.
		menuItem.setEnabled(isTotalPagesReady &&
								isNextPageEnabled);
		add(pageMenu, menuItem);

		add(pageMenu);
	}

	void addSectionMenu()
	{
		if(reportCanvas.isPrevSectionEnabled() == false &&
			reportCanvas.isNextSectionEnabled() == false)
		{
			return;
		}

		sectionMenu = new CMenu("Section");

		CMenuItem menuItem = newMenuItem("First Section");
		menuItem.setEnabled(reportCanvas.isPrevSectionEnabled());
		add(sectionMenu, menuItem);

		menuItem = newMenuItem("Previous Section");
		menuItem.setEnabled(reportCanvas.isPrevSectionEnabled());
		add(sectionMenu, menuItem);

		menuItem = newMenuItem("Next Section");
		menuItem.setEnabled(reportCanvas.isNextSectionEnabled());
		add(sectionMenu, menuItem);

		menuItem = newMenuItem("Last Section");
		menuItem.setEnabled(reportCanvas.isNextSectionEnabled());
		add(sectionMenu, menuItem);

		add(sectionMenu);
	}

	void addSortMenu()
	{
		// add submenu
		sortMenu = new CMenu("Sort by (ascend)");
		sortMenu2 = new CMenu("Sort by (descend)");

		// Pass 0 fills the ascending menu with "asc" commands, pass 1 the descending menu with
		// "des" commands, from the same column list.
		for(int i=0;i<2;i++)
		{
			CMenu menu;
			String direction;

			if(i==0)
			{
				menu = sortMenu;
				direction = "asc";
			}
			else
			{
				menu = sortMenu2;
				direction = "des";
			}

			menu.removeAll();

			// add column menuItems
			String columnList[] = reportCanvas.reportInfo.columnList;

			for(int k=0;k<columnList.length;k++)
			{
				String columnName = columnList[k];
				// The label omits the direction but the action command carries it, e.g. column
				// Price gives label "Price Column" and command "asc Price Column"; hiding uses the
				// label.
				add(menu, newMenuItem(columnName + " Column", direction + " " + columnName + " Column"));
			}
		}

		// Column items already get this listener from newMenuItem; this additionally registers it
		// on the two submenus.
		sortMenu.addActionListener(this);
		sortMenu2.addActionListener(this);

		add(sortMenu);
		add(sortMenu2);
	}

	void addOutputMenu()
	{
		outputMenu = new CMenu("Output");

		add(outputMenu, newMenuItem("Generate HTML (Single Page)"));
		add(outputMenu, newMenuItem("Generate HTML (Multiple Pages)"));
		add(outputMenu, newMenuItem("Generate DHTML (Single Page)"));
		add(outputMenu, newMenuItem("Generate DHTML (Multiple Pages)"));
		add(outputMenu, newMenuItem("Generate DHTML (Paginated Single Page)"));

		add(outputMenu, newMenuItem("Generate PDF"));
		add(outputMenu, newMenuItem("Generate CSV"));
		add(outputMenu, newMenuItem("Generate RTF"));
		add(outputMenu, newMenuItem("Generate Excel"));
		add(outputMenu, newMenuItem("Generate TXT"));
		add(outputMenu, newMenuItem("Generate XML (Data + Format)"));
		add(outputMenu, newMenuItem("Generate XML (Pure Data)"));

		add(outputMenu);
	}

	void addBackMenuItem()
	{
		if(reportCanvas.countLinkHistory() > 0)
		{
			addSeparator();
			add(newMenuItem("Back"));
		}
	}

	void addMultiDrillDownMenuItem()
	{
		if(!reportCanvas.reportInfo.showMultiDrillDownSelectionOption())
		{
			return;
		}

		addSeparator();
		add(newMenuItem("Select Multiple Drill-Down Values"));
	}

	void addRefreshMenuItem()
	{
		if(!reportCanvas.isRefreshEnabled())
		{
			return;
		}

		addSeparator();
		add(newMenuItem("Refresh"));
	}

	void addGoToMenuItem()
	{
		// Go To is added if any page or section move is possible.
		if(reportCanvas.isPrevPageEnabled() == false &&
			isNextPageEnabled == false &&
			reportCanvas.isPrevSectionEnabled() == false &&
			reportCanvas.isNextSectionEnabled() == false)
		{
			return;
		}

		addSeparator();
		CMenuItem menuItem = newMenuItem("Go To ...");
		// Enabled only when the total page count is known, which is also when GoToDialog can clamp
		// the page to it.
		menuItem.setEnabled(isTotalPagesReady);
		add(menuItem);
	}


	CMenuItem newMenuItem(String s)
	{
		// The label doubles as the action command, which is what actionPerformed compares against.
		return newMenuItem(s, s);
	}

	CMenuItem newMenuItem(String s, String actionCommand)
	{
		CMenuItem menuItem = new CMenuItem(s);
		menuItem.setActionCommand(actionCommand);
		menuItem.addActionListener(this);

		return menuItem;
	}

	// filter menuItems by the invisible menu item list
	public void add(CMenuItem menuItem)
	{
		// Visibility is decided by the displayed label, not the action command.
		if(isItemVisible(menuItem.getLabel()))
		{
			super.add(menuItem);
		}
	}
	public void add(CMenu menu)
	{
		if(isItemVisible(menu.getLabel()))
		{
			super.add(menu);
		}
	}
	/**
	 * Items are checked one by one; if the submenu's own label is hidden, add(CMenu) drops the
	 * submenu with all its items.
	 */
	public void add(CMenu parentMenu, CMenuItem menuItem)
	{
		if(isItemVisible(menuItem.getLabel()))
		{
			parentMenu.add(menuItem);
		}
	}

	boolean isItemVisible(String s)
	{
		// Fetched on every check; a null list means nothing is hidden.
		String[] menuItemList = reportCanvas.getInvisibleMenuItemList();

		if(menuItemList == null)
		{
			return true;
		}

		for(int i=0;i<menuItemList.length;i++)
		{
			if(s.equals(menuItemList[i]))
			{
				return false;
			}
		}

		return true;
	}

	public void actionPerformed(ActionEvent e)
	{
		if(!isReady)
		{
			return;
		}

		String actionCommand = e.getActionCommand();

		if(actionCommand.equals("Next Page"))
		{
			reportCanvas.setPage(reportCanvas.getPage()+1);
		}
		else if(actionCommand.equals("Previous Page"))
		{
			reportCanvas.setPage(reportCanvas.getPage()-1);
		}
		else if(actionCommand.equals("Next Section"))
		{
			reportCanvas.setSection(reportCanvas.getSection()+1);
		}
		else if(actionCommand.equals("Previous Section"))
		{
			reportCanvas.setSection(reportCanvas.getSection()-1);
		}

		else if(actionCommand.equals("First Page"))
		{
			reportCanvas.setPage(1);
		}
		else if(actionCommand.equals("Last Page"))
		{
			// Uses the count of available pages, the same value PrintReport loops over.
			reportCanvas.setPage(reportCanvas.getAllAvailPages());
		}
		else if(actionCommand.equals("First Section"))
		{
			reportCanvas.setSection(1);
		}
		else if(actionCommand.equals("Last Section"))
		{
			reportCanvas.setSection(reportCanvas.getTotalSections());
		}

		else if(actionCommand.equals("Go To ..."))
		{
			// The dialog's parent comes from reportInfo; the dialog itself applies the new page
			// and section.
			GoToDialog dlg = new GoToDialog(reportCanvas.reportInfo.getParent(),
											reportCanvas);
			dlg.setVisible(true);
		}

		else if(actionCommand.equals("Generate HTML (Single Page)"))
		{
			reportCanvas.export(IExportConstants.HTML);
		}
		else if(actionCommand.equals("Generate HTML (Multiple Pages)"))
		{
			reportCanvas.export(IExportConstants.HTML, true);
		}
		else if(actionCommand.equals("Generate DHTML (Single Page)"))
		{
			reportCanvas.export(IExportConstants.DHTML);
		}
		else if(actionCommand.equals("Generate DHTML (Multiple Pages)"))
		{
			reportCanvas.export(IExportConstants.DHTML, true);
		}
		else if(actionCommand.equals("Generate DHTML (Paginated Single Page)"))
		{
			// Paginated single page passes false for the second argument and true for the third,
			// while the multi-page entries pass only true as the second.
			reportCanvas.export(IExportConstants.DHTML, false, true);
		}
		else if(actionCommand.equals("Generate PDF"))
		{
			reportCanvas.export(IExportConstants.PDF);
		}
		else if(actionCommand.equals("Generate CSV"))
		{
			reportCanvas.export(IExportConstants.CSV);
		}
		else if(actionCommand.equals("Generate RTF"))
		{
			reportCanvas.export(IExportConstants.RTF);
		}
		else if(actionCommand.equals("Generate Excel"))
		{
			reportCanvas.export(IExportConstants.EXCEL);
		}
		else if(actionCommand.equals("Generate TXT"))
		{
			reportCanvas.export(IExportConstants.TXT);
		}
		else if(actionCommand.equals("Generate XML (Data + Format)"))
		{
			reportCanvas.export(IExportConstants.XML_DATA_AND_FORMAT);
		}
		else if(actionCommand.equals("Generate XML (Pure Data)"))
		{
			reportCanvas.export(IExportConstants.XML_PURE_DATA);
		}

		else if(actionCommand.equals("Print"))
		{
			reportCanvas.print();
		}
		else if(actionCommand.equals("Refresh"))
		{
			reportCanvas.do_Reload();
		}
		else if(actionCommand.equals("Select Multiple Drill-Down Values"))
		{
			reportCanvas.goToDrillDownLink(reportCanvas.reportInfo.getNextLevelReport(), null, 0);
		}
		else if(actionCommand.equals("Back"))
		{
			if(reportCanvas.countLinkHistory() > 0)
			{
				reportCanvas.goBackHyperLink();
			}
		}
		else if(actionCommand.endsWith(" Column"))
		{
			// Tries both prefixes for every column, e.g. "des Price Column" matches only Price and
			// calls setOrder(false, "Price").
			String columnList[] = reportCanvas.reportInfo.columnList;

			for(int i=0;i<columnList.length;i++)
			{
				if(actionCommand.equals("asc " + columnList[i] + " Column"))
				{
					reportCanvas.setOrder(true, columnList[i]);
				}
				else if(actionCommand.equals("des " + columnList[i] + " Column"))
				{
					reportCanvas.setOrder(false, columnList[i]);
				}
			}
		}
		else if(actionCommand.equals("Hide Report Toolbar"))
		{
			reportCanvas.setReportToolBarVisible(false);
		}
		else if(actionCommand.equals("Show Report Toolbar"))
		{
			reportCanvas.setReportToolBarVisible(true);
		}

		// after every action
		reportCanvas.repaint();
	}
}
