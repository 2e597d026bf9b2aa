/*
 * Row of four paging buttons driving a ReportCanvas. Each click changes the canvas page, and for
 * First and Last also its section, then repaints the canvas and recomputes which buttons are
 * enabled from the canvas state.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ReportToolBar extends CPanel implements ActionListener {
	private CButton firstPageBut, lastPageBut, prevPageBut, nextPageBut;

	private ReportCanvas reportCanvas;

	public ReportToolBar(ReportCanvas reportCanvas) {
		this.reportCanvas = reportCanvas;

		setLayout(new GridLayout(1, 4, 0, 0));

		firstPageBut = new CButton("<< First");
		firstPageBut.addActionListener(this);

		prevPageBut = new CButton("< Previous");
		prevPageBut.addActionListener(this);

		nextPageBut = new CButton("Next >");
		nextPageBut.addActionListener(this);

		lastPageBut = new CButton("Last >>");
		lastPageBut.addActionListener(this);

		add(firstPageBut);
		add(prevPageBut);
		add(nextPageBut);
		add(lastPageBut);

		// Initial enabled state comes from the canvas as it is at construction.
		setEnabled();
	}

	public void setEnabled() {
		// Last needs both the total page count and the first file to be ready; First is always
		// enabled.
		lastPageBut.setEnabled(reportCanvas.isTotalPagesReady()
				&& reportCanvas.isFirstFileAvail());
		nextPageBut.setEnabled(reportCanvas.isNextAvailPageEnabled());
		prevPageBut.setEnabled(reportCanvas.isPrevAvailPageEnabled());
		firstPageBut.setEnabled(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == firstPageBut) {
			reportCanvas.setPage(1);
			reportCanvas.setSection(1);
		} else if (e.getSource() == lastPageBut) {
			// Jumps to the last available page and its last section.
			reportCanvas.setPage(reportCanvas.getAllAvailPages());
			reportCanvas.setSection(reportCanvas.getTotalSections());
		} else if (e.getSource() == prevPageBut) {
			reportCanvas.goToPreviousAvailPage();
		} else if (e.getSource() == nextPageBut) {
			reportCanvas.goToNextAvailPage();
		}

		// Runs for any source, so the canvas repaints and the button states refresh after every
		// click.
		reportCanvas.repaint();
		setEnabled();
	}
}
