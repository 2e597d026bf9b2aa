/*
 * Averages numeric values passed one by one to aggregate, keeping a running double sum and count
 * until getResult divides them.
 */
package sellerio.reportdesigner.queryproc;

class AggrAvg extends Aggregator {
    double sum;

    long count;

    public AggrAvg(int sqlType) {
        super(sqlType);
    }

    public void aggregate(Object object) {
        if (object == null)
            return;

        if (!(object instanceof Number)) {
            throw new IllegalArgumentException(
                "Attempt to perform average on non-numeric object: " + object);
        }
        sum += ((Number) object).doubleValue();
        count++;
    }

    public Object getResult() {
        // Null rather than NaN when only nulls or nothing arrived.
        if (count == 0)
            return null;
        return new Double(sum / count);
    }
}
