/*
 * A script statement that assigns one named attribute of the current report cell or table element.
 * The constructor splits the right-hand side into literal values and operands. execute evaluates
 * the operands against the Script context, rebuilds the value list, and dispatches on the
 * attribute name to the matching setter. Each attribute reads a fixed number of entries from that
 * list, so the script must supply them in order. The helpers turn those entries into colors, fonts
 * and alignment codes.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.LanguageEncoder;
import sellerio.reportdesigner.ReportElements.ReportSection;

public class CellAttrAssignStmt implements ERStatement
{
	String cellAttr;
	/**
	 * Literal values. At execute time they are replaced by the evaluated results whenever there
	 * are operands or a deferred array.
	 */
	Vector values = new Vector();
	Vector operandValues = new Vector();
	/**
	 * Set only for an ArraySet that had neither elements nor operands when the statement was
	 * built. It is evaluated in execute, and its elements are appended after the operand results.
	 */
	ArraySet cellAttrArray;
	Script script;
	
	public CellAttrAssignStmt(String cAttr, Operand value)
	{
		cellAttr = cAttr;
		// An ArraySet is unpacked, with its elements going to values and its operands to
		// operandValues. Any other operand becomes the single operand.
		if (value instanceof ArraySet)
		{
			if (((ArraySet)value).size() == 0 && ((ArraySet)value).operandSize() == 0)
				cellAttrArray = (ArraySet)value;
			for (int i = 0; i < ((ArraySet)value).size(); i++)
                                values.addElement(((ArraySet)value).getElement(i));
			for (int i = 0; i < ((ArraySet)value).operandSize(); i++)
				operandValues.addElement(((ArraySet)value).getOperandElement(i));
		}else
			operandValues.addElement(value);
	}
	
	public String getCellAttr()
	{ return cellAttr;}
	
	public void setCellAttr(String cell)
	{ cellAttr = cell;}
	
	public Vector getValues()
	{ return values; }
	
	public void setValues(Vector v)
	{ values = v; }
	
	public void execute(Script script) throws Exception
	{
		this.script = script;
		// Values are rebuilt only when there are operands or an array to evaluate. Otherwise the
		// values copied in the constructor stay in place.
		if (operandValues.size() > 0 || cellAttrArray != null)
			values = new Vector();
		for (int i = 0; i < operandValues.size(); i++)
		{
			// Operands are evaluated in order, so values keeps the order written in the script.
			// For example, three operands for bgcolor give red, green and blue at indexes 0 to 2.
			values.addElement(((Operand)operandValues.elementAt(i)).
				getValue(script.table,script.index,
				 script.page,script.section,
				 script.totalPages,script.totalSections,
				 script.report,script.cell,script.dataobj,true));
		}
		if (cellAttrArray != null)
		{
			cellAttrArray.getValue(script.table,script.index,
                                 script.page,script.section,
                                 script.totalPages,script.totalSections,
                                 script.report,script.cell,script.dataobj);
			for (int i = 0; i < cellAttrArray.size(); i++)
				values.addElement(cellAttrArray.getElement(i));
		}
		
		// Attribute names match case-insensitively. Except for bgcolor, visible, print_on_new_page
		// and reset_page_number, every branch dereferences script.cell, so it must be set.
		if (cellAttr.equalsIgnoreCase("value"))		
			script.cell.setScriptedValue(values.elementAt(0));
		else if (cellAttr.equalsIgnoreCase("bgcolor"))
		{
			if (script.cell != null)
				script.cell.setBgColor(getColor());
			if (script.tableElt != null)
				script.tableElt.setBgColor(getColor());
		}else if (cellAttr.equalsIgnoreCase("fontcolor"))
			script.cell.setFontColor(getColor());
		else if (cellAttr.equalsIgnoreCase("font"))
			script.cell.setFont(getFont());
		else if (cellAttr.equalsIgnoreCase("align"))
			script.cell.setAlign(getAlignment((String)values.elementAt(0)));
		else if (cellAttr.equalsIgnoreCase("valign"))
			script.cell.setVAlign(getVAlignment((String)values.elementAt(0)));
		else if (cellAttr.equalsIgnoreCase("bordercolor"))
			script.cell.setBorderColor(getColor());
		else if (cellAttr.equalsIgnoreCase("borderthickness"))
			script.cell.setBorder(((Double)values.elementAt(0)).intValue());
		else if (cellAttr.equalsIgnoreCase("hyperlink"))
		{
			// hyperlink needs three values: the link, the hint, then the target.
			script.cell.setLink((String)values.elementAt(0));
			script.cell.setHint((String)values.elementAt(1));
			script.cell.setTarget((String)values.elementAt(2));
		}else if (cellAttr.equalsIgnoreCase("xposition"))
			script.cell.setX(((Double)values.elementAt(0)).doubleValue());
		else if (cellAttr.equalsIgnoreCase("yPosition"))
			script.cell.setY(((Double)values.elementAt(0)).doubleValue());
		else if (cellAttr.equalsIgnoreCase("width"))
			script.cell.setWidth(((Double)values.elementAt(0)).doubleValue());
		else if (cellAttr.equalsIgnoreCase("height"))
			script.cell.setHeight(((Double)values.elementAt(0)).doubleValue());
		else if (cellAttr.equalsIgnoreCase("bookmark"))
		{
			Object tmp = ((Operand)values.elementAt(0)).getValue(script.table,script.index,
                                 script.page,script.section,
                                 script.totalPages,script.totalSections,
                                 script.report,script.cell,script.dataobj,true);
			script.cell.setBookmark((String)tmp);
		}else if (cellAttr.equalsIgnoreCase("visible"))
		{
			if (script.cell != null)
				script.cell.setVisible(((Boolean)values.elementAt(0)).booleanValue());
			if (script.tableElt != null)
				script.tableElt.setVisible(((Boolean)values.elementAt(0)).booleanValue());
		}else if (cellAttr.equalsIgnoreCase("print_on_new_page"))
		{
			if (script.tableElt != null)
				script.tableElt.setPrintOnNewPage(((Boolean)values.elementAt(0)).booleanValue());
		}else if (cellAttr.equalsIgnoreCase("reset_page_number"))
		{
			// Only a ReportSection can reset page numbering; other table elements are left
			// unchanged.
			if (script.tableElt != null && script.tableElt instanceof ReportSection)
				((ReportSection)script.tableElt).setResetPageNumber(((Boolean)values.elementAt(0)).booleanValue());
		}else
			throw new Exception(LanguageEncoder.getText("Invalid statement"));
	}
	
	public void testExecute(Script script) throws Exception
	{
		execute(script);
	}
	
	/**
	 * Builds an RGB color from the first three values, each a Double truncated to int. For
	 * example, 255.0, 128.9 and 0.0 give (255, 128, 0).
	 */
	Color getColor() throws Exception
	{ 
		return(new Color(((Double)values.elementAt(0)).intValue(),
				((Double)values.elementAt(1)).intValue(),
				((Double)values.elementAt(2)).intValue())); 
	}
	
	/**
	 * Expects the font name, a style string and a numeric size, in that order.
	 */
	Font getFont() throws Exception
	{
		return FontTable.newFont((String)values.elementAt(0), 
			getFontStyle((String)values.elementAt(1)),
			((Double)values.elementAt(2)).intValue());
	}
	
	/**
	 * Matching is case-sensitive and the flags combine. "BOLD ITALIC" gives Font.BOLD |
	 * Font.ITALIC, while "bold" gives plain (0).
	 */
	int getFontStyle(String type) throws Exception
	{
		int rt = 0;
		if (type.indexOf("BOLD") >= 0)
			rt = rt | Font.BOLD;
		if (type.indexOf("ITALIC") >= 0)
			rt = rt | Font.ITALIC;
		return rt;
	}
	
	// 1 = left, 2 = right, 0 = center
	short getAlignment(String type) throws Exception
	{
		// The test is a case-insensitive substring search with LEFT checked first. "TopLeft" gives
		// 1, and any text containing neither LEFT nor RIGHT gives 0.
		if (type.toUpperCase().indexOf("LEFT") >= 0)
			return(1);
		else if (type.toUpperCase().indexOf("RIGHT") >= 0)
			return(2);
		return(0);
	}
	
	// 1 = top, 2 = bottom, 0 = center
	short getVAlignment(String type) throws Exception
	{
		// Same substring search as getAlignment, with TOP checked before BOTTOM.
		if (type.toUpperCase().indexOf("TOP") >= 0)
			return(1);
		else if (type.toUpperCase().indexOf("BOTTOM") >= 0)
			return(2);
		return(0);
	}
	
	/**
	 * Passes the data type to each operand that is a ScriptReportElement; literal values are not
	 * touched.
	 */
	public void setThisDataType(int type)
	{
		if (operandValues == null)
			return;
		for (int i = 0; i < operandValues.size(); i++)
		{
			if (operandValues.elementAt(i) instanceof ScriptReportElement)
				((ScriptReportElement)operandValues.elementAt(i)).setThisDataType(type);
		}
	}
}
