package sellerio.reportdesigner.lang;

import java.sql.Types;

import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IFunctionConstants;

/**
 * Implements object of type of numeric.
 */

public class NumericObject extends ObjectBasic implements IObject, IFunctionConstants {

	// Internal variables representing the numeric formula and its SQL type.
	private String formula = null;
	private int sqlType = Types.INTEGER;

	/**
	 * Creates a formula for a short constant.
	 * @param value the short value for which a formula is generated.
	 */
	public NumericObject(short value) {
		// Each constructor fixes the SQL type from the Java type: short is SMALLINT, int INTEGER,
		// long BIGINT, float and double both DOUBLE, byte TINYINT. Integral values print plainly,
		// so 42 gives DECL[4] + "(42)".
		this.formula = DECL[4] + "(" + value + ")";
		this.sqlType = Types.SMALLINT;
	}

	/**
	 * Creates a formula for an integer constant.
	 * @param value the int value for which a formula is generated.
	 */
	public NumericObject(int value) {
		// An int literal such as 5 binds here rather than to the short constructor. Column
		// positions wrapped by getColumnValue are therefore INTEGER constants.
		this.formula = DECL[4] + "(" + value + ")";
		this.sqlType = Types.INTEGER;
	}

	/**
	 * Creates a formula for a long constant.
	 * @param value the long value for which a formula is generated.
	 */
	public NumericObject(long value) {
		this.formula = DECL[4] + "(" + value + ")";
		this.sqlType = Types.BIGINT;
	}

	/**
	 * Creates a formula for a float constant.
	 * @param value the float value for which a formula is generated.
	 */
	public NumericObject(float value) {
		// A float is printed with Float.toString but typed DOUBLE, the same as a double; 0.1f
		// prints as "0.1".
		this.formula = DECL[4] + "(" + value + ")";
		this.sqlType = Types.DOUBLE;
	}

	/**
	 * Creates a formula for a double constant.
	 * @param value the double value for which a formula is generated.
	 */
	public NumericObject(double value) {
		// Double.toString switches to exponent form outside a middle range: 1e10 prints "1.0E10"
		// and 0.0001 prints "1.0E-4". Any consumer of the formula must accept that form.
		this.formula = DECL[4] + "(" + value + ")";
		this.sqlType = Types.DOUBLE;
	}

	/**
	 * Creates a formula for a byte constant.
	 * @param value the byte value for which a formula is generated.
	 */
	public NumericObject(byte value) {
		// The byte is widened to double before printing, so 5 gives "(5.0)" while the type stays
		// TINYINT. The short, int and long forms print no decimal point.
		this.formula = DECL[4] + "(" + new Byte(value).doubleValue() + ")";
		this.sqlType = Types.TINYINT;
	}

	/**
	 * protected constructor.
	 */
	protected NumericObject(String value, int type) {
		// Formula and type are stored as given; nothing ties the type to the text.
		this.formula = value;
		this.sqlType = type;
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
		return sqlType;
	}

	/**
	 * Returns a NumericObject representing a column value.
	 * @param column - a column position
	 * @return a NumericObject representing a column value
	 */
	public static NumericObject getColumnValue(int column) {
		// Numeric column values default to DOUBLE, even though the position itself is wrapped as
		// an INTEGER constant.
		return getColumnValue(new NumericObject(column), Types.DOUBLE);
	}
	
	/**
	 * Returns a NumericObject representing a column value.
	 * @param column - a column position
	 * @param type - a SQL type
	 * @return a NumericObject representing a column value
	 */
	public static NumericObject getColumnValue(
		int column,
		int type) {
		// Java picks this overload for any int second argument. Aggregates reach the short
		// overloads only when cast.
		return getColumnValue(new NumericObject(column), type);
	}
	
	/**
	 * Returns a NumericObject representing a column value.
	 * @param column - either a column position or a column name
	 * @param type - a SQL type
	 * @return a NumericObject representing a column value
	 */
	public static NumericObject getColumnValue(
		NumericObject column,
		int type) {
		// Numeric columns use DECL[0]. The type is passed on unchecked.
		return buildNUMCOL(DECL[0], column, type);
	}
	
	/**
	 * Returns a NumericObject representing an aggregate column value.
	 * @param column - a column position
	 * @param aggregate - one of IAggregateConstants.
	 * @return a NumericObject representing an aggregate column value
	 */
	public static NumericObject getColumnValue(
		int column,
		short aggregate) {
		// Reached only with a short second argument; a plain int binds to the (column, type)
		// overload instead. With no type given, the result defaults to DOUBLE.
		return getColumnValue(new NumericObject(column), aggregate, Types.DOUBLE);
	}
	
	/**
	 * Returns a NumericObject representing an aggregate column value.
	 * @param column - a column position
	 * @param aggregate - one of IAggregateConstants.
	 * @param type - a SQL type
	 * @return a NumericObject representing an aggregate column value
	 */
	public static NumericObject getColumnValue(
		int column,
		short aggregate, 
		int type) {
		return getColumnValue(new NumericObject(column), aggregate, type);
	}
	
	/**
	 * Returns a NumericObject representing an aggregate column value.
	 * @param column - either a column position or a column name
	 * @param aggregate - one of IAggregateConstants.
	 * @param type - a SQL type
	 * @return a NumericObject representing an aggregate column value
	 */
	public static NumericObject getColumnValue(
		NumericObject column,
		short aggregate, 
		int type) {
		// The aggregate indexes IAggregateConstants.AGGR, so an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return buildNUMCOL(DECL[0], column, IAggregateConstants.AGGR[aggregate], type);
	}

	/**
	 * returns a NumericObject representing a+b value.
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a+b value.
	 */
	public static NumericObject add(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[0], a, b);
	}

	/**
	 * returns a NumericObject representing sum of an array of values.
	 * @param a an array of NumericObject.
	 * @return a NumericObject representing a sum.
	 */
	public static NumericObject add(NumericObject[] a) {
		// Shares NUM_FUNC[0] with add(a, b); the whole array is handed to buildNUM. The other
		// array forms below follow the same pattern with their own two-argument index.
		return buildNUM(NUM_FUNC[0], a);
	}

	/**
	 * returns a NumericObject representing a-b value.
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a-b value.
	 */
	public static NumericObject subtract(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[1], a, b);
	}

	/**
	 * returns a NumericObject representing a subtraction value.
	 * @param a an array of NumericObject, the first of which represents
	 * the first value.
	 * @return a NumericObject representing a subtraction value.
	 */
	public static NumericObject subtract(NumericObject[] a) {
		// The first element is the starting value and the rest are subtracted from it, so element
		// order matters here.
		return buildNUM(NUM_FUNC[1], a);
	}

	/**
	 * returns a NumericObject representing a*b value.
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a*b value.
	 */
	public static NumericObject multiply(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[2], a, b);
	}

	/**
	 * returns a NumericObject representing a multiplication value.
	 * @param a an array of NumericObject, the first of which represents
	 * the first value.
	 * @return a NumericObject representing a multiplication value.
	 */
	public static NumericObject multiply(NumericObject[] a) {
		return buildNUM(NUM_FUNC[2], a);
	}

	/**
	 * returns a NumericObject representing a/b value.
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a/b value.
	 */
	public static NumericObject divide(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[3], a, b);
	}

	/**
	 * returns a NumericObject representing a modular value.
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a%b value.
	 */
	public static NumericObject mod(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[4], a, b);
	}

	/**
	 * returns a NumericObject object representing IEEEremainder(a, b).
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing a IEEE remainder.
	 */
	public static NumericObject IEEERemainder(NumericObject a, NumericObject b) {
		// Kept separate from mod because the IEEE remainder rounds the quotient to the nearest
		// integer. For 5 and 3 it is -1, where 5 % 3 is 2.
		return buildNUM(NUM_FUNC[5], a, b);
	}

	/**
	 * returns a NumericObject object representing arcCosine(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing arcCosine(a) of a.
	 */
	public static NumericObject acos(NumericObject a) {
		return buildNUM(NUM_FUNC[6], a);
	}

	/**
	 * returns a NumericObject object representing cosine(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing cosine(a) of a.
	 */
	public static NumericObject cos(NumericObject a) {
		return buildNUM(NUM_FUNC[7], a);
	}

	/**
	 * returns a NumericObject object representing arcSine(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing arcSine(a) of a.
	 */
	public static NumericObject asin(NumericObject a) {
		return buildNUM(NUM_FUNC[8], a);
	}

	/**
	 * returns a NumericObject object representing sine(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing sine(a) of a.
	 */
	public static NumericObject sin(NumericObject a) {
		return buildNUM(NUM_FUNC[9], a);
	}

	/**
	 * returns a NumericObject object representing arcTangent(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing arcTangent(a) of a.
	 */
	public static NumericObject atan(NumericObject a) {
		return buildNUM(NUM_FUNC[10], a);
	}


	/**
	 * returns a NumericObject object representing arcTangent2(a,b).
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing arcTangent2(a,b).
	 */
	public static NumericObject atan2(NumericObject a, NumericObject b) {
		// Operands keep their order, a then b. Swapping them gives a different angle.
		return buildNUM(NUM_FUNC[11], a, b);
	}


	/**
	 * returns a NumericObject object representing tangent(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing tangent(a) of a.
	 */
	public static NumericObject tan(NumericObject a) {
		return buildNUM(NUM_FUNC[12], a);
	}

	/**
	 * returns a NumericObject object representing ceil(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing ceil(a).
	 */
	public static NumericObject ceil(NumericObject a) {
		return buildNUM(NUM_FUNC[13], a);
	}

	/**
	 * returns a NumericObject object representing exp(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing exp(a).
	 */
	public static NumericObject exp(NumericObject a) {
		return buildNUM(NUM_FUNC[14], a);
	}

	/**
	 * returns a NumericObject object representing floor(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing floor(a).
	 */
	public static NumericObject floor(NumericObject a) {
		return buildNUM(NUM_FUNC[15], a);
	}

	/**
	 * returns a NumericObject object representing log(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing log(a).
	 */
	public static NumericObject log(NumericObject a) {
		return buildNUM(NUM_FUNC[16], a);
	}

	/**
	 * returns a NumericObject object representing toDegrees(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing toDegrees(a) of a.
	 */
	public static NumericObject toDegrees(NumericObject a) {
		return buildNUM(NUM_FUNC[17], a);
	}

	/**
	 * returns a NumericObject object representing ToRadian(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing ToRadian(a) of a.
	 */
	public static NumericObject toRadians(NumericObject a) {
		return buildNUM(NUM_FUNC[18], a);
	}

	/**
	 * returns a NumericObject object representing pow(a, b).
	 * @param a a NumericObject.
	 * @param b a NumericObject.
	 * @return a NumericObject representing pow(a, b).
	 */
	public static NumericObject pow(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[19], a, b);
	}

	/**
	 * returns a NumericObject object representing random().
	 * @return a NumericObject representing random().
	 */
	public static NumericObject random() {
		// Takes no operands; only the function goes to buildNUM, as for pi and e below.
		return buildNUM(NUM_FUNC[20]);
	}

	/**
	 * returns a NumericObject object representing rint(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing rint(a).
	 */
	public static NumericObject rint(NumericObject a) {
		return buildNUM(NUM_FUNC[21], a);
	}

	/**
	 * returns a NumericObject object representing sqrt(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing sqrt(a).
	 */
	public static NumericObject sqrt(NumericObject a) {
		return buildNUM(NUM_FUNC[22], a);
	}

	/**
	 * returns a NumericObject object representing abs(a).
	 * @param a a NumericObject.
	 * @return a NumericObject representing abs(a).
	 */
	public static NumericObject abs(NumericObject a) {
		return buildNUM(NUM_FUNC[23], a);
	}

	/**
	 * returns a NumericObject representing a max.
	 * @return a NumericObject representing a max of a, b.
	 */
	public static NumericObject max(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[24], a, b);
	}

	/**
	 * returns a NumericObject representing a max.
	 * @param a an array of NumericObject for which a max is calculated.
	 * @return a NumericObject representing a max.
	 */
	public static NumericObject max(NumericObject[] a) {
		return buildNUM(NUM_FUNC[24], a);
	}

	/**
	 * returns a NumericObject representing a min.
	 * @return a NumericObject representing a min of a, b.
	 */
	public static NumericObject min(NumericObject a, NumericObject b) {
		return buildNUM(NUM_FUNC[25], a, b);
	}

	/**
	 * returns a NumericObject representing a min.
	 * @param a an array of NumericObject for which a min is calculated.
	 * @return a NumericObject representing a min.
	 */
	public static NumericObject min(NumericObject[] a) {
		return buildNUM(NUM_FUNC[25], a);
	}

	/**
	 * returns a NumericObject representing PI.
	 * @return a NumericObject representing PI.
	 */
	public static NumericObject pi() {
		return buildNUM(NUM_FUNC[26]);
	}

	/**
	 * returns a NumericObject representing Euler number.
	 * @return a NumericObject representing the Euler number.
	 */
	public static NumericObject e() {
		return buildNUM(NUM_FUNC[27]);
	}

	/**
	 * returns a NumericObject representing a count.
	 * @param a an array of NumericObject for which a count is calculated.
	 * @return a NumericObject representing the count.
	 */
	public static NumericObject count(NumericObject[] a) {
		// count exists only in array form, because it needs a list of values to count.
		return buildNUM(NUM_FUNC[28], a);
	}

	/**
	 * returns a NumericObject representing a sum square of an array of values.
	 * @param a an array for which a sum square is calculated .
	 * @return a NumericObject representing the sum square.
	 */
	public static NumericObject sumSquare(NumericObject[] a) {
		return buildNUM(NUM_FUNC[29], a);
	}
	
	/**
	 * returns a NumericObject representing an average of an array of values.
	 * @param a an array for which an average is calculated .
	 * @return a NumericObject representing an average.
	 */
	public static NumericObject average(NumericObject[] a) {
		return buildNUM(NUM_FUNC[30], a);
	}

	/**
	 * returns a NumericObject representing a variance of an array of values.
	 * @param a an array for which a variance is calculated .
	 * @return a NumericObject representing a variance.
	 */
	public static NumericObject variance(NumericObject[] a) {
		return buildNUM(NUM_FUNC[31], a);
	}

	/**
	 * returns a NumericObject representing a standard deviation of an array of values.
	 * @param a an array for which a standard deviation is calculated .
	 * @return a NumericObject representing a standard deviation.
	 */
	public static NumericObject standardDeviation(NumericObject[] a) {
		return buildNUM(NUM_FUNC[32], a);
	}

	/**
	 * returns a NumericObject representing a factorial.
	 * @param a a NumericObject for which a factorial is calculated.
	 * @return a NumericObject representing a factorial.
	 */
	public static NumericObject factorial(NumericObject a) {
		return buildNUM(NUM_FUNC[33], a);
	}

	/**
	 * returns a string representation.
	 * @param a a NumericObject to be converted.
	 * @return a StringObject representing a string representation
	 * of a NumericObject.
	 */
	public static StringObject toString(NumericObject a) {
		// All three toString forms use STR_FUNC[10] and differ only in how many operands follow:
		// the value, then the decimals, then the boolean option.
		return buildSTR(STR_FUNC[10], a);
	}

	/**
	 * returns a string representation.
	 * @param a a NumericObject to be converted.
	 * @param b a NumericObject representing a number of decimals to round a.
	 * @return a StringObject representing a string representation
	 * of a NumericObject.
	 */
	public static StringObject toString(NumericObject a, NumericObject b) {
		return buildSTR(STR_FUNC[10], a, b);
	}

	/**
	 * returns a string representation.
	 * @param a a NumericObject to be converted.
	 * @param b a NumericObject representing a number of decimals to round a.
	 * @param c a BooleanObject passed as a further formatting option.
	 * @return a StringObject representing a string representation
	 * of a NumericObject.
	 */
	public static StringObject toString(NumericObject a, NumericObject b, BooleanObject c) {
		return buildSTR(STR_FUNC[10], a, b, c);
	}
}
