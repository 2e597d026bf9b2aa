/*
 * Acts as range filter, collator and enumeration source for a string selection column, all as one
 * object, since both getCollator and getRoundingFunc return this. roundOff keeps a value only when
 * its toString lies in the half-open range [lbVal, ubVal) by String.compareTo order, and returns
 * null otherwise. Rounding cannot be switched on, and getEnumeration always throws.
 */
package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;

class StringRECProvider implements IRECProvider, 
									IRoundingFunc,
									ICollator
{
	//
	// Lower & upper bound values.
	//
	String lbVal;
	String ubVal;
	//
	// Constructor
	//
	public StringRECProvider (Object lBound, Object uBound) 
	{
		// A null bound leaves its field null, which roundOff treats as no limit on that side.
		if (lBound != null)
			lbVal = lBound.toString();
		if (uBound != null)
			ubVal = uBound.toString();
	}
	
	/* (non-Javadoc)
	 * @see sellerio.reportdesigner.queryproc.IRECProvider#getCollator()
	 */
	public ICollator getCollator()
	{
		return this;
	}

	public boolean isRangeOnly()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see sellerio.reportdesigner.queryproc.IRoundingFunc#setRangeOnly(boolean)
	 */
	public void setRangeOnly(boolean b)
	{
		// Only setRangeOnly(true) is accepted; asking for real rounding throws.
		if (!b)
			throw new IllegalArgumentException("Rounding disallowed for strings.");
	}

	//
	// Return the value if it lies in [lbVal, ubVal), else null.
	//
	public Object roundOff(Object value)
	{
		String str = value.toString();
		// Example with lbVal "b" and ubVal "d": "a" gives null, "b" and "c" are returned, "d"
		// gives null, so the lower bound is inclusive and the upper bound exclusive.
		if (lbVal != null && lbVal.compareTo(str) > 0)
			return null;
		if (ubVal != null && ubVal.compareTo(str) <= 0)
			return null;
		return value;
	}

	/* (non-Javadoc)
	 * @see sellerio.reportdesigner.queryproc.IRECProvider#getRoundingFunc()
	 */
	public IRoundingFunc getRoundingFunc()
	{
		return this;
	}

	/* (non-Javadoc)
	 * @see sellerio.reportdesigner.queryproc.IRECProvider#getEnumeration(java.lang.Object, java.lang.Object)
	 */
	public Enumeration getEnumeration(Object lBound, Object uBound)
	{
		throw new IllegalArgumentException("Enumerations disallowed for strings.");
	}

	/* (non-Javadoc)
	 * @see sellerio.reportdesigner.queryproc.ICollator#getCollationKey(java.lang.Object)
	 */
	public ICollationKey getCollationKey(Object x)
	{
		// Keys built here compare by the toString of x.
		return new StringCollationKey (x);
	}
	
}
