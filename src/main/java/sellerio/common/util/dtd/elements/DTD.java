/*
 * Holds element definitions keyed by name plus one root element, and writes or reads them as a
 * binary stream. write emits the element count, then each name followed by its element's own
 * output, then the root element. read consumes that same layout and returns a new DTD rather than
 * filling this one. traverseRootElement walks the content models of all elements to move the root
 * up to an element whose content names the current root.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

public class DTD implements DTDOutput {
	protected Hashtable elements;
	protected DTDElement rootElement;

	public DTD() {
        elements = new Hashtable();
		rootElement = null;
	}

	public DTD(Hashtable elements, DTDElement rootElement) {
		this.elements = elements;
		this.rootElement = rootElement;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DTD))
			return false;
		DTD dtd = (DTD) o;
		// Equality compares only the element tables, so two DTDs with different root elements
		// still compare equal.
		return elements.equals(dtd.elements);
	}

	public DTDElement getRootElement() {
		return rootElement;
	}

	public void setRootElement(DTDElement rootElement) {
		this.rootElement = rootElement;
	}

	public Hashtable getElements() {
		return elements;
	}

	public DTDElement getElement(String name) {
		if (elements == null)
			return null;
		if (elements.containsKey(name)) {
			return (DTDElement) elements.get(name);
		} else {
			return null;
		}
	}

	/**
	 * Names come out in the table's enumeration order; write pairs each name with its element, so
	 * read rebuilds the table whatever that order was.
	 */
	private String[] getElementNames() {
		String[] elementNames = new String[elements.size()];
		Enumeration elNames = elements.keys();
		int i = 0;
		while (elNames.hasMoreElements()) {
			Object o = elNames.nextElement();
			elementNames[i] = new String(o.toString());
			i++;
		}
		return elementNames;

	}

	public void write(DataOutputStream dos) throws IOException {
		String[] elementNames = getElementNames();
		int size = elements.size();
		dos.writeInt(size);
		for (int idx = 0; idx < size; idx++) {
			IOUtil.writeStr(dos, elementNames[idx]);
			if (elements.containsKey(elementNames[idx]))
				((DTDElement) elements.get(elementNames[idx])).write(dos);
		}
		// The root is written after all elements as a full element record rather than a name, so
		// read recreates it as a separate object.
		rootElement.write(dos);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		Hashtable elements = new Hashtable();
		int size = dis.readInt();
		for (int idx = 0; idx < size; idx++) {
			elements.put(IOUtil.readStr(dis), (DTDElement) (new DTDElement())
					.read(dis, version));
		}
		DTDElement rootElement = (DTDElement) (new DTDElement()).read(dis,
				version);
		return new DTD(elements, rootElement);
	}
	/**
	 * Climbs towards the real root. If any element's content names the current root, that element
	 * becomes the root and the search starts again, until no element not already chosen refers to it.
	 */
	public void traverseRootElement(){
		traverseRootElement(new Vector());
	}

	/**
	 * Each pass stops at the first element whose content names the current root and is not in
	 * visited; that element becomes root and the search repeats. For example, with B as root, A
	 * naming B and B naming A: A becomes root, then B names A but is visited, so the walk ends at
	 * A. Content that is neither a container nor a name never matches.
	 */
	private void traverseRootElement(Vector visited){
		if(rootElement == null) {
			System.out.println("DTD ROOT? ");
			return;
		}
		visited.addElement(rootElement);
		boolean isNewRoot = false;
		Enumeration eles = elements.elements();
		while(eles.hasMoreElements() && !isNewRoot){
			DTDElement ele = (DTDElement)eles.nextElement();
			DTDItem item = ele.getContent();
			if(item instanceof DTDContainer){
				Vector vec = traverseDTDItem((DTDContainer)item);
				for(int i = 0; i < vec.size(); i++){
					DTDItem dtdItem = (DTDItem)vec.elementAt(i);
					if(dtdItem instanceof DTDName){
						if(((DTDName)dtdItem).getValue().equals(rootElement.getName()) && !visited.contains(ele)){
						rootElement = ele;
						isNewRoot = true;
						}
					}
				}
			} 
			else{
				if(item instanceof DTDName){
					if(((DTDName)item).getValue().equals(rootElement.getName()) && !visited.contains(ele)){
						rootElement = ele;
						isNewRoot = true;
					}
				}
			}
		}
		if(isNewRoot)
			traverseRootElement(visited);
	}
	/**
	 * Flattens nested containers depth first and returns only the non-container items in order;
	 * the containers themselves are left out.
	 */
	private Vector traverseDTDItem(DTDContainer container){
		DTDItem[] items = container.getItems();
		Vector vec = new Vector();
		for(int i = 0; i < items.length; i++){
			if(items[i] instanceof DTDContainer){
				Vector v = traverseDTDItem((DTDContainer)items[i]);
				for(int j = 0; j < v.size(); j++)
					vec.addElement(v.elementAt(j));
			}
			else
				vec.addElement(items[i]);
		}
		return vec;
	}
}
