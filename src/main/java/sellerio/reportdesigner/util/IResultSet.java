/*
 * A row source that advances with next, exposes column metadata and must be closed.
 */
package sellerio.reportdesigner.util;

public interface IResultSet extends IRow{
	public boolean next() throws Exception;
	public void close() throws Exception;	
	public IRSMetaData getMetaData() throws Exception;
}
