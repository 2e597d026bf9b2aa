/*
 * Shows a report on a canvas that draws the whole report once into an off-screen image and copies
 * that image to the screen, inside a scroll pane with an optional toolbar below it. The current
 * page and section choose what Report draws; updateReportInfo asks the Report whether they need
 * new content and, if so, rebuilds it and drops the cached image so update redraws it. Mouse
 * presses hit-test the report's image map to show a hint in a second buffer, follow drill-down
 * links or hyperlinks, or prepare a popup menu that opens on release. Links that open a .rpt or
 * .xml report push the previous ReportInfo onto a history that a back-link click pops. Sorting,
 * reloading and link navigation all end by swapping in a new report through setReport.
 */
package sellerio.reportdesigner.PageViewer;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.ImageMapNode;
import sellerio.reportdesigner.util.IExportConstants;

/**
 * The main JAVA output of this report wizard. It displays
 * the report on a JAVA canvas.
 *
 * @see CCanvas
 */
public class ReportCanvas extends CCanvas implements Runnable, MouseListener, MouseMotionListener, KeyListener
{
	/* report info */
	ReportInfo reportInfo;
	/**
	 * Drawn model of the current report; it is replaced together with reportInfo by setReport and
	 * null-checked in paint, getPreferredSize, showDataBox and removeDataBox.
	 */
	Report report;

	/* graphic buffer */
	Image offScreenImage;
	/**
	 * Second buffer sized to the report, holding a copy of offScreenImage with a hint box drawn on
	 * top, so the hint can be erased by copying the plain image again.
	 */
	Image offScreenImage2;
	/**
	 * Graphics of offScreenImage, created again whenever update rebuilds that image.
	 */
	Graphics backBuffer;
	/**
	 * Graphics of offScreenImage2; it exists only after initBackImage has run, which displayHint
	 * does before drawing.
	 */
	Graphics backBuffer2;

	/* for displaying data hint */
	Color dataBgColor = new Color(253, 250, 217);
	Color dataFontColor = Color.black;
	Font dataFont = FontTable.newFont("TimesRoman", Font.PLAIN, 10);
	/**
	 * Offset added to the pointer position before a hint box is placed; set through
	 * setDataHintOffset.
	 */
	int hintX = 0;
	int hintY = 0;

	/* report canvas size */
	int prefWidth = 400;
	/**
	 * With the scroll pane shown, setSize never lets prefWidth and prefHeight fall below the
	 * pane's view size, and getPreferredSize raises them further to the report size.
	 */
	int prefHeight = 300;

 
	/**
	 * Its scroll unit increments are five times the default, set in the constructor.
	 */
	CScrollPane scrollPane; // report scroll pane.
	/**
	 * Private and only read in this class, so it keeps its initial true value; when false, sizing
	 * and painting go straight to the canvas.
	 */
	private boolean showScrollPane = true;

	/* whether display data hint */
	boolean showDataHint = true;
	/**
	 * Gates the hint shown on a single press in mousePressed; showDataHint gates showDataBox
	 * instead.
	 */
	boolean showLinkHint = true;

	/* some flags */
	int selectedObject; // use when dragging
	/**
	 * Set when a hint box is on screen, so mouseReleased or removeDataBox know to copy the plain
	 * image back.
	 */
	boolean isDataPointSelected; // whether user select a data point
	/**
	 * Cleared by any drag, so a right press that turns into a drag never opens the menu.
	 */
	boolean isPopupMenuOp; // whether it is a popup menu operation
	/**
	 * Gathered from the press, click and release events, because platforms flag the popup trigger
	 * on different events; once true it stays true until the next press resets it.
	 */
	boolean isPopupTrigger; // whether it is a popup trigger

	/* variables for hyper-link */
	private int  backLinkMask = IOUtil.getRightMouseClickMask();
	/**
	 * Modifier bits, with button 1 removed, that a press must match exactly to follow a link; zero
	 * means a plain left press.
	 */
	private int  forwLinkMask = 0;
	/**
	 * With a count of 2, a link is followed on the second press of a double click.
	 */
	private int  forwLinkClickCount = 2;
    /**
     * Going back needs modifiers equal to backLinkMask, by default the right-button mask, together
     * with this click count.
     */
    private int  backLinkClickCount = 2;

	/* for dragging */
	private int lastx, lasty, dx, dy;

	// for popup menu
	boolean isPopupMenuEnabled = true; // for active popup menu
	String[] invisibleMenuItemList = null;
	
	/* for drilldown */
	Vector linkHistory = new Vector(10);

	/* for mouse */
	MouseThread mouseThread = null;
	/**
	 * Cursor saved before switching to the wait or hand cursor and restored afterwards; several
	 * methods overwrite it, so it holds only the most recently saved value.
	 */
	Cursor currentCursor;

	/* for keyboard */
	private boolean isKeyReady = false;
	boolean printing = true;

	/* whether the report can be refreshed */
	boolean refreshEnabled = true;

	/* used by page viewer */
	int curPage = 1; // the page user want now, available only when total page is ready, i.e. the whole report is displayed in one file.
	/**
	 * Both positions are 1-based; moving past a page's last section wraps the section back to 1 on
	 * the next page.
	 */
	int curSection = 1;  // if total page not ready, display the report one section by one section.

	/* allow export data in html format */
	boolean isExportEnabled = true;
	
	/**
	 * When set, the mouse callbacks of this canvas hand their events to it and skip the built-in
	 * link, hint and popup handling, apart from the toolbar refresh in mousePressed.
	 */
	private MouseListener mouseListener = null;
	/**
	 * When set, drag and move events go to it instead of the built-in handling.
	 */
	private MouseMotionListener mouseMotionListener = null;
	
	private ReportToolBar reportToolBar;
	/**
	 * Panel holding the scroll pane in its center; the toolbar goes on its south edge, and
	 * getReportComponent hands this panel out for embedding.
	 */
	private Container toolbarContainer;

    /**
     * C'tor
     * @param <code>reportInfo</code> report info
     */
    public ReportCanvas(ReportInfo reportInfo)
    {
        // Any failure while building is printed and swallowed, so callers never see a constructor
        // exception and fields set before the failure stay as they are.
        try
        {
            this.reportInfo = reportInfo;
            this.report = new Report(this, reportInfo); // which report to display



            scrollPane = new CScrollPane(this, 0);
            Adjustable v = scrollPane.getVAdjustable();
            Adjustable h = scrollPane.getHAdjustable();
            // Arrow scrolling moves five times the pane's default unit, e.g. a unit of 1 becomes
            // 5.
            v.setUnitIncrement(5 * v.getUnitIncrement());
            h.setUnitIncrement(5 * h.getUnitIncrement());
                                  
            this.reportToolBar = new ReportToolBar(this);
			// With the scroll pane shown, this size is raised to at least the pane's view size;
			// see setSize.
			setSize(reportInfo.width, reportInfo.height);
			CPanel panel = new CPanel();
			// The toolbar is not added here; it is placed only when setReportToolBarVisible(true)
			// is called.
			if(showScrollPane)
				panel.add("Center", scrollPane);
			else
				panel.add("Center", this);
		
			toolbarContainer = panel;
		
            addMouseListener(this);
            addMouseMotionListener(this);

            // The mouse thread receives motion events alongside this canvas and runs at minimum
            // priority; removeCanvasListener is the only place here that stops it.
            mouseThread = new MouseThread(this); // used to calculate the position of the mouse
            addMouseMotionListener(mouseThread);
            mouseThread.setPriority(Thread.MIN_PRIORITY);
            mouseThread.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	public ReportToolBar getReportToolBar()
	{
		return reportToolBar;
	}
	
	public void setReportToolBarVisible(boolean visible)
	{
		// Nothing to do before the constructor has built the panel.
		if(toolbarContainer == null) return;
		if(!visible)
		{
			// validate lays the panel out again so the scroll pane takes back the freed space.
			toolbarContainer.remove(reportToolBar);
			toolbarContainer.validate();
		}
		else
		{
			// Adding it a second time does not duplicate it, because AWT first removes a component
			// from its current parent.
			toolbarContainer.add("South", reportToolBar);
			toolbarContainer.validate();
		}
	}
	
	public boolean isReportToolBarVisible()
	{
		if(toolbarContainer==null) return false;
		// Visibility is read from membership in the panel, not from the toolbar's own visible
		// flag.
		for(int i=0; i<toolbarContainer.getComponentCount(); i++)
		{
			if(toolbarContainer.getComponent(i)==reportToolBar)
				return true;
		}
		return false;
	}
	
	protected Container getToolbarContainer()
	{
		return toolbarContainer;
	}

	public void setParent(Frame frame)
	{
		// The frame is stored on the ReportInfo, which later passes it to the export dialog and to
		// reports opened through links.
		reportInfo.setParent(frame);
	}

    /**
     * remove all listener attached to this component.
     */
    private void removeCanvasListener()
    {
        // Stopping the timer and thread may throw; that is ignored so the listeners below are
        // still removed.
        if(mouseThread!=null)
        {
            try
            {
                this.removeMouseMotionListener(mouseThread);
                if(mouseThread.timer != null) mouseThread.timer.stop();
                mouseThread.stop();
            }
            catch(Exception e) { } // ignore it.
            mouseThread = null;
        }

        this.removeMouseListener(this);
        this.removeMouseMotionListener(this);

        // The key listener exists only after the first paint with a report, as isKeyReady records.
        if(isKeyReady) this.removeKeyListener(this);
    }

	public void setMouseListener(MouseListener listener)
	{
		this.mouseListener = listener;
	}

	public void setMouseMotionListener(MouseMotionListener listener)
	{
		this.mouseMotionListener = listener;
	}

    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        // Runs when the canvas is garbage collected, stopping the mouse thread and detaching the
        // listeners.
        removeCanvasListener();
    }

    public Report getReport()
    {
        return report;
    }

    public ReportInfo getReportInfo()
    {
        return reportInfo;
    }
    
    /**
     * Returns the panel, not the canvas, so callers embed the scroll pane and toolbar together.
     */
    public Component getReportComponent()
    {
		return toolbarContainer;
    }

	public boolean isPopupMenuEnabled()
	{
		return isPopupMenuEnabled;
	}

	public void setPopupMenuEnabled(boolean isPopupMenuEnabled)
	{
		this.isPopupMenuEnabled = isPopupMenuEnabled;
	}

	public String[] getInvisibleMenuItemList()
	{
		return invisibleMenuItemList;
	}

	public void setInvisibleMenuItemList(String[] invisibleMenuItemList)
	{
		this.invisibleMenuItemList = invisibleMenuItemList;
	}

    //--------------------------------------------------------

    public void setShowDataHint(boolean showDataHint)
    {
        this.showDataHint = showDataHint;
    }

    public boolean isShowDataHint()
    {
        return showDataHint;
    }

    public Dimension getDataHintOffset()
    {
    	return new Dimension(hintX, hintY);
    }

    public void setDataHintOffset(Dimension offset)
    {
    	hintX = offset.width;
    	hintY = offset.height;
    }

    public Color getDataHintBgColor()
    {
        return dataBgColor;
    }

    public void setDataHintBgColor(Color color)
    {
        this.dataBgColor = color;
    }

    public Color getDataHintFontColor()
    {
        return dataFontColor;
    }

    public void setDataHintFontColor(Color color)
    {
        this.dataFontColor = color;
    }

	public Font getDataHintFont()
	{
		return this.dataFont;
	}

	public void setDataHintFont(Font font)
	{
		this.dataFont = font;
	}

	//------------------------------------------------------

    public int getForwardLinkModifier()
    {
        return forwLinkMask;
    }

    public void setForwardLinkModifier(int modifier)
    {
        this.forwLinkMask = modifier;
    }

    public int getForwardLinkClickCount()
    {
        return forwLinkClickCount;
    }

    public void setForwardLinkClickCount(int count)
    {
        this.forwLinkClickCount = count;
    }

    public int getBackwardLinkModifier()
    {
        return backLinkMask;
    }

    public void setBackwardLinkModifier(int modifier)
    {
        this.backLinkMask = modifier;
    }

    public int getBackwardLinkClickCount()
    {
        return backLinkClickCount;
    }

    public void setBackwardLinkClickCount(int count)
    {
        this.backLinkClickCount = count;
    }

    //-----------------------------------------------

    public boolean isPrintKeyEnabled()
    {
    	return printing;
    }

    public void setPrintKeyEnabled(boolean printing)
    {
    	this.printing = printing;
    }

	public boolean isRefreshEnabled()
	{
		// Both the report's own refreshData flag and this switch must allow refreshing; with no
		// report info only the switch counts.
		if(reportInfo != null) return reportInfo.refreshData && refreshEnabled;
		else return refreshEnabled;
	}

	public void setRefreshEnabled(boolean refreshEnabled)
	{
		this.refreshEnabled = refreshEnabled;
	}

	public void setExportEnabled(boolean enabled)
	{
		this.isExportEnabled = enabled;
	}

	public boolean isExportEnabled()
	{
		// Export also follows refreshData: with refreshData off, export reads as disabled whatever
		// this flag says.
		if(reportInfo != null) return reportInfo.refreshData && isExportEnabled;
		else return isExportEnabled;
	}

	public void setSize(Dimension d)
	{
		setSize(d.width, d.height);
	}

    public void setSize(int width, int height)
    {
    	// Without the scroll pane the size is applied exactly as given.
    	if(!showScrollPane)
    	{
			super.setSize(width, height);
			return;
    	}

        // The size never falls below the view area, e.g. a 300x200 request in a 500x400 view gives
        // 500x400, so the canvas fills the viewport.
        if(scrollPane!=null)
        {
            Dimension dim = scrollPane.getViewSize();
            prefWidth = Math.max(dim.width, width);
            prefHeight = Math.max(dim.height, height);
        }
        else
        {
            prefWidth = width;
            prefHeight = height;
        }
        super.setSize(prefWidth, prefHeight);
    }

    public Dimension getPreferredSize()
    {
    	if(!showScrollPane)
    	{
    		return super.getPreferredSize();
    	}

        // Each direction takes the larger of report size and last setSize result, e.g. report
        // 800x600 and pref 500x400 give 800x600, letting the pane scroll over the whole report.
        if(report==null) return new Dimension(prefWidth, prefHeight);
        return new Dimension(Math.max(report.getWidth(), prefWidth), Math.max(report.getHeight(), prefHeight));
    }

    public Dimension getMinimumSize()
    {
    	if(!showScrollPane)
    	{
    		return super.getPreferredSize();
    	}

        // Minimum size is the size last settled by setSize.
        return new Dimension(prefWidth, prefHeight);
    }

	public void run()
	{
	}

    public void paint(Graphics g)
    {
        // With no report the component paints itself in the default way.
        if(report == null)
        {
            super.paint(g);
            return;
        }

        // Key listening starts only once a report is painted, and isKeyReady keeps the listener
        // from being added twice.
        if(!isKeyReady)
        {
            addKeyListener(this);
            isKeyReady = true;
        }

        // paint goes through update so both share the buffered drawing path.
        update(g);
    }

	public void updateReportInfo()
	{
		// Rebuilds only when the Report says the current page or section needs new content;
		// otherwise the cached image keeps being used.
		if(report.needToUpdate(curPage, curSection))
		{
			currentCursor = this.getCursor();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		    report.update(reportInfo, curPage, curSection);
			// Dropping the cached image makes the next update draw the new content from scratch.
			this.resetOffScreenImage();
			this.setCursor(currentCursor);

			if(reportToolBar!=null)
			{
				// The toolbar rereads the page state so its buttons match the new position.
				reportToolBar.setEnabled();
			}
		}
	}

	/**
	 * draw entire report on offscreen back buffer then copy it on screen.
	 * the parameter "g" is only used for scroll pane's drawImage call.
	 * @param g
	 */
    public void update(Graphics g)
    {
    	if(showScrollPane)
    	{
    		// Layout comes first so the clipped graphics match the pane's current viewport.
    		scrollPane.doLayout();
    		g = scrollPane.getClippedGraphics(g);
    	}

    	try
    	{
    		// May rebuild the report and clear offScreenImage, which the check below then handles.
    		updateReportInfo();

    		// off-screen image not ready
    		if(offScreenImage == null)
    		{
    			// refresh data if necessary.
				updateReportInfo();

    			flushImage();
    			// The image takes the canvas size, which setSize keeps at least as large as the
    			// viewport, and the whole report is drawn into it once; later repaints only copy
    			// it.
    			offScreenImage = this.createImage(this.getSize().width, this.getSize().height);
    			backBuffer = offScreenImage.getGraphics();
    			report.draw(reportInfo, backBuffer, this.getSize().width, this.getSize().height, curPage, curSection);
    		}

    		g.drawImage(offScreenImage, 0, 0, this);
    	}
    	catch(Exception e)
    	{
    		// Any drawing failure is printed and the screen is left as it was.
    		e.printStackTrace();
    	}
    }

    public void setPage(int page)
    {
    	// Only records the page; the content changes on the next update, when updateReportInfo
    	// compares it.
    	this.curPage = page;
    }

	public void setSection(int section)
	{
		this.curSection = section;
	}

	public void goToPreviousAvailPage() 
	{
		if(!isPrevAvailPageEnabled()) return;

		// Going back from section 1 moves to the last section of the previous page, e.g. page 3
		// section 1 becomes page 2 section N, with N the current report's section count.
		if(curSection == 1)
		{
			setSection(report.getTotalSections());
			setPage(curPage-1);
		}
		else
		{
			setSection(curSection-1);
		}
	}

	public void goToNextAvailPage() 
	{
		if(!isNextAvailPageEnabled()) return;

		// From the last section the next step is section 1 of the next page, e.g. page 2 section 4
		// of 4 becomes page 3 section 1.
		if(curSection == report.getTotalSections())
		{
			setSection(1);			
			setPage(curPage+1);
		}
		else
		{
			setSection(curSection+1);
		}
	}

	public boolean isPrevAvailPageEnabled()
	{
		// Going back is possible when either the page or the section can go back.
		return isPrevPageEnabled() || isPrevSectionEnabled();
	}

	public boolean isNextAvailPageEnabled()
	{
		boolean isNextSectionEnabled = isNextSectionEnabled();
		boolean isNextPageEnabled = isNextPageEnabled();
		boolean isFirstFileAvail = isFirstFileAvail();
		// Going forward also needs the report's first file to be available, as ReportInfo reports
		// it.
		return isFirstFileAvail && (isNextPageEnabled || isNextSectionEnabled);
	}

    public void setOrder(boolean isDesc, String key)
    {
        try
        {
            // The new order is applied and the data fetched again, then the view restarts at page
            // 1, section 1; setReport resizes and repaints.
            reportInfo.setOrder(key, isDesc);
            reportInfo.refresh();

			curSection = 1;
			curPage = 1;
			report.update(reportInfo, 1, 1);
            
            this.setReport(reportInfo, report);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void do_Reload()
    {
        try
        {
            // Parameters are reset only when the link history is empty, so a drilled-down report
            // keeps them, while sort keys are always reset.
            if(countLinkHistory()==0) reportInfo.resetParameters();
			reportInfo.resetSortKeys();
			reportInfo.refresh();
			
			curSection = 1;
			curPage = 1;
			report.update(reportInfo, 1, 1);

            this.setReport(reportInfo, report);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void mousePressed(MouseEvent mevent)
    {
		// The toolbar is refreshed on every press, even when a custom listener takes the event.
		if(reportToolBar!=null)
		{
			reportToolBar.setEnabled();
		}
    	if(mouseListener!=null)
    	{
    		mouseListener.mousePressed(mevent);
    		return;
    	}

        try
        {
            // Popup state starts fresh on each press; the release decides whether the menu opens.
            isPopupTrigger = false;
            isPopupMenuOp = false;
            currentCursor = this.getCursor();
            // The press point is kept so mouseReleased can require the release at the same spot.
            lastx = mevent.getX();
            lasty = mevent.getY();

            // Button 1 is removed, so a left press with no keys gives 0 and matches the default
            // forward mask, while other buttons and keys stay in the value.
            int m = mevent.getModifiers() & ~InputEvent.BUTTON1_MASK;

            // check back hyper-link
            if(m == backLinkMask && mevent.getClickCount() == backLinkClickCount )
            {
                // With an empty history the press goes on to the link and popup checks below.
                if( goBackHyperLink() ) return;
            }

            // check drilldown and hyperlinks.
            ImageMapNode node = null;
            // Hit test against the report's image map at the press point.
            node = report.selectDataMap(lastx, lasty);
            if(node!=null)
            {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                boolean correctClickCount = m == forwLinkMask && mevent.getClickCount() == forwLinkClickCount;

                if(correctClickCount)
                {
                	// A drill-down link is tried first; if it has no usable link, the node's
                	// hyperlink is tried next.
                	if( node.isDrillDownLink() && goToDrillDownLink(node.getLink(), node.getParameters(), node.getDrillDownNodeIndex()) ) return;
                    if( gotoHyperLink(node.getTarget(), node.getLink()) ) return;
                }

                // A single press on a node draws its hint; isDataPointSelected then makes the
                // release erase it.
                if(mevent.getClickCount() == 1 && showLinkHint)
                    isDataPointSelected =  displayHint(node.getHint(), lastx, lasty);
            }

            // check popup menu.
            if(m == IOUtil.getRightMouseClickMask() && mevent.getClickCount() == 1 && isPopupMenuEnabled())
            {
                // A single right press with the popup menu enabled only marks the menu; it appears
                // on release.
                isPopupMenuOp = true;
                if(!isPopupTrigger) isPopupTrigger = mevent.isPopupTrigger();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void mouseDragged(MouseEvent mevent)
    {
    	if(mouseMotionListener!=null)
    	{
    		mouseMotionListener.mouseDragged(mevent);
    		return;
    	}

        isPopupMenuOp = false; //cancel popup menu's display when draging
    }

    /**
     * Prepare to show a popup menu on release. This is in order to
     * to support the case in which user press button 3 and then
     * drag mouse to create a data box. we need this facility !!
     */
    public void mouseReleased(MouseEvent mevent)
    {
    	if(mouseListener!=null)
    	{
    		mouseListener.mouseReleased(mevent);
    		return;
    	}

		// Restores the cursor saved on press, undoing the hand cursor set over a node.
		setCursor(currentCursor);

        int x = mevent.getX();
        int y = mevent.getY();
        if(!isPopupTrigger) isPopupTrigger = mevent.isPopupTrigger();

        // The menu opens only when the press was a popup operation, the mouse did not move between
        // press and release, and some event flagged the popup trigger.
        if(isPopupMenuOp && x==lastx && y==lasty && isPopupTrigger)
        {
            try
            {
                // Any hint on screen is cleared before the menu appears.
                removeDataBox(x, y);

                PopupMenuForReport popupMenu = new PopupMenuForReport(this);
                // A menu with no items is not shown.
                if(popupMenu.getItemCount() > 0)
                {
                    add(popupMenu);
                    popupMenu.show(this, x, y);
                }
            }
            catch(Exception e)
            {
            	System.out.println("REPORT CANVAS: cannot display popup menu!");
                e.printStackTrace();
            }
            return;
        }

        // Releasing after a hint copies the plain report over it, because initBackImage(true)
        // refills the second buffer from offScreenImage.
        if(isDataPointSelected)
        {
            initBackImage(true);
            Graphics g = this.getGraphics();
            if(showScrollPane) g = scrollPane.getClippedGraphics(g);
            g.drawImage(offScreenImage2, 0, 0, this);
            g.dispose();
            isDataPointSelected = false;
        }
    }
    
    public void mouseClicked(MouseEvent e)
    {
    	if(mouseListener!=null)
    	{
    		mouseListener.mouseClicked(e);
    		return;
    	}
    
    	// Only feeds the popup trigger flag; the menu itself opens in mouseReleased.
    	if(!isPopupTrigger) isPopupTrigger = e.isPopupTrigger();
    }

    public void mouseEntered(MouseEvent e)
    {
    	if(mouseListener!=null)
    	{
    		mouseListener.mouseEntered(e);
    		return;
    	}
    }

    public void mouseExited(MouseEvent e)
    {
    	if(mouseListener!=null)
    	{
    		mouseListener.mouseExited(e);
    		return;
    	}
    }

    public void mouseMoved(MouseEvent e)
    {
    	if(mouseMotionListener!=null)
    	{
    		mouseMotionListener.mouseMoved(e);
    		return;
    	}

        int x = e.getX();
        int y = e.getY();
    }

    public void keyPressed(KeyEvent e)
    {
    	/*
    	*don't add functionality here!
    	*/
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    public void print()
    {
        try
        {
			currentCursor = this.getCursor();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// A Java 2D capable runtime prints through the Swing path; others use PrintReport's
			// own print.
			if(IOUtil.isJava2D())
				PrintReport.printUsingSwing(this, reportInfo);
			else
				new PrintReport(this, reportInfo).print();

			this.setCursor(currentCursor);
        }
        catch(Exception e)
        {
			// Any print failure, cancellation included, ends here with a message.
			this.setCursor(currentCursor);
            System.out.println("Print Job Cancelled!");
        }
        finally
        {
			// The finally block leaves the default cursor in place, replacing the cursor restored
			// just before.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }


	void export(int type)
	{
		export( type, false );
	}

	void export(int type, boolean emailRequired)
	{
		export( type, emailRequired, false );
	}

    void export(int type, boolean emailRequired, boolean promptForFileName)
    {
        // HTML is the extension for any type not listed below; e.g. type PDF suggests the name
        // sample.pdf.
        String ext = ".html";
        if(type==IExportConstants.PDF) ext = ".pdf";
        else if(type==IExportConstants.CSV) ext = ".csv";
        else if(type==IExportConstants.TXT) ext = ".txt";
        else if(type==IExportConstants.EXCEL) ext = ".xls";
        else if(type==IExportConstants.RTF) ext = ".rtf";
        else if(type==IExportConstants.XML_DATA_AND_FORMAT || type==IExportConstants.XML_PURE_DATA) ext = ".xml";

        try
        {
            // The dialog is shown before the wait cursor, and a null selected file means the user
            // cancelled, so nothing is exported.
            OpenSaveDialog dialog = new OpenSaveDialog( reportInfo.getParent(),
                "Please specify the file name :",
                "sample" + ext);
            dialog.pack();
            dialog.setVisible(true);

			currentCursor = this.getCursor();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			if(dialog.getSelectedFile()!=null) // not cancelled
            	reportInfo.export(type, dialog.getSelectedFile(), emailRequired, promptForFileName);
			
			this.setCursor(currentCursor);
        }
        catch(Exception e)
        {
			this.setCursor(currentCursor);
            e.printStackTrace();
        }
        finally
        {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));        	
        }
    }

//-----------------------------------------------    

    void showDataBox(int x, int y) throws Exception
    {
        // Does nothing when data hints are turned off.
        if(!showDataHint) return;

        if(report == null)
        {
            // A missing report detaches the listeners and stops the mouse thread, so hint tracking
            // ends.
            removeCanvasListener();
            return;
        }

        ImageMapNode node = null;
        node = report.selectDataMap(x, y);
        if(node!=null)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            isDataPointSelected =  displayHint(node.getHint(), x, y);
        }
    }

    void removeDataBox(int x, int y) throws Exception
    {
        if(report == null)
        {
            removeCanvasListener();
            return;
        }

        ImageMapNode node = null;
        // The hint stays while the pointer is over any node; it is erased below only when no node
        // is hit and a hint is showing.
        node = report.selectDataMap(x, y);

         // user moves away after mouse release or there is no click at all
         if(node==null && this.isDataPointSelected)
        {
            initBackImage(true);
            Graphics g = this.getGraphics();
            if(showScrollPane) g = scrollPane.getClippedGraphics(g);
            g.drawImage(offScreenImage2, 0, 0, this);
            g.dispose();
            isDataPointSelected = false;
            this.setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
        }
    }

    // This function displays a prompt in the screen, usually when the mous is over a specific field;
    private boolean displayHint(String hint, int x, int y)
    {
        // The configured offset shifts the box away from the pointer, e.g. a press at (100,50)
        // with offset (10,15) places it at (110,65).
        return displayHint(hint, dataBgColor, dataFontColor, dataFont, x+hintX, y+hintY);
    }

    private boolean displayHint(String hint, Color bgColor, Color fontColor, Font font, int x, int y)
    {
        // Blank hints draw nothing and return false, so no data point counts as selected.
        if(hint==null || hint.trim().equals("")) return false;

        // The second buffer is refilled from the plain report image, so an earlier hint
        // disappears.
        initBackImage(true);

        FontMetrics fm = backBuffer2.getFontMetrics(font);
        int spaceWidth = fm.stringWidth("A");
        // The box is one letter A wider than the text on each side, e.g. text 60 wide and A 8 wide
        // give 76.
        int width = fm.stringWidth(hint) + 2 * spaceWidth;
        int ascent = fm.getMaxAscent();
        int descent = fm.getMaxDescent();
        // Height covers the tallest ascent and descent plus 4 pixels of padding.
        int height = ascent + descent + 4;

        // Boxes running past the report's right or bottom edge are moved back inside, e.g. width
        // 76 at x 780 in an 800-wide report moves to x 724.
        if(x+width > report.getWidth()) x = report.getWidth() - width;
        if(y+height > report.getHeight()) y = report.getHeight() - height;

        backBuffer2.setColor( bgColor );
        // The box starts 2 pixels left of x, while the text starts a letter width right of x.
        backBuffer2.fill3DRect(x - 2, y , width, height, true);
        backBuffer2.setColor( fontColor );
        backBuffer2.setFont( font );
        backBuffer2.drawString(hint, x+spaceWidth, y+ascent+descent);

        Graphics g = this.getGraphics();
        if(showScrollPane) g = scrollPane.getClippedGraphics(g);
        // The whole second buffer is copied to the screen, not only the box.
        g.drawImage(offScreenImage2, 0, 0, this);
        g.dispose();

        return true;
    }

//------------------------------------------------

    // go to another report specified by the link
    boolean goToDrillDownLink(String link, Object[] parameters, int drillDownNodeIndex)
    {
    	// Empty links and bare scheme prefixes are not followed, letting mousePressed fall back to
    	// the hyperlink.
    	if( link==null || link.trim().equals("") || link.trim().equals("http://") || link.trim().equals("https://") ) return false;

            // Any other link counts as handled and returns true even when opening fails; only a
            // returned previous ReportInfo is pushed onto the history.
            Object obj = do_openReport(link, "", parameters, drillDownNodeIndex);
            if(obj!=null) linkHistory.addElement(obj);
            return true;
    }

    // go to hyperlink
    boolean gotoHyperLink(String target, String link)
    {
        // Same rule as for drill-down links; a true result ends the press handling.
        if( link==null || link.trim().equals("") || link.trim().equals("http://") || link.trim().equals("https://") ) return false;

            Object obj = do_openReport(link, target);
            if(obj!=null) linkHistory.addElement(obj);
            return true;
    }

    // go back to hyperlink
    boolean goBackHyperLink()
    {
        // An empty history returns false so the press is handled as a normal click.
        if(linkHistory.size() <=0 ) return false;
        Object obj = linkHistory.lastElement();
        // The popped ReportInfo is reopened at the page and section that backupInfo saved in it.
        linkHistory.removeElement(obj);

        // use this ReportInfo, do not create a new one.
        do_openReport( (ReportInfo) obj );
        return true;
    }

//----------------------------------------------------

	/**
	 * @return whether go to next page is allowed
	 */
	public boolean isNextPageEnabled()
	{
		// Without a known page total the next page is always allowed; with one, only while curPage
		// is below it, e.g. a total of 5 allows next up to page 4.
		return !reportInfo.isTotalPagesReady() || curPage < reportInfo.getTotalPages();
	}

	/**
	 * @return whether go to previous page is allowed
	 */
	public boolean isPrevPageEnabled()
	{
		return curPage > 1;
	}

	/**
	 * @return whether go to next section is allowed
	 */
	public boolean isNextSectionEnabled()
	{
		return curSection < report.getTotalSections();
	}

	/**
	 * @return whether go to previous section is allowed
	 */
	public boolean isPrevSectionEnabled()
	{
		return curSection > 1;
	}

	int getPage()
	{
		return curPage;
	}

	int getSection()
	{
		return curSection;
	}
	
	boolean isFirstFileAvail()
	{
		return reportInfo.isFirstFileAvail();
	}

	boolean isTotalPagesReady()
	{
		return reportInfo.isTotalPagesReady();
	}

	public int getTotalPages()
	{
		return reportInfo.getTotalPages(); 
	}

	public int getTotalSections()
	{
		return report.getTotalSections();
	}

	int getAllAvailPages()
	{
		return reportInfo.getAllAvailPages();
	}

    int countLinkHistory()
    {
        return linkHistory.size();
    }

    // --------- functions for open new report -----------

    // Links that are not .rpt or .xml reports are shown through the applet context.
    Object do_openReport(String link, String target)
    {
    	return do_openReport(link, target, null, -1);
    }

	Object do_openReport(String link, String target, Object[] parameters, int drillDownNodeIndex)
    {
		ReportInfo info = null;
        ReportInfo oldInfo = reportInfo; // keep it
        // The current position is saved on the old info before anything changes, so going back
        // through the history reopens at the same page and section.
        oldInfo.backupInfo(curPage, curSection);

		// Links not ending in .rpt or .xml are shown by the browser through the applet context and
		// are not added to the history.
		if( !link.endsWith(".rpt") && !link.endsWith(".xml") )
        {
            try
            {
            	Applet applet = ServerMessage.getApplet();
            	if(applet==null)
            	{
           	    	System.out.println("Cannot open link: " + link);
           	    	return null;
            	}

                // Absolute http and https links are used as they are; others are resolved against
                // the applet's document base, e.g. detail.html next to the hosting page.
                if( link.startsWith("http:") || link.startsWith("https:") )
					applet.getAppletContext().showDocument(new URL(link), target);
				else
					applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), link), target);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }


        ///////////////////////////////////////////
        // open a local or java web server report
        ///////////////////////////////////////////

        Report rpt;
        try
        {
			// The cursor restored afterwards is the default cursor, not the one in use before.
			currentCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The new report inherits the parent frame and security level of the current one, with
			// the drill-down parameters and node index passed on.
			info = new ReportInfo(link, parameters, drillDownNodeIndex, -1L, oldInfo.parent, oldInfo.securityLevel);
			// newReport also sets the current page and section to 1.
			rpt = newReport(info);

			this.setCursor(currentCursor);
        }
        catch(Exception e)
        {
			this.setCursor(currentCursor);
            System.out.println(e.toString());
            // On failure the current report stays and nothing enters the history.
            return null;
        }
        setReport(info, rpt);
        // Returning the old info lets the caller push it onto the link history.
        return oldInfo;
    }

	void do_openReport(ReportInfo info) // use the new info
	{
		try
		{
			currentCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Reopens at the last browsed page and section saved in the info.
			Report rpt = newReport(info, info.getLastBrowsePage(), info.getLastBrowseSection());
			this.setCursor(currentCursor);

			setReport(info, rpt);
		}
		catch(Exception e)
		{
			this.setCursor(currentCursor);
			System.out.println(e.toString());
		}
	}

	void setReport(ReportInfo reportinfo, Report rpt)
	{
		this.reportInfo = reportinfo;
		this.report = rpt;
		// Resizing to the new report keeps the scroll range matched to it, and dropping the image
		// forces update to redraw.
		if(showScrollPane) setSize(rpt.getWidth(), rpt.getHeight());
		this.resetOffScreenImage();
		this.repaint();
	}

    Report newReport(ReportInfo reportinfo)
    {
    	return newReport(reportinfo, 1, 1);
    }

    Report newReport(ReportInfo reportinfo, int page, int section)
    {
		// These become the canvas's current position, which the new Report is built for.
		curPage = page;
		curSection = section;
        return new Report(this, reportinfo, curPage, curSection);
    }

    void initBackImage(boolean bInit)
    {
        try
        {
            // The second buffer is rebuilt only when missing or when its size differs from the
            // report, e.g. after opening a report of another size.
            if( offScreenImage2 == null || offScreenImage2.getHeight(null) != report.getHeight() || offScreenImage2.getWidth(null) != report.getWidth() )
            {
                flushImage2();
                offScreenImage2 = this.createImage(report.getWidth(), report.getHeight());
                backBuffer2 = offScreenImage2.getGraphics();
            }

            // With bInit and a cached image the report is copied instead of redrawn; otherwise the
            // report draws itself straight into the buffer.
            if( bInit && offScreenImage!=null ) backBuffer2.drawImage(offScreenImage, 0, 0, this);
			else report.draw(reportInfo, backBuffer2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    void flushImage()
    {
        if( offScreenImage != null )
        {
            // flush releases the image's resources, and nulling it makes update create a new one.
            offScreenImage.flush();
            offScreenImage = null;
        }
    }


    void flushImage2()
    {
        if( offScreenImage2 != null )
        {
            offScreenImage2.flush();
            offScreenImage2 = null;
        }
    }

    void resetOffScreenImage()
    {
    	// Unlike flushImage this only drops the reference, leaving the old image to be garbage
    	// collected.
    	offScreenImage = null;
    }
}
