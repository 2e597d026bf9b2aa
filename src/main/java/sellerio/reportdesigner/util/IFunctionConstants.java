/*
 * Holds short codes for operand kinds and for numeric, string, date and boolean functions. Each
 * family is paired with a String array whose entry at index n is the name of the function coded n.
 * The same small numbers recur in every family, so ADD, TOUPPERCASE, CURRDATETIME and WITHIN are
 * all 0, and a code means something only together with its family. The *_NAME arrays list names in
 * their own order and the NEW_* arrays list call signatures with placeholder arguments; the codes
 * index neither.
 */
package sellerio.reportdesigner.util;

public interface IFunctionConstants {
	// Types
	public static final short N_COL=0;
	/**
	 * Codes 0 to 11 run without gaps, and each equals its position in DECL, whose strings spell
	 * the constant names; DECL[DATE] is DECL[6], "DATE". A new code needs its name at the same
	 * position in DECL.
	 */
	public static final short S_COL=1;
	public static final short D_COL=2;
	public static final short B_COL=3;
	public static final short NUM=4;
	public static final short STR=5;
	public static final short DATE=6;
	public static final short BOOL=7;
	public static final short COL=8;
	public static final short ID=9;
	public static final short THIS=10;
	public static final short PARAM=11;
	
	// Type names
	public static final String[] DECL=new String[] {
			"N_COL",
			"S_COL",
			"D_COL",
			"B_COL",
			"NUM",
			"STR",
			"DATE",
			"BOOL",
			"COL",
			"ID",
			"THIS",
			"PARAM"};
	
	// Numeric function types (index of NUM_FUNC).
	public static final short ADD=0;
	/**
	 * Codes 0 to 40 match the 41 entries of NUM_FUNC by position, so NUM_FUNC[POW] is
	 * NUM_FUNC[19], "pow"; inserting a name into the array shifts the meaning of every later code.
	 */
	public static final short SUBTRACT=1;
	public static final short MULTIPLY=2;
	public static final short DIVIDE=3;
	public static final short MOD=4;
	public static final short IEEEREMAINDER=5;
	public static final short ACOS=6;
	public static final short COS=7;
	public static final short ASIN=8;
	public static final short SIN=9;
	public static final short ATAN=10;
	public static final short ATAN2=11;
	public static final short TAN=12;
	public static final short CEIL=13;
	public static final short EXP=14;
	public static final short FLOOR=15;
	public static final short LOG=16;
	public static final short TODEGREES=17;
	public static final short TORADIANS=18;
	public static final short POW=19;
	public static final short RANDOM=20;
	public static final short RINT=21;
	public static final short SQRT=22;
	public static final short ABS=23;
	public static final short MAX=24;
	public static final short MIN=25;
	public static final short PI=26;
	public static final short E=27;
	public static final short COUNT=28;
	public static final short SUMSQUARE=29;
	public static final short AVERAGE=30;
	public static final short VARIANCE=31;
	public static final short STDDEV=32;
	public static final short FACTORIAL=33;
	public static final short STRLEN=34;
	public static final short LASTINDEXOF=35;
	public static final short INDEXOF=36;
	public static final short TONUMERIC=37;
	/**
	 * Here the function name differs from the constant: NUM_FUNC[DATETIME] is "getDateTime" and
	 * NUM_FUNC[DAYDIFF] is "getDayDifference".
	 */
	public static final short DATETIME=38;
	public static final short DAYDIFF=39;
	/**
	 * IFELSE_N names "ifElse_Num"; the suffix keeps it apart from the if-else entries of the date
	 * and boolean tables.
	 */
	public static final short IFELSE_N=40;
		
	// Numeric function names
	public static final String[] NUM_FUNC=new String[] {
				"add",
				"subtract",
				"multiply",
				"divide",
				"mod",
				"IEEERemainder",
				"acos",
				"cos",
				"asin",
				"sin",
				"atan",
				"atan2",
				"tan",
				"ceil",
				"exp",
				"floor",
				"log",
				"toDegrees",
				"toRadians",
				"pow",
				"random",
				"rint",
				"sqrt",
				"abs",
				"max",
				"min",
				"pi",
				"e",
				"count",
				"sumSquare",
				"average",
				"variance",
				"stdDev",
				"factorial",
				"strlen",
				"lastIndexOf",
				"indexOf",
				"toNumeric",
				"getDateTime",
				"getDayDifference",
				"ifElse_Num"
			};		
	
	/**
	 * Sorted names that the codes do not index: index 0 is "abs" although ADD is 0, and "toString"
	 * appears here but not in NUM_FUNC.
	 */
	public static final String[] NUM_NAME=new String[] {
				"abs",
				"acos",
				"add",
				"asin",
				"atan",
				"atan2",
				"average",
				"ceil",
				"cos",
				"count",
				"divide",
				"e",
				"exp",
				"factorial",
				"floor",
				"log",
				"max",
				"min",
				"mod",
				"multiply",
				"pi",
				"pow",
				"random",
				"rint",
				"sin",
				"sqrt",
				"stddev",
				"subtract",
				"sumSquare",
				"tan",
				"toDegrees",
				"toRadians",
				"toString",
				"variance"
			};
	
	/**
	 * Signatures with placeholders such as "atan2(x,y)"; the first nine take a field argument, the
	 * next six take none, and the rest take x or y.
	 */
	public static final String[] NEW_NUM_NAME=new String[] {
		"average(field)",
		"count(field)",
		"countdistinct(field)",
		"max(field)",
		"min(field)",
		"stddev(field)",
		"sum(field)",
		"sumsquare(field)",
		"variance(field)",
		"getRowIndex()", 
		"getTotalRowIndex()",                           
		"getRowIndexOfCurrentTable()",
		"getTotalRowIndexOfCurrentTable()",
		"getSiblingCount()",
		"getChildCount()",
		"abs(x)",
		"acos(x)",
		"asin(x)",
		"atan(x)",
		"atan2(x,y)",
		"ceil(x)",
		"cos(x)",
		"e()",
		"exp(x)",
		"factorial(x)",
		"floor(x)",
		"log(x)",
		"mod(x,y)",
		"pi()",
		"pow(x,y)",
		"random()",
		"rint(x)",
		"sin(x)",
		"sqrt(x)",
		"tan(x)",
		"toDegrees(x)",
		"toRadians(x)",
		"toString(x,y,b)",
	};

	// String function types (index of STR_FUNC)
	public static final short TOUPPERCASE=0;
	/**
	 * Codes 0 to 18 match the 19 entries of STR_FUNC by position; STR_FUNC[TOSTRING] is
	 * STR_FUNC[10], "toString".
	 */
	public static final short TOLOWERCASE=1;
	/**
	 * MAXLENGTH names "setMaxLength", and IFELSE_S below names the bare "ifElse".
	 */
	public static final short MAXLENGTH=2;
	public static final short SUBSTRING=3;
	public static final short STRCAT=4;
	public static final short REPLACE=5;
	public static final short INSERT=6;
	public static final short PAGE=7;
	public static final short TOTALPAGES=8;
	public static final short TOTALSECTIONS=9;
	public static final short TOSTRING=10;
	public static final short DAYOFWEEK=11;
	public static final short GETMONTH=12;
	public static final short GETAMPM=13;
	public static final short GETERA=14;
	public static final short PRINTDATETIME=15;
	public static final short PRINTTIME=16;
	public static final short PRINTDATE=17;
	public static final short IFELSE_S=18;

	// String function names
	public static final String[] STR_FUNC=new String[] {
				"toUpperCase",
				"toLowerCase",
				"setMaxLength",
				"substring",
				"strcat",
				"replace",
				"insert",
				"getPage",
				"getTotalPages",
				"getTotalSections",
				"toString",
				"getDayOfWeek",
				"getMonth",
				"getAmPm",
				"getERA",
				"printDateTime",
				"printTime",
				"printDate",
				"ifElse"
			};

	/**
	 * Sorted names that the codes do not index; the array also holds "strlen", "indexOf",
	 * "lastIndexOf" and "toNumeric", whose codes belong to the numeric family.
	 */
	public static final String[] STR_NAME=new String[] {
		"getPage",
		"getTotalPages",
		"getTotalSections",
		"indexOf",
		"insert",
		"lastIndexOf",
		"replace",
		"setMaxLength",
		"strcat",
		"strlen",
		"substring",
		"toLowerCase",
		"toNumeric",
		"toUpperCase"
	};

	/**
	 * Each overload is its own entry, so indexOf and lastIndexOf each appear once with and once
	 * without the start index x, and replace appears both with positions and with an old string.
	 */
	public static final String[] NEW_STR_NAME=new String[] {
		"getHeader(field)",
		"getPage()",             //1
		"getTotalPages()",       //2
		"getTotalSections()",    //3
		"indexOf(str,strPattern)", //4
		"indexOf(str,strPattern,x)", //5
		"insert(str,x,strNew)",  //6
		"lastIndexOf(str,strPattern)", //7
		"lastIndexOf(str,strPattern,x)", //8
		"replace(str,x,y,strNew)", // 9
		"replace(str, strOld, strNew)",
		"setMaxLength(str,x)",     //11
		"strcmp(str1, str2)",    		
		"strcmpIgnoreCase(str1,str2)",
		"strcat(str1,str2,str3...)",  //14
		"strlen(str)",
		"substring(str,x)",         
		"substring(str,x,y)",
		"trim(x)",
		"toLowerCase(str)",
		"toNumeric(str)",
		"toUpperCase(str)"
	};

	// Calendar constants
	public static final short ERA=0;
	/**
	 * Codes 0 to 14 match CALENDAR_CONST by position, and its strings spell the constant names, so
	 * CALENDAR_CONST[HOUR_OF_DAY] is CALENDAR_CONST[11], "HOUR_OF_DAY".
	 */
	public static final short YEAR=1;
	public static final short MONTH=2;
	public static final short WEEK_OF_YEAR=3;
	public static final short WEEK_OF_MONTH=4;
	public static final short DAY_OF_MONTH=5;
	public static final short DAY_OF_YEAR=6;
	public static final short DAY_OF_WEEK=7;
	public static final short DAY_OF_WEEK_IN_MONTH=8;
	public static final short AM_PM=9;
	public static final short HOUR=10;
	public static final short HOUR_OF_DAY=11;
	public static final short MINUTE=12;
	public static final short SECOND=13;
	public static final short MILLISECOND=14;	
	
	public static final String[] CALENDAR_CONST=new String[] {
			"ERA",
			"YEAR",
			"MONTH",
			"WEEK_OF_YEAR",
			"WEEK_OF_MONTH",
			"DAY_OF_MONTH",
			"DAY_OF_YEAR",
			"DAY_OF_WEEK",
			"DAY_OF_WEEK_IN_MONTH", 
			"AM_PM",
			"HOUR",
			"HOUR_OF_DAY",
			"MINUTE",
			"SECOND",
			"MILLISECOND"
	};

	// Date function types (index of DATE_FUNC array)	
	public static final short CURRDATETIME=0;
	/**
	 * Codes 0 to 6 match the seven DATE_FUNC entries; DATE_FUNC[ROLLTIME] is "rollTime", and
	 * IFELSE_D names "ifElse_Date".
	 */
	public static final short CURRDATE=1;
	public static final short CURRTIME=2;
	public static final short ADDTIME=3;
	public static final short ROLLTIME=4;
	public static final short IFELSE_D=5;	
	public static final short TODATE=6;

	// Date function names
	public static final String[] DATE_FUNC=new String[] {
				"getCurrentDateTime",
				"getCurrentDate",
				"getCurrentTime",
				"addTime",
				"rollTime",
				"ifElse_Date",
				"toDate"
			};

	/**
	 * The codes do not index this array; it also carries date functions whose codes sit in other
	 * families, such as getDateTime and getDayDifference among the numeric codes and printDate
	 * among the string codes.
	 */
	public static final String[] DATE_NAME=new String[]{
				"addTime",
				"getAmPm",
				"getCurrentDate",
				"getCurrentDateTime",
				"getCurrentTime",
				"getDateTime",
				"getDayDifference",
				"getDayOfWeek",
				"getEra",
				"getMonth",
				"rollTime",
				"printDate",
				"printDateTime",
				"printTime",
				"toDate"
			};

	/**
	 * CALENDAR FIELD marks an argument slot, as in "addTime(date,CALENDAR FIELD,x)";
	 * getWeekOfYear(date) here has no function code in this interface.
	 */
	public static final String[] NEW_DATE_NAME =new String[]{
		"addTime(date,CALENDAR FIELD,x)",
		"getAmPm(time)",
		"getCurrentDate()",
		"getCurrentDateTime()",
		"getCurrentTime()",
		"getDateTime(date,CALENDAR FIELD)",
		"getDayDifference(date,date)",
		"getDayOfWeek(date)",
		"getWeekOfYear(date)",
		"getEra(date)",
		"getMonth(date)",
		"rollTime(date,CALENDAR FIELD,x)",
		"printDate(date,strFormat)",
		"printDateTime(date,strFormat)",
		"printTime(date,strFormat)",
		"toDate(x)"
	};

	// Boolean function types (index of BOOL_FUNC array)	
	public static final short WITHIN=0;
	/**
	 * Codes 0 to 13 match the fourteen BOOL_FUNC entries; BOOL_FUNC[GREATEREQUAL] is
	 * "greaterThanEqualTo", and IFELSE_B names "ifElse_Bool".
	 */
	public static final short GREATEREQUAL=1;
	public static final short LESSEQUAL=2;
	public static final short EQUALS=3;
	public static final short GREATER=4;
	public static final short LESS=5;
	public static final short NOT=6;
	public static final short XNOR=7;
	public static final short XOR=8;
	public static final short NAND=9;
	public static final short NOR=10;
	public static final short AND=11;
	public static final short OR=12;
	public static final short IFELSE_B=13;

	// Boolean string constants
	public static final String TRUE="true";
	/**
	 * These are the lowercase texts of the two boolean values, the same strings Boolean.toString
	 * returns.
	 */
	public static final String FALSE="false";

	// The function names.
	public static final String BOOL_FUNC[]=new String[] {
			"withIn",
			"greaterThanEqualTo",
			"lessThanEqualTo",
			"equals",
			"greaterThan",
			"lessThan",
			"not",
			"xnor",
			"xor",
			"nand",
			"nor",
			"and",
			"or",
			"ifElse_Bool"
		};
		
		/**
		 * Lists the logical operators first, then the comparisons, then within and the if-else
		 * variants of every family; the codes do not index it.
		 */
		public static final String[] BOOL_NAME=new String[] {
			"and",
			"or",
			"not",
			"nand",
			"nor",
			"xnor",
			"xor",
			"equals",
			"greaterThan",
			"greaterThanEqualTo",
			"lessThan",
			"lessThanEqualTo",
			"within",
			"ifElse",
			"ifElse_Bool",
			"ifElse_Date",
			"ifElse_Num"
		};
}
