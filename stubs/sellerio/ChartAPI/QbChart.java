// Stands in for the chart API class of the outside chart engine, which no registry serves.
// Every chart of the stand-in is a bar chart (see sellerio.chart.Chart), so the dimension,
// type, column map and resource path that the callers pass change nothing.
package sellerio.ChartAPI;

import sellerio.chart.Chart;
import sellerio.chart.ColData;
import sellerio.util.IColumnMap;

/**
 * Holds one chart; subclasses create it from column data.
 */
public class QbChart
{
	protected Chart chart;

	public QbChart(boolean b)
	{
	}

	public QbChart(Chart chart)
	{
		this.chart = chart;
	}

	/**
	 * Sets chart to a chart of data; it stays null when there is no data.
	 */
	public void createChart(int dimension, int type, ColData[] data, IColumnMap map, String rscPath)
	{
		chart = data == null || data.length == 0 ? null : new Chart(data);
	}
}
