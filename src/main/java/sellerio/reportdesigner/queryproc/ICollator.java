/*
 * Declares one method wrapping a value in an ICollationKey for ordering.
 */
package sellerio.reportdesigner.queryproc;

public interface ICollator {
	abstract public ICollationKey getCollationKey(Object x);
}
