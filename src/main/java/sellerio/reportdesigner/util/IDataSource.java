/*
 * Hands report data to callers as an IResultSet through its one method.
 */
package sellerio.reportdesigner.util;

public interface IDataSource {
	public IResultSet getResultSet();
}
