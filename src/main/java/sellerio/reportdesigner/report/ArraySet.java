/*
 * Holds a list operand for the report script language in one of three forms: a fixed array of
 * values, a list of operands not yet evaluated, or a live view of one property of a report
 * element. For an element property, getValue reads the property from the element again on each
 * call. It refills value with one to three entries and returns the ArraySet itself, so callers
 * read the results afterwards through size and getElement. For a plain array, init restores value
 * from the copy kept by setInitValue. equals compares element by element against another ArraySet,
 * or against a single value, and getDatatype reports the type code that matches what getValue
 * stores.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportTable;

/*
 * This operand represent set of Double, String, Boolean, Date values
 * 
 * It is used in assignment statement
 * 
 * variable := [ 1 ,"2",3, today];
 * x = [1, sin(100)]
 * 
 */

public class ArraySet extends Operand {
	/**
	 * Property name when this set mirrors a report element property, and it takes precedence in
	 * toString. It stays null for sets built from a Vector.
	 */
	String name;
	Object[] value; // This can be Double, String, Boolean or Date
	/**
	 * Copy that init puts back into value; it is set only through setInitValue.
	 */
	Object[] initValue; // This can be Double, String, Boolean or Date
	/**
	 * Filled only by the Vector constructor when assign is true, and read through
	 * getOperandElement and operandSize.
	 */
	Vector operandValue; // this can be constant or variable

	ScriptReportElement scriptRptElt; // set of property of report element ,
										// use only if name != null

	public ArraySet(String name, int datatype) { // constructor of property
		this.name = name;
		// datatype is inherited from Operand, and getDatatype returns it while scriptRptElt stays
		// null.
		this.datatype = datatype;
	}

	public ArraySet(Vector value) {
		// Only value is set here; operandValue stays null, so operandSize returns 0.
		this.value = value.toArray();
	}

	public ArraySet(Vector operandValue, boolean assign) {
		// With assign false every field stays null, and both size and operandSize return 0.
		if (assign) {
			this.operandValue = operandValue;
		}
	}

	public ArraySet(String name, ScriptReportElement scriptRptElt) { // constructor
																		// of
																		// report
																		// element
		this.name = name;
		this.scriptRptElt = scriptRptElt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(Vector value) {
		this.value = value.toArray();
	}

	public void setInitValue(Vector value) {
		// Kept apart from value so that init can reset the set later; setValue does not touch it.
		this.initValue = value.toArray();

	}

	public void init() {
		if (initValue != null) {
			// A new array is made so that writes to value do not change initValue, but the
			// elements themselves are shared. When initValue is null, value is left as it was.
			value = new Object[initValue.length];
			for (int i = 0; i < initValue.length; i++) {
				value[i] = initValue[i];
			}
		} else {
			return;
		}
	}

	public Object getElement(int index) {
		// Throws if value is null or if index is outside 0 to size()-1.
		return value[index];
	}

	public Operand getOperandElement(int index) {
		// The cast fails unless the stored element is an Operand.
		return (Operand) operandValue.elementAt(index);
	}

	public Object getValue(ReportTable table, int index, int page, int section, int totalPages, int totalSections,
			Report report, ReportCell cell, Object dataobj) throws Exception {
		return getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj, false);
	}

	public Object getValue(ReportTable table, int index, int page, int section, int totalPages, int totalSections,
			Report report, ReportCell cell, Object dataobj, boolean cascade) throws Exception {
		// Without an element property, the stored value is left as it is and only the set itself
		// is returned.
		if (scriptRptElt != null) {

			// Each branch first replaces value with a new array sized for the property, then calls
			// the element's getValue, then reads the property from the element. A name that
			// matches no branch keeps the previous array.
			if (name.equalsIgnoreCase("value")) {
				this.value = new Object[1];
				// The result is cast according to the element's datatype code. For any other code
				// the single slot stays null, and a value of the wrong class throws
				// ClassCastException.
				Object value = scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report,
						cell, dataobj, cascade);
				// datatype codes: 0 double, 1 string, 3 date, 2 boolean
				if (scriptRptElt.getDatatype(report) == 0)
					this.value[0] = (Double) value;
				else if (scriptRptElt.getDatatype(report) == 1)
					this.value[0] = (String) value;
				else if (scriptRptElt.getDatatype(report) == 3)
					this.value[0] = (java.util.Date) value;
				else if (scriptRptElt.getDatatype(report) == 2)
					this.value[0] = (Boolean) value;
			} else if (name.equalsIgnoreCase("bgcolor")) {
				this.value = new Object[3];
				// The result of this call is discarded; only the colour read afterwards is stored.
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				Color bgcolor = scriptRptElt.getReportElement().getBgColor();
				// With no colour set, all three slots stay null, so size still returns 3.
				if (bgcolor != null) {
					// Components are stored as Doubles in red, green, blue order, e.g.
					// Color(255,128,0) gives [255.0,128.0,0.0].
					this.value[0] = new Double((double) bgcolor.getRed());
					this.value[1] = new Double((double) bgcolor.getGreen());
					this.value[2] = new Double((double) bgcolor.getBlue());
				}
			} else if (name.equalsIgnoreCase("fontcolor")) {
				this.value = new Object[3];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				Color fontcolor = scriptRptElt.getReportElement().getFontColor();
				if (fontcolor != null) {
					this.value[0] = new Double((double) fontcolor.getRed());
					this.value[1] = new Double((double) fontcolor.getGreen());
					this.value[2] = new Double((double) fontcolor.getBlue());
				}
			} else if (name.equalsIgnoreCase("font")) {
				this.value = new Object[3];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				Font font = scriptRptElt.getReportElement().getRefFont();
				// Stores the name, a style word and the point size, e.g. a 12-point bold font
				// gives its name, BOLD and 12.0.
				this.value[0] = font.getFontName();
				this.value[1] = getFontStyle(font.getStyle());
				this.value[2] = new Double((double) font.getSize());

			} else if (name.equalsIgnoreCase("align")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				short align = scriptRptElt.getReportElement().getAlign();
				// getAlignString turns the code into a word, so code 0 becomes RIGHT.
				this.value[0] = getAlignString(align);
			} else if (name.equalsIgnoreCase("valign")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				short valign = scriptRptElt.getReportElement().getVAlign();
				this.value[0] = getVAlignString(valign);
			} else if (name.equalsIgnoreCase("bordercolor")) {
				this.value = new Object[3];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				Color bordercolor = scriptRptElt.getReportElement().getBorderColor();
				if (bordercolor != null) {
					this.value[0] = new Double((double) bordercolor.getRed());
					this.value[1] = new Double((double) bordercolor.getGreen());
					this.value[2] = new Double((double) bordercolor.getBlue());
				}
			} else if (name.equalsIgnoreCase("borderthickness")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				int borderthickness = scriptRptElt.getReportElement().getBorder();
				this.value[0] = new Double((double) borderthickness);
			} else if (name.equalsIgnoreCase("hyperlink")) {
				this.value = new Object[3];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				// Link, hint and target fill the three slots in that order.
				this.value[0] = scriptRptElt.getReportElement().getLink();
				this.value[1] = scriptRptElt.getReportElement().getHint();
				this.value[2] = scriptRptElt.getReportElement().getTarget();
			} else if (name.equalsIgnoreCase("BOOKMARK")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				this.value[0] = scriptRptElt.getReportElement().getBookmark();
			} else if (name.equalsIgnoreCase("XPOSITION")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				double x = scriptRptElt.getReportElement().getX();
				this.value[0] = new Double(x);
			} else if (name.equalsIgnoreCase("YPOSITION")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				double y = scriptRptElt.getReportElement().getY();
				this.value[0] = new Double(y);
			} else if (name.equalsIgnoreCase("WIDTH")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				double width = scriptRptElt.getReportElement().getWidth();
				this.value[0] = new Double(width);
			} else if (name.equalsIgnoreCase("HEIGHT")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				double height = scriptRptElt.getReportElement().getHeight();
				this.value[0] = new Double(height);
			} else if (name.equalsIgnoreCase("VISIBLE")) {
				this.value = new Object[1];
				scriptRptElt.getValue(table, index, page, section, totalPages, totalSections, report, cell, dataobj,
						cascade);
				boolean visible = true;
				// Only columns carry a visibility flag; every other element reports true.
				if (scriptRptElt.getReportElement() instanceof ReportColumn)
					visible = ((ReportColumn) (scriptRptElt.getReportElement())).isVisible();
				this.value[0] = new Boolean(visible);
			}

		}

		// The set itself is returned rather than an element, and callers read the refreshed
		// entries through getElement.
		return (Object) this;
	}

	public int size() {
		// A set whose value was never assigned counts as empty.
		if (value == null)
			return 0;
		else
			return value.length;
	}

	public int operandSize() {
		if (operandValue == null)
			return 0;
		else
			return operandValue.size();
	}

	private String getAlignString(short align) {
		// Codes 0 and 1 map to RIGHT and LEFT; every other code, negatives included, falls through
		// to CENTER.
		String ret = "";
		switch (align) {
		case 0:
			ret = "RIGHT";
			break;
		case 1:
			ret = "LEFT";
			break;
		default:
			ret = "CENTER";
		}
		return ret;
	}

	private String getVAlignString(short valign) {
		// Only 1 and 2 have names; any other code reads as MIDDLE.
		String ret = "";
		switch (valign) {
		case 1:
			ret = "TOP";
			break;
		case 2:
			ret = "BOTTOM";
			break;
		default:
			ret = "MIDDLE";
		}
		return ret;
	}

	private String getFontStyle(int style) {
		// Styles are compared as whole values, so Font.BOLD | Font.ITALIC (3), and any other
		// combination, falls through to BOLDITALIC.
		if (style == Font.PLAIN)
			return "PLAIN";
		else if (style == Font.BOLD)
			return "BOLD";
		else if (style == Font.ITALIC)
			return "ITALIC";
		else
			return "BOLDITALIC";

	}

	/**
	 * Another ArraySet must have this set's length and is compared element by element. Elements of
	 * different kinds are unequal, and two nulls count as equal.
	 */
	public boolean equals(Object obj) {

		if (obj instanceof ArraySet) {
			Object otherValue;
			Object thisValue;
			// Lengths must match first, e.g. [1,2] never equals [1,2,3].
			if (((ArraySet) obj).size() != value.length)
				return false;
			for (int i = 0; i < value.length; i++) {
				thisValue = value[i];
				otherValue = ((ArraySet) obj).getElement(i);
				if (thisValue == null && otherValue == null)
					continue;
				else if (thisValue == null && otherValue != null) {
					return false;
				} else if (otherValue == null && thisValue != null) {
					return false;
				}

				// Numbers are compared by their double values, so an Integer 1 equals a Double
				// 1.0.
				if (thisValue instanceof Number && otherValue instanceof Number) {
					if (((Number) thisValue).doubleValue() != ((Number) otherValue).doubleValue()) {
						return false;
					}
				} else if (thisValue instanceof String && otherValue instanceof String) {
					if (!((String) thisValue).equals((String) otherValue))
						return false;
				} else if (thisValue instanceof Boolean && otherValue instanceof Boolean) {
					if (((Boolean) thisValue).booleanValue() != ((Boolean) otherValue).booleanValue())
						return false;
				} else if ((thisValue instanceof Date && otherValue instanceof Date)
						|| (thisValue instanceof Time && otherValue instanceof Time)
						|| (thisValue instanceof Timestamp && otherValue instanceof Timestamp)) {
					// Dates are compared through the left element's equals method.
					if (!((Date) thisValue).equals((Date) otherValue))
						return false;
				} else
					return false;

			}
		} else { // Compare singleton Array
			// An argument that is not an ArraySet is matched against the first element only, and
			// further elements are ignored, so [5,"x"] equals Double 5.0. An empty or unset set
			// equals nothing.
			if (value == null || value.length == 0)
				return false;
			Object thisValue = value[0];

			if (thisValue instanceof Number && obj instanceof Number) {
				if (((Number) thisValue).doubleValue() != ((Number) obj).doubleValue()) {
					return false;
				}
			} else if (thisValue instanceof String && obj instanceof String) {
				if (!((String) thisValue).equals((String) obj))
					return false;
			} else if (thisValue instanceof Boolean && obj instanceof Boolean) {
				if (((Boolean) thisValue).booleanValue() != ((Boolean) obj).booleanValue())
					return false;
			} else if ((thisValue instanceof Date && obj instanceof Date)
					|| (thisValue instanceof Time && obj instanceof Time)
					|| (thisValue instanceof Timestamp && obj instanceof Timestamp)) {
				if (!((Date) thisValue).equals((Date) obj))
					return false;
			} else
				return false;
		}
		return true;

	}

	public String toString() {
		// An element property prints as its name, not as its current values.
		if (name != null)
			return name; // print property name
		if (value == null || value.length == 0)
			return "[]"; // print none
		String result = "[";

		// Elements are joined with commas and no spaces, e.g. the values 1.0 and "a" print as
		// [1.0,a].
		for (int i = 0; i < value.length - 1; i++) { // print [element_0, ...
														// element_n]
			result += (value[i] + ",");
		}
		return (result + value[value.length - 1] + "]");
	}

	/**
	 * Uses the same codes as getValue: 0 numeric, 2 boolean, and -1 for multi-part or text
	 * properties. An array that is no element property has the type it was declared with.
	 */
	public int getDatatype(Report report) {
		// Arrays not bound to an element report the type passed to the name-and-datatype
		// constructor; the other constructors do not set it.
		if (scriptRptElt == null)
			return datatype;
		// The value property defers to the element, so the code agrees with the cast made in
		// getValue.
		if (name.equalsIgnoreCase("value"))
			return scriptRptElt.getDatatype(report);
		else if (name.equalsIgnoreCase("bgcolor"))
			return -1;
		else if (name.equalsIgnoreCase("fontcolor"))
			return -1;
		else if (name.equalsIgnoreCase("font"))
			return -1;
		else if (name.equalsIgnoreCase("align"))
			return -1;
		else if (name.equalsIgnoreCase("valign"))
			return -1;
		else if (name.equalsIgnoreCase("bordercolor"))
			return -1;
		else if (name.equalsIgnoreCase("borderthickness"))
			return 0;
		else if (name.equalsIgnoreCase("hyperlink"))
			return -1;
		else if (name.equalsIgnoreCase("bookmark"))
			return -1;
		else if (name.equalsIgnoreCase("xposition"))
			return 0;
		else if (name.equalsIgnoreCase("yposition"))
			return 0;
		else if (name.equalsIgnoreCase("width"))
			return 0;
		else if (name.equalsIgnoreCase("height"))
			return 0;
		else if (name.equalsIgnoreCase("visible"))
			return 2;
		else
			return -1;
	}

}
