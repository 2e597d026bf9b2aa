package sellerio.reportdesigner.util;

/**
 * Container for database parameters.
 * 
 * @see sellerio.reportdesigner.util.IInputData
 * @see sellerio.common.util.IQueryFileInfo 
 * @see sellerio.common.util.IDatabaseInfo 
 * @see sellerio.common.util.IQueryInParam 
 */
public interface IQueryFileInfo extends sellerio.common.util.IQueryFileInfo,IDatabaseInfo {	
	/**
	 * Returns the In Parameters of the query.
	 * @return sellerio.reportdesigner.util.IQueryInParam[] the input parameters for the query.
	 */
	public IQueryInParam[] getInParam();	
}
