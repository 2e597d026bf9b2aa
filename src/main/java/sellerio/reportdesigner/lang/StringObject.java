package sellerio.reportdesigner.lang;

import java.sql.Types;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IFunctionConstants;

/**
 * A StringObject represents a string value. Functions are provided to generate
 * string values/results from column values. Special objects are provided to get
 * page&section related system values.
 */
public class StringObject extends ObjectBasic implements IObject,
    IFunctionConstants {

    /**
     * Remains null when the protected constructor is used, until setFormula is called.
     */
    private String formula = null;

    /** Constructs a StringObject with constant value in it. */
    public StringObject(String column) {
        // Backslashes and quotes are escaped before the value is wrapped in double quotes, so the
        // literal cannot end early. Example: He said "hi" becomes DECL[5]("He said \"hi\"").
        column = QbUtil.replace(column, "\\", "\\\\");
        column = QbUtil.replace(column, "\"", "\\\"");
        String decl = IFunctionConstants.DECL[5];

        StringBuffer sb = new StringBuffer();
        sb.append(decl);
        sb.append("(\"");
        // Newlines become the two characters backslash and n, which keeps the formula on one line.
        column = QbUtil.replace(column, "\n", "\\n");
        sb.append(column);
        sb.append("\")");
        formula = sb.toString();
    }

    /** Protected constructor to allow subclass access. */
    protected StringObject() {
    }

    /** Returns the formula for this StringObject. */
    public String getFormula() {
        return formula;
    }

    /** Sets the formula. */
    protected StringObject setFormula(String s) {
        formula = s;
        return this;
    }

    /** Returns SQL's VARCHAR type. */
    public int getSQLType() {
        return Types.VARCHAR;
    }

    /** Builds column value function from a column number. */
    public static StringObject getColumnValue(int colNo) {
        // The column number becomes a numeric constant, so this gives the same formula as the
        // NumericObject overload.
        return getColumnValue(new NumericObject(colNo));
    }

    /** Builds column value function from a column expression. */
    public static StringObject getColumnValue(NumericObject colNum) {
        return buildSTR(IFunctionConstants.DECL[1], colNum);
    }

    /** Builds column value function from a column number and aggregate function. */
    public static StringObject getColumnValue(int colNo, short func) {
        return getColumnValue(new NumericObject(colNo), func);
    }

    /** Builds column value function from column expression and aggregate function. */
    public static StringObject getColumnValue(NumericObject colNum, short func) {
        // func indexes AGGR directly, so a value outside the array's range throws
        // ArrayIndexOutOfBoundsException.
        return buildSTR(IFunctionConstants.DECL[1], colNum,
            IAggregateConstants.AGGR[func]);
    }

    /** Returns the upper case equivalent of the given string expression. */
    public static StringObject toUpperCase(StringObject expr) {
        return buildSTR(IFunctionConstants.STR_FUNC[0], expr);
    }

    /** Returns the lower case equivalent of the given string expression. */
    public static StringObject toLowerCase(StringObject expr) {
        return buildSTR(IFunctionConstants.STR_FUNC[1], expr);
    }

    /**
     * If string has more characters than max length, returns a string with the
     * given max length from the beginning of the string.
     */
    public static StringObject setMaxLength(StringObject expr, NumericObject len) {
        return buildSTR(IFunctionConstants.STR_FUNC[2], expr,
            len);
    }

    /** Returns a substring from the given string expression and index. */
    public static StringObject substring(StringObject expr, NumericObject start) {
        return buildSTR(IFunctionConstants.STR_FUNC[3], expr,
            start);
    }

    /** Returns a substring from the given string expression and indices. */
    public static StringObject substring(StringObject expr, NumericObject start,
        NumericObject end) {
        // Both substring overloads share STR_FUNC[3] and differ only in argument count.
        return buildSTR(IFunctionConstants.STR_FUNC[3], expr,
            start, end);
    }

    /** Returns string concatenation from the 2 expressions. */
    public static StringObject strcat(StringObject expr1, StringObject expr2) {
        return buildSTR(IFunctionConstants.STR_FUNC[4], expr1,
            expr2);
    }

    /** Returns string concatenation from the list of expressions. */
    public static StringObject strcat(StringObject[] expr) {
        // An empty array throws, because buildSTR reads expr[0].
        return buildSTR(IFunctionConstants.STR_FUNC[4], expr);
    }

    /** Returns new string by replacing the old with new string. */
    public static StringObject replace(StringObject expr, StringObject oldStr,
        StringObject newStr) {
        return buildSTR(IFunctionConstants.STR_FUNC[5], expr,
            oldStr, newStr);
    }

    /** Returns new string by replacing the given range with new string. */
    public static StringObject replace(StringObject expr, NumericObject startPos,
        NumericObject length, StringObject newStr) {
        // This shares STR_FUNC[5] with the text replace; the 4-argument form marks the range
        // variant.
        return buildSTR(IFunctionConstants.STR_FUNC[5], expr,
            startPos, length, newStr);
    }

    /** Returns the string after inserting into the given position. */
    public static StringObject insert(StringObject expr, NumericObject pos,
        StringObject newStr) {
        return buildSTR(IFunctionConstants.STR_FUNC[6], expr,
            pos, newStr);
    }

    /** Returns the current page number. */
    public static StringObject getPage() {
        return buildSTR(IFunctionConstants.STR_FUNC[7]);
    }

    /** Returns the total page count. */
    public static StringObject getTotalPages() {
        return buildSTR(IFunctionConstants.STR_FUNC[8]);
    }

    /** Returns the total section count. */
    public static StringObject getTotalSections() {
        return buildSTR(IFunctionConstants.STR_FUNC[9]);
    }

    /** Returns string length of the given string expression. */
    public static NumericObject strlen(StringObject expr) {
        // Built with the single-argument buildNUM, so the result type is copied from expr and is
        // VARCHAR.
        return buildNUM(IFunctionConstants.NUM_FUNC[34], expr);
    }

    /** Returns last index of the searchStr from the given expr string. */
    public static NumericObject lastIndexOf(StringObject expr,
        StringObject searchStr) {
        // Two string arguments leave the widened type at TINYINT. The overload with startPos takes
        // startPos's type if it is numeric.
        return buildNUM(IFunctionConstants.NUM_FUNC[35], expr,
            searchStr);
    }

    /** Returns last index of the searchStr from the given expr string. */
    public static NumericObject lastIndexOf(StringObject expr,
        StringObject searchStr, NumericObject startPos) {
        return buildNUM(IFunctionConstants.NUM_FUNC[35], expr,
            searchStr, startPos);
    }

    /** Returns first index of the searchStr from the given expr string. */
    public static NumericObject indexOf(StringObject expr,
        StringObject searchStr) {
        return buildNUM(IFunctionConstants.NUM_FUNC[36], expr,
            searchStr);
    }

    /** Returns first index of the searchStr from the given expr string. */
    public static NumericObject indexOf(StringObject expr,
        StringObject searchStr, NumericObject startPos) {
        return buildNUM(IFunctionConstants.NUM_FUNC[36], expr,
            searchStr, startPos);
    }

    /** Returns the numeric equivalent of the given string expression. */
    public static NumericObject toNumeric(StringObject expr) {
        // The result type is copied from expr, so it is VARCHAR.
        return buildNUM(IFunctionConstants.NUM_FUNC[37], expr);
    }
}
