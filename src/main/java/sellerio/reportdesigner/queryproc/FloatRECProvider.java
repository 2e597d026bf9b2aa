/*
 * Rounds floating-point values down to multiples of increment, counted from a reference value, and
 * enumerates numbers between two bounds in increment steps. The constructor sets the accepted
 * half-open range [lbVal, ubVal) and refVal, which roundOff reads. The instance is its own
 * collator, rounding function and enumeration, so getEnumeration resets the shared cursor fields
 * and starts over.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Types;
import java.util.Enumeration;

class FloatRECProvider implements IRECProvider, ICollator, IRoundingFunc,
		Enumeration {
	int sqlType;
	double lbVal = -Double.MAX_VALUE;
	double ubVal = Double.MAX_VALUE;
	double refVal;
	double increment;
	double nextVal;
	Number nextObj;
	double eubVal;
	boolean bRangeOnly;
	boolean complete = false;

	int count = 0;

	public FloatRECProvider(Number lBound, Number uBound, double incr,
			int type) {
		// A non-positive increment becomes 0, which turns rounding off in roundOff.
		increment = (incr > 0) ? incr : 0;
		sqlType = type;

		if (lBound != null) {
			lbVal = lBound.doubleValue();
			refVal = lbVal;
		}
		if (uBound != null) {
			ubVal = uBound.doubleValue();
			if (lBound != null) {
				// Adding 1 keeps uBound itself inside the range for the roundOff call. The end is
				// then moved one full step past the rounded upper bound, or to the next double
				// above it when there is no step. Example: bounds 0 and 7 with increment 2.5 round
				// 7 to 5.0, so ubVal is 7.5.
				ubVal += 1;
				Number ut = (Number) roundOff(uBound);
				ubVal = ut.doubleValue();
				ubVal = (increment > 0) ? ubVal + increment : Math.nextUp(ubVal);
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
		double value = ((Number) obj).doubleValue();

		if (value < lbVal || value >= ubVal)
			return null;

		// Range-only mode and a zero increment both return the input object unchanged, keeping its
		// original Number type.
		if (bRangeOnly || increment == 0)
			return obj;

		// Math.floor rounds down. Example: refVal 0, increment 2.5 and value 7 give diff 2, which
		// is 5.0.
		long diff = (long) Math.floor((value - refVal) / increment);
		double d = refVal + increment * diff;
		return getNumericValue(d);
	}

	Number getNumericValue(double d) {
		// ignoring overflow checks for decimal types
		switch (sqlType) {
		case Types.REAL:
			return new Float((float) d);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new Double(d);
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
		nextVal = elb.doubleValue();
		eubVal = eub.doubleValue();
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
		// With increment 0, nextVal never advances, so only the MAX_ELEMENTS cap ends the
		// enumeration, after 101 copies of the same value.
		nextVal += increment;
		nextObj = getNumericValue(nextVal);
		complete = (nextVal >= eubVal);
		if (++count > MAX_ELEMENTS) {
			complete = true;
		}
		return retObject;
	}

	// ICollator
	public ICollationKey getCollationKey(Object x) {
		return new FloatCollationKey(x);
	}

	public class FloatCollationKey implements ICollationKey {
		Number source;
		double value;

		public FloatCollationKey(Object d) {
			source = (Number) d;
			value = source.doubleValue();
		}

		public int compareTo(ICollationKey key) {
			// The sign of the difference decides the order; a NaN difference falls through to -1.
			double delta = value - ((FloatCollationKey) key).value;
			return (delta > 0 ? 1 : (delta == 0 ? 0 : -1));
		}

		public boolean equals(Object key) {
			return (((FloatCollationKey) key).value == value);
		}

		public int hashCode() {
			return super.hashCode();
		}

		public Object getSourceObject() {
			return source;
		}
	}
}
