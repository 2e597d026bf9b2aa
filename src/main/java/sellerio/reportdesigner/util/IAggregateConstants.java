package sellerio.reportdesigner.util;

/** The aggregate function constants interface. Implements this interface can
 * directly reference to constants of aggration function.
 */
public interface IAggregateConstants {
	short NONE = 0;
	short SUM = 1;
	short MAX = 2;
	short MIN = 3;
	short COUNT = 4;
	short AVG = 5;
	short FIRST = 6;
	short LAST = 7;
	short SUMSQUARE = 8;
	short VARIANCE = 9;
	short STDDEV = 10;
	short COUNTDISTINCT = 11;	
	
	/**
	 * Indexed by the constants above, so the order must match, e.g. AGGR[COUNT] is "COUNT".
	 */
	public static final String[] AGGR ={"NONE", "SUM", "MAX", "MIN", "COUNT", 
									   "AVG", "FIRST", "LAST", "SUMSQUARE",
									   "VARIANCE", "STDDEV", "COUNTDISTINCT"};
}
