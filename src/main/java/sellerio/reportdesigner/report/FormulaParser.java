/*
 * Evaluates report formula text of the form name(params) and returns a Boolean, number, date/time,
 * string or image value for a requested data type. parseExp picks a type-specific method; each one
 * splits the name from the text between the first '(' and the last ')', tries the declaration
 * table first, then its own function table, and treats an unknown name as a wrapper around its
 * inner text. Parameters are split by getParam and evaluated recursively. The row and the
 * precomputed aggregate lists are set by each parse call and read by the column lookups.
 */
package sellerio.reportdesigner.report;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.DateTimeFormat;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IFunctionConstants;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.LocaleDateTimeFormat;
import sellerio.reportdesigner.util.LocaleNumericFormat;
import sellerio.reportdesigner.util.LogicalFormat;
import sellerio.reportdesigner.util.NumericFormat;
import sellerio.reportdesigner.util.StringFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
 * The numeric codes used in the switches are indexes into the DECL, BOOL_FUNC, DATE_FUNC,
 * NUM_FUNC, STR_FUNC and CALENDAR_CONST tables, so those tables' order decides which branch a name
 * reaches.
 */
public class FormulaParser implements IFunctionConstants
{
	/**
	 * Source of column data and column IDs, and of the header and footer cells searched for named
	 * values.
	 */
	ReportTable 	table;
	/**
	 * Current data row, set by each parse call; a negative row makes column lookups without an
	 * aggregation fall back to the FIRST aggregate.
	 */
	int 			row= -1;
	/**
	 * Stays null when the report is null; the calendar and date-text helpers then use the JVM
	 * defaults.
	 */
	private Locale 	locale;
	private TimeZone timeZone;
//for multi page
	private int page= 1;
	private int section= 1;
	private int totalPages= 1;
	private int totalSections= 1;	
//for Aggregation
	protected Vector preAggCol;
	protected Vector resultCol;
	protected Report report;
	
	
	/**
	 * Single-page form: page, section and both totals are 1.
	 */
	public FormulaParser(ReportTable table, Report report) {
		this(table,1, 1, 1, 1, report);
	}
		
	/**
	 * The report may be null, in which case locale, time zone and report-level lookups are all
	 * skipped.
	 */
	public FormulaParser(ReportTable table, int page, int section, int totalPages, int totalSections, Report report) 
	{
		this.table= table;
		if( report != null)
		{
			this.locale= report.getLocale();
			this.timeZone= report.getTimeZone();
		}
		this.page= page;
		this.section= section;
		this.totalPages= totalPages;
		this.totalSections= totalSections;
		this.report= report;
	}

	/**
	 * Evaluates with row -1, so plain column references resolve to aggregates, then turns the
	 * value into text with the format created for the mapped type.
	 */
	public String parse(String formula, int type) throws Exception 
	{
		IFormat format= FormatUtil.createFormat(DataType.mapType(type), locale, timeZone);	
		return format.format(parse( formula, type, -1));
	}	

	/**
	 * With no precomputed aggregates, getComputedValue works every aggregate out from the table
	 * data.
	 */
	public Object parse(String formula, int type, int row) throws Exception 
	{
		return parse(formula, type,row, null, null);		
	}	

	/**
	 * The aggregate lists and row are stored on the instance before evaluation, so each call
	 * replaces what the previous call set.
	 */
	public Object parse(String formula, int type, int row, Vector preAggCol, Vector resultCol) throws Exception 
	{		
		this.preAggCol= preAggCol;
		this.resultCol= resultCol;
			
		type= DataType.mapType(type);	
		this.row= row;
		return parseExp(formula, type);
	}
	
	/**
	 * Any exception thrown while parsing is caught, and the formula itself is returned; when the
	 * trimmed text is wrapped in double quotes, those quotes are removed. For example, the text
	 * "abc" in quotes, requested as a number, makes parseDouble throw and yields abc.
	 */
	protected Object parseExp( String formula, int type) throws Exception 
	{	
		try{
			switch( type)
			{
			case 0 : 		return new Boolean( parseBoolean( formula));
			// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
			case 1 : 			return new Long( (long) parseDouble( formula));
			case 2 : 						
			case 11 :
			case 12 : 			return new Integer((int) parseDouble( formula));
			case 3 : 
			case 4 : 
			case 5 : 
			case 13 : 		return new Double( parseDouble( formula));
			// The parsed date is rebuilt through a default-locale, default-zone calendar, which
			// keeps only the date part for code 8 and only the time part for code 9.
			case 8 : 		return newDate( parseDate( formula));
			case 9 : 		return newTime( parseDate( formula));
			case 10: 		return newTimestamp( parseDate( formula));
			// Only a ReportImage result is returned here, as a new ReportImage filled by copy from
			// the declaration's result. Any other result leaves the switch and is re-parsed as a
			// string.
			case 15:			
				 								Object v=  parseBinary( formula);
				 								if((v != null) && (v instanceof ReportImage))
				 								{
				 									ReportImage image = new ReportImage();
				 									image.copy((ReportImage)v);
				 									return image;
				 								}

			}		
			// Type codes not listed above are evaluated as strings.
			return parseString( formula);
		}catch( Exception ex){
			String value= formula.trim();
			if( value.startsWith( "\"") && value.endsWith( "\"") )
				return value.substring( 1, value.length() - 1);
			return formula;
		}				
	}
	
	/**
	 * Cases 0 to 3 and 8 read a column by numeric index, with an optional aggregation name as the
	 * second parameter. Case 4 is a number literal, 5 a quoted string, 6 a date/time literal, 7 a
	 * boolean literal, 9 a column ID or named cell, 10 the this() value and 11 a query parameter.
	 * Any other code returns null.
	 */
	Object parseDeclaration( short declType, String formula) throws Exception
	{
		String param[];
		switch (declType) 
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 8 : 
							param= getParam( formula);
							if( param.length < 2)
								return getValue( row, (int) parseDouble( param[0]));
							return getValue( row, (int) parseDouble( param[0]), parseAggregation( param[1]));

			case 4 : 	return new Double( formula.trim());
			// Takes the text between the first and the last double quote and unescapes \" to ".
			// For example, the quoted text a\"b becomes a"b.
			case 5 : 		return	QbUtil.replace(
													formula.substring(formula.indexOf("\"")+1, formula.lastIndexOf("\""))
													,"\\\"", "\"");
			// The literal is passed through parseString first, so quoted or computed text works;
			// if that throws, the raw text is used as is.
			case 6 :	
											String sTime;
											try{
												sTime= parseString(formula);
											}catch( Exception ex)
											{
												sTime= new String( formula);
											}
											// Tokens are split on slash, space and colon. With six
											// or seven tokens they are read as month, day, year,
											// hour, minute, second and an optional last value.
											int[] time= getTime(sTime);
											if( time.length == 6)
												return new java.sql.Timestamp( time[2] - 1900, time[0] - 1, time[1], 
																time[3], time[4], time[5], 0);
											else if ( time.length == 7)
												return new java.sql.Timestamp( time[2] - 1900, time[0] - 1, time[1], 
																time[3], time[4], time[5], time[6]);
											// With any other token count, a colon anywhere in the
											// text gives a Time from the first three tokens as
											// hour, minute and second. Otherwise the tokens give a
											// Date as month, day and year. Fewer than three tokens
											// makes the array access throw.
											if( sTime.indexOf( ":") >= 0)
												return new java.sql.Time( time[0], time[1], time[2]);
											return new java.sql.Date( time[2] - 1900, time[0] - 1, time[1]);							
			// Any text other than true, ignoring case and surrounding whitespace, gives false.
			case 7 : 		return new Boolean( formula.trim().toLowerCase().equals( "true"));
																
			case 9 :
							param= getParam( formula);
							if( param.length < 2)
								return getValue( row, parseString( param[0]));
							return getValue( row, parseString( param[0]), parseAggregation( param[1]));
			case 10 :
							// The base getValue() always throws, so this() fails here unless that
							// method is overridden.
							return getValue();
			case 11 :
					param= getParam( formula);
					if( param.length > 0)
						return getQueryParameter( (int) parseDouble( param[0]));						
		}		
		return null;		
	}
				
	/**
	 * A token that is not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	private int[] getTime( String time) throws Exception
	{
		StringTokenizer sToken= new StringTokenizer( time, "/ :");
		int tokens[]= new int[ sToken.countTokens()];
		for( int i= 0; i < tokens.length; i++)
			tokens[i]= Integer.parseInt( sToken.nextToken().trim());
		return tokens;	
	}
	
	/**
	 * Text without '(' is a boolean literal. Codes 0 to 5 compare values, 6 negates, 7 is true
	 * when both values match, 8 is exclusive or, 9 is not-and, 10 is not-or, 11 and 12 are all-of
	 * and any-of over any number of parameters, and 13 chooses the second or third parameter by
	 * the first.
	 */
	boolean parseBoolean(String formula) throws Exception 
	{
		int s1= formula.indexOf( "(");
		if( s1 == -1)
			return  formula.trim().toLowerCase().equals( "true");
		int s2= formula.lastIndexOf( ")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring( s1 + 1, s2);
		
		short declType= getDeclaration(funcName);
		if( declType >= 0)
			return ((Boolean) parseDeclaration(declType, param)).booleanValue();
	
		String[] sParam;
		short func= getBooleanFunction(funcName);
		switch (func) 
		{
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 : 	
									sParam= getParam( param);
									// The comparison type comes from the first operand only.
									// Because getType throws on text without '(', that operand
									// must be a function or declaration call. For code 0, the
									// third operand is the value tested against the range given by
									// the first two.
									return compare(func, getType( sParam[0]), sParam);
			case 6: 		return !parseBoolean( param);
			case 7: 	sParam=getParam( param);
								boolean a= parseBoolean( sParam[0]);
								boolean b= parseBoolean( sParam[1]);
								return a && b || !a && !b;
			case 8: 	sParam= getParam( param);
								a= parseBoolean( sParam[0]);
								b= parseBoolean( sParam[1]);
								return a && !b || !a && b;
			case 9: sParam= getParam( param);
								a= parseBoolean( sParam[0]);
								b= parseBoolean( sParam[1]);
								return !a || !b;
			case 10: 	sParam= getParam( param);
								a= parseBoolean( sParam[0]);
								b= parseBoolean( sParam[1]);
								return !(a || b) ;
			// getParam always returns at least one element, so an empty parameter list evaluates
			// parseBoolean on an empty string, which is false, and the result is false.
			case 11:	a= true; 
							sParam= getParam( param);
							for(int i= 0; i < sParam.length; i++)
								a= a && parseBoolean( sParam[i]);
							return a;
			case 12: 	a= false;
							sParam= getParam( param);
							for(int i= 0; i < sParam.length; i++)
								a= a || parseBoolean( sParam[i]);
							return a;
			case 13: 	sParam= getParam( param);
								return parseBoolean( sParam[0]) ? parseBoolean( sParam[1]) 
														: parseBoolean( sParam[2]);
		}		
		// An unknown name is treated as a wrapper: only its inner text is evaluated.
		return parseBoolean( param);
	}
	
	// An unmatched comparison falls through to the next data type: numeric, date, string, boolean
	private boolean compare( short func, short dataType, String[] data) throws Exception
			{	
		try{
			switch( dataType )
			{
				// Numeric case: for code 0, with operands 1, 5 and 3, x=1, y=5 and z=3, and 1 <= 3
				// <= 5 gives true. Both bounds are inclusive.
				case 4: 	double x= parseDouble( data[0]);
										double y= parseDouble( data[1]);
										switch ( func )
										{ 
											case 0: 
											{
													double z= parseDouble( data[2]);
													return  z >= x && z <= y;
											}
											case 1: return  x >= y;
											case 2: return  x <= y;
											case 3: return x == y;
											case 4 : return x > y;
											case 5 : return x < y;
										}
				// Date case; the range test for code 0 is inclusive because it requires the date
				// to be neither before date1 nor after date2.
				case 6: 	java.util.Date date1= parseDate( data[0]);
														java.util.Date date2= parseDate( data[1]);
														switch ( func )
														{ 
															case 0:
																					java.util.Date date3= parseDate( data[2]);
																					return ! date3.before( date1) && ! date3.after( date2);
															case 1: return  date1.after( date2) || date1.equals( date2);
															case 2: return date1.before( date2) || date1.equals( date2);
															case 3 : return date1.equals( date2);
															case 4 : return date1.after( date2);
															case 5 : return date1.before( date2);
														}
				// Strings are ordered by String.compareTo, which compares UTF-16 code units and is
				// case-sensitive, so "B" sorts before "a".
				case 5: 	String string1= parseString( data[0]);
											String string2= parseString( data[1]);
											switch ( func )
											{ 
												case 0:
																		String string3= parseString( data[2]);
																		return string3.compareTo(string1) >= 0 && string3.compareTo(string2) <= 0;
												case 1: return  string1.compareTo(string2) >= 0;
												case 2: return  string1.compareTo(string2) <= 0;
												case 3 : return string1.equals( string2); 
												case 4 : return string1.compareTo(string2) > 0;
												case 5 : return string1.compareTo(string2) < 0;
											}
				case 7: 		switch ( func )
														{ 
															case 0:
															case 1:
															case 2:
															case 4: 
															// Booleans support only the equality test; every
															// ordering code throws, and the catch below wraps
															// that error.
															case 5:  throw new Exception( "Cannot compare boolean object!");
															case 3 : return parseBoolean( data[0]) == parseBoolean( data[1]);
														}		
			}
		}catch( Exception ex)
		{
			// Every failure inside the switch, including parse errors in any operand, comes out as
			// this message followed by the cause's stack trace text.
			throw new Exception("Compare object must have same data type : " + IOUtil.getStackTrace(ex));
		}
		// Reached when the data type code is not one of 4, 5, 6 or 7, or when a function code
		// outside 0 to 5 falls through every case.
		throw new Exception("Unknown compare type!");
	}
	

	/**
	 * Text without '(' is rejected because dates have no literal form outside a declaration. Code
	 * 0 returns the current timestamp, 1 the current date, 2 the current time, 3 adds an amount to
	 * a calendar field, 4 rolls a field, 5 chooses a value by a condition, and 6 builds a
	 * Timestamp from milliseconds.
	 */
	java.util.Date parseDate(String formula) throws Exception 
	{
		int s1= formula.indexOf( "(");
		if( s1 == -1)
			throw new Exception("FormulaParser: invalid DateTime function!") ;
		int s2= formula.lastIndexOf( ")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring( s1 + 1, s2);
		
		short declType= getDeclaration(funcName);
		if( declType >= 0)
			return (java.util.Date) parseDeclaration(declType, param);
		
		String sParam[];
		short func= getDateTimeFunction(funcName);
		switch (func) 
		{
			case 0 :
												return newTimestamp( new java.util.Date());	
			case 1	:	  
												return newDate( new java.util.Date());

			case 2: 
												return newTime( new java.util.Date());				
			case 3:
												
												sParam= getParam( param);
												Calendar calendar = createCalendar( locale, timeZone);
												calendar.setTime( parseDate( sParam[0]));
												// Calendar.add carries into larger fields; adding 1
												// to the month field in December moves the year
												// forward.
												calendar.add(parseCalendarField( sParam[1]), (int) parseDouble( sParam[2]));
												return calendar.getTime();
			case 4:  
													sParam= getParam( param);
													 calendar = createCalendar( locale, timeZone);
													 calendar.setTime( parseDate( sParam[0]));
													 int field= parseCalendarField( sParam[1]);
													 int amount= (int) parseDouble( sParam[2]);
													 // roll changes one field without carrying and is
													 // applied one step at a time |amount| times. For
													 // example, -3 gives three downward steps, and 0
													 // leaves the date unchanged.
													 boolean up= amount > 0; 
													 amount= (int) Math.abs((double) amount);
													 for(int i= 0; i < amount; i++)
														 calendar.roll(field, up);
												
												return calendar.getTime();
			case 5: 	sParam= getParam( param);
							return parseBoolean( sParam[0]) ? parseDate( sParam[1]) 
													: parseDate( sParam[2]);
		
			case 6:
											 	sParam= getParam( param);
											 	// The number is taken as milliseconds since the
											 	// epoch and truncated to a long.
											 	return new Timestamp( (long) parseDouble( sParam[0]));

		}		
		return parseDate( param);
	}
	
	
	/**
	 * Text without '(' returns the part between the first and the last double quote, with \"
	 * unescaped. If there is no quote, or only one, the text is returned unchanged, including its
	 * whitespace.
	 */
	String parseString(String formula) throws Exception 
	{
		int s1= formula.indexOf("(");
		
		if( s1 == -1)
		{
			int s3= formula.indexOf( "\"");
			int s4= formula.lastIndexOf( "\"");
			if( s3 >= 0 && s4 != s3)
				return QbUtil.replace(formula.substring(s3 + 1, s4),
														"\\\"", "\"");
			return formula;
		}	
		int s2= formula.lastIndexOf(")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring(s1 + 1, s2);

		short declType= getDeclaration(funcName);
		if( declType >= 0)
		{
			Object data= parseDeclaration(declType, param);	
			// A null declaration result becomes an empty string rather than the text null.
			if( data == null)
				return "";
			return data.toString();
		}	
		String sParam[];
		short func= getStringFunction(funcName);
		switch (func) 
		{
			case 0:
									return parseString( param).toUpperCase();
			case 1: 
									return parseString( param).toLowerCase();
			case 2 : 
									sParam= getParam( param);
									String value= parseString( sParam[0]);
									int length= (int) parseDouble( sParam[1]);
									// A negative length keeps the whole value; for example, abcdef
									// with length 3 gives abc.
									if( length >= 0 && value.length() > length)
										return value.substring( 0, length);
									
									return value;
			case 3 :
									sParam= getParam( param);
									// Two parameters take the text from the start index to the
									// end; three take the range [start, end). An out-of-range
									// index throws StringIndexOutOfBoundsException.
									if( sParam.length == 2)
										return parseString( sParam[0]).substring( (int) parseDouble( sParam[1]));
									return parseString( sParam[0]).substring( (int) parseDouble( sParam[1]), 
																				(int) parseDouble( sParam[2]));
			case 4: 
									sParam= getParam( param);
									String result= "";
									for(int i= 0; i < sParam.length; i++)
										result= result + parseString( sParam[i]);
									return result;
			case 5: 
									sParam= getParam( param);
									// With three parameters, the text is substituted through
									// QbUtil.replace. Otherwise the four-parameter form splices:
									// abcdef with 1, 3 and X keeps a, inserts X and resumes at
									// index 3, giving aXdef.
									if( sParam.length == 3)									
										return QbUtil.replace(parseString( sParam[0]), 
												parseString( sParam[1]), parseString( sParam[2]));
									value= parseString( sParam[0]);
									return value.substring(0, (int) parseDouble( sParam[1])) + 
												parseString( sParam[3]) +
												value.substring( (int) parseDouble( sParam[2]));
			case 6: 		
									sParam= getParam( param);
									return new StringBuffer( parseString( sParam[0])).insert((int) parseDouble( sParam[1]), 
																	parseString( sParam[2])).toString();
			case 7: 
							// The page label includes the section only when there is more than one
							// section; for example, page 2 of section 3 gives 2-3.
							return this.totalSections > 1 ? this.page + "-" + this.section : this.page + "";
				
			case 8: 
							return this.totalPages + "";
						
			case 9: 
							return this.totalSections + "";
							
			// With one parameter, whole numbers drop the fraction: 4.0 gives 4, and 4.5 stays 4.5.
			case 10 : sParam= getParam( param);
								if( sParam.length == 1)
								{
									double thisDoub= parseDouble( sParam[0]);
									if( thisDoub % 1.0 == 0)
										return (int) thisDoub + "";
									else
										return thisDoub + "";
								}

								double thisDoub= parseDouble( sParam[0]);
								int fullDecimal= (int) parseDouble( sParam[1]);
								// A negative decimal count is clamped to 0. When a third parameter
								// evaluates to false and decimals are above 0, the value is
								// floored to that many places first; for example, 2.678 with 2
								// gives floor(267.8)/100 = 2.67.
								if( fullDecimal < 0) fullDecimal= 0;
								if( sParam.length > 2 && fullDecimal > 0 && !parseBoolean( sParam[2]))
								{
									thisDoub= ( ( Math.floor( (thisDoub * Math.pow( 10, fullDecimal)))))/ Math.pow( 10, fullDecimal);
								}		
								NumericFormat format= new NumericFormat();
								format.decimal= fullDecimal;
								return format.format(new Double(thisDoub));					
			// SimpleDateFormat patterns for the full weekday name, the full month name, the am/pm
			// marker and the era, using the report locale and zone when set.
			case 11 : return getDateTimeText(locale, timeZone, "EEEEE", parseDate( param));
			case 12 :	 return getDateTimeText(locale, timeZone, "MMMMM", parseDate( param));
			case 13	 : return getDateTimeText(locale, timeZone, "a", parseDate( param));				  
			case 14 	 : return getDateTimeText(locale, timeZone, "G", parseDate( param));	
			case 15: 
									sParam= getParam( param);
									// The date is rebuilt through a calendar in the report locale
									// and zone. Without a second parameter it prints via
									// Timestamp.toString; otherwise the second parameter is a
									// SimpleDateFormat pattern.
									java.util.Date date= newTimestamp(parseDate( sParam[0]), locale, timeZone);
									if( sParam.length == 1)
										return date.toString();
									return getDateTimeText(locale, timeZone, parseString( sParam[1]), date);
			case 16 		: 
									sParam= getParam( param);
									date= newTime(parseDate( sParam[0]), locale, timeZone);
									if( sParam.length == 1)
										return date.toString();
									return getDateTimeText(locale, timeZone, parseString( sParam[1]), date);	
			case 17 	: 
									sParam= getParam( param);
									 date= newDate(parseDate( sParam[0]), locale, timeZone);
									if( sParam.length == 1)
										return date.toString();
								return getDateTimeText(locale, timeZone, parseString( sParam[1]), date);
			case 18: 	sParam= getParam( param);
									return parseBoolean( sParam[0]) ? parseString( sParam[1]) 
															: parseString( sParam[2]);
				
		}		
		return parseString( param);										
	}
	
	/**
	 * A quoted literal returns its unescaped text, and a declaration returns its raw result. Any
	 * other function name returns null, which parseExp then re-parses as a string.
	 */
	Object parseBinary(String formula) throws Exception 
	{
		int s1= formula.indexOf("(");
		
		if( s1 == -1)
		{
			int s3= formula.indexOf( "\"");
			int s4= formula.lastIndexOf( "\"");
			if( s3 >= 0 && s4 != s3)
				return QbUtil.replace(formula.substring(s3 + 1, s4),
														"\\\"", "\"");
			// Text without '(' and without a matching pair of quotes cannot form a binary value.
			throw new Exception("FormulaParser: invalid binary function!") ;
		}	
		int s2= formula.lastIndexOf(")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring(s1 + 1, s2);

		short declType= getDeclaration(funcName);
		if( declType >= 0)
		{
			return parseDeclaration(declType, param);	
		}	
		return null;		
	}	
		
	/**
	 * A null locale uses the default locale; a null zone leaves the formatter's default zone in
	 * place.
	 */
	private String getDateTimeText(Locale locale, TimeZone timeZone, String format, java.util.Date date)
	{
		SimpleDateFormat  sdf;
		if( locale == null)
		     sdf = new SimpleDateFormat(format);
		else
			sdf = new SimpleDateFormat(format,locale);

        if( timeZone != null)
        	sdf.setTimeZone(timeZone);
        return sdf.format(date);
	}

	private Calendar createCalendar(Locale locale, TimeZone timeZone)
	{
		Calendar calendar;
        if( locale == null)
            	calendar= Calendar.getInstance();
       		else
            	calendar= Calendar.getInstance(locale);
        if( timeZone != null)
        	calendar.setTimeZone(timeZone);		
        return calendar;
	}
	
	private java.sql.Timestamp newTimestamp( java.util.Date date)
	{
		return newTimestamp(date, null, null);
	}	

	/**
	 * Calendar fields are read in the given zone and handed to the deprecated Timestamp
	 * constructor, which takes the year minus 1900 and reads the fields as default-zone wall time.
	 * Milliseconds times 1,000,000 gives nanoseconds; for example, 250 ms becomes 250000000.
	 */
	private java.sql.Timestamp newTimestamp( java.util.Date date, Locale locale, TimeZone timeZone)
	{
		Calendar calendar= createCalendar(locale, timeZone);
		calendar.setTime( date);
		return new java.sql.Timestamp( calendar.get( Calendar.YEAR) - 1900, 
									calendar.get( Calendar.MONTH), 
									calendar.get( Calendar.DATE), 
									calendar.get( Calendar.HOUR_OF_DAY), 
									calendar.get( Calendar.MINUTE), 
									calendar.get( Calendar.SECOND), 
									calendar.get( Calendar.MILLISECOND) * 1000000);
	}	

	private java.sql.Time newTime( java.util.Date date)
	{
		return newTime(date, null, null);
	}	

	/**
	 * Only hour, minute and second are kept; the date part and the milliseconds are dropped.
	 */
	private java.sql.Time newTime( java.util.Date date, Locale locale, TimeZone timeZone)
	{
		Calendar calendar= createCalendar(locale, timeZone);
		calendar.setTime( date);
		return new java.sql.Time( calendar.get( Calendar.HOUR_OF_DAY), 
									calendar.get( Calendar.MINUTE), 
									calendar.get( Calendar.SECOND));
	}	

	private java.sql.Date newDate( java.util.Date date)
	{
		return newDate(date, null, null);
	}	

	/**
	 * Only year, month and day are kept; the year is offset by 1900 for the deprecated Date
	 * constructor.
	 */
	private java.sql.Date newDate( java.util.Date date, Locale locale, TimeZone timeZone)
	{
		Calendar calendar= createCalendar(locale, timeZone);
		calendar.setTime( date);
		return new java.sql.Date( calendar.get( Calendar.YEAR) - 1900, 
									calendar.get( Calendar.MONTH), 
									calendar.get( Calendar.DATE));
	}

	/**
	 * Text without '(' must parse as a Java double literal, or an error is thrown. Function codes
	 * cover arithmetic, trigonometry, rounding, statistics, factorial, string length and search,
	 * number parsing, calendar fields, day differences and a conditional choice.
	 */
	double parseDouble(String formula) throws Exception 
	{
		int s1= formula.indexOf( "(");
		if( s1 == -1)
		{
			try{
				return new Double( formula).doubleValue();
			}catch (Exception ex) {
				throw new Exception("FormulaParser: invalid numeric function!") ;
			}		
		}
		int s2= formula.lastIndexOf( ")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring( s1 + 1, s2);
		
		short declType= getDeclaration(funcName);
		if( declType >= 0)
			return IOUtil2.getValue(parseDeclaration(declType, param));
		
		String sParam[];
		short func= getNumericFunction(funcName);
		switch (func) 
		{	
			// Sum of all parameters; an empty list gives one empty parameter, which fails to
			// parse.
			case 0: 
										double sum= 0;
										sParam= getParam( param);
											for(int i= 0; i < sParam.length; i++)
												sum+= parseDouble( sParam[i]);
										return sum;
																						
			// The first parameter minus each of the rest; a single parameter is returned
			// unchanged.
			case 1: 
										sParam= getParam( param);
										double difference= 0;						
										for(int i= 0; i < sParam.length; i++)
										{
											if( i == 0)
												difference= parseDouble( sParam[0]);
											else
												difference-= parseDouble( sParam[i]);
										}
										return difference;
			case 2: 
										sParam= getParam( param);
										double product= 1;
										for(int i= 0; i < sParam.length; i++)
											product*= parseDouble( sParam[i]);
										return product;										
			// Division by zero follows double arithmetic, giving Infinity or NaN rather than an
			// exception.
			case 3: 
										sParam= getParam( param);
										return parseDouble( sParam[0]) 
											/ parseDouble( sParam[1]);
			case 4: 
										sParam= getParam( param);
										return parseDouble( sParam[0]) 
											% parseDouble( sParam[1]);
			case 5:
										sParam= getParam( param);
										// IEEEremainder rounds the quotient to the nearest
										// integer: for 5 and 3 the quotient 1.67 rounds to 2,
										// giving 5 - 6 = -1, while 5 % 3 gives 2.
										return Math.IEEEremainder( parseDouble( sParam[0]),
										parseDouble( sParam[1]));

			case 6: return Math.acos( parseDouble( param));
			case 7: return Math.cos( parseDouble( param));
			case 8: return Math.asin( parseDouble( param));
			case 9: return Math.sin( parseDouble( param));
			case 10: return Math.atan( parseDouble( param));
			case 11: 
										sParam= getParam( param);
										return Math.atan2( parseDouble( sParam[0]),
													parseDouble( sParam[1]));
			case 12: return Math.tan( parseDouble( param));
			case 13: return Math.ceil( parseDouble( param));
			case 14: return Math.exp( parseDouble( param));
			case 15: return Math.floor( parseDouble( param));
			case 16: return Math.log( parseDouble( param));
			
			// Radians to degrees; the next case converts degrees to radians.
			case 17: return parseDouble( param) * 180 / Math.PI;
			case 18: return parseDouble( param) * Math.PI / 180;
			case 19: 
										sParam= getParam( param);
										return Math.pow( parseDouble( sParam[0]), 
													parseDouble( sParam[1]));
			case 20: 		return Math.random();
			case 21: return Math.rint( parseDouble( param));
			case 22: return Math.sqrt( parseDouble( param));
			case 23: return Math.abs( parseDouble( param));
			case 24: 						
										sParam= getParam( param);
										double max= parseDouble( sParam[0]);
										for(int i= 1; i < sParam.length; i++)
											max= Math.max( max, parseDouble( sParam[i]));
										return max;
			case 25: 						
										sParam= getParam( param);
										double min= parseDouble( sParam[0]);
										for(int i= 1; i < sParam.length; i++)
											min= Math.min( min, parseDouble( sParam[i]));
										return min;
			case 26: return Math.PI;
			case 27: return Math.E;
			case 28: 
										sParam= getParam( param);
										// Counts the top-level parameters: a, b, f(c,d) gives 3.
										// An empty list still counts as 1.
										return sParam.length;
			case 29: 				
										return Aggregation.sumSquare( parseDoubleArray( param));
			case 30: 				
										return Aggregation.average( parseDoubleArray( param));
			case 31: 				
										return Aggregation.variance( parseDoubleArray( param));
			case 32: 				
										return Aggregation.standardDeviation( parseDoubleArray( param));
			case 33: 				
										// Multiplies 2 up to the number, so 5 gives 120 and 4.5
										// gives 24. Zero and negative numbers give 1.
										double number= parseDouble( param);
										if( number == 0)
											return 1;
										product= 1;
										for(int i= 2; i <= number; i++)
											product*= i;
										return product;
			case 34: return parseString( param).length();
			
			case 35: 
										sParam= getParam( param);
										if( sParam.length == 2)
											return parseString( sParam[0]).lastIndexOf( 
													parseString( sParam[1]));
										return parseString( sParam[0]).lastIndexOf( 
												parseString( sParam[1]), (int) parseDouble( sParam[2]));
			case 36: 
										sParam= getParam( param);
										if( sParam.length == 2)
											return parseString( sParam[0]).indexOf( 
													parseString( sParam[1]));
										return parseString( sParam[0]).indexOf( 
												parseString( sParam[1]), (int) parseDouble( sParam[2]));

			case 37:  return new Double( parseString( param));									
			case 38:
										sParam= getParam( param);
										Calendar calendar = createCalendar( locale, timeZone);
										calendar.setTime( parseDate( sParam[0]));
										// Returns the raw Calendar field value, so months count
										// from 0.
										return calendar.get( parseCalendarField( sParam[1]));
			case 39:
										// The millisecond difference is divided as a long by
										// 86,400,000, which truncates toward zero before floor is
										// applied. For example, 36 hours apart gives 1, and -36
										// hours gives -1.
										sParam= getParam( param);
										return Math.floor( ( parseDate( sParam[0]).getTime() - 
											parseDate( sParam[1]).getTime()) / (1000 * 60 * 60 * 24));			
			case 40: 	sParam= getParam( param);
							return parseBoolean( sParam[0]) ? parseDouble( sParam[1]) 
													: parseDouble( sParam[2]);									
		}		
		return parseDouble( param);
	}

	/**
	 * Maps the formula's value type to a java.sql.Types code. Boolean gives BIT and numeric gives
	 * DOUBLE, and everything else gives VARCHAR.
	 */
	public static int getSQLType( String formula, ReportTable table, Report report) throws Exception 
	{
		FormulaParser parser= new FormulaParser( table, report);
		switch( parser.getType(formula))
		{
			case 7:
				return java.sql.Types.BIT;
			case 6:
				// Dates are narrowed by looking at the raw text: a slash or getCurrentDate() means
				// a date part, and a colon or getCurrentTime() means a time part. Both or neither
				// gives TIMESTAMP.
				boolean date= formula.indexOf( "/") >= 0 || formula.indexOf( "getCurrentDate()") >= 0;
				boolean time= formula.indexOf( ":") >= 0 || formula.indexOf( "getCurrentTime()") >= 0;
				if( date && !time)
					return java.sql.Types.DATE;
				else if( time && !date)
					return java.sql.Types.TIME;
				else return java.sql.Types.TIMESTAMP;										
			case 4:
				return java.sql.Types.DOUBLE;
		}
		return java.sql.Types.VARCHAR;
	}

	/**
	 * Returns 4 for numeric, 5 for string, 6 for date and 7 for boolean, as compare expects.
	 * Column, ID, this() and query-parameter declarations are typed by evaluating their current
	 * value.
	 */
	short getType( String formula) throws Exception 
	{
		int s1= formula.indexOf( "(");
		if( s1 == -1)
			throw new Exception("FormulaParser: invalid function!") ;
		int s2= formula.lastIndexOf( ")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring( s1 + 1, s2);
		
		short type= getDeclaration(funcName);
		if( type >= 0)
		{
			switch ( type) 
			{
				case 0:
						return 4;				
				case 1:
						return 5;				
				case 2:
						return 6;				
				case 3:
						return 7;								
			
				case 8 : 
							return getColumnType( param);

				case 9 :
					return getIDType( param);
				case 10 :
					return getThisType();
				case 11 :					
					return getParameterType( param);
			}
			// Other declaration codes are returned as they are; the literal declarations 4 to 7
			// already equal the type codes they produce.
			return type;
		}	
		
		// The tables are checked in the order boolean, date, numeric, string, so a name found in
		// more than one table takes the first type.
		if( getBooleanFunction( funcName) >=0)
			return 7;
			
		if( getDateTimeFunction( funcName) >=0)
			return 6;
						
		if( getNumericFunction( funcName) >=0)
			return 4;				
		
		if( getStringFunction( funcName) >=0)
			return 5;				
		
		return getType( param);
	}

	/**
	 * Collects the distinct {column, aggregation} pairs a formula refers to, using a parser with
	 * no report.
	 */
	public static void getAggrColumn( String formula, ReportTable table, Vector pairs) throws Exception 
	{
		new FormulaParser( table, null).getAggrColumn( formula, pairs);
	}

	/**
	 * Follows only the leading name at each level: a declaration records its pair, and any other
	 * name recurses into the text between its first '(' and last ')'.
	 */
	void getAggrColumn( String formula, Vector pairs) throws Exception 
	{
		int s1= formula.indexOf( "(");
		if( s1 == -1)
			return; 
		int s2= formula.lastIndexOf( ")");
		String funcName= formula.substring(0, s1).trim();
		String param= formula.substring( s1 + 1, s2);
		
		short type= getDeclaration(funcName);
		if( type >= 0)
		{
			switch ( type) 
			{
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 8 : 
									String[] sParam= getParam( param);
									int pair[]= new int[2];
									// With no aggregation parameter, pair[1] keeps Java's default
									// of 0.
									if( sParam.length < 2)
										pair[0]= (int) parseDouble( sParam[0]);
									else
									{
										pair[0]= (int) parseDouble( sParam[0]);
										pair[1]= parseAggregation( sParam[1]);
									}
									addPair( pairs, pair);
									break;
				case 9 :
									sParam= getParam( param);
									pair= new int[2];
									if( sParam.length < 2)
										pair[0]= getColumnIndex(parseString( sParam[0]));
									else
									{
										pair[0]= getColumnIndex(parseString( sParam[0]));
										pair[1]= parseAggregation( sParam[1]);
									}
									// An ID that matches no column gives -1 and is not recorded.
									if( pair[0] >= 0)
										addPair( pairs, pair);
									break;
			}			
		}else
			getAggrColumn( param, pairs);
	}
	
	
	/**
	 * Adds the pair only if no existing pair has the same column and aggregation, so the list
	 * stays free of duplicates.
	 */
	void addPair(Vector pairs, int[] pair)
	{
		for(int i= 0; i < pairs.size(); i++)
		{
			int[] listPair= (int[]) pairs.elementAt( i);
			if( listPair[0] == pair[0] && listPair[1] == pair[1])
				return;
		}
		pairs.addElement( pair);
	}
	
	short getIDType( String param) throws Exception
	{
		String[] sParam= getParam( param);
		Object value;
		if( sParam.length < 2)
			value= getValue( row, parseString( sParam[0]));
		else
			value= getValue( row, parseString( sParam[0]), parseAggregation( sParam[1]));
		
		// A null value or any non-Boolean, non-String, non-Date value is typed as numeric (4).
		if( value instanceof Boolean)
			return 7;
		else if( value instanceof String)
			return 5;
		else if( value instanceof java.util.Date)
			return 6;
		return 4;
	}

	short getThisType() throws Exception
	{
		Object value= getValue();
		
		if( value instanceof Boolean)
			return 7;
		else if( value instanceof String)
			return 5;
		else if( value instanceof java.util.Date)
			return 6;
		return 4;
	}
	
	short getColumnType( String param) throws Exception
	{
		String[] sParam= getParam( param);
		Object value;
		if( sParam.length < 2)
			value= getValue( row, (int) parseDouble( sParam[0]));
		else
			value= getValue( row, (int) parseDouble( sParam[0]), parseAggregation( sParam[1]));
		
		if( value instanceof Boolean)
			return 7;
		else if( value instanceof String)
			return 5;
		else if( value instanceof java.util.Date)
			return 6;
		return 4;
	}

	
	/**
	 * The match ignores case but not whitespace; callers trim the name before the lookup.
	 */
	private short getDeclaration(String data)
	{
		for(int i= 0; i < DECL.length; i++)
		{
			if( data.equalsIgnoreCase( DECL[i]))
				return (short) i;
		}
		return -1;
	}
	
	private short getDateTimeFunction(String data)
	{
		for(int i= 0; i < DATE_FUNC.length; i++)
		{
			if( data.equalsIgnoreCase( DATE_FUNC[i]))
				return (short) i;
		}
		return -1;
	}
	
	private short getStringFunction(String data)
	{
		for(int i= 0; i < STR_FUNC.length; i++)
		{
			if( data.equalsIgnoreCase( STR_FUNC[i]))
				return (short) i;
		}
		return -1;
	}
							
	private short getNumericFunction(String data)
	{
		for(int i= 0; i < NUM_FUNC.length; i++)
		{
			if( data.equalsIgnoreCase( NUM_FUNC[i]))
				return (short) i;
		}
		return -1;
	}

							
	private short getBooleanFunction(String data)
	{
		for(int i= 0; i < BOOL_FUNC.length; i++)
		{
			if( data.equalsIgnoreCase( BOOL_FUNC[i]))
				return (short) i;
		}
		return -1;
	}
	
	/**
	 * Returns the index into the aggregation table, or NONE when the name matches no entry.
	 */
	private short parseAggregation( String data) 
	{
		data = data.trim();
		for(int i= 0; i < IAggregateConstants.AGGR.length; i++)
		{
			if( data.equalsIgnoreCase( IAggregateConstants.AGGR[i]))
				return (short) i;
		}
		return IAggregateConstants.NONE;
	}
		 
	/**
	 * The array index is used directly as the Calendar field constant, so the table order must
	 * follow Calendar's field numbering. An unknown name gives 0, which is Calendar.ERA.
	 */
	private int parseCalendarField( String data) 
	{
		data = data.trim();
		for(int i= 0; i < CALENDAR_CONST.length; i++)
		{
			if( data.equalsIgnoreCase( CALENDAR_CONST[i]))
				return i;
		}
		return 0;
	}
		
	/**
	 * Each top-level parameter is evaluated as a number and boxed for the Aggregation statistics.
	 */
	private Double[] parseDoubleArray(String data) throws Exception
	{
		String[] aData= getParam( data);
		Double[] number= new Double[ aData.length ];
		for(int i= 0; i < aData.length; i++)
			number[i]= new Double( parseDouble( aData[i]));
		return number;
	}
	
	/**
	 * The integer before the first colon selects the format class, and the whole text is passed to
	 * it. Text without a colon makes substring throw.
	 */
	private IFormat parseFormat( String data) throws Exception
	{		
		data= data.trim();
		int dataType= Integer.parseInt( data.substring( 0, data.indexOf(":")));
		switch(dataType)
		{
			case 0: 		return LogicalFormat.createFormat( data);
			case 1: 		return NumericFormat.createFormat( data);
			case 2: 		return LocaleNumericFormat.createFormat( data);
			case 3: 	return DateTimeFormat.createFormat( data);
			case 4: 	return LocaleDateTimeFormat.createFormat( data);
			case 5: 		return StringFormat.createFormat( data);
		}
		throw new Exception("Invalid data format!");
	}
	
	// Splits a comma-separated parameter list; commas inside parentheses or double quotes do not split
	protected String[] getParam( String script)
	{
        // state is true outside double quotes, and count tracks parenthesis depth; only a comma at
        // depth 0 outside quotes ends a parameter.
        boolean state = true;
        int count = 0;
        Vector vec = new Vector();
        String param = "";
        // Parameters are not trimmed: a, f(b,c), "d,e" splits into a, then f(b,c) with a leading
        // space, then "d,e" with a leading space and its quotes kept. An empty script gives one
        // empty string.
        for(int i=0; i<script.length(); i++)
        {
            char res;
            if( state && ( res = script.charAt(i)) == '(')
            {
                param += res;
                count++;
            }
            else if( state && ( res = script.charAt(i)) == ')')
            {
                param += res;
                count--;
            }
            else if( ( res = script.charAt(i)) == '\"'&& ( i <= 0 || script.charAt(i-1) != '\\'))
            {
                param += res;
                state = !state;
            }
            else if( state && (res = script.charAt(i)) == ',' && count == 0)
            {
                vec.addElement(new String(param));
                param = "";
            }
            else
            {
                param += res;
                continue;
            }
        }
        vec.addElement(new String(param));
        String retValue[] = new String[vec.size()];
        for(int i=0; i<vec.size(); i++)
            retValue[i]= (String) vec.elementAt(i);
        return retValue;
	} 		
	
	public Object getValue() throws Exception 
	{
		throw new Exception("Does not support this() function!");
	}

	/**
	 * Looks the name up as a column ID first, then as a named cell.
	 */
	public Object getValue( int row, String columnName) throws Exception 
	{
		return getValue( row, columnName, IAggregateConstants.NONE);
	}	

	private Object getValue( int row, String columnName, short aggre) throws Exception 
	{
		int column= getColumnIndex( columnName);	
		if( column > -1)
				return getValue( row, column, aggre);
			
		return getValue( columnName);
	}	

	private Object getValue( int row, int column) throws Exception 
	{	
		return getValue( row, column, IAggregateConstants.NONE);
	}
	
	/**
	 * A row of 0 or more without an aggregation reads that row's cell. Any aggregation is computed
	 * over the whole column whatever the row.
	 */
	private Object getValue( int row, int column, short aggre) throws Exception 
	{	
		if( row >= 0 && aggre == IAggregateConstants.NONE )
		{					
			return table.getColumn( column).getData( row);
		}	

		if( row < 0 && aggre == IAggregateConstants.NONE)//if in the page/column header/footer
   			aggre= IAggregateConstants.FIRST;
   			
		return getComputedValue( aggre, column);
	}

	/**
	 * An exact match of column and aggregation in preAggCol returns the result at the same index.
	 * Simple aggregates are stored as finished values, while the others are stored as Vectors of
	 * collected values and computed from them here. Without a match, the aggregate is computed
	 * from all the column data.
	 */
	private Object getComputedValue(short aggre, int column) 
	{
		if( preAggCol != null)
			for(int i= 0; i < preAggCol.size(); i++)
			{		
				int[] pair= (int[]) preAggCol.elementAt( i);
				if( pair[0] == column && (short) pair[1] == aggre)
				{
					switch( aggre)
					{
						case IAggregateConstants.SUM:
						case IAggregateConstants.MAX:
						case IAggregateConstants.MIN:						
						case IAggregateConstants.COUNT:
						case IAggregateConstants.FIRST:
						case IAggregateConstants.LAST:
							return formatValue( resultCol.elementAt( i));
						case IAggregateConstants.AVG:
						case IAggregateConstants.SUMSQUARE:  
						case IAggregateConstants.VARIANCE:
						case IAggregateConstants.STDDEV:
						case IAggregateConstants.COUNTDISTINCT:							
								return formatValue( Aggregation.getComputedValue(aggre, 
								QbUtil.toArray((Vector)resultCol.elementAt( i))));
					}
				}
			}
		Object[] values;
		
		if( table instanceof ReportTreeTable)		
		{
			Vector vec= new Vector();
			// collectData returns the total value count used to size the array; the leaf arrays
			// are then copied into it in traversal order.
			values= new Object[collectData((ReportTreeTable)table, vec, column)];
			int index= 0;
			for( int k= 0; k < vec.size(); k++)
			{
				Object[] array= (Object[]) vec.elementAt(k);
				for(int j= 0; j < array.length; j++)
					values[index++]= array[j];
			}
		}else
			values= table.getColumn( column).getActualData();

		return formatValue( Aggregation.getComputedValue( aggre, values));
	}
	
	/**
	 * A null aggregate becomes an empty string.
	 */
	private Object formatValue(Object value)
	{
		if( value == null)
			return new String("");
		return value;
	}
	
	/**
	 * Walks the sub-tables depth first, adding each leaf table's column data array and summing
	 * their lengths; leaves with null data are skipped.
	 */
	private int collectData(ReportTreeTable table ,Vector vec, int index)
	{
		int count= 0;
		for(int i= 0; i < table.countSubTable(); i++)
		{
			ReportTable aTable= table.getSubTable( i);
			if( aTable instanceof ReportTreeTable)
				count+= collectData((ReportTreeTable)aTable, vec, index);
			else
			{
				if( aTable.getColumn( index).getActualData() != null)
				{
					vec.addElement( aTable.getColumn( index).getActualData());
					count+= aTable.getColumn( index).getActualData().length;
				}
			}
		}
		return count;					
		
	}
	/**
	 * Case-sensitive exact match on the column ID; returns the first match, or -1 when none
	 * matches.
	 */
	private int getColumnIndex( String id) 
	{
		int index= -1;
		for(int i= 0; i < table.getColumnCount(); i++)
		{
			if( id.equals(table.getColumn( i).getID()))
			{
				index= i;
				break;
			}
		}
		return index;		
	}

	/**
	 * Searches the table header, then the footer, then each row-break header and footer pair, then
	 * the report's cells, and returns null if no cell has that name. A found cell is evaluated as
	 * page 1 of 1, section 1 of 1.
	 */
	private Object getValue( String name) 
	{
		ReportCell cell= table.getHeader().getData( name);
		if( cell == null)
			cell= table.getFooter().getData( name);
			
		if( cell == null && table instanceof ReportMultiSectionTable)
		{
			int rowBreak = table.countRowBreakHeader();
			for(int i=0; i < rowBreak; i++)
			{
				cell= table.getRowBreakHeader(i).getData( name);
				if( cell != null)
					break;
				cell= table.getRowBreakFooter(i).getData( name);
				if( cell != null)
					break;
			}
		}
		if( cell == null && report != null)
		{
			ReportElement data= report.getData( name);
			if( data instanceof ReportCell)
				cell= (ReportCell)data;				
		}
		if( cell == null)
			return null;
		
		return table.getValue( cell, 1, 1, 1, 1, report);
	}	
	
	/**
	 * Returns null when there is no report, the data source is not an IQueryFileInfo, or the index
	 * is out of range.
	 */
	private Object getQueryParameter( int index)
	{
		if( report != null && report.dbInfo != null && report.dbInfo instanceof IQueryFileInfo)
		{
			IQueryInParam[] in= ReportUtil.getInParam(report.dbInfo);
			if( in != null && index >= 0 && index < in.length)
				return in[index].getValue();
		}	
		return null;
	}
	
	private short getParameterType( String formula)
	{
		int index= -1;		
		String param[]= getParam( formula);
		
		// An index that fails to parse stays -1, so the lookup below is skipped and the type
		// defaults to numeric (4).
		try{if( param.length > 0)
			index= (int) parseDouble( param[0]);
		}catch( Exception ex)
		{}
			
		if( report != null && report.dbInfo != null && report.dbInfo instanceof IQueryFileInfo)
		{
			IQueryInParam[] in= ReportUtil.getInParam(report.dbInfo);
			if( in != null && index >= 0 && index < in.length)
			{
				Object value= in[index].getValue();
				if( value instanceof Boolean)
					return 7;
				else if( value instanceof String)
					return 5;
				else if( value instanceof java.util.Date)
					return 6;	
				return 4;
			}
		}	
		return 4;
	}
}
