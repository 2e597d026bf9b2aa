package sellerio.util;

import sellerio.reportdesigner.util.IRSMetaData;

/**
 * A result set of the older public API, read by user data source classes written against it.
 * CastUtil adapts it to sellerio.reportdesigner.util.IResultSet.
 */
public interface IResultSet {
	public boolean next() throws Exception;
	public void close() throws Exception;
	public IRSMetaData getMetaData() throws Exception;
	public Object getObject(int index) throws Exception;
}
