/*
 * Sums numeric values as doubles, skipping nulls and rejecting non-numbers.
 */
package sellerio.reportdesigner.queryproc;

class AggrSum extends Aggregator {
    double sum;

    public AggrSum(int sqlType) {
        super(sqlType);
    }

    public void aggregate(Object object) {
        if (object == null)
            return;

        if (!(object instanceof Number)) {
            throw new IllegalArgumentException(
                "Attempt to perform sum on non-numeric object: " + object);
        }
        sum += ((Number) object).doubleValue();
    }

    public Object getResult() {
        // With no values added the result is 0.0, not null, unlike average and min/max.
        return new Double(sum);
    }
}
