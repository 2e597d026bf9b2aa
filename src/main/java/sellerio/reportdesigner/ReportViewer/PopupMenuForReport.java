/*
 * Builds the right-click menu of a report canvas and carries out the command the user picks. Both
 * constructors call addMenu, which asks the canvas which groups are visible and enabled and
 * appends the matching page, section, output, refresh, back, go-to, sort, drill-down and toolbar
 * entries. Each item's label is also its action command, except sort items, whose commands carry
 * an asc or des prefix. actionPerformed maps these command strings back to canvas calls, or to the
 * IReportMain when one is set, so labels and handler strings must stay identical. The isReady flag
 * keeps events from being handled while the menu is being built.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportDocument;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.report.DrillDownNode;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IReportMain;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.PageViewer.CPopupMenu;

class PopupMenuForReport extends CPopupMenu
	implements ActionListener
{
	/**
	 * Source of visibility flags, enablement checks and hidden-item lists while building, and the
	 * target of most commands.
	 */
	ReportCanvas 		reportCanvas;
	CMenu 			pageMenu;
	CMenu 			sectionMenu;
	CMenu 			outputMenu;
	/**
	 * Ascending and descending sort submenus; addSortMenu recreates both on each call.
	 */
	CMenu 			sortMenu;
	CMenu 			sortMenu2;
	int[]              typeMap;
	/**
	 * False while addMenu runs; actionPerformed ignores events until it turns true.
	 */
	private boolean 	isReady = false;
	/**
	 * When set, page navigation, Go To and Refresh go through it instead of the canvas, and
	 * sorting uses it to update the report and its preview.
	 */
	private IReportMain 	reportMain;
	private Report		report;
	boolean isAsc;
	/**
	 * Columns offered in the sort menus; it is refilled on each pass of addSortMenu, so it ends up
	 * holding the last pass's list.
	 */
	Vector columnList;

	/**
	 * Constructor
	 */
	public PopupMenuForReport( ReportCanvas reportCanvas)
	{
		// With this constructor reportMain and report stay null, so commands act on the canvas
		// directly. The sort and multi drill-down builders read report, so they need the
		// three-argument form.
		this.reportCanvas = reportCanvas;
		addMenu();
	}

	/**
	 * Constructor
	 */
	public PopupMenuForReport( ReportCanvas reportCanvas,
				   IReportMain reportMain,
				   Report report)
	{
		this.reportCanvas = reportCanvas;
		this.reportMain = reportMain; 
		this.report = report;
		addMenu();
	}


	/**
	 * Add menu items
	 */
	public void addMenu()
	{
		// Cleared first so clicks that arrive during a rebuild are dropped; it is set back at the
		// end.
		isReady = false;

		// Section Menu
		if ( reportCanvas.sectionMenuVisible == true ) 
			addSectionMenu();

		// Page
		if ( reportCanvas.pageMenuVisible == true )
			addPageMenu();
	
		// Output
		if ( (reportCanvas.isExportEnabled())    && 
		     (reportCanvas.outputMenuVisible == true) )
			addOutputMenu();

		// Refresh
		if ( (reportCanvas.isRefreshEnabled()) && 
		     (reportCanvas.refreshMenuItemVisible == true))
			addRefreshMenuItem();

		// Back
		if ( reportCanvas.backMenuItemVisible == true )
			addBackMenuItem();

		// Go To ...
		if ( reportCanvas.goToMenuItemVisible == true )
			addGoToMenuItem();

		// Separates navigation and output entries from sort and drill-down entries; it is added
		// even when nothing follows it.
		addSeparator();

		// Sort
		if ( reportCanvas.sortMenuVisible == true )
			addSortMenu();
                                
		// Multi DrillDown
		if(reportCanvas.multiDrillDownVisible == true)
			addMultiDrillDownMenuItem();
			
		// Show/Hide Report Toolbar 
		if(		( reportCanvas.toolbarMenuVisible == true ) && 
				( reportCanvas.getToolbarContainer() != null) )
		{
			addSeparator();

			// The label must read exactly "Hide Report Toolbar" or "Show Report Toolbar", the two
			// commands actionPerformed tests for; it offers the opposite of the toolbar's current
			// state.
			String toolBarStr = " Report Toolbar";
			String menuString = "";
			if(reportCanvas.isReportToolBarVisible())
				menuString = "Hide" + toolBarStr;
			else
				menuString = "Show" + toolBarStr;
			
			CMenuItem m = newMenuItem( menuString );
			add( m );
		}

		isReady = true;
	}
	
	/**
	 * Add sort menu items
	 */
	void addSortMenu()
	{
		sortMenu = new CMenu( "Sort by (ascend)" );
		sortMenu2 = new CMenu( "Sort by (descend)" );
		
		CMenu sortMenuTmp = null;
		
		String ad = null;
		// Pass k = 0 fills the ascending submenu with commands prefixed asc, and pass k = 1 fills
		// the descending one with des.
		for(int k = 0; k < 2; k++)
		{
			if(k == 0)
			{
				sortMenuTmp = sortMenu;
				ad = "asc";
			}
			else
			{
				sortMenuTmp = sortMenu2;
				ad = "des";
			}
			
			sortMenuTmp.removeAll();
		
			Vector reportTables = report.getReportTables();
			// Replaced on each pass, so after both passes it holds the descending pass's columns,
			// which are the same columns as the ascending ones.
			columnList = new Vector();
			ReportTable emptyTable;
			int total;
			
			// Non-crosstab reports offer a column from each table when it is visible or, for
			// master-details reports, when colInfo at the same index is marked master.
			if(report.getReportType() != IReportTypeConstants.CROSSTAB)
			{
				for ( int j = 0; j < reportTables.size(); j++ )
 				{
 					emptyTable = ( ReportTable ) reportTables.elementAt( j );
        		
 					for ( int i = 0; i < emptyTable.getColumnCount(); i++ )
 					{
 						if 	((emptyTable.getColumn( i ).isVisible()) ||
 								((report.getReportType() == IReportTypeConstants.MASTERDETAILS) &&
 								report.colInfo[i].isMaster()) )
 						{
 						
 							ReportTable rptTree = emptyTable;
 						
 							// Tree tables nest plain tables; following the first subtable down
 							// reaches the column whose first data cell decides whether the column
 							// holds images or documents.
 							while ( rptTree instanceof ReportTreeTable )
                                                
                                   rptTree = (ReportTable) (((ReportTreeTable)rptTree).getSubTable()
        							.elementAt(0));
     
 							// skip image and document columns
    					
 							if ( ( ! ( rptTree.getColumn( i ).getData( 0 ) instanceof ReportImage ) &&
 							     ( ! ( rptTree.getColumn( i ).getData( 0 ) instanceof ReportDocument ) )))
 							{
 								// The label shows the column text and the command adds the
 								// direction prefix: for a column titled Qty, the ascending item
 								// reads "Qty Column" with the command "asc Qty Column".
 								columnList.addElement( emptyTable.getColumn( i ) );       
 								sortMenuTmp.add( newMenuItem( emptyTable.getColumn(i).getText() + " Column", 
        						                     		ad + " " + emptyTable.getColumn(i).getText() + " Column" ) );
 							}
 						}
 				}
			}
		}
		else
		{
			// Crosstab reports take sort candidates from colInfo instead, keeping the visible
			// row-break columns.
			ColInfo[] colInfo = report.colInfo;
			for(int i = 0; i < colInfo.length; i++)
			{
				if((colInfo[i].isVisible()) && (colInfo[i].isRowBreak()))
				{
					sortMenuTmp.add( newMenuItem( colInfo[i].getName() + " Column", 
							ad + " " + colInfo[i].getName() + " Column" ) );
				}
			}
		}
	}

		this.sortMenu.addActionListener(this);
		this.sortMenu2.addActionListener( this );
		add( sortMenu );
		add( sortMenu2 );
	}

	/**
	 * Add page menu items
	 */
	void addPageMenu()
	{
	// Page
			if ( ( reportCanvas.isPrevPageEnabled() == false ) &&
				 ( reportCanvas.isNextPageEnabled()   == false ) )
				return;

			// Reached only when at least one direction is enabled. First and Previous follow the
			// previous-page check, and Next and Last the next-page check. Any label listed in
			// invisiblePageMenuItem is built but left out of the submenu.
			pageMenu = new CMenu( "Page" );

			CMenuItem firstPage = newMenuItem( "First Page" );
			firstPage.setEnabled( reportCanvas.isPrevPageEnabled() );
			if((reportCanvas.invisiblePageMenuItem != null) && (reportCanvas.invisiblePageMenuItem.contains( "First Page" )))
			{
			}
			else			
				pageMenu.add( firstPage );
		
			CMenuItem prevPage = newMenuItem( "Previous Page" );
			prevPage.setEnabled( reportCanvas.isPrevPageEnabled() );
			if((reportCanvas.invisiblePageMenuItem != null) && (reportCanvas.invisiblePageMenuItem.contains( "Previous Page" )))
				{
				}
			else
				pageMenu.add( prevPage );

			CMenuItem nextPage = newMenuItem( "Next Page" );
			nextPage.setEnabled( reportCanvas.isNextPageEnabled() );
			if((reportCanvas.invisiblePageMenuItem != null) && (reportCanvas.invisiblePageMenuItem.contains( "Next Page" )))
				{
				}
			else
				pageMenu.add( nextPage );

			CMenuItem lastPage = newMenuItem( "Last Page" );
			lastPage.setEnabled( reportCanvas.isNextPageEnabled() );
			if((reportCanvas.invisiblePageMenuItem != null) && (reportCanvas.invisiblePageMenuItem.contains( "Last Page" )))
			{
			}
			else
				pageMenu.add( lastPage );

	
			add( pageMenu );
	}


	/**
	 * Add section menu items
	 */
	void addSectionMenu()
	{
		// An exception raised while building is caught and ignored, so addMenu carries on. The
		// submenu is attached only as the last step, so it is then left out.
		try {
			if ( reportCanvas.isPrevSectionEnabled() == false && 
			reportCanvas.isNextSectionEnabled() == false )
			return;

			// Same pattern as the page submenu: First and Previous follow the previous-section
			// check, Next and Last the next-section check, and labels in invisibleSectionMenuItem
			// are skipped.
			sectionMenu = new CMenu( "Section" );

			CMenuItem firstSection = newMenuItem( "First Section" );
			firstSection.setEnabled( reportCanvas.isPrevSectionEnabled() );
			if((reportCanvas.invisibleSectionMenuItem != null) && (reportCanvas.invisibleSectionMenuItem.contains( "First Section" )))
			{
			}				
			else
				sectionMenu.add( firstSection );

			CMenuItem prevSection = newMenuItem( "Previous Section" );
			prevSection.setEnabled( reportCanvas.isPrevSectionEnabled() );
			if((reportCanvas.invisibleSectionMenuItem != null) && (reportCanvas.invisibleSectionMenuItem.contains( "Previous Section" )))
			{				
			}
			else
				sectionMenu.add( prevSection );

			CMenuItem nextSection = newMenuItem( "Next Section" );
			nextSection.setEnabled( reportCanvas.isNextSectionEnabled() );
			if((reportCanvas.invisibleSectionMenuItem != null) && (reportCanvas.invisibleSectionMenuItem.contains( "Next Section" )))
			{				
			}
			else
				sectionMenu.add( nextSection );

			CMenuItem lastSection = newMenuItem( "Last Section" );
			lastSection.setEnabled( reportCanvas.isNextSectionEnabled() );
			if((reportCanvas.invisibleSectionMenuItem != null) && (reportCanvas.invisibleSectionMenuItem.contains( "Last Section" )))
			{				
			}
			else
				sectionMenu.add( lastSection );

			this.add( sectionMenu );
	} catch (Exception e) { }
	}

	/**
	 * Add output menu items
	 */
	void addOutputMenu()
	{
		// Each export entry is added unless its exact label is in invisibleOutputMenuItem; these
		// labels are also the commands matched in actionPerformed.
		outputMenu = new CMenu( "Output" );

		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate HTML (Single Page)" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate HTML (Single Page)" ) );
    
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate HTML (Multiple Pages)" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate HTML (Multiple Pages)" ) );
	
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate DHTML (Single Page)" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate DHTML (Single Page)" ) );

		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate DHTML (Paginated Single Page)" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate DHTML (Paginated Single Page)" ) );
		
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate DHTML (Multiple Pages)" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate DHTML (Multiple Pages)" ) );
		
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate PDF" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate PDF" ) );
                
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate CSV" )))
		{
		}
		else    
			outputMenu.add( newMenuItem( "Generate CSV" ) );
            
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate Excel" )))
		{
		}
		else    
			outputMenu.add( newMenuItem( "Generate Excel" ) );
	
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate TXT" )))
		{
		}
		else
			outputMenu.add( newMenuItem( "Generate TXT" ) );
	
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate RTF" )))
		{
			}
		else
			outputMenu.add( newMenuItem( "Generate RTF" ) );
	
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate XML (Data + Format)" )))
				{
		}
		else
			outputMenu.add( newMenuItem( "Generate XML (Data + Format)" ) );
	
		if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Generate XML (Pure Data)" )))
				{
		}
		else 
			outputMenu.add( newMenuItem( "Generate XML (Pure Data)" ) );
	
		// Print is offered only when ServerMessage.useServer is false, and then behind its own
		// separator.
		if (  ! ServerMessage.useServer )
			{
			if((reportCanvas.invisibleOutputMenuItem != null) && (reportCanvas.invisibleOutputMenuItem.contains( "Print" )))
				{
				}
				else
				{
					outputMenu.addSeparator();
					outputMenu.add( newMenuItem( "Print" ) );
				}
			}

		add( outputMenu );
	}
	
	/**
	 * Add back menu items
	 */
	void addBackMenuItem()
	{
		// Back Menu Item
		if ( reportCanvas.countLinkHistory() > 0 )
		{
			// Back and its separator appear only when there is link history to return to.
			addSeparator();
			add( newMenuItem( "Back" ) );
		}
	    
	}

	/**
	 * Add refresh menu items
	 */
	void addRefreshMenuItem()
	{
		// The canvas field is checked here as well as the isRefreshEnabled() call made in addMenu.
		if (  reportCanvas.isRefreshEnabled == false )
			return;
		addSeparator();
	    add( newMenuItem( "Refresh" ) );

	}
	
	/**
	 * Add goto menu items
	 */
	void addGoToMenuItem()
	{
		// Go To ...
		if ( reportCanvas.isPrevPageEnabled()    == false &&
		 reportCanvas.isNextPageEnabled()    == false &&
		 reportCanvas.isPrevSectionEnabled() == false &&
		 reportCanvas.isNextSectionEnabled() == false )
			return;
		// Go To is shown when at least one page or section direction is enabled.
		addSeparator();
	    add( newMenuItem( "Go To ..." ) );
		
	}
	
	/**
	 * Add the multi drill down menu items
	 */
	void addMultiDrillDownMenuItem()
	{
		// Only the first child of the current drill-down node is examined, because the loop breaks
		// after one pass. The item is added when that child is a multi-value parameter and is also
		// the only child: a single multi-value child adds it, two children do not.
		Enumeration children = report.currentNode.children();
		while(children.hasMoreElements())
		{
			DrillDownNode node = (DrillDownNode) children.nextElement();
			if(node.isMultiValueParameter())
			{
				if(!children.hasMoreElements())
				{
					addSeparator();
					add(newMenuItem("Select Multiple Drill-Down Values..."));
				}
			}
			break;
		}
	}
                                        
	/**
	 * create new menu item
	 */
	CMenuItem newMenuItem( String name )
	{
		// The label doubles as the action command.
		return newMenuItem( name, name );
	}

	/**
	 * create new menu item
	 */
	CMenuItem newMenuItem( String name, String command )
	{
		// Every item reports to this popup, so actionPerformed receives all commands through
		// getActionCommand.
		CMenuItem mi = new CMenuItem( name );
		mi.setActionCommand( command );
		mi.addActionListener( this );
		return mi;
	}


	public void actionPerformed( ActionEvent e )
	{
		// Drops events fired while addMenu is still building.
		if ( isReady == false ) return;

		String command = e.getActionCommand(); 

		if ( command.equals( "Next Page" ) )
		{
			// Without an IReportMain the canvas page number is changed directly; with one,
			// navigation is delegated to it.
			if ( reportMain == null )
				reportCanvas.setPage( reportCanvas.getPage() + 1 );
			else
				reportMain.goToNextPage();
		}
		else if ( command.equals( "Previous Page" ) )
		{
			if ( reportMain == null )
				reportCanvas.setPage( reportCanvas.getPage() - 1 );
			else
				reportMain.goToPreviousPage();
		}
		else if ( command.equals( "Next Section" ) )
		{
			// Sections are always moved on the canvas, whether or not reportMain is set.
			reportCanvas.setSection( reportCanvas.getSection() + 1 );
		}
		else if ( command.equals( "Previous Section" ) )
		{
			reportCanvas.setSection( reportCanvas.getSection() - 1 );
		}
		else if ( command.equals( "First Page" ) )
		{
		
			if ( reportMain == null )
				reportCanvas.setPage( 1 );
			else
				reportMain.goToFirstPage();

		}
		else if ( command.equals( "Last Page" ) )
		{
			if ( reportMain == null )
				reportCanvas.setPage( reportCanvas.getTotalPages() );
			else
				reportMain.goToLastPage();
		}
		else if ( command.equals( "First Section" ) )
		{
			reportCanvas.setSection( 1 );
		}
		else if ( command.equals( "Last Section" ) )
		{
			reportCanvas.setSection( reportCanvas.getTotalSections() );
		}
		else if ( command.equals( "Go To ..." ) )
		{
			if ( reportMain == null )
			{
		// Without reportMain, a GoToDialog on the server frame drives the canvas.
		new GoToDialog( ServerMessage.getFrame(), reportCanvas ).setVisible( true );
			}
			else
				reportMain.goTo();
		}
		else if ( command.equals( "Generate HTML (Single Page)" ) )
		{
			reportCanvas.export( IExportConstants.HTML );
		}
		else if ( command.equals( "Generate HTML (Multiple Pages)" ) )
		{
			// The multi-page flag stays set through the export and is cleared at the end of this
			// method.
			reportCanvas.setExportToMultiPages( true );
			reportCanvas.export( IExportConstants.HTML );
		}
		else if ( command.equals( "Generate DHTML (Single Page)" ) )
		{
			reportCanvas.export( IExportConstants.DHTML );
		}
		else if ( command.equals( "Generate DHTML (Paginated Single Page)" ) )
		{
			// The paginated flag is set only around this one export and cleared right after it.
			reportCanvas.setExportToSingleWPagination( true );
			reportCanvas.export( IExportConstants.DHTML ); 
			reportCanvas.setExportToSingleWPagination( false );
		}
		else if ( command.equals( "Generate DHTML (Multiple Pages)" ) )
		{
			reportCanvas.setExportToMultiPages( true );
			reportCanvas.export( IExportConstants.DHTML );
		}
		else if ( command.equals( "Generate PDF" ) )
		{
			reportCanvas.export( IExportConstants.PDF );
		}
		else if ( command.equals( "Generate CSV" ) )
		{
			reportCanvas.export( IExportConstants.CSV );
		}
		else if ( command.equals( "Generate Excel" ) )
		{
			reportCanvas.export( IExportConstants.EXCEL );
		}
		else if ( command.equals( "Generate TXT" ) )
		{
			reportCanvas.export( IExportConstants.TXT );
		}
		else if ( command.equals( "Generate RTF" ) )
		{
			reportCanvas.export( IExportConstants.RTF );
		}
		else if ( command.equals( "Generate XML (Data + Format)" ) )
		{
			reportCanvas.export( IExportConstants.XML_DATA_AND_FORMAT );
		}
		else if ( command.equals( "Generate XML (Pure Data)" ) )
		{
			reportCanvas.export( IExportConstants.XML_PURE_DATA );
		} 
		else if ( command.equals( "Print" ) )
		{
			reportCanvas.print();
		}
		else if ( command.equals( "Refresh" ) )
		{
			if ( reportMain == null )
			{
				reportCanvas.do_Reload();
			}
			else
				reportMain.do_Refresh();
			
			
		}
		else if ( command.equals( "Back" ) )
		{
			// Checked again because the history may have changed since the menu was built.
			if ( reportCanvas.countLinkHistory() > 0 )
				reportCanvas.goBackHyperLink();
		}
		else if ( command.equals( "Hide Report Toolbar" ) )
		{
			reportCanvas.setReportToolBarVisible( false );
		}
		else if ( command.equals( "Show Report Toolbar" ) )
		{
			reportCanvas.setReportToolBarVisible( true );
		}
		else if ( command.equals( "Select Multiple Drill-Down Values..." ) )
		{
			try {
				// Failures are printed and shown in an error dialog on the server frame instead of
				// being passed to the caller.
				reportCanvas.setDrillDownParameterValues();
			} catch (Exception ex) {
				ex.printStackTrace();
				CMessageDialog.showError( ServerMessage.getFrame(), true, ex.toString() );
			}
		}
		else if ( command.endsWith( " Column" ) )
		{
			// Sort commands are matched against the first report table only. The first column
			// whose text, or whose colInfo name at the same index, matches the command is used, so
			// colInfo needs an entry for each of that table's columns.
			ReportTable emptyTable = (ReportTable) report.getReportTables().elementAt( 0 );
        		
 			for ( int i = 0; i < emptyTable.getColumnCount(); i++ )
 			{
    				ReportColumn column = emptyTable.getColumn( i );

    				if ( command.equals( "asc " + column.getText() + " Column" ) ||
    					command.equals( "asc " + report.colInfo[i].getName() + " Column" ))
    				{
    					// The column index and true, for ascending, are passed to
    					// createIndexArray. With reportMain the report is updated, then the canvas
    					// repaints when IOUtil.isMac() is true and the preview panel is refreshed
    					// otherwise. Without reportMain the canvas repaints the report.
    					emptyTable.createIndexArray( i, true, report, 0 );
    					if(reportMain != null)
    					{
    						reportMain.updateReport();
    						if(IOUtil.isMac())
    						{
    							reportCanvas.setRepaint(report);
    						}
    						else
    						{
    							reportMain.updatePreviewPanel();
    						}
    					}
    					else
    						reportCanvas.setRepaint( report );
    					// Returning here skips the repaint and the multi-page reset below.
    					return;
    				}
    				else if ( command.equals( "des " + column.getText() + " Column" ) ||
    						command.equals( "des " + report.colInfo[i].getName() + " Column" ))
    				{
    					// Same as the ascending case, with false for descending.
    					emptyTable.createIndexArray( i, false, report, 0 );
    					if(reportMain != null)
    					{
    						reportMain.updateReport();
    						if(IOUtil.isMac())
    						{
    							reportCanvas.setRepaint(report);
    						}
    						else
    						{
    							reportMain.updatePreviewPanel();
    						}
    					}
    					else
    						reportCanvas.setRepaint( report );
    					return;
    				}
    			}

		}

		// Every non-sort command ends here. The canvas repaints and the multi-page export flag is
		// reset, so the flag is set only for the two multi-page exports.
		reportCanvas.repaint();

		reportCanvas.setExportToMultiPages( false );
	}

	/**
	 * Lets the owner switch between direct canvas handling and delegated handling after
	 * construction.
	 */
	void setReportMain( IReportMain reportMain )
	{
		this.reportMain = reportMain;
	}
}
