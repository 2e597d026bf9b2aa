package sellerio.reportdesigner.lang;

import java.sql.Types;

import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IFunctionConstants;

/**
 * Implements object of type of boolean.
 */

public class BooleanObject extends ObjectBasic implements IObject, IFunctionConstants {

	// Internal variable representing the boolean formula.
	private String formula = null;

	/**
	 * Creates a formula for a boolean constant.
	 * @param value the boolean value for which a formula is generated.
	 */
	public BooleanObject(boolean value) {
		// The formula is DECL[7] followed by the literal in parentheses, so true yields DECL[7] +
		// "(true)". Only the lowercase words true and false are ever produced.
		this.formula = DECL[7] + "(" + (value ? "true" : "false") + ")";
	}

	/**
	 * Creates a boolean object from an existing formula.
	 * @param v the formula.
	 */
	protected BooleanObject(String v) {
		// The text is stored as given, with no parsing or check. getSQLType still reports BIT for
		// it, so the caller must pass a formula that yields a boolean.
		this.formula = v;
	}

	/**
	 * @see sellerio.reportdesigner.lang.IObject#getFormula()
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * @see sellerio.reportdesigner.lang.IObject#getSQLType()
	 */
	public int getSQLType() {
		// Always BIT, whatever the formula holds, including column values and comparisons.
		return Types.BIT;
	}

	/**
	 * Returns a BooleanObject representing a column value.
	 * @param column - a column position
	 * @return a BooleanObject representing a column value
	 */
	public static BooleanObject getColumnValue(int column) {
		// The position is wrapped as an integer constant formula so that positions and names go
		// through one path.
		return getColumnValue(new NumericObject(column));
	}
	
	/**
	 * Returns a BooleanObject representing a column value.
	 * @param column - either a column position or a column name
	 * @return a BooleanObject representing a column value
	 */
	public static BooleanObject getColumnValue(NumericObject column) {
		// Boolean columns use DECL[3]. The NumericObject carries either the position or the name.
		return buildBOOL(DECL[3], column);
	}

	/**
	 * Returns a BooleanObject representing an aggregate column value.
	 * @param column - a column position
	 * @param aggregate - one of IAggregateConstants.
	 * @return a BooleanObject representing an aggregate column value
	 */
	public static BooleanObject getColumnValue(
		int column,
		short aggregate) {
		// The short parameter is what separates this from the one-argument form. An int second
		// argument does not compile here, because no (int, int) overload exists in this class.
		return getColumnValue(new NumericObject(column), aggregate);
	}
	
	/**
	 * Returns a BooleanObject representing an aggregate column value.
	 * @param column - either a column position or a column name
	 * @param aggregate - one of IAggregateConstants.
	 * @return a BooleanObject representing an aggregate column value
	 */
	public static BooleanObject getColumnValue(
		NumericObject column,
		short aggregate) {
		// The aggregate is used directly as an index into IAggregateConstants.AGGR, so a negative
		// or too large value throws ArrayIndexOutOfBoundsException while the formula is being
		// built.
		return buildBOOL(DECL[3], column, IAggregateConstants.AGGR[aggregate]);
	}

	/**
	 * returns a BooleanObject representing whether b lies within a and c.
	 * @param a an object.
	 * @param b an object.
	 * @param c an object.
	 * @return a BooleanObject representing the within test.
	 */
	public static BooleanObject withIn(IObject a, IObject b, IObject c) {
		// Arguments reach BOOL_FUNC[0] in the order a, b, c. Per the contract b is the value
		// tested and a and c are the bounds, so reordering them changes the test.
		return buildBOOL(BOOL_FUNC[0], a, b, c);
	}

	/**
	 * returns a BooleanObject representing a >= b value.
	 * @param a an object.
	 * @param b an object.
	 * @return a BooleanObject a >= b value.
	 */
	public static BooleanObject greaterThanEqualTo(IObject a, IObject b) {
		// Comparisons accept any IObject. No check is made here that a and b have compatible SQL
		// types.
		return buildBOOL(BOOL_FUNC[1], a, b);
	}

	/**
	 * returns a BooleanObject object representing a <= b value.
	 * @param a an object.
	 * @param b an object.
	 * @return a BooleanObject a <= b value.
	 */
	public static BooleanObject lessThanEqualTo(IObject a, IObject b) {
		return buildBOOL(BOOL_FUNC[2], a, b);
	}

	/**
	 * returns a BooleanObject a == b value.
	 * @param a an object.
	 * @param b an object.
	 * @return a BooleanObject a == b value.
	 */
	public static BooleanObject equals(IObject a, IObject b) {
		return buildBOOL(BOOL_FUNC[3], a, b);
	}

	/**
	 * returns a BooleanObject a > b value.
	 * @param a an object.
	 * @param b an object.
	 * @return a BooleanObject a > b value.
	 */
	public static BooleanObject greaterThan(IObject a, IObject b) {
		return buildBOOL(BOOL_FUNC[4], a, b);
	}

	/**
	 * returns a BooleanObject a < b value.
	 * @param a an object.
	 * @param b an object.
	 * @return a BooleanObject a < b value.
	 */
	public static BooleanObject lessThan(IObject a, IObject b) {
		return buildBOOL(BOOL_FUNC[5], a, b);
	}

	/**
	 * returns a BooleanObject representing !a value.
	 * @param a a BooleanObject.
	 * @return a BooleanObject representing !a value.
	 */
	public static BooleanObject not(BooleanObject a) {
		return buildBOOL(BOOL_FUNC[6], a);
	}
	
	/**
	 * returns a Xnor value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a Xnor b values.
	 */
	public static BooleanObject xnor(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[7], a, b);
	}

	/**
	 * returns a BooleanObject representing a Xor b value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a Xor b value.
	 */
	public static BooleanObject xor(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[8], a, b);
	}

	/**
	 * returns a BooleanObject representing a Nand b value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a Nand b value.
	 */
	public static BooleanObject nand(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[9], a, b);
	}

	/**
	 * returns a BooleanObject representing a Nor b value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a Nor b value.
	 */
	public static BooleanObject nor(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[10], a, b);
	}

	/**
	 * returns a BooleanObject representing a And b value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a And b value.
	 */
	public static BooleanObject and(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[11], a, b);
	}

	/**
	 * returns a BooleanObject representing the And of all values.
	 * @param a an array of BooleanObject.
	 * @return a BooleanObject representing the And of all values.
	 */
	public static BooleanObject and(BooleanObject[] a) {
		// Shares BOOL_FUNC[11] with the two-argument form; the whole array is handed to buildBOOL.
		return buildBOOL(BOOL_FUNC[11], a);
	}

	/**
	 * returns a BooleanObject representing a Or b value.
	 * @param a a BooleanObject.
	 * @param b a BooleanObject.
	 * @return a BooleanObject representing a Or b value.
	 */
	public static BooleanObject or(BooleanObject a, BooleanObject b) {
		return buildBOOL(BOOL_FUNC[12], a, b);
	}

	/**
	 * returns a BooleanObject representing the Or of all values.
	 * @param a an array of BooleanObject.
	 * @return a BooleanObject representing the Or of all values.
	 */
	public static BooleanObject or(BooleanObject[] a) {
		return buildBOOL(BOOL_FUNC[12], a);
	}

	/**
	 * if...else...
	 * @param a - a boolean value
	 * @param b - a boolean object to be returned if a is true
	 * @param c - a boolean object to be returned if a is not true
	 * @return a boolean object representing IF...ELSE operation
	 */
	public static BooleanObject ifElse(
		BooleanObject a,
		BooleanObject b,
		BooleanObject c) {
		// Every ifElse overload takes a BooleanObject condition and two branches of one type. That
		// branch type selects the overload, and with it the result type and the function table
		// used.
		return buildBOOL(BOOL_FUNC[13], a, b, c);
	}
	
	/**
	 * if...else...
	 * @param a - a boolean value
	 * @param b - a numeric object to be returned if a is true
	 * @param c - a numeric object to be returned if a is not true
	 * @return a numeric object representing IF...ELSE operation
	 */
	public static NumericObject ifElse(
		BooleanObject a,
		NumericObject b,
		NumericObject c) {
		// A numeric result is built from the numeric table, NUM_FUNC[40], not from BOOL_FUNC. Each
		// ifElse overload uses the builder of its own result type.
		return buildNUM(NUM_FUNC[40], a, b, c);
	}
	
	/**
	 * if...else...
	 * @param a - a boolean value
	 * @param b - a string object to be returned if a is true
	 * @param c - a string object to be returned if a is not true
	 * @return a string object representing IF...ELSE operation
	 */
	public static StringObject ifElse(
		BooleanObject a,
		StringObject b,
		StringObject c) {
		return buildSTR(STR_FUNC[18], a, b, c);
	}
	
	/**
	 * if...else...
	 * @param a - a boolean value
	 * @param b - a DateTime object to be returned if a is true
	 * @param c - a DateTime object to be returned if a is not true
	 * @return a DateTime object representing IF...ELSE operation
	 */
	public static DateTimeObject ifElse(
		BooleanObject a,
		DateTimeObject b,
		DateTimeObject c) {
		return buildDATE(DATE_FUNC[5], a, b, c);
	}
}
