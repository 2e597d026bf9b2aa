/*
 * Describes one attribute: its name, a type that is a String, a DTDEnumeration or a
 * DTDNotationList, a data type and date format that only CDATA types use, a declaration int and an
 * optional default value. The data type and date format setters are gated on the type, so the type
 * must be set first and the data type before the date format. write tags the type with an int that
 * read dispatches on to restore the same fields in the same order.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.IOUtil;

public class DTDAttribute implements DTDOutput {
	protected String name;
	protected Object type; // String, DTDEnumeration, DTDNotationList
	protected String dataType = DTDDataType.STRING; // int, string, date, double
													// (XML Schema datatype),
													// this is used when type
													// is String (CDATA)
	protected String dateFormat; // format for date (date type)
	protected int declaration = 0;
	protected String defaultValue = null;

	public DTDAttribute() {

	}

	public DTDAttribute(String name) {
		this.name = name;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDAttribute))
			return false;
		DTDAttribute rhs = (DTDAttribute) o;
		if (name == null) {
			if (rhs.name != null)
				return false;
		} else {
			if (!name.equals(rhs.name))
				return false;
		}
		if (type == null) {
			if (rhs.type != null)
				return false;
		} else {
			if (!type.equals(rhs.type))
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
		if (declaration != rhs.declaration)
			return false;
		if (defaultValue == null) {
			if (rhs.defaultValue != null)
				return false;
		} else {
			if (!defaultValue.equals(rhs.defaultValue))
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

	/**
	 * A null type is rejected too, since null is not an instance of any of the three classes.
	 */
	public void setType(Object type) {
		if (!((type instanceof String)) && !(type instanceof DTDEnumeration)
				&& !(type instanceof DTDNotationList))
			throw new IllegalArgumentException(
					"Must be String, DTDEnumeration or DTDNotationList");
		this.type = type;
	}

	public Object getType() {
		return type;
	}

	public boolean isCDATAType() {
		if (type instanceof String) 
			return ((String)type).equals("CDATA");
		return false;
	}
	
	public String getDataType() {
		// Non-CDATA types always report the string data type, whatever the field holds.
		if (isCDATAType()) {
			return dataType; 
		}
		return DTDDataType.STRING;
	}

	public void setDataType(String dataType) {
		// Calls made while the type is not exactly "CDATA" are ignored, so a later switch to CDATA
		// exposes the default string data type.
		if (isCDATAType()) {
			this.dataType = dataType;
		}
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		// Kept only for a CDATA attribute whose data type is date; otherwise the call leaves the
		// format unchanged.
		if (isCDATAType() && dataType != null && dataType.toString().equals(DTDDataType.DATE))
			this.dateFormat = dateFormat;
	}

	public void setDeclaration(int declaration) {
		this.declaration = declaration;
	}

	public int getDeclaration() {
		return declaration;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void write(DataOutputStream dos) throws IOException {
		IOUtil.writeStr(dos, name);
		// The data type is written only for CDATA and the format only when that data type is date,
		// so read must take the same branches to stay aligned with the stream.
		if (type instanceof String) {
			dos.writeInt(12);
			IOUtil.writeStr(dos, type.toString());
			if (isCDATAType()) {
				IOUtil.writeStr(dos, dataType);
				
				if (dataType.equals(DTDDataType.DATE)) {
					IOUtil.writeStr(dos, dateFormat);
				}
			}
		} else if (type instanceof DTDEnumeration) {
			dos.writeInt(6);
			((DTDEnumeration) type).write(dos);
		} else if (type instanceof DTDNotationList) {
			dos.writeInt(9);
			((DTDNotationList) type).write(dos);
		}
		dos.writeInt(declaration);
		// A boolean flag comes before the default so read can tell an absent default from a
		// present one.
		if (defaultValue != null) {
			dos.writeBoolean(true);
			IOUtil.writeStr(dos, defaultValue);
		} else
			dos.writeBoolean(false);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		String name = IOUtil.readStr(dis);
		int intType = dis.readInt();
		Object type = null;
		String dateFormat = null;
		if (intType == 12) {
			type = IOUtil.readStr(dis);
			
			if (((String)type).equals("CDATA")) {
				dataType = IOUtil.readStr(dis);
				if (dataType.equals(DTDDataType.DATE))
					dateFormat = IOUtil.readStr(dis);
			}

		} else if (intType == 6) {
			type = (new DTDEnumeration()).read(dis, version);
		} else if (intType == 9) {
			type = (new DTDNotationList()).read(dis, version);
		}
		int declaration = dis.readInt();
		boolean hasDefaultVal = dis.readBoolean();
		String defaultValue = null;
		if (hasDefaultVal)
			defaultValue = IOUtil.readStr(dis);
		DTDAttribute attr = new DTDAttribute(name);
		// An unrecognized type tag leaves type null, and setType then throws
		// IllegalArgumentException. setType runs first because setDataType and setDateFormat only
		// take effect on a CDATA type.
		attr.setType(type);
		attr.setDataType(dataType);
		attr.setDateFormat(dateFormat);
		attr.setDeclaration(declaration);
		attr.setDefaultValue(defaultValue);
		return attr;
	}

}
