/*
 * Rounds integral values down to multiples of increment, counted from a reference value, using
 * long arithmetic, and enumerates numbers between two bounds in increment steps. The constructor
 * sets the accepted half-open range [lbVal, ubVal) and refVal. roundOff checks a value against
 * that range and snaps it to a step, returning the Number subclass that matches sqlType. The
 * instance is its own collator, rounding function and enumeration, so getEnumeration resets the
 * shared cursor fields and starts over.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Types;
import java.util.Enumeration;

class IntRECProvider implements IRECProvider, ICollator, IRoundingFunc,
		Enumeration {
	int sqlType;
	long lbVal = Long.MIN_VALUE;
	long ubVal = Long.MAX_VALUE;
	long refVal;
	long increment;
	long nextVal;
	Number nextObj;
	long eubVal;
	boolean bRangeOnly;
	boolean complete = false;

	int count = 0;

	public IntRECProvider(Number lBound, Number uBound, long incr, int type) {
		// A non-positive increment becomes 0, meaning no rounding.
		increment = (incr > 0) ? incr : 0;
		sqlType = type;

		if (lBound != null) {
			lbVal = lBound.longValue();
			refVal = lbVal;
		}
		if (uBound != null) {
			ubVal = uBound.longValue();
			if (lBound != null) {
				// Adding 1 lets roundOff accept uBound itself. The end then becomes one step past
				// the rounded upper bound, or uBound + 1 without a step. Example: bounds 10 and 23
				// with increment 5 round 23 to 20, so ubVal is 25 and values 10 to 24 are
				// accepted.
				ubVal += 1;
				Number ut = (Number) roundOff(uBound);
				ubVal = ut.longValue();
				ubVal += (increment > 0) ? increment : 1;
			} else {
				// With only an upper bound, steps are counted from it; with no bounds, refVal
				// stays 0.
				refVal = ubVal;
			}
		}
	}

	public boolean isRangeOnly() {
		return bRangeOnly;
	}

	public void setRangeOnly(boolean b) {
		bRangeOnly = b;
	}

	public Object roundOff(Object obj) {
		long value = ((Number) obj).longValue();

		if (value < lbVal || value >= ubVal)
			return null;

		// Range-only mode and a zero increment both return the input object unchanged, keeping its
		// original Number type.
		if (bRangeOnly || increment == 0)
			return obj;
		
		// The division rounds down. Example: refVal 10, increment 5 and value 23 give diff 2,
		// which is 20.
		long diff = Math.floorDiv(value - refVal, increment);
		long d = refVal + increment * diff;
		return getNumericValue(d);
	}

	Number getNumericValue(long d) {
		// ignoring overflow checks for decimal types
		switch (sqlType) {
		// INTEGER, SMALLINT and TINYINT are narrowed with plain Java casts, which keep only the
		// low-order bits; unlisted types throw.
		case Types.BIGINT:
			return new Long(d);
		case Types.INTEGER:
			return new Integer((int) d);
		case Types.SMALLINT:
			return new Short((short) d);
		case Types.TINYINT:
			return new Byte((byte) d);
		default:
			throw new IllegalArgumentException(new StringBuffer()
					.append("Invalid SQL type: ").append(sqlType).toString());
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
		if (!(l instanceof Number && u instanceof Number)) {
			throw new IllegalArgumentException("Non-numeric bounds specified!");
		}

		Number elb = (Number) l;
		Number eub = (Number) u;
		
		// The first element is the caller's own lower-bound object and the upper bound is
		// exclusive.
		nextObj = elb;	
		nextVal = elb.longValue();
		eubVal = eub.longValue();
		complete = (nextVal >= eubVal);
		count = 0;

		return this;
	}

	public boolean hasMoreElements() {
		return !complete;
	}

	public Object nextElement() {
		if (complete)
			return null;

		Object retObject = nextObj;
		// With increment 0, nextVal never advances, so only the MAX_ELEMENTS cap stops the
		// enumeration.
		nextVal += increment;
		nextObj = getNumericValue(nextVal);
		complete = (nextVal >= eubVal);
		
		// count is reset by getEnumeration, so at most 101 values are returned.
		if (++count > MAX_ELEMENTS) {
			complete = true;
		}
		return retObject;
	}

	// ICollator
	public ICollationKey getCollationKey(Object x) {
		return new IntCollationKey(x);
	}

	public class IntCollationKey implements ICollationKey {
		Number source;
		long value;
		public IntCollationKey(Object d) {
			source = (Number) d;
			value = source.longValue();
		}
		public int compareTo(ICollationKey key) {
			long y = ((IntCollationKey) key).value;
			// Keys compare by long value only; the argument must be an IntCollationKey or the cast
			// throws ClassCastException.
			return (value > y ? 1 : (value == y ? 0 : -1));
		}
		public boolean equals(Object key) {
			return (((IntCollationKey) key).value == value);
		}
		public Object getSourceObject() {
			return source;
		}
	}

}
