package sellerio.reportdesigner.util;

import java.util.Vector;

/**
 * Not meant to be used by user.
 */

public interface IPreviewEditor {	
	/**
	 * The two-argument overload leaves out the isViewer flag.
	 */
	public void edit(int row,Vector model,boolean isViewer);
	public void edit(int row,Vector model);	
}
