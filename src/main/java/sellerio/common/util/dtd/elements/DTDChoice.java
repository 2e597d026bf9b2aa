/*
 * A container that writes the item count, each item through DTDUtil.writeItem, then the cardinal;
 * read consumes that same order and returns a new DTDChoice.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.DTDUtil;

public class DTDChoice extends DTDContainer {

	public DTDChoice() {

	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDChoice))
			return false;
		// Past the type check, DTDContainer.equals compares the inherited state and the items in
		// order.
		return super.equals(o);
	}

	public void write(DataOutputStream dos) throws IOException {
		DTDItem[] items = getItem();
		int size = items.length;
		dos.writeInt(size);
		for (int idx = 0; idx < size; idx++) {
			DTDUtil.writeItem(dos, items[idx]);

		}
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDChoice fields = new DTDChoice();
		int size = dis.readInt();
		DTDItem[] items = new DTDItem[size];
		for (int idx = 0; idx < size; idx++) {
			items[idx] = DTDUtil.readItem(dis, version);
		}
		fields.setItem(items);
		int cardinal = dis.readInt();
		fields.setCardinal(cardinal);
		return fields;
	}

}
