package sellerio.reportdesigner.lang;

import java.sql.Types;

import sellerio.reportdesigner.util.IFormat;

/**
 * Static helpers that build formula text of the form name(arg, ...) and wrap it in a typed object.
 * Argument formulas and constant strings are appended verbatim, with no quoting or escaping.
 */
class ObjectBasic {

    /** Builds numeric column function using an object of the given type. */
    static NumericObject buildNUMCOL(String fname, IObject arg, int type) {
        // The result type is whatever the caller passes; the argument's own type has no effect.
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(")");
        return new NumericObject(sb.toString(), type);
    }

    /** Builds numeric column function using an object and a constant. */
    static NumericObject buildNUMCOL(String fname, IObject arg, String argstr,
        int type) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(", ");
        sb.append(argstr);
        sb.append(")");
        return new NumericObject(sb.toString(), type);
    }

    /** Builds numeric function using no arguments. */
    static NumericObject buildNUM(String fname) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("()");
        // A function with no arguments is always typed DOUBLE.
        return new NumericObject(sb.toString(), Types.DOUBLE);
    }

    /** Builds numeric function based on a column. */
    static NumericObject buildNUM(String fname, IObject arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(")");
        // The result takes the argument's SQL type even when that type is not numeric.
        return new NumericObject(sb.toString(), arg.getSQLType());
    }

    /** Builds numeric function using columns and constants. */
    static NumericObject buildNUM(String fname, IObject arg, String argstr) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(", ");
        sb.append(argstr);
        sb.append(")");
        // The result is always INTEGER, whatever the argument's type.
        return new NumericObject(sb.toString(), Types.INTEGER);
    }

    /** Builds numeric function using 2 objects. */
    static NumericObject buildNUM(String f, IObject arg1, IObject arg2) {
        return buildNUM(f, new IObject[] { arg1, arg2 });
    }

    /** Builds numeric function using 3 objects. */
    static NumericObject buildNUM(String f, IObject a1, IObject a2, IObject a3) {
        return buildNUM(f, new IObject[] { a1, a2, a3 });
    }

    /**
     * Builds numeric function using an object array. The result type is
     * promoted to the widest numeric type among the arguments.
     */
    static NumericObject buildNUM(String fname, IObject[] arg) {
        String s = fname + "(";
        int i;
        // The type starts at the narrowest numeric type and is only widened. Non-numeric arguments
        // leave it unchanged, so all-string arguments or an empty array give TINYINT.
        int type = Types.TINYINT;
        for (i = 0; i < arg.length; i++) {
            if (i == 0) {
                s += arg[i].getFormula();
            } else {
                s += ", " + arg[i].getFormula();
            }

            // The cases run from widest to narrowest and fall through on purpose. Each step
            // replaces the current type only if it is narrower, so the type can never shrink.
            // Example: INTEGER then REAL gives TINYINT to INTEGER, then INTEGER to REAL.
            switch (arg[i].getSQLType()) {
                case Types.DOUBLE:
                    type = Types.DOUBLE;
                case Types.REAL:
                    if (type == Types.BIGINT) {
                        type = arg[i].getSQLType();
                    }
                case Types.BIGINT:
                    if (type == Types.INTEGER) {
                        type = arg[i].getSQLType();
                    }
                case Types.INTEGER:
                    if (type == Types.SMALLINT) {
                        type = arg[i].getSQLType();
                    }
                case Types.SMALLINT:
                    if (type == Types.TINYINT) {
                        type = arg[i].getSQLType();
                    }
                    break;
            }
        }
        s += ")";
        return new NumericObject(s, type);
    }

    /** Builds string function using no arguments. */
    static StringObject buildSTR(String fname) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("()");
        // Uses the protected constructor and setFormula, so the text is kept as a function call
        // rather than wrapped as a quoted constant.
        return (new StringObject()).setFormula(sb.toString());
    }

    /** Builds string function using a single object. */
    static StringObject buildSTR(String fname, IObject arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(")");
        return (new StringObject()).setFormula(sb.toString());
    }

    /** Builds string function using an object and the text of a format. */
    static StringObject buildSTR(String f, IObject arg1, IFormat arg2) {
        // Only the format's text form is used, and it is inserted as a raw constant.
        return buildSTR(f, arg1, arg2.getTextFormat());
    }

    /** Builds string function using an object and constant. */
    static StringObject buildSTR(String fname, IObject arg, String argstr) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(", ");
        sb.append(argstr);
        sb.append(")");
        return (new StringObject()).setFormula(sb.toString());
    }

    /** Builds string function using 2 objects. */
    static StringObject buildSTR(String f, IObject arg1, IObject arg2) {
        return buildSTR(f, new IObject[] { arg1, arg2 });
    }

    /** Builds string function using 3 objects. */
    static StringObject buildSTR(String f, IObject a1, IObject a2, IObject a3) {
        return buildSTR(f, new IObject[] { a1, a2, a3 });
    }

    /** Builds string function using 4 objects. */
    static StringObject buildSTR(String f, IObject a1, IObject a2, IObject a3,
        IObject a4) {
        return buildSTR(f, new IObject[] { a1, a2, a3, a4 });
    }

    /** Builds string function using an object array. */
    static StringObject buildSTR(String fname, IObject[] arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        // arg[0] is read unconditionally, so the array must hold at least one element.
        sb.append(arg[0].getFormula());
        for (int i = 1; i < arg.length; i++) {
            sb.append(", ");
            sb.append(arg[i].getFormula());
        }
        sb.append(")");
        return (new StringObject()).setFormula(sb.toString());
    }

    /** Builds date-time function using a column and a result type. */
    static DateTimeObject buildDATECOL(String fname, IObject arg, int type) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(")");
        return new DateTimeObject(sb.toString(), type);
    }

    /** Builds date-time function using a column, a constant and a result type. */
    static DateTimeObject buildDATECOL(String fname, IObject arg, String argstr,
        int type) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(", ");
        sb.append(argstr);
        sb.append(")");
        return new DateTimeObject(sb.toString(), type);
    }

    /** Builds date-time function with no arguments. */
    static DateTimeObject buildDATE(String fname, int type) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("()");
        return new DateTimeObject(sb.toString(), type);
    }

    /** Builds date-time function for a column. */
    static DateTimeObject buildDATE(String fname, IObject arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(arg.getFormula());
        sb.append(")");
        return new DateTimeObject(sb.toString(), arg.getSQLType());
    }

    /** Builds date-time function using 3 objects. */
    static DateTimeObject buildDATE(String fname, IObject a1, IObject a2,
        IObject a3) {
        return buildDATE(fname, new IObject[] { a1, a2, a3 });
    }

    /** Builds date-time function using column, constant & object. */
    static DateTimeObject buildDATE(String fname, IObject a1, String a2,
        IObject a3) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        sb.append(a1.getFormula());
        sb.append(", ");
        sb.append(a2);
        sb.append(", ");
        sb.append(a3.getFormula());
        sb.append(")");
        // The type comes from the first argument only; the constant and the third object do not
        // affect it.
        return new DateTimeObject(sb.toString(), a1.getSQLType());
    }

    /**
     * Builds date-time function using an object array. Mixed date/time
     * argument types yield a TIMESTAMP result.
     */
    static DateTimeObject buildDATE(String fname, IObject[] arg) {
        String s = fname + "(";
        // A type of 0 (Types.NULL) means no date/time argument has been seen yet. It stays 0 if
        // none of the arguments is DATE, TIME or TIMESTAMP.
        int i, type = 0;
        for (i = 0; i < arg.length; i++) {
            if (i == 0) {
                s += arg[i].getFormula();
            } else {
                s += ", " + arg[i].getFormula();
            }

            switch (arg[i].getSQLType()) {
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    if (type == 0) {
                        type = arg[i].getSQLType();
                    } else {
                        if (type != arg[i].getSQLType()) {
                            // Any mismatch settles on TIMESTAMP. Example: DATE and DATE give DATE,
                            // while DATE and TIME give TIMESTAMP.
                            type = Types.TIMESTAMP;
                        }
                    }
                    break;
            }
        }
        s += ")";
        return new DateTimeObject(s, type);
    }

    /** Builds boolean function using a single object. */
    static BooleanObject buildBOOL(String f, IObject a1) {
        StringBuffer sb = new StringBuffer();
        sb.append(f);
        sb.append("(");
        sb.append(a1.getFormula());
        sb.append(")");
        return new BooleanObject(sb.toString());
    }

    /** Builds boolean function using an object and constant. */
    static BooleanObject buildBOOL(String f, IObject a1, String a2) {
        StringBuffer sb = new StringBuffer();
        sb.append(f);
        sb.append("(");
        sb.append(a1.getFormula());
        sb.append(", ");
        sb.append(a2);
        sb.append(")");
        return new BooleanObject(sb.toString());
    }

    /** Builds boolean function using 2 objects. */
    static BooleanObject buildBOOL(String f, IObject a1, IObject a2) {
        return buildBOOL(f, new IObject[] { a1, a2 });
    }

    /** Builds boolean function using 3 objects. */
    static BooleanObject buildBOOL(String f, IObject a1, IObject a2,
        IObject a3) {
        return buildBOOL(f, new IObject[] { a1, a2, a3 });
    }

    /** Builds boolean function using an object array. */
    static BooleanObject buildBOOL(String fname, IObject[] arg) {
        StringBuffer sb = new StringBuffer();
        sb.append(fname);
        sb.append("(");
        // Needs at least one element, because arg[0] is read before the loop.
        sb.append(arg[0].getFormula());
        for (int i = 1; i < arg.length; i++) {
            sb.append(", ");
            sb.append(arg[i].getFormula());
        }
        sb.append(")");
        return new BooleanObject(sb.toString());
    }
}
