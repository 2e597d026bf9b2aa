package sellerio.reportdesigner.util.internal;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic by time unit: 0 second, 1 minute, 2 hour, 3 day, 4 week, 5 month, 6 year.
 * Units 0 to 4 are taken as fixed lengths in milliseconds; months and years follow the calendar
 * of the default time zone.
 */
public final class DateTime
{
	private static final long[] UNIT_MS = {1000L, 60000L, 3600000L, 86400000L, 604800000L,
		30 * 86400000L, 365 * 86400000L};

	/**
	 * Length of one unit. Months and years, which vary, give 30 and 365 days.
	 */
	public static long getMilliseconds(int unit)
	{
		return UNIT_MS[unit];
	}

	/**
	 * Start of the unit that holds the date, in local time. A week starts on the calendar's first
	 * day of the week.
	 */
	public static Date approxDate(Date date, int unit)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.MILLISECOND, 0);
		if (unit >= 1)
			cal.set(Calendar.SECOND, 0);
		if (unit >= 2)
			cal.set(Calendar.MINUTE, 0);
		if (unit >= 3)
			cal.set(Calendar.HOUR_OF_DAY, 0);
		if (unit == 4)
			cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
		if (unit >= 5)
			cal.set(Calendar.DATE, 1);
		if (unit == 6)
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		return cal.getTime();
	}

	public static long getDateVal(Date date, int unit, int n)
	{
		return getDateVal(date.getTime(), unit, (long) n);
	}

	/**
	 * The time n units after ms.
	 */
	public static long getDateVal(long ms, int unit, long n)
	{
		if (unit <= 4)
			return ms + n * UNIT_MS[unit];
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		cal.add(unit == 5 ? Calendar.MONTH : Calendar.YEAR, (int) n);
		return cal.getTimeInMillis();
	}
}
