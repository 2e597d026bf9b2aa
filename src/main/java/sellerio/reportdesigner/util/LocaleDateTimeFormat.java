/*
 * Wraps a java.text.DateFormat built as a date, time or date-time formatter from DateFormat style
 * numbers, optionally for a given locale. The kind and the styles are kept beside the formatter so
 * that setLocale can rebuild it for a new locale. They also let getTextFormat write a string that
 * createFormat parses back into an equivalent instance. format chooses a formatter by the value's
 * runtime class and builds a temporary one when that class does not fit the instance's kind.
 */
package sellerio.reportdesigner.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import sellerio.reportdesigner.util.internal.FormatUtil;

public class LocaleDateTimeFormat implements IFormat {
	public static int DATE = 0;
	public static int TIME = 1;
	public static int DATETIME = 2;
	
	private DateFormat df;
	/**
	 * style1 is the date style for DATE and DATETIME and the time style for TIME; style2 is set
	 * only for DATETIME and otherwise stays 0.
	 */
	private int type,style1,style2;

	private LocaleDateTimeFormat(int type,DateFormat df,int style) {
		this.type = type;
		this.df = df;
		this.style1 = style;
	}

	private LocaleDateTimeFormat(int type,DateFormat df,int style1,int style2) {
		this.type = type;
		this.df = df;
		this.style1 = style1;
		this.style2 = style2;
	}

	public void setLocale(Locale l) {
		// The zone is read first because a freshly built DateFormat uses the default zone;
		// applying it again keeps a zone that was set earlier through setTimeZone.
		TimeZone tz = df.getTimeZone();

		if(type == DATE)
			df = DateFormat.getDateInstance(style1,l);
		else if (type == DATETIME) 
			df = DateFormat.getDateTimeInstance(style1,style2,l);
		else if (type == TIME)
			df = DateFormat.getTimeInstance(style1,l);

		if(tz != null) setTimeZone(tz);
	}

	public void setTimeZone(TimeZone tz) {
		df.setTimeZone(tz);
	}

	public TimeZone getTimeZone() {
		return df.getTimeZone();
	}

	public int getFormatType() {
		return 4;
	}

	public String format(Object o) {
		if(o==null)
			o=FormatUtil.NULL_DATETIME;
	  // Time and Timestamp are tested before Date because both extend java.util.Date; checking
	  // Date first would send them to the date-only branch.
	  if (o instanceof Time) {
      // only create format string if the current one is not suitable
      DateFormat f = df;
      if (this.getInstanceType() != TIME) {
        // The replacement uses the default locale and serves this call only.
        f = DateFormat.getTimeInstance(this.style1);
        f.setTimeZone(df.getTimeZone());
      }
      return f.format((Time)o);
	  } else if(o instanceof Timestamp) {
      // only create format string if the current one is not suitable
      DateFormat f = df;
      if (this.getInstanceType() != DATETIME) {
        // Styles are reused whatever their role: an instance from getDateInstance(2) has style2 0,
        // so a Timestamp prints with getDateTimeInstance(2, 0), which gives a MEDIUM date and a
        // FULL time.
        f = DateFormat.getDateTimeInstance(this.style1,this.style2);
        f.setTimeZone(df.getTimeZone());
      }
      return f.format((Timestamp)o);
		} else if(o instanceof Date) {
      // only create format string if the current one is not suitable
      DateFormat f = df;
      if (this.getInstanceType() != DATE) {
        f = DateFormat.getDateInstance(this.style1);
        f.setTimeZone(df.getTimeZone());
      }
      return f.format((Date)o);
		} else {
		  return o.toString();
    }
	}

	public static LocaleDateTimeFormat getDateInstance() {
		return getDateInstance(2);
	}

	public static LocaleDateTimeFormat getDateInstance(int style) {
		// Without a Locale, DateFormat uses the default locale; the locale is never stored, so
		// getTextFormat cannot record it.
		return new LocaleDateTimeFormat(DATE,DateFormat.getDateInstance(style),style);
	}

	public static LocaleDateTimeFormat getDateInstance(Locale l) {
		return getDateInstance(2,l);
	}

	public static LocaleDateTimeFormat getDateInstance(int style,Locale l) {
		return new LocaleDateTimeFormat(DATE,DateFormat.getDateInstance(style,l),style);
	}

	public static LocaleDateTimeFormat getDateTimeInstance() {
		return getDateTimeInstance(2,2);
	}

	public static LocaleDateTimeFormat getDateTimeInstance(Locale l) {
		return getDateTimeInstance(2,2,l);
	}

	public static LocaleDateTimeFormat getDateTimeInstance(int dateStyle,int timeStyle) {
		return new LocaleDateTimeFormat(DATETIME,DateFormat.getDateTimeInstance(dateStyle,timeStyle),dateStyle,timeStyle);
	}

	public static LocaleDateTimeFormat getDateTimeInstance(int dateStyle,int timeStyle,Locale l) {
		return new LocaleDateTimeFormat(DATETIME,DateFormat.getDateTimeInstance(dateStyle,timeStyle,l),dateStyle,timeStyle);
	}

	public static LocaleDateTimeFormat getTimeInstance() {
		return getTimeInstance(2);
	}

	public static LocaleDateTimeFormat getTimeInstance(int style) {
		return new LocaleDateTimeFormat(TIME,DateFormat.getTimeInstance(style),style);
	}

	public static LocaleDateTimeFormat getTimeInstance(Locale l) {
		return getTimeInstance(2,l);
	}

	public static LocaleDateTimeFormat getTimeInstance(int style,Locale l) {
		return new LocaleDateTimeFormat(TIME,DateFormat.getTimeInstance(style,l),style);
	}

	public int getInstanceType(){
		return type;
	}
	
	public int getDateStyle(){
		return ( ( type == DATE || type == DATETIME ) ? style1 : -1 );
	}
	
	public int getTimeStyle(){
		return ( type == TIME ? style1 : ( type == DATETIME ? style2 : -1 ) );
	}
	
	public String getTextFormat(){
		// For example, getDateTimeInstance(2,3) gives "4:2:2:3", made of the format type 4, the
		// kind DATETIME, the date style and the time style; getTimeInstance(3) gives "4:1:-1:3".
		String sep=":";
		return (new StringBuffer().append(4).append(sep).append(getInstanceType()).append(sep)
									.append(getDateStyle()).append(sep).append(getTimeStyle())).toString();
	}
	
	public static LocaleDateTimeFormat createFormat(String format) throws Exception{
		StringTokenizer st=new StringTokenizer(format,":");
		// The leading format-type token is skipped without being checked; a missing token throws
		// NoSuchElementException and a non-numeric one throws NumberFormatException.
		st.nextToken();
		int type=Integer.parseInt(st.nextToken()),
				dateStyle=Integer.parseInt(st.nextToken()),
				timeStyle=Integer.parseInt(st.nextToken());
				
		if(type==DATE){
			// Rebuilt instances use the default locale, so a locale set with setLocale does not
			// survive a round trip through getTextFormat and createFormat.
			return getDateInstance(dateStyle);
		}else if(type==TIME){
			return getTimeInstance(timeStyle);
		}else if(type==DATETIME){
			return getDateTimeInstance(dateStyle,timeStyle);
		}
		throw new Exception("Illegal LocaleDateTimeFormat: "+type);
	}
}
