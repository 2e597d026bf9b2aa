/*
 * Keeps an ordered list of string values and writes it as a count followed by each string through
 * IOUtil, which read turns back into a new DTDEnumeration.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

public class DTDEnumeration implements DTDOutput {
	protected Vector items;
	
	public DTDEnumeration() {
		items = new Vector();
	}
	
	public void add(String item){
		items.addElement(item);
	}
	
	public void remove(String item){
		items.removeElement(item);
	}

	/**
	 * Returns a copy; getItemsVec hands out the live vector, whose changes show up in later
	 * writes.
	 */
	public String[] getItems(){
		String[] arr = new String[items.size()];
		items.copyInto(arr);	
		return arr;
	}
	
	public Vector getItemsVec() {
		return items;
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDEnumeration))
			return false;
		DTDEnumeration rhs = (DTDEnumeration) o;
		// Order matters: the same values listed in another order do not compare equal.
		return items.equals(rhs.items);
	}

	public void setItem(String[] items) {
		// Replaces the whole list with the array's values in order.
		this.items = new Vector(items.length);
		for (int i = 0; i < items.length; i++) {
			this.items.addElement(items[i]);
		}
	}

	public void setItem(String item, int pos) {
		items.setElementAt(item, pos);
	}

	public String getItem(int pos) {
		return (String) items.elementAt(pos);
	}
	
	public void write(DataOutputStream dos) throws IOException {
		String[] items = getItems();
		int size = items.length;
		dos.writeInt(size);
		for (int idx = 0; idx < size; idx++) {
			IOUtil.writeStr(dos, items[idx]);
			
		}
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDEnumeration enumeration = new DTDEnumeration();
		// A count of zero yields an enumeration with no values.
		int size = dis.readInt();
		String[] items = new String[size];
		for (int idx = 0; idx < size; idx++) {
			items[idx] = IOUtil.readStr(dis);
		}
			enumeration.setItem(items);
		return enumeration;
	}

}
