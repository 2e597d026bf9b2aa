package sellerio.reportdesigner.queryproc;

/**
 * Processor for string selection columns. Rounding is rejected and no enumeration exists, so only
 * categorical output works.
 */
public class StringQueryProc extends QueryProc
{

    //
    // SQL data type of selection column.
    //
    int mainColType;
    
    public StringQueryProc(boolean useObjectBuffer)
    {
    	super (useObjectBuffer);
    }
	/**
	 * @see sellerio.reportdesigner.queryproc.IQueryProc#setRoundingIntervalSize(Number)
	 */
	public void setRoundingIntervalSize(Number incr)
	{
		// ignored... strings are not rounded.
	}

	/**
	 * @see sellerio.reportdesigner.queryproc.IQueryProc#getRoundingIntervalSize()
	 */
	public Number getRoundingIntervalSize()
	{
		return new Integer(0);
	}

	/**
	 * @see sellerio.reportdesigner.queryproc.IQueryProc#getRoundingIntervalUnit()
	 */
	public int getRoundingIntervalUnit()
	{
		return -1;
	}

	/**
	 * @see sellerio.reportdesigner.queryproc.IQueryProc#setRoundingIntervalUnit(int)
	 */
	public void setRoundingIntervalUnit(int unit)
	{
		// ignored... strings are not rounded.
	}
	
	void verifyInput () throws Exception
	{
		super.verifyInput();
		mainColType = md.getColumnType(mainCol);
		// Rounding is rejected here, after the base checks. run() would reject it again through
		// setRangeOnly.
		if (isRounded())
		{
			throw new IllegalArgumentException("Rounding not allowed for strings.");
		}
	}

	IRECProvider newRECProvider()
	{
		return new StringRECProvider (lBoundVal, uBoundVal);
	}
}
