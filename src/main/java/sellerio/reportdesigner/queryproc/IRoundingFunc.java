/*
 * Declares rounding of a value, plus a range-only flag that providers may honour.
 */
package sellerio.reportdesigner.queryproc;

public interface IRoundingFunc {
	abstract public Object roundOff(Object obj);

	abstract public boolean isRangeOnly();

	abstract public void setRangeOnly(boolean b);

}
