package sellerio.reportdesigner.queryproc;

/**
 * Orders by String.compareTo on the source's string form, so "10" sorts before "9". A null source
 * fails in toString.
 */
public class StringCollationKey implements ICollationKey
{
	// FIELDS
	//
	// source object
	//
	Object source;
	//
	// String value of the source object
	//
	String stringSource;
	
	// CONSTRUCTORS
	
	public StringCollationKey(Object src)
	{
		source = src;
		if (src instanceof String)
			stringSource = (String) source;
		else
			stringSource = source.toString();
	}
	
	// PUBLIC METHODS
	
	// this being string, natural order works...
	public int compareTo (ICollationKey key)
	{
		// the other key is expected to be a StringCollationKey
		return stringSource.compareTo(((StringCollationKey) key).stringSource);
	}
	
	/**
	 * Keys are equal when their strings match, so keys built from 1 and "1" are equal.
	 */
	public boolean equals(Object key)
	{
		return compareTo((StringCollationKey) key) == 0;
	}

	public Object getSourceObject()
	{
		return source;
	}

}
