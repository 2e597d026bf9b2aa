/*
 * Ordered list of column-name and ascending-flag pairs, which write serializes as a count followed
 * by each name and flag.
 */
package sellerio.reportdesigner.PageViewer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

public class SortKeys {
	Vector list;

	boolean isColumnar = false;

	public SortKeys(boolean isColumnar) {
		list = new Vector();
		this.isColumnar = isColumnar;
	}

	void addKey(String cName, boolean isAsc) {
		Pair pair = new Pair(cName, isAsc);

		// In columnar mode only the latest key is kept, so each new key replaces the earlier one.
		if (isColumnar && list.size() > 0)
			list.removeAllElements();
		list.addElement(pair);
	}

	boolean isEmpty() {
		return list.size() == 0;
	}

	void reset() {
		// A fresh empty list replaces the old one.
		list = new Vector();
	}

	void write(DataOutputStream dos) throws IOException {
		dos.writeInt(list.size());
		for (int i = 0; i < list.size(); i++) {
			Pair pair = (Pair) list.elementAt(i);
			IOUtil.writeString(dos, pair.columnName);
			dos.writeBoolean(pair.isAsc);
		}
	}

	class Pair {
		String columnName;

		boolean isAsc;

		public Pair(String cName, boolean isAsc) {
			this.columnName = cName;
			this.isAsc = isAsc;
		}

	}
}
