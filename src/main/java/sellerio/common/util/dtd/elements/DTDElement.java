/*
 * Describes one element: its name, a content model, named attributes, a cardinal, an optional data
 * type with a date format, and an expand flag. write emits them in a fixed order: name, content
 * via DTDUtil, the attribute count with name and attribute pairs, cardinal, a flag-guarded data
 * type and date format, then expand. read consumes the same order into a new element. The expand
 * flag is written in every stream but read only when the version is above 1.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import sellerio.common.util.internal.DTDUtil;
import sellerio.common.util.internal.IOUtil;

public class DTDElement implements DTDOutput {
	protected String name;
	protected Hashtable attributes;
	protected DTDItem content;
	protected String dataType = null;
	protected String dateFormat = null;
	protected int cardinal = 0;
	protected boolean expand = true;

	public DTDElement() {
		attributes = new Hashtable();
	}

	public DTDElement(String name) {
		this.name = name;
		attributes = new Hashtable();
	}

	/**
	 * cardinal and expand take no part in equality, so elements differing only in those compare
	 * equal.
	 */
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDElement))
			return false;
		DTDElement rhs = (DTDElement) o;
		if (name == null) {
			if (rhs.name != null)
				return false;
		} else {
			if (!name.equals(rhs.name))
				return false;
		}
		if (attributes == null) {
			if (rhs.attributes != null)
				return false;
		} else {
			if (!attributes.equals(rhs.attributes))
				return false;
		}
		if (content == null) {
			if (rhs.content != null)
				return false;
		} else {
			if (!content.equals(rhs.content))
				return false;
		}
		if (dataType == null) {
			if (rhs.dataType != null)
				return false;
		} else {
			if (!dataType.equals(rhs.dataType))
				return false;
		}
		if (dateFormat == null) {
			if (rhs.dateFormat != null)
				return false;
		} else {
			if (!dateFormat.equals(rhs.dateFormat))
				return false;
		}
		return true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String name, DTDAttribute attribute) {
		attributes.put(name, attribute);
	}

	public DTDAttribute getAttribute(String name) {
		return (DTDAttribute) attributes.get(name);
	}

	/**
	 * Returns null, not an empty array, when there are no attributes; a value that is not a
	 * DTDAttribute leaves a null slot and prints a message.
	 */
	public DTDAttribute[] getAttributes() {
		DTDAttribute[] attrsArr = null;
		Object[] attrs = null;
		if (attributes != null && attributes.size() > 0) {
			attrs = attributes.values().toArray();
			attrsArr = new DTDAttribute[attrs.length];
			for (int i = 0; i < attrs.length; i++) {
				if (attrs[i] instanceof DTDAttribute) {
					attrsArr[i] = (DTDAttribute) attrs[i];
				} else {
					System.out.println("It is not a DTDAttribute. ERROR.");
				}
			}
			return attrsArr;
		}
		return null;
	}

	private Hashtable getAttributeTable() {
		return attributes;
	}

	private String[] getAttributeNames() {
		String[] attrArr = new String[attributes.size()];
		Enumeration attrNames = attributes.keys();
		int i = 0;
		while (attrNames.hasMoreElements()) {
			Object o = attrNames.nextElement();
			attrArr[i] = new String(o.toString());
			i++;
		}
		return attrArr;
	}

	public void setContent(DTDItem content) {
		this.content = content;
	}

	public DTDItem getContent() {
		return content;
	}

	public int getCardinal() {
		return cardinal;
	}

	public void setCardinal(int cardinal) {
		this.cardinal = cardinal;
	}

	public String getDataType() {
		return dataType;
	}

	/**
	 * Choosing date fills in the format "MM-DD-YYYY" only if none is set, so an existing format
	 * survives; read calls setDateFormat afterward, replacing this default with the stored one.
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
		
		if (dataType.equals(DTDDataType.DATE)) {
			if (dateFormat == null) {
				dateFormat = "MM-DD-YYYY";
			}
		}
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	
	/**
	 * True only when the content is a DTDMixed group holding at least one DTDPCData item directly;
	 * containers nested inside the group are not searched.
	 */
	public boolean isMixedLeaf(){
		if(content instanceof DTDMixed){
			DTDItem[] items = ((DTDMixed)content).getItems();
			if(items != null && items.length >= 1){
				for(int i = 0; i < items.length; i++){
					if(items[i] instanceof DTDPCData)
						return true;
				}
			}
			
		}
		return false;
	}
	public void write(DataOutputStream dos) throws IOException {
		IOUtil.writeStr(dos, name);
		if (content != null) {
			DTDUtil.writeItem(dos, content);
		} else {
			// A tag that readItem does not know, so read sets no content.
			dos.writeInt(0);
		}

		// Values are fetched by the names taken from the keys, so each attribute is written right
		// after its own name.
		String[] attrsArr = getAttributeNames();
		int size = attributes.size();
		dos.writeInt(size);
		for (int idx = 0; idx < size; idx++) {
			IOUtil.writeStr(dos, attrsArr[idx]);
			getAttribute(attrsArr[idx]).write(dos);
		}
		dos.writeInt(cardinal);
		if (dataType != null) {
			dos.writeBoolean(true);
			IOUtil.writeStr(dos, getDataType());
			// The format is written only for the date data type, matching the check read makes
			// before reading it.
			if (dataType.equals(DTDDataType.DATE)) {
				IOUtil.writeStr(dos, getDateFormat());
			}
		} else {
			dos.writeBoolean(false);
		}
		dos.writeBoolean(expand);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDElement element = new DTDElement(IOUtil.readStr(dis));
		element.setContent(DTDUtil.readItem(dis, version));
		int size = dis.readInt();
		for (int idx = 0; idx < size; idx++) {
			element.setAttribute(IOUtil.readStr(dis), (DTDAttribute) (new DTDAttribute())
					.read(dis, version));
		}
		int cardinal = dis.readInt();
		element.setCardinal(cardinal);
		boolean hasDataType = dis.readBoolean();
		if (hasDataType) {
			String dataType = IOUtil.readStr(dis);
			element.setDataType(dataType);
			if (dataType.equals(DTDDataType.DATE)) {
				element.setDateFormat(IOUtil.readStr(dis));
			}
		}
		// Version 1 streams carry no expand flag, so reading one leaves the default true in place.
		if (version > 1)
			element.setExpand(dis.readBoolean());
		return element;
	}

}
