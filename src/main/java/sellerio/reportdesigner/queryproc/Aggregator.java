/*
 * Base for per-column accumulators: each value goes in through aggregate and comes out via
 * getResult, while the static helpers map the COUNT to AVG codes to names and result SQL types.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Types;

public abstract class Aggregator {

    public static final int COUNT = 0;

    public static final int MAX = 1;

    public static final int MIN = 2;

    public static final int SUM = 3;

    public static final int AVG = 4;

    /**
     * Equals the number of operator codes above, 0 through 4.
     */
    public static final int MAX_FUNCS = 5;

    public int sqlType;

    /** Returns the name of the aggregate operator. */
    public static String getName(int type) {
        switch (type) {
            case COUNT:
                return "count";
            case MAX:
                return "max";
            case MIN:
                return "min";
            case SUM:
                return "sum";
            case AVG:
                return "avg";
            default:
                throw new IllegalArgumentException(
                    "Invalid aggregate type :" + type);
        }
    }

    /** Returns the SQL type for the result of performing the given operator. */
    public static int getResultType(int type, int colType) {
        // Only COUNT gives INTEGER; the other four give DOUBLE whatever colType is, matching the
        // Double that AggrSum, AggrMinMax and AggrAvg return.
        switch (type) {
            case COUNT:
                return Types.INTEGER;
            case MAX:
            case MIN:
            case SUM:
            case AVG:
                return Types.DOUBLE;
            default:
                throw new IllegalArgumentException(
                    "Invalid aggregate type :" + type);
        }
    }

    public Aggregator(int sqlType) {
        this.sqlType = sqlType;
    }

    public abstract void aggregate(Object object);

    public abstract Object getResult();
}
