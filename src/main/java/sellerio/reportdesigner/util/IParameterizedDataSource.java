package sellerio.reportdesigner.util;

/**
 * This interface must be implemented by user for providing parameterized data sources.
 * 
 * @see sellerio.reportdesigner.util.IQueryInParam
 * @see sellerio.reportdesigner.util.IResultSet
 */
public interface IParameterizedDataSource {	
	/**
	 * This method of the interface must be implemented by the user to provide the parameters
	 * for the report.
	 *
	 * @return IQueryInParam [] In parameters of the query if the user has exposed them for user inserts.
	 */
	public IQueryInParam[] getParameters();	
	/**
	 * This method of the interface must be implemented by the user which will be responsible
	 * for creating and returning the IResultSet object on the parameters provided. The IResultSet 
	 * object must be ready to traverse and its close method should be implemented. 
	 * User needs to ensure that none of the In Parameter is null before using the parameter
	 * and executing the query.
	 *
	 * @param inputParams the In parameters of the query if the user has exposed them for user inserts
	 * @return IResultSet returns the result set corresponding to the query. Never return NULL.
	 */
	public IResultSet getResultSet(IQueryInParam[] inputParams);
}
