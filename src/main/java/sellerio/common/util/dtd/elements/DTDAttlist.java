/*
 * Groups a named, ordered list of DTDAttribute objects and writes it as the name, the attribute
 * count, then each attribute's own output. read reverses that layout into a new DTDAttlist.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

public class DTDAttlist implements DTDOutput {
	protected String name;
	protected Vector attributes;

	public DTDAttlist() {
		name = "";
		attributes = new Vector();
	}

	public DTDAttlist(String name) {
		this.name = name;
		attributes = new Vector();
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDAttlist))
			return false;
		DTDAttlist rhs = (DTDAttlist) o;
		if (name == null && rhs.name != null)
			return false;
		if (name != null && !name.equals(rhs.name))
			return false;
		// Vector equality depends on order, so the same attributes in another order do not compare
		// equal; a null name matches only a null name.
		return attributes.equals(rhs.attributes);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a copied array, so changing it leaves the list alone; getAttributes instead returns
	 * the live vector.
	 */
	public DTDAttribute[] getAttribute() {
		DTDAttribute[] attrArr = new DTDAttribute[attributes.size()];
		attributes.copyInto(attrArr);
		return attrArr;
	}

	public void setAttribute(DTDAttribute[] attr) {
		// Replaces the vector rather than appending to it, keeping the array's order.
		attributes = new Vector(attr.length);
		for (int i = 0; i < attr.length; i++) {
			attributes.addElement(attr[i]);
		}
	}

	public DTDAttribute getAttribute(int pos) {
		return (DTDAttribute) attributes.elementAt(pos);
	}

	public void setAttribute(DTDAttribute attr, int pos) {
		attributes.setElementAt(attr, pos);
	}

	public Vector getAttributes() {
		return attributes;
	}

	public void setAttributes(Vector attr){
		attributes = attr;
	}
	
	public void write(DataOutputStream dos) throws IOException {
		IOUtil.writeStr(dos, name);
		DTDAttribute[] attrArr = getAttribute();
		int size = attrArr.length;
		dos.writeInt(size);
		for (int idx = 0; idx < size; idx++) {
			attrArr[idx].write(dos);
		}
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		String name = IOUtil.readStr(dis);
		int size = dis.readInt();
		DTDAttlist attlist = new DTDAttlist(name);
		DTDAttribute[] attrArr = new DTDAttribute[size];
		for (int idx = 0; idx < size; idx++) {
			attrArr[idx] = (DTDAttribute) (new DTDAttribute()).read(dis,
					version);
		}
		attlist.setAttribute(attrArr);
		return attlist;
	}

}
