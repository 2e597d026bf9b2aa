package sellerio.reportdesigner.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import sellerio.reportdesigner.util.internal.FormatUtil;

/** The date/time format class, implement the IFormt interface. It is used for
 * format the java.util.Date, java.sql.Timestamp, and the java.sql.Time object.
 * It also provides a string to build the DateTimeFormat and parse.
 */
public class DateTimeFormat implements IFormat {
	/** The 1999 year format.
	 */  
	public static final short YEAR_1999 = 0;
	/** The 99 year format.
	 */
	public static final short YEAR_99 = 1;

	/** The integer month format.
	 */
	public static final short MONTH_INT = 0;
	/** The short string month format.
	 */	
	public static final short MONTH_SHORT_STRING = 1;
	/** The long string month format.
	 */	
	public static final short MONTH_LONG_STRING = 2;

	/** The month day year date order.
	 */
	public static final short MDY = 0;
	/** The day month year date order.
	 */
	public static final short DMY = 1;
	/** The year month day date order.
	 */
	public static final short YMD = 2;

	/** The year symbol string field of the DateTimFormat. It can be 
	 * YEAR_1999 or YEAR_99.
	 */
	public short yearSymbol;
	/** The month symble of the DateTimFormat. It can be 
	 * MONTH_INT, MONTH_SHORT_STRING or MONTH_LONGSTRING.
	 */
	public short monthSymbol;
	/** The order string of the DateTimeFormat. It can be 
	 * MDY, DMY, YMD.
	 */
	public short orderSymbol;
	/** The first separator for the date format, here are the return value of
	 * orderSymbol YMD, DMY, MDY at the first separator range.
	 */
	public String separator1;
	/** The seconde separator for the date format, here are the return value of
	 * orderSymbol YMD, DMY, MDY at the second separator range. 
	 */
	public String separator2;

	/** The show 24 hour string, so the hour will in range(0, 24), else it is 
	 * in range(0, 12) and follwong AM or PM string. 
	 */
	public boolean hour24;  //show hour
	/** The show minute string.
	 */
	public boolean showMinute;  //show minute
	/** The show second string.
	 */
	public boolean showSecond;  //show second
	/** The seperator of the hour and minute. 
	 */
	public String hourMinuteSep;
	/** The seperator of the minuet and second. 
	 */
	public String minuteSecondSep;
	/** The format length for the nano second. The range is 0 - 9, 0 represented
	 * with no nano second string, 1-9 represented with 1-9 length of the nano
	 * second string.
	 */
	public short nanoDecimal;

	/** The TimeBeforeData flag.If it is true then show the time string before 
	 * the date string.
	 */
	public boolean timeBeforeDate; //time first or data first in time+date 
	/** The time date separator. 
	 */
	public String timeDateSep;

	/** 
	 * Set if hide the year. 
	 */
	public boolean hideyear;
	/** 
	 * Set if hide the month. 
	 */
	public boolean hidemonth;
	/** 
	 * Set if hide the day. 
	 */
	public boolean hidedate;
	/**
	 * The flag which will show the fix length of the digit. Will inserted some zero
	 * to the digit when need.
	 */
	public boolean fixDigitLen;  // fix digit length
	/**
	 * Set if hide the time stamp of the timestamp object.
 	*/
	public boolean hideTimestampTime;
	
	/**
	 * Indexed by Calendar.MONTH, which is 0-based (0 is January); the short month form is the
	 * first three letters, e.g. "Dec".
	 */
	public final static String[] MonthString = {"January", "February", "March", 
	"April", "May", "June", "July", "August", "September", "October", "November",
	"December"};

/** The constuctor of the DateTimeFormat object. Will set the default format.
 */
	public DateTimeFormat () {
		setDefault();
	}
	public int getFormatType() {
		return DATETIME;
	}
	/** Format the Date, Time, Timestamp object. output string depend on the 
	 * format method called.
	 * @param o The object that store the date/time data. It may be the 
	 * java.util.Date, java.sql.Time, java.sql.Timestamp object.
	 * @return The formated date/time string.
	 */
	public String format(Object o) {
		// A null value is formatted as FormatUtil.NULL_DATETIME and then passes through the same
		// type checks below.
		if (o == null) {
			o = FormatUtil.NULL_DATETIME;
		}
		// java.sql.Time and java.sql.Timestamp both extend java.util.Date, so they must be tested
		// before Date or they would take the date-only path.
		if (o instanceof java.sql.Time) {
			return output((java.sql.Time) o);
		} else if (o instanceof java.sql.Timestamp) {
			return output((java.sql.Timestamp) o);
		} else if (o instanceof Date) {
			return output((Date) o);
		} else {
			// Values that are not dates are returned as their toString() text.
			return o.toString();
		}
	}
	
	/** Set the DateTimeFormat to the default format.
	 */
	public void setDefault() {
		// With these defaults, 5 Dec 2005 14:30:07 as a Timestamp formats as "12/05/05 14:30:07".
		yearSymbol = YEAR_99;
		monthSymbol = MONTH_INT;
		orderSymbol = MDY;
		separator1 = "/"; 
		separator2 = "/";
		hour24 = true;
		showMinute = true;
		showSecond = true;
		hourMinuteSep = ":";
		minuteSecondSep = ":";
		nanoDecimal = 0;
		timeBeforeDate = false;
		timeDateSep = " ";  
		hidedate = false;
		hideyear = false;
		hidemonth = false;
		fixDigitLen = true;
		hideTimestampTime = false;
	}
	
	/**
	 * Format a date given as a <code>java.util.Date</code>
	 * object, showing the date part only.
	 */
        public String output(Date _currentTime) {
		// The Calendar uses the default time zone and locale, so the fields printed depend on the
		// running JVM.
		Calendar c= Calendar.getInstance();
		c.setTime(_currentTime);
		return formatDate(c);
       }
	
	/**
	 * Format a time given as a <code>java.sql.Time</code>
	 * object, showing the time part only.
	 */
        public String output(java.sql.Time _currentTime) {
			Calendar c= Calendar.getInstance();
			c.setTime( _currentTime);
			// A Time carries no nanoseconds, so with nanoDecimal above 0 the fraction is all
			// zeros, e.g. ".00".
			return formatTime(c,0);
        }
	
	/**
	 * Format a timestamp given as a <code>java.sql.Timestamp</code>
	 * object, showing the date and, unless hidden, the time part.
	 */		
		 public String output(java.sql.Timestamp _currentTime) {
			Calendar c= Calendar.getInstance();
			c.setTime(_currentTime);
			String sdate = formatDate(c);
			if (hideTimestampTime)
				return sdate;
			// getNanos() is the whole fractional second (0 to 999999999), which formatNano
			// truncates to nanoDecimal digits.
			String stime = formatTime(c, _currentTime.getNanos());

            if (timeBeforeDate)
            	return stime+timeDateSep+sdate;
			else
            	return sdate+timeDateSep+stime;
		}
		
	private String getYear(Calendar c) {
		if (hideyear) return "";

		int y = c.get(Calendar.YEAR);
		if (yearSymbol == YEAR_1999) {
			return ""+y;
		} else {
			// Two-digit years are always zero-padded, whatever fixDigitLen says: 2005 gives "05",
			// 1999 gives "99".
			y = y % 100;
			if (y < 10) {
				return "0"+y;
			} else {
				return ""+y;
			}	
		}
	}
	
	String formatDate(Calendar c) {
		
		String y = getYear(c);
		int m = c.get(Calendar.MONTH);
		String mm;
		if (hidemonth)
			mm = "";
		else if (monthSymbol == MONTH_INT)
			mm = cov(m + 1);
		else if (monthSymbol == MONTH_SHORT_STRING)
			mm = MonthString[m].substring(0, 3);
		else
			mm = MonthString[m];
   	int da = c.get(Calendar.DATE); 
		String d= (hidedate) ? "":cov(da)+"";
		String month; 
		// A separator is written only between two parts that are shown. With hidedate in MDY
		// order, 5 Dec 2005 gives "12/05".
		if (orderSymbol == MDY) {
			month = mm+((!hidedate && !hidemonth) ? separator1:"");
			month += d+(((!hidedate &&!hideyear)?separator2:
				  ((!hideyear && !hidemonth)?separator2:"")))+y;
		} else if (orderSymbol == DMY) {
			month = d+((!hidedate && !hidemonth) ? separator1:"");
			month += mm+
					((!hidemonth && !hideyear)?separator2:
						 ((!hidedate && !hideyear)?separator2:""))
					+ y;
		} else {
			month = y + ((!hideyear && !hidemonth) ? separator1:"");
			month += mm + ((!hidemonth && !hidedate)? separator2:
						 ((!hideyear && !hidedate)? separator2:"")) + d;
		} 
		return month;
	}
		
	String formatTime(Calendar c, int nanos) {
		int h = c.get(Calendar.HOUR_OF_DAY);
		// In 12-hour mode only hours above 12 are shifted, so 13 becomes "01" and 12 stays "12".
		// Hours before 12 get the "AM" suffix.
		String H = (!hour24 && h > 12) ? cov(h - 12): cov(h);
		String M = showMinute ?  hourMinuteSep + cov(c.get(Calendar.MINUTE)):"";
		// seconds are only shown together with the minutes
		String S = (showMinute && showSecond) ? (minuteSecondSep + cov(c.get(Calendar.SECOND))): "";
		// The AM/PM suffix is added with no separator, after the fraction of a second, e.g.
		// "02:30:07PM".
		return H + M + S + formatNano(nanos) + 
				(hour24 ? "": ((h < 12) ? "AM":"PM"));
	}

	private String formatNano(int nanos) {
		// The value is left-padded to 9 digits so that it reads as the fractional second. For
		// example, 5000000 nanos becomes "005000000", and nanoDecimal 3 gives ".005".
		String n = nanos + "";
		if (n.length() < 9) {
			for (int i = n.length(); i < 9; i++)  
				n = "0" + n;
		}
		short decimal = nanoDecimal;
		// Values above 9 are clamped to the 9 available digits.
		if (decimal > 9) 
			decimal = 9;
			 
		return (decimal == 0) ?  "": ("." + n.substring(0, decimal));		
	}

	/**
	 * Pads to two digits only; values of 10 and above are unchanged.
	 */
	String cov(int i) {
		if (fixDigitLen)
			return (i < 10) ? "0" + i : "" + i;
		else
			return i + "";
	}

	/** Get the string representation of the DateTimeFormat.
	 * @return A string representation of the DateTimeFormat, a header line
	 * followed by one "name = value" line per field.
	 */
	public String toString() {
		StringBuffer a = new StringBuffer();
		a.append("<< DateTimFormat >>\n");
		a.append("yearSymbol\t= "+yearSymbol+"\n");
		a.append("monthSymbol\t= "+monthSymbol+"\n");
		a.append("orderSymbol\t= "+orderSymbol+"\n");
		a.append("separator1\t= "+separator1+"\n");
		a.append("separator2\t= "+separator2+"\n");
		a.append("hour24\t\t= "+hour24+"\n");
		a.append("showMinute\t= "+showMinute+"\n");
		a.append("showSeocnd\t= "+showSecond+"\n");
		a.append("hourMinuteSep\t="+hourMinuteSep+"\n");
		a.append("minuteSecondSep\t="+minuteSecondSep+"\n");
		a.append("nanoDecimal\t= "+nanoDecimal+"\n");
		a.append("timeBeforeDate\t= "+timeBeforeDate+"\n");
		a.append("timeDataSep\t= "+timeDateSep+"\n");
		a.append("hidemonth\t= "+hidemonth+"\n");
		a.append("hideyear\t= "+hideyear+"\n");
		a.append("hidedate\t= "+hidedate+"\n");
		a.append("fixDigitLen\t= "+fixDigitLen+"\n");
		a.append("hideTimestampTime\t= "+hideTimestampTime+"\n");
		return a.toString();
	}
	/**
	 * The leading 3 is the DATETIME format type, and createFormat skips it. The fields are written
	 * in the order that createFormat reads them: booleans as T/F and strings quoted with embedded
	 * quotes escaped, so a ':' inside a separator is not split.
	 */
	public String getTextFormat(){
		String TOKEN=":";
	        String buf="";
		buf+=3+TOKEN;
		buf+=yearSymbol+TOKEN;
		buf+=monthSymbol+TOKEN;
		buf+=orderSymbol+TOKEN;
		buf+=writeString(separator1)+TOKEN;
		buf+=writeString(separator2)+TOKEN;
		buf+=(((hour24)?"T":"F"))+TOKEN;
		buf+=(((showMinute)?"T":"F"))+TOKEN;
		buf+=(((showSecond)?"T":"F"))+TOKEN;
		buf+=writeString(hourMinuteSep)+TOKEN;
		buf+=writeString(minuteSecondSep)+TOKEN;
		buf+=nanoDecimal+TOKEN;
		buf+=(((timeBeforeDate)?"T":"F"))+TOKEN;
		buf+=writeString(timeDateSep)+TOKEN;
		buf+=(((hidedate)?"T":"F"))+TOKEN;
		buf+=(((hidemonth)?"T":"F"))+TOKEN;
		buf+=(((hideyear)?"T":"F"))+TOKEN;
		buf+=(((fixDigitLen)?"T":"F"))+TOKEN;
		buf+=(((hideTimestampTime)?"T":"F"));
       
		return buf;
	}
	/** Create a DateTimeFormat with the given format string
	 * @param s The date/time format string that define the date/time format.
	 * @return The created DateTimeFormat
	 * @throws Exception if the input parameter string can not be parsed.
	 */
	public static DateTimeFormat createFormat(String s) throws Exception {
		// Entry 0 is the type tag and is skipped. The input must hold 19 fields, and any boolean
		// field other than "T" reads as false.
		String[] ss = getParam(s);
		int ii = 1;

		DateTimeFormat format = new DateTimeFormat();
		format.yearSymbol = (short) Integer.parseInt(ss[ii++]);
		format.monthSymbol = (short) Integer.parseInt(ss[ii++]);
		format.orderSymbol = (short) Integer.parseInt(ss[ii++]);
		format.separator1 = readString(ss[ii++]);
		format.separator2 = readString(ss[ii++]);
		format.hour24 = (ss[ii++].equals("T"));
		format.showMinute = (ss[ii++].equals("T"));
		format.showSecond = (ss[ii++].equals("T"));
		format.hourMinuteSep = readString(ss[ii++]);
		format.minuteSecondSep = readString(ss[ii++]);
		format.nanoDecimal = (short) Integer.parseInt(ss[ii++]);
		format.timeBeforeDate = (ss[ii++].equals("T"));
		format.timeDateSep = readString(ss[ii++]);
		format.hidedate =  ss[ii++].equals("T");
		format.hidemonth =  ss[ii++].equals("T");
		format.hideyear =  ss[ii++].equals("T");
		format.fixDigitLen =  ss[ii++].equals("T");
		format.hideTimestampTime  =  ss[ii++].equals("T");
		return format;
	}
	private  String writeString(String ss){
		return "\"" + sellerio.common.util.internal.QbUtil.replace(ss, "\"", "\\\"") + "\"";
	}
	private static String readString(String s1) {
		// Keeps the text between the first and last quote, then turns escaped \" back into ".
		s1 = s1.substring(s1.indexOf("\"") + 1, s1.lastIndexOf("\""));
		return  sellerio.common.util.internal.QbUtil.replace(s1, "\\\"", "\"");
	}
	// splits on ':' outside of unescaped double quotes
	private static String[] getParam(String s)  {
    		Vector v = new Vector();
    		int i = 0;
    		boolean flag = true;
    		String s1 = "";
    		char c;
    		do {
        		if (i >= s.length())
            			break;
        		// 34 is the double-quote character. A quote preceded by a backslash does not
        		// toggle the quoted state, and quotes are kept in the field for readString.
        		if ((c = s.charAt(i)) == 34 && (i <= 0 || s.charAt(i - 1) != '\\')) {
            			s1 += c;
            			flag = !flag;
        		} else {
            			// flag is true while outside quotes, so only those colons end a field.
            			if (flag && (c = s.charAt(i)) == ':')  {
                			v.addElement(new String(s1));
                			s1 = "";
            			} else {
                			s1 += c;
				}
        		}
        		i++;
    		} while (true);
    		// The last field is always added, so an empty input yields one empty field.
    		v.addElement(new String(s1));
    		String ss[] = new String[v.size()];
    		for (i = 0; i < v.size(); i++) {
        		ss[i] = (String) v.elementAt(i);
    		}
    	return ss;
	}
	
}
