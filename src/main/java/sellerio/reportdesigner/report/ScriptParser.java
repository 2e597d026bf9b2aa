/*
 * Interprets a small cell-script language straight from its text, with no separate syntax tree. A
 * block is split at semicolons outside quotes, and if, else if and else branches are found by
 * counting parentheses and braces. Each assignment of the form name = expression sets one
 * attribute of the current cell. parse records the data object, its mapped type, the row, the
 * format and the aggregation vectors, then walks the text once. checkSyntax walks it with
 * syntaxCheck set, which makes every branch be visited against a throwaway cell. Expression,
 * boolean and number evaluation are inherited from FormulaParser.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.FontTable;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;

public class ScriptParser extends FormulaParser
{
	/**
	 * Indexes into OBJ, used by parseExpression to pick which attribute name to look for.
	 */
	private static final int VALUE = 0;	
	private static final int BGCOLOR = 1;
	private static final int FONTCOLOR = 2;
	private static final int FONT = 3;
	private static final int ALIGN = 4; 
	private static final int BORDERCOLOR = 5;
	private static final int BORDERTHICKNESS = 6;	
	
	/**
	 * Attribute names matched in parseExpression; the test order there matters because FONTCOLOR
	 * contains FONT.
	 */
	public static final String OBJ[] = {"VALUE", "BGCOLOR","FONTCOLOR", "FONT", "ALIGN","BORDERCOLOR",
								"BORDERTHICKNESS"};
	
	
	private static final String ALIGN_LEFT = "LEFT";
	private static final String ALIGN_CENTER = "CENTER";
	private static final String ALIGN_RIGHT = "RIGHT";
	private static final String BOLD = "BOLD";
	private static final String ITALIC = "ITALIC";
	private static final String PALIN = "PALIN";
	
	/**
	 * debug prints trace lines. syntaxCheck is set only during checkSyntax and forces every branch
	 * and statement to be parsed, whatever its condition.
	 */
	private boolean debug = false;
	private boolean syntaxCheck = false;
	
	/**
	 * State of the current parse call, read by parseExpression.
	 */
	ReportCell cell;
	Object data;
	int dataType;	
	
	IFormat cellFormat;

	/**
	 * Fixes row, column, page and section at 1 in the FormulaParser base.
	 */
	public ScriptParser(ReportTable table, Report report)
	{
		super(table, 1, 1, 1, 1, report);
	}
	
	public ScriptParser(ReportTable table, int row, int column, int page, int section,
												Report report)
	{
		super(table, row, column, page, section, report);
	}

	/**
	 * Delegates with no pre-aggregation or result columns.
	 */
	public ReportCell parse(ReportCell cell, Object data, String scripttext, int row,
								IFormat cellFormat) throws Exception 
	{
		return parse(cell, data, scripttext, row,cellFormat,null,null);		
	}
	
	public ReportCell parse(ReportCell cell, Object data, String scripttext, int row,
			IFormat cellFormat,Vector preAggCol,Vector resultCol) throws Exception 
	{		
		this.preAggCol=preAggCol;
		this.resultCol=resultCol;
		this.cellFormat = cellFormat;
		this.row = row;
		// A null data object returns the cell untouched without reading the script at all.
		if(data == null)
			return cell;
		
		// The type is mapped the same way as in Script.applyScript and is passed to parseExp for
		// VALUE assignments.
		dataType = DataType.findType(data);
    	dataType = DataType.mapType(dataType);
		
		this.cell = cell;
		this.data = data;
		// Starting at position 0 with doit true, every top-level statement is applied to cell,
		// which is changed in place and returned.
		parseBlock(scripttext, 0, true);
		return cell;
	}
	
	/**
	 * Runs the whole text against a fresh ReportCell so that assignments have somewhere to land.
	 * syntaxCheck is cleared on both exits so later parse calls evaluate conditions normally, and
	 * any exception becomes false.
	 */
	public boolean checkSyntax(String text)
	{
		try
		{				
			this.cell = new ReportCell();
			this.cellFormat = cellFormat;		
			syntaxCheck = true;
			row = 0;
			parseBlock(text, 0, true);	
			syntaxCheck = false;	
		}
		catch (Exception ex2)
		{
			syntaxCheck = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Collects characters into statement until a semicolon outside quotes, then passes the
	 * statement to parseStatement when doit or syntaxCheck is set.
	 */
	private void parseBlock(String scripttext, int topos, boolean doit) throws Exception
	{			
		if (debug) System.out.println("PARSE BLOCK");
		
		// true while outside a quoted string
		boolean lookforclosequote = true;		
		String statement = "";

		for(int i = topos; i < scripttext.length(); i++)
		{
			
			char ii;
			// An i followed by an f, in either case and outside quotes, starts a conditional.
			// parseIF returns the index just past the whole construct, and subtracting 1 offsets
			// the loop's i++.
			if(lookforclosequote && equals((ii = scripttext.charAt(i)), 'i') && i + 1 < scripttext.length() &&
				equals(scripttext.charAt(i + 1), 'f'))
			{
				i = parseIF(scripttext, i + 2) - 1;
				statement = "";	
				continue; 
			}			
						
			if(lookforclosequote && (ii = scripttext.charAt(i)) == ';')
			{
				if (doit  || syntaxCheck) parseStatement(statement);
				statement = "";
				continue; 
			}
			
			// A double quote not preceded by a backslash toggles the quote state. The quote itself
			// is kept in the text so later parsing still sees the string literal.
			if(((ii = scripttext.charAt(i)) == '\"') && (i <= 0 || scripttext.charAt(i - 1) != '\\'))
			{
				statement = statement + ii;
				lookforclosequote = !lookforclosequote;
				continue;
			}
			statement = statement + ii;	
		}
	}

	/**
	 * Case-insensitive character comparison, so IF and If are recognized as well as if.
	 */
	private boolean equals(char c, char d)
	{
		return Character.toUpperCase(c) == Character.toUpperCase(d);
	}

	/**
	 * Returns the index just after the last branch it handled. state records whether any branch so
	 * far has been chosen, so the final else runs with !state only when none was.
	 */
	private int parseIF(String scripttext, int topos) throws Exception
	{
		if (debug) System.out.println("PARSE IF");			
		String statement = parseIFExpression(scripttext, topos);
		// The expression text includes any spaces before the opening parenthesis, so this lands
		// just after the closing one.
		int startpos = topos + statement.length();
		
		boolean state = parseBoolean(statement);	
		if (debug) System.out.println("STATE = " + state);	
		
    	startpos = parseThen(scripttext, startpos, state);
    	
    	// check if next statement is an else if
    	while (scripttext.substring(startpos).trim().toLowerCase().startsWith("else if"))
    	{    		
    		if (debug) System.out.println("PARSE ELSE IF");		   	
	    	
	    	// get position of the else if from the beginning of the scripttext
	    	int elseifpos = scripttext.toLowerCase().indexOf("else if", startpos) + 7;
	    	statement = parseIFExpression(scripttext, elseifpos);
	 		startpos = elseifpos + statement.length();  	
	    		    	
	    	// Once a branch has matched, later else-if bodies are passed doit false, so they are
	    	// still scanned and startpos moves past them. In syntax-check mode every condition is
	    	// evaluated instead.
	    	if ( state && !syntaxCheck)  // means prev statement was true hence...
	    		startpos = parseThen(scripttext, startpos, false);	    		
	    	else // check state for else if expression...
	    	{
	    		state = parseBoolean(statement);		     		
	    		if (debug) System.out.println("STATE = " + state);
	    		
	    		startpos = parseThen(scripttext, startpos, state);
	    	}	    	
    	}
    	
    	// check to see if there's an else statement
    	if (scripttext.substring(startpos).trim().toLowerCase().startsWith("else"))
    	{
    		if (debug) System.out.println("PARSE ELSE");			    	
    		
    		// get position of the else statement from the beginning of the script text
    		int elsepos = scripttext.toLowerCase().indexOf("else", startpos) + 4; 
	    	startpos = parseThen(scripttext, elsepos, !state);
    	}
	
    	return startpos;
	}
	
	/**
	 * Returns the text from topos up to and including the parenthesis that brings the depth back
	 * to zero. Leading whitespace and parentheses inside quotes are kept; reaching the end of the
	 * text first throws.
	 */
	private String parseIFExpression(String scripttext, int topos) throws Exception
	{
		boolean lookforclosequote = true;
		int parencount = 0;
		String statement = "";
		
		for(int i=topos; i<scripttext.length(); i++)
		{
			char ii;
			if(lookforclosequote && (ii = scripttext.charAt(i)) == '(')
			{				
				statement = statement + ii;								
				parencount++;
				continue;  
			}
			if(lookforclosequote && (ii = scripttext.charAt(i)) == ')')
			{					
				statement = statement + ii;
				parencount--;				
				if(parencount == 0)
				{
					if (debug) System.out.println("IF STAT = " + statement);					
					return statement;
				}
				continue;
			}			
			if(((ii = scripttext.charAt(i)) == '\"') && (i <= 0 || scripttext.charAt(i - 1) != '\\'))
			{
				statement = statement + ii;
				lookforclosequote = !lookforclosequote;
				continue;
			}
			statement = statement + ii;	
		}
		throw new Exception("ScriptParser:  Invalid Script");
	}
	
	/**
	 * Reads one branch body starting at topos and returns the index just after it. The body is
	 * either a braced block, whose outer braces are stripped and whose content goes to parseBlock,
	 * or a single statement ending at a semicolon at depth 0. Text that ends before either
	 * terminator throws.
	 */
	private int parseThen(String scripttext, int topos, boolean doit) throws Exception
	{
		if (debug) System.out.println("PARSETHEN");	
		    	
		boolean finddoublequote = true;
		int braces = 0;
		String block = "";
		    	
    	for(int i=topos; i<scripttext.length(); i++)
    	{    					  			
			char ii;
			if(finddoublequote && (ii = scripttext.charAt(i)) == '{')
			{				
				// the outermost brace is not part of the block
				if(braces != 0)
					block = block + ii;								
				braces++;
				continue; 
			}
			
			if(finddoublequote && (ii = scripttext.charAt(i)) == '}')
			{
				braces--;				
				if(braces != 0)				
					block = block + ii;					

				if(braces == 0)
				{
					// The body is parsed only when doit or syntaxCheck holds, otherwise just
					// skipped. Any nested if is handled by this recursive parseBlock call.
					if(doit || syntaxCheck)  parseBlock(block, 0, doit);
					return i + 1;
				}
				continue;
			}		
			
			if(((ii = scripttext.charAt(i)) == '\"') && (i <= 0 || scripttext.charAt(i - 1) != '\\'))
			{
				block = block + ii;
				finddoublequote = !finddoublequote;
				continue;
			}
			
			if(finddoublequote && (ii = scripttext.charAt(i)) == ';' && braces == 0)
			{	
				if(doit  || syntaxCheck) 
					parseStatement(block);
				return i + 1;
			}			
			block = block + ii;							
    	} // end for
    	
    	throw new Exception("ScriptParser:  Invalid Script 2");
	}

	private void parseStatement(String scripttext) throws Exception
	{
		if (debug) System.out.println("PARSE STATEMENT = " + scripttext);		
	    	
    	// Only the first = splits the statement, so any later ones stay in the expression. For
    	// example, "BGCOLOR = [255,0,0]" gives left "BGCOLOR" and right " [255,0,0]". Text with no
    	// =, or ending in =, is ignored.
    	int index =scripttext.indexOf("=");    	
    	if(index < 0 || index == scripttext.length()-1)
    		return;	    			
    	// e.g. xxx = something
    	parseExpression(scripttext.substring(0, index).trim(), scripttext.substring(index + 1));
	}
	
	/**
	 * The left side is matched case-insensitively as a substring, in a fixed order; FONTCOLOR is
	 * tested before FONT because "FONTCOLOR" also contains "FONT". A left side matching none of
	 * them throws.
	 */
	private void parseExpression(String left, String right) throws Exception
	{		
		if (left.toUpperCase().indexOf(OBJ[VALUE]) >= 0)
		{			
			// In syntax-check mode a VALUE assignment is accepted when it is a quoted literal, or
			// when parse returns something other than the very same string object. It is also
			// accepted when parse throws but the text reads as a number; anything else throws.
			if (syntaxCheck)
			{
				String _right = right.trim();
		
				if (debug) System.out.println("RIGHT EXP = " + _right);
				if (_right.startsWith("\"") && _right.endsWith("\""))
					return;
					
				try
				{
					if (parse(_right, FormulaParser.getSQLType(_right, table, report), -1) != _right)
						return;
				}
				catch(Exception ex)
				{
					parseDouble(_right);
					return;
				}
				throw new Exception("Invalid Expression!");		
			}
			else
				cell.setText(FormatUtil.formatLabel(parseExp(right,dataType), cellFormat));
		}
		else if (left.toUpperCase().indexOf(OBJ[BGCOLOR]) >= 0)
		{
			// Outside VALUE, syntax checks still apply the assignment to the throwaway cell, so a
			// malformed color, font or number fails the check by throwing.
			cell.setBgColor(parseColor(right));
		}
		else if(left.toUpperCase().indexOf(OBJ[FONTCOLOR]) >= 0)
		{
			cell.setFontColor(parseColor(right));
		}
		else if(left.toUpperCase().indexOf(OBJ[FONT]) >= 0)
		{
			cell.setFont(parseFont(right));
		}
		else if(left.toUpperCase().indexOf(OBJ[ALIGN]) >= 0)
		{
			cell.setAlign(parseAlignment(right));
		}
		else if(left.toUpperCase().indexOf(OBJ[BORDERCOLOR]) >= 0)
		{
			cell.setBorderColor(parseColor(right));
		}
		else if(left.toUpperCase().indexOf(OBJ[BORDERTHICKNESS]) >= 0)
		{
			// The thickness is truncated to int, so 1.9 becomes 1.
			cell.setBorder((int) parseDouble(right));
		}
		else
		{
			if (debug) System.out.println("SKIP STATEMENT");
			throw new Exception("ScriptParser:  Invalid Script 3");
		}
	}

	/**
	 * Uses the text between the first [ and the first ], split by getParam into red, green and
	 * blue. For example, "[255, 128, 0]" yields Color(255, 128, 0), and fractional parts are
	 * truncated.
	 */
	Color parseColor(String str) throws Exception
	{
		str = str.substring(str.indexOf("[") + 1, str.indexOf("]"));
		String vec[] = getParam(str);
		
		Color color = new Color((int) parseDouble(vec[0]), (int) parseDouble(vec[1]),
						(int) parseDouble(vec[2]));

		return color;
	}

	/**
	 * The bracketed list holds name, style and size in that order. The name goes through
	 * parseString, the style through parseFontStyle, and the size is truncated to int.
	 */
	Font parseFont(String str) throws Exception
	{
		str = str.substring(str.indexOf("[") + 1, str.indexOf("]"));
		String vec[] = getParam(str);
		
		Font font = FontTable.newFont(parseString(vec[0]), parseFontStyle(vec[1]),
						(int) parseDouble(vec[2]));
		return font;
	}
	
	/**
	 * Flags combine: "BOLD ITALIC" gives Font.BOLD | Font.ITALIC, and text containing neither word
	 * gives Font.PLAIN.
	 */
	int parseFontStyle(String str) throws Exception
	{
		int fontstyle = Font.PLAIN;
		if(str.toUpperCase().indexOf(BOLD) >= 0)
			fontstyle |= Font.BOLD;
		if(str.toUpperCase().indexOf(ITALIC) >= 0)				
			fontstyle |= Font.ITALIC;
		return fontstyle;
	}
		

	/**
	 * LEFT maps to 1 and RIGHT to 2; anything else, CENTER included, maps to 0. LEFT is tested
	 * first, so text containing both words gives 1.
	 */
	short parseAlignment(String str) throws Exception
	{
		if(str.toUpperCase().indexOf(ALIGN_LEFT) >= 0)
			return 1;
		else if(str.toUpperCase().indexOf(ALIGN_RIGHT) >= 0)
			return 2;

		return 0;
	}
		
	/**
	 * The data object stored by the last parse call whose data was non-null.
	 */
	public Object getValue()
	{
		return data;
	}

}
