/*
 * Counts every aggregate call, nulls and non-numbers included, and reports an Integer.
 */
package sellerio.reportdesigner.queryproc;

class AggrCount extends Aggregator {
    int count;

    public AggrCount() {
        super(0);
    }

    public void aggregate(Object object) {
        count++;
    }

    public Object getResult() {
        return new Integer(count);
    }
}
