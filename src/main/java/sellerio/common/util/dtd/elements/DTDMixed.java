package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.DTDUtil;

/**
 * Mixed content: #PCDATA together with element names, as in (#PCDATA | a | b)*.
 */
public class DTDMixed extends DTDContainer {

	public DTDMixed() {

	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDMixed))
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
		DTDMixed fields = new DTDMixed();
		DTDItem[] items = new DTDItem[dis.readInt()];
		for (int idx = 0; idx < items.length; idx++)
			items[idx] = DTDUtil.readItem(dis, version);
		fields.setItem(items);
		fields.setCardinal(dis.readInt());
		return fields;
	}

}
