package sellerio.util;

import sellerio.common.util.IQueryInParam;

/**
 * Query file information of the older public API.
 */
public interface IQueryFileInfo extends sellerio.common.util.IQueryFileInfo {
	/**
	 * Returns the In Parameters of the query.
	 */
	public IQueryInParam[] getInParam();
}
