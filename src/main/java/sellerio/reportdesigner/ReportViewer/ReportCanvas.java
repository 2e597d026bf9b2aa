/*
 * Shows a report page on an AWT canvas and handles previewing, link following, printing, export
 * and reload for it. The constructor wraps the canvas in a CScrollPane unless the option is 2,
 * then places it in a CPanel that callers get from getReportComponent, where a ReportToolBar can
 * be added. Painting goes through update: it builds a ReportUI for the current report on first
 * use, renders the requested page and section into a cached off-screen image, and re-renders only
 * when that image was cleared or the page or section differs from what the ReportUI last drew. The
 * mouse handlers and a low-priority MouseThread use the image map from that render to draw hint
 * boxes on a second buffer, follow hyperlinks and drill-down links, and open a popup menu. Each
 * report replaced by a link is pushed onto linkHistory so a back gesture can restore it.
 */
package sellerio.reportdesigner.ReportViewer;

import java.applet.Applet;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.ImageMapNode;
import sellerio.reportdesigner.report.LoadReport;
import sellerio.reportdesigner.report.PrintReport;
import sellerio.reportdesigner.report.ReloadReport;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.ReportGraphics;
import sellerio.reportdesigner.report.ReportUI;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IPreviewEditor;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.IReportMain;
import sellerio.reportdesigner.PageViewer.CCanvas;

/**
 * This is the report viewer class. It extends from CCanvas
 */
public class ReportCanvas extends CCanvas
	implements Runnable, MouseListener, MouseMotionListener, KeyListener {

        /**
         * The report being shown. Replace it only through setReport, which also resets the page
         * and section and drops the cached rendering and ReportUI.
         */
        private Report report;

	/**
	 * Cached rendering of the current page and section at the unscaled page size in pixels. Null
	 * means the next update must render it again.
	 */
	Image offScreenImage;
	/**
	 * Overlay buffer for hint boxes. It holds a copy of offScreenImage with a hint drawn on top,
	 * so a hint can be shown or erased without rendering the report again.
	 */
	Image offScreenImage2;
	Graphics backBuffer, backBuffer2;
        /**
         * Passed to CScrollPane. The value 2 means no scroll pane is built and the canvas itself
         * goes into the panel.
         */
        int scrollBarOption = 1;
	/**
	 * Set while do_Reload runs and cleared by doneReload.
	 */
	boolean loading = false;
        boolean isRefreshEnabled = true;
        boolean isExportEnabled = true;
	/**
	 * Size used while a scroll pane is shown. setSize never lets these drop below the scroll
	 * pane's view size.
	 */
	int prefWidth = 500, prefHeight = 500;
	CScrollPane scrollPane;
        /**
         * Fixed by the constructor. When true, sizing and painting go through scrollPane and its
         * clipped Graphics.
         */
        private boolean showScrollPane = false;
	/**
	 * Becomes true when the first paint with a report registers this canvas as its own key
	 * listener, so removeCanvasListener only removes a listener that was added.
	 */
	private boolean isKeyReady = false;
        /**
         * Built lazily in update from the report and the Graphics being painted, and set to null
         * by setReport so the next paint builds a new one. getTotalPages, getTotalSections and
         * print use it directly, so they need at least one paint first.
         */
        private ReportUI reportUI;

	/**
	 * Requested 1-based page and section. update and initBackImage compare them with the
	 * ReportUI's own values to decide whether to re-render.
	 */
	int page = 1;
	int section = 1;

	/**
	 * Popup state. isPopupMenuOp marks a single press that matched the popup mask, isPopupTrigger
	 * records whether press, click or release was the platform popup trigger, and lastx/lasty hold
	 * the press point so the menu opens only when the release lands on the same pixel.
	 */
	boolean isPopupMenuOp, isPopupTrigger;
	int lastx, lasty;
	/**
	 * Cursor saved before a long operation so it can be put back afterwards.
	 */
	Cursor currentCursor;

	/**
	 * ImageMapNode list from the most recent render. getImageMapNode searches it for Rectangle
	 * areas under the pointer.
	 */
	Vector imageMap;
	/**
	 * Look of the hint box. hintX and hintY are added to the pointer position before the box is
	 * placed.
	 */
	Color dataBgColor = new Color(253, 250, 217);
	Color dataFontColor = Color.black;
	Font dataFont = new Font("TimesRoman", Font.PLAIN, 10);
	int hintX = 0;
	int hintY = 0;

	/**
	 * Started by the constructor and also registered as a mouse motion listener.
	 * removeCanvasListener stops it and clears this reference.
	 */
	MouseThread mouseThread = null;
	PopupMenuForReport popupMenu = null;
	/**
	 * isDataPointSelected is true while a hint box is on screen, which tells removeDataBox to
	 * erase it. Setting showDataHint to false turns off hints in showDataBox.
	 */
	boolean isDataPointSelected, showDataHint = true;

	/**
	 * Back stack for link navigation. Each entry is either a Report object or a report name
	 * String, and goBackHyperLink pops the last one.
	 */
	public Vector linkHistory = new Vector(); //holds links and reports 
        /**
         * The event modifiers, with the button-1 bit cleared, must equal backLinkMask and the
         * click count must equal backLinkClickCount for a press to go back. A forward link needs
         * no other modifier bits and a single click.
         */
        private int backLinkMask = IOUtil.getRightMouseClickMask();

        private int forwLinkMask = 0;
        private int forwLinkClickCount = 1;
        private int backLinkClickCount = 2;

	/**
	 * Told to go to the first page whenever a new ReportUI is built, and passed to each popup
	 * menu.
	 */
	private IReportMain reportMain;
	/**
	 * Gets the row found under a double-click when the report is preview-editable and no link has
	 * been followed.
	 */
	private IPreviewEditor editor;

	/**
	 * Optional external listeners. When set, events are forwarded to them, and for clicked,
	 * pressed and released events the built-in handling is skipped.
	 */
	private MouseListener mouseListener = null;
	private MouseMotionListener mouseMotionListener = null;

	/**
	 * Used only in designer mode, by drawing and by translate. zoom keeps it at 0.2 or more.
	 */
	private double zoomFactor = 1.0;
	/**
	 * Designer mode draws a gray background, a framed page with a 4-pixel shadow and a 50-pixel
	 * offset, and scales by zoomFactor.
	 */
	private boolean designer = false;
	private CRuler xRuler, yRuler;

	/**
	 * Background for non-designer painting. It is taken from the report in the constructor, or set
	 * by setCanvasBackgroundColor.
	 */
	private Color canvasBackgroundColor = Color.white;

        /**
         * Used by mouseClicked to turn click positions into page positions. It equals the 50-pixel
         * translate applied in designer drawing.
         */
        public static final int PAGELAYOUT_OFFSET = 50;

        /**
         * mouseReleased checks this flag. When it is false, no popup opens and release events are
         * not forwarded.
         */
        public boolean menuVisible = true;
        public boolean sectionMenuVisible = true;
        public boolean pageMenuVisible = true;
        public boolean outputMenuVisible = true;
        public boolean backMenuItemVisible = true;
        public boolean refreshMenuItemVisible = true;
        public boolean goToMenuItemVisible = true;
        public boolean sortMenuVisible = true;
        
        public boolean multiDrillDownVisible = true;

        public boolean toolbarMenuVisible = true;

        /**
         * Names of menu items to hide. Each stays null until the first call to its
         * set*MenuItemVisible method with flag false.
         */
        public Vector invisibleSectionMenuItem;
        public Vector invisiblePageMenuItem;
        public Vector invisibleOutputMenuItem;

	public ReportCanvas(Report report) {
            // Option 0 is not 2, so this constructor always builds a scroll pane.
            this(report, 0);
        }
        /**
         * Creates a report canvas
         *
         * @param report
         * @param scrollBarOption scroll bar option; 2 shows no scroll pane
         */
	public ReportCanvas(Report report, int scrollBarOption) {
            // Any exception during construction is printed and swallowed, which can leave the
            // canvas only partly set up.
            try {
                setReport(report);
                this.setBackground(Color.white);
                if (report != null) {
                    canvasBackgroundColor = report.getBackgroundColor();
                }
                ServerMessage.setComponent(this);
                this.scrollBarOption = scrollBarOption;
                if (scrollBarOption == 2) {
                    this.showScrollPane = false;
                } else {
                    this.showScrollPane = true;
                    scrollPane = new CScrollPane(this, scrollBarOption);
                    Adjustable vAdjustable = scrollPane.getVAdjustable();
                    Adjustable hAdjustable = scrollPane.getHAdjustable();

                    // Makes each scroll step five times the default. For example, a unit increment
                    // of 1 becomes 5 pixels.
                    vAdjustable.setUnitIncrement(5 * vAdjustable.getUnitIncrement());
                    hAdjustable.setUnitIncrement(5 * hAdjustable.getUnitIncrement());
                    if (report != null) {
                        // Adds 100 pixels around the page so the designer's 50-pixel offset and
                        // shadow fit inside the scrollable area.
                        this.setSize(
                                QbUtil.toPixel(report.getPageWidth()) + 100,
                                QbUtil.toPixel(report.getPageHeight()) + 100);
                    }
                }
                // The toolbar is created here but only shown when setReportToolBarVisible(true)
                // adds it to the panel.
                reportToolBar = new ReportToolBar(this);
                
                // The panel holds either the scroll pane, which wraps this canvas, or the canvas
                // itself. It becomes toolbarContainer and is what getReportComponent returns.
                CPanel panel = new CPanel();
                if (showScrollPane) {
                    panel.add("Center", scrollPane);
                } else {
                    panel.add("Center", this);
                }
                this.toolbarContainer = panel;

                addMouseListener(this);
                addMouseMotionListener(this);

                // Registered for motion events only. The canvas's own mouseMoved just forwards to
                // mouseMotionListener.
                mouseThread = new MouseThread(this);
                addMouseMotionListener(mouseThread);
                mouseThread.setPriority(Thread.MIN_PRIORITY);
                mouseThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
	}
        /**
         * Holds the toolbar; getReportToolBar returns null if construction failed before this was
         * set.
         */
        private ReportToolBar reportToolBar;
        /**
         * The panel built by the constructor. The toolbar methods do nothing, or return false,
         * while it is null.
         */
        private Container toolbarContainer;

        public ReportToolBar getReportToolBar()
        {
            return this.reportToolBar;
        }
        public void setReportToolBarVisible(boolean show)
        {
            // Adds the toolbar at the South edge or removes it, then validates so the panel lays
            // itself out again.
            if (this.toolbarContainer == null)return;
            if (!show) {
                this.toolbarContainer.remove(this.reportToolBar);
                this.toolbarContainer.validate();
            }
            else
            {
                this.toolbarContainer.add("South", this.reportToolBar);
                this.toolbarContainer.validate();
            }
        }
        public boolean isReportToolBarVisible()
        {
            // Checks membership by scanning the panel's children for the toolbar instance.
            if (this.toolbarContainer == null)return false;
            int count = this.toolbarContainer.getComponentCount();
            for(int i=0; i<count; i++) {
                Component c = this.toolbarContainer.getComponent(i);
                if (c == this.reportToolBar) {
                    return true;
                }
            }
            return false;
        }
        protected Container getToolbarContainer()
        {
            return this.toolbarContainer;
        }
        /**
         * Determines if the "Export" button is enabled
         *
         * @param isExportEnabled
         * @return void
         */

        public void setExportEnabled(boolean isExportEnabled) {
                this.isExportEnabled = isExportEnabled;
        }
        /**
         * returns true if the export button is enabled
         *
         * @return boolean
         */

        public boolean isExportEnabled() {
                return isExportEnabled;
        }
        /**
         * Determines if the "Refresh Button" is enabled
         *
         * @param isRefreshEnabled
         * @return void
         */

        public void setRefreshEnabled(boolean isRefreshEnabled) {
                this.isRefreshEnabled = isRefreshEnabled;
        }
        /**
         * returns true if the refresh button is enabled
         *
         * @param
         * @return boolean, isRefreshEnabled
         *
         */

        public boolean isRefreshEnabled() {
                return isRefreshEnabled;
        }
        public boolean isExportToMultiPages() {
            // Delegates to the current report, so a report must be set.
            return report.isExportToMultiPages();
        }
        public void setExportToMultiPages(boolean exportToMultiPages) {
            report.setExportToMultiPages(exportToMultiPages);
        }
        public void setExportToSingleWPagination(boolean isEnabled)
        {
            report.setExportToSingleWPagination (isEnabled);
        }
	private void removeCanvasListener() {
		// Stops the mouse thread's timer and the thread, ignoring any error, and drops the
		// reference so later calls skip this block.
		if (mouseThread != null) {
			try {
				removeMouseMotionListener(mouseThread);
				if (mouseThread.timer != null) mouseThread.timer.stop();
				mouseThread.stop();
			} catch (Exception e) {}

			mouseThread = null;
		}

		removeMouseListener(this);
		removeMouseMotionListener(this);

		if (isKeyReady)
			removeKeyListener(this);
	}

	protected void finalize() throws Throwable {
		// Runs listener and thread cleanup when the canvas is garbage collected.
		removeCanvasListener();
	}

        /**
         * Returns the report object associated with the viewer
         *
         * @param
         * @return Report
         * @see #setReport
         */

        public Report getReport() {
            return report;
        }
        public Component getReportComponent()
        {
            return this.toolbarContainer;
        }
        /**
         * Sets the report object to the viewer
         *
         * @param report
         * @return void
         * @see #getReport
         */

	public void setReport(Report report) throws Exception {
            // Before switching, copies the outgoing current node's non-null chart, image,
            // sub-report and drill-down paths onto the incoming report. It then resets to page 1
            // and section 1 (also on the old ReportUI, which is still set at that point) and
            // clears the cached image and ReportUI so the next paint builds both again.
            if ((this.report != null) && (this.report.currentNode != null)) {
                if (this.report.currentNode.getChartPath() != null) {
                    report.setChartPath(this.report.currentNode.getChartPath());
                }
                if (this.report.currentNode.getImagePath() != null) {
                    report.setImagePath(this.report.currentNode.getImagePath());
                }
                if (this.report.currentNode.getSubReportPath() != null) {
                    report.setSubReportPath(this.report.currentNode.getSubReportPath());
                }
                if (this.report.currentNode.getDrillDownPath() != null) {
                    report.setDrillDownPath(this.report.currentNode.getDrillDownPath());
                }
            }
            this.report = report;
            resetPages();
            resetOffScreenImage();
            reportUI = null;
	}

        @Override
	public void setSize( Dimension d ) {
		setSize(d.width, d.height);
	}

        /**
         * With a scroll pane, the size never shrinks below the scroll pane's view. For example, a
         * view of 800x600 and a request of 712x892 gives 800x892.
         */
        @Override
	public void setSize(int w, int h) {
            if (!showScrollPane) {
                super.setSize(w, h);
            } else {
                if (scrollPane != null) {
                    Dimension d = scrollPane.getViewSize();
                    prefWidth = Math.max(d.width, w);
                    prefHeight = Math.max(d.height, h);
                } else {
                    prefWidth = w;
                    prefHeight = h;
                }
                super.setSize(prefWidth, prefHeight);
            }
	}

        /**
         * Returns the larger of the page size in pixels and prefWidth/prefHeight, so the scroll
         * pane can always reach the whole page.
         */
        @Override
	public Dimension getPreferredSize() {
            if (!showScrollPane) {
                return super.getPreferredSize();
            }
            if (report == null) {
                return new Dimension( prefWidth, prefHeight );
            }
            return new Dimension(
                    Math.max(QbUtil.toPixel(report.getPageWidth()), prefWidth),
                    Math.max(QbUtil.toPixel(report.getPageHeight()), prefHeight));
	}

        /**
         * Without a scroll pane this returns the superclass's preferred size, not its minimum.
         */
        @Override
        public Dimension getMinimumSize() {
            if (!showScrollPane) {
                return super.getPreferredSize();
            }
            return new Dimension(prefWidth, prefHeight);
        }
        /**
         * Refreshes the report on the viewer
         *
         * @param newReport
         * @return void
         */
	public void setRepaint(IReport newReport) {
		try {
			// setReport already clears the cached image. The repaint then makes the new report
			// visible.
			setReport(newReport.getReportInfo());
			resetOffScreenImage();
			repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
        /**
         * The key listener is registered on the first paint with a report. Drawing is delegated to
         * update so paint and update share one path.
         */
        @Override
	public void paint(Graphics g) {
		if (report == null) {
			super.paint(g);
			return;
		}

		if (!isKeyReady) {
			addKeyListener(this);
			isKeyReady = true;
		}

		update(g);
	}

        @Override
	public void update(Graphics g) {
                if (showScrollPane) {
                    // Lays out the scroll pane and draws through its clipped Graphics so only the
                    // visible view is painted.
                    scrollPane.doLayout();
                    g = scrollPane.getClippedGraphics(g);
                }

                // Designer frame. The outline starts at 49 and a black shadow at 53, both sized to
                // the zoomed page. For example, a 612-pixel width at zoom 1.5 gives 1 + floor(918)
                // = 919. The Graphics is then shifted 50 pixels and scaled, so the unscaled page
                // image lands zoomed inside the frame.
                if (designer) {
			if (xRuler != null) xRuler.setZoomFactor(zoomFactor);
			if (yRuler != null) yRuler.setZoomFactor(zoomFactor);

			Dimension d = this.getSize();
			g.setColor(Color.gray);
			g.fillRect(0, 0, (int) d.getWidth(), (int) d.getHeight());
			g.setColor(Color.black);
			g.drawRect(49, 49, 
				1 + (int) Math.floor(QbUtil.toPixel(report.getPageWidth()) * zoomFactor), 
				1 + (int) Math.floor(QbUtil.toPixel(report.getPageHeight()) * zoomFactor));
			g.fillRect(53, 53, 
				1 + (int) Math.floor(QbUtil.toPixel(report.getPageWidth()) * zoomFactor),
				1 + (int) Math.floor(QbUtil.toPixel(report.getPageHeight()) * zoomFactor));
			g.translate(50, 50);

			if (g instanceof Graphics2D) {
	  			Graphics2D g2d = (Graphics2D) g;
	  			g2d.scale(zoomFactor, zoomFactor);	
			}
		} 
		else
		{
			Dimension d = this.getSize();
			g.setColor(canvasBackgroundColor);
			g.fillRect(0, 0, (int) d.getWidth(), (int) d.getHeight());
		}

		try {
                    currentCursor = getCursor();
                    // The first paint after setReport builds the ReportUI from this Graphics,
                    // turns on image maps needed for hints and links, and tells reportMain to go
                    // to the first page.
                    if (reportUI == null) {
                        reportUI = new ReportUI(report, g);
                        reportUI.setImageMapEnabled(true);
                        if (reportMain != null) {
                            reportMain.goToFirstPage();
                        }
                    }

                    // Re-renders only when the cache was cleared or the requested page or section
                    // differs from the one the ReportUI last drew. This is how setPage and
                    // setSection take effect on the next paint.
                    if ((offScreenImage == null) || (page != reportUI.getPage())
                            || (section != reportUI.getSection())) {

                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        this.flushImage();
                        offScreenImage = createImage(
                                QbUtil.toPixel(report.getPageWidth()),
                                QbUtil.toPixel(report.getPageHeight()));
                        backBuffer = offScreenImage.getGraphics();
                        // Rendering also produces the clickable image map, which is picked up
                        // right after.
                        reportUI.draw(backBuffer, page, section);
                        imageMap = reportUI.getImageMap();
                    }

                    g.drawImage(offScreenImage, 0, 0, this);
                    if (reportToolBar != null) {
                        reportToolBar.setEnabled();
                    }
                    setCursor(currentCursor);
		}
		catch (OutOfMemoryError e) {
			setCursor(currentCursor);
			System.out.println("Release Memory ...");
			System.gc();
			repaint();
		} 
		catch (Exception e) {
			setCursor(currentCursor);
			e.printStackTrace();
		} 
		finally {
			// Always ends on the default cursor, even after the cursor was restored in the try or
			// catch blocks.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Moves the pointer into page coordinates with translate. Over a Rectangle area it sets the
	 * hand cursor and draws that area's hint. isDataPointSelected becomes false when the hint is
	 * blank. With no report, it removes the listeners instead.
	 */
	void showDataBox(int x, int y) throws Exception {
		if (!showDataHint)
			return;

		if (report == null) {
			removeCanvasListener();
			return;
		}

		ImageMapNode n = getImageMapNode(translate(x), translate(y));
                
		if (n != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			isDataPointSelected =
				displayHint(
					n.getHint(),
					translate(x),
					translate(y));
		}
	}

	/**
	 * Only acts when the pointer is over no area and a hint is showing. It then copies the clean
	 * page into the overlay buffer, draws that over the hint and restores the default cursor.
	 */
	void removeDataBox(int x, int y) throws Exception {
		if (report == null) {
			removeCanvasListener();
			return;
		}

		ImageMapNode n = getImageMapNode(translate(x), translate(y));
		if (n == null && isDataPointSelected) {
			initBackImage(true);

			Graphics g = getGraphics();
                        if (showScrollPane) {
                            g = scrollPane.getClippedGraphics(g);
                        }
                        
			g.drawImage(offScreenImage2, 0, 0, this);
			g.dispose();
			isDataPointSelected = false;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

        /**
         * Returns the first Rectangle area in list order that contains the point, so earlier
         * entries win where areas overlap. Entries of other shapes are skipped.
         */
        ImageMapNode getImageMapNode(int x, int y) {
		if (imageMap == null)
			return null;

		for (int i = 0; i < imageMap.size(); i++) {
			ImageMapNode n = (ImageMapNode) imageMap.elementAt(i);
                        if ((n.getObject() instanceof Rectangle)
                                    && ((Rectangle) n.getObject()).contains(x, y)) {
                                return n;
                        }
		}

		return null;
	}

	private boolean displayHint(String text, int x, int y) {
		// Uses the default hint colours and font, shifted by hintX and hintY from the pointer.
		return displayHint(
			text,
			dataBgColor,
			dataFontColor,
			dataFont,
			x + hintX,
			y + hintY);
	}

	private boolean displayHint(
		String text,
		Color bgColor,
		Color fontColor,
		Font font,
		int x,
		int y) {

		// Null or blank text draws nothing and returns false. Otherwise initBackImage(true) first
		// copies the clean page into the overlay, which erases any earlier hint.
		if (text != null && !text.trim().equals("")) {
			initBackImage(true);

			FontMetrics fm = backBuffer2.getFontMetrics(font);

			// The box is as wide as the text plus one letter-A width of padding on each side, and
			// 4 pixels taller than the font's full ascent plus descent.
			int xOffset = fm.stringWidth("A");
			int width = fm.stringWidth(text) + (2 * xOffset);
			int height = fm.getMaxAscent() + fm.getMaxDescent();
			int yOffset = height + 4;

			// Keeps the box inside the page's right and bottom edges. For example, a 612-pixel
			// page, x of 600 and a box width of 80 moves x to 532.
			if (x + width > QbUtil.toPixel(report.getPageWidth()))
				 x = QbUtil.toPixel(report.getPageWidth()) - width;

			if (y + yOffset > QbUtil.toPixel(report.getPageHeight()))
				y = QbUtil.toPixel(report.getPageHeight()) - yOffset;

			backBuffer2.setColor(bgColor);
			backBuffer2.fill3DRect(x - 2, y, width, yOffset, true);
			backBuffer2.setColor(fontColor);
			backBuffer2.setFont(font);
			backBuffer2.drawString(text, x + xOffset, y + height);

			// Draws straight to the screen outside paint, using the scroll pane's clipping when
			// present. The next full paint brings back the plain page.
			Graphics g = getGraphics();
                        if (showScrollPane) {
                            g = scrollPane.getClippedGraphics(g);
                        }
                        
			g.drawImage(offScreenImage2, 0, 0, this);
			g.dispose();

			return true;
		} 
		else
			return false;
	}

	boolean gotoHyperLink(String target, String link) {

		// Empty links and links that are only a scheme prefix are rejected. Otherwise the result
		// is true even when the link goes to the browser or fails to load, and history grows only
		// when a report was actually replaced.
		if ( (link == null) ||
                     link.trim().equals("") ||
                     link.trim().equals("http://") ||
                     link.trim().equals("https://")) {
			return false;
		}

		Object oldReport = do_openReport(link, target, null, -1);

		if (oldReport != null)
			linkHistory.addElement(oldReport);

		return true;
	}

	boolean gotoDrillDownLink(byte[] reportToDrill, String link, Object[] paraValues, int drillDownNodeIndex )
    {
        // Embedded report bytes are loaded directly with the parameter values wrapped in a
        // one-element Vector, and the current Report object is pushed as a back entry. Without
        // bytes, the link is opened by do_openReport using the child node at drillDownNodeIndex. A
        // load failure in the first case returns false.
        if ( (link == null) ||
                (link.trim().equals("")) ||
                (link.trim().equals("http://")) ||
                (link.trim().equals("https://"))) {
            return false;
        }
        if ((reportToDrill != null)) {
            try {
                Vector values = new Vector();
                values.addElement(paraValues);
                LoadReport lr = new LoadReport();
                Report r = lr.loadReport(new DataInputStream(new ByteArrayInputStream(reportToDrill)), values);
                linkHistory.addElement(this.report);
                setReport(r);
                repaint();
            } catch (Exception e) {
                return false;
            }
        }
        else
        {
                Object oldReport = do_openReport(link, "",paraValues, drillDownNodeIndex);
                if (oldReport != null) {
                    linkHistory.addElement(oldReport);
                }
        }
        return true;
    }

	boolean goBackHyperLink() {
		// Pops the newest entry. A Report entry is restored with setReport, and a name is reloaded
		// through do_openReport, whose return value is dropped so going back pushes nothing. The
		// result is true once an entry is popped, even if reopening fails.
		int last = linkHistory.size();
		if (last <= 0)
			return false;

		Object oldReport = linkHistory.lastElement();
		linkHistory.removeElementAt(last - 1);

		if (oldReport instanceof Report)
			do_openReport((Report) oldReport);
		else
			do_openReport((String) oldReport, "EspressChart", null, -1);

		return true;
	}

	int countLinkHistory() {
		return linkHistory.size();
	}

	/**
	 * Returns false instead of throwing when setReport fails. It does not repaint by itself.
	 */
	boolean do_openReport(Report r) {
		try {
			setReport(r);
		} catch (Exception e) {
                    return false;
		}

		return true;
	}

	Object do_openReport(String link, String target, Object params[], int drillDownNodeIndex)
        {
            Object result = null;
            // The .rpt and .xml suffixes are matched case-insensitively and loaded as report
            // files, using the current report's preview security level.
            if ((link.toLowerCase().endsWith(".rpt")) || (link.toLowerCase().endsWith(".xml"))) {
                try {
                    currentCursor = getCursor();
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    Report r = null ;
                    // Without parameters, the new report's current node comes from the loader's
                    // drill-down node, if any. With parameters, the values are wrapped in a
                    // one-element Vector and the current node becomes the child at
                    // drillDownNodeIndex of the current report's node.
                    if (params == null) {
                        LoadReport loader = new LoadReport();
                        if (this.report != null) {
                            loader.setSecurityLevel(this.report.getPreviewSecurityLevel());
                        }
                        r = loader.loadReportFromFile(link);

                        if (loader.getDrillDownNode() != null) {
                            r.currentNode = loader.getDrillDownNode();
                        }
                    } else {
                        Vector paramsValues = new Vector();
                        paramsValues.addElement(params);
                        LoadReport loader = new LoadReport();
                        if (this.report != null) {
                            loader.setSecurityLevel(this.report.getPreviewSecurityLevel());
                        }
                        r = loader.loadReportFromFile(link, paramsValues);
                        r.currentNode = this.report.currentNode.getChildAt(drillDownNodeIndex);
                    }
                    
                    setCursor(currentCursor);
                    // The back entry is the outgoing report's name when it is non-empty, and the
                    // Report object otherwise.
                    String name = this.report.getName();
                    Object oldReport = null;
                    if ((name != null) && !name.equals("")){
                        oldReport = name;
                    }else
                    {
                        oldReport = this.report;
                    }
                    setReport(r);
                    this.repaint();

                    return oldReport;
		}
		catch (Exception e) {
			setCursor(currentCursor);
                        System.out.println(e.toString());
			// A failed .rpt load returns null. A failed .xml load falls through to the browser
			// branch below.
			if (link.toLowerCase().endsWith(".rpt"))
				return null;
		}
		finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		}

		// Non-report links open in the applet's browser context. Links starting with http: or
		// https: are used as they are, and others are resolved against the applet's document base.
		// These cases return null, so they add nothing to the back stack.
		if (!link.toLowerCase().endsWith(".rpt")) {
			try {
				Applet applet = ServerMessage.getApplet();
                                if (applet == null)
                                {
                                    System.out.println("Cannot open link: " + link);
                                    return null;
                                }
                                if (link.startsWith("http:") || link.startsWith("https:")) {
                                    applet.getAppletContext().showDocument(new URL(link), target);
                                } else {
                                    applet.getAppletContext().showDocument(
                                            new URL(applet.getDocumentBase(), link),
                                            target);
                                }
                                
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		return null;
	}

        void initBackImage(boolean paint) {
            // Does nothing until a ReportUI exists. The overlay is rebuilt when missing or when
            // the page or section changed, with 100 extra pixels each way when a scroll pane is
            // shown.
            if (reportUI == null)
                return;
            try {
                if ((offScreenImage2 == null) || (page != reportUI.getPage())
                        || (section != reportUI.getSection())) {
                    this.flushImage2();
                    int pw = QbUtil.toPixel(report.getPageWidth());
                    int ph = QbUtil.toPixel(report.getPageHeight());
                    if (showScrollPane) {
                        pw += 100;
                        ph += 100;
                    }
                    offScreenImage2 = createImage(pw, ph);

                    backBuffer2 = offScreenImage2.getGraphics();
                    // Draws the same designer frame as update. The translate and scale stay on
                    // backBuffer2 for as long as it is reused, so later copies land in the same
                    // spot.
                    if (designer) {
                        Dimension d = this.getSize();
                        backBuffer2.setColor(Color.gray);
                        backBuffer2.fillRect(0, 0, (int) d.getWidth(), (int) d.getHeight());
                        backBuffer2.setColor(Color.black);
                        backBuffer2.drawRect(49, 49, 
                            1 + (int) Math.floor(QbUtil.toPixel(report.getPageWidth()) * zoomFactor), 
                            1 + (int) Math.floor(QbUtil.toPixel(report.getPageHeight()) * zoomFactor));
                        backBuffer2.fillRect(53, 53, 
                            1 + (int) Math.floor(QbUtil.toPixel(report.getPageWidth()) * zoomFactor),
                            1 + (int) Math.floor(QbUtil.toPixel(report.getPageHeight()) * zoomFactor));
                        backBuffer2.translate(50, 50);
                        if (backBuffer2 instanceof Graphics2D) {
                            Graphics2D g2d = (Graphics2D) backBuffer2;
                            g2d.scale(zoomFactor, zoomFactor);
                        }

                    } else {
                        Dimension d = this.getSize();
                        backBuffer2.setColor(canvasBackgroundColor);
                        backBuffer2.fillRect(0, 0, (int) d.getWidth(), (int) d.getHeight());
                    }
                }
                // With paint true and a cached page, the rendered page is copied in. Otherwise the
                // report is rendered straight into the overlay and the image map is refreshed.
                if (paint && (offScreenImage != null)) {
                    backBuffer2.drawImage(offScreenImage, 0, 0, this);
                } else {
                    reportUI.draw(backBuffer2, page, section);
                    imageMap = reportUI.getImageMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
	}

	void flushImage() {
                // Releases the image's resources and clears the reference so the next paint
                // re-creates it.
                if (offScreenImage != null) {
			offScreenImage.flush();
			offScreenImage = null;
		}
	}

	void flushImage2() {
                if (offScreenImage2 != null) {
			offScreenImage2.flush();
			offScreenImage2 = null;
		}
	}

        void resetOffScreenImage()
        {
            // Clears the reference without flushing, which forces a re-render on the next paint.
            offScreenImage = null;
        }
	/* For Threads */
        @Override
	public void run() {}

	/* For MouseListener */
        @Override
	public void mouseClicked(MouseEvent e) {
            // An external listener takes over every click.
            if (mouseListener != null) {
                mouseListener.mouseClicked(e);
                return;
            }

            // Only a double-click on a preview-editable report, with an editor set and an empty
            // back stack, starts editing. For example, a click at (200,180) with 36-pixel left and
            // top margins is searched at page position (114,94). The row id, tree structure and
            // found flag are passed to the editor.
            if ( e.getClickCount() == 2 && editor != null && report.isPreviewEditable() && linkHistory.size() == 0) {
                try {
                    ReportUI r = new ReportUI(report, backBuffer);
                    int rowId = r.drawToFindRow(new ReportGraphics(r, backBuffer),
                            e.getX() - PAGELAYOUT_OFFSET - QbUtil.toPixel(report.getLeftMargin()),
                            e.getY() - PAGELAYOUT_OFFSET - QbUtil.toPixel(report.getTopMargin()), page, section);
                    Vector treeStructure =   r.getTreeStructure();
                    editor.edit(rowId, treeStructure, r.isRowFound());
                } catch(Exception ex) {
                     System.out.println(ex);
                }
            } else if (!isPopupTrigger) {
                // Once a popup trigger has been seen, later events cannot clear it until the next
                // press resets it.
                isPopupTrigger = e.isPopupTrigger();
            }
	}

        @Override
	public void mouseEntered(MouseEvent e) {
            if (mouseListener != null) {
                mouseListener.mouseEntered(e);
            }
	}
        @Override
	public void mouseExited(MouseEvent e) {
            if (mouseListener != null) {
                mouseListener.mouseExited(e);
            }
	}
        /**
         * An external listener takes over every press.
         */
        @Override
	public void mousePressed(MouseEvent e) {
            if (mouseListener != null) {
                mouseListener.mousePressed(e);
                return;
            }

		try {
			// Records the press point and clears the popup flags, starting a new press-release
			// cycle.
			lastx = e.getX(); lasty = e.getY();
			isPopupTrigger = false;
			isPopupMenuOp = false;
                        
			// Clears the button-1 bit so that a plain left press has mask 0, which equals
			// forwLinkMask.
			int  mask = (e.getModifiers() & ~InputEvent.BUTTON1_MASK);
			if (mask == backLinkMask) {
				if (e.getClickCount() == backLinkClickCount) {
					// If there is nothing to go back to, the press goes on to link and popup
					// handling.
					if (goBackHyperLink())
						return;
				}
			}

			ImageMapNode n = getImageMapNode(translate(lastx), translate(lasty));
			if (n != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        // A single press with no other modifier on an area follows its drill-down
                        // link or hyperlink. If the link is rejected or fails, handling goes on to
                        // the popup check.
                        if (mask == forwLinkMask) {
                            if (e.getClickCount() == forwLinkClickCount) {
                                if (n.isDrillDownLink()) {
                                    if (gotoDrillDownLink(n.getByteArray(),
                                            n.getLink(),
                                            n.getParameters(), n.getDrillDownNodeIndex())) {
                                        return;
                                    }
                                } else if (gotoHyperLink(
                                        n.getTarget(),
                                        n.getLink())) {
                                    return;
                                }
                            }
                        }
                        
                    }

                    // A single press matching the right-click mask is marked as a popup operation.
                    // The menu itself opens in mouseReleased.
                    if (mask == IOUtil.getRightMouseClickMask()) {
                        if (e.getClickCount() == 1) {
                            isPopupMenuOp = true;
                            if (!isPopupTrigger)
                                isPopupTrigger = e.isPopupTrigger();
                            return;
                        }
                    }
                }
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
        @Override
	public void mouseReleased(MouseEvent e) {
            // With menuVisible false, releases are neither handled nor forwarded to an external
            // listener.
            if ( !menuVisible )return;
            
            if (mouseListener != null) {
                mouseListener.mouseReleased(e);
                return;
            }

            int x = e.getX();
            int y = e.getY();
            if (!isPopupTrigger) {
                isPopupTrigger = e.isPopupTrigger();
            }
            if (isPopupMenuOp) {
                // Opens the menu only if the release is at the exact press pixel and a popup
                // trigger was seen on press, click or release. A new menu replaces the previous
                // one, and it is shown only when it has items.
                if (x == lastx && y == lasty && isPopupTrigger) {
                    try {
                        PopupMenuForReport a = new PopupMenuForReport(this,
                                reportMain, this.report);
                        if (a.getItemCount() > 0) {
                            if (popupMenu != null) {
                                remove(popupMenu);
                            }
                            popupMenu = a;
                            add(a);
                            a.show(this, x, y);
                        }
                    } catch (Exception ex) {
                        System.out.println("REPORT CANVAS: cannot display popup menu!");
                    }
                }
            }
        }
/* For MouseMotionListener */
        @Override
	public void mouseDragged(MouseEvent e) {
            // Motion events are only forwarded. Hover hints come from mouseThread, which is
            // registered on its own.
            if (mouseMotionListener != null) {
                mouseMotionListener.mouseDragged(e);
            }
	}
        @Override
	public void mouseMoved(MouseEvent e) {
            if (mouseMotionListener != null) {
                mouseMotionListener.mouseMoved(e);
            }
	}
        
/* For KeyListener */
        @Override
	public void keyTyped ( KeyEvent e ) {}
        @Override
	public void keyReleased( KeyEvent e ) {}
        @Override
	public void keyPressed( KeyEvent e ) {
		// Ctrl+R reloads the report when refresh is enabled.
		int key = e.getKeyCode();
		if ( e.isControlDown() &&  key == KeyEvent.VK_R &&
		     isRefreshEnabled ) {
			do_Reload();
		}
	}

        /**
         * Returns the current page of the report being previewed.
         *
         * @return int
         * @see #setPage
         */

        public int getPage() {
            // Returns the requested page, which can be ahead of what is on screen until the next
            // paint.
            return page;
        }

        /**
         * Returns the current section of the report being previewed.
         *
         * @return int
         * @see #setSection
         */

        public int getSection() {
            return section;
        }

        /**
         * Sets the current page of the report to be previewed.
         *
         * @param page
         * @return void
         * @see #getPage
         */

        public void setPage(int page) {
            // Only stores the value. The next paint sees that it differs from the ReportUI's page
            // and re-renders.
            this.page = page;
        }
	/**
         * Sets the current section of the report to be previewed.
         *
         * @param section
         * @return void
         * @see #getSection
         */

	public void setSection(int section) {
            this.section = section;
	}

        /**
         * Returns the total pages in the report
         *
         * @return int
         */

        public int getTotalPages() {
            // Needs a ReportUI, which exists only after the first paint with a report.
            return reportUI.getTotalPages();
        }

        /**
         * Returns the total sections in the report
         *
         * @return int
         */

        public int getTotalSections() {
            return reportUI.getTotalSections();
        }

        /**
         * Checks whether the next page button is enabled.
         * The next page button is enabled if the page number is less
		 * than the total pages in the report.
         * @return true, if Next Page button is enabled
         * Otherwise returns false.
         */

        public boolean isNextPageEnabled() {

                // Returns false before the first paint, when no ReportUI exists yet.
                if (reportUI == null)
                        return false;

                return (page < reportUI.getTotalPages());
        }

        /**
         * Checks whether the previous page button is enabled.
         * the previous page button is enabled if the page
         * number is greater than 1.
         *
         * @return true, if Prev Page button is enabled otherwise returns false.
         */

        public boolean isPrevPageEnabled() {
                return (page > 1);
        }

        /**
         * Checks whether the next section button is enabled.
         * The next section button is enabled if the section
         * number is less than the total sections within the
         * report.
         *
         * @return true, if Next Section button is enabled otherwise returns false.
         */

        public boolean isNextSectionEnabled() {
                if (reportUI == null)
                        return false;

                return (section < reportUI.getTotalSections());
        }

        /**
         * Checks whether the previous section button is enabled.
         * The previous section button is enabled if the section
         * number is grater than 1.
         *
         * @return true, if Prev Section button is enabled otherwise returns false.
         */

        public boolean isPrevSectionEnabled() {
		return (section >1);
        }

	public void goToPreviousAvailPage() {
		if (!isPrevAvailPageEnabled())
			return;

		// Steps back by section first. From section 1 it moves to the last section of the previous
		// page. For example, page 3, section 1 with 4 sections per page goes to page 2, section 4.
		// The view changes on the next repaint.
		if (section == 1) {
			setSection(reportUI.getTotalSections());
			setPage(page - 1);
		}
		else {
			setSection(section - 1);
		}
	}

        /**
         * Goes to Next Available Page
         *
         * @return void
         */

        public void goToNextAvailPage() {
                if (!isNextAvailPageEnabled())
                        return;

                // From the last section it moves to section 1 of the next page. For example, page
                // 2, section 4 of 4 goes to page 3, section 1. Otherwise only the section
                // advances.
                if (section == reportUI.getTotalSections()) {
                        setSection(1);
                        setPage(page + 1);
                }
                else {
                        setSection(section + 1);
                }
        }

        /**
         * Checks whether the previous available page is available.
         * the previous available page is availabe if one of the
         * following two is available: 
         *  previous page or previous section
         *
         * @return true, if Prev Available Page button is enabled
         *         otherwise returns false.
         */

       public boolean isPrevAvailPageEnabled() {
                // True when either the page or the section can move back.
                return isPrevPageEnabled() || isPrevSectionEnabled();
        }

        /**
         * Checks whether the next available page is available.
         * the next available page is availbale if one of the
         * following two is available:
         *  next page or next section
         *
         * @return true, if Next Available Page button is enabled
         *         otherwise returns false.
         */

         public boolean isNextAvailPageEnabled() {
                // False before the first paint, since both checks need a ReportUI.
                return isNextPageEnabled() || isNextSectionEnabled();
        }

	/** 
 	*	Check if the "Goto" button is enabled.
 	*
 	*	@return true, if the button is enabled; otherwise false.
 	*/
	public boolean isGotoEnabled() {
		// Always true, whatever the report or position.
		return true;
	}

	public void resetPages() throws Exception {
            // Goes back to page 1, section 1, and also resets the ReportUI's own counters so both
            // agree.
            page = 1;
            section = 1;
            if (reportUI != null) {
                reportUI.resetPages();
            }
	}
        /**
         * Prints the report 
         *
         * @return void
         */

        public void print() {
            try {
                currentCursor = getCursor();

                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Prints through the Java2D path when IOUtil reports it is available, and through
                // a PrintReport bound to this canvas otherwise. Any exception is reported as a
                // cancelled print job.
                if (IOUtil.isJava2D()) {
                    PrintReport.printUsingSwing(reportUI);
                } else {
                    PrintReport pr = new PrintReport(reportUI, this);
                    pr.print();
                }
                setCursor(currentCursor);
            } catch (Exception e) {
                setCursor(currentCursor);
                System.out.println("Print Job Cancelled!");
            } finally {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }

	void export(int format) {
		// Picks the file suffix from the format. Formats not listed, including HTML, keep .html,
		// and both XML variants use .xml.
		String suffix = ".html";

		if (format == IExportConstants.PDF)
			suffix = ".pdf";
		else if (format == IExportConstants.CSV)
			suffix = ".csv";
		else if (format == IExportConstants.TXT)
			suffix = ".txt";
		else if (format == IExportConstants.EXCEL)
			suffix = ".xls";
		else if (format == IExportConstants.RTF)
			suffix = ".rtf";
		else if ( (format == IExportConstants.XML_DATA_AND_FORMAT) ||
                          (format == IExportConstants.XML_PURE_DATA))
			suffix = ".xml";

		try {
			OpenSaveDialog dlg =
				new OpenSaveDialog(
					ServerMessage.getFrame(),
					"Please specify the file name :",
					"sample" + suffix);

			dlg.pack();

			dlg.setVisible(true);

			currentCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// A dialog closed with no file selected exports nothing. The report's current node is
			// passed only when it is the root of its tree; otherwise null is passed.
			if (dlg.getSelectedFile() != null) {
				System.out.print("Export file ");

				if (report.currentNode == report.currentNode.getRoot())
					report.export(format, dlg.getSelectedFile(), report.currentNode);
				else
					report.export(format, dlg.getSelectedFile(), null);

				System.out.println(": " + dlg.getSelectedFile());
			}

			setCursor(currentCursor);
		}
		catch (Exception e) {
			setCursor(currentCursor);
			e.printStackTrace();
		}
		finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

        /** 
 	*	Reloads the report data.
 	*
 	*/
	public void do_Reload() {
		/* To avoid push button again */
		loading = true;
		// The canvas stays disabled while ReloadReport fetches fresh data. setReport then resets
		// to page 1, section 1.
		Object r = null;
		setEnabled(false);

		try {
			currentCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setReport( ReloadReport.reloadData(this.report, false) );
			setCursor(currentCursor);
		}
		catch (Exception e) {
			setCursor(currentCursor);
                        System.out.println(e.toString());

			// On failure, stops the reload thread of a Viewer applet when that is the host,
			// re-enables the canvas and returns without repainting.
			Applet applet = ServerMessage.getApplet();
			if (applet instanceof Viewer) {
				((Viewer) applet).rThread.pleaseStop();
			}

			doneReload();
			return;
		}
		finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// After a successful reload, re-enables the canvas and clears the cache so the repaint
		// shows the fresh data.
		doneReload();
		resetOffScreenImage();
		repaint();
	}
	public void doneReload() {
		// Clears the loading flag and re-enables input. do_Reload calls this on both success and
		// failure.
		loading = false;
		setEnabled(true);
	}

	void setReportMain(IReportMain main) {
		// Must be set for first-page notices and popup menus to reach the host.
		this.reportMain = main;
	}

	public void setPreviewEditor(IPreviewEditor editor) {
		// Double-click editing needs a non-null editor.
		this.editor = editor;
	}

        public void setMouseListener(MouseListener listener) {
                // Once set, this listener receives all mouse button events and replaces the
                // built-in click, press and release handling.
                this.mouseListener = listener;
        }

        public void setMouseMotionListener(MouseMotionListener listener) {
                // Once set, this listener receives all drag and move events. Hover hints still
                // come from mouseThread.
                this.mouseMotionListener = listener;
        }

	public void zoom(double factor) {
		// Factors below 0.2 are raised to 0.2, so 0.1 becomes 0.2. A real change flushes both
		// cached images so they are drawn again.
		double oldFactor = this.zoomFactor;

		if (factor < 0.2) 
			this.zoomFactor = 0.2;
		else
			this.zoomFactor = factor;

		if (this.zoomFactor != oldFactor)
		{
			flushImage();
			flushImage2();
		}

		if (xRuler != null) xRuler.setZoomFactor(zoomFactor);
		if (yRuler != null) yRuler.setZoomFactor(zoomFactor);

		// Above 1.0 the canvas is sized for twice the page, or the zoomed page when larger, plus 100. For example, a 612-pixel
		// width gives 1324. The rulers get the doubled length in both branches.
		if (zoomFactor > 1.0) {
			setSize((int) (QbUtil.toPixel(report.getPageWidth()) * Math.max(2.0, zoomFactor)) + 100, (int) (QbUtil.toPixel(report.getPageHeight()) * Math.max(2.0, zoomFactor)) + 100);
			if (xRuler != null) xRuler.setMaxLength(QbUtil.toPixel(report.getPageWidth()) * 2 + 100);
			if (yRuler != null) yRuler.setMaxLength(QbUtil.toPixel(report.getPageHeight()) * 2 + 100);
		} else {
			setSize(QbUtil.toPixel(report.getPageWidth()) + 100, QbUtil.toPixel(report.getPageHeight()) + 100);
			if (xRuler != null) xRuler.setMaxLength(QbUtil.toPixel(report.getPageWidth()) * 2 + 100);
			if (yRuler != null) yRuler.setMaxLength(QbUtil.toPixel(report.getPageHeight()) * 2 + 100);
		}
	}

	public void setFromDesigner(boolean flag, boolean isInch) {
		// The designer flag is always stored, but rulers are only added when a scroll pane exists.
		// Each ruler is created once and then updated, and a gray panel fills the upper-left
		// corner. Errors here are ignored.
		this.designer = flag;

		if (showScrollPane && this.designer) {
			try {
				if (xRuler == null) { 
					xRuler = new CRuler(false, isInch, QbUtil.toPixel(report.getPageWidth()) + 100, QbUtil.toPixel(report.getPageWidth()), QbUtil.toPixel(report.getLeftMargin()), QbUtil.toPixel(report.getRightMargin()), zoomFactor);
					scrollPane.setColumnHeaderView(xRuler);
				}
				else { 	
					xRuler.update(false, isInch, QbUtil.toPixel(report.getPageWidth()) + 100, QbUtil.toPixel(report.getPageWidth()), QbUtil.toPixel(report.getLeftMargin()), QbUtil.toPixel(report.getRightMargin()), zoomFactor); 	
				}

				if (yRuler == null) { 
					yRuler = new CRuler(true, isInch, QbUtil.toPixel(report.getPageHeight()) + 100, QbUtil.toPixel(report.getPageHeight()), QbUtil.toPixel(report.getTopMargin()), QbUtil.toPixel(report.getBottomMargin()), zoomFactor);	
					scrollPane.setRowHeaderView(yRuler);
				}
				else { 
					yRuler.update(true, isInch, QbUtil.toPixel(report.getPageHeight()) + 100, QbUtil.toPixel(report.getPageHeight()), QbUtil.toPixel(report.getTopMargin()), QbUtil.toPixel(report.getBottomMargin()), zoomFactor);
				}

				CPanel panel = new CPanel();
				panel.setBackground(Color.gray);

				scrollPane.setCorner("UPPER_LEFT_CORNER", panel);
			} catch (Exception e) {}
		}
	}

	public int translate(int i) {
		// In designer mode this undoes the 50-pixel offset and the zoom. For example, x = 250 at
		// zoom 2 gives (250 - 50) / 2 = 100. Outside designer mode the value is returned
		// unchanged.
		return designer ? (int) ((i - 50) / zoomFactor) : i;
	}

	public void setCanvasBackgroundColor(Color color) {
		// A null color falls back to white. The new color appears once the cached image is
		// redrawn.
		if (color != null) 
			canvasBackgroundColor = color;
		else 
			canvasBackgroundColor = Color.white;	
 	}

        public void setPageMenuItemVisible(String[] menus, boolean flag)
        {
            // Hiding appends each name, so a name hidden twice is listed twice. Showing removes
            // one occurrence per name, and does nothing before anything has been hidden.
            if (menus == null)return;
            if (!flag)
            {
                if (this.invisiblePageMenuItem == null)
                    this.invisiblePageMenuItem = new Vector();
                for (int i=0; i<menus.length; i++)
                {
                    this.invisiblePageMenuItem.addElement(menus[i]);
                }
            }
            else
            {
                if (this.invisiblePageMenuItem == null)return;
                for (int i=0; i<menus.length; i++)
                {
                    this.invisiblePageMenuItem.remove(menus[i]);
                }
            }
        }
        public void setOutputMenuItemVisible(String[] menus, boolean flag)
        {
            // Works like setPageMenuItemVisible, on the output menu's list.
            if (menus == null)return;
            if (!flag)
            {
                if (this.invisibleOutputMenuItem == null)
                    this.invisibleOutputMenuItem = new Vector();
                for (int i=0; i<menus.length; i++)
                {
                    this.invisibleOutputMenuItem.addElement(menus[i]);
                }
            }
            else
            {
                if (this.invisibleOutputMenuItem == null)return;
                for (int i=0; i<menus.length; i++)
                {
                    this.invisibleOutputMenuItem.remove(menus[i]);
                }
            }
        }

        public void setSectionMenuItemVisible(String[] menus, boolean flag)
        {
            // Works like setPageMenuItemVisible, on the section menu's list.
            if ( menus == null)return;
            if (!flag) {
                if ( invisibleSectionMenuItem == null) {
                    invisibleSectionMenuItem = new Vector();
                }
                for (int i=0; i<menus.length; i++) {
                    invisibleSectionMenuItem.addElement(menus[i]);
                }
            }
            else
            {
                if (invisibleSectionMenuItem == null)return;
                for (int i=0; i<menus.length; i++) {
                    invisibleSectionMenuItem.remove(menus[i]);
                }
            }
        }
        public void setDrillDownParameterValues() throws Exception
        {
            // Opens a drill-down value dialog bound to this canvas.
            DrillDownValueSelectionDialog dvsd = new DrillDownValueSelectionDialog(this);
            dvsd.setVisible(true);
        }
}
