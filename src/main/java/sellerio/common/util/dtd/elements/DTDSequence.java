package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.DTDUtil;

/**
 * Items that follow one another in order, as in (a, b, c).
 */
public class DTDSequence extends DTDContainer {

	public DTDSequence() {

	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDSequence))
			return false;
		return super.equals(o);
	}

	/**
	 * The item count, each item, then the cardinality, as DTDChoice stores them.
	 */
	public void write(DataOutputStream dos) throws IOException {
		DTDItem[] items = getItem();
		dos.writeInt(items.length);
		for (int idx = 0; idx < items.length; idx++)
			DTDUtil.writeItem(dos, items[idx]);
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDSequence fields = new DTDSequence();
		DTDItem[] items = new DTDItem[dis.readInt()];
		for (int idx = 0; idx < items.length; idx++)
			items[idx] = DTDUtil.readItem(dis, version);
		fields.setItem(items);
		fields.setCardinal(dis.readInt());
		return fields;
	}

}
