/*
 * Page navigation commands for a report view, plus refresh and update operations on report and
 * preview.
 */
package sellerio.reportdesigner.util;

public interface IReportMain{	
	public void goToNextPage();
	public void goToPreviousPage();
	public void goToFirstPage();
	public void goToLastPage();
	public void goTo();
	
	public void do_Refresh();
	public void updateReport();
	public void updatePreviewPanel();
}
