/*
 * Puts date/time values into steps of increment time units, measured from a reference instant, and
 * enumerates the step starts between two bounds. The constructor fixes the accepted half-open
 * range [ltVal, utVal) and the reference refVal/refTS. roundOff maps a value to the start of its
 * step and returns it as the java.sql type chosen by sqlType. One object serves as collator,
 * rounding function and enumeration. getEnumeration therefore resets the shared cursor fields
 * nextTS, eutVal, complete and count, so only one enumeration can be in progress per instance.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import sellerio.reportdesigner.util.internal.DateTime;

class DateRECProvider implements IRECProvider, ICollator, IRoundingFunc,
		Enumeration {
	static final int MAX_ELEMENTS = 100;

	int sqlType;
	long ltVal = Long.MIN_VALUE;
	long utVal = Long.MAX_VALUE;
	long refVal = 0;
	Date refTS;
	int timeUnit;
	int increment;
	boolean bRangeOnly;

	Date nextTS;
	long eutVal;
	boolean complete = false;
	long unitMS;

	int count = 0;

	public DateRECProvider(Date lBoundTS, Date uBoundTS, int timeUnit,
			int increment, int sqlType) {
		// Only time units 0 to 6 are accepted; a non-positive increment is replaced by 1 rather
		// than rejected.
		if (timeUnit < 0 || timeUnit >= 7)
			throw new IllegalArgumentException(new StringBuffer()
					.append("Invalid time units ").append(timeUnit).toString());
		if (increment <= 0)
			increment = 1;
		// Equal bounds are allowed and only a lower bound after the upper one is rejected; a
		// missing bound leaves that side open at Long.MIN_VALUE or Long.MAX_VALUE.
		if (lBoundTS != null && uBoundTS != null
				&& lBoundTS.after(uBoundTS)) {
			throw new IllegalArgumentException("Date/time interval is empty");
		}

		this.timeUnit = timeUnit;
		this.increment = increment;
		this.sqlType = sqlType;
		unitMS = DateTime.getMilliseconds(timeUnit);

		refVal = -1 * TimeZone.getDefault().getRawOffset(); // baseline --
															// midnight
		if (lBoundTS != null) {
			Date lt = DateTime.approxDate(lBoundTS, timeUnit);
			ltVal = lt.getTime();
			// Converting through getSQLDate means ltVal is read from the same java.sql type that
			// roundOff and the enumeration produce.
			lt = getSQLDate(ltVal);
			ltVal = lt.getTime();
			// With a lower bound, steps are aligned to it; without one, refVal keeps the midnight
			// baseline unless an upper bound replaces it below.
			refVal = ltVal;
		}
		refTS = new Timestamp(refVal);
		if (uBoundTS != null) {
			Date ut = DateTime.approxDate(uBoundTS, timeUnit);
			utVal = DateTime.getDateVal(ut, timeUnit, increment);
			ut = getSQLDate(utVal);
			utVal = ut.getTime();
			if (lBoundTS != null) {
				// ut's own time equals utVal, which roundOff would reject as out of range; adding
				// 1 lets roundOff accept it, so utVal then becomes the start of the step that
				// contains ut.
				utVal += 1;
				ut = (Date) roundOff(ut);
				utVal = ut.getTime();
			} else {
				// With only an upper bound, steps are aligned to it instead.
				refVal = utVal;
				refTS = new Timestamp(refVal);
			}
		}
	}

	protected long getTSValue(Object id) {
		if (id instanceof Timestamp) {
			Timestamp t = (Timestamp) id;
			return t.getTime(); // getTime already includes the milliseconds
		}
		try {
			return (((Date) id).getTime());
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(new StringBuffer()
					.append("Object ").append(id).append(" not an instance")
					.append(" of date/time").toString());
		}
	}

	public boolean isRangeOnly() {
		return bRangeOnly;
	}

	public void setRangeOnly(boolean b) {
		bRangeOnly = b;
	}

	public Object roundOff(Object obj) {
		long value = getTSValue(obj);
		long dateVal = 0;

		// Values outside [ltVal, utVal) have no step and give null.
		if (value < ltVal || value >= utVal)
			return null;
		long diff;
		// units up to 4 have a fixed length in milliseconds; 5 is months, 6 is years
		if (timeUnit <= 4) {
			// Math.floor rather than truncation keeps values before refVal in the step below it: a
			// value half a step before refVal gives -0.5, which floors to diff -1.
			diff = (long) Math.floor((double) (value - refVal)
					/ (increment * unitMS));
			dateVal = DateTime.getDateVal(refVal, timeUnit, increment * diff);
		} else if (timeUnit == 5) {
			Timestamp t = new Timestamp(value);
			// Months are counted from the year and month fields of both instants, ignoring day and
			// time. For example, refTS in January, a value in April of the same year and increment
			// 2 give 3/2 floored to diff 1, so getDateVal is asked for 2 units past refVal.
			diff = (long) Math.floor((float) ((t.getYear() - refTS.getYear())
					* 12 + t.getMonth() - refTS.getMonth())
					/ increment);
			dateVal = DateTime.getDateVal(refVal, timeUnit, increment * diff);
		} else if (timeUnit == 6) {
			Timestamp t = new Timestamp(value);
			// Years work the same way: with increment 5, a value 7 years after refTS gives diff 1.
			diff = (long) Math.floor((float) (t.getYear() - refTS.getYear())
					/ increment);
			dateVal = DateTime.getDateVal(refVal, timeUnit, increment * diff);
		} else
			return null;

		return getSQLDate(dateVal);
	}

	Date getSQLDate(long dateVal) {
		// DATE and TIME pick the matching java.sql classes; TIMESTAMP and every other type give a
		// Timestamp.
		switch (sqlType) {
		case Types.DATE:
			return new java.sql.Date(dateVal);
		case Types.TIME:
			return new Time(dateVal);
		case Types.TIMESTAMP:
		default:
			return new Timestamp(dateVal);
		}
	}

	// ICollator
	public ICollationKey getCollationKey(Object x) {
		return new DateCollationKey(x);
	}

	public class DateCollationKey implements ICollationKey {
		Date source;
		long value;

		public DateCollationKey(Object d) {
			// getTSValue rejects non-Date input with IllegalArgumentException before the cast
			// below runs.
			value = getTSValue(d);
			source = (Date) d;
		}

		public int compareTo(ICollationKey key) {
			long val2 = ((DateCollationKey) key).value;
			// Ordering and equality use only the millisecond value, so a Date and a Timestamp of
			// the same instant give equal keys.
			return (value > val2 ? 1 : (value == val2 ? 0 : -1));
		}

		public boolean equals(Object key) {
			long val2 = ((DateCollationKey) key).value;
			return value == val2;
		}

		public int hashCode() {
			return super.hashCode();
		}

		public Object getSourceObject() {
			return source;
		}
	}

	// IRECProvider
	public ICollator getCollator() {
		return this;
	}

	public IRoundingFunc getRoundingFunc() {
		return this;
	}

	public Enumeration getEnumeration(Object l, Object u) {
		if (l == null || u == null)
			throw new IllegalArgumentException(
					"Bounds for enumeration may not be null!");

		// Both bounds are approximated to the time unit and converted with getSQLDate, so the walk
		// starts on a value of the provider's java.sql type. u is exclusive: when the start is not
		// below eutVal, no elements are produced.
		long eltVal = getTSValue(DateTime.approxDate((Date) l, timeUnit));
		eutVal = getTSValue(DateTime.approxDate((Date) u, timeUnit));

		nextTS = getSQLDate(eltVal);
		eltVal = getTSValue(nextTS);
		eutVal = getTSValue(getSQLDate(eutVal));

		complete = eltVal >= eutVal;
		count = 0;
		return this;
	}

	// Enumeration
	public boolean hasMoreElements() {
		return !complete;
	}

	public Object nextElement() {
		if (complete)
			return null;

		Object retObject = nextTS;
		// Each call advances by increment units through DateTime.getDateVal. A value that reaches
		// eutVal sets complete before it is handed out, so it is never returned.
		long nextVal = DateTime.getDateVal(nextTS, timeUnit, increment);
		nextTS = getSQLDate(nextVal);
		complete = (nextVal >= eutVal) ? true : false;

		// count is reset by getEnumeration. Each enumeration stops after 101 values
		// (the count exceeds 100 on the 101st call).
		if (++count > MAX_ELEMENTS) {
			complete = true;
		}
		return retObject;
	}
}
