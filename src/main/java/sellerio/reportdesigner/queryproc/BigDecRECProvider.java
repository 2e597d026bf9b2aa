package sellerio.reportdesigner.queryproc;

import java.sql.Types;

/**
 * Provides loop range information for a decimal data range, described by a
 * lower bound, an upper bound and a step size.
 */
class BigDecRECProvider extends FloatRECProvider {

    /** Constructs a BigDecRECProvider using the three entities for specifying a range. */
    public BigDecRECProvider(Number lBoundNumberVal, Number uBoundNumberVal,
        double stepSize, int sqlType) {
        super(lBoundNumberVal, uBoundNumberVal, stepSize, sqlType);
    }

    /** Returns the Number representation for the double val. */
    Number getNumericValue(double value) {
        // NUMERIC and DECIMAL values come back as Double, so precision is limited to a double. Any
        // other type throws.
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new Double(value);
            default:
                throw new IllegalArgumentException("Invalid SQL type: "
                    + sqlType);
        }
    }
}
