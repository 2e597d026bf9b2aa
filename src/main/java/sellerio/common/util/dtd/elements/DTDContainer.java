/*
 * Base for groups that keep an ordered vector of DTDItem children; the array accessors return
 * copies while getItemsVec exposes the live vector.
 */
package sellerio.common.util.dtd.elements;

import java.util.Vector;

public abstract class DTDContainer extends DTDItem {
	protected java.util.Vector items;

	public DTDContainer() {
		items = new java.util.Vector();
	}

	public void add(DTDItem item) {
		items.addElement(item);
	}

	public void remove(DTDItem item) {
		items.removeElement(item);
	}

	public Vector getItemsVec() {
		return items;
	}
	
	/**
	 * getItems and getItem() both build a fresh array, so edits to it do not reach the container.
	 */
	public DTDItem[] getItems() {
		DTDItem[] itm = new DTDItem[items.size()];
		items.copyInto(itm);
		return itm;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDContainer))
			return false;
		if (!super.equals(o))
			return false;
		DTDContainer rhs = (DTDContainer) o;
		// Equal only when the DTDItem part matches and both vectors hold equal items in the same
		// order.
		return items.equals(rhs.items);
	}

	public void setItem(DTDItem[] items) {
		this.items = new java.util.Vector(items.length);
		for (int i = 0; i < items.length; i++) {
			this.items.addElement(items[i]);
		}
	}

	public DTDItem[] getItem() {
		DTDItem[] itemArr = new DTDItem[items.size()];
		items.copyInto(itemArr);
		return itemArr;
	}

	public void setItem(DTDItem item, int pos) {
		items.setElementAt(item, pos);
	}

	public DTDItem getItem(int pos) {
		return (DTDItem) items.elementAt(pos);
	}

}
