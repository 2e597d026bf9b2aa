/*
 * Keeps notation names in insertion order in a Vector and stores them as an int count followed by
 * each name; read rebuilds a new list by taking the count, then that many names.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

/**
 * The notation names an attribute of type NOTATION may take. Equality is order sensitive.
 */
public class DTDNotationList implements DTDOutput {
	protected Vector items;

	public DTDNotationList() {
		items = new Vector();
	}

	public void add(String item) {
		items.addElement(item);
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDNotationList))
			return false;
		// Vector.equals compares pairwise with equals, so a list holding a name twice differs from
		// one holding it once.
		return items.equals(((DTDNotationList) o).items);
	}

	/**
	 * The count, then each name.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(items.size());
		for (int idx = 0; idx < items.size(); idx++)
			IOUtil.writeStr(dos, (String) items.elementAt(idx));
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDNotationList list = new DTDNotationList();
		// The count comes first in the stream, so names must follow in exactly the order write put
		// them.
		int size = dis.readInt();
		for (int idx = 0; idx < size; idx++)
			list.add(IOUtil.readStr(dis));
		return list;
	}

}
