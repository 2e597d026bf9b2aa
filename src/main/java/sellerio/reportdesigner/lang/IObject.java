package sellerio.reportdesigner.lang;

/**
 * An interface for all formula object. All objects in this module
 * should implement this interface.
 */

public interface IObject
{
	/**
	 * Returns a formula representing an object.
	 * @return a formula representing an object
	 */
	public String getFormula();

	/**
	 * Returns the SQL type of the formula.
	 * @return the SQL type of the formula
	 */
	public int getSQLType();
}
