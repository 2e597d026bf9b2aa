package sellerio.common.util.internal;

import sellerio.chart.Chart;
import sellerio.chart.ColData;

/**
 * Turns an array of column data into a chart, possibly throwing.
 */
public interface IChart {
    public Chart setNewData(ColData[] dsds) throws Exception;
}
