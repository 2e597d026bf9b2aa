/*
 * Holds a named report script as its source text plus the variables, array sets and statements
 * parsed from that text, and runs those statements against either one cell or one table element.
 * The read and readXML methods restore name and text, then pass the text to NewScriptParser, whose
 * three result vectors replace the variables, arrays and statements. Each applyScript or
 * testApplyScript call first stores its arguments in instance fields, since every statement
 * receives this Script as its context. It then initializes all variables and array sets and runs
 * the statements in order. Because that context lives in fields, each call overwrites what the
 * previous one left.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTableElement;
import sellerio.reportdesigner.util.IFormat;

public class Script 
{
	/**
	 * The first seven names match ScriptParser.OBJ in the same order; the remaining seven add
	 * hyperlink, bookmark, position, size and visibility names.
	 */
	public final static String[] CELLATTR = 
		{"VALUE", "BGCOLOR","FONTCOLOR", "FONT", "ALIGN","BORDERCOLOR",
		 "BORDERTHICKNESS","HYPERLINK","BOOKMARK","XPOSITION","YPOSITION","WIDTH","HEIGHT","VISIBLE"};
	public final static String[] TABLEATTR = 
		{"BGCOLOR","PRINT_ON_NEW_PAGE","VISIBLE"};
	/**
	 * Same names as TABLEATTR plus RESET_PAGE_NUMBER.
	 */
	public final static String[] SECTIONATTR = 
		{"BGCOLOR","PRINT_ON_NEW_PAGE","RESET_PAGE_NUMBER","VISIBLE"};
		
		
	String name;
	String text;
	/**
	 * All three lists stay null until setScript, the setters, or a successful read or readXML
	 * fills them; the apply methods skip any list that is still null.
	 */
	Vector variables; 
	Vector arrays; 
	Vector statements; 

	/**
	 * Execution context written by each apply call and read back by statements through this
	 * instance. The table-element overloads leave index, dataobj, cellFormat and datatype at
	 * whatever an earlier call stored.
	 */
	ReportTable table = null; 
 	int index;
 	int page;
 	int section;
 	int totalPages;
 	int totalSections;
 	Report report;
 	ReportCell cell;
 	ReportTableElement tableElt;
 	IFormat cellFormat; //cell format
 	Object dataobj;
 	int datatype; //mapped data type of dataobj
 	
 	
	public Script()
	{
	}
	
	public Script(String name)
	{
		this.name =name;
	}
		
	public Script(String name, String text)
	{
		this.name = name;
		this.text = text;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	public String getText() {
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	/**
	 * Builds fresh vectors before adding, so the add methods find them non-null. parts[0] holds
	 * Variable objects, parts[1] ArraySet objects and parts[2] ERStatement objects, so at least
	 * three non-null vectors are required. A duplicated variable or array name keeps only its
	 * first entry, while every statement is kept in order.
	 */
	public void setScript(Vector[] parts)
	{
		this.variables = new Vector();
		
		for (int i=0; i<parts[0].size(); i++)
			addVariable((Variable) parts[0].elementAt(i));
		
		this.arrays = new Vector();
		for (int i=0; i<parts[1].size(); i++)
			addArraySet((ArraySet) parts[1].elementAt(i));
			
		this.statements = new Vector();
		for (int i=0; i<parts[2].size(); i++)
			addStatement((ERStatement) parts[2].elementAt(i));
	}
	
	public Vector getVariables() { return variables; }
	public void setVariables(Vector variables) { this.variables = variables; }

	public Vector getArrays() { return arrays; }
	public void setArrays(Vector arrays) { this.arrays = arrays; }
	
	public Vector getStatements() { return statements; }
	public void setStatements(Vector statements) { this.statements = statements; }
	
	/**
	 * Names compare case-sensitively; a duplicate leaves the stored variable in place and returns
	 * false. The variables vector must already be non-null.
	 */
	public boolean addVariable(Variable variable) 
	{	
		if (!variableExists(variable.getName()))
		{
			variables.addElement(variable);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Linear search that returns the first name match, or null when no variable has that name.
	 */
	public Variable getVariable(String name)
	{
		for (int i = 0; i < variables.size(); i++)
		{
    		Variable var = (Variable)variables.elementAt(i);
    		if (var.getName().equals(name))
    			return var;
    	}		
		return null;
	}
				
	public boolean variableExists(String varname)
	{
	   	//See if this variable could be found
	   	for (int i = 0; i < variables.size(); i++)
		{
    		Variable var = (Variable)variables.elementAt(i);
    		if (var.getName().equals(varname))
    			return true;
    	}
		return false;
	}
	
	public ArraySet getArraySet(String name)
	{
		for (int i = 0; i < arrays.size(); i++)
		{
    		ArraySet array = (ArraySet)arrays.elementAt(i);
    		if (array.getName().equals(name))
    			return array;
    	}		
		return null;
	}
	
	/**
	 * Same duplicate rule as addVariable: the first array set with a given name wins and later
	 * ones are refused with false.
	 */
	public boolean addArraySet(ArraySet set) 
	{	
		if (!arrayExists(set.getName()))
		{
			arrays.addElement(set);
			return true;
		}
		else
			return false;
	}
	
	public boolean arrayExists(String arrayname) 
	{
	   	for (int i = 0; i < arrays.size(); i++)
		{
    		ArraySet array = (ArraySet)arrays.elementAt(i);
    		if (array.getName().equals(arrayname))
    			return true;
    	}
		return false;
	}
	
	/**
	 * No duplicate check here, so the same statement added twice runs twice.
	 */
	public void addStatement(ERStatement statement) 
	{
		statements.addElement(statement);
	}
	
	public ReportCell applyScript(ReportTable table, int index, int page, int section,
								int totalPages, int totalSections,Report report, ReportCell cell, Object dataobj,
								IFormat cellFormat) throws Exception 
	{
		this.table = table;
		this.index = index;
	    this.page = page;
	    this.section = section;
	    this.totalPages = totalPages;
	    this.totalSections = totalSections;
	    this.report = report;
	    this.cell = cell;
	    this.dataobj = dataobj;
	    this.cellFormat = cellFormat;
	    this.tableElt = null;
	    
	    // With a null dataobj, datatype is not reset and keeps the value from the previous call.
	    if (dataobj != null) {
	    	datatype = DataType.findType(dataobj);
	    	datatype = DataType.mapType(datatype);
	    }
	    
	    //initialize all variables and arrays of the script before its statements run
	    for (int i = 0; variables != null && i < variables.size(); i++) ((Variable)variables.elementAt(i)).init();
	    	
	    for (int j = 0; arrays != null && j < arrays.size(); j++) 
	    	((ArraySet)arrays.elementAt(j)).init();
	    
	    // Statements run in list order, each receiving this Script so it can read and change the
	    // context fields. An exception from any statement ends the run and propagates to the
	    // caller.
	    for (int k = 0; statements != null && k < statements.size(); k++)
	    {
    		ERStatement state = (ERStatement)statements.elementAt(k);
    		state.execute(this);	
    	}    	
		// Returns the field rather than the cell argument, so whatever the statements left in it
		// is the result.
		return this.cell;
	}
	
	/**
	 * Same setup as the cell applyScript, but each statement runs through testExecute instead of
	 * execute.
	 */
	public ReportCell testApplyScript(ReportTable table, int index, int page, int section,
			int totalPages, int totalSections,Report report, ReportCell cell, Object dataobj,
			IFormat cellFormat) throws Exception 
	{
		this.table = table;
		this.index = index;
		this.page = page;
		this.section = section;
		this.totalPages = totalPages;
		this.totalSections = totalSections;
		this.report = report;
		this.cell = cell;
		this.dataobj = dataobj;
		this.cellFormat = cellFormat;
		this.tableElt = null;
  
		if (dataobj != null) {
			datatype = DataType.findType(dataobj);
			datatype = DataType.mapType(datatype);
		}
  
		//initialize all variables and arrays of the script before its statements run
		for (int i = 0; variables != null && i < variables.size(); i++) ((Variable)variables.elementAt(i)).init();
	  	
		for (int j = 0; arrays != null && j < arrays.size(); j++) 
	   		((ArraySet)arrays.elementAt(j)).init();
  
		for (int k = 0; statements != null && k < statements.size(); k++)
		{
			ERStatement state = (ERStatement)statements.elementAt(k);
			state.testExecute(this);	
		}    	
		return this.cell;
	}
	
	/**
	 * Table-element variant: cell is cleared so statements see only tableElt, and datatype is not
	 * recomputed.
	 */
	public ReportTableElement applyScript(ReportTable table, int page, int section, 
			  int totalPages, int totalSections,Report report, ReportTableElement tableElt) throws Exception 
	{
		this.table = table;
		this.page = page;
		this.section = section;
		this.totalPages = totalPages;
		this.totalSections = totalSections;
		this.report = report;
		this.tableElt = tableElt;
		this.cell = null;
	    
		//initialize all variables and arrays of the script before its statements run
		for (int i = 0; variables != null && i < variables.size(); i++) ((Variable)variables.elementAt(i)).init();
	    	
		for (int j = 0; arrays != null && j < arrays.size(); j++) 
			((ArraySet)arrays.elementAt(j)).init();
    
		for (int k = 0; statements != null && k < statements.size(); k++)
		{
			ERStatement state = (ERStatement)statements.elementAt(k);
			state.execute(this);	
		}    	
		return this.tableElt;
	}
	
	/**
	 * Mirrors the table-element applyScript but calls testExecute on each statement.
	 */
	public ReportTableElement testApplyScript(ReportTable table, int page, int section,	int totalPages, int totalSections, Report report, ReportTableElement tableElt) throws Exception 
	{
		this.table = table;
		this.page = page;
		this.section = section;
		this.totalPages = totalPages;
		this.totalSections = totalSections;
		this.report = report;
		this.tableElt = tableElt;
		this.cell = null;
     
		//initialize all variables and arrays of the script before its statements run
		for (int i = 0; variables != null && i < variables.size(); i++) ((Variable)variables.elementAt(i)).init();
	  	
		for (int j = 0; arrays != null && j < arrays.size(); j++) 
	   		((ArraySet)arrays.elementAt(j)).init();
  
		for (int k = 0; statements != null && k < statements.size(); k++)
		{
			ERStatement state = (ERStatement)statements.elementAt(k);
			state.testExecute(this);	
		}    	
		return this.tableElt;
	}
//=============================================================
	public void write(DataOutput out) throws IOException 
	{
		// Only name and text are stored; read rebuilds the parsed parts from text.
		IOUtil.writeStr(out, name);
		IOUtil.writeStr(out, text);
	}
	
	/**
	 * The caller's variables, arrays and statements vectors are handed to NewScriptParser.parse,
	 * and its three-element result replaces the fields.
	 */
	public void read(DataInput in, int version, Vector variables, Vector arrays,
				Vector statements) throws Exception 
	{
    	name = IOUtil.readStr(in);
    	text = IOUtil.readStr(in);
		
		// Only versions 71 through 74 inclusive carry a parameter count followed by that many
		// entries, which must be consumed so the stream stays positioned for whatever follows.
		if (version >= 71 && version <= 74)
		{
			// parameters stored by these versions are read and discarded
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				Parameter param = new Parameter();
				param.read(in, version);
			}
		}
		
		try
		{
			// getBytes uses the platform default charset. A null text throws here and is caught
			// below like any parse failure.
			ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());
			Vector vecParts[] = new NewScriptParser(is).parse(variables, arrays,statements,name);
			
			this.variables = vecParts[0];
			this.arrays = vecParts[1];
			this.statements = vecParts[2];
		}
		catch(Throwable t)
		{
			// Any failure, errors included, is only printed. The method still returns normally,
			// and the three fields keep their earlier values.
			System.out.println(text);
			System.out.println(t);
		} // end catch
		
	}
	
	/**
	 * Name and text are written as CDATA-encoded children of a SCRIPT element; no PARAMETER
	 * children are written.
	 */
	public void writeXML(DataOutput out) throws Exception 
	{
        out.writeBytes("<SCRIPT>\n");
		out.writeBytes("<SCRIPT_NAME>" + XMLUtil.encodeCDATA(getName()) + "</SCRIPT_NAME>\n");

		String scriptText = getText();

		out.writeBytes("<SCRIPT_TEXT>" + XMLUtil.encodeCDATA(scriptText) + "</SCRIPT_TEXT>\n");
        out.writeBytes("</SCRIPT>\n");
	}

	public void readXML(Node node, int version, Vector variables, Vector arrays,
				Vector statements) throws Exception 
	{
		// SCRIPT_NAME and SCRIPT_TEXT are matched ignoring case, but PARAMETER is matched exactly;
		// a parameter is parsed and then dropped. A child that is absent leaves the earlier name
		// or text in place.
		NodeList scriptRef = node.getChildNodes();

		for (int i=0; i < scriptRef.getLength(); i++)
		{
			Node scriptNode = scriptRef.item(i);

			if (scriptNode.getNodeName().equalsIgnoreCase("SCRIPT_NAME"))
				name = LoadXMLReportHelper.readCDATA(scriptNode);
			else if (scriptNode.getNodeName().equalsIgnoreCase("SCRIPT_TEXT"))
				text = LoadXMLReportHelper.readCDATA(scriptNode);
			else if (scriptNode.getNodeName().equals("PARAMETER"))
			{
				Parameter param = new Parameter();
				param.readXML(scriptNode, version);
			} // end if
		} // end for

		try
		{
			// Same parse and same failure handling as in read.
			ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes());
			Vector vecParts[] = new NewScriptParser(is).parse(variables, arrays,statements,name);
		
			this.variables = vecParts[0];
			this.arrays = vecParts[1];
			this.statements = vecParts[2];
		}
		catch(Throwable t)
		{
			System.out.println(text);
			System.out.println(t);
		} // end catch
	}

	public String toString() {
		return text;
	}

	/**
	 * Forwards the type to every statement, and does nothing while statements is null.
	 */
	public void setThisDataType(int datatype) {
		if(statements == null)
			return;
		for(int i = 0; i < statements.size(); i++) {
	    	ERStatement state = (ERStatement) statements.elementAt(i);
	    	state.setThisDataType(datatype);
	    }
	}
	
}
