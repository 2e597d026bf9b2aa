package sellerio.reportdesigner.lang;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IFunctionConstants;

/**
 * Implements object of type of DateTime.
 */

public class DateTimeObject extends ObjectBasic implements IObject, IFunctionConstants {

	// Internal variables representing the DateTime formula and its SQL type.
	private String formula = null;
	private int sqlType = Types.TIMESTAMP;

	/**
	 * Creates a formula for a DateTime constant.
	 * @param value the String value for which a formula is generated.
	 */
	public DateTimeObject(String value) {
		// The value is inserted without quoting, and the SQL type is then guessed from the whole
		// formula text. A '/' with no ':' gives DATE, a ':' with no '/' gives TIME, and both or
		// neither give TIMESTAMP. So "M/D/YYYY" is DATE and "H:M:S" is TIME. Any '/' or ':' in
		// DECL[6] counts as well, because the test runs after wrapping.
		this.formula = DECL[6] + "(" + value + ")";
		boolean hasSlash = formula.indexOf("/") >= 0;
		boolean hasColon = formula.indexOf(":") >= 0;
		if(hasSlash && !hasColon)
		{
			sqlType = Types.DATE;
		}
		else if(hasColon && !hasSlash)
		{
			sqlType = Types.TIME;
		}
		else
		{
			sqlType = Types.TIMESTAMP;
		}
	}

	/**
	 * Creates a formula for a DateTime constant.
	 * @param value the StringObject for which a formula is generated.
	 */
	public DateTimeObject(StringObject value) {
		// Only the formula text of the StringObject is inspected, not the string it evaluates to.
		// A value read from a column at run time has no influence on the SQL type chosen here.
		this.formula = DECL[6] + "(" + value.getFormula() + ")";
		boolean hasSlash = formula.indexOf("/") >= 0;
		boolean hasColon = formula.indexOf(":") >= 0;
		if(hasSlash && !hasColon)
		{
			sqlType = Types.DATE;
		}
		else if(hasColon && !hasSlash)
		{
			sqlType = Types.TIME;
		}
		else
		{
			sqlType = Types.TIMESTAMP;
		}
	}
	
	/**
	 * Creates a formula for a DateTime constant.
	 * @param d the Date value for which a formula is generated.
	 */
	public DateTimeObject(Date d) {
		// convertDate yields "M/D/YYYY" for java.sql.Date, "H:M:S" for java.sql.Time and both for
		// other Dates. The separator rules then type these as DATE, TIME and TIMESTAMP.
		this(convertDate(d));
	}

	/**
	 * Creates a DateTime object from an existing formula.
	 * @param v the formula.
	 * @param type the SQL type.
	 */
	protected DateTimeObject(String v, int type) {
		// The type is taken as given and is never inferred from the formula.
		this.formula = v;
		this.sqlType = type;
	}

	/**
	 * @see sellerio.reportdesigner.lang.IObject#getFormula()
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * @see sellerio.reportdesigner.lang.IObject#getSQLType()
	 */
	public int getSQLType() {
		return sqlType;
	}

	/**
	 * Returns a DateTimeObject representing a column value.
	 * @param column - a column position
	 * @return a DateTimeObject representing a column value
	 */
	public static DateTimeObject getColumnValue(int column) {
		// With no type given, a date column is assumed to be TIMESTAMP.
		return getColumnValue(column, Types.TIMESTAMP);
	}
	
	/**
	 * Returns a DateTimeObject representing a column value.
	 * @param column - a column position
	 * @param type - a SQL type
	 * @return a DateTimeObject representing a column value
	 */
	public static DateTimeObject getColumnValue(
		int column,
		int type) {
		return getColumnValue(new NumericObject(column), type);
	}
	
	/**
	 * Returns a DateTimeObject representing a column value.
	 * @param column - either a column position or a column name
	 * @param type - a SQL type
	 * @return a DateTimeObject representing a column value
	 */
	public static DateTimeObject getColumnValue(
		NumericObject column,
		int type) {
		// Date columns use DECL[2]. The type is passed on unchecked, so it must be one of the
		// java.sql.Types date kinds the caller intends.
		return buildDATECOL(DECL[2], column, type);
	}

	
	/**
	 * Returns a DateTimeObject representing an aggregate column value.
	 * @param column - a column position
	 * @param aggregate - one of IAggregateConstants.
	 * @return a DateTimeObject representing an aggregate column value
	 */
	public static DateTimeObject getColumnValue(
		int column,
		short aggregate) {
		// Overload choice depends on the static type of the second argument. An int selects the
		// (column, type) form, so an aggregate constant must be cast to short to reach this one.
		// With no type given, the result is TIMESTAMP.
		return getColumnValue(new NumericObject(column), aggregate, Types.TIMESTAMP);
	}
	
	/**
	 * Returns a DateTimeObject representing an aggregate column value.
	 * @param column - a column position
	 * @param aggregate - one of IAggregateConstants.
	 * @param type - a SQL type
	 * @return a DateTimeObject representing an aggregate column value
	 */
	public static DateTimeObject getColumnValue(
		int column,
		short aggregate, int type) {
		return getColumnValue(new NumericObject(column), aggregate, type);
	}
	
	/**
	 * Returns a DateTimeObject representing an aggregate column value.
	 * @param column - either a column position or a column name
	 * @param aggregate - one of IAggregateConstants.
	 * @param type - a SQL type
	 * @return a DateTimeObject representing an aggregate column value
	 */
	public static DateTimeObject getColumnValue(
		NumericObject column,
		short aggregate, int type) {
		// The aggregate indexes IAggregateConstants.AGGR, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return buildDATECOL(DECL[2], column, IAggregateConstants.AGGR[aggregate], type);
	}

	/**
	 * Returns a DateTimeObject representing the current datetime.
	 * @return a DateTimeObject representing the current datetime.
	 */
	public static DateTimeObject getCurrentDateTime() {
		// Each current-time function fixes its own SQL type: TIMESTAMP here, and DATE and TIME for
		// the two below.
		return buildDATE(DATE_FUNC[0], Types.TIMESTAMP);
	}
	
	/**
	 * Returns a DateTimeObject representing the current date.
	 * @return a DateTimeObject representing the current date.
	 */
	public static DateTimeObject getCurrentDate() {
		return buildDATE(DATE_FUNC[1], Types.DATE);
	}
	
	/**
	 * Returns a DateTimeObject representing the current time.
	 * @return a DateTimeObject representing the current time.
	 */
	public static DateTimeObject getCurrentTime() {
		return buildDATE(DATE_FUNC[2], Types.TIME);
	}
	
	/**
	 * Returns a DateTimeObject calculated by adding a specified amount
	 * of time to the specified field of the DateTime.
	 * @param calendar - calendar constant
	 * @param amount - a numeric amount
	 * @return a DateTime object
	 */
	public static DateTimeObject add(
		DateTimeObject date,
		short calendar,
		NumericObject amount) {
		// calendar indexes CALENDAR_CONST and must lie within that array. The same index scheme
		// applies to roll and getDateTime.
		return buildDATE(DATE_FUNC[3], date, CALENDAR_CONST[calendar], amount);
	}
	
	/**
	 * Like add, but adds up/down a specified amount of time to the given
	 * time field, without changing larger fields.
	 * @param calendar - calendar constant
	 * @param amount - a numeric amount
	 * @return a DateTime object
	 */
	public static DateTimeObject roll(
		DateTimeObject date,
		short calendar,
		NumericObject amount) {
		return buildDATE(DATE_FUNC[4], date, CALENDAR_CONST[calendar], amount);
	}
	
	/**
	 * Returns a given date time field of a DateTime object.
	 * @param calendar - calendar constant
	 * @return a NumericObject
	 */
	public static NumericObject getDateTime(DateTimeObject d, short calendar) {
		return buildNUM(NUM_FUNC[38], d, CALENDAR_CONST[calendar]);
	}
	
	/**
	 * Returns the number of days from one DateTime object to another.
	 * @param from - a starting date
	 * @param to - an ending date
	 * @return a NumericObject representing the number of days.
	 */
	public static NumericObject getDayDifference(
		DateTimeObject from,
		DateTimeObject to) {
		return buildNUM(NUM_FUNC[39], from, to);
	}
	
	/**
	 * Returns the string representation of the day of week of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing the day of week
	 */
	public static StringObject getDayOfWeek(DateTimeObject d) {
		return buildSTR(STR_FUNC[11], d);
	}
	
	/**
	 * Returns the string representation of the month of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing the month
	 */
	public static StringObject getMonth(DateTimeObject d) {
		return buildSTR(STR_FUNC[12], d);
	}
	
	/**
	 * Returns the string representation of ampm of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing the ampm
	 */
	public static StringObject getAmPm(DateTimeObject d) {
		return buildSTR(STR_FUNC[13], d);
	}
	
	/**
	 * Returns the string representation of era of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing the ERA
	 */
	public static StringObject getERA(DateTimeObject d) {
		return buildSTR(STR_FUNC[14], d);
	}

	/**
	 * Returns the string representation of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printDateTime(DateTimeObject d) {
		return buildSTR(STR_FUNC[15], d);
	}
	
	/**
	 * Returns the string representation of a DateTime.
	 * @param d - a DateTime
	 * @param f - a StringObject representing a pattern for the format
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printDateTime(
		DateTimeObject d,
		StringObject f) {
		// Shares STR_FUNC[15] with the one-argument form; the pattern is simply an extra trailing
		// operand. printTime and printDate follow the same scheme.
		return buildSTR(STR_FUNC[15], d, f);
	}
	
	/**
	 * Returns the string representation of a time part of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printTime(DateTimeObject d) {
		return buildSTR(STR_FUNC[16], d);
	}
	
	/**
	 * Returns the string representation of a time part of a DateTime.
	 * @param d - a DateTime
	 * @param f - a StringObject representing a pattern for the format
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printTime(
		DateTimeObject d,
		StringObject f) {
		return buildSTR(STR_FUNC[16], d, f);
	}
	
	/**
	 * Returns the string representation of a Date part of a DateTime.
	 * @param d - a DateTime
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printDate(DateTimeObject d) {
		return buildSTR(STR_FUNC[17], d);
	}
	
	/**
	 * Returns the string representation of a Date part of a DateTime.
	 * @param d - a DateTime
	 * @param f - a StringObject representing a pattern for the format
	 * @return a StringObject representing a DateTime
	 */
	public static StringObject printDate(
		DateTimeObject d,
		StringObject f) {
		return buildSTR(STR_FUNC[17], d, f);
	}
	
	/**
	 * Returns a string representation of a <code>java.util.Date</code> object.
	 * @param d - a <code>java.util.Date</code> object
	 * @return a string representation of a <code>java.util.Date</code> object
	 */
	private static String convertDate(Date d)
	{
		// Calendar.getInstance uses the JVM default time zone. The fields written below are
		// therefore local wall-clock values, and the same instant can give different text under
		// different default zones.
		Calendar cal = Calendar.getInstance();
		// setTime with a null Date throws NullPointerException, so d must not be null.
		cal.setTime(d);
		// java.sql.Time values skip the date block and get only the time. java.sql.Date returns
		// right after the date. Every other Date gets the date, a space, then the time.
		String dateString = "";
		
		// check if it is a time
		if((d instanceof Time) == false)
		{
			// Calendar.MONTH counts from 0, hence the +1. Fields are not zero-padded: month index
			// 2 on day 9 gives "3/9/" followed by the year.
			dateString = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
			
			// time is not specified, return date
			if(d instanceof java.sql.Date)
				return dateString;
			else
				dateString += " ";
		}
		
		// add the time to dateString
		dateString += cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
		
		// a timestamp also carries milliseconds
		if(d instanceof Timestamp)
			dateString += ":" + cal.get(Calendar.MILLISECOND);
		
		// Hours come from HOUR_OF_DAY and run 0 to 23, and no field is padded. Only Timestamp adds
		// milliseconds, after a colon: hour 8, minute 5, second 3 and 40 ms give "8:5:3:40". A
		// plain java.util.Date drops its milliseconds.
		return dateString;
	}
}
