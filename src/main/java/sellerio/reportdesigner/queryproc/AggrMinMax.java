/*
 * Tracks the smallest or largest numeric value seen, chosen once at construction by MIN or MAX,
 * and returns it as a Double.
 */
package sellerio.reportdesigner.queryproc;

class AggrMinMax extends Aggregator {
    double extreme;

    int aggrType;

    boolean hasValues = false;

    public AggrMinMax(int sqlType, int minMaxType) {
        super(sqlType);
        if (minMaxType != MAX && minMaxType != MIN) {
            throw new IllegalArgumentException("Invalid aggregate type :"
                + minMaxType);
        }
        this.aggrType = minMaxType;
        // Start at the opposite finite extreme so the first value replaces it or equals it.
        if (aggrType == MAX)
            extreme = -Double.MAX_VALUE;
        else
            extreme = Double.MAX_VALUE;
    }

    public void aggregate(Object object) {
        if (object == null)
            return;

        if (!(object instanceof Number)) {
            throw new IllegalArgumentException(
                "Attempt to perform sum on non-numeric object: " + object);
        }
        hasValues = true;

        double val = ((Number) object).doubleValue();
        if (aggrType == MIN && val < extreme)
            extreme = val;
        if (aggrType == MAX && val > extreme)
            extreme = val;
    }

    public Object getResult() {
        // hasValues, not the starting extreme, decides null, so a real value equal to it still
        // reports.
        if (!hasValues)
            return null;
        return new Double(extreme);
    }
}
