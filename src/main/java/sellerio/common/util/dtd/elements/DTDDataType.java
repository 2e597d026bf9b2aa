/*
 * Holds the data type name strings used by attributes and elements, two fixed subsets of them, and
 * a lookup from an int code to one of these names.
 */
package sellerio.common.util.dtd.elements;

public class DTDDataType {
	public static final String STRING = "string";
	public static final String INT = "int";
	public static final String DOUBLE = "double";
	public static final String DATE = "date";
	public static final String BOOLEAN = "boolean";

	public static final String BYTE = "byte";
	public static final String SHORT = "short";
	public static final String LONG = "long";
	public static final String FLOAT = "float";
	public static final String TIME = "time";
	public static final String DATETIME = "timestamp";

	/**
	 * DATATYPE adds date and boolean to the three names listed in ATTRTYPE.
	 */
	public static final String[] DATATYPE = { STRING, INT, DOUBLE, DATE,
			BOOLEAN };

	public static final String[] ATTRTYPE = { STRING, INT, DOUBLE };

	// maps a numeric type code to its data type name; unknown codes map to string
	public static String mapXMLSchemaDataType(int toDatatype) {
		// For example, code 4 gives "double", while 5, 6, 7 or any negative code reaches the final
		// branch and gives "string".
		if (toDatatype == 0) {
			return BOOLEAN;
		} else if (toDatatype == 11) {
			return BYTE;
		} else if (toDatatype == 12) {
			return SHORT;
		} else if (toDatatype == 2) {
			return INT;
		} else if (toDatatype == 1) {
			return LONG;
		} else if (toDatatype == 3) {
			return FLOAT;
		} else if (toDatatype == 4) {
			return DOUBLE;
		} else if (toDatatype == 8) {
			return DATE;
		} else if (toDatatype == 9) {
			return TIME;
		} else if (toDatatype == 10) {
			return DATETIME;
		} else {
			return STRING;
		}
	}
}
