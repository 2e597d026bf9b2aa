/*
 * Holds an element name and the cardinality inherited from DTDItem, and compares by both. It
 * stores itself to the binary DTD file as a string followed by an int; read builds a fresh
 * instance from the same order.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.IOUtil;

/**
 * A reference to an element by name inside a content model.
 */
public class DTDName extends DTDItem {
	protected String value;

	public DTDName() {

	}

	public DTDName(String value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDName))
			return false;
		String v = ((DTDName) o).value;
		// Two null names count as equal, and the DTDItem cardinal must also match, so a? (1) and
		// a* (2) are different items.
		return (value == null ? v == null : value.equals(v)) && super.equals(o);
	}

	public String getValue() {
		return value;
	}

	/**
	 * The name, then the cardinality.
	 */
	public void write(DataOutputStream dos) throws IOException {
		IOUtil.writeStr(dos, value);
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDName name = new DTDName(IOUtil.readStr(dis));
		name.setCardinal(dis.readInt());
		return name;
	}

}
