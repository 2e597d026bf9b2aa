/*
 * Wraps an older sellerio.util.IResultSet in the reportdesigner IResultSet by forwarding each of
 * the four calls; the wrapper holds only the captured reference.
 */
package sellerio.common.util.internal;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

/**
 * Adapts result sets of the older public API.
 */
public class CastUtil {
	public static IResultSet cast(final sellerio.util.IResultSet rs) {
		return new IResultSet() {
			public boolean next() throws Exception {
				return rs.next();
			}

			public void close() throws Exception {
				rs.close();
			}

			public IRSMetaData getMetaData() throws Exception {
				return rs.getMetaData();
			}

			public Object getObject(int index) throws Exception {
				return rs.getObject(index);
			}
		};
	}
}
