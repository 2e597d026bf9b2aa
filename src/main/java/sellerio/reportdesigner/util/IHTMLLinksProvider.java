package sellerio.reportdesigner.util;

/**
 * Implement this interface to genarate links in the HTML report. 
 * 
 */
public interface IHTMLLinksProvider{	
	/**
	 * Implement this method to generate static HTML links in the report.
	 * The HTMLBlock object returned contains the pre-string and post-string. This pre-string and post-string
	 * would surround the HTML cell value in the report.<br>
	 * The values isHeader, target, row and column should not be changed in the HTMLBlock object returned from
	 * the method.
	 * @param row Row Index of the cell
	 * @param column Column Index of the cell.
	 * @param HTMLValue HTML Value corresponding to the cell value in the report.
	 * @param isHeader Whether this is a header object or a data object.
	 */
	public HTMLBlock getLinksForHTML(int row,int column,String HTMLValue, boolean isHeader);
	/**
	 * Implement this method to generate dynamic HTML links in the report.
	 * The HTMLBlock object returned contains the pre-string and post-string. This pre-string and post-string
	 * would surround the HTML cell value in the report.<br>
	 * The values isHeader, target, row and column should not be changed in the HTMLBlock object returned from
	 * the method.
	 * @param row Row Index of the cell
	 * @param column Column Index of the cell.
	 * @param HTMLValue HTML Value corresponding to the cell value in the report.
	 * @param isHeader Whether this is a header object or a data object.
	 */
	public HTMLBlock getLinksForDHTML(int row,int column,String HTMLValue, boolean isHeader);
}
